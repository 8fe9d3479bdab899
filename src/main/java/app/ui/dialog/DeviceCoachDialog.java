/*
 * A coach-mark overlay drawn over the device list that walks through the marks the user has not
 * yet seen. showAnchored keeps the list view and runs updateStep once the dialog shows. updateStep
 * hides every mark, picks the first unseen one from AppPrefs, records its number in step and
 * positions it from the anchor view's coordinates. A tap stores that step as seen and calls
 * updateStep again, until no marks are left and the dialog dismisses.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;

import app.device.util.AppPrefs;
import app.notification.Router;
import app.notification.RouterManager;
import app.notification.Subscription;

/**
 * Handles display of device list coach marks, including anchoring
 * to relevant screen areas.
 */
public class DeviceCoachDialog extends FullScreenDialog {
    public Router router;
    /**
     * Step numbers map to: 0 scan, 1 block, 2 edit, 3 protect, 4 blocked status, 5 vulnerable, and
     * 6 means all seen; onClick turns the number back into the preference to set.
     */
    public int step = 0;
    /**
     * Extra vertical pixels added below the collapsed device row in the block, edit and protect
     * steps; set it before showing.
     */
    public int offset;

    public View anchorView;
    /**
     * This flag is static, so every instance shares it. Here it is only cleared, in dismiss, and
     * step 4 appears only while it is true.
     */
    public static boolean coachActive = false;

    public DeviceCoachDialog(Context context, int layoutResId, String routerId) {
        super(context, layoutResId);
        router = RouterManager.getInstance().findRouter(routerId);
    }



