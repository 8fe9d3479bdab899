/*
 * Shows the router's timezone as a UTC offset and opens TimezoneFragment to change it. The text is
 * refreshed in onResume and again when the timezone dialog is dismissed. A deviceId extra swaps
 * the explanatory text for the device variant.
 */
package com.intel.shg.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dlink.mcafee.defend.R;

import app.device.util.DeviceUtils2;
import app.fragments.TimezoneFragment;
import app.notification.Router;
import app.notification.RouterManager;
import app.ui.base.BaseActivity;

public class InternetTimeInfoActivity extends BaseActivity {

    public TextView timezoneText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_internet_time_info);
        timezoneText = (TextView) findViewById(R.id.timezone);

        Intent intent = getIntent();
        // Only the presence of the deviceId key matters here. Its value is not read.
        if (intent.getExtras() != null && intent.getExtras().containsKey("deviceId")) {
            TextView webTimeInfoText = (TextView) findViewById(R.id.webTimeInfoTv);
            webTimeInfoText.setText(R.string.deivce_web_time_info);
        }

        findViewById(R.id.timezone_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment timezoneFragment = TimezoneFragment.newInstance(routerId);
                timezoneFragment.show(getSupportFragmentManager(), "timezone");
                // Runs the pending show transaction now, so getDialog() has a dialog before the
                // dismiss listener is attached.
                getSupportFragmentManager().executePendingTransactions();
                timezoneFragment.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        updateTimezoneText();
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Looks up the router, converts its timezone with DeviceUtils2.getUtcOffset, and formats the
     * result into R.string.offset.
     */
    public final void updateTimezoneText() {
        Router rm = RouterManager.getInstance().findRouter(routerId);
        String timezoneOffset = DeviceUtils2.getUtcOffset(rm.getTimezone());
        String text = String.format(getResources().getString(R.string.offset), timezoneOffset);
        timezoneText.setText(text);
    }

    public void goBack(View view) {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistered routers skip the lookup, leaving the layout's default timezone text.
        if (DeviceUtils2.isDeviceRegistered(routerId)) {
            updateTimezoneText();
        }
    }

}
