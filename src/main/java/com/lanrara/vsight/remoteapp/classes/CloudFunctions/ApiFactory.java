/*
 * Declares the app's HTTP endpoints as a Retrofit interface and builds an implementation of it for
 * a chosen base URL. A caller gets a RemoteApi from createService, calls a method to get a Call,
 * then executes or enqueues that Call. Gson turns model objects into JSON request bodies and turns
 * JSON replies back into models. Relative paths such as "login" resolve against the base URL.
 * Paths starting with "/" address JSON locations in the Firebase Realtime Database REST form: GET
 * reads a node, PUT replaces it, PATCH merges named children, POST adds a child under a generated
 * key, and DELETE removes the node.
 */
package com.lanrara.vsight.remoteapp.classes.CloudFunctions;

import com.lanrara.vsight.remoteapp.activities.HomeActivity;
import com.lanrara.vsight.remoteapp.classes.SessionLog;
import com.lanrara.vsight.remoteapp.classes.UserFirebaseFile;
import com.lanrara.vsight.remoteapp.model.AppVersionResponse;
import com.lanrara.vsight.remoteapp.model.ArDrawModel;
import com.lanrara.vsight.remoteapp.model.ArStatus;
import com.lanrara.vsight.remoteapp.model.Battery;
import com.lanrara.vsight.remoteapp.model.CameraControls;
import com.lanrara.vsight.remoteapp.model.CollaborationResponse;
import com.lanrara.vsight.remoteapp.model.CredentialsResponse;
import com.lanrara.vsight.remoteapp.model.EndCallRequest;
import com.lanrara.vsight.remoteapp.model.EndCallResponse;
import com.lanrara.vsight.remoteapp.model.FileResponse;
import com.lanrara.vsight.remoteapp.model.JoinRoomRequest;
import com.lanrara.vsight.remoteapp.model.JoinRoomResponse;
import com.lanrara.vsight.remoteapp.model.LineInfo;
import com.lanrara.vsight.remoteapp.model.LinkLoginResponse;
import com.lanrara.vsight.remoteapp.model.LogResponse;
import com.lanrara.vsight.remoteapp.model.LoginResponse;
import com.lanrara.vsight.remoteapp.model.ObjectResponse;
import com.lanrara.vsight.remoteapp.model.UploadResponse;
import com.lanrara.vsight.remoteapp.model.UserInRoomStatus;
import com.lanrara.vsight.remoteapp.model.UserInRoomStatusResponse;
import com.lanrara.vsight.remoteapp.model.UserResponse;
import com.lanrara.vsight.remoteapp.model.UserStatus;
import com.lanrara.vsight.remoteapp.model.UserStatusResponse;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.HashMap;

public class ApiFactory {

    /**
     * Holds the Retrofit instance from the latest createService call; each call replaces it, so it
     * reflects only the most recent base URL.
     */
    private static Retrofit retrofit;
    /**
     * The RemoteApi built from the latest Retrofit instance, replaced on every createService call
     * together with retrofit.
     */
    private static RemoteApi service;


    /**
     * Endpoint declarations. The path templates ending in ".json" take the token as an "auth"
     * query parameter. Every {placeholder} must match the name in its path annotation exactly.
     */
    public interface RemoteApi {
        @FormUrlEncoded
        @POST("login")
        Call<LoginResponse> loginWithPassword(@Query("Content-Type") String ContentType,
                                              @Field("account_name") String accountName, @Field("username") String username,
                                              @Field("password") String password);

        /**
         * Uses the same "login" path as loginWithPassword but sends qr_id and qr_version in place
         * of the password; both replies parse into LoginResponse.
         */
        @FormUrlEncoded
        @POST("login")
        Call<LoginResponse> loginWithQr(@Query("Content-Type") String ContentType, @Field("account_name") String accountName, @Field("username") String username, @Field("qr_id") String qrId, @Field("qr_version") String qrVersion);

        /**
         * The key goes in the query string and the token in the form body. returnSecureToken is
         * written as "true" or "false", and a null Boolean drops the field.
         */
        @FormUrlEncoded
        @POST("verifyCustomToken")
        Call<LoginResponse> loginWithCustomToken(@Query("key") String key, @Query("Content-Type") String contentType,
                                                 @Field("token") String token, @Field("returnSecureToken") Boolean returnSecureToken);

        /**
         * link_id, action and name are sent as form fields; the reply parses into
         * LinkLoginResponse rather than LoginResponse.
         */
        @FormUrlEncoded
        @POST("joinwithlink")
        Call<LinkLoginResponse> joinRoomWithLink(@Query("Content-Type") String ContentType, @Field("link_id") String linkId,
                                                 @Field("action") String action, @Field("name") String name);

        /**
         * Gson serializes EndCallRequest as the JSON body, so the room id and token travel in the
         * body, not the URL.
         */
        @POST("endcall")
        Call<EndCallResponse> endCall(@Body EndCallRequest endCallRequest);

        /**
         * Gson serializes JoinRoomRequest as the body; send_log is a primitive, so it is always
         * sent and is false unless set.
         */
        @POST("joinroom")
        Call<JoinRoomResponse> joinRoom(@Body JoinRoomRequest joinRoomRequest);

