/*
 * Shows the router's cached device list so the user can tick which devices take part in home/away,
 * and saves that choice to the router. onCreate reads the cache for the inherited routerId and
 * preselects devices already flagged home/away. A touch listener then toggles IDs in
 * selectedDevices, which is the same list the adapter holds. The save action sends the IDs to the
 * router. HomeAwaySaveCallback then reloads the device cache and broadcasts the change. If any
 * device is flagged while home/away mode is off, it offers to turn the mode on through
 * saveHomeAwayList.
 */
package com.intel.shg.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;

import app.analytics.Analytics;
import app.error.ShpException;
import app.notification.Device;
import app.notification.HomeAwayManager;
import app.notification.Router;
import app.notification.RouterApiBase;
import app.notification.RouterManager;
import app.ui.adapters.HomeAwayDeviceAdapter;
import app.ui.base.BaseActivity;
import app.ui.dialog.ItemClickTouchListener;

import java.util.ArrayList;
import java.util.List;

public class HomeAwayDeviceListActivity extends BaseActivity {
    /**
     * Replaced in onCreate by the cached list. Click positions index straight into it, so its
     * order must match the adapter's rows.
     */
    public List<Device> devices = new ArrayList<>();
    /**
     * IDs of ticked devices. The adapter gets this same list, and addDevicesToHomeAwayList sends
     * it whole, including preselected IDs.
     */
    public List<String> selectedDevices = new ArrayList<>();
    public HomeAwayDeviceAdapter adapter;
    /**
     * Holds the Router found for routerId. Its home/away settings are fetched from it at save
     * time.
     */
    public Router homeAwayManager;
    /**
     * True only when the launching intent carried launch_from_setup as true.
     */
    public boolean launchedFromSetup;

