// Stand-in for Fast Android Networking: the entry point that starts GET and POST requests,
// with one shared OkHttp client for requests that bring none of their own.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public class AndroidNetworking {
    private static OkHttpClient defaultClient = null;

    /**
     * The context is ignored here, while the library uses it to give its client a disk cache.
     */
    public static void initialize(Context context) {
        getDefaultClient();
    }

    public static synchronized OkHttpClient getDefaultClient() {
        if (defaultClient == null)
            defaultClient = new OkHttpClient();
        return defaultClient;
    }

    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder("GET", url);
    }

    public static ANRequest.Builder post(String url) {
        return new ANRequest.Builder("POST", url);
    }
}
