// Stand-in for Fast Android Networking's request and its builder: sends the request with OkHttp,
// blocking or on a background thread, and parses the body as a JSON object, a JSON array or text.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ANRequest {
    private final Request request;
    private final HttpUrl url;
    private final OkHttpClient client;
    private final Priority priority;

    private ANRequest(Builder builder) {
        url = builder.url == null ? null : builder.url.build();
        byte[] body = builder.body == null && builder.method.equals("POST") ? new byte[0] : builder.body;
        // A body without a media type keeps the Content-Type header the caller set.
        request = url == null ? null : builder.request.url(url)
                .method(builder.method, body == null ? null : RequestBody.create(body, null))
                .build();
        client = builder.client != null ? builder.client : AndroidNetworking.getDefaultClient();
        priority = builder.priority;
    }

    private interface Parser<T> {
        T parse(String body) throws JSONException;
    }

    public ANResponse<JSONObject> executeForJSONObject() {
        return execute(JSONObject::new);
    }

    public ANResponse<JSONArray> executeForJSONArray() {
        return execute(JSONArray::new);
    }

    public ANResponse<String> executeForString() {
        return execute(body -> body);
    }

    /** Runs the request on a new thread and tells the listener on the main thread. */
    public void getAsJSONObject(JSONObjectRequestListener listener) {
        // Each call starts a new thread, while the library puts requests on its own executor and
        // orders them by priority.
        Thread thread = new Thread(() -> {
            ANResponse<JSONObject> response = executeForJSONObject();
            new Handler(Looper.getMainLooper()).post(() -> {
                if (response.isSuccess())
                    listener.onResponse(response.getResult());
                else
                    listener.onError(response.getError());
            });
        });
        thread.setPriority(priority.threadPriority);
        thread.start();
    }

    private <T> ANResponse<T> execute(Parser<T> parser) {
        if (request == null)
            return new ANResponse<>(null, new ANError("Bad URL", null));
        try (Response response = client.newCall(request).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            if (response.code() >= 400)
                return new ANResponse<>(null, new ANError("HTTP " + response.code() + " from " + url, null));
            return new ANResponse<>(parser.parse(body), null);
        } catch (IOException | JSONException e) {
            return new ANResponse<>(null, new ANError(e.toString(), e));
        }
    }

    public static class Builder {
        private final String method;
        private final HttpUrl.Builder url;
        private final Request.Builder request = new Request.Builder();
        private byte[] body = null;
        private OkHttpClient client = null;
        /**
         * Requests default to HIGH in this stub, while the library's request builders start at
         * MEDIUM.
         */
        private Priority priority = Priority.HIGH;

        public Builder(String method, String url) {
            this.method = method;
            HttpUrl parsed = HttpUrl.parse(url);
            this.url = parsed == null ? null : parsed.newBuilder();
        }

        /** The value is URL-encoded. */
        public Builder addQueryParameter(String name, String value) {
            if (url != null)
                url.addQueryParameter(name, value);
            return this;
        }

        public Builder addHeaders(String name, String value) {
            request.addHeader(name, value);
            return this;
        }

        public Builder addByteBody(byte[] bytes) {
            body = bytes;
            return this;
        }

        public Builder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public Builder setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
