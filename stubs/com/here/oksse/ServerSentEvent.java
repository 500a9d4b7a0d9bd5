/*
 * Stand-in for com.here.oksse.ServerSentEvent: the stream handle and its listener.
 */
package com.here.oksse;

import okhttp3.Request;
import okhttp3.Response;

public interface ServerSentEvent {

    void close();

    interface Listener {
        void onOpen(ServerSentEvent sse, Response response);

        void onMessage(ServerSentEvent sse, String id, String event, String message);

        void onComment(ServerSentEvent sse, String comment);

        /** Returns true to accept a retry time sent by the server. */
        boolean onRetryTime(ServerSentEvent sse, long milliseconds);

        /** Returns true to retry after the error, false to give up. */
        boolean onRetryError(ServerSentEvent sse, Throwable throwable, Response response);

        void onClosed(ServerSentEvent sse);

        /** Returns the request to reconnect with, or null to stop. */
        Request onPreRetry(ServerSentEvent sse, Request originalRequest);
    }
}
