// Stand-in replacing the okhttputils library (com.zhy.http.okhttp), because no registry serves it
// here. Only the members the app calls; the work is handed on to OkHttp 3.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {

    private static OkHttpClient mOkHttpClient = new OkHttpClient();

    public static void initClient(OkHttpClient okHttpClient) {
        mOkHttpClient = okHttpClient;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static class GetBuilder {
        private String url;

        public GetBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestCall build() {
            return new RequestCall(new Request.Builder().url(url).get().build());
        }
    }

    /** A built request; the timeouts (milliseconds) apply to this call only. */
    public static class RequestCall {
        private Request request;
        private long connTimeOut;
        private long readTimeOut;
        private long writeTimeOut;

        private RequestCall(Request request) {
            this.request = request;
        }

        public RequestCall connTimeOut(long connTimeOut) {
            this.connTimeOut = connTimeOut;
            return this;
        }

        public RequestCall readTimeOut(long readTimeOut) {
            this.readTimeOut = readTimeOut;
            return this;
        }

        public RequestCall writeTimeOut(long writeTimeOut) {
            this.writeTimeOut = writeTimeOut;
            return this;
        }

        /** Runs the request off the main thread; the callback runs on the main thread. */
        public void execute(final StringCallback callback) {
            // Unlike okhttputils, whose execute calls the callback's onBefore first and its
            // onAfter at the end and replaces a null callback with a default one, this stub calls
            // only onResponse or onError, always with id 0.
            OkHttpClient.Builder builder = mOkHttpClient.newBuilder();
            if (connTimeOut > 0) {
                builder.connectTimeout(connTimeOut, TimeUnit.MILLISECONDS);
            }
            if (readTimeOut > 0) {
                builder.readTimeout(readTimeOut, TimeUnit.MILLISECONDS);
            }
            if (writeTimeOut > 0) {
                builder.writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
            }
            final Handler handler = new Handler(Looper.getMainLooper());
            builder.build().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(call, e, 0);
                        }
                    });
                }

                @Override
                public void onResponse(final Call call, Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("Response code " + response.code());
                        }
                        final String body = response.body().string();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponse(body, 0);
                            }
                        });
                    } catch (IOException e) {
                        onFailure(call, e);
                    } finally {
                        response.close();
                    }
                }
            });
        }
    }
}
