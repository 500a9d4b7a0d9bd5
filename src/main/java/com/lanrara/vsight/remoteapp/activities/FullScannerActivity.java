/*
 * A barcode scanner screen that places a ZXingScannerView in its content frame and finishes with
 * RESULT_OK on the first decoded result, carrying the text as the intent's data. The camera is
 * started in onResume and stopped in onPause. Flash, autofocus, format indices and camera id
 * survive recreation through the saved instance state. The options menu toggles flash and
 * autofocus directly and opens a format picker and a camera selector, which report back through
 * onFormatsSelected and onCameraSelected. The static isStarted is true between onStart and onStop.
 */
package com.lanrara.vsight.remoteapp.activities;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.lanrara.vsight.update.CameraSelectorDialog;
import com.lanrara.vsight.update.FormatPickerDialog;
import com.vsight.mobildoctor.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans a barcode and returns its text as the result data.
 */
public class FullScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler, FormatPickerDialog.FormatListener,
        CameraSelectorDialog.Listener {

    private ZXingScannerView scannerView;
    private boolean flashOn;
    private boolean autoFocusOn;
    /**
     * Indices into ZXingScannerView.ALL_FORMATS; null or empty means every format.
     */
    private ArrayList<Integer> selectedFormats;
    /**
     * Stays -1 until a camera is picked, and is passed unchanged to startCamera.
     */
    private int cameraId = -1;
    public static boolean isStarted = false;

    /**
     * The text is wrapped with Uri.parse, so callers read it back through getData; text "ABC123"
     * comes back as "ABC123" from toString.
     */
    private void returnResult(String rawResult) {
        Intent returnIntent = new Intent();
        returnIntent.setData(Uri.parse(rawResult));
        setResult(RESULT_OK, returnIntent);

        finish();
    }

    @Override
    public void handleResult(Result rawResult) {

        // A best-effort notification sound: any error is ignored so the result is still returned.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {

        }

        try {
            // When the text is null, no result is set and the screen stays open.
            if (rawResult.getText() != null)
                returnResult(rawResult.getText());

        } catch (Exception e) {
            Log.e("", e.getMessage());
        }
    }

    public void dismissFormatSelector() {
        dismissDialog("format_selector");
    }

    public void dismissScanResults() {
        dismissDialog("scan_results");
    }

    /**
     * An empty or missing selection is first filled with every index, so for n formats it becomes
     * 0..n-1, and that full list is saved and shown in the picker afterward. A selection of [0, 2]
     * sends ALL_FORMATS entries 0 and 2 to the view, but only once the view exists.
     */
    public void updateFormats() {
        List formats = new ArrayList<>();
        if (selectedFormats == null || selectedFormats.isEmpty()) {
            selectedFormats = new ArrayList<Integer>();
            for (int i = 0; i < ZXingScannerView.ALL_FORMATS.size(); i++) {
                selectedFormats.add(i);
            }
        }
        for (int index : selectedFormats) {
            formats.add(ZXingScannerView.ALL_FORMATS.get(index));
        }
        if (scannerView != null) {
            scannerView.setFormats(formats);
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // With readAgain false, preference defaults are written only if they were never set
        // before.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        if (state != null) {
            flashOn = state.getBoolean("FLASH_STATE", false);
            autoFocusOn = state.getBoolean("AUTO_FOCUS_STATE", true);
            selectedFormats = state.getIntegerArrayList("SELECTED_FORMATS");
            cameraId = state.getInt("CAMERA_ID", -1);
        } else {
            flashOn = false;
            autoFocusOn = true;
            selectedFormats = null;
            cameraId = -1;
        }

        setContentView(R.layout.activity_simple_scanner);
        setupToolbar();
        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        scannerView = new ZXingScannerView(this);
        // Formats are applied before the view joins the layout and before the camera starts in
        // onResume.
        updateFormats();
        contentFrame.addView(scannerView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem;

        // Titles follow the current state, and showAsAction 0 keeps every item in the overflow
        // menu.
        if (flashOn) {
            menuItem = menu.add(0, R.id.menu_flash, 0, R.string.flash_on);
        } else {
            menuItem = menu.add(0, R.id.menu_flash, 0, R.string.flash_off);
        }
        MenuItemCompat.setShowAsAction(menuItem, 0);

        if (autoFocusOn) {
            menuItem = menu.add(0, R.id.menu_auto_focus, 0, R.string.auto_focus_on);
        } else {
            menuItem = menu.add(0, R.id.menu_auto_focus, 0, R.string.auto_focus_off);
        }
        MenuItemCompat.setShowAsAction(menuItem, 0);

        menuItem = menu.add(0, R.id.menu_formats, 0, R.string.formats);
        MenuItemCompat.setShowAsAction(menuItem, 0);
        menuItem = menu.add(0, R.id.menu_camera_selector, 0, R.string.select_camera);
        MenuItemCompat.setShowAsAction(menuItem, 0);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_flash:
                flashOn = !flashOn;
                if (flashOn) {
                    item.setTitle(R.string.flash_on);
                } else {
                    item.setTitle(R.string.flash_off);
                }
                scannerView.setFlash(flashOn);
                return true;
            case R.id.menu_auto_focus:
                autoFocusOn = !autoFocusOn;
                if (autoFocusOn) {
                    item.setTitle(R.string.auto_focus_on);
                } else {
                    item.setTitle(R.string.auto_focus_off);
                }
                scannerView.setAutoFocus(autoFocusOn);
                return true;
            case R.id.menu_formats:
                // The tag given here is the one dismissFormatSelector looks up.
                FormatPickerDialog dialog = FormatPickerDialog.newInstance(this, selectedFormats);
                dialog.show(getSupportFragmentManager(), "format_selector");
                return true;
            case R.id.menu_camera_selector:
                CameraSelectorDialog cameraSelectorDialog = CameraSelectorDialog
                        .newInstance(this, cameraId);
                cameraSelectorDialog.show(getSupportFragmentManager(), "camera_selector");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera while hidden and closes the tagged dialogs; dismissDialog does
        // nothing when no dialog has that tag.
        scannerView.stopCamera();
        dismissScanResults();
        dismissFormatSelector();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Flash and autofocus are reapplied after each start because they belong to the camera
        // that was just opened.
        scannerView.setResultHandler(this);
        scannerView.startCamera(cameraId);
        scannerView.setFlash(flashOn);
        scannerView.setAutoFocus(autoFocusOn);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("FLASH_STATE", flashOn);
        state.putBoolean("AUTO_FOCUS_STATE", autoFocusOn);
        // The keys match the ones read in onCreate.
        state.putIntegerArrayList("SELECTED_FORMATS", selectedFormats);
        state.putInt("CAMERA_ID", cameraId);
    }

    @Override
    public void onCameraSelected(int cameraId) {
        // The old camera is stopped before the newly chosen one is opened, and its settings are
        // then reapplied.
        scannerView.stopCamera();
        this.cameraId = cameraId;
        scannerView.startCamera(cameraId);
        scannerView.setFlash(flashOn);
        scannerView.setAutoFocus(autoFocusOn);
    }

    public void dismissDialog(String dialogFragmentTag) {
        DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(dialogFragmentTag);
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    @Override
    public void onFormatsSelected(ArrayList<Integer> indices) {
        // Replaces the selection outright; an empty list falls back to all formats in
        // updateFormats.
        selectedFormats = indices;
        updateFormats();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Static and shared, so it reflects only the most recent instance's start or stop.
        isStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStarted = false;
    }
}