    public void showAnchored(View anchorView) {
        // The anchor must be stored before show(), because showing triggers updateStep, which
        // reads it.
        this.anchorView = anchorView;
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                DeviceCoachDialog.this.updateStep();
            }
        });
        show();

        // The listener is registered after show(), since the dialog's views exist only once the
        // first show has created it.
        findViewById(R.id.coachMarkRl).setOnClickListener(this);
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public final void hideScanCoach() {
        findViewById(R.id.device_scan_coach_set).setVisibility(View.INVISIBLE);
    }

    public final void hideDeviceCoach() {
        findViewById(R.id.device_coach).setVisibility(View.GONE);
    }

    public final void hideBlockCoach() {
        findViewById(R.id.block_coach_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.coach_hand_pointer_layout).setVisibility(View.INVISIBLE);
    }

    public final void hideEditCoach() {
        findViewById(R.id.coach_edit_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.coach_boost_dark_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.edit_device_coach_pointerIv).setVisibility(View.INVISIBLE);
        findViewById(R.id.edit_device_coach_pointerTv).setVisibility(View.INVISIBLE);
    }

    public final void hideVulnerableCoach() {
        findViewById(R.id.device_coach).setVisibility(View.GONE);
        findViewById(R.id.rl_arrow_vulnerable).setVisibility(View.INVISIBLE);
    }

    public final void updateStep() {
        hideScanCoach();
        hideBlockCoach();
        hideEditCoach();
        hideDeviceCoach();
        hideVulnerableCoach();
        hideBlockArrow();

        // With no subscription, all marks stay hidden and the dialog stays open with step
        // unchanged.
        Subscription net = router.getSubscription();
        if(net == null)
        {
            return;
        }

        // Scan and vulnerable steps apply only to subscriptions with vulnerability scanning; the
        // chain's order sets the order the marks appear in.
        if (net.isVulScan() && !AppPrefs.isDeviceScan(context)) {
            step = 0;
            showScanCoach();
        } else if (!AppPrefs.isDeviceBlockCoach(context)) {
            step = 1;
            showBlockCoach();
        } else if (!AppPrefs.isDeviceEditCoach(context)) {
            step = 2;
            showEditCoach();
        } else if (!AppPrefs.isDeviceProtectionCoach(context)) {
            step = 3;
            showProtectCoach();
        } else if (net.isVulScan() && !AppPrefs.isDeviceVulnerability(context)) {
            step = 5;
            showVulnerableCoach();
        } else {
            // The blocked-status step shows only while it is unseen and coachActive is true. When
            // it is unseen but inactive, step keeps its previous value before the dismiss.
            if (!AppPrefs.isBlockedDeviceCoach(context)) {
                if (coachActive) {
                    step = 4;
                    showBlockedStatus();
                    return;
                }
            } else {
                step = 6;
            }
            dismiss();
        }
    }

    public final void showScanCoach() {
        View layout = findViewById(R.id.device_scan_coach_set);
        layout.setVisibility(View.VISIBLE);

        View scanButton = anchorView.findViewById(R.id.scanStartIv);
        // Width/3 is integer division. With button x 600, layout width 400 and button width 90,
        // the result is 600-400-30=170. With x 300 it comes to -130, so the clamp below applies.
        float coachTextX = scanButton.getX() - layout.getWidth()
                - (scanButton.getWidth() / 3);
        if (coachTextX < 0) {
            // The box shrinks to the space left of the button and is pinned to the left edge; the
            // new width applies on the next layout pass.
            layout.getLayoutParams().width = (int) scanButton.getX();
            coachTextX = 0;
        }

        // all this gives us the scan button location on the screen
        int location[] = new int[2];
        scanButton.getLocationOnScreen(location);
        // location[1] is the button's top on screen, so the mark's top sits half a button height
        // above it.
        float coachTextY = (location[1]) - (scanButton.getHeight() / 2.0f);

        layout.setX(coachTextX);
        layout.setY(coachTextY);
    }

    public final void showBlockCoach() {
        anchorView.invalidate();

        // The y value is the bottom edge of the collapsed device row inside its parent, then
        // shifted down by offset.
        float layoutY = anchorView.findViewById(R.id.rel_device_collapse).getY()
                + (anchorView.findViewById(R.id.rel_device_collapse).getHeight());
        layoutY += offset;

        findViewById(R.id.block_boost_coach_set).setY(layoutY);
        findViewById(R.id.block_boost_coach_set).setVisibility(View.VISIBLE);

        // coach
        findViewById(R.id.block_coach_layout).setVisibility(View.VISIBLE);
        // The block overlay is stretched to the anchor's scroll view height.
        findViewById(R.id.block_coach_layout).
                getLayoutParams().height = anchorView.findViewById(R.id.scrollView).getHeight();

        findViewById(R.id.coach_hand_pointer_layout).setVisibility(View.VISIBLE);
        String coachBlock = context.getString(R.string.coach_block);
        ((TextView) findViewById(R.id.hand_pointer_text)).setText(coachBlock);

    }

    public final void showProtectCoach() {
        float layoutY = anchorView.findViewById(R.id.rel_device_collapse).getY()
                + (anchorView.findViewById(R.id.rel_device_collapse).getHeight());

        layoutY += offset;

        findViewById(R.id.device_coach).setY(layoutY);
        View item = findViewById(R.id.device_item);
        item.getLayoutParams().height = anchorView.findViewById(R.id.scrollView).getHeight();
        findViewById(R.id.device_coach).setVisibility(View.VISIBLE);

        String coachProtect = context.getString(R.string.coach_protect);
        ((TextView) findViewById(R.id.tv_device_coach)).setText(coachProtect);
    }

    public final void showEditCoach() {
        ViewGroup.LayoutParams coachParam =
                findViewById(R.id.coach_edit_layout)
                        .getLayoutParams();
        // The edit overlay gets the anchor scroll view's height before it becomes visible.
        coachParam.height = anchorView.findViewById(R.id.scrollView).getHeight();

        float layoutY = anchorView.findViewById(R.id.rel_device_collapse).getY()
                + (anchorView.findViewById(R.id.rel_device_collapse).getHeight());
        layoutY += offset;
        findViewById(R.id.block_boost_coach_set).setY(layoutY);
        findViewById(R.id.block_boost_coach_set).setVisibility(View.GONE);

        // coach
        findViewById(R.id.coach_edit_layout).setVisibility(View.VISIBLE);

        TextView textView = (TextView) findViewById(R.id.edit_device_coach_pointerTv);

        findViewById(R.id.coach_boost_dark_layout).setVisibility(View.GONE);
        textView.setText(R.string.msgForEditCoachMark);
        findViewById(R.id.edit_device_coach_pointerIv).setVisibility(View.VISIBLE);
        textView.setVisibility(View.VISIBLE);
        findViewById(R.id.block_boost_coach_set).setVisibility(View.VISIBLE);
    }

    public final void showVulnerableCoach() {
        findViewById(R.id.device_coach).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_arrow_device_coach).setVisibility(View.GONE);
        findViewById(R.id.tv_device_coach).setVisibility(View.GONE);
        findViewById(R.id.rl_arrow_vulnerable).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_vulnerable).setVisibility(View.VISIBLE);
        String coachVulnerable = context.getString(R.string.vul_icn_coach);
        ((TextView) findViewById(R.id.tv_vulnerable_coach)).setText(coachVulnerable);
    }

    public final void hideBlockArrow() {
        findViewById(R.id.av_arrow_block).setVisibility(View.INVISIBLE);
        findViewById(R.id.device_coach).setVisibility(View.INVISIBLE);
    }

    public final void showBlockedStatus() {
        int coords[] = new int[2];

        anchorView.invalidate();
        // Window coordinates are used here, and coords is reused below, so each read overwrites
        // the last.
        anchorView.findViewById(R.id.rel_device_collapse).getLocationInWindow(coords);

        // blocked coach
        findViewById(R.id.device_coach).setY(coords[1]+anchorView.findViewById(R.id.rel_device_collapse).getHeight());
        findViewById(R.id.device_coach).getLocationInWindow(coords);
        // The arrow is placed so its bottom edge meets the top of device_coach.
        findViewById(R.id.av_arrow_block).setY(coords[1]-findViewById(R.id.av_arrow_block).getHeight());

        findViewById(R.id.av_arrow_block).setVisibility(View.VISIBLE);
        findViewById(R.id.device_coach).setVisibility(View.VISIBLE);

        findViewById(R.id.av_arrow_protect).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_arrow_block).getLocationInWindow(coords);
        // Integer division of the arrow's window y: 900 gives 450.
        findViewById(R.id.tv_coach_block).setY(coords[1]/2);

        // show the device as blocked
        findViewById(R.id.device_list_av_status).setVisibility(View.INVISIBLE);
        ImageView device_image = ((ImageView) findViewById(R.id.device_list_online_status));
        device_image.setImageDrawable(context.getResources().getDrawable(
                R.drawable.icn_device_status_blocked));
        String coachBlocked = context.getString(R.string.coach_blocked);
        ((TextView) findViewById(R.id.tv_coach_block)).setText(coachBlocked);

    }

    @Override
    public void dismiss() {
        // The shared flag is cleared so the blocked-status step stays off until something sets it
        // again.
        coachActive = false;
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Step 6 matches no case, so nothing is saved and updateStep simply dismisses again.
        switch (step) {
            case 0: AppPrefs.setDeviceScan(context, true); break;
            case 1: AppPrefs.setDeviceBlockCoach(context, true); break;
            case 2: AppPrefs.setDeviceEditCoach(context, true); break;
            case 3: AppPrefs.setDeviceProtectionCoach(context, true); break;
            case 4: AppPrefs.setBlockedDeviceCoach(context, true); break;
            case 5: AppPrefs.setDeviceVulnerability(context, true); break;
        }

        updateStep();
    }

}
