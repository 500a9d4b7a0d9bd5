/*
 * Downloads an APK from a URL into the app's files directory while a horizontal progress dialog
 * shows percent and byte counts, then asks the system to install it. onPreExecute builds the
 * dialog on the UI thread and doInBackground streams the file, publishing percentages.
 * onProgressUpdate writes them to the dialog, and onPostExecute dismisses it and either starts the
 * install or shows a toast. The byte counts are fields written by the background thread and read
 * during progress updates, and the finished flag carries success from doInBackground to
 * onPostExecute.
 */
package com.lanrara.vsight.update;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.vsight.mobildoctor.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class DownloadApkTask extends AsyncTask<String, String, String> {

    Context context;
    /**
     * total holds the length the server reported, which is -1 when none was sent; downloaded
     * counts the bytes read so far.
     */
    long total;
    long downloaded;
    /**
     * Set only once the whole stream has been copied and both streams closed; onPostExecute
     * installs only when it is true.
     */
    boolean finished = false;
    ProgressDialog progressDialog = null;

    public DownloadApkTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // The app's own folder, where no other app can replace the file before it is installed.
            File dir = new File(context.getFilesDir(), "Download");
            dir.mkdirs();
            String path = context.getFilesDir().toString();

            // params[0] is the download URL. Any failure from here on is logged and leaves
            // finished false.
            URL url = new URL(params[0]);
            URLConnection connection = url.openConnection();
            connection.connect();

            total = connection.getContentLength();

            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 OutputStream output = new FileOutputStream(path + "/Download/vsight-remote-temp.apk")) {

                byte data[] = new byte[1024];
                downloaded = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    downloaded = downloaded + count;
                    // A length of -1 (not sent) or 0 gives no percentage.
                    if (total > 0) {
                        // downloaded is a long, so multiplying by 100 does not overflow: for a
                        // 2048000-byte file, after 1024000 bytes it publishes 1024000*100/2048000
                        // = 50.
                        publishProgress("" + (int) ((downloaded * 100) / total));
                    }
                    output.write(data, 0, count);
                }

                // The try-with-resources block closes both streams after this, even when a read or
                // write throws.
                output.flush();
            }
            finished = true;
        } catch (Exception e) {
            Log.e("Error: ", String.valueOf(e.getMessage()));
        }
        // The result is always null; success is reported only through finished.
        return null;
    }

    protected void onProgressUpdate(String... progress) {
        // Runs on the UI thread but reads counters the download thread keeps updating, so the byte
        // text can be slightly ahead of the percentage passed in.
        progressDialog.setProgressNumberFormat(formatSize(downloaded) + "/" + formatSize(total));
        progressDialog.setProgress(Integer.parseInt(progress[0]));
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.download_wait_msg));
            progressDialog.setIndeterminate(false);
            // Not cancelable: the dialog stays until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * folder must end with a slash, because the file name is appended directly; onPostExecute
     * passes the files directory plus "/Download/".
     */
    private void installApk(String folder) {
        try {

            Intent intent;

            // From Android N on, the APK is shared through a FileProvider content URI with read
            // permission granted, and the authority must match a provider the app declares. Older
            // versions get a plain file URI with the package-archive MIME type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                File file = new File(folder + "vsight-remote-temp.apk");
                Uri fileUri = FileProvider.getUriForFile(context, "com.vsight.mobildoctor.provider", file);
                intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(fileUri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Only an Activity context can start the installer; with any other context no
                // installer is started.
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, 888);
                }
            }
            else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(folder + "vsight-remote-temp.apk")), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, 888);
                }
            }
        } catch (Exception e) {
            Log.e("UpdateAPP", "Update error! " + e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(String unused) {
        progressDialog.dismiss();
        if (finished) {

            installApk(context.getFilesDir() + "/Download/");
        }
        else {
            Toast.makeText(context, "The file could not be downloaded properly.",
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Picks the first unit whose next power of 1024 exceeds size and keeps at most two decimals.
     * For example, 1536 is not below 1024 but is below 1048576, so it prints 1536/1024 as "1.5
     * KB". The digit grouping and decimal sign follow the default locale.
     */
    public String formatSize(long size) {
        String[] units = {" Byte(s)", " KB", " MB", " GB", " TB"};
        NumberFormat formatter = new DecimalFormat();
        formatter.setMaximumFractionDigits(2);
        for (int i = 0; i < units.length; i++) {
            try {
                // the last unit takes every larger size
                if (i == units.length - 1 || size < Math.pow(1024, i + 1)) {
                    return formatter.format(size / Math.pow(1024, i)) + units[i];
                }
            } catch (Exception e) {
                return String.valueOf(size) + units[0];
            }
        }

        return "";
    }
}
