/*
 * Stand-in for EasyPermissions (pub.devrel.easypermissions), which no registry here serves: a dialog that
 * sends the user to this app's system settings to grant permissions.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class AppSettingsDialog {
    private final Builder builder;

    private AppSettingsDialog(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        new AlertDialog.Builder(builder.activity)
                .setTitle(builder.title)
                .setMessage(builder.rationale)
                .setPositiveButton(builder.positiveButton, (dialog, which) -> builder.activity.startActivityForResult(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", builder.activity.getPackageName(), null)),
                        builder.requestCode))
                .setNegativeButton(builder.negativeButton, null)
                .show();
    }

    public static class Builder {
        private final Activity activity;
        /**
         * Texts left unset stay null, so the dialog shows no title, message or button for them,
         * and requestCode stays 0, while EasyPermissions falls back to its own default texts and
         * code.
         */
        private String title, rationale, positiveButton, negativeButton;
        private int requestCode;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setRationale(String rationale) {
            this.rationale = rationale;
            return this;
        }

        public Builder setPositiveButton(String text) {
            this.positiveButton = text;
            return this;
        }

        public Builder setNegativeButton(String text) {
            this.negativeButton = text;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(this);
        }
    }
}