        /**
         * The request body and the parsed reply are both CredentialsResponse; fields left null in
         * the request are omitted from the JSON.
         */
        @POST("gettestcredentials")
        Call<CredentialsResponse>getTestCredentials(@Body CredentialsResponse credentials);

        /**
         * The token, file type and size go in the query string. The file itself goes as a separate
         * part of type MultipartBody.Part.
         */
        @Multipart
        @POST("upload")
        Call<UploadResponse> uploadFile(@Query("token") String token, @Query("file_type") String fileType,
                                        @Query("size")Integer size, @Part MultipartBody.Part image);

        /**
         * The path starts with "/", so it resolves from the host root and any path in the base URL
         * is dropped.
         */
        @GET("/accounts/{account_id}/sessions/{roomId}/{sessionId}/session_data/collaboration/data.json")
        Call<CollaborationResponse> getCollaborationData(@Path("account_id") String accountId,
                                                         @Path("roomId") String roomId,
                                                         @Path("sessionId") String sessionId, @Query("auth") String token);
        /**
         * POST to the logs node adds the SessionLog as a new child under a server-generated key,
         * so earlier logs are not overwritten. For example, account "a1", room "r1", session "s1"
         * and token "t" give POST <host>/accounts/a1/sessions/r1/s1/logs/.json?auth=t.
         */
        @POST("/accounts/{account_id}/sessions/{room_id}/{session_id}/logs/.json")
        Call<LogResponse> postSessionLog(@Path("account_id") String account_id, @Path("room_id") String room_id,
                                         @Path("session_id") String session_id, @Query("auth") String token,
                                         @Body SessionLog sessionLog);
        /**
         * Uses the same append pattern as postSessionLog, but under files, so repeated calls keep
         * every file entry.
         */
        @POST("/accounts/{account_id}/sessions/{room_id}/{session_id}/files/.json")
        Call<FileResponse> postSessionFile(@Path("account_id") String accountId, @Path("room_id") String roomId,
                                           @Path("session_id") String sessionId, @Query("auth") String token,
                                           @Body UserFirebaseFile userFirebaseFile);
        /**
         * Path values are percent-encoded, so a "/" inside userId becomes %2F and stays in one
         * segment instead of adding a level. A null path value makes Retrofit throw when the call
         * is built.
         */
        @GET("/accounts/{account_id}/users/{userId}.json")
        Call<UserResponse> getUser(@Path("account_id") String accountId, @Path("userId") String userId, @Query("auth") String token);

        /**
         * key selects one child of objects. A GET of a location with no data returns JSON null,
         * which gives a null body.
         */
        @GET("/accounts/{account_id}/sessions/{room_id}/{session_id}/objects/{key}.json")
        Call<ObjectResponse> getObject(@Path("account_id") String accountId,
                                       @Path("room_id") String roomId,
                                       @Path("session_id") String sessionId,
                                       @Path("key") String key, @Query("auth") String token);

        /**
         * Reads from the root: the argument named userType fills {node}, so passing "x" reads
         * /x.json.
         */
        @GET("/{node}.json")
        Call<AppVersionResponse> getAppVersion(@Path("node") String userType, @Query("auth") String token);

        /**
         * PATCH merges, so only children present in the body change. Gson skips null fields, so
         * unset object fields of UserStatus leave those children on the server as they were.
         */
        @PATCH("/accounts/{account_id}/users/{user_id}/status.json")
        Call<UserStatusResponse> updateUserStatus(@Path("account_id") String accountId, @Path("user_id") String userId, @Query("auth") String token, @Body UserStatus requestBody);

        /**
         * A UserInRoomStatus built with its constructor always sends control_time as the server
         * timestamp placeholder; control is sent only when it has been set.
         */
        @PATCH("/accounts/{account_id}/rooms/{room_id}/room_data/users/{user_id}.json")
        Call<UserInRoomStatusResponse> updateUserInRoomStatus(@Path("account_id") String accountId,
                                                              @Path("room_id") String roomId,
                                                              @Path("user_id") String userId,
                                                              @Query("auth") String token,
                                                              @Body UserInRoomStatus requestBody );

        /**
         * Applies the same merge rule at device_status/arkit for this user's device in this
         * session; the reply parses into the same ArStatus type as the body.
         */
        @PATCH("/accounts/{account_id}/sessions/{room_id}/{session_id}/session_data/devices/{user_id}/device_status/arkit.json")
        Call<ArStatus> updateArStatus(@Path("account_id") String accountId,
                                      @Path("room_id") String roomId,
                                      @Path("session_id") String sessionId,
                                      @Path("user_id") String userId,
                                      @Query("auth") String token,
                                      @Body ArStatus requestBody);

        /**
         * Battery has only primitive fields, so every PATCH writes available, level and charging,
         * with false and 0 for any that were not set.
         */
        @PATCH("/accounts/{account_id}/sessions/{room_id}/{session_id}/session_data/devices/{user_id}/device_status/battery.json")
        Call<Battery> updateBattery(@Path("account_id") String accountId,
                                    @Path("room_id") String roomId,
                                    @Path("session_id") String sessionId,
                                    @Path("user_id") String userId,
                                    @Query("auth") String token,
                                    @Body Battery requestBody);

