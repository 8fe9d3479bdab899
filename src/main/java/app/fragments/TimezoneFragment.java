/*
 * Builds a single-choice list of every timezone id the platform knows, each labelled with its UTC
 * offset, and preselects the router's current zone. A tap sends the picked id through setTimezone.
 * timezoneIds keeps the same order as the labels, so a tapped index maps back to its id. The
 * routerId argument is read once in onCreateDialog and reused by setTimezone.
 */
package app.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dlink.mcafee.defend.R;

import java.util.TimeZone;

import app.device.util.DeviceUtils2;
import app.error.ShpException;
import app.notification.Router;
import app.notification.RouterApiBase;
import app.notification.RouterManager;
import app.ui.base.BaseActivity;

/**
 * Picker of the router's timezone. The chosen zone is sent with Router.updateTimezone and the
 * dialog closes once the cloud took it, so the host re-reads the timezone on dismiss.
 */
public class TimezoneFragment extends DialogFragment {
    public String routerId;
    public String[] timezoneIds;

    public static TimezoneFragment newInstance(String routerId) {
        TimezoneFragment fragment = new TimezoneFragment();
        Bundle args = new Bundle();
        args.putString("routerId", routerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This must run before setTimezone, which reads routerId from this field instead of from
        // the arguments.
        routerId = getArguments().getString("routerId");
        timezoneIds = TimeZone.getAvailableIDs();
        // The router must be known to RouterManager. If its zone is not among the platform ids, no
        // row matches and checked stays -1, so the list opens with nothing selected.
        String current = RouterManager.getInstance().findRouter(routerId).getTimezone();
        String[] labels = new String[timezoneIds.length];
        int checked = -1;
        for (int i = 0; i < timezoneIds.length; i++) {
            if (timezoneIds[i].equals(current)) {
                checked = i;
            }
            labels[i] = timezoneIds[i] + " " + String.format(getString(R.string.offset_with_parenthesis),
                    DeviceUtils2.getUtcOffset(timezoneIds[i]));
        }
        return new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap sends the zone straight away; the dialog has no confirm button,
                        // only cancel.
                        setTimezone(timezoneIds[which]);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Sends the zone to the router; the dialog stays open on failure and shows the error.
     */
    public void setTimezone(String timezone) {
        final BaseActivity activity = (BaseActivity) getActivity();
        Router router = RouterManager.getInstance().findRouter(routerId);
        activity.showProgressBar();
        router.updateTimezone(timezone, new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                activity.hideProgressBar();
                // The dialog is closed first, so the dismiss listener the host set on it runs;
                // DialogFragment.dismiss clears that listener before closing.
                getDialog().dismiss();
                // Also removes the fragment itself. The state-loss form lets this run even when
                // the reply arrives after the host has saved its state.
                dismissAllowingStateLoss();
            }

            @Override
            public void onError(ShpException error) {
                // On error only the error dialog is shown; the picker remains open, so another
                // zone can be tapped.
                activity.showErrorDialog(error, null, null, false, false);
            }
        });
    }
}
