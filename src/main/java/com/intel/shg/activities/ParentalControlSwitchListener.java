/*
 * Handles the parental-control switch on the device details screen. Turning it on either opens the
 * profile list, when the device has no profile yet, or enables control through the manager.
 * Turning it off first asks for confirmation through the two dialog listeners.
 */
package com.intel.shg.activities;

import android.widget.CompoundButton;

import com.dlink.mcafee.defend.R;

import app.notification.ParentalControlManager;

public class ParentalControlSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final DeviceDetailsActivity outer;
    public final ParentalControlManager manager;

    public ParentalControlSwitchListener(DeviceDetailsActivity outer, ParentalControlManager manager) {
        this.outer = outer;
        this.manager = manager;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (b) {
            // The activity's updateParentalControl sets parentalControl; null means no profile is
            // assigned to this device.
            if (outer.parentalControl == null) {
                ProfileListActivity.launchForDevice(outer, outer.deviceId, outer.routerId);
            } else {
                outer.setParentalControl(manager, true);
            }
        } else {
            outer.showDialog(outer.getString(R.string.pc_turn_off_title), outer.getString(R.string.pc_turn_off_msg),
                    outer.getString(R.string.pc_turn_off_positive_btn), outer.getString(R.string.cancel), false,
                    new PcTurnOffConfirmListener(this), new PcTurnOffCancelListener(this));
        }

    }
}
