package com.lanrara.vsight.remoteapp.classes;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.lanrara.vsight.fileviewerapp.LoaderActivity;
import com.lanrara.vsight.remoteapp.activities.ChatRoomActivity;
import com.lanrara.vsight.remoteapp.model.AsyncResponse;
import com.vsight.mobildoctor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads one file: execute(url, key or collaboration path). A shared file ("collaboration")
 * opens in its viewer; any other download, such as a voice command's clip, is handed to the
 * listener as (local path, key).
 */
public class DownloadTask extends AsyncTask<String, Void, String> {
    private final Context context;
    private final String type;
    private String key;
    public AsyncResponse listener;

    public DownloadTask(Context context, String type) {
        this.context = context;
        this.type = type;
    }

    @Override
    protected String doInBackground(String... params) {
        key = params[1];
        File folder = type.equals("collaboration")
                ? new File(Environment.getExternalStorageDirectory() + context.getString(R.string.chat_temp_folder_path))
                : new File(context.getCacheDir(), type);
        return download(params[0], new File(folder, Uri.parse(params[0]).getLastPathSegment()));
    }

    @Override
    protected void onPostExecute(String path) {
        if (path == null) {
            Toast.makeText(context, R.string.download_error, Toast.LENGTH_LONG).show();
        } else if (type.equals("collaboration")) {
            openInViewer(context, path, key);
        } else if (listener != null) {
            listener.processFinish(path, key);
        }
    }

    /** Saves url to file; returns the file's path, or null when the download fails. */
    static String download(String url, File file) {
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return file.getPath();
        } catch (Exception e) {
            Log.e("DownloadTask", "download failed: " + url + " " + e);
            return null;
        }
    }

    /** Opens a downloaded shared file in its viewer, which follows the collaboration at firebasePath. */
    static void openInViewer(Context context, String path, String firebasePath) {
        SessionInfo info = SessionInfo.getInstance();
        ChatRoomActivity.collaborationActive = true;
        Intent intent = new Intent(context, LoaderActivity.class)
                .putExtra("path", path)
                .putExtra("firebasePath", firebasePath)
                .putExtra("token", info.getToken())
                .putExtra("userId", info.getUserId())
                .putExtra("roomId", info.getCurrentRoom().getRoomId())
                .putExtra("sessionId", info.getCurrentRoom().getSessionId())
                .putExtra("userName", info.getUserName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
