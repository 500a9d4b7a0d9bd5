/*
 * Signs the user in and opens the lobby. onCreate records AR support, builds the shared
 * serverConfig that the services read, and then joins through a link or signs in again with a
 * saved password or saved QR key. Every sign-in route, including the login button and a scanned
 * code, ends in loadUser. loadUser stores the session in SessionInfo, reads the user's name and
 * rooms, and then calls checkVersion. checkVersion either shows an update dialog or opens the
 * lobby and finishes this screen. Failed calls show a toast and leave the user here.
 */
package com.lanrara.vsight.remoteapp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.ar.core.ArCoreApk;
import com.lanrara.vsight.remoteapp.classes.CloudFunctions.ApiFactory;
import com.lanrara.vsight.remoteapp.classes.ServerConfig;
import com.lanrara.vsight.remoteapp.classes.SessionInfo;
import com.lanrara.vsight.remoteapp.model.AppVersionResponse;
import com.lanrara.vsight.remoteapp.model.LinkLoginResponse;
import com.lanrara.vsight.remoteapp.model.LoginResponse;
import com.lanrara.vsight.remoteapp.model.UserResponse;
import com.lanrara.vsight.remoteapp.model.UserRoom;
import com.lanrara.vsight.remoteapp.model.UserStatus;
import com.lanrara.vsight.remoteapp.model.UserStatusResponse;
import com.lanrara.vsight.update.DownloadApkTask;
import com.vsight.mobildoctor.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The login screen. It signs in with a password, a scanned QR code, a saved login or a link,
 * loads the user's rooms and opens the lobby.
 */
public class HomeActivity extends Activity {
    /**
     * The form content type given to each CloudFunction sign-in call.
     */
    private static final String FORM = "application/x-www-form-urlencoded";
    /**
     * Request code that lets onActivityResult recognise the scanner's reply.
     */
    private static final int SCAN_REQUEST = 7;

    /**
     * Set in onCreate; CollaborationService and other code read it statically, so this screen must
     * have been created before they build a service.
     */
    public static ServerConfig serverConfig;
    /**
     * Static flags read by other screens. hasDeepLink and returnToHome are set only after a
     * successful link login and are not cleared in this class.
     */
    public static boolean hasDeepLink = false;
    /**
     * arCoreSupported is true when ARCore reports the device as supported; arEnabled is true only
     * when ARCore is also installed.
     */
    public static boolean arCoreSupported = false;
    public static boolean arCoreChecked = false;
    public static boolean arEnabled = false;
    /** Set for a guest who came by a link, so the end of the call leads back here. */
    public static boolean returnToHome = false;

    private EditText accountField;
    private EditText userField;
    private EditText passwordField;

    public static boolean isSmartGlassesBrand(String brand) {
        return "realwear".equalsIgnoreCase(brand) || "vuzix".equalsIgnoreCase(brand);
    }

