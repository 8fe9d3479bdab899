/*
 * Runs a series of full-screen coach marks over the home screen, one step per tap, and records
 * finished steps in AppPrefs. showAt positions the arrows and tips against views in the host
 * screen once the dialog is shown, then calls showCurrentStep. showCurrentStep hides every mark
 * and reveals those of the first step whose preference is still unset. Each tap marks the current
 * step as done and checks again. After the third step the dialog closes itself and opens
 * VoiceSetupPopupDialog when the router's subscription has Google or Alexa voice enabled.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;

import app.device.util.AppPrefs;
import app.notification.Router;
import app.notification.RouterManager;
import app.notification.Subscription;

public class HomeCoachMarkDialog extends FullScreenDialog {

    /**
     * Step currently on screen, 0 to 2; onClick uses it to decide which preference to set.
     */
    public int coachStep = 0;
    public Router routerInfo;
    public String routerId;

    public HomeCoachMarkDialog(Context context, String routerId) {
        super(context, R.layout.homescreen_coach_mark);
        // Looked up once here; showCurrentStep reads its subscription on every step.
        this.routerInfo = RouterManager.getInstance().findRouter(routerId);
        this.routerId = routerId;
    }

    /**
     * Positions are computed in the show listener, once the dialog's views exist, using the screen
     * coordinates of views inside the given host view.
     */
    public void showAt(final View view) {
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                int[] location;

                // Up arrow right after top toolbar
                float viewX = getContext().getResources().getDisplayMetrics().widthPixels / 2 -
                        findViewById(R.id.upArrowCMIv).getWidth();
                findViewById(R.id.upArrowCMIv).setX(viewX);
                // Places the tip so that its vertical middle lines up with the arrow's bottom
                // edge.
                findViewById(R.id.upArrowCMTv).setY(
                        findViewById(R.id.upArrowCMIv).getY() +
                                findViewById(R.id.upArrowCMIv).getHeight() -
                                findViewById(R.id.upArrowCMTv).getHeight() / 2);

                // Security score arrow at the details view
                location = new int[2];
                // The host view's screen Y is applied directly as the mark's Y inside this dialog.
                view.findViewById(R.id.tv_ViewDetails).getLocationOnScreen(location);
                float topViewScore = location[1];
                findViewById(R.id.securityScoreCMIv).setY(topViewScore);

                // Bottom arrow after device status
                location = new int[2];
                view.findViewById(R.id.devicesTv).getLocationOnScreen(location);
                float burgerIcnY = location[1];
                // Puts the bottom arrow block 1.2 times its own height above the devices label. A
                // label at 1500 with a 100 px block gives Y 1380.
                findViewById(R.id.bottomArrowCMRl).setY(burgerIcnY -
                        findViewById(R.id.bottomArrowCMRl).getHeight() * 1.2f);

                // Security gauge mark at the gauge
                location = new int[2];
                view.findViewById(R.id.gauge).getLocationOnScreen(location);
                float bottomViewScore = location[1];
                findViewById(R.id.securityGaugeCMRl).setY(bottomViewScore);

                // Center the security score arrow horizontally
                viewX = getContext().getResources().getDisplayMetrics().widthPixels / 2 -
                        findViewById(R.id.securityScoreCMIv).getWidth();
                findViewById(R.id.securityScoreCMIv).setX(viewX);
                TextView tipView = (TextView) findViewById(R.id.securityScoreCMTv);
                float tipViewY = findViewById(R.id.securityScoreCMIv).getY();

                // Now decide how much up we could put it
                View parentContainer = (View) tipView.getParent();
                // This is how far the tip's bottom runs past its parent's bottom. Tip Y 1700,
                // height 300 and parent bottom 1900 give 100, so the tip moves up to 1600. A
                // negative overshoot is clamped to 0 and the tip is left where it is.
                float overOffset = tipViewY + tipView.getHeight() - parentContainer.getBottom();

                // Now set new location
                tipViewY = tipViewY - Math.max(overOffset, 0);
                findViewById(R.id.securityScoreCMTv).setY(tipViewY);

                //Coach mark finalize display
                showCurrentStep();
            }
        });

        // The click listener is attached after show(), because the dialog's content view is
        // created during the first show.
        show();
        findViewById(R.id.coachMarkRl).setOnClickListener(this);
    }

    /**
     * INVISIBLE rather than GONE keeps each view's layout space, so the positions set in showAt
     * stay valid.
     */
    public final void hideAllArrows() {
        findViewById(R.id.securityScoreCMIv).setVisibility(View.INVISIBLE);
        findViewById(R.id.securityScoreCMTv).setVisibility(View.INVISIBLE);
        findViewById(R.id.upArrowCMRl).setVisibility(View.INVISIBLE);
        findViewById(R.id.bottomArrowCMRl).setVisibility(View.INVISIBLE);
        findViewById(R.id.burgerIcnCoacnMarlRl).setVisibility(View.INVISIBLE);
        findViewById(R.id.securityGaugeCMRl).setVisibility(View.INVISIBLE);
        findViewById(R.id.homeAwayIcnCoachMark).setVisibility(View.INVISIBLE);
    }

    public final void showCurrentStep() {
        int setId;

        hideAllArrows();
        Subscription ni = routerInfo.getSubscription();
        boolean isGoogle = ni.isVoiceGoogle();
        boolean isAlexa = ni.isVoiceCommand();
        // Steps are taken in order, and the first step whose preference is unset is the one shown.
        // Step 0 shows the top and bottom arrow blocks.
        if (!AppPrefs.isHomeSetOne(context)) {
            coachStep = 0;
            setId = R.id.upArrowCMRl;
            findViewById(R.id.upArrowCMRl).setVisibility(View.VISIBLE);
            findViewById(R.id.bottomArrowCMRl).setVisibility(View.VISIBLE);
        } else if (!AppPrefs.isHomeSetTwo(context)) {
            coachStep = 1;
            findViewById(R.id.burgerIcnCoacnMarlRl).setVisibility(View.VISIBLE);

            // The text depends on parental control and voice (Google or Alexa). With PC and no
            // voice the default text is used; without PC it is WithoutPC, or
            // WithoutPCAndAlexaEnabled when voice is on; with PC and voice it is WithAlexaEnabled.
            int instructionText = R.string.burgerIcnInfoTxt;
            if (!ni.isParentalControl()) {
                instructionText = R.string.burgerIcnInfoTxtWithoutPC;
                if (isGoogle || isAlexa) {
                    instructionText = R.string.burgerIcnInfoTxtWithoutPCAndAlexaEnabled;
                }
            } else if (isGoogle || isAlexa) {
                instructionText = R.string.burgerIcnInfoTxtWithAlexaEnabled;
            }

            TextView instruction = (TextView) findViewById(R.id.burgerIcnCoacnMarkTv);
            instruction.setText(instructionText);
            // Without Home Away the method returns early, so only the burger-icon mark is shown on
            // this step.
            if (!ni.isHomeAway()) {
                return;
            }
            setId = R.id.homeAwayIcnCoachMark;
        } else if (!AppPrefs.isHomeSetThree(context)) {
            coachStep = 2;
            findViewById(R.id.securityScoreCMIv).setVisibility(View.VISIBLE);
            findViewById(R.id.securityScoreCMTv).setVisibility(View.VISIBLE);
            setId = R.id.securityGaugeCMRl;
        } else {
            // All three steps are done. The coach overlay closes for good, and the voice setup
            // popup follows only when either voice flag is set.
            dismiss();
            if (!isGoogle && !isAlexa) {
                return;
            }
            VoiceSetupPopupDialog popup = new VoiceSetupPopupDialog(context, routerId);
            popup.show();
            return;
        }
        findViewById(setId).setVisibility(View.VISIBLE);
    }

    /*
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Saves the step that was just shown as done, so the following showCurrentStep moves on to
        // the next unset step or finishes.
        switch (coachStep) {
            case 0:
                AppPrefs.setHomeSetOne(context, true);
                break;
            case 1:
                AppPrefs.setHomeSetTwo(context, true);
                break;
            case 2:
                AppPrefs.setHomeSetThree(context, true);
                break;
            default:
                break;
        }
        showCurrentStep();
    }
}
