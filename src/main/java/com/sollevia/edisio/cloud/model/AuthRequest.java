/*
 * Plain holder for the username and password of an authentication request.
 */
package com.sollevia.edisio.cloud.model;

public class AuthRequest {
    public String username;
    public String password;
}
