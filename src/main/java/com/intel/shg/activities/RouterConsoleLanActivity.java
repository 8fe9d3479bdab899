/*
 * Shows the router's cached devices as switches and lets the user choose which of them go into the
 * router's LAN access rule, then saves that choice. onCreate finds the router by routerId and
 * refreshes its access control settings. Only when that refresh succeeds does it seed the
 * adapter's selection from the rule's device names and attach the adapter to the list. Toggling a
 * switch by hand edits the selection and enables the save icon. Pressing save sends the whole
 * selection through applyDevices and greys the icon out again on success.
 */
package com.intel.shg.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;

import app.ui.base.BaseActivity;
import app.device.util.DeviceOnlineComparator;
import app.device.util.DeviceUtils2;
import app.error.ShpException;
import app.notification.AccessControlSettings;
import app.notification.Device;
import app.notification.Router;
import app.notification.RouterApiBase;
import app.notification.RouterManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RouterConsoleLanActivity extends BaseActivity {

    private AccessControlSettings           routerSettings;
    /**
     * The LAN access rule both supplies the device names at load time and receives the chosen
     * devices on save.
     */
    private AccessControlSettings.AccessRule settingsSaver;
    private List<String>                    lanDeviceNames;
    private ImageView                       saveButton;
    private DeviceAdapter                   deviceAdapter;
    private Router                          router;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_router_console_lan);

        final ListView listView = (ListView) findViewById(R.id.li_rca_lan);
        // routerId is inherited from BaseActivity. The same id keys the data cache the adapter
        // reads from.
        router = RouterManager.getInstance().findRouter(routerId);
        routerSettings = router.getAccessControlSettings();
        settingsSaver = routerSettings.getLanAccessRule();

        saveButton = (ImageView) findViewById(R.id.saveButton);
        // The adapter is built before the refresh so the save listener can already reference it.
        // Its constructor sorts the device list.
        deviceAdapter = new DeviceAdapter();
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                showProgressBar();
                // getSelectedDevices returns the adapter's own list, so the request carries every
                // toggle made since the screen opened.
                settingsSaver.applyDevices(deviceAdapter.getSelectedDevices(),
                        new RouterApiBase.Callback() {
                            @Override
                            public void onSuccess() {
                                hideProgressBar();
                                // After a successful save the icon goes back to the disabled image
                                // and stays unclickable until the next manual toggle.
                                saveButton.setClickable(false);
                                saveButton.setImageResource(R.drawable.icn_save_disabled);
                            }

                            @Override
                            public void onError(ShpException error) {
                                hideProgressBar();
                                // Passes false here, while a failed refresh passes true. The flag
                                // goes straight to showErrorDialog as its fourth argument.
                                showFailure(error, false);
                            }
                        });
            }
        });
        // The icon starts unclickable so nothing can be saved before the user changes a switch.
        saveButton.setClickable(false);
        showProgressBar();
        routerSettings.refresh(new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                hideProgressBar();
                lanDeviceNames = settingsSaver.getDevices();
                // addDevicesByName appends without clearing, so the selection starts as exactly
                // the rule's current devices.
                deviceAdapter.addDevicesByName(lanDeviceNames);
                // The adapter is attached only here, so the list stays empty if the refresh fails.
                listView.setAdapter(deviceAdapter);
            }

            @Override
            public void onError(ShpException error) {
                hideProgressBar();
                showFailure(error, true);
            }
        });

    }

    private void showFailure(ShpException error, final boolean hide) {
        showErrorDialog(error, null, getString(R.string.msg_fail), hide, false);
    }

    /**
     * Changes state only when the icon is currently unclickable, so repeated calls leave it as it
     * is.
     */
    public void enableSaveButton() {
        if (!saveButton.isClickable()) {
            saveButton.setClickable(true);
            saveButton.setImageResource(R.drawable.icn_save);
        }
    }


    public void closeRouterConsole(View view) {
        finish();
    }

    /**
     * Rows come from the full device list by position. Membership in the separate selectedDevices
     * list decides each switch's state.
     */
    public class DeviceAdapter extends BaseAdapter {

        /**
         * Read from the data cache for routerId when the adapter is constructed, then sorted in
         * place by DeviceOnlineComparator.
         */
        List<Device>     devices = SHGApplication.getDataCache(routerId).deviceList.getDevices();
        ArrayList<Device> selectedDevices;
        private Typeface iconTypeface;

        public DeviceAdapter() {
            super();

            Collections.sort(this.devices, new DeviceOnlineComparator());
            // Loaded once per adapter and applied to every row's OS icon text.
            iconTypeface = Typeface.createFromAsset(getAssets(), "fonts/FontAwesome.otf");
            selectedDevices = new ArrayList<>();
        }

        public ArrayList<Device> getSelectedDevices() {
            return selectedDevices;
        }

        private void addSelected(final Device device) {
            selectedDevices.add(device);
        }

        /**
         * Each name is resolved through the cache's findDevice and appended in the given order.
         * Repeated names are appended again.
         */
        public void addDevicesByName(final List<String> devices) {
            for (int i = 0; i < devices.size(); i++) {
                String      deviceName = devices.get(i);
                Device device = SHGApplication.getDataCache(routerId).deviceList.findDevice(deviceName);
                selectedDevices.add(device);
            }
        }

        private void removeSelected(final Device device) {
            selectedDevices.remove(device);
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row instead of reusing convertView, so each switch
            // listener is bound to only the device at this position.
            convertView = getLayoutInflater()
                    .inflate(R.layout.inbound_security_item_two, null);
            final TextView  deviceName = (TextView) convertView.findViewById(R.id.tv_device_name);
            final TextView  osIcon     = (TextView) convertView.findViewById(R.id.tv_osIcon);
            final TextView  version    = (TextView) convertView.findViewById(R.id.tv_manufacturer);
            final ImageView icon       = (ImageView) convertView
                    .findViewById(R.id.device_list_device_icon);

            final Device device = devices.get(position);
            final SwitchCompat deviceState = (SwitchCompat) convertView.findViewById(R.id.switch_item_two);
            // smallIcons is keyed by device type and holds the drawable resource id as an Integer.
            icon.setImageResource(DeviceUtils2.smallIcons.get(device.getType()).intValue());
            deviceName.setText(device.getDisplayName());
            version.setText(device.getManufacturer());

            String iconString = DeviceUtils2.getOsIcon(device.getOsVersion());
            osIcon.setTypeface(iconTypeface);
            osIcon.setText(iconString);

            // A switch that is off marks the device as selected
            deviceState.setChecked(!selectedDevices.contains(device));
            deviceState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                    // isPressed is true only for a change the user made by touch, so state changes
                    // not made that way are not counted as edits.
                    if (btn.isPressed()) {
                        // Turning a switch off adds the device to the selection. Turning it back
                        // on removes it, matching the inverted setChecked above.
                        if (!isChecked) {
                            addSelected(device);
                        } else {
                            removeSelected(device);
                        }
                        // Any manual toggle marks the screen as having unsaved changes, even if it
                        // restores the original state.
                        if (!saveButton.isClickable()) {
                            enableSaveButton();
                        }
                    }
                }
            });
            return convertView;
        }

    }

}
