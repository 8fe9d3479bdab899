/*
 * Shows a one-time coach mark next to the pause icon of a host view, inside a full-screen dialog.
 * showAt stores the host view and shows the dialog. Once the dialog is shown, the mark is placed
 * only if the device-pause preference is still unset. A tap on the overlay sets that preference
 * and then runs the inherited click handling.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.dlink.mcafee.defend.R;

import app.device.util.AppPrefs;

public class PauseCoachMarkDialog extends FullScreenDialog {

    public View anchorView;

    public PauseCoachMarkDialog(Context context, int layoutId) {
        super(context, layoutId);
    }

    /**
     * Shows dialog and also initializes everything.
     *
     * @param anchorView Activity view where coach is to be anchored.
     */
    public void showAt(final View anchorView) {
        this.anchorView = anchorView;

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                updateCoachVisibility();
            }
        });

        show();
        findViewById(R.id.coachMarkRl).setOnClickListener(this);
    }

    /**
     * The mark is placed to the left of the pause icon, with its right edge at the icon's left
     * edge, and raised by half the icon's height. An icon at (900, 400) that is 80 px tall, with a
     * 300 px wide mark, gives x 600 and y 360.
     */
    public final void positionPauseCoach() {
        final View coach = findViewById(R.id.device_pause_coach_set);
        coach.setVisibility(View.VISIBLE);

        final View pause = anchorView.findViewById(R.id.pauseIv);
        final int[] location = new int[2];
        pause.getLocationOnScreen(location);
        final float newY = location[1] - pause.getHeight() / 2.f;

        coach.setX(location[0] - coach.getWidth());
        coach.setY(newY);
    }

    public final void hidePauseCoach() {
        final View coach = findViewById(R.id.device_pause_coach_set);
        coach.setVisibility(View.INVISIBLE);
    }

    public final void updateCoachVisibility() {
        // The mark is hidden first, so it stays invisible once the preference records that it has
        // been seen.
        hidePauseCoach();
        if (!AppPrefs.isDevicePause(context)) {
            positionPauseCoach();
        }
    }

    @Override
    public void onClick(View v) {
        // The preference is set before the inherited handler runs, so the mark is not placed again
        // on later showAt calls.
        AppPrefs.setDevicePause(context, true);
        super.onClick(v);
    }
}
