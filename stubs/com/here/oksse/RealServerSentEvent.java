/*
 * Stand-in: reads a text/event-stream on its own thread and calls the listener there.
 */
package com.here.oksse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class RealServerSentEvent implements ServerSentEvent {
    private final OkHttpClient client;
    private final Listener listener;
    private Request request;
    private volatile Call call;
    private volatile boolean closed;
    private long retryMillis = 1000;

    RealServerSentEvent(OkHttpClient client, Request request, Listener listener) {
        this.client = client;
        this.request = request;
        this.listener = listener;
    }

    void connect() {
        Thread thread = new Thread(this::run, "OkSse");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        while (!closed) {
            Response response = null;
            Throwable error;
            try {
                // The request goes out unchanged; OkSse adds Accept: text/event-stream,
                // Cache-Control: no-cache and the last event id seen as Last-Event-Id, which lets
                // a reconnect resume.
                call = client.newCall(request);
                response = call.execute();
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                listener.onOpen(this, response);
                read(new BufferedReader(new InputStreamReader(response.body().byteStream(), StandardCharsets.UTF_8)));
                error = new IOException("stream ended");
            } catch (IOException e) {
                // Only transport errors retry; an exception thrown by the listener ends the thread.
                error = e;
            } finally {
                if (response != null) {
                    response.close();
                }
            }
            if (closed || !listener.onRetryError(this, error, response)) {
                break;
            }
            Request next = listener.onPreRetry(this, request);
            if (next == null) {
                break;
            }
            request = next;
            try {
                Thread.sleep(retryMillis);
            } catch (InterruptedException e) {
                break;
            }
        }
        closed = true;
        listener.onClosed(this);
    }

    private void read(BufferedReader reader) throws IOException {
        String id = null;
        String event = "message";
        StringBuilder data = null;
        String line;
        while (!closed && (line = reader.readLine()) != null) {
            if (line.isEmpty()) {
                if (data != null) {
                    listener.onMessage(this, id, event, data.toString());
                }
                event = "message";
                data = null;
            } else if (line.startsWith(":")) {
                listener.onComment(this, line.substring(1).trim());
            } else {
                int colon = line.indexOf(':');
                String field = colon < 0 ? line : line.substring(0, colon);
                String value = colon < 0 ? "" : line.substring(colon + 1);
                if (value.startsWith(" ")) {
                    value = value.substring(1);
                }
                if (field.equals("event")) {
                    event = value;
                } else if (field.equals("data")) {
                    data = data == null ? new StringBuilder(value) : data.append('\n').append(value);
                } else if (field.equals("id")) {
                    id = value;
                } else if (field.equals("retry")) {
                    try {
                        long millis = Long.parseLong(value.trim());
                        if (listener.onRetryTime(this, millis)) {
                            retryMillis = millis;
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
    }

    @Override
    public void close() {
        closed = true;
        Call current = call;
        if (current != null) {
            current.cancel();
        }
    }
}
