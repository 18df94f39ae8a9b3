/*
 * Runs GET requests on a new thread per call and hands the body to a callback on that same thread.
 * doGet reads the whole body as UTF-8 and returns null on a non-200 code or any exception.
 */
package com.dalnevio.chinatrainsV2.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET requests on a background thread. The callback runs on that thread too, so it must not
 * touch views; it gets null when the request fails.
 */
public class HttpUtils {

    public interface CallBack {
        void onRequestComplete(String result);
    }

    public static void doGetAsyn(final String urlStr, final CallBack callBack) {
        new Thread() {
            @Override
            public void run() {
                // The callback runs on this background thread, so it must not touch views; it
                // receives null on any failure.
                callBack.onRequestComplete(doGet(urlStr));
            }
        }.start();
    }

    private static String doGet(String urlStr) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setRequestMethod("GET");
            // Both the connect and read timeouts are five seconds; going past either one throws,
            // and the catch returns null.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            is.close();
            // The body is decoded as UTF-8 whatever charset the server names.
            return baos.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The connection is released on every path, including the early null return and the
            // catch.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
