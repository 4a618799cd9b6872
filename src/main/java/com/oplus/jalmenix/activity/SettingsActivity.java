/*
 * Shows the settings screen by inflating the activity_settings layout when the activity is
 * created, and does nothing else.
 */
package com.oplus.jalmenix.activity;

import android.app.Activity;
import android.os.Bundle;

import com.oplus.jalmenix.R;

public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
    }
}
