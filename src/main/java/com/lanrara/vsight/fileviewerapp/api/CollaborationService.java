/*
 * Builds Retrofit clients for the writes made to a shared file's collaboration: PATCHes to its
 * controls and pointer annotation, a PUT of one user's status, and a POST that closes it. Every
 * client shares one OkHttpClient whose dispatcher allows one request at a time per host, so calls
 * to one server go out in the order they were queued. getService takes its base URL from
 * HomeActivity's static serverConfig, so that field must be set before any call.
 */
package com.lanrara.vsight.fileviewerapp.api;

import com.lanrara.vsight.fileviewerapp.Models.CloseCollaboration;
import com.lanrara.vsight.fileviewerapp.Models.CollaborationControls;
import com.lanrara.vsight.fileviewerapp.Models.CollaborationStatus;
import com.lanrara.vsight.fileviewerapp.Models.PointerAnnotation;
import com.lanrara.vsight.remoteapp.activities.HomeActivity;

import java.util.Map;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The calls a file viewer makes for a shared file. firebasePath is the collaboration's node, for
 * example accounts/a/sessions/room/session/collaborations/id.
 */
public class CollaborationService {

    /**
     * The first three calls insert firebasePath into the URL and send the token as the auth query.
     * encoded = true keeps the slashes in firebasePath as path separators instead of escaping
     * them.
     */
    public interface DatabaseService {
        @PATCH("/{path}/controls.json")
        Call<CollaborationControls> updateControls(@Path(value = "path", encoded = true) String firebasePath,
                                                   @Query("auth") String token, @Body CollaborationControls controls);

        @PUT("/{path}/status/{user}.json")
        Call<CollaborationStatus> updateStatus(@Path(value = "path", encoded = true) String firebasePath,
                                               @Path("user") String userId, @Query("auth") String token,
                                               @Body CollaborationStatus status);

        @PATCH("/{path}/pointer_annotation.json")
        Call<PointerAnnotation> sendPointerAnnotation(@Path(value = "path", encoded = true) String firebasePath,
                                                      @Query("auth") String token, @Body Map<String, String> pointer);

        /**
         * With no leading slash, Retrofit resolves this path against the base URL's own path,
         * while the slash-led paths above replace that path.
         */
        @POST("closecollaboration")
        Call<CloseCollaboration> closeCollaboration(@Body CloseCollaboration closeCollaboration);
    }

    /**
     * One request at a time per server, in the order they are made, so that the last push of the
     * controls is the one the server keeps.
     */
    private static final OkHttpClient client;

    static {
        Dispatcher dispatcher = new Dispatcher();
        // The limit is per host, not global, so requests to different servers can still run at the
        // same time.
        dispatcher.setMaxRequestsPerHost(1);
        client = new OkHttpClient.Builder().dispatcher(dispatcher).build();
    }

    /** server is "RTDatabase" or "CloudFunction". */
    public static DatabaseService getService(String server) {
        // A new Retrofit instance is built on each call; only the HTTP client, and with it the
        // request queue, is shared.
        return new Retrofit.Builder()
                .baseUrl(HomeActivity.serverConfig.getBaseUrl(server))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(DatabaseService.class);
    }
}
