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

import e.c0;

import g.a0.a_2;
import g.a0.b_2;
import g.a0.c_2;
import g.a0.e_2;
import g.a0.f_2;
import g.a0.k;
import g.a0.m;
import g.a0.n;
import g.a0.o;
import g.a0.p;
import g.a0.r;
import g.a0.s;
import g.d_2;
import g.u;

import java.util.HashMap;

/**
 * Builds the client for the endpoints declared in RemoteApi. Each call to createService replaces
 * the static retrofit and service fields.
 */
public class ApiFactory {

    private static u retrofit;
    private static RemoteApi service;


    /**
     * Endpoint declarations. The path templates ending in ".json" take the token as an "auth"
     * query parameter. Every {placeholder} must match the name in its path annotation exactly: the
     * getters spell it "acoount_id", the writers "account_id".
     */
    public interface RemoteApi {
        /**
         * Sends account, username and password as named form fields. The Content-Type value comes
         * from the caller rather than being fixed here.
         */
        @e_2
        @n("login")
        d_2<LoginResponse> loginWithPassword(@s("Content-Type") String ContentType,
                                              @c_2("account_name") String accountName, @c_2("username") String username,
                                              @c_2("password") String password);

        /**
         * Same "login" path as loginWithPassword, but sends a QR id and version instead of a
         * password.
         */
        @e_2
        @n("login")
        d_2<LoginResponse> loginWithQr(@s("Content-Type") String ContentType, @c_2("account_name") String accountName, @c_2("username") String username, @c_2("qr_id") String qrId, @c_2("qr_version") String qrVersion);

        /**
         * Sends the "key" value as a query parameter, separate from the form body.
         */
        @e_2
        @n("verifyCustomToken")
        d_2<LoginResponse> loginWithCustomToken(@s("key") String key, @s("Content-Type") String contentType,
                                                 @c_2("token") String token, @c_2("returnSecureToken") Boolean returnSecureToken);

        /**
         * The "action" and "name" fields go along with the link id. The result is a
         * LinkLoginResponse, not a LoginResponse.
         */
        @e_2
        @n("joinwithlink")
        d_2<LinkLoginResponse> joinRoomWithLink(@s("Content-Type") String ContentType, @c_2("link_id") String linkId,
                                                 @c_2("action") String action, @c_2("name") String name);

        /**
         * The body is the whole EndCallRequest, so its field names (room_id, token) become the
         * request keys.
         */
        @n("endcall")
        d_2<EndCallResponse> endCall(@a_2 EndCallRequest endCallRequest);

        /**
         * The field names of JoinRoomRequest are sent as they are, including send_log.
         */
        @n("joinroom")
        d_2<JoinRoomResponse> joinRoom(@a_2 JoinRoomRequest joinRoomRequest);

        /**
         * The request and the response both use CredentialsResponse, so the caller fills the same
         * type it gets back.
         */
        @n("gettestcredentials")
        d_2<CredentialsResponse>getTestCredentials(@a_2 CredentialsResponse credentials);

        /**
         * The token, file type and size go in the query string. The file itself goes as a separate
         * part of type c0.b_2.
         */
        @k
        @n("upload")
        d_2<UploadResponse> uploadFile(@s("token") String token, @s("file_type") String fieldType,
                                        @s("size")Integer size, @p c0.b_2 image);

        /**
         * The path starts with "/", so it resolves from the host root and any path in the base URL
         * is dropped. Placeholder names here must keep the "acoount_id" spelling.
         */
        @f_2("/accounts/{acoount_id}/sessions/{roomId}/{sessionId}/session_data/collaboration/data.json")
        d_2<CollaborationResponse> getCollaborationData(@r("acoount_id") String accountId,
                                                         @r("roomId") String roomId,
                                                         @r("sessionId") String sessionId, @s("auth") String token);
        /**
         * Sends the log under ".../logs/.json". The trailing "/.json" addresses the logs node
         * itself, not a child key.
         */
        @n("/accounts/{account_id}/sessions/{room_id}/{session_id}/logs/.json")
        d_2<LogResponse> postSessionLog(@r("account_id") String account_id, @r("room_id") String room_id,
                                         @r("session_id") String session_id, @s("auth") String token,
                                         @a_2 SessionLog sessionLog);
        /**
         * Same layout as postSessionLog, but under the session's "files" node.
         */
        @n("/accounts/{account_id}/sessions/{room_id}/{session_id}/files/.json")
        d_2<FileResponse> postSessionFile(@r("account_id") String accountId, @r("room_id") String roomId,
                                           @r("session_id") String sessionId, @s("auth") String token,
                                           @a_2 UserFirebaseFile userFirebaseFile);
        /**
         * Reads one user record. userId is placed in the path directly before ".json".
         */
        @f_2("/accounts/{acoount_id}/users/{userId}.json")
        d_2<UserResponse> getUser(@r("acoount_id") String accountId, @r("userId") String userId, @s("auth") String token);

        /**
         * Reads a single object by key inside a session's "objects" node.
         */
        @f_2("/accounts/{acoount_id}/sessions/{room_id}/{session_id}/objects/{key}.json")
        d_2<ObjectResponse> getObject(@r("acoount_id") String accountId,
                                       @r("room_id") String roomId,
                                       @r("session_id") String sessionId,
                                       @r("key") String key, @s("auth") String token);

        /**
         * node is the whole first path segment, so the caller picks which top-level record to
         * read.
         */
        @f_2("/{node}.json")
        d_2<AppVersionResponse> getAppVersion(@r("node") String userType, @s("auth") String token);

