// Stand-in for Chaquopy's exception: a Python error, or Python that could not be run.
package com.chaquo.python;

public class PyException extends RuntimeException {
    public PyException(String message) {
        super(message);
    }

    public PyException(String message, Throwable cause) {
        super(message, cause);
    }
}
