/*
 * Lets the user choose which devices on the current router fall under the remote access rule, and
 * save that choice. onCreate looks up the router and refreshes its access-control settings. Only
 * when the refresh succeeds does it load the rule's device ids into the adapter and attach the
 * adapter to the list. Toggling a switch updates the adapter's selected set and enables the save
 * icon. Saving sends the selected devices with applyDevices and, on success, disables the icon
 * again.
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

public class RemoteLoginProtectionActivity extends BaseActivity {

    public AccessControlSettings protectionSettings;
    public AccessControlSettings.AccessRule protectionRules;
    public List<String> selectedDeviceIds;
    public ImageView saveButton;
    public DeviceListAdapter deviceAdapter;
    public Router router;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_remote_protection);

        // Looked up by the routerId field; the adapter later uses the same id for the device
        // cache.
        router = RouterManager.getInstance().findRouter(routerId);

        ListView listView = (ListView) findViewById(R.id.li_rmt_lgn_prct);
        protectionSettings = router.getAccessControlSettings();
        protectionRules = protectionSettings.getRemoteAccessRule();
        saveButton = (ImageView) findViewById(R.id.saveButton);
        deviceAdapter = new DeviceListAdapter();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressBar();
                protectionRules.applyDevices(deviceAdapter.getSelectedDevices(), new RouterApiBase.Callback() {
                    @Override
                    public void onSuccess() {
                        hideProgressBar();
                        // After a successful save the icon returns to its disabled look until the
                        // user toggles a switch again.
                        saveButton.setClickable(false);
                        saveButton.setImageResource(R.drawable.icn_save_disabled);
                    }
                    @Override
                    public void onError(ShpException error) {
                        hideProgressBar();
                        reportSaveError(error, false);
                    }
                });
            }
        });
        // Save starts disabled until the user changes a switch.
        saveButton.setClickable(false);

        showProgressBar();

        protectionSettings.refresh(new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                hideProgressBar();

                // The rule's devices are read and the adapter attached only after the refresh
                // succeeds, so the list stays empty if the refresh fails.
                selectedDeviceIds = protectionRules.getDevices();
                deviceAdapter.loadSelectedDevices(selectedDeviceIds);
                listView.setAdapter(deviceAdapter);
            }

            @Override
            public void onError(ShpException error) {
                hideProgressBar();
                // A refresh failure passes true for showErrorMsgOnly, while a save failure passes
                // false.
                reportSaveError(error, true);
            }
        });
    }

    public void closeRemoteProtection(View v) {
        finish();
    }

    public final void reportSaveError(ShpException error, boolean showErrorMsgOnly) {
        showErrorDialog(error, null, getString(R.string.msg_fail), showErrorMsgOnly, false);
    }

    public class DeviceListAdapter extends BaseAdapter {
        public List<Device> devices;
        public Typeface iconFont;
        public ArrayList<Device> selectedDevices;

        public DeviceListAdapter() {
            // Takes the router's device list from the data cache and sorts that list in place with
            // DeviceOnlineComparator.
            devices = SHGApplication.getDataCache(routerId).deviceList.getDevices();
            Collections.sort(devices, new DeviceOnlineComparator());
            // Loaded once per adapter so each row can show its OS icon glyph from this font.
            iconFont = Typeface.createFromAsset(getAssets(), "fonts/FontAwesome.otf");
            selectedDevices = new ArrayList<>();
        }

        public final void addSelected(Device item) {
            selectedDevices.add(item);
        }

        public final void removeSelected(Device item) {
            // remove drops one equal entry, and addSelected does not check for duplicates.
            selectedDevices.remove(item);
        }

        public ArrayList<Device> getSelectedDevices() {
            return selectedDevices;
        }

        public void loadSelectedDevices(List<String> devicelist){
            for(int i=0; i<devicelist.size(); i++){
                // Resolves each stored id to a Device with findDevice, and the contains check in
                // getView compares rows against these objects.
                selectedDevices.add(SHGApplication.getDataCache(routerId).deviceList.findDevice(devicelist.get(i)));
            }
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            // getItem returns null and getItemId returns 0; getView reads from devices directly
            // instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A fresh row is inflated on every call, so no listener from an earlier row is carried
            // over.
            view = getLayoutInflater().inflate(R.layout.inbound_security_item_two, null);

            TextView deviceNameTextView = (TextView) view.findViewById(R.id.tv_device_name);
            TextView deviceOSTextView = (TextView) view.findViewById(R.id.tv_osIcon);
            TextView deviceManufacturer = (TextView) view.findViewById(R.id.tv_manufacturer);
            ImageView deviceTypeImage = (ImageView) view.findViewById(R.id.device_list_device_icon);

            final Device device = devices.get(i);

            SwitchCompat deviceOnSwitch = (SwitchCompat) view.findViewById(R.id.switch_item_two);

            // smallIcons maps the device type to a drawable resource id.
            deviceTypeImage.setImageResource(DeviceUtils2.smallIcons.get(device.getType()));
            deviceNameTextView.setText(device.getDisplayName());
            deviceManufacturer.setText(device.getManufacturer());

        /* OS Icon configuration. */
            String OSIcon = DeviceUtils2.getOsIcon(device.getOsVersion());
            deviceOSTextView.setTypeface(iconFont);
            deviceOSTextView.setText(OSIcon);

            // The switch is checked when the device is not in the selected set, so a device listed
            // by the rule's getDevices shows as unchecked.
            deviceOnSwitch.setChecked((selectedDevices.contains(device) == false) ? true : false);

            deviceOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // isPressed skips the change fired by setChecked while the row is bound, so
                    // only user taps change the selection. Turning a switch off adds the device,
                    // and turning it on removes it.
                    if (compoundButton.isPressed()) {
                        if (isChecked == false)
                            addSelected(device);
                        else
                            removeSelected(device);
                        if (saveButton.isClickable() == false) {
                            enableSaveButton();
                        }
                    }
                }
            });
            return view;
        }
    }

    public void enableSaveButton() {
        // The guard means repeated toggles set the clickable state and icon only once.
        if (saveButton.isClickable() == false) {
            saveButton.setClickable(true);
            saveButton.setImageResource(R.drawable.icn_save);
        }
    }
}
