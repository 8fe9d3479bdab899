/*
 * Router settings screen: a security-services switch with a status line, the timezone offset, and
 * rows leading to home/away, voice and device-policy screens. onCreateView finds the router from
 * the activity's id, wires the rows and switch listener, and reveals rows the subscription allows.
 * onResume fills the status and timezone, but only for a registered device. Turning the switch off
 * asks for confirmation; if confirmed, turnOffProtection disables protection on the router and
 * stores "off_in_progress" in preferences. refreshStatus then disables the switch. Closing the
 * timezone dialog re-reads the timezone.
 */
package app.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.dlink.mcafee.defend.R;
import com.intel.shg.activities.DevicePoliciesActivity;
import com.intel.shg.activities.HomeAwayDeviceListActivity;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.activities.VoiceSettingsActivity;

import app.analytics.Analytics;
import app.telemetry.AppPrefs;
import app.device.util.DeviceUtils2;
import app.device.util.Logger;
import app.error.ShpException;
import app.notification.Router;
import app.notification.RouterApiBase;
import app.notification.RouterManager;
import app.notification.Subscription;
import app.ui.base.BaseActivity;

/**
 * Use the {@link SettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    private SwitchCompat securityServicesSwitch;
    private TextView timezoneText;
    private TextView statusText;

    /**
     * Set in onCreateView from the host activity; router is used without a null check in onClick,
     * turnOffProtection and onCreateView.
     */
    String routerId;
    Router router;


    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment SettingsFragment.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }


    /**
     * Stops quietly when the device is not registered, the fragment is gone, or the router has no
     * timezone. Otherwise it looks the router up again by id, converts the timezone to a UTC
     * offset, and fills the R.string.offset template with it.
     */
    private void updateTimezone() {
        if( !DeviceUtils2.isDeviceRegistered(routerId) ){
            return;
        }
        if( isFragmentGone() ){
            return;
        }
        Router router = RouterManager.getInstance().findRouter(routerId);
        String tz = router.getTimezone();
        if ( TextUtils.isEmpty(tz)) {
            return;
        }
        String offset = DeviceUtils2.getUtcOffset(tz);

        String offsetFmt = String.format(getResources().getString(R.string.offset), offset);
        timezoneText.setText(offsetFmt);
    }

    /**
     * Only two outcomes. The stored value "off_in_progress" shows the in-progress text and
     * disables the switch, leaving its checked state alone. Any other value, including none,
     * enables and checks the switch and shows the running text.
     */
    private void refreshStatus() {
        String status = AppPrefs.getServicesStatus(getContext(), routerId);
        if ("off_in_progress".equals(status)) {
            Logger.logDebug("SettingsFragment() - Disabling");
            statusText.setText(R.string.shp_in_prgress);
            securityServicesSwitch.setEnabled(false);
        }
        else {
            Logger.logDebug("SettingsFragment() - Enabling");
            securityServicesSwitch.setEnabled(true);
            // Checking the switch fires the listener with true, which it ignores, so no
            // confirmation dialog appears here.
            securityServicesSwitch.setChecked(true);
            statusText.setText(R.string.shp_running);
        }
    }

    private void setupSwitchListener() {
        securityServicesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only turning the switch off prompts. Cancel re-checks the switch, which
                // re-enters this listener with true and does nothing; confirm calls
                // turnOffProtection.
                if (!isChecked) {
                    ((MainActivity)getActivity()).showDialog(getString(R.string.shp_confirm_dialog_title), getString(R.string.shp_confirm_dialog_text), getString(R.string.shp_turn_off), getString(R.string.cancel), false,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            turnOffProtection();
                        }
                    }, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    securityServicesSwitch.setChecked(true);
                                    dialog.dismiss();
                                }
                            }
                    );
                }
            }
        });
    }

    /**
     * The activity is captured once and used by both callbacks. On success the status is stored as
     * "off_in_progress" before refreshStatus reads it back; reversing that order would show the
     * running state.
     */
    private void turnOffProtection() {
        final MainActivity activity = (MainActivity)getActivity();
        activity.showProgressBar();
        router.setShpEnabled(false, new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                AppPrefs.setServicesStatus(activity, routerId, "off_in_progress");
                activity.hideProgressBar();
                refreshStatus();
            }

            @Override
            public void onError(ShpException error) {
                activity.showErrorDialog(error, null, null, false, false);
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intentVal;
        switch (v.getId()) {
            case R.id.burgerIcn:
                ((MainActivity) getActivity()).openDrawer();
                break;

            case R.id.timezone_layout:
                // A router with no timezone opens no dialog.
                if( router.getTimezone() == null ){
                    return;
                }
                DialogFragment dialog = TimezoneFragment.newInstance(routerId);
                dialog.show(getFragmentManager(), "timezone");
                // show only schedules a transaction; executing it now creates the dialog so
                // getDialog below is not null when the dismiss listener is attached.
                getFragmentManager().executePendingTransactions();
                dialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        updateTimezone();
                    }
                });
                break;

            case R.id.haSettingsRl:
                intentVal = new Intent(getActivity(), HomeAwayDeviceListActivity.class);
                intentVal.putExtra("routerId", routerId);
                startActivity(intentVal);
                break;

            case R.id.alexaSettingsRl:
                intentVal = new Intent(getActivity(), VoiceSettingsActivity.class)
                        .putExtra("routerId", routerId);
                startActivity(intentVal);
                break;

            case R.id.devicePoliciesRl:
                startActivity(new Intent(getActivity(), DevicePoliciesActivity.class).putExtra("routerId", routerId));
                Analytics.trackEvent(getContext(),
                        "device_show_default_policies",
                        "Application",
                        "Devices",
                        "Device - Show Default Policies",
                        null, "Settings", null, routerId);
                break;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        View burgerIcon = view.findViewById(R.id.burgerIcn);
        burgerIcon.setOnClickListener(this);

        View tz = view.findViewById(R.id.timezone_layout);
        tz.setOnClickListener(this);
        View haSettingsRl = view.findViewById(R.id.haSettingsRl);
        haSettingsRl.setOnClickListener(this);
        View alexaSettingsRl = view.findViewById(R.id.alexaSettingsRl);
        alexaSettingsRl.setOnClickListener(this);
        View devicePoliciesRl = view.findViewById(R.id.devicePoliciesRl);
        devicePoliciesRl.setOnClickListener(this);

        routerId = ((BaseActivity) getActivity()).getRouterId();
        router = RouterManager.getInstance().findRouter(routerId);
        timezoneText = (TextView) view.findViewById(R.id.timezone);

        securityServicesSwitch = (SwitchCompat) view.findViewById(R.id.security_services_switch);
        statusText = (TextView) view.findViewById(R.id.tv_shp_status);

        setupSwitchListener();

        // The home/away and voice rows start with their layout visibility and are only made
        // visible here, never hidden; either voice flag reveals the voice row.
        Subscription subscription = router.getSubscription();

        if (subscription.isHomeAway()) {
            view.findViewById(R.id.haSettingsRl).setVisibility(View.VISIBLE);
        }

        if (subscription.isVoiceCommand() ||
                subscription.isVoiceGoogle()) {
            view.findViewById(R.id.alexaSettingsRl).setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Status and timezone are refreshed on every resume, so a value stored elsewhere shows
        // when the user returns, but only for a registered device.
        if (DeviceUtils2.isDeviceRegistered(routerId)) {
            refreshStatus();
            updateTimezone();
        }
    }
}
