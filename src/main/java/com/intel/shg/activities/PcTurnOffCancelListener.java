/*
 * Cancel button of the turn-off dialog: calls updateParentalControl, which puts the switch back
 * without firing its listener, then closes the dialog.
 */
package com.intel.shg.activities;

import android.content.DialogInterface;

public class PcTurnOffCancelListener implements DialogInterface.OnClickListener {
    public final ParentalControlSwitchListener switchListener;

    public PcTurnOffCancelListener(ParentalControlSwitchListener switchListener) {
        this.switchListener = switchListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switchListener.outer.updateParentalControl();
        dialogInterface.dismiss();
    }
}
