/*
 * Plain holder for the token returned by an authentication response.
 */
package com.sollevia.edisio.cloud.model;

public class AuthResponse {
    public String token;
}
