/*
 * Lets the user send an install message for the antivirus app to a device through the router's
 * device list. onCreate looks up the device from the av_device_id extra and fills in the heading,
 * the hint and a live character counter. doAvPostCall sends either the typed text or the hint. A
 * successful send refreshes the score and closes the screen with RESULT_OK.
 */
package com.intel.shg.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;

import app.analytics.Analytics;
import app.ui.base.BaseActivity;
import app.device.util.ScoreManager;
import app.error.ShpException;
import app.notification.Device;
import app.notification.RouterApiBase;
import app.notification.RouterManager;

public class AvInstallActivity extends BaseActivity {

    private EditText messageField;
    private Device device;
    private TextView lengthCounter;

    static {
        AvInstallActivity.class.hashCode();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_av_install);
        messageField = (EditText) findViewById(R.id.et_av_message);

        String deviceId = getIntent().getStringExtra("av_device_id");

        TextView descriptionTv = (TextView) findViewById(R.id.tv_av_info);
        lengthCounter = (TextView) findViewById(R.id.tv_text_length_av);
        // The device must be present in the cache, because its display name is read on the next
        // line.
        device = SHGApplication.getDataCache(routerId).deviceList.findDevice(deviceId);
        descriptionTv.setText(getString(R.string.av_install_sub_heading, device.getDisplayName(), getString(R.string.mcafee_av)));
        String len = getString(R.string.totalText, "0");
        lengthCounter.setText(len);

        String userId = RouterManager.getInstance().findRouter(routerId).getUserId();
        // A missing user id becomes an empty string, so the hint format still gets an argument.
        if (TextUtils.isEmpty(userId))
            userId = "";
        messageField.setHint(getString(R.string.av_install_hint, userId));
        messageField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The counter shows the raw length including spaces, while the message that is
                // sent is trimmed.
                int totalLength = s.length();
                String totalText = getString(R.string.totalText, "" + totalLength);
                lengthCounter.setText(totalText);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Analytics.trackScreen("Install AV Screen", null, null, null, routerId);
    }

    public void doAvPostCall(View v) {
        // Whitespace-only input counts as empty, so the hint text with the user id filled in is
        // sent instead.
        String message = messageField.getText().toString().trim();
        if (TextUtils.isEmpty(message))
            message = messageField.getHint().toString();

        showProgressBar();
        SHGApplication.getDataCache(routerId).deviceList.installAvWithMessage(device, message, new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                hideProgressBar();
                ScoreManager.getInstance().refreshScore();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(ShpException e) {
                // On failure an error dialog is shown and the screen stays open.
                showErrorDialog(e, null, getString(R.string.msg_fail), false, false);
            }
        });
    }

    public void goBack(View view) {
        finish();
    }
}
