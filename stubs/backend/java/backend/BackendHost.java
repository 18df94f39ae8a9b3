// Stand-in replacing the app's backend services, because they can't be had here: the host-side
// setting that sends the app's OkHttp and HttpURLConnection requests to BackendServer (path and
// query kept, scheme/host/port replaced).
package backend;

import com.zhy.http.okhttp.OkHttpUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class BackendHost {

    /**
     * Starts the stand-in once per JVM (Robolectric sandboxes each have their own statics, so its
     * address lives in the system property "backend.base") and points the app's clients at it.
     */
    public static void install() throws IOException {
        if (System.getProperty("backend.base") == null) {
            System.setProperty("backend.base", new BackendServer().start());
        }
        System.clearProperty("backend.target");
        OkHttpUtils.initClient(new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        HttpUrl target = HttpUrl.get(target());
                        HttpUrl url = request.url().newBuilder()
                                .scheme(target.scheme())
                                .host(target.host())
                                .port(target.port())
                                .build();
                        return chain.proceed(request.newBuilder().url(url).build());
                    }
                })
                .build());
        if (System.getProperty("backend.urlFactory") == null) {
            System.setProperty("backend.urlFactory", "set");
            // Made before the factory is set, so the JDK's own handler serves it.
            final URL jdkContext = new URL("http://127.0.0.1/");
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    if (!"http".equals(protocol) && !"https".equals(protocol)) {
                        return null;
                    }
                    return new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) throws IOException {
                            return new URL(jdkContext, target() + url.getFile()).openConnection();
                        }
                    };
                }
            });
        }
    }

    /** Points every request at a closed port until the next install(). */
    public static void unreachable() throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        System.setProperty("backend.target", "http://127.0.0.1:" + port);
    }

    /**
     * Until the next install(), answers every OkHttp request with this status and body instead of
     * the stand-in, as a failing or confused server would; returns the count of requests.
     */
    public static AtomicInteger answerAll(final int code, final String body) {
        final AtomicInteger requests = new AtomicInteger();
        OkHttpUtils.initClient(new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) {
                        requests.incrementAndGet();
                        return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                                .code(code).message("Answer")
                                .body(ResponseBody.create(MediaType.parse("text/plain"), body)).build();
                    }
                })
                .build());
        return requests;
    }

    private static String target() {
        return System.getProperty("backend.target", System.getProperty("backend.base"));
    }
}
