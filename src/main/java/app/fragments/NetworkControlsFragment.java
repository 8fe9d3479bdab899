/*
 * Shows the router's three access-protection switches (remote access, LAN console, WAN console)
 * for the router id the host activity reports, and sends each change the user makes to that
 * router's access-control settings. onCreateView finds the router, binds the views and listeners,
 * then calls initProtectionService. That call stores the settings object and refreshes it under a
 * progress bar, then feeds updateToggles. Every switch listener and row click reads that stored
 * object, so it must be assigned before them. A pressed switch calls applyStatus; on success all
 * toggles are re-synced from the settings, and on failure the switch is flipped back and an error
 * dialog is shown. Showing the fragment again re-fetches the settings, while resuming only
 * re-syncs from the settings already held.
 */
package app.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dlink.mcafee.defend.R;
import com.intel.shg.activities.InboundSecurityInfo;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.activities.RemoteLoginProtectionActivity;
import com.intel.shg.activities.RouterConsoleLanActivity;

import app.analytics.Analytics;
import app.device.util.DeviceUtils2;
import app.error.ShpException;
import app.notification.AccessControlSettings;
import app.notification.Router;
import app.notification.RouterApiBase;
import app.notification.RouterManager;
import app.ui.base.BaseActivity;

public class NetworkControlsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Assigned synchronously at the start of initProtectionService, before its refresh returns;
     * updateToggles and onClick dereference it, so both assume that method has run.
     */
    private AccessControlSettings protectionService;
    /**
     * Both set once in onCreateView; router comes from RouterManager by this id and is
     * dereferenced without a null check.
     */
    private String routerId;
    private Router router;

    /**
     * Shown only while the remote-access rule is enabled, and lanStatusText only while the LAN
     * rule is; INVISIBLE keeps their layout space when hidden.
     */
    private TextView statusInfoText;
    private TextView lanStatusText;

    private SwitchCompat remoteAccessSwitch;
    private SwitchCompat wanSwitch;
    private SwitchCompat lanSwitch;

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment NetworkControlsFragment.
     */
    public static NetworkControlsFragment newInstance() {
        return new NetworkControlsFragment();
    }


    /**
     * goBack chooses what the second dialog button does: true leaves the screen through the back
     * action, and false keeps the user here. Load failures pass true and toggle failures pass
     * false. The first button does nothing beyond closing the dialog.
     */
    private void showFailureDialog(ShpException error, final boolean goBack) {
        BaseActivity activity = (BaseActivity) getActivity();

        activity.showErrorDialog(error, null, getString(R.string.msg_fail), false, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (goBack) {
                    getActivity().onBackPressed();
                }
            }
        });
    }

    /**
     * Shows the progress bar, then refreshes the router's access-control settings; whichever
     * callback arrives hides the bar again.
     */
    private void initProtectionService() {
        ((BaseActivity) getActivity()).showProgressBar();

        protectionService = router.getAccessControlSettings();
        protectionService.refresh(new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                // The refresh answers asynchronously, possibly after the fragment has left;
                // returning early avoids touching a missing activity or views.
                if (isFragmentGone()) {
                    return;
                }
                ((BaseActivity) getActivity()).hideProgressBar();

                updateToggles();
            }

            @Override
            public void onError(ShpException error) {
                if (isFragmentGone()) {
                    return;
                }
                ((BaseActivity) getActivity()).hideProgressBar();
                // A failed load passes goBack true, so confirming the dialog leaves a screen whose
                // switches were never filled.
                showFailureDialog(error, true);
            }
        });
    }

    /**
     * Copies each rule's enabled flag onto its switch, and for remote access and LAN also onto a
     * status line. The setChecked calls here fire the switch listeners, but those ignore changes
     * that are not presses.
     */
    private void updateToggles() {
        if (protectionService.getRemoteAccessRule().getEnabled()) {
            statusInfoText.setVisibility(View.VISIBLE);
            remoteAccessSwitch.setChecked(true);
        } else {
            statusInfoText.setVisibility(View.INVISIBLE);
            remoteAccessSwitch.setChecked(false);
        }

        if (protectionService.getLanAccessRule().getEnabled()) {
            lanStatusText.setVisibility(View.VISIBLE);
            lanSwitch.setChecked(true);
        } else {
            lanStatusText.setVisibility(View.INVISIBLE);
            lanSwitch.setChecked(false);
        }

        if (protectionService.getWanAccessRule().getEnabled()) {
            wanSwitch.setChecked(true);
        } else {
            wanSwitch.setChecked(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Every clickable view bound in onCreateView routes here by id; ids without a case do
        // nothing.
        switch (v.getId()) {
            case R.id.burgerIcn:
                ((MainActivity) getActivity()).openDrawer();
                break;

            case R.id.navIcon:
                getActivity().onBackPressed();
                break;

            case R.id.rl_router_console_access_lan:
                // The LAN device screen opens only while the LAN rule is enabled, but the
                // analytics event below is logged on every tap, enabled or not.
                if (protectionService.getLanAccessRule().getEnabled()) {
                    Intent intent = new Intent(getActivity(), RouterConsoleLanActivity.class);
                    intent.putExtra("routerId", routerId);
                    startActivity(intent);
                }
                Analytics.trackEvent(getActivity(), "router_access_protection__lan_see_devices",
                        "Application", "Advance Network controls",
                        "See device of Router access protection LAN",
                        null, "Advance Network controls", null, routerId);
                break;

            case R.id.rl_remote_login_protection:
                // Same pattern as the LAN row: the remote-login screen opens only while the rule
                // is enabled, and the event is always logged.
                if (protectionService.getRemoteAccessRule().getEnabled()) {
                    Intent intent = new Intent(getActivity(), RemoteLoginProtectionActivity.class);
                    intent.putExtra("routerId", routerId);
                    startActivity(intent);
                }
                Analytics.trackEvent(getActivity(), "remote_access_protection_see_devices",
                        "Application", "Advance Network controls",
                        "See device of Remote access protection",
                        null, "Advance Network controls", null, routerId);
                break;

            // All three info icons open the same activity; only the "info" extra (rmt_login,
            // console_lan, console_wan) differs.
            case R.id.iv_info_login:
                startActivity(new Intent(getActivity(), InboundSecurityInfo.class).putExtra("info", "rmt_login"));
                break;

            case R.id.iv_info_lan:
                startActivity(new Intent(getActivity(), InboundSecurityInfo.class).putExtra("info", "console_lan"));
                break;

            case R.id.iv_info_wan:
                startActivity(new Intent(getActivity(), InboundSecurityInfo.class).putExtra("info", "console_wan"));
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_network_controls, container, false);

        // The router id comes from the hosting BaseActivity, so this fragment shows whichever
        // router that activity currently reports.
        routerId = ((BaseActivity) getActivity()).getRouterId();
        router = RouterManager.getInstance().findRouter(routerId);

        statusInfoText = (TextView) view.findViewById(R.id.tv_status_info);
        lanStatusText = (TextView) view.findViewById(R.id.tv_status_lan);

        ImageView iconLogin = (ImageView) view.findViewById(R.id.iv_info_login);
        ImageView iconLan = (ImageView) view.findViewById(R.id.iv_info_lan);
        ImageView iconWan = (ImageView) view.findViewById(R.id.iv_info_wan);

        ImageView navIcon = (ImageView) view.findViewById(R.id.navIcon);
        navIcon.setOnClickListener(this);

        wanSwitch = (SwitchCompat) view.findViewById(R.id.switch_wan);
        remoteAccessSwitch = (SwitchCompat) view.findViewById(R.id.switch_item_rap);
        lanSwitch = (SwitchCompat) view.findViewById(R.id.switch_item_lan);

        Analytics.trackEvent(getActivity(), "advance_network_controls_show",
                "Application", "Advance Network controls",
                "Advance Network controls - Show",
                null, "Advance Network controls", "Menu", routerId);

        // WAN has no status text, so success only re-syncs the switches.
        wanSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // isPressed separates a user tap from the programmatic setChecked calls in
                // updateToggles and in the rollbacks below; without it those calls would send
                // applyStatus again.
                if (buttonView.isPressed()) {
                    ((BaseActivity) getActivity()).showProgressBar();

                    protectionService.getWanAccessRule().applyStatus(isChecked, new RouterApiBase.Callback() {
                        @Override
                        public void onSuccess() {
                            if (isFragmentGone()) {
                                return;
                            }
                            ((BaseActivity) getActivity()).hideProgressBar();
                            updateToggles();
                        }

                        @Override
                        public void onError(ShpException error) {
                            if (isFragmentGone()) {
                                return;
                            }
                            ((BaseActivity) getActivity()).hideProgressBar();
                            // The rollback uses the captured isChecked: a failed attempt to turn
                            // WAN on (true) sets the switch back to false.
                            if (isChecked) {
                                wanSwitch.setChecked(false);
                            } else {
                                wanSwitch.setChecked(true);
                            }
                            showFailureDialog(error, false);
                        }
                    });
                }
            }
        });

        remoteAccessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                if (buttonView.isPressed()) {
                    ((BaseActivity) getActivity()).showProgressBar();

                    protectionService.getRemoteAccessRule().applyStatus(isChecked, new RouterApiBase.Callback() {
                        @Override
                        public void onSuccess() {
                            if (isFragmentGone()) {
                                return;
                            }
                            ((BaseActivity) getActivity()).hideProgressBar();
                            updateToggles();
                        }

                        @Override
                        public void onError(ShpException error) {
                            if (isFragmentGone()) {
                                return;
                            }
                            ((BaseActivity) getActivity()).hideProgressBar();
                            // Unlike the WAN rollback, this reads the switch's state when the
                            // error arrives and inverts it, rather than using the captured
                            // isChecked.
                            if (remoteAccessSwitch.isChecked()) {
                                remoteAccessSwitch.setChecked(false);
                            } else {
                                remoteAccessSwitch.setChecked(true);
                            }
                            showFailureDialog(error, false);
                        }
                    });
                }
            }
        });

        lanSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                if (buttonView.isPressed()) {
                    ((BaseActivity) getActivity()).showProgressBar();

                    protectionService.getLanAccessRule().applyStatus(isChecked, new RouterApiBase.Callback() {
                        @Override
                        public void onSuccess() {
                            if (isFragmentGone()) {
                                return;
                            }
                            ((BaseActivity) getActivity()).hideProgressBar();
                            updateToggles();
                        }

                        @Override
                        public void onError(ShpException error) {
                            if (isFragmentGone()) {
                                return;
                            }
                            ((BaseActivity) getActivity()).hideProgressBar();
                            // Same rollback as remote access: the LAN switch's state when the
                            // error arrives is inverted.
                            if (lanSwitch.isChecked()) {
                                lanSwitch.setChecked(false);
                            } else {
                                lanSwitch.setChecked(true);
                            }
                            showFailureDialog(error, false);
                        }
                    });
                }
            }
        });



        // The two detail rows and the three info icons share this fragment's onClick.
        view.findViewById(R.id.rl_remote_login_protection).setOnClickListener(this);
        view.findViewById(R.id.rl_router_console_access_lan).setOnClickListener(this);

        iconLogin.setOnClickListener(this);
        iconLan.setOnClickListener(this);
        iconWan.setOnClickListener(this);

        view.findViewById(R.id.burgerIcn).setOnClickListener(this);

        // Runs last, because its success path calls updateToggles, which writes to the switch and
        // text fields bound above.
        initProtectionService();
        Analytics.trackScreen("Advance Network controls", null, null, null, routerId);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When a hide/show transaction makes the fragment visible again, the settings are fetched
        // from the router anew rather than reused.
        if (hidden == false) {
            initProtectionService();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming does not fetch; it only re-applies the settings object already held, and only
        // for a registered device.
        if( isFragmentGone() ){
            return;
        }
        if (DeviceUtils2.isDeviceRegistered(routerId)) {
            updateToggles();
        }
    }
}
