package com.lanrara.vsight.remoteapp.classes;

import com.lanrara.vsight.remoteapp.activities.HomeActivity;

import okhttp3.Request;

/**
 * Builds the stream requests for the database paths the screens listen on.
 */
public class ApiUrlBuilder {

    /**
     * A GET of path (no leading "/" and no ".json") that asks for server-sent events.
     */
    public static Request buildRequest(String path, String token) {
        return new Request.Builder()
                .url(HomeActivity.serverConfig.getBaseUrl("RTDatabase") + path + ".json?auth=" + token)
                .header("Accept", "text/event-stream")
                .build();
    }
}
