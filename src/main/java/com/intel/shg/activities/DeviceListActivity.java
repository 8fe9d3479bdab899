/*
 * Hosts a DeviceFragment that receives the launching intent's extras as its arguments, so the
 * "launch_mode", "device_ids" and "routerId" values set by launchDeviceList reach it unchanged.
 * launchDeviceList also records an analytics event carrying the current security score. The
 * activity closes itself when it regains focus and the router found for routerId reports a
 * different id.
 */
package com.intel.shg.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.dlink.mcafee.defend.R;

import app.analytics.Analytics;
import app.ui.base.BaseActivity;
import app.fragments.DeviceFragment;
import app.device.util.ScoreManager;
import app.notification.NotificationAction;
import app.notification.RouterManager;

import java.util.ArrayList;

public class DeviceListActivity extends BaseActivity {

    /**
     * Shows a list of devices. The action context tells what action
     * is going on.
     */
    public static void launchDeviceList(Context context, NotificationAction.ActionContext actionContext, final ArrayList<String> list, String routerId) {

        if (context != null && actionContext != null) {
            // Mode is 0 by default; the EDIT context maps to 2.
            int mode = 0;

            if (actionContext == NotificationAction.ActionContext.EDIT) {
                mode = 2;
            }
            Intent intent = new Intent(context, DeviceListActivity.class);
            intent.putExtra("launch_mode", mode);
            intent.putStringArrayListExtra("device_ids", list);
            // NEW_TASK lets this start from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("routerId",routerId);
            context.startActivity(intent);
            // Analytics payload: the event label plus ScoreManager's current score as text.
            String[] data = new String[]{"Filter device listing", String.valueOf(ScoreManager.getInstance().getOrFetchScoreState().getCurrentScore())};

            Analytics.trackEvent(context, "filter_device_listing", "Application", "Devices", "Filter device listing",
                    data, "Security tips", null, routerId);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list_activity);

        DeviceFragment deviceFragment = new DeviceFragment();
        deviceFragment.setArguments(getIntent().getExtras());
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.device_list_container, deviceFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Finishes only when a router is found for routerId and its own id differs; a missing
        // router or a loss of focus keeps the screen open.
        if(RouterManager.getInstance().findRouter(routerId) != null && hasFocus && !RouterManager.getInstance().findRouter(routerId).getRouterId().equals(routerId)){
            finish();
        }
    }

}
