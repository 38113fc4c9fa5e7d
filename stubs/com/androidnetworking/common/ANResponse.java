// Stand-in for Fast Android Networking's response: either the parsed result or the error.
package com.androidnetworking.common;

import com.androidnetworking.error.ANError;

public class ANResponse<T> {
    private final T result;
    private final ANError error;

    ANResponse(T result, ANError error) {
        this.result = result;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public T getResult() {
        return result;
    }

    /**
     * Package-private here; the library's getError is public.
     */
    ANError getError() {
        return error;
    }
}
