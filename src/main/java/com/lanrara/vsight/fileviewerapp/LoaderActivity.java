/*
 * Takes a file path, picks a viewer activity from the path's extension, and passes along the path
 * and the session strings (firebasePath, token, userId, roomId, sessionId, userName) as extras.
 * The path comes either from the launching intent's extras in onCreate, or from a system chooser
 * that selectFile opens under request code 1000 and onActivityResult resolves through
 * PathResolver. The chooser route passes null session values to openViewer. Every call to
 * openViewer ends with finish(), so the activity closes once it has dispatched.
 */
package com.lanrara.vsight.fileviewerapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanrara.vsight.fileviewerapp.utils.FilePicker;
import com.lanrara.vsight.fileviewerapp.utils.files.PathResolver;
import com.lanrara.vsight.fileviewerapp.view.ImageActivity;
import com.lanrara.vsight.fileviewerapp.view.ModelActivity;
import com.lanrara.vsight.fileviewerapp.view.PDFActivity;
import com.vsight.mobildoctor.R;

import java.io.File;

public class LoaderActivity extends Activity {

    Bundle extras;
    String path;
    Uri fileUri;
    String firebasePath;
    String token;

    String userId;
    String roomId;
    String sessionId;
    String userName;

    public void openViewer(String path, String firebasePath, String token, String userId, String roomId, String sessionId, String userName){
        fileUri = Uri.fromFile(new File(path));

        if (path.toLowerCase().endsWith(".pdf")) {
            Intent intent = new Intent(getApplicationContext(), PDFActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uri", fileUri.toString());
            bundle.putString("firebasePath", firebasePath);
            bundle.putString("token", token);
            // send string values to pdf activity
            bundle.putString("userId", userId);
            bundle.putString("roomId", roomId);
            bundle.putString("sessionId", sessionId);
            bundle.putString("userName",userName);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        else if(path.toLowerCase().endsWith(".jpg") ||
                path.toLowerCase().endsWith(".png")||
                path.toLowerCase().endsWith(".jpeg") ||
                path.toLowerCase().endsWith(".bmp")){
            Intent intent = new Intent(getApplicationContext(), ImageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uri", fileUri.toString());
            bundle.putString("firebasePath", firebasePath);
            bundle.putString("token", token);
            bundle.putString("userId", userId);
            bundle.putString("roomId", roomId);
            bundle.putString("sessionId", sessionId);
            bundle.putString("userName",userName);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        else if(path.toLowerCase().endsWith(".obj") ||
                        path.toLowerCase().endsWith(".dae") ||
                        path.toLowerCase().endsWith(".stl")) {
                // openModelViewer reads the session values from this activity's fields, not from
                // this method's parameters, so after the chooser route it forwards whatever
                // onCreate stored rather than nulls.
                openModelViewer(path);
        }
        else {
            Toast.makeText(this, "Unsupported type", Toast.LENGTH_LONG).show();
        }
        // Runs after every branch, including the unsupported one, so the loader leaves the back
        // stack once a viewer starts or the toast shows.
        finish();
    }

    /**
     * Only request code 1000, from selectFile, is handled. resultCode is not consulted, and a null
     * data intent, which a cancelled chooser normally gives, shows a toast instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case 1000: {
                if (data == null){
                    Toast.makeText(this, "No file selected.", Toast.LENGTH_SHORT).show();
                } else {
                    fileUri = data.getData();
                    String path = PathResolver.getPath(getApplicationContext(), fileUri);
                    openViewer(path,null,null, null,null,null,null);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loader);
        // Keeps the display awake while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        extras = getIntent().getExtras();
        if (extras != null) {
            // Any of these extras may be absent and read as null. Only a missing path stops the
            // automatic dispatch, and the screen then waits for selectFile.
            path = extras.getString("path");
            firebasePath = extras.getString("firebasePath");
            token = extras.getString("token");
            userId = extras.getString("userId");
            roomId = extras.getString("roomId");
            sessionId = extras.getString("sessionId");
            userName = extras.getString("userName");
            // open viewer if path found
            if(path!=null){
                openViewer(path,firebasePath,token, userId,roomId,sessionId,userName);
            }
        }
    }

    /**
     * Immersive flags can be cleared when the window loses focus, so they are applied again each
     * time focus returns.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            hideSystemUi();
    }

    /**
     * Wraps FilePicker's intent in a chooser and waits for the result under code 1000, the code
     * that onActivityResult matches.
     */
    public void selectFile(View view) {
        Intent i = FilePicker.createIntent();
        i = Intent.createChooser(i, "Select a file");
        try {
            startActivityForResult(i, 1000);
        } catch(ActivityNotFoundException ex) {
            // no app can pick a file; nothing to do
        }
    }

    private void openModelViewer(String uri){
        Intent intent = new Intent(getApplicationContext(), ModelActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("uri", uri);
        // Stored as the string "true" rather than as a boolean extra.
        bundle.putString("immersiveMode", "true");
        bundle.putString("firebasePath", firebasePath);
        bundle.putString("token", token);
        bundle.putString("userId", userId);
        bundle.putString("roomId", roomId);
        bundle.putString("sessionId", sessionId);
        bundle.putString("userName",userName);

        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * IMMERSIVE with HIDE_NAVIGATION keeps the bars hidden until the user swipes from an edge. The
     * LAYOUT flags lay content out as if the bars were absent, so it does not jump when they
     * appear.
     */
    private void hideSystemUi() {
        View v = getWindow().getDecorView();
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );
    }
}