    /**
     * The result is ignored and a failure is only logged. SessionInfo must already hold a login,
     * since the account, user and token are read from it.
     */
    public static void reportUserStatus(String status) {
        SessionInfo info = SessionInfo.getInstance();
        ApiFactory.createService("RTDatabase").updateUserStatus(info.getAccountId(), info.getUserId(), info.getToken(),
                new UserStatus(status)).enqueue(new Callback<UserStatusResponse>() {
            @Override
            public void onResponse(Call<UserStatusResponse> call, Response<UserStatusResponse> response) {
            }

            @Override
            public void onFailure(Call<UserStatusResponse> call, Throwable t) {
                Log.i("Home", "status not reported: " + t.getMessage());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // With false, defaults are written only when they have never been applied, leaving the
        // user's existing settings alone.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        serverConfig = new ServerConfig(getApplicationContext());
        // The first check can answer UNKNOWN_CHECKING, which counts as neither supported nor
        // installed, so both flags then stay false for this start.
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(this);
        arCoreSupported = availability.isSupported();
        arEnabled = availability == ArCoreApk.Availability.SUPPORTED_INSTALLED;

        accountField = (EditText) findViewById(R.id.account_name);
        userField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);

        Uri link = getIntent().getData();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String account = prefs.getString("account_name", "");
        String user = prefs.getString("username", "");
        // A link with a link_id wins over saved credentials, and a saved password is tried before
        // a saved QR key. With none of these the screen waits for input.
        if (link != null && link.getQueryParameter("link_id") != null) {
            joinWithLink(link);
        } else if (!account.isEmpty() && !user.isEmpty() && !prefs.getString("user_password", "").isEmpty()) {
            // The saved values are passed on to login so they are stored again after a successful
            // sign-in.
            login(ApiFactory.createService("CloudFunction").loginWithPassword(FORM, account, user, prefs.getString("user_password", "")),
                    account, user, prefs.getString("user_password", ""), "", "");
        } else if (!account.isEmpty() && !user.isEmpty() && !prefs.getString("qrKey", "").isEmpty()) {
            login(ApiFactory.createService("CloudFunction").loginWithQr(FORM, account, user, prefs.getString("qrKey", ""), prefs.getString("qrKeyVersion", "")),
                    account, user, "", prefs.getString("qrKey", ""), prefs.getString("qrKeyVersion", ""));
        }
    }

    public void onLogin(View view) {
        String account = accountField.getText().toString().trim();
        String user = userField.getText().toString().trim();
        String password = passwordField.getText().toString();
        // Account and user are trimmed, but the password is used exactly as typed.
        if (account.isEmpty() || user.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.empty_fields, Toast.LENGTH_SHORT).show();
            return;
        }
        login(ApiFactory.createService("CloudFunction").loginWithPassword(FORM, account, user, password), account, user, password, "", "");
    }

    public void onScanQr(View view) {
        startActivityForResult(new Intent(this, FullScannerActivity.class), SCAN_REQUEST);
    }

    /**
     * A login QR code holds "account;user;QR id;QR version".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan, another request, or a result with no data is ignored without a
        // message.
        if (requestCode != SCAN_REQUEST || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // The scanned text arrives as the intent's data uri; a code like "A;U;K;V" splits into
        // account, user, QR id and version.
        String[] code = data.getData().toString().split(";");
        // Any other number of fields, including a code with an extra ';', is rejected with a
        // toast.
        if (code.length != 4) {
            Toast.makeText(this, R.string.invalid_qr, Toast.LENGTH_LONG).show();
            return;
        }
        // The password slot is empty for a QR login, so success clears the saved password and the
        // next start signs in with the QR key.
        login(ApiFactory.createService("CloudFunction").loginWithQr(FORM, code[0], code[1], code[2], code[3]), code[0], code[1], "", code[2], code[3]);
    }

    /**
     * On success the login is kept, so the next start signs in by itself.
     */
    private void login(Call<LoginResponse> call, final String account, final String user, final String password,
                       final String qrKey, final String qrKeyVersion) {
        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                // Retrofit gives a null body for a refused (non-2xx) response, so the saved login
                // is kept only after a success.
                if (response.body() != null) {
                    // All five keys are written, so the method not used is stored as empty strings
                    // and only the method just used is retried on the next start.
                    PreferenceManager.getDefaultSharedPreferences(HomeActivity.this).edit()
                            .putString("account_name", account).putString("username", user).putString("user_password", password)
                            .putString("qrKey", qrKey).putString("qrKeyVersion", qrKeyVersion).apply();
                    // Here the account id comes from the login response; the link route passes the
                    // one from the link response instead.
                    loadUser(response.body(), response.body().getAccount_id());
                } else {
                    showRefusal(response);
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                Toast.makeText(HomeActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void joinWithLink(Uri link) {
        // A link without a name joins under the guest string.
        String name = link.getQueryParameter("name") != null ? link.getQueryParameter("name") : getString(R.string.guest);
        ApiFactory.createService("CloudFunction").joinRoomWithLink(FORM, link.getQueryParameter("link_id"), "join", name)
                .enqueue(new Callback<LinkLoginResponse>() {
                    @Override
                    public void onResponse(Call<LinkLoginResponse> call, Response<LinkLoginResponse> response) {
                        if (response.body() == null) {
                            showRefusal(response);
                            return;
                        }
                        final String accountId = response.body().getData().getAccount_id();
                        // Two steps: the link call returns a custom token and the account id, and
                        // the token is then exchanged for a normal login.
                        ApiFactory.createService("CloudFunction").loginWithCustomToken(null, FORM, response.body().getToken(), true)
                                .enqueue(new Callback<LoginResponse>() {
                                    @Override
                                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                        if (response.body() == null) {
                                            showRefusal(response);
                                            return;
                                        }
                                        // Unlike login, nothing is written to preferences on this
                                        // route.
                                        hasDeepLink = true;
                                        returnToHome = true;
                                        loadUser(response.body(), accountId);
                                    }

                                    @Override
                                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                                        Toast.makeText(HomeActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                                    }
                                });
                    }

                    @Override
                    public void onFailure(Call<LinkLoginResponse> call, Throwable t) {
                        Toast.makeText(HomeActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Reads the user's record for the name and the rooms, then checks the app version.
     */
    private void loadUser(final LoginResponse login, final String accountId) {
        final SessionInfo info = SessionInfo.getInstance();
        // The session is stored before the user request because getUserId and getToken read from
        // it. The name is null until the record arrives, and then the same call is repeated with
        // it.
        info.setLoginResponse(login, accountId, null);
        ApiFactory.createService("RTDatabase").getUser(accountId, info.getUserId(), info.getToken()).enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                if (response.body() == null) {
                    showRefusal(response);
                    return;
                }
                List<UserRoom> rooms = new ArrayList<>();
                if (response.body().getRooms() != null) {
                    // Rooms arrive as a map keyed by room id; each key is copied into its room so
                    // the list keeps the id.
                    for (Map.Entry<String, UserRoom> room : response.body().getRooms().entrySet()) {
                        room.getValue().setId(room.getKey());
                        rooms.add(room.getValue());
                    }
                }
                info.setLoginResponse(login, accountId, response.body().getName());
                info.setUserRooms(rooms);
                checkVersion();
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                Toast.makeText(HomeActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * An app older than the minimum version must be updated before the lobby opens.
     */
    private void checkVersion() {
        ApiFactory.createService("RTDatabase").getAppVersion("android", SessionInfo.getInstance().getToken())
                .enqueue(new Callback<AppVersionResponse>() {
                    @Override
                    public void onResponse(Call<AppVersionResponse> call, Response<AppVersionResponse> response) {
                        AppVersionResponse version = response.body();
                        // A missing body lets the user through, as does a network failure below;
                        // only a reported minimum newer than the installed version blocks.
                        if (version != null && isOlder(installedVersion(), version.getMin_version())) {
                            showUpdate(version.getMin_url());
                        } else {
                            openLobby();
                        }
                    }

                    @Override
                    public void onFailure(Call<AppVersionResponse> call, Throwable t) {
                        openLobby();
                    }
                });
    }

    private String installedVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unreadable own version counts as "0", which is older than any minimum with a
            // non-zero part.
            return "0";
        }
    }

    /**
     * Compares dotted version numbers part by part: "1.9" is older than "1.10".
     */
    static boolean isOlder(String installed, String minimum) {
        // No minimum, null or empty, means never older.
        if (minimum == null || minimum.isEmpty()) {
            return false;
        }
        String[] a = installed.split("\\.");
        String[] b = minimum.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Each non-digit becomes 0 before parsing, so "2b" reads as 20 and "1-rc" as 1000. A
            // missing part counts as 0, so "1.2" equals "1.2.0".
            int x = i < a.length ? Integer.parseInt(a[i].replaceAll("\\D", "0")) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].replaceAll("\\D", "0")) : 0;
            if (x != y) {
                // The first differing part decides: 1.2.9 against 1.3 stops at 2 < 3 and is older;
                // versions equal throughout are not older.
                return x < y;
            }
        }
        return false;
    }

    private void showUpdate(final String url) {
        // Back cannot close the dialog, and its only button starts the download; nothing on this
        // path opens the lobby.
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_title)
                .setMessage(R.string.update_message)
                .setCancelable(false)
                .setPositiveButton(R.string.update_button, (dialog, which) -> new DownloadApkTask(HomeActivity.this).execute(url))
                .show();
    }

    private void openLobby() {
        startActivity(new Intent(this, LobbyActivity.class));
        // finish removes this screen from the back stack, so going back from the lobby does not
        // return to the login form.
        finish();
    }

    /**
     * Shows the message the server sent with its refusal.
     */
    private void showRefusal(Response<?> response) {
        // The connection error stays as the message when the error body is missing, is not JSON or
        // has no error field; in that case the status code is logged.
        String message = getString(R.string.connection_error);
        try {
            message = new JSONObject(response.errorBody().string()).getString("error");
        } catch (Exception e) {
            Log.i("Home", "refusal without a message: " + response.code());
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
