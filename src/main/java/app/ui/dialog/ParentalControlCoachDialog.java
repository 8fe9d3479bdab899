/*
 * A one-time coach mark that points at the parental-control switch of the anchored device-detail
 * view. When the dialog shows, the mark is placed above the switch if it was never seen and the
 * caller allows it; otherwise it is hidden. A tap dismisses the dialog and records the mark as
 * seen only if it was placed.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.dlink.mcafee.defend.R;

import app.device.util.AppPrefs;

public class ParentalControlCoachDialog extends FullScreenDialog {

    public View anchorView;
    public boolean markSeen = false;

    public ParentalControlCoachDialog(Context context, int layoutResId) {
        super(context, layoutResId);
    }

    public void showCoach(View anchorView, final boolean canShow) {
        this.anchorView = anchorView;
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (!AppPrefs.isDeviceDetailCoach(context) && canShow) {
                    markSeen = true;
                    int [] coords = new int[] {0,0};
                    ParentalControlCoachDialog.this.anchorView.findViewById(R.id.device_details_parental_control_switch).getLocationOnScreen(coords);
                    // The y value is the switch's screen top minus 3.2 switch heights: top 1000
                    // and height 50 give 840.
                    findViewById(R.id.rl_pc_coach).setY(coords[1] - ParentalControlCoachDialog.this.anchorView.findViewById((R.id.device_details_parental_control_switch)).getHeight()*3.2f);
                } else {
                    findViewById(R.id.rl_pc_coach).setVisibility(View.INVISIBLE);
                }
            }
        });
        show();

        findViewById(R.id.coachMarkRl).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        ParentalControlCoachDialog.this.dismiss();
        // Saving only when the mark was placed lets a suppressed mark still appear on a later
        // showing.
        if(markSeen){
            AppPrefs.setDeviceDetailCoach(context, true);
        }
    }
}
