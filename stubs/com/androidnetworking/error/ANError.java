// Stand-in for Fast Android Networking's error: why a request failed (no connection, an HTTP
// status of 400 or more, or a body that does not parse).
package com.androidnetworking.error;

/**
 * Lacks the library's getErrorCode and getErrorDetail.
 */
public class ANError extends Exception {
    public ANError(String message, Throwable cause) {
        super(message, cause);
    }
}
