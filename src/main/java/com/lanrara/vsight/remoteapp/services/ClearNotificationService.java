/*
 * Each start posts an ongoing, low-importance notification on the "call" channel. Tapping it
 * brings an existing call screen to the front instead of opening a new one. The notification is
 * cancelled, and the service stopped, when the user removes the app's task; binding is not
 * supported.
 */
package com.lanrara.vsight.remoteapp.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanrara.vsight.remoteapp.activities.ChatRoomActivity;
import com.vsight.mobildoctor.R;

/**
 * Shows the "in a call" notification, which leads back to the call, and clears it when the app's
 * task is removed.
 */
public class ClearNotificationService extends Service {
    public static int notificationId = 1001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists changes nothing, so repeating this on every start
        // is harmless; on Android O and later the channel must exist before notify.
        manager.createNotificationChannel(new NotificationChannel("call", getString(R.string.call_channel), NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, ChatRoomActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), PendingIntent.FLAG_IMMUTABLE);
        // Reusing notificationId replaces any earlier notification rather than adding another, and
        // onTaskRemoved cancels by the same id.
        manager.notify(notificationId, new Notification.Builder(this, "call")
                .setSmallIcon(R.drawable.bar_icon)
                .setContentTitle(getString(R.string.call_in_progress))
                .setContentIntent(open)
                .setOngoing(true)
                .build());
        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notificationId);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
