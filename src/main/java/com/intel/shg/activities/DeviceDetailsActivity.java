/*
 * Shows one router-managed device and lets the user change its blocking, exclusion, parental
 * control, antivirus install and internet-time rules. onCreate reads the device id and finds the
 * router. onResume draws the screen through loadDevice once the router's data cache holds the
 * device, and otherwise resets the cache and waits for it to reload. loadDevice either draws a
 * reduced view for an excluded device or calls the update methods, each filling one section from
 * the device, the subscription and the profile service. Each user action calls the router
 * asynchronously behind a progress bar: success usually re-runs loadDevice or a section update,
 * and failure shows an error dialog and restores the control.
 */
package com.intel.shg.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;

import app.analytics.Analytics;
import app.cache.DataCache;
import app.device.util.AppPrefs;
import app.device.util.DeviceUtils2;
import app.device.util.Logger;
import app.device.util.ScoreManager;
import app.error.ShpException;
import app.notification.AccessSchedule;
import app.notification.ChildProfile;
import app.notification.Device;
import app.notification.DownloadInfo;
import app.notification.NotificationAction;
import app.notification.ParentalControlManager;
import app.notification.Router;
import app.notification.RouterApiBase;
import app.notification.RouterManager;
import app.notification.Subscription;
import app.notification.WebCategory;
import app.ui.adapters.TimeControlAdapter;
import app.ui.base.BaseActivity;
import app.ui.dialog.DeviceNameDialog;
import app.ui.dialog.ParentalControlCoachDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also receives delete taps from TimeControlAdapter rows through onDelete.
 */
public class DeviceDetailsActivity extends BaseActivity implements TimeControlAdapter.TimeBlockListener {
    /**
     * Request code checked in onActivityResult; a RESULT_OK result with this code redraws the
     * time-control list.
     */
    private static final int ADD_TIME_CONTROL = 1001;
    /**
     * Intent extra key shared by launch and onCreate for the device id.
     */
    private static final String EXTRA_DEVICE_ID = "DEVICE_DETAILS_EXTRA_ID";

    public Device device;
    /**
     * Device id from the launch intent; onCreate finishes when it is missing, so later methods can
     * rely on it.
     */
    public String deviceId;
    /**
     * Router found for routerId in onCreate; loadDevice and updateFeatureVisibility read its
     * subscription flags.
     */
    public Router router;
    /**
     * Profile assigned to this device, or null when none. It is set by updateParentalControl and
     * read by ParentalControlSwitchListener, which uses it to choose between opening the profile
     * list and enabling control.
     */
    public ChildProfile parentalControl;
    public TextView titleView;
    public ImageView deviceImageView;
    public TextView onlineStatusView;
    public TextView ipAddressView;
    public Button avActionButton;
    public TextView avStatusView;
    public ImageView avStatusIcon;
    public SwitchCompat parentalControlSwitch;
    public SwitchCompat blockControlSwitch;
    public View pcProfileLayout;
    public TextView pcProfileNameView;
    /**
     * Download info fetched in launchAV and read back by its fetch callback.
     */
    public DownloadInfo mlsInfo;
    /**
     * Analytics parameters; onCreate adds the device id, and every trackEvent call on this screen
     * sends this map.
     */
    public Map<String, String> params = new HashMap<>();
    public TextView manufacturerView;
    public TextView osTypeView;
    /**
     * Handler and runnable for the delayed coach mark, kept in fields so onDestroy can cancel a
     * pending post.
     */
    public Handler handler;
    public Runnable coachMarkRunnable;
    /**
     * Counters reused by both category loaders; each loader zeroes them before counting.
     */
    public int blockedCategoryCount = 0, allowedCategoryCount = 0;
    public RecyclerView timeControlRecyclerView;
    /**
     * Web time list shown by categoryAdapter; it is replaced with the device's list on each
     * loadTimeControlList.
     */
    public List<AccessSchedule> categories = new ArrayList<>();
    public TimeControlAdapter categoryAdapter;
    public TextView blockedCatCountView, allowedCatCountView;
    public TextView timezoneView;
    /**
     * Analytics fragments that updateFeatureVisibility fills when the matching subscription
     * feature is on. Otherwise they stay empty or keep an earlier value, and loadDevice joins them
     * with "|".
     */
    public String blockState = "", pcBlockState = "", avState = "",exclusionState="";

    /**
     * Does nothing when context or deviceId is null. The router id goes under the plain "routerId"
     * key and the device id under EXTRA_DEVICE_ID, which onCreate reads back.
     */
    public static void launch(Context context, String deviceId, NotificationAction.ActionContext actionContext, String routerId) {
        if (context == null || deviceId == null) {
            return;
        }
        Intent i = new Intent(context, DeviceDetailsActivity.class);
        i.putExtra("routerId", routerId);
        i.putExtra(DeviceDetailsActivity.EXTRA_DEVICE_ID, deviceId);
        context.startActivity(i);
    }

