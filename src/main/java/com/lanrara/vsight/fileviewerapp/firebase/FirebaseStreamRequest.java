/*
 * Builds an OkHttp request for a Realtime Database path as base URL + path + ".json?auth=" +
 * token. The Accept header asks for an event stream, and the built request is also kept in a
 * static field.
 */
package com.lanrara.vsight.fileviewerapp.firebase;

import com.lanrara.vsight.remoteapp.activities.HomeActivity;

import okhttp3.Request;

public class FirebaseStreamRequest {
    private static Request streamRequest;

    public static Request buildStreamRequest(String firebasePath, String token) {
        String url = HomeActivity.serverConfig.getBaseUrl("RTDatabase") + firebasePath+ ".json?auth=" + token;
        if (url != null) {
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.header("Accept", "text/event-stream");
            streamRequest = builder.build();
        }
        
        return streamRequest;
    }

}
