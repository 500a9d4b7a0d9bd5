package com.lanrara.vsight.remoteapp.classes;

import android.util.Log;

import com.lanrara.vsight.remoteapp.classes.CloudFunctions.ApiFactory;
import com.lanrara.vsight.remoteapp.model.UserInRoomStatus;
import com.lanrara.vsight.remoteapp.model.UserInRoomStatusResponse;

import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * While the user waits in a room, reports on every run that the user is still in it; the server
 * stamps the report with its own time.
 */
public class RoomPollTask extends TimerTask {

    @Override
    public void run() {
        SessionInfo info = SessionInfo.getInstance();
        ApiFactory.createService("RTDatabase").updateUserInRoomStatus(info.getAccountId(), info.getCurrentRoom().getRoomId(),
                info.getUserId(), info.getToken(), new UserInRoomStatus()).enqueue(new Callback<UserInRoomStatusResponse>() {
            @Override
            public void onResponse(Call<UserInRoomStatusResponse> call, Response<UserInRoomStatusResponse> response) {
                if (response.body() == null) {
                    Log.i("RoomPollTask", "room status refused: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<UserInRoomStatusResponse> call, Throwable t) {
                Log.i("RoomPollTask", "room status failed: " + t.getMessage());
            }
        });
    }
}
