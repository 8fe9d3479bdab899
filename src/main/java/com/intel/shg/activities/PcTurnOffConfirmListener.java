/*
 * Confirm button of the turn-off dialog: asks the activity to disable parental control for this
 * device, using the manager held by the switch listener.
 */
package com.intel.shg.activities;

import android.content.DialogInterface;

public class PcTurnOffConfirmListener implements DialogInterface.OnClickListener {
    public final ParentalControlSwitchListener switchListener;

    public PcTurnOffConfirmListener(ParentalControlSwitchListener switchListener) {
        this.switchListener = switchListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switchListener.outer.setParentalControl(switchListener.manager, false);
    }
}
