/*
 * Generic envelope for an API reply: an error code, a message and a typed payload. error starts at
 * -1 so an unfilled response differs from ERROR_SUCCESS (0).
 */
package com.sollevia.chacondio.api.model;

public class Response<T> {
    public static final int ERROR_SUCCESS = 0;
    public static final int ERROR_API_NOT_AUTHED = 5;
    public static final int ERROR_UNKNOWN = 12;
    public static final int ERROR_NEW_TOKEN = 13;

    public static final int ERROR_NOT_FOUND = 8;

    public String message;
    public int error = -1;
    public T data;

    @Override
    public String toString() {
        return String.format("message: %s, error = %d, data = %s", message, error, data == null ? "null" : data.toString());
    }
}
