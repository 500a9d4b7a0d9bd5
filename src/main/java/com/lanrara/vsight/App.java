/*
 * Sets up the SDK when the process starts, then watches activity stops to decide which screens to
 * close when the user leaves. Only the stop callback acts: it matches the stopped activity by a
 * substring of its local class name and reads static flags kept by the image, model, PDF, AR, chat
 * and chat room activity classes. For the viewer and AR screens it finishes the stopped activity
 * and reports the app as backgrounded through ChatRoomActivity.setAppInBackground(true). For the
 * chat screen it either finishes it or only reports that state. The closing step of every branch
 * is skipped while ChatRoomActivity.leavingRoom is true.
 */
package com.lanrara.vsight;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import lib.app.base.BaseApplication;

import app.sdk.core.SdkBootstrap;

import com.lanrara.vsight.fileviewerapp.view.ImageActivity;
import com.lanrara.vsight.fileviewerapp.view.ModelActivity;
import com.lanrara.vsight.fileviewerapp.view.PDFActivity;
import com.lanrara.vsight.remoteapp.activities.ArActivity;
import com.lanrara.vsight.remoteapp.activities.ChatActivity;
import com.lanrara.vsight.remoteapp.activities.ChatRoomActivity;

public class App extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // The SDK is set up once per process, in the order initialize, configure, start, then
        // register with this application.
        SdkBootstrap.initialize(this, "YOUR_APP_KEY", false);
        SdkBootstrap.configure();
        SdkBootstrap.start();
        SdkBootstrap.register(this);

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Branches are tested in order and the first matching name wins. Since
                // "ChatRoomActivity" does not contain "ChatActivity", a stopped chat room screen,
                // like any other unmatched screen, falls through every branch and nothing happens.
                if (activity.getLocalClassName().contains("ImageActivity")) {
                    Log.d("life", "ImageActivity Stopped ");

                    try {

                        // Unless the image screen stopped because chat is opening, any open chat
                        // screen is closed as well. Exceptions from that call are only printed, so
                        // the check below still runs.
                        if (!ImageActivity.inChatActivity) {
                            ChatActivity.finishActivity();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // With exitRequested false the image screen is finished whatever userLeftApp
                    // says. With exitRequested true it is finished only if userLeftApp is true and
                    // chat is not opening. Neither case applies while the room is being left.
                    if (((ImageActivity.userLeftApp && !ImageActivity.inChatActivity) ||
                            !ImageActivity.exitRequested) &&
                            !ChatRoomActivity.leavingRoom) {

                        Log.i("IMAGE STOP:", "homeButtonPressed: " + ImageActivity.userLeftApp);
                        Log.i("IMAGE STOP:", "chatOpening: " + ImageActivity.inChatActivity);
                        Log.i("IMAGE STOP:", "isFinishCalled: " + ImageActivity.exitRequested);
                        Log.i("IMAGE STOP:", "lobbyCalled: " + ChatRoomActivity.leavingRoom);
                        activity.finish();
                        ChatRoomActivity.setAppInBackground(true);
                        Log.d("life", "ImageActivityStopped homeButtonPressed true");
                    }
                } else if (activity.getLocalClassName().contains("ModelActivity")) {
                    Log.d("life", "ModelActivity Stopped ");

                    try {
                        // Same rule as the image branch, using chatOpened in place of the chat
                        // flag.
                        if (!ModelActivity.chatOpened) {
                            ChatActivity.finishActivity();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // loadFailed takes the place of exitRequested: with loadFailed false, the
                    // model screen is finished on any stop outside room leaving.
                    if (((ModelActivity.userLeftApp && !ModelActivity.chatOpened) ||
                            !ModelActivity.loadFailed) &&
                            !ChatRoomActivity.leavingRoom) {
                        activity.finish();
                        ChatRoomActivity.setAppInBackground(true);
                        Log.d("life", "ModelActivityStopped homeButtonPressed true");
                    }
                }

                else if (activity.getLocalClassName().contains("PDFActivity")) {
                    Log.d("life", "PDFActivity Stopped ");

                    try {
                        if (!PDFActivity.chatOpening) {
                            ChatActivity.finishActivity();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Same shape again: for instance leftApp true, chatOpening false and isClosing
                    // true still finishes the PDF screen.
                    if (((PDFActivity.leftApp && !PDFActivity.chatOpening) ||
                            !PDFActivity.isClosing) && !ChatRoomActivity.leavingRoom) {
                        activity.finish();
                        ChatRoomActivity.setAppInBackground(true);
                        Log.d("life", "PDFActivityStopped homeButtonPressed true");
                    }
                }

                else if (activity.getLocalClassName().contains("ArActivity")) {
                    Log.d("life", "ArActivity Stopped ");

                    // The AR screen closes no chat and ignores chat state. It is finished when the
                    // user left the app or the session is no longer active, unless the room is
                    // being left.
                    if ((ArActivity.leftApp ||
                            !ArActivity.sessionActive) && !ChatRoomActivity.leavingRoom) {
                        ChatRoomActivity.setAppInBackground(true);
                        activity.finish();

                    }
                }

                else if (activity.getLocalClassName().contains("ChatActivity")) {
                    Log.d("life", "ChatActivity Stopped ");

                    // The chat screen uses the same left-or-not-closing test, and the flag below
                    // picks one of two outcomes.
                    if ((ChatActivity.userLeft || !ChatActivity.isClosing)
                            && !ChatRoomActivity.leavingRoom) {

                        // When AR is being opened, chat is finished without reporting background
                        // state. Otherwise chat stays alive and only the background flag is set.
                        if(ChatRoomActivity.openingAr) {
                            Log.i("APP LIFE CYCLE", "AR CALLED close chat");

                            activity.finish();
                        }
                        else {
                            Log.i("APP LIFE CYCLE", "Chat home button pressed");
                            ChatRoomActivity.setAppInBackground(true);
                        }
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }
}