    /**
     * Fakes a tap ripple on a row by setting pressed and enabled state, then clearing the state
     * 200 ms later. Does nothing below API 21 or when the background is not a RippleDrawable.
     */
    public void pulseRipple(final View view) {
        final Drawable background = view.getBackground();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && background instanceof RippleDrawable) {
            final RippleDrawable rippleContainer = (RippleDrawable) background;
            rippleContainer.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
            // new Handler() binds to the calling thread's looper. This is the UI thread here,
            // because the method is called from the touch listener.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    rippleContainer.setState(new int[]{});
                }
            }, 200);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_homeaway_device);

        // get the data passed
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra leaves the default false.
            launchedFromSetup = intent.getBooleanExtra("launch_from_setup", false);
        }

        // The setup event is logged only on the setup path, not on ordinary visits.
        if (launchedFromSetup) {
            //Analytics
            Analytics.trackEvent(getApplicationContext(), "home_away_set_up", "Application",
                    "Home Away",
                    "Home Away set up", null, "Home Away", null, routerId);
        }

        homeAwayManager = RouterManager.getInstance().findRouter(routerId);
        final RecyclerView deviceList = (RecyclerView) findViewById(R.id.rcViewHA);
        final TextView headingText = (TextView) findViewById(R.id.haHeadingTv);
        final ImageView okIcon = (ImageView) findViewById(R.id.okIv);
        // The save icon stays unclickable until the first row toggle below.
        okIcon.setClickable(false);

        devices = SHGApplication.getDataCache(routerId).deviceList.getDevices();
        // With no devices, the heading is centred, and the list and divider are hidden. The early
        // return means no adapter or touch listener is set up, so adapter stays null.
        if (devices.size() == 0) {
            headingText.setText(getString(R.string.no_device_for_ha));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headingText.getLayoutParams();
            // A BELOW rule with anchor 0 removes the existing BELOW rule, so CENTER_IN_PARENT
            // alone places the heading.
            layoutParams.addRule(RelativeLayout.BELOW, 0);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            headingText.setLayoutParams(layoutParams);
            findViewById(R.id.divider).setVisibility(View.GONE);
            deviceList.setVisibility(View.GONE);
            return;
        }

        // Preselects devices the router already flags as home/away. Without this, saving would
        // drop them.
        for (Device device : SHGApplication.getDataCache(routerId).deviceList.getDevices()) {
            if (device.isHomeAway()) {
                selectedDevices.add(device.getId());
            }
        }

        adapter = new HomeAwayDeviceAdapter(HomeAwayDeviceListActivity.this, devices, selectedDevices);
        deviceList.setLayoutManager(new LinearLayoutManager(HomeAwayDeviceListActivity.this));
        deviceList.setItemAnimator(new DefaultItemAnimator());
        deviceList.setHasFixedSize(true);
        deviceList.setAdapter(adapter);

        deviceList.addOnItemTouchListener(new ItemClickTouchListener(this, new ItemClickTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View clickedView, int position) {
                // A position equal to devices.size() has no device behind it, so it is ignored.
                if (position != devices.size()) {
                    Device device = devices.get(position);
                    // Toggles membership. For example, an ID already in the list is removed and
                    // its checkmark hidden on the next lines.
                    if ((selectedDevices.contains(device.getId()))) {
                        selectedDevices.remove(device.getId());
                    } else {
                        selectedDevices.add(device.getId());
                    }
                    if (parent.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ha_device_row) != null) {
                        pulseRipple(parent.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ha_device_row));
                    }
                    boolean found = selectedDevices.contains(device.getId());
                    View icon = parent.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.deviceCheckIcn);
                    // The checkmark is set directly on the row view rather than through the
                    // adapter. The visible state follows selectedDevices immediately.
                    icon.setVisibility(found ? View.VISIBLE : View.INVISIBLE);
                    // The first toggle enables saving and swaps in the save icon. Later toggles
                    // leave it enabled, even if the selection returns to its starting state.
                    if (!okIcon.isClickable()) {
                        okIcon.setClickable(true);
                        okIcon.setImageResource(R.drawable.icn_save);
                    }
                }
            }
        }));

        Analytics.trackScreen("Home away", null, null,
                null, routerId);
    }

    /**
     * Turns home/away mode on for the router. On success it hides the progress bar and closes the
     * screen. On error it shows a failure dialog and stays open. The caller shows the progress bar
     * before calling.
     */
    public final void saveHomeAwayList(final HomeAwayManager manager) {
        manager.setHomeAwayMode(true, new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                hideProgressBar();
                finish();
            }

            @Override
            public void onError(ShpException error) {
                hideProgressBar();
                showErrorDialog(error, null, getString(R.string.msg_fail),
                        false, false);
            }
        });
    }

    /**
     * Handles the result of sending the selected device IDs. On success it decides whether to
     * finish or to offer turning home/away mode on.
     */
    public class HomeAwaySaveCallback implements RouterApiBase.Callback {

        private final HomeAwayManager manager;

        public HomeAwaySaveCallback(HomeAwayManager manager) {
            this.manager = manager;
        }

        @Override
        public void onSuccess() {
            hideProgressBar();

            // Reload all devices so the home/away state of every device is current.
            SHGApplication.getDataCache(routerId).deviceList.resetLastRefreshTime();
            SHGApplication.getDataCache(routerId).deviceList.refreshDevices(new RouterApiBase.Callback() {
                @Override
                public void onSuccess() {
                    // The broadcast tells other listeners that device info changed. A refresh
                    // error is ignored.
                    LocalBroadcastManager.getInstance(SHGApplication.appContext).sendBroadcast(new Intent("com.zenrivio.shp.DEVICE_INFO_CHANGED"));
                }

                @Override
                public void onError(ShpException error) {

                }
            });

            // Scans the cache as it stands when this line runs, looking for any device flagged
            // home/away.
            boolean homeAwayDeviceSelected = false;
            List<Device> allDevices = SHGApplication.getDataCache(routerId).deviceList.getDevices();
            for (Device device : allDevices) {
                if (device.isHomeAway()) {
                    homeAwayDeviceSelected = true;
                    break;
                }
            }

            // The prompt appears only when a device is flagged and the mode is off. Turn on shows
            // progress and calls saveHomeAwayList, and Close just finishes. Otherwise the screen
            // finishes at once.
            if (homeAwayDeviceSelected && !manager.isHomeAway()) {
                showDialog(getString(R.string.ha_device_list_set),
                        getString(R.string.ha_device_list_dialog_msg),
                        getString(R.string.ha_turnon),
                        getString(R.string.ha_close),
                        false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                HomeAwayDeviceListActivity.this.showProgressBar();
                                saveHomeAwayList(manager);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                HomeAwayDeviceListActivity.this.finish();
                            }
                        });
                // Returning keeps the activity open behind the dialog until the user picks a
                // button.
                return;
            } else {
                HomeAwayDeviceListActivity.this.finish();
            }
        }


        @Override
        public void onError(ShpException error) {

            // On failure the activity stays open, so the user can retry the save.
            showErrorDialog(error, null, getString(R.string.msg_fail),
                    false, false);

        }
    }


    /**
     * Takes a View, the signature a layout click handler needs. It fetches the home/away settings
     * and sends the full selectedDevices list.
     */
    public void addDevicesToHomeAwayList(View view) {
        showProgressBar();
        final HomeAwayManager manager = homeAwayManager.getHomeAwaySettings();
        manager.updateHomeAwayDevices(selectedDevices,
                new HomeAwaySaveCallback(manager));
    }

    /**
     * View-taking overload so a layout click can close the screen.
     */
    public void finish(View view) {
        finish();
    }

}
