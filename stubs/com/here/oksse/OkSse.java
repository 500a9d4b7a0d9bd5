/*
 * Stand-in for the OkSse client library (com.here.oksse), which no registry here serves.
 * Opens server-sent-event streams over OkHttp; only the members this app calls.
 */
package com.here.oksse;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkSse {
    private final OkHttpClient client;

    public OkSse() {
        // A stream stays open indefinitely, so reads never time out.
        client = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
    }

    public ServerSentEvent newServerSentEvent(Request request, ServerSentEvent.Listener listener) {
        RealServerSentEvent sse = new RealServerSentEvent(client, request, listener);
        sse.connect();
        return sse;
    }
}
