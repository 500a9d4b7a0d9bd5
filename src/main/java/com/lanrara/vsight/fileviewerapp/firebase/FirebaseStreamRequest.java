package com.lanrara.vsight.fileviewerapp.firebase;

import e.g0;

public class FirebaseStreamRequest {
    private static g0 streamRequest;

    /**
     * A null firebasePath or token becomes the text "null". Both go into the URL unescaped.
     */
    public static g0 buildStreamRequest(String firebasePath, String token) {
        String url = "https://realtime-db.example/"+ firebasePath+ ".json?auth=" + token;
        if (url != null) {
            g0.a_2 builder = new g0.a_2();
            builder.b(url);
            builder.a("Accept", "text/event-stream");
            streamRequest = builder.a();
        }
        
        return streamRequest;
    }

}