        /**
         * The node is keyed by device_id, not user_id. Null flash or zoom maps are omitted, so
         * either one can be updated on its own.
         */
        @PATCH("/accounts/{account_id}/sessions/{room_id}/{session_id}/session_data/devices/{device_id}/camera_controls/.json")
        Call<CameraControls> updateCameraControls(@Path("account_id") String accountId,
                                                  @Path("room_id") String roomId,
                                                  @Path("session_id") String sessionId,
                                                  @Path("device_id") String deviceId,
                                                  @Query("auth") String token,
                                                  @Body CameraControls requestBody);

        //arrays
        @PUT("/accounts/{account_id}/sessions/{room_id}/{session_id}/ar_plus/{user_id}/arrays/deleted/{push_id}.json")
        Call<ArDrawModel> addDeletedArDraw(@Path("account_id") String accountId, @Path("room_id") String roomId,
                                     @Path("session_id") String sessionId, @Path("user_id") String userId,
                                     @Path("push_id") String pushId, @Query("auth") String token,
                                     @Body ArDrawModel arDrawModel);
        // arrays delete
        @DELETE("/accounts/{account_id}/sessions/{room_id}/{session_id}/ar_plus/{user_id}/arrays/deleted/{push_id}.json")
        Call<ArDrawModel> removeDeletedArDraw(@Path("account_id") String accountId, @Path("room_id") String roomId,
                                        @Path("session_id") String sessionId, @Path("user_id") String userId,
                                        @Path("push_id") String pushId, @Query("auth") String token);
// add visible arrays
        @PUT("/accounts/{account_id}/sessions/{room_id}/{session_id}/ar_plus/{user_id}/arrays/visible/{push_id}.json")
        Call<ArDrawModel> addVisibleArDraw(@Path("account_id") String accountId, @Path("room_id") String roomId,
                                           @Path("session_id") String sessionId, @Path("user_id") String userId,
                                           @Path("push_id") String pushId, @Query("auth") String token,
                                           @Body ArDrawModel arDrawModel);

        /**
         * Pairs with addVisibleArDraw on the same path; once this succeeds, a getLine for that
         * push_id reads no entry.
         */
        @DELETE("/accounts/{account_id}/sessions/{room_id}/{session_id}/ar_plus/{user_id}/arrays/visible/{push_id}.json")
        Call<ArDrawModel> removeVisibleArDraw(@Path("account_id") String accountId, @Path("room_id") String roomId,
                                              @Path("session_id") String sessionId, @Path("user_id") String userId,
                                              @Path("push_id") String pushId, @Query("auth") String token);

        //info

        @PUT("/accounts/{account_id}/sessions/{room_id}/{session_id}/ar_plus/{user_id}/arrays/info/{push_id}.json")
        Call<HashMap<String, String>> addArLineInfo(@Path("account_id") String accountId, @Path("room_id") String roomId,
                                                     @Path("session_id") String sessionId, @Path("user_id") String userId,
                                     @Path("push_id") String pushId, @Query("auth") String token,
                                     @Body LineInfo lineInfo);

        /**
         * Reads one visible AR drawing; the body is null once it is no longer there.
         */
        @GET("/accounts/{account_id}/sessions/{room_id}/{session_id}/ar_plus/{user_id}/arrays/visible/{push_id}.json")
        Call<ArDrawModel> getLine(@Path("account_id") String accountId, @Path("room_id") String roomId,
                                  @Path("session_id") String sessionId, @Path("user_id") String userId,
                                  @Path("push_id") String pushId, @Query("auth") String token);

        // update info
        @PATCH("/accounts/{account_id}/sessions/{room_id}/{session_id}/ar_plus/{user_id}/arrays/info/{id}/.json")
        Call<HashMap<String, Boolean>> updateArInfo(@Path("account_id") String accountId, @Path("room_id") String roomId,
                                                    @Path("session_id") String sessionId, @Path("user_id") String userId,
                                                    @Path("id") String pushId, @Query("auth") String token,
                                     @Body HashMap<String, Boolean>info);

    }

    /**
     * Builds a new Retrofit client for the base URL that serverConfig maps from uri and returns
     * its RemoteApi. Each call creates new instances and overwrites both static fields.
     */
    public static RemoteApi createService(String uri) {
        Retrofit.Builder builder = new Retrofit.Builder();
        // Retrofit's baseUrl throws IllegalArgumentException when the URL path does not end in
        // "/". Relative endpoint paths such as "login" are appended after that last "/".
        builder = builder.baseUrl(HomeActivity.serverConfig.getBaseUrl(uri));
        // Without a converter, Retrofit could not map model bodies or replies. This default Gson
        // omits null fields and matches JSON keys to field names.
        builder.addConverterFactory(GsonConverterFactory.create());
        retrofit = builder.build();
        // The proxy parses a method's annotations on its first call, so a mismatched placeholder
        // name fails at that point, not here.
        service = retrofit.create(RemoteApi.class);
        return service;
    }



}