    /**
     * Refreshes the web time slots of the assigned profile and writes their count into timeSlotTv.
     * It needs parentalControl to be non-null, and callers here reach it only when a profile is
     * assigned.
     */
    public final void updateTimeSlots() {
        showProgressBar();
        parentalControl.refreshWebTimes(new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                // The callback can arrive after the screen has closed, so touching views is
                // skipped then.
                if (isActivityDestroyed()) {
                    return;
                }
                hideProgressBar();
                TextView timeSlotTv = (TextView) findViewById(R.id.timeSlotTv);
                // A count of zero uses its own string. Any other count, for example 3, picks the
                // plural form for 3 and formats 3 into it.
                if (parentalControl.getWebTimeList().size() == 0) {
                    timeSlotTv.setText(R.string.zero_web_time);
                } else {
                    timeSlotTv.setText(getResources().getQuantityString(R.plurals.count_web_time, parentalControl.getWebTimeList().size(), parentalControl.getWebTimeList().size()));
                }
            }

            @Override
            public void onError(ShpException e) {
                if (isActivityDestroyed()) {
                    return;
                }
                showErrorDialog(e, null, getString(R.string.msg_fail2), false, false);
            }
        });
    }

    /**
     * Called by TimeControlAdapter with a row position, and removes that schedule from the device
     * on the router. The adapter was built in loadTimeControlList over the device's web time list,
     * so notifyDataSetChanged redraws from that same list.
     */
    @Override
    public void onDelete(int i) {
        showProgressBar();
        AccessSchedule schedule = categoryAdapter.getItem(i);
        device.removeWebTime(schedule, new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                categoryAdapter.notifyDataSetChanged();
                hideProgressBar();
            }

            @Override
            public void onError(ShpException e) {
                if (isActivityDestroyed()) {
                    return;
                }
                showErrorDialog(e, null, getString(R.string.msg_fail2), false, false);
            }
        });
    }

    /**
     * Sends the block switch's new state to the device list's setBlocked for this device. Success
     * reloads the whole screen. On failure, closing the error dialog puts the switch back to its
     * previous state.
     */
    public class BlockSwitchListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, final boolean b) {
            showProgressBar();
            SHGApplication.getDataCache(routerId).deviceList.setBlocked(device, b, new RouterApiBase.Callback() {
                @Override
                public void onSuccess() {
                    hideProgressBar();
                    loadDevice(deviceId);
                }

                @Override
                public void onError(ShpException e) {
                    hideProgressBar();
                    showErrorDialog(e, null, getString(R.string.msg_fail), false, false, null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The listener is detached while reverting, so restoring the old state
                            // does not send another setBlocked request.
                            blockControlSwitch.setOnCheckedChangeListener(null);
                            blockControlSwitch.setChecked(!b);
                            blockControlSwitch.setOnCheckedChangeListener(BlockSwitchListener.this);
                        }
                    });
                }
            });
        }
    }

    /**
     * Must run after setContentView, since every lookup reads the inflated layout; the update
     * methods then use these fields.
     */
    public final void bindViews() {
        titleView = (TextView) findViewById(R.id.device_details_title);
        deviceImageView = (ImageView) findViewById(R.id.device_details_device_image);
        onlineStatusView = (TextView) findViewById(R.id.device_details_online_status);
        ipAddressView = (TextView) findViewById(R.id.device_details_ip_address);
        avActionButton = (Button) findViewById(R.id.device_details_av_action);
        avStatusView = (TextView) findViewById(R.id.device_details_av_status);
        avStatusIcon = (ImageView) findViewById(R.id.device_details_av_status_icon);
        parentalControlSwitch = (SwitchCompat) findViewById(R.id.device_details_parental_control_switch);
        blockControlSwitch = (SwitchCompat) findViewById(R.id.device_details_block_control_switch);
        pcProfileLayout = findViewById(R.id.device_details_pc_profile_layout);
        pcProfileNameView = (TextView) findViewById(R.id.device_details_pc_profile_name);
        manufacturerView = (TextView) findViewById(R.id.device_details_manufacturer);
        osTypeView = (TextView) findViewById(R.id.device_details_osType);
        blockedCatCountView = (TextView) findViewById(R.id.blockedCatCount);
        allowedCatCountView = (TextView) findViewById(R.id.allowedCatCount);
        timeControlRecyclerView = (RecyclerView) findViewById(R.id.time_control_recycler_view);
        // The list does not take part in nested scrolling with its parent, and fixed size skips
        // re-measuring the list when its items change.
        timeControlRecyclerView.setNestedScrollingEnabled(false);
        timeControlRecyclerView.setHasFixedSize(true);
        timeControlRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        timezoneView = (TextView) findViewById(R.id.timezone);
        TextView tcLabel = (TextView) findViewById(R.id.tcLabel);
        // The shared time-control label is given the device web time text here.
        tcLabel.setText(R.string.device_web_time);

    }

    /**
     * True only when the device has an assigned profile and that profile reports the
     * network-paused state; updateStatus uses it to show a managed device as paused.
     */
    public final boolean isParentalControlActive() {
        ParentalControlManager service = SHGApplication.getDataCache(routerId).profileService;
        ChildProfile profile = service.findProfileForDevice(device);
        return (profile != null && profile.isNetworkPausedState());
    }

    /**
     * The dialog's button finishes the activity; it is used when the device can't be found or the
     * data cache fails to reload.
     */
    public final void showDeviceDetailsError() {
        showDialog(null, getResources().getString(R.string.error_device_details_download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

    }

    /**
     * Converts the router's timezone into a UTC offset through DeviceUtils2 and formats it into
     * the parenthesized resource string.
     */
    public final void updateTimezone() {
        Router router = RouterManager.getInstance().findRouter(routerId);
        String utcOffset = DeviceUtils2.getUtcOffset(router.getTimezone());
        String readableOffset = String.format(getResources().getString(R.string.offset_with_parenthesis), utcOffset);
        timezoneView.setText(readableOffset);
    }

    /**
     * A getBlocked value of 1 means blocked, and any other value leaves the switch off. The
     * listener is removed before setChecked so that syncing the switch to the router's state does
     * not send a setBlocked request; a fresh BlockSwitchListener is attached afterwards.
     */
    public final void updateBlockControlSwitch() {
        boolean checked = device.getBlocked() == 1;
        blockControlSwitch.setOnCheckedChangeListener(null);
        blockControlSwitch.setChecked(checked);
        blockControlSwitch.setOnCheckedChangeListener(new BlockSwitchListener());
    }

    /**
     * Blocked takes priority over connectivity. Otherwise an offline device shows its last-seen
     * time and an online device shows the IP row and the online text. Any device that is not
     * offline, is managed and has a paused profile shows the paused icon and text instead.
     */
    public final void updateStatus() {
        Drawable icon = null;
        if (1 == device.getBlocked()) {
            onlineStatusView.setText(getResources().getString(R.string.device_details_status_blocked));
            icon = ContextCompat.getDrawable(this, R.drawable.icn_device_status_blocked);
        } else {

            switch (device.getConnectivity()) {
                case OFFLINE:
                    // getLastSeen is in seconds and Date takes milliseconds, so 90 becomes 90000.
                    // The pattern is SimpleDateFormat's default for the device locale.
                    SimpleDateFormat lastSeenDate = new SimpleDateFormat();
                    onlineStatusView.setText(getResources().getString(R.string.device_details_status_ofline, lastSeenDate.format(new Date(device.getLastSeen() * 1000L))));
                    icon = ContextCompat.getDrawable(this, R.drawable.icn_device_status_ofline);
                    break;
                case ONLINE:
                    findViewById(R.id.rl_ipaddress).setVisibility(View.VISIBLE);
                    onlineStatusView.setText(getResources().getString(R.string.device_details_status_online));
                    // falls through: a device that is not offline may still be shown as paused
                default:
                    icon = ContextCompat.getDrawable(this, R.drawable.icn_device_status_online);
                    if (SHGApplication.getDataCache(routerId).profileService.isDeviceManaged(device) && isParentalControlActive()) {
                        icon = ContextCompat.getDrawable(this, R.drawable.icn_status_paused);
                        onlineStatusView.setText(getResources().getString(R.string.device_details_status_paused));
                    }
                    break;
            }
        }
        onlineStatusView.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        ipAddressView.setText(device.getIpAddress());
        // The IP row is shown or hidden from connectivity alone, so a blocked online device still
        // shows its IP.
        if (device.getConnectivity() == Device.Connectivity.OFFLINE) {
            findViewById(R.id.rl_ipaddress).setVisibility(View.GONE);
        } else {
            findViewById(R.id.rl_ipaddress).setVisibility(View.VISIBLE);
        }
    }

    /**
     * With a manufacturer, the row and the status divider are shown. With a null or empty one,
     * only the manufacturer row is hidden and the divider keeps its current visibility.
     */
    public final void updateManufacturer() {
        View manufacturerDivider = null;
        if (!TextUtils.isEmpty(device.getManufacturer())) {
            findViewById(R.id.rl_manufacturer).setVisibility(View.VISIBLE);
            manufacturerView.setText(device.getManufacturer());
            manufacturerDivider = findViewById(R.id.statusSectionDivider);
            manufacturerDivider.setVisibility(View.VISIBLE);

        } else {
            manufacturerDivider = findViewById(R.id.rl_manufacturer);
            manufacturerDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the antivirus row from the device's AV status. For AV_UNKNOWN, AV_NOT_INSTALLED and
     * AV_NON_MF_INSALLED, the text and button depend on whether a download link was already sent
     * for this device, as recorded in AppPrefs by showShareDialog. The installed and not-required
     * statuses hide the button. Every status without a case label, such as AV_INSTALL_PENDING,
     * lands in default and offers to stop the install.
     */
    public final void updateAvStatus() {
        switch (device.getAvStatus()) {
            case AV_UNKNOWN:
                avStatusView.setTextColor(getResources().getColor(R.color.device_detail_label_color));
                avStatusView.setTypeface(avStatusView.getTypeface(), Typeface.NORMAL);

                if (AppPrefs.isMlsSendStatus(this, deviceId)) {
                    avStatusView.setVisibility(View.VISIBLE);
                    avStatusView.setText(R.string.mls_download_link_sent);
                    avActionButton.setText(R.string.mls_resend_link);

                } else {
                    avStatusView.setVisibility(View.GONE);
                    avActionButton.setText(R.string.av_action_add);
                }
                avStatusView.setTypeface(null, Typeface.NORMAL);
                avActionButton.setVisibility(View.VISIBLE);
                avActionButton.setEnabled(true);
                break;

            case AV_MF_INSALLED:
                avStatusView.setVisibility(View.VISIBLE);
                avStatusView.setText(R.string.device_details_av_status_mcafee_installed);
                avStatusView.setTextColor(getResources().getColor(R.color.clr_av_status_installed));
                setTextBold(R.id.device_details_av_status);
                avStatusIcon.setVisibility(View.GONE);
                avActionButton.setVisibility(View.GONE);
                break;
            case AV_NOT_REQUIRED:
                avStatusView.setVisibility(View.VISIBLE);
                avStatusView.setText(R.string.device_details_av_status_not_required);
                avStatusView.setTextColor(getResources().getColor(R.color.clr_av_status_other_installed));
                setTextBold(R.id.device_details_av_status);
                avStatusIcon.setVisibility(View.GONE);
                avActionButton.setVisibility(View.GONE);
                break;
            // default sits before the last two cases, but Java still takes it only for statuses
            // that have no case label.
            default:

                avStatusView.setVisibility(View.VISIBLE);
                avStatusView.setText(R.string.installation_rogress);
                avStatusView.setTypeface(avStatusView.getTypeface(), Typeface.NORMAL);
                avStatusView.setTextColor(getResources().getColor(R.color.clr_av_status_not_required));
                setTextBold(R.id.device_details_av_status);
                avStatusIcon.setVisibility(View.GONE);
                avActionButton.setVisibility(View.VISIBLE);
                avActionButton.setEnabled(true);
                avActionButton.setText(R.string.stop_av_install);

                break;

            case AV_NOT_INSTALLED:
                avStatusView.setVisibility(View.VISIBLE);

                if (AppPrefs.isMlsSendStatus(this, deviceId)) {
                    avStatusView.setText(R.string.mls_download_link_sent);
                    avActionButton.setText(R.string.mls_resend_link);
                } else {
                    avStatusView.setText(R.string.device_details_av_status_not_installed);
                    avActionButton.setText(R.string.av_action_add);
                }
                avStatusView.setTextColor(getResources().getColor(R.color.clr_av_status_not_installed));
                setTextBold(R.id.device_details_av_status);
                avStatusIcon.setVisibility(View.VISIBLE);
                avStatusIcon.setImageResource(R.drawable.icn_av_not_installed_large);
                avActionButton.setVisibility(View.VISIBLE);
                avActionButton.setEnabled(true);
                break;

            case AV_NON_MF_INSALLED:
                avStatusView.setVisibility(View.VISIBLE);
                if (AppPrefs.isMlsSendStatus(this, deviceId)) {
                    avStatusView.setText(R.string.mls_download_link_sent);
                    avActionButton.setText(R.string.mls_resend_link);
                } else {
                    avStatusView.setText(R.string.device_details_av_status_non_mcafee);
                    avActionButton.setText(R.string.av_action_add);
                }
                avStatusView.setTextColor(getResources().getColor(R.color.clr_av_status_other_installed));
                setTextBold(R.id.device_details_av_status);
                avStatusIcon.setVisibility(View.GONE);
                avActionButton.setVisibility(View.VISIBLE);
                avActionButton.setEnabled(true);
                break;

        }
    }

    /**
     * The switch is on while the device is NOT_EXCLUDED, so turning it off means excluding the
     * device. Either direction asks for confirmation, and confirming calls setDeviceExcluded.
     * Cancelling calls this method again, which re-reads the device's state and puts the switch
     * back without firing the listener.
     */
    public final void updateExclusionSwitch() {
        SwitchCompat excludeSwitch = (SwitchCompat) findViewById(R.id.device_exclusion_switch);
        // Detached so that syncing the switch to the device state does not open a confirmation
        // dialog.
        excludeSwitch.setOnCheckedChangeListener(null);
        excludeSwitch.setChecked(device.getExclusion() == Device.Exclusion.NOT_EXCLUDED);
        excludeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, boolean b) {
                if (!b) {
                    showDialog(null, getString(R.string.exclude_confirmation_msg), getString(R.string.turn_off), getString(R.string.cancel), true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setDeviceExcluded(true);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            updateExclusionSwitch();
                            dialog.dismiss();
                        }
                    });
                } else {
                    showDialog(null, getString(R.string.include_confirmation_msg), getString(R.string.turn_on), getString(R.string.cancel), true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setDeviceExcluded(false);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            updateExclusionSwitch();
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * A profile with the device managed shows the profile policy section with its time slots and
     * category counts. A profile without management, or no profile at all, shows the device-level
     * section with the device's own time list and categories. The switch listener is removed for
     * the whole update and re-attached at the end, so these setChecked calls never reach
     * ParentalControlSwitchListener.
     */
    public final void updateParentalControl() {
        ParentalControlManager service = SHGApplication.getDataCache(routerId).profileService;
        parentalControl = service.findProfileForDevice(device);
        final boolean hasProfile = parentalControl != null;
        parentalControlSwitch.setOnCheckedChangeListener(null);
        if (hasProfile) {
            pcProfileLayout.setVisibility(View.VISIBLE);
            pcProfileNameView.setText(getString(R.string.assigned_to_profile, parentalControl.getName()));
            if (service.isDeviceManaged(device)) {
                parentalControlSwitch.setChecked(true);
                findViewById(R.id.pcPoliciesView).setVisibility(View.VISIBLE);
                findViewById(R.id.deviceLevelPoliciesLayout).setVisibility(View.GONE);
                updateTimeSlots();
                loadPcCategoryStatus();
            } else {
                parentalControlSwitch.setChecked(false);
                findViewById(R.id.pcPoliciesView).setVisibility(View.GONE);
                findViewById(R.id.deviceLevelPoliciesLayout).setVisibility(View.VISIBLE);
                loadTimeControlList();
                loadDeviceCategoryStatus();
            }
        } else {
            pcProfileLayout.setVisibility(View.GONE);
            findViewById(R.id.pcPoliciesView).setVisibility(View.GONE);
            findViewById(R.id.deviceLevelPoliciesLayout).setVisibility(View.VISIBLE);
            loadTimeControlList();
            loadDeviceCategoryStatus();
            pcProfileNameView.setText(null);
            parentalControlSwitch.setChecked(false);
        }
        parentalControlSwitch.setOnCheckedChangeListener(new ParentalControlSwitchListener(this, service));
    }

    /**
     * Shown by launchAV when the fetched download info is not active; it has only a close button.
     */
    public final void showMlsExpiredAlert() {
        showDialog(
                getString(R.string.mls_expired_alert_title),
                getString(R.string.mls_expired_alert_msg),
                getString(R.string.mls_expired_button_close),
                null, false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null);
    }

    /**
     * Shown by launchAV for a pending install. Confirming calls deviceList.installAv for this
     * device, and success redraws the antivirus row and refreshes the score.
     */
    public final void showAvInstallCancelDialog() {
        showDialog(
                getString(R.string.title_av_install),
                getString(R.string.cancel_av_install),
                getString(R.string.cancel_install_av),
                getString(R.string.back), false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgressBar();
                        SHGApplication.getDataCache(routerId).deviceList.installAv(device, new RouterApiBase.Callback() {
                            @Override
                            public void onSuccess() {
                                hideProgressBar();
                                updateAvStatus();
                                ScoreManager.getInstance().refreshScore();

                            }

                            @Override
                            public void onError(ShpException e) {
                                showErrorDialog(e,
                                        null,
                                        getString(R.string.non_recoverable_error),
                                        false,
                                        false);
                            }
                        });
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
    }

    /**
     * Only looks up the device. For a found NOT_EXCLUDED device whose coach flag in AppPrefs is
     * not set, it also schedules the coach mark; drawing the screen waits for onResume.
     */
    public final void loadInitialDevice() {
        device = SHGApplication.getDataCache(routerId).deviceList.findDevice(deviceId);
        if (device != null &&
                device.getExclusion() == Device.Exclusion.NOT_EXCLUDED &&
                !AppPrefs.isDeviceDetailCoach(this)) {
            scheduleCoachMark();
        }
    }

    /**
     * Posts the coach mark on the main looper after 1000 ms. The run returns early if the activity
     * is finishing by then.
     */
    public final void scheduleCoachMark() {
        final int COACH_MARK_DELAY = 1000;
        handler = new Handler(getMainLooper());
        coachMarkRunnable = new Runnable() {
            @Override
            public void run() {

                if (DeviceDetailsActivity.this.isFinishing()) {
                    return;
                }
                new ParentalControlCoachDialog(DeviceDetailsActivity.this, R.layout.device_detail_coach_mark).
                        showCoach(findViewById(R.id.device_detail_rl), true);
            }
        };

        handler.postDelayed(coachMarkRunnable, COACH_MARK_DELAY);
    }

    /**
     * Counts the profile's categories after loadPcCategoryStatus has loaded them; any status other
     * than ALLOWED counts as blocked. With 2 blocked and 3 allowed, the set_categories text
     * receives 2 and 3. Zero blocked, which includes an empty list, shows the all-allowed text,
     * and zero allowed shows the all-blocked text.
     */
    public final void updateCategoryCounts() {
        allowedCategoryCount = 0;
        blockedCategoryCount = 0;
        for (WebCategory category : parentalControl.getCategories()) {
            Logger.logDebug("category status " + category.getName() + " " + category.getStatus());
            if (category.getStatus() == WebCategory.AccessStatus.ALLOWED) {
                allowedCategoryCount++;
            } else {
                blockedCategoryCount++;
            }
        }
        TextView categoryTextView = (TextView) findViewById(R.id.tvCategory);
        if (blockedCategoryCount == 0) {
            categoryTextView.setText(R.string.all_categ_allowed);
        } else if (allowedCategoryCount == 0) {
            categoryTextView.setText(R.string.all_categ_blocked);
        } else {
            categoryTextView.setText(getResources().getString(R.string.set_categories, blockedCategoryCount, allowedCategoryCount));
        }
    }

    /**
     * Turns management on or off for this device. On success the status is redrawn, since pausing
     * depends on management, and the policy sections swap as in updateParentalControl. On failure,
     * closing the error dialog re-reads everything so the switch returns to the real state.
     */
    public final void setParentalControl(ParentalControlManager service, final boolean enabled) {
        showProgressBar();
        service.setDeviceParentalControl(device, enabled, new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                hideProgressBar();
                updateStatus();
                if (enabled) {
                    findViewById(R.id.pcPoliciesView).setVisibility(View.VISIBLE);
                    findViewById(R.id.deviceLevelPoliciesLayout).setVisibility(View.GONE);
                    loadPcCategoryStatus();
                    updateTimeSlots();
                } else {
                    findViewById(R.id.pcPoliciesView).setVisibility(View.GONE);
                    findViewById(R.id.deviceLevelPoliciesLayout).setVisibility(View.VISIBLE);
                    loadTimeControlList();
                    loadDeviceCategoryStatus();
                }
            }

            @Override
            public void onError(ShpException e) {
                showErrorDialog(e, null, getString(R.string.msg_fail), false, false, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateParentalControl();
                        updateStatus();
                    }
                });
            }
        });
    }

    /**
     * Offers to send the download link. Sending opens the system share chooser with the link in
     * the message text. It then records in AppPrefs that the link was sent for this device, so the
     * following updateAvStatus shows the sent text and the resend button.
     */
    public void showShareDialog(final String profileLink) {
        showDialog(getString(R.string.mls_share_dialog_title), getString(R.string.mls_share_dialog_msg),
                getString(R.string.mls_share_button_send),
                getString(R.string.mls_share_button_not_now), false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mls_share_msg_subject));
                        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.mls_share_msg), profileLink));
                        shareIntent.setType("text/plain");
                        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.mls_share_button_send)));
                        AppPrefs.setMlsSendStatus(getApplicationContext(), true, deviceId);
                        updateAvStatus();
                        Analytics.trackEvent(getApplicationContext(),
                                "share_install_av",
                                "Application",
                                "Devices",
                                "Devices - Share Install AV- clicked", null, "Device details", null,
                                routerId, params);

                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
    }

    /**
     * setExclusions takes a map of devices to flags, so a one-entry map sends just this device.
     * Success reloads the whole screen, since an excluded device gets the reduced layout. Failure
     * resets the switch from the unchanged device before the error dialog.
     */
    public final void setDeviceExcluded(final boolean value) {
        showProgressBar();
        Map<Device, Boolean> map = new HashMap<Device, Boolean>();
        map.put(device, value);
        SHGApplication.getDataCache(routerId).deviceList.setExclusions(map, new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                hideProgressBar();
                loadDevice(deviceId);
            }

            @Override
            public void onError(ShpException e) {
                updateExclusionSwitch();
                showErrorDialog(e, null, getString(R.string.msg_fail2), false, false);
            }
        });

    }

    /**
     * Draws the whole screen from the cached device with this id, or shows the error dialog that
     * finishes the activity when the device is missing. If the subscription has exclusion and the
     * device is not NOT_EXCLUDED, a reduced layout is drawn and the method returns early.
     * Otherwise a vulnerable device under a vulnerability-scan subscription gets a banner that
     * opens its vulnerability list, and every section is updated.
     */
    public final void loadDevice(final String id) {
        device = SHGApplication.getDataCache(routerId).deviceList.findDevice(id);
        if (device == null) {
            showDeviceDetailsError();
            return;
        }
        titleView.setText(device.getDisplayName());
        deviceImageView.setImageResource(DeviceUtils2.detailIcons.get(device.getType()));
        View banner = findViewById(R.id.bannerRl);
        // Hidden first so that a banner from an earlier call does not linger.
        banner.setVisibility(View.GONE);
        if (router.getSubscription().isDeviceExclusion() && device.getExclusion() != Device.Exclusion.NOT_EXCLUDED) {

            SwitchCompat excludeSwitch = (SwitchCompat) findViewById(R.id.device_exclusion_switch);
            // Only a system-excluded device gets the banner and a disabled switch; a device
            // excluded by other means can still be switched back on.
            if (device.getExclusion() == Device.Exclusion.SYSTEM_EXCLUDED) {
                TextView bannerMsg = (TextView) findViewById(R.id.topBannerTv);
                bannerMsg.setText(getString(R.string.device_system_excluded_banner_msg, device.getDisplayName()));
                banner.setVisibility(View.VISIBLE);
                excludeSwitch.setEnabled(false);
            }
            excludeSwitch.setChecked(false);
            // Runs before the analytics value is built, because it fills the state fragments. For
            // example, avState "2", pcBlockState "1", blockState "0" and exclusionState "1" give
            // "2|1|0|1|".
            updateFeatureVisibility();

            String value = avState + "|" + pcBlockState + "|" + blockState + "|" + exclusionState + "|";
            Analytics.trackEvent(getApplicationContext(),
                    "device_show",
                    "Application",
                    "Devices",
                    "Device - Show",
                    new String[]{"offline since " + device.getLastSeen(), device.getType().getLabel(), device.getManufacturer(), value, device.getOsVersion()},
                    null, null, routerId, params);

            // Hides every control that does not apply to an excluded device; updateExclusionSwitch
            // still runs so the switch can include the device again.
            findViewById(R.id.installAVLayout).setVisibility(View.GONE);
            findViewById(R.id.rl_delete_device).setVisibility(View.GONE);
            findViewById(R.id.rl_block_device).setVisibility(View.GONE);
            findViewById(R.id.pcBlock).setVisibility(View.GONE);
            findViewById(R.id.statusRl).setVisibility(View.GONE);
            findViewById(R.id.nextIv).setVisibility(View.GONE);
            findViewById(R.id.rl_ipaddress).setVisibility(View.GONE);
            findViewById(R.id.device_details_edit).setVisibility(View.INVISIBLE);
            findViewById(R.id.statusInfoBoundaryLine).setVisibility(View.INVISIBLE);
            findViewById(R.id.manuFactInfoBoundaryLine).setVisibility(View.INVISIBLE);
            findViewById(R.id.deviceDeleteDivider).setVisibility(View.INVISIBLE);
            findViewById(R.id.os_type).setVisibility(View.GONE);
            findViewById(R.id.deviceLevelPoliciesLayout).setVisibility(View.GONE);
            updateManufacturer();
            updateExclusionSwitch();
            return;
        } else if (router.getSubscription().isVulScan() && device.isVulnerable()) {
            banner.setVisibility(View.VISIBLE);
            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(DeviceDetailsActivity.this, VulnerabilityListActivity.class);
                    intent.putExtra("deviceId", id);
                    intent.putExtra("routerId",routerId);
                    startActivity(intent);
                }
            });
        }
        findViewById(R.id.device_details_edit).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_delete_device).setVisibility(View.VISIBLE);
        findViewById(R.id.statusRl).setVisibility(View.VISIBLE);
        findViewById(R.id.statusInfoBoundaryLine).setVisibility(View.VISIBLE);
        findViewById(R.id.manuFactInfoBoundaryLine).setVisibility(View.VISIBLE);
        findViewById(R.id.statusSectionDivider).setVisibility(View.VISIBLE);
        // updateFeatureVisibility must run before the analytics value below is built, because it
        // fills the state fragments.
        updateBlockControlSwitch();
        updateManufacturer();
        updateStatus();
        updateAvStatus();
        updateParentalControl();
        updateExclusionSwitch();
        updateFeatureVisibility();
        updateTimezone();
        // This path only makes the OS row visible; only the excluded path hides it.
        if (!TextUtils.isEmpty(device.getOsVersion())) {
            findViewById(R.id.os_type).setVisibility(View.VISIBLE);
            osTypeView.setText(device.getOsVersion());
        }
        String value = avState + "|" + pcBlockState + "|" + blockState + "|" + exclusionState + "|";
        Analytics.trackEvent(getApplicationContext(),
                "device_show",
                "Application",
                "Devices",
                "Device - Show",
                new String[]{"offline since " + device.getLastSeen(), device.getType().getLabel(), device.getManufacturer(), value, device.getOsVersion()},
                null, null, routerId, params);
    }

    /**
     * Asks before forgetting the device; only the confirm button acts, through removeDevice.
     */
    public void deleteDevice(View view) {
        showDialog(getString(R.string.forget_devc_title), getString(R.string.confrm_device_delete),
                getString(R.string.forget_device_yes), getString(R.string.cancel), false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        removeDevice();
                    }
                }, null);
    }

    /**
     * Opens the rename dialog; dismissing it for any reason reloads the screen so a new name shows
     * in the title.
     */
    public void editDevice(View view) {
        DeviceNameDialog nameDialog = new DeviceNameDialog(this, device, routerId);
        nameDialog.show();
        nameDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                loadDevice(deviceId);
            }
        });
    }

    public void goBack(View view) {
        finish();
    }

    /**
     * Keeps the current typeface family and makes it bold.
     */
    public final void setTextBold(int id) {
        TextView tax = (TextView) findViewById(id);
        tax.setTypeface(tax.getTypeface(), Typeface.BOLD);
    }

    /**
     * A pending install offers cancellation, and a device without antivirus opens the install
     * request. Otherwise the cloud-sync info is fetched: an active one offers the share link, and
     * an inactive one shows the expired alert.
     */
    public void launchAV(View view) {
        if (device.getAvStatus() == Device.AvStatus.AV_INSTALL_PENDING) {
            showAvInstallCancelDialog();
        } else if (device.getAvStatus() == Device.AvStatus.AV_NOT_INSTALLED) {
            // The router knows the device has no antivirus: ask the device's user to install it.
            startActivity(new Intent(this, AvInstallActivity.class).putExtra("routerId", routerId).putExtra("av_device_id", deviceId));
        } else {
            showProgressBar();
            // Kept in a field so the callback below can read it after fetchInfo completes.
            mlsInfo = router.getAvDownloadInfo();
            Analytics.trackEvent(getApplicationContext(),
                    "device_install_mcafee_clicked",
                    "Application",
                    "Devices",
                    "Device - Install McAfee - clicked",
                    new String[]{"AV interest shown"},
                    "Device details", null, routerId, params);
            mlsInfo.fetchInfo(new RouterApiBase.Callback() {
                @Override
                public void onSuccess() {
                    hideProgressBar();
                    if (mlsInfo.isActive()) {
                        showShareDialog(mlsInfo.getDownloadUrl());
                    } else {
                        showMlsExpiredAlert();
                    }
                    Logger.logInfo("MLS" + mlsInfo.isActive() + mlsInfo.getDownloadUrl());
                }

                @Override
                public void onError(ShpException e) {
                    hideProgressBar();
                    showErrorDialog(e, null, getString(R.string.msg_fail), false, false);
                }
            });
        }
    }

    public void launchInternetTimeInfo(View view) {
        startActivity(new Intent(this, InternetTimeInfoActivity.class).putExtra("routerId", routerId).putExtra("deviceId", deviceId));
    }

    public void launchDeviceStatusInfo(View view) {
        startActivity(new Intent(this, DeviceStatusInfoActivity.class).putExtra("routerId", routerId));
    }

    public void launchAddTimeBlock(View view) {
        AddInternetTimeBlockActivity.launchWithDevice(this, device, routerId);
    }

    /**
     * Opens the profile list only for a managed device; a tap for an unmanaged device does
     * nothing.
     */
    public void launchParentalControl(View view) {
        ParentalControlManager service = SHGApplication.getDataCache(routerId).profileService;
        if (service.isDeviceManaged(device)) {
            ProfileListActivity.launchForDevice(DeviceDetailsActivity.this, deviceId, routerId);
        }
    }

    public void launchWebCategoriesActivity(View view) {
        ContentFilterActivity.startForDevice(this, deviceId, routerId);
    }

    public void launchDeviceExclusionInfo(View view) {
        startActivity(new Intent(this, DeviceExclusionInfoActivity.class));
    }

    /**
     * Only a RESULT_OK result with ADD_TIME_CONTROL redraws the time list; other results are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == ADD_TIME_CONTROL) {
            categoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Finishes at once when there is no device id or DeviceUtils2 reports the router as not
     * registered. The device is only looked up here; the screen is drawn in onResume, which
     * follows onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceId = getIntent().getStringExtra(EXTRA_DEVICE_ID);
        if (deviceId == null || !DeviceUtils2.isDeviceRegistered(routerId)) {
            finish();
            return;
        }
        router = RouterManager.getInstance().findRouter(routerId);
        setContentView(R.layout.activity_device_details);
        bindViews();
        loadInitialDevice();
        // Every analytics event on this screen carries the device id through params.
        params.put("deviceId", deviceId);

    }

    /**
     * Cancels a coach mark still waiting to be posted, so it can't try to show after destruction.
     */
    @Override
    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacks(coachMarkRunnable);
        }
        super.onDestroy();
    }

    /**
     * Redraws each time the screen comes back, so changes made in the screens it launches show up.
     * If the cached device list lacks the device, the cache is reset; once reloading ends, the
     * pending callback draws the device or shows the error dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!DeviceUtils2.isDeviceRegistered(routerId)) {
            return;
        }
        if (SHGApplication.getDataCache(routerId).deviceList != null && SHGApplication.getDataCache(routerId).deviceList.findDevice(deviceId) != null) {
            loadDevice(deviceId);
        } else {
            showProgressBar();
            SHGApplication.getDataCache(routerId).reset();
            setPendingCallback(new DataCache.Listener() {
                @Override
                public void onResult(DataCache.ApiError apiError) {
                    if (isActivityDestroyed()) {
                        return;
                    }
                    hideProgressBar();
                    if (apiError != null) {
                        showDeviceDetailsError();
                    } else {
                        loadDevice(deviceId);
                    }
                }
            });
        }
    }

    /**
     * Shows each section only when the router's subscription includes it, and records that
     * section's state for analytics. pcBlockState is "1" or "0" for managed or not, avState and
     * exclusionState are enum ordinals, and blockState is the raw blocked value. Sections are only
     * shown here, never hidden.
     */
    public final void updateFeatureVisibility() {
        Subscription networkInfo = router.getSubscription();
        ParentalControlManager service = SHGApplication.getDataCache(routerId).profileService;
        if (networkInfo.isParentalControl()) {
            findViewById(R.id.pcBlock).setVisibility(View.VISIBLE);
            boolean hasParental = service.isDeviceManaged(device);
            pcBlockState = hasParental ? String.valueOf(1) : String.valueOf(0);

        }
        if (networkInfo.isAvFingerprinting()) {
            findViewById(R.id.installAVLayout).setVisibility(View.VISIBLE);
            avState = String.valueOf(device.getAvStatus().ordinal());
        }

        if (networkInfo.isDeviceBlock()) {
            findViewById(R.id.blockManageSectionLL).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_block_device).setVisibility(View.VISIBLE);
            findViewById(R.id.deviceBlockDivider).setVisibility(View.VISIBLE);
            blockState = String.valueOf(device.getBlocked());
        }
        if (networkInfo.isDeviceExclusion()) {
            findViewById(R.id.blockManageSectionLL).setVisibility(View.VISIBLE);
            findViewById(R.id.excludeDeviceTopLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.deviceDeleteDivider).setVisibility(View.VISIBLE);
            exclusionState = String.valueOf(device.getExclusion().ordinal());
        }

    }

    /**
     * Asks the router to forget the device. On success the field is cleared, the score is
     * refreshed and the screen closes, so nothing later reads the removed device.
     */
    public final void removeDevice() {
        showProgressBar();
        SHGApplication.getDataCache(routerId).deviceList.forgetDevice(device, new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                device = null;
                hideProgressBar();
                ScoreManager.getInstance().refreshScore();
                finish();
            }

            @Override
            public void onError(ShpException e) {
                hideProgressBar();
                showErrorDialog(e, null, getString(R.string.msg_fail3), false, false);
            }
        });
    }

    /**
     * Loads this device's own web category policies; the results arrive through onCategoriesLoaded
     * rather than onSuccess. Any status other than ALLOWED counts as blocked, and the counts are
     * passed to the strings as text.
     */
    public final void loadDeviceCategoryStatus() {
        showProgressBar();
        device.loadPolicies(new RouterApiBase.ListCallback() {
            @Override
            public void onSuccess() {
                // results are handled in onCategoriesLoaded
            }

            @Override
            public void onError(ShpException e) {
                if (isActivityDestroyed()) {
                    return;
                }
                // Error code 10006 ends the load quietly: the progress bar is hidden and no dialog
                // appears.
                if (e.errorCode == 10006) {
                    hideProgressBar();
                    return;
                }
                showErrorDialog(e, null, getString(R.string.category_status_failed), false, false);
            }

            @Override
            public void onCategoriesLoaded(List<WebCategory> categories) {
                hideProgressBar();
                allowedCategoryCount = 0;
                blockedCategoryCount = 0;
                for (WebCategory category : categories) {
                    boolean allowed = category.getStatus() == WebCategory.AccessStatus.ALLOWED;
                    if (allowed) {
                        allowedCategoryCount++;
                    } else {
                        blockedCategoryCount++;
                    }
                }
                blockedCatCountView.setTextColor(getResources().getColor(R.color.text_color_red));
                blockedCatCountView.setText(getResources().getString(R.string.blocked_count, Integer.toString(blockedCategoryCount)));
                allowedCatCountView.setText(getResources().getString(R.string.allowed_count_device_policies, Integer.toString(allowedCategoryCount)));
            }
        });
    }

    /**
     * Replaces the adapter on each load with one built over the device's current web time list.
     * onDelete and onActivityResult work through this adapter, so they rely on a load having
     * finished.
     */
    public final void loadTimeControlList() {
        showProgressBar();
        device.refreshWebTimes(new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                if (isActivityDestroyed()) {
                    return;
                }
                hideProgressBar();
                categories = device.getWebTimeList();
                categoryAdapter = new TimeControlAdapter(categories, getApplicationContext(), DeviceDetailsActivity.this);
                timeControlRecyclerView.setAdapter(categoryAdapter);
            }

            @Override
            public void onError(ShpException e) {
                if (isActivityDestroyed()) {
                    return;
                }
                showErrorDialog(e, null, getString(R.string.msg_fail2), false, false);
            }
        });
    }

    /**
     * Loads the assigned profile's categories, then updateCategoryCounts reads them from the
     * profile. It needs parentalControl to be non-null, and callers here reach it only for a
     * managed device with a profile.
     */
    public final void loadPcCategoryStatus() {
        showProgressBar();
        parentalControl.initCategories(new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                hideProgressBar();

                updateCategoryCounts();

            }

            @Override
            public void onError(ShpException e) {
                if (isActivityDestroyed()) {
                    return;
                }
                // Error code 10006 is handled quietly here too, as in loadDeviceCategoryStatus.
                if (e.errorCode == 10006) {
                    hideProgressBar();
                    return;
                }
                showErrorDialog(e, null, getString(R.string.category_status_failed), false, false);
            }
        });
    }

}