        /**
         * Writes a UserStatus body to the user's "status" node.
         */
        @m("/accounts/{account_id}/users/{user_id}/status.json")
        d_2<UserStatusResponse> updateUserStatus(@r("account_id") String accountId, @r("user_id") String userId, @s("auth") String token, @a_2 UserStatus requestBody);

        /**
         * The body's control_time defaults to a server-timestamp placeholder; see
         * UserInRoomStatus.
         */
        @m("/accounts/{account_id}/rooms/{room_id}/room_data/users/{user_id}.json")
        d_2<UserInRoomStatusResponse> updateUserInRoomStatus(@r("account_id") String accountId,
                                                              @r("room_id") String roomId,
                                                              @r("user_id") String userId,
                                                              @s("auth") String token,
                                                              @a_2 UserInRoomStatus requestBody );

        /**
         * Writes the AR status for one user's device in the session.
         */
        @m("/accounts/{account_id}/sessions/{room_id}/{session_id}/session_data/devices/{user_id}/device_status/arkit.json")
        d_2<ArStatus> updateArStatus(@r("account_id") String accountId,
                                      @r("room_id") String roomId,
                                      @r("session_id") String sessionId,
                                      @r("user_id") String userId,
                                      @s("auth") String token,
                                      @a_2 ArStatus requestBody);

        /**
         * Writes the Battery body (available, level, charging) for one user's device.
         */
        @m("/accounts/{account_id}/sessions/{room_id}/{session_id}/session_data/devices/{user_id}/device_status/battery.json")
        d_2<Battery> updateBattery(@r("account_id") String accountId,
                                    @r("room_id") String roomId,
                                    @r("session_id") String sessionId,
                                    @r("user_id") String userId,
                                    @s("auth") String token,
                                    @a_2 Battery requestBody);

        /**
         * This path is keyed by device_id, unlike the AR and battery paths, which use user_id.
         */
        @m("/accounts/{account_id}/sessions/{room_id}/{session_id}/session_data/devices/{device_id}/camera_controls/.json")
        d_2<CameraControls> updateCameraControls(@r("account_id") String accountId,
                                                  @r("room_id") String roomId,
                                                  @r("session_id") String sessionId,
                                                  @r("device_id") String deviceId,
                                                  @s("auth") String token,
                                                  @a_2 CameraControls requestBody);

        //arrays
        @o("/accounts/{account_id}/sessions/{room_id}/{session_id}/ar_plus/{user_id}/arrays/deleted/{push_id}.json")
        d_2<ArDrawModel> addDeletedArDraw(@r("account_id") String accountId, @r("room_id") String roomId,
                                     @r("session_id") String sessionId, @r("user_id") String userId,
                                     @r("push_id") String pushId, @s("auth") String token,
                                     @a_2 ArDrawModel arDrawModel);
        // arrays delete
        @b_2("/accounts/{account_id}/sessions/{room_id}/{session_id}/ar_plus/{user_id}/arrays/deleted/{push_id}.json")
        d_2<ArDrawModel> removeDeletedArDraw(@r("account_id") String accountId, @r("room_id") String roomId,
                                        @r("session_id") String sessionId, @r("user_id") String userId,
                                        @r("push_id") String pushId, @s("auth") String token);
// add visible arrays
        @o("/accounts/{account_id}/sessions/{room_id}/{session_id}/ar_plus/{user_id}/arrays/visible/{push_id}.json")
        d_2<ArDrawModel> addVisibleArDraw(@r("account_id") String accountId, @r("room_id") String roomId,
                                           @r("session_id") String sessionId, @r("user_id") String userId,
                                           @r("push_id") String pushId, @s("auth") String token,
                                           @a_2 ArDrawModel arDrawModel);

        /**
         * Must use the same push_id as addVisibleArDraw to remove the entry it created.
         */
        @b_2("/accounts/{account_id}/sessions/{room_id}/{session_id}/ar_plus/{user_id}/arrays/visible/{push_id}.json")
        d_2<ArDrawModel> removeVisibleArDraw(@r("account_id") String accountId, @r("room_id") String roomId,
                                              @r("session_id") String sessionId, @r("user_id") String userId,
                                              @r("push_id") String pushId, @s("auth") String token);

        //info

        @o("/accounts/{account_id}/sessions/{room_id}/{session_id}/ar_plus/{user_id}/arrays/info/{push_id}.json")
        d_2<HashMap<String, String>> addArLineInfo(@r("account_id") String accountId, @r("room_id") String roomId,
                                                     @r("session_id") String sessionId, @r("user_id") String userId,
                                     @r("push_id") String pushId, @s("auth") String token,
                                     @a_2 LineInfo lineInfo);

        // update info
        @m("/accounts/{account_id}/sessions/{room_id}/{session_id}/ar_plus/{user_id}/arrays/info/{id}/.json")
        d_2<HashMap<String, Boolean>> updateArInfo(@r("account_id") String accountId, @r("room_id") String roomId,
                                                    @r("session_id") String sessionId, @r("user_id") String userId,
                                                    @r("id") String pushId, @s("auth") String token,
                                     @a_2 HashMap<String, Boolean>info);

    }

    /**
     * Depends on HomeActivity.serverConfig being set before the first call. The uri picks the base
     * URL, so services for different hosts can be built, but only the latest is kept in the static
     * fields.
     */
    public static RemoteApi createService(String uri) {
        // Steps run in order: set the base URL first, then the converter, then build. The service
        // is created only after the build.
        u.b_2 builder = new u.b_2();
        builder = builder.a(HomeActivity.serverConfig.getBaseUrl(uri));
        builder.a(g.z.a.a_2.a());
        retrofit = builder.a();
        service = retrofit.a(RemoteApi.class);
        return service;
    }



}
