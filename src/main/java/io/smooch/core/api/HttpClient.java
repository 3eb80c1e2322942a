/*
 * Turns get, post, put and postForm calls into OkHttp requests carrying every header stored by
 * setHeader, queues them on one worker thread, and hands each outcome back through a main-looper
 * Handler. The URL, headers and body are all fixed on the calling thread at the moment of the
 * call. Only running the request and reading the answer happen on the worker. The headers map and
 * host are shared mutable state read at that moment, so a change applies only to requests made
 * afterwards.
 */
package io.smooch.core.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends requests to https://{host}{path}, or to {serverUrl}{path} for every host when a server URL
 * is set. Requests run one at a time, in order, on a background thread; each handler runs on the
 * main thread with the status (0 when no answer came), the headers (names case-insensitive) and
 * the body.
 */
public class HttpClient {

    /**
     * Content type for the JSON bodies that post and put build.
     */
    private static final MediaType jsonType = MediaType.parse("application/json; charset=utf-8");

    /**
     * Turns post and put bodies into JSON text on the calling thread, before the request is
     * queued.
     */
    final SessionStore.Serializer serializer;
    private final String serverUrl;
    /**
     * setHeader replaces the value of a name already present, and that name is then sent once with
     * the latest value.
     */
    private final Map<String, String> headers = new HashMap<>();
    /**
     * A connect or read timeout surfaces as an IOException, so the handler sees status 0 and a
     * null body.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    /**
     * A single worker runs queued requests strictly in submission order. As a daemon thread it
     * does not keep the JVM from exiting.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "HttpClient");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String host;

    public HttpClient(SessionStore.Serializer serializer, String host, String serverUrl) {
        this.serializer = serializer;
        this.host = host;
        this.serverUrl = serverUrl;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void get(String path, Map<String, Object> params, ResponseHandler handler) {
        // An empty params map gives the bare URL. Each value goes through String.valueOf, so
        // {"limit": 20} adds ?limit=20 and a null value is sent as the text "null". params itself
        // must not be null.
        HttpUrl.Builder url = url(path).newBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            url.addQueryParameter(param.getKey(), String.valueOf(param.getValue()));
        }
        send(new Request.Builder().url(url.build()), handler);
    }

    public void post(String path, Object body, ResponseHandler handler) {
        send(new Request.Builder().url(url(path)).post(RequestBody.create(jsonType, serializer.toJson(body))), handler);
    }

    public void put(String path, Object body, ResponseHandler handler) {
        send(new Request.Builder().url(url(path)).put(RequestBody.create(jsonType, serializer.toJson(body))), handler);
    }

    /**
     * The body sets its own content type (multipart or url-encoded), which type names.
     */
    public void postForm(String path, RequestBody body, ResponseHandler handler, RequestType type) {
        // The body is posted exactly as given, with no serializer involved.
        send(new Request.Builder().url(url(path)).post(body), handler);
    }

    private HttpUrl url(String path) {
        return HttpUrl.get((serverUrl != null && !serverUrl.isEmpty() ? serverUrl : "https://" + host) + path);
    }

    private void send(Request.Builder builder, final ResponseHandler handler) {
        // header() replaces any value of the same name already set on the builder.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        final Request request = builder.build();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // These stay 0 and null when execute throws.
                int status = 0;
                // OkHttp's header(name) returns the last value, so a repeated header keeps only
                // its last value here.
                final Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                String body = null;

                // try-with-resources closes the response, which returns its connection even when
                // reading the body fails.
                try (Response response = client.newCall(request).execute()) {
                    status = response.code();
                    for (String name : response.headers().names()) {
                        responseHeaders.put(name, response.header(name));
                    }
                    // Reads the whole body into memory. If reading fails here, the status is
                    // already set, so the handler gets a real status with a null body.
                    body = response.body().string();
                } catch (IOException e) {
                    Log.w("HttpClient", "Request to " + request.url() + " failed", e);
                }

                // Copies into final locals so the anonymous Runnable can capture them.
                final int finalStatus = status;
                final String finalBody = body;
                // Runs once per request, on success and failure alike.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onResponse(finalStatus, responseHeaders, finalBody);
                    }
                });
            }
        });
    }

    public interface ResponseHandler {
        void onResponse(int status, Map<String, String> headers, String responseString);
    }

    public enum RequestType {
        MULTIPART_FORM_DATA,
        URL_ENCODED
    }
}
