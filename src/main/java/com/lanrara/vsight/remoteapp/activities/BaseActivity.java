package com.lanrara.vsight.remoteapp.activities;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Base of the screens with a toolbar as their action bar.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Makes the layout's toolbar the action bar, with an up arrow; call after setContentView.
     */
    public void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(com.vsight.mobildoctor.R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
