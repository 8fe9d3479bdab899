/*
 * Shows a static explanation screen from a fixed layout, and closes itself when its back control
 * calls goBack.
 */
package com.intel.shg.activities;

import android.os.Bundle;
import android.view.View;

import com.dlink.mcafee.defend.R;

import app.ui.base.BaseActivity;

/**
 * Explains what excluding a device from protection means. Opened from the info icon of the
 * exclusion row on the device details screen.
 */
public class DeviceExclusionInfoActivity extends BaseActivity {
    /**
     * The public (View) signature is the form a layout's android:onClick handler needs.
     */
    public void goBack(View view){
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_exclusion_info);
    }
}
