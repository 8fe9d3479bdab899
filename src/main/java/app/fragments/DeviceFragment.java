/*
 * Shows a router's devices as a list grouped by when each was last seen, with blocked and excluded
 * devices in trailing groups, and drives the vulnerability-scan controls above it. The launch mode
 * decides the layout. The main-page mode, which is also the default when no arguments are given,
 * is the only case that registers receivers for scan-status and device-change broadcasts, and it
 * offers pull-to-refresh, a reload footer and scan start and stop. Other modes show a closable
 * list without section headers. Any arguments also limit the list to the device ids they carry.
 * Device data lives in the application's per-router DataCache: loadDevices, refreshDevices and the
 * receivers read it, and DeviceListAdapter.rebuildItems turns it into header and device rows. Each
 * device row can slide sideways to reveal block and edit menus, which are set up after layout by
 * bindSwipeMenu and HorizontalScrollRunnable.
 */
package app.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.activities.DeviceDetailsActivity;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.views.MHorizontalScrollView;

import app.notification.Device;
import app.notification.ChildProfile;
import app.notification.ParentalControlManager;
import app.notification.Router;
import app.notification.RouterApiBase;
import app.notification.RouterManager;
import app.notification.Subscription;
import app.notification.TrustedDeviceList;
import app.cache.DataCache;
import app.error.ShpException;
import app.device.util.AppPrefs;
import app.device.util.DeviceOnlineComparator;
import app.device.util.DeviceUtils2;
import app.device.util.Logger;
import app.device.util.ScoreManager;
import app.ui.base.BaseActivity;
import app.ui.dialog.DeviceCoachDialog;
import app.ui.dialog.DeviceNameDialog;
import app.vulnscan.ScanConfig;
import app.analytics.Analytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class DeviceFragment extends BaseFragment {

    /**
     * Internal scan states mapped from the scan_state extra; only whether two of them are equal
     * matters, not their values.
     */
    private static final int SCAN_COMPLETED = 0;
    private static final int SCAN_STOPPED = 1;
    private static final int SCAN_TIMEOUT = 2;
    private static final int SCAN_STARTED = 3;

    /**
     * Launch modes read from the launch_mode argument. A launch mode of 0 is treated like the main
     * page when a device row is tapped.
     */
    private static final int FROM_MAIN_PAGE = 1;
    private static final int FROM_NOTIFICATION = 2;

    public SwipeRefreshLayout swipeRefresh;
    public ListView deviceListView;
    public DeviceListAdapter adapter;

    public ScanStatusReceiver scanStatusReceiver;
    public DeviceInfoReceiver deviceInfoReceiver;

    /**
     * False until the first onResume that passes the registration check; only later resumes call
     * refreshDevices.
     */
    public boolean resumed = false;
    public int launchMode = FROM_MAIN_PAGE;
    public String routerId;
    /**
     * Most methods reassign this from RouterManager just before using it instead of relying on an
     * earlier lookup.
     */
    public Router router;
    public View topBanner;
    /**
     * Reused by every toStartOfDayMillis call, which overwrites its fields each time; its zone is
     * the default zone at fragment creation.
     */
    public Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

    /**
     * Device ids to show. rebuildItems replaces this with the device_ids argument list when there
     * is one, and loadDevices opens the device with the first id in notification mode.
     */
    public List<String> deviceIds = new ArrayList<>();

    public static DeviceFragment newInstance() {
        return new DeviceFragment();
    }


    /**
     * Adapter position of the row whose swipe menu last snapped; -1 means no row yet, and
     * scrollRowIntoView does nothing for it.
     */
    public int selectedPosition = -1;

    public View rootView;

    /**
     * Truncates an epoch-millisecond time to local midnight using the shared calendar;
     * rebuildItems subtracts two such values to count whole days.
     */
    public long toStartOfDayMillis(long timeMillis) {
        calendar.setTimeInMillis(timeMillis);
        // 15:42:10.500 becomes 00:00:00.000 of the same day, in the zone captured when the
        // fragment was created.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Fakes tap feedback on API 21 and later: a RippleDrawable background is put into the pressed
     * state and cleared 200 ms later by a Handler on the calling thread's looper. Any other
     * background is left alone.
     */
    public void flashRipple(View rippleView) {
        Drawable bg = rippleView.getBackground();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && bg instanceof RippleDrawable) {
            final RippleDrawable rd = (RippleDrawable) bg;
            rd.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    rd.setState(new int[]{});
                }
            }, 200);
        }
    }

    /**
     * Receives scan-status broadcasts in main-page mode. An error code is checked before the
     * state, so error 10006 or 10008 or 10004 returns the scan widget to idle and shows a dialog
     * without reading scan_state.
     */
    public class ScanStatusReceiver extends BroadcastReceiver {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {

            // Drops the event when there is no context or activity, when the fragment is gone, or
            // when isDeviceRegistered is false for the current routerId.
            if (context == null || getActivity() == null || isFragmentGone() || !DeviceUtils2.isDeviceRegistered(routerId)) {
                return;
            }
            String routerIdOfScan = intent.getStringExtra("router_id_extra");
            Logger.logInfo("current routerId:" + routerId + " & routerId of Scan completed: " + routerIdOfScan);
            // Broadcasts for another router are only logged, so a scan on one router never changes
            // this router's scan widget.
            if (routerIdOfScan != null && routerIdOfScan.equals(routerId)) {
                String state = intent.getStringExtra("scan_state");
                int currentState = SCAN_COMPLETED;
                int errorCode = intent.getIntExtra("error_code", -1);
                Logger.logInfo("current state is " + state);
                Logger.logInfo("Error code  is " + errorCode);
                // Error 10006 shows the no-internet message and 10008 or 10004 show the generic
                // failure message.
                if (errorCode == 10006) {
                    applyScanIdleUi();
                    ((BaseActivity) getActivity()).showDialog(null, getResources().getString(R.string.no_internet_connection), null);
                    return;
                }
                if (errorCode == 10008 || errorCode == 10004) {
                    applyScanIdleUi();
                    ((BaseActivity) getActivity()).showDialog(null, getResources().getString(R.string.msg_fail), null);
                    return;
                }
                // Any state not listed here keeps the SCAN_COMPLETED default.
                switch (state) {
                    case "STARTED":
                        currentState = SCAN_STARTED;
                        break;
                    case "STOPPED":
                        currentState = SCAN_STOPPED;
                        break;
                    case "TIMEOUT":
                        currentState = SCAN_TIMEOUT;
                        break;
                    case "COMPLETED":
                        currentState = SCAN_COMPLETED;
                        break;
                }

                // A completed, stopped or timed-out scan resets the scan UI; a completed one also
                // shows its result.
                if (currentState == SCAN_COMPLETED || currentState == SCAN_STOPPED || currentState == SCAN_TIMEOUT) {
                    applyScanIdleUi();
                    if (currentState == SCAN_COMPLETED) {
                        ((SHGApplication) getActivity().getApplication()).showVulnerabilityResult(routerId);
                    }
                } else if (currentState == SCAN_STARTED) {
                    // STARTED only switches the widget to running; the result is shown only for
                    // COMPLETED.
                    showScanProgress();
                }
            } else {
                Logger.logInfo("Scan status coming for different router");
            }
        }
    }

    /**
     * Pull-to-refresh resets this router's DataCache and then calls loadDevices, whose listener
     * later stops the spinner.
     */
    public final void setupRefresh() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                SHGApplication.getDataCache(routerId).reset();
                loadDevices();
            }
        });
    }

    /**
     * Shown when a scan is requested with no devices. Choosing refresh waits one second, then
     * resets the cache, shows the refresh spinner and reloads.
     */
    public final void showNoDevicesDialog() {
        ((BaseActivity) getActivity()).showDialog(getString(R.string.whoops), getString(R.string.scan_dialog_message_nodevices),
                getString(R.string.refresh), getString(R.string.cancel), false, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Handler mHandler = new Handler();
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                SHGApplication.getDataCache(routerId).reset();
                                swipeRefresh.setRefreshing(true);
                                loadDevices();
                            }
                        }, 1000);

                    }
                }, null);
    }

    /**
     * Rebuilds the rows whenever a device-info-changed broadcast arrives, as long as the fragment
     * is alive and the cache still holds a device list.
     */
    public class DeviceInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context != null && !isFragmentGone() && SHGApplication.getDataCache(routerId).deviceList != null) {
                adapter.rebuildItems(SHGApplication.getDataCache(routerId).deviceList);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Switches the scan widget to running. Any application-wide progress dialog is dismissed
     * first, then the ring spins indeterminately in place of the start icon and the top banner
     * appears. Dismissing a dialog whose window is already gone throws IllegalArgumentException,
     * which is only logged here.
     */
    public final void showScanProgress() {
        try {
            Dialog dialog = ((SHGApplication) getActivity().getApplication()).progressDialog;
            if(dialog != null && dialog.isShowing()){
                dialog.dismiss();
            }
        }catch (IllegalArgumentException ignored){
            Logger.logWarning("Dialog is not attached to window : "+ignored.getMessage());
        }
        progressBar.setIndeterminate(true);
        if (circularProgressLayout != null) {
            circularProgressLayout.setVisibility(View.VISIBLE);
        }
        if (scanStartIcon != null) {
            scanStartIcon.setVisibility(View.GONE);
        }
        if(topBanner!=null) {
            topBanner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the widget to idle before startScan, so the ring starts again from zero progress.
     */
    public final void restartScan() {
        if (isFragmentGone()) {
            return;
        }
        applyScanIdleUi();
        startScan();
    }

    /**
     * Opposite of showScanProgress. It dereferences every scan view and the banner without checks,
     * so bindScanViews and onCreateView must have bound them first.
     */
    public final void applyScanIdleUi() {
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);
        circularProgressLayout.setVisibility(View.GONE);
        scanStartIcon.setVisibility(View.VISIBLE);
        topBanner.setVisibility(View.GONE);
    }

    /**
     * Refreshes the router's scan status and, on success, asks the application to start the scan;
     * a failure shows the generic error dialog. The device list is reset and fetched again at the
     * same time, and the rows are rebuilt when that fetch succeeds.
     */
    public final void startScan() {
        if (isFragmentGone()) {
            return;
        }

        ((BaseActivity) getActivity()).showProgressBar();

        router.getScanStatus().refresh(new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                // These callbacks can arrive after the fragment has gone, when getActivity would
                // be null, so they return first.
                if (isFragmentGone()) {
                    return;
                }
                ((BaseActivity) getActivity()).hideProgressBar();
                ((SHGApplication) getActivity().getApplication()).startScan(routerId);
            }

            @Override
            public void onError(ShpException exception) {
                if (isFragmentGone()) {
                    return;
                }
                ((BaseActivity) getActivity()).hideProgressBar();
                ((BaseActivity) getActivity()).showDialog(null, getResources().getString(R.string.msg_fail), null);
            }
        });

        // Starts right after the status request, not after its callback, so both requests run at
        // the same time.
        SHGApplication.getDataCache(routerId).deviceList.reset();
        SHGApplication.getDataCache(routerId).deviceList.refreshDevices(new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                adapter.rebuildItems(SHGApplication.getDataCache(routerId).deviceList);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(ShpException exception) {

            }
        });
    }

    /**
     * Re-reads routerId from the hosting activity and rebuilds the rows from the cached device
     * list. In main-page mode it also restores the scan widget: the start icon when the plan has
     * vulnerability scan and the ring is hidden, and the running ring when the scan config reports
     * isReady.
     */
    public void refreshDevices() {
        if (isFragmentGone()) {
            return;
        }
        routerId = ((BaseActivity) getActivity()).routerId;
        DataCache dataCache = SHGApplication.getDataCache(routerId);
        router = RouterManager.getInstance().findRouter(routerId);
        Subscription subscription = router != null ? router.getSubscription() : null;
        // Without a cache, a router or a subscription there is nothing to bind, so the call does
        // nothing.
        if (dataCache == null || router == null || subscription == null)
            return;
        if (dataCache.deviceList != null) {
            adapter.rebuildItems(SHGApplication.getDataCache(routerId).deviceList);
            adapter.notifyDataSetChanged();
        }
        if (launchMode == FROM_MAIN_PAGE) {
            if (subscription.isVulScan()) {
                if(circularProgressLayout != null && circularProgressLayout.getVisibility() != View.VISIBLE) {
                    scanStartIcon = rootView.findViewById(R.id.scanStartIv);
                    scanStartIcon.setVisibility(View.VISIBLE);
                }
            }
            ScanConfig scanConfig = router.getVulnerabilityScan();
            if (subscription.isVulScan() && scanConfig.isReady()) {
                showScanProgress();
            }
        }
    }

    /**
     * True only for a non-null profile in the network-paused state; bindDeviceRow uses it to
     * choose the paused status icon.
     */
    public final boolean isStatusReady(ChildProfile status) {
        return status != null && status.isNetworkPausedState();
    }

    /**
     * Hands a DataCache listener to the hosting activity through setPendingCallback. Outside the
     * main page a blocking progress bar covers the wait.
     */
    public void loadDevices() {
        router = RouterManager.getInstance().findRouter(routerId);

        if (getActivity() == null)
            return;

        if(launchMode != FROM_MAIN_PAGE)
            ((BaseActivity) getActivity()).showProgressBar();

        ((BaseActivity) getActivity()).setPendingCallback(new DataCache.Listener() {

            @Override
            public void onResult(DataCache.ApiError error) {
                if (isFragmentGone()) {
                    return;
                }
                if(launchMode != FROM_MAIN_PAGE)
                    ((BaseActivity) getActivity()).hideProgressBar();
                // Either way the pull-to-refresh spinner stops. An error shows the
                // download-failure dialog, and success refreshes the score.
                if (error != null) {
                    swipeRefresh.setRefreshing(false);
                    ((BaseActivity) getActivity()).showErrorDialog(error.exception, null, getResources().getString(R.string.error_device_list_download), false, true);
                } else {
                    swipeRefresh.setRefreshing(false);
                    ScoreManager.getInstance().refreshScore();
                }
                // Non-main modes fill their list here because no receiver is registered for them.
                if (launchMode != FROM_MAIN_PAGE) {
                    refreshDevices();
                }

                // Non-main modes add no header rows, so a single item is exactly one device. In
                // notification mode that device's name dialog opens at once, looked up by the
                // first id in deviceIds.
                if (launchMode == FROM_NOTIFICATION && adapter.items.size() == 1) {
                    Device device = SHGApplication.getDataCache(routerId).deviceList.findDevice(deviceIds.get(0));
                    openDeviceDialog(device);
                }
            }
        });
    }

    /**
     * Scan widget views, bound only by bindScanViews during main-page setup.
     */
    public ProgressBar progressBar;
    public View circularProgressLayout;
    public View scanStartIcon;

    /**
     * Binds the scan widget. Tapping the running ring while the scan config reports isReady marks
     * the scan STOPPED, fetches the device list again and starts a new scan through restartScan.
     * Tapping the start icon asks for confirmation first.
     */
    public final void bindScanViews() {
        scanStartIcon = rootView.findViewById(R.id.scanStartIv);
        progressBar = (ProgressBar) rootView.findViewById(R.id.circularProgressbar);
        circularProgressLayout = rootView.findViewById(R.id.circularProgressbarRl);
        circularProgressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                router = RouterManager.getInstance().findRouter(((BaseActivity) getActivity()).routerId);
                ScanConfig scanConfig = router.getVulnerabilityScan();
                if (!scanConfig.isReady()) {
                    return;
                }
                scanConfig.setState("STOPPED");
                SHGApplication.getDataCache(routerId).deviceList.reset();
                SHGApplication.getDataCache(routerId).deviceList.refreshDevices(new RouterApiBase.Callback() {
                    @Override
                    public void onSuccess() {
                        adapter.rebuildItems(SHGApplication.getDataCache(routerId).deviceList);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(ShpException exception) {

                    }
                });
                restartScan();
            }
        });
        scanStartIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A scan needs devices, so a missing or empty list shows the no-devices dialog
                // instead.
                if (SHGApplication.getDataCache(routerId).deviceList == null ||
                        SHGApplication.getDataCache(routerId).deviceList.getDevices().isEmpty()) {
                    showNoDevicesDialog();
                    return;
                }
                ((BaseActivity) getActivity()).showDialog(getString(R.string.scan_dialog_title), getString(R.string.scan_dialog_message),
                        getString(R.string.start_scan), getString(R.string.cancel), false, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Progress is shown right away instead of waiting for the STARTED
                                // broadcast.
                                showScanProgress();
                                router.getVulnerabilityScan().start();
                            }
                        }, null);
            }
        });
    }

    /**
     * Creates each receiver once and registers both with LocalBroadcastManager. onDestroy
     * unregisters them when the launch mode is the main page.
     */
    public final void registerReceivers() {
        if (scanStatusReceiver == null) {
            scanStatusReceiver = new ScanStatusReceiver();
        }
        IntentFilter scanStatusFilter = new IntentFilter("com.zenrivio.shp.SCAN_STATUS");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(scanStatusReceiver, scanStatusFilter);
        if (deviceInfoReceiver == null) {
            deviceInfoReceiver = new DeviceInfoReceiver();
        }
        IntentFilter deviceInfoFilter = new IntentFilter("com.zenrivio.shp.DEVICE_INFO_CHANGED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(deviceInfoReceiver, deviceInfoFilter);
    }

    /**
     * Loaded once in onCreateView; bindDeviceRow sets it on the OS label so the code from
     * getOsIcon is drawn with this font.
     */
    public Typeface fontAwesome;
    /**
     * Bound to the main looper, so the delayed coach-mark task in refreshStatus runs on the UI
     * thread.
     */
    public Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With arguments, launchMode and routerId come from them, and a missing launch_mode reads
        // as 0. Without arguments the fragment is the main page and registers its receivers here,
        // before the view exists.
        Bundle bundle = getArguments();

        if (bundle != null) {

            launchMode = bundle.getInt("launch_mode");
            routerId = bundle.getString("routerId");
        } else {
            launchMode = FROM_MAIN_PAGE;
            registerReceivers();
        }

        rootView = inflater.inflate(R.layout.device_fragment, container, false);

        final RelativeLayout upArrowLayout = (RelativeLayout) rootView.findViewById(R.id.deviceViewUpArrowLayout);

        adapter = new DeviceListAdapter();

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.device_fragment_swipe_refresh_layout);
        homeText = (TextView) rootView.findViewById(R.id.homeTvDeviceFragment);
        upArrow = (ImageView) rootView.findViewById(R.id.upArrowIvDeviceFragment);
        deviceListView = (ListView) rootView.findViewById(R.id.device_fragment_list);
        topBanner = rootView.findViewById(R.id.topBannerRl);
        deviceListView.setAdapter(adapter);

        // Non-main modes show a close button that finishes the activity, hide the main header and
        // the arrow, turn off pull-to-refresh and start loading devices at once.
        if (launchMode != FROM_MAIN_PAGE) {

            rootView.findViewById(R.id.actionBar).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.devicesHeader).setVisibility(View.GONE);

            swipeRefresh.setEnabled(false);

            upArrowLayout.setVisibility(View.GONE);
            rootView.findViewById(R.id.device_list_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });

            topBanner.findViewById(R.id.filterView).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white_color));
            topBanner.findViewById(R.id.view_separator).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_separator));
            // Notification mode shows the banner with a prompt to identify the device. The
            // two-argument setTextAppearance is used below API 23 because the one-argument form
            // needs API 23.
            if (launchMode == FROM_NOTIFICATION) {
                topBanner.setVisibility(View.VISIBLE);
                TextView text = (TextView) rootView.findViewById(R.id.topBannerTv);
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                    text.setTextAppearance(getActivity(), R.style.InfoText_Regular);
                } else {
                    text.setTextAppearance(R.style.InfoText_Regular);
                }
                text.setText(R.string.banner_identify_device);
            }
            rootView.findViewById(R.id.leftIv).setVisibility(View.GONE);

            loadDevices();
        } else {
            // The main page wires the swipe-down arrow, pull-to-refresh, the scan widget and a
            // footer row that reloads the list.
            attachSwipeDownListener(upArrowLayout,0);
            setupRefresh();
            bindScanViews();
            View footer = inflater.inflate(R.layout.layout_device_list_footer, null);
            deviceListView.addFooterView(footer);
            // The footer resets the cache, shows the spinner, scrolls back to the top and reloads;
            // with no cache for the router the tap does nothing.
            footer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataCache dataCache = SHGApplication.getDataCache(routerId);
                    if (dataCache == null) {
                        return;
                    }
                    dataCache.reset();
                    swipeRefresh.setRefreshing(true);
                    deviceListView.smoothScrollToPosition(0);
                    loadDevices();
                }
            });
        }
        handler = new Handler(getActivity().getMainLooper());
        fontAwesome = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FontAwesome.otf");

        return rootView;
    }

    public DeviceCoachDialog coachMark;

    /**
     * Skips the coach mark when every other coach flag is already set (the vulnerability flag
     * counts only when the plan has vulnerability scan) and the blocked-device flag is set exactly
     * when some device is blocked. For example, with 2 blocked devices and that flag unset, the
     * mark still shows. It also needs the list header inside the given view and not all profiles
     * paused, and it is offset by that header's height.
     */
    public final void showCoachMark(View view) {

        router = RouterManager.getInstance().findRouter(((BaseActivity) getActivity()).routerId);

        if (((adapter.blockedCount < 1 && !AppPrefs.isBlockedDeviceCoach(getActivity())) || (adapter.blockedCount > 0 && AppPrefs.isBlockedDeviceCoach(getActivity())))
                && (AppPrefs.isDeviceBlockCoach(getActivity()) && AppPrefs.isDeviceProtectionCoach(getActivity()) && AppPrefs.isDeviceEditCoach(getActivity()) && AppPrefs.isDeviceScan(getActivity()) && (!router.getSubscription().isVulScan() || AppPrefs.isDeviceVulnerability(getActivity())))) {
            return;
        }
        if(view.findViewById(R.id.list_header_rl) == null){
            return;
        }
        if(SHGApplication.getDataCache(routerId).profileService.getAllProfilesPaused()){
            return;
        }

        coachMark = new DeviceCoachDialog(getActivity(), R.layout.device_coach_mark, routerId);
        coachMark.setOffset((view.findViewById(R.id.list_header_rl).getHeight()));
        coachMark.showAnchored(view);
    }

    public void dismissCoachMark() {
        if (coachMark != null) {
            coachMark.dismiss();
        }
    }

    // Shows the coach mark a second later if it was not shown yet and the devices tab is the current one.
    public void refreshStatus() {
        // Runs only before device setup is marked complete and when the list has rows. The delayed
        // task checks again that the fragment and activity are alive, because a second has passed.
        // It casts the activity to MainActivity, so this needs that host.
        if (!AppPrefs.isDeviceSetupComplete(getActivity()) && !adapter.isEmpty()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFragmentGone() && !getActivity().isFinishing()) {
                        // coachActive is set whenever any device is blocked, even if the devices
                        // tab is not current.
                        if (adapter.blockedCount > 0) {
                            DeviceCoachDialog.coachActive = true;
                        }
                        if (((MainActivity) getActivity()).currentFragment == ((MainActivity) getActivity()).deviceFragment) {
                            showCoachMark(rootView);
                        }
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only in main-page mode, the mode whose setup path registers the receivers.
        if (launchMode == FROM_MAIN_PAGE) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(scanStatusReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(deviceInfoReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // An unregistered router returns before resumed is set, so the next resume is again
        // treated as the first.
        if(!DeviceUtils2.isDeviceRegistered(routerId)){
            return;
        }
        if(resumed) {
            refreshDevices();
        }
        resumed = true;
    }

    /**
     * Turns the cached device list into header and device rows. Devices are sorted by
     * DeviceOnlineComparator and then grouped: excluded devices (when the plan supports exclusion)
     * and then blocked devices (when it supports blocking) are set apart first, and the rest are
     * grouped by whole days since they were last seen. Groups come out in the order today,
     * yesterday, last week, last 30 days, older, blocked and excluded; each has a header row only
     * in main-page mode, and an empty group is skipped.
     */
    public class DeviceListAdapter extends BaseAdapter {

        private final static int VIEW_TYPE_HEADER = 0;
        private final static int VIEW_TYPE_DEVICE = 1;

        /**
         * Rows in display order; a null device marks a header row.
         */
        public final ArrayList<DeviceItem> items = new ArrayList<>();
        /**
         * Count of blocked-group devices from the last rebuild, read by the coach-mark logic.
         */
        public int blockedCount = 0;

        public void rebuildItems(TrustedDeviceList devices) {

            // Returns when the fragment is not attached, because later steps read string
            // resources, which need an attached fragment.
            if(!isAdded()){
                return;
            }

            items.clear();

            ArrayList<DeviceItem> toBlockItems = new ArrayList<>();
            ArrayList<DeviceItem> todayItems = new ArrayList<>();
            ArrayList<DeviceItem> yesterdayItems = new ArrayList<>();
            ArrayList<DeviceItem> lastWeekItems = new ArrayList<>();
            ArrayList<DeviceItem> lastThirtyDaysItems = new ArrayList<>();
            ArrayList<DeviceItem> olderItems = new ArrayList<>();
            ArrayList<DeviceItem> excludedItems = new ArrayList<>();


            // Local midnight today; each device's last-seen midnight is subtracted from it.
            long startOfToday = toStartOfDayMillis(System.currentTimeMillis());


            if (getArguments() != null) {
                ArrayList<String> list = getArguments().getStringArrayList("device_ids");
                if (list != null) {
                    deviceIds = list;
                }
            }

            ParentalControlManager profileService = SHGApplication.getDataCache(routerId).profileService;
            List<Device> deviceList = devices.getDevices();

            // Outside the main page only the devices returned by getIncludedDevices are listed.
            if (launchMode != FROM_MAIN_PAGE)
                deviceList = devices.getIncludedDevices();

            // The sort comes first because groups only append, so each group keeps comparator
            // order.
            Collections.sort(deviceList, new DeviceOnlineComparator());

            for (Device device : deviceList) {

                // Whenever arguments exist, in any mode, only devices whose id is in deviceIds are
                // kept.
                if (getArguments() != null && !deviceIds.contains(device.getId()))
                    continue;

                // getLastSeen is in seconds, hence the factor of 1000. Example on a day with no
                // clock change: a device last seen yesterday at 23:59, with the time now 00:01,
                // gives two midnights 86 400 000 ms apart, so it lands in yesterday, not today.
                long dayDiff = startOfToday - toStartOfDayMillis(device.getLastSeen() * 1000L);

                // Profile that owns the device, or null. It stays on the row for the paused icon
                // and decides whether an old device is listed.
                ChildProfile status = profileService.findProfileForDevice(device);
                router = RouterManager.getInstance().findRouter(routerId);
                Subscription subscription = router.getSubscription();
                if(subscription.isDeviceExclusion()){
                    if (device.getExclusion() != Device.Exclusion.NOT_EXCLUDED) {
                        excludedItems.add(new DeviceItem(null, device, status, false, false));
                        continue;
                    }
                }
                if(subscription.isDeviceBlock()){
                    if (device.getBlocked() == 1) {
                        toBlockItems.add(new DeviceItem(null, device, status, false, true));
                        continue;
                    }
                }
                // dayDiff is whole days in milliseconds: under 1 day is today, under 2 is
                // yesterday, 2 to 6 days is last week and 7 to 29 days is the last 30 days. The
                // 30-day bound is a long because 30 times 86 400 000 is 2 592 000 000, which
                // exceeds Integer.MAX_VALUE; the smaller products fit in an int.
                if (dayDiff < 1 * 24 * 60 * 60 * 1000) {
                    todayItems.add(new DeviceItem(null, device, status, false, false));
                } else if (dayDiff < 2 * 24 * 60 * 60 * 1000) {
                    yesterdayItems.add(new DeviceItem(null, device, status, false, false));
                } else if (dayDiff < 7 * 24 * 60 * 60 * 1000) {
                    lastWeekItems.add(new DeviceItem(null, device, status, false, false));
                } else if (dayDiff < 30L * 24 * 60 * 60 * 1000) {
                    lastThirtyDaysItems.add(new DeviceItem(null, device, status, false, false));
                }else if(status != null){
                    olderItems.add(new DeviceItem(null, device, status, false, false));
                }
            }

            blockedCount = toBlockItems.size();

            if (todayItems.size() > 0) {
                // Only the today header passes isToday as true, and only the blocked header passes
                // isBlocked as true; bindHeader colours headers from these two flags.
                if (launchMode == FROM_MAIN_PAGE)
                    items.add(new DeviceItem(getResources().getString(R.string.device_list_today), null, null, true, false));
                items.addAll(todayItems);
            }

            if (yesterdayItems.size() > 0) {
                if (launchMode == FROM_MAIN_PAGE)
                    items.add(new DeviceItem(getResources().getString(R.string.device_list_yesterday), null, null, false, false));
                items.addAll(yesterdayItems);
            }
            if (lastWeekItems.size() > 0) {
                if (launchMode == FROM_MAIN_PAGE)
                    items.add(new DeviceItem(getResources().getString(R.string.device_list_last_week), null, null, false, false));
                items.addAll(lastWeekItems);
            }
            if (lastThirtyDaysItems.size() > 0) {
                if (launchMode == FROM_MAIN_PAGE)
                    items.add(new DeviceItem(getResources().getString(R.string.device_list_last_thirty_days), null, null, false, false));
                items.addAll(lastThirtyDaysItems);
            }
            if(olderItems.size() > 0) {
                if (launchMode == FROM_MAIN_PAGE)
                    items.add(new DeviceItem(getResources().getString(R.string.device_list_older), null, null, false, false));
                items.addAll(olderItems);
            }
            if (toBlockItems.size() > 0) {
                if (launchMode == FROM_MAIN_PAGE)
                    items.add(new DeviceItem(getResources().getString(R.string.device_list_blocked), null, null, false, true));
                items.addAll(toBlockItems);
            }

            if (excludedItems.size() > 0) {
                if (launchMode == FROM_MAIN_PAGE)
                    items.add(new DeviceItem(getResources().getString(R.string.device_list_excluded), null, null, false, false));
                items.addAll(excludedItems);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public int getViewTypeCount() {
            // Two row kinds let ListView recycle header views only into header rows and device
            // views only into device rows, which getView relies on when it reuses convertView.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).device == null ? VIEW_TYPE_HEADER : VIEW_TYPE_DEVICE;
        }

        @Override
        public Object getItem(int position) {
            // Returns null past the end, for example for a stale position captured by a click
            // listener after the list shrank.
            return position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * When a row's menu snaps to a new position, the row selected before is scrolled back to
         * its resting offset, and the new position is then remembered.
         */
        public MHorizontalScrollView.PageSnapListener scrollListener = new MHorizontalScrollView.PageSnapListener() {
            @Override
            public void onPageSnapped(final int currentPos) {
                if (selectedPosition != currentPos) {
                    scrollRowIntoView(selectedPosition);
                    selectedPosition = currentPos;
                }
            }
        };

        /**
         * Converts an adapter position to an index among the visible children and scrolls that row
         * back to the offset HorizontalScrollRunnable uses. That offset is the block width in
         * left-to-right layouts, or 0 when the plan has no device block, and the edit width plus
         * the boost width in right-to-left layouts. Rows off screen are skipped, and -1 gives a
         * negative index, for which getChildAt returns null.
         */
        public void scrollRowIntoView(int position) {
            int viewPos = position - (deviceListView.getFirstVisiblePosition() - deviceListView.getHeaderViewsCount());
            if (viewPos >= deviceListView.getChildCount()) {
                return;
            }
            View childView = deviceListView.getChildAt(viewPos);
            if (childView != null) {

                final View blockMenu = childView.findViewById(R.id.deviceListBlockMenu);
                final View editDevcMenu = childView.findViewById(R.id.deviceListEditMenu);
                final View boostMenu = childView.findViewById(R.id.deviceListBoostMenu);

                final HorizontalScrollView container = (HorizontalScrollView) childView.findViewById(R.id.scrollView);
                if (container == null)
                    return;

                int x = blockMenu.getWidth();

                router = RouterManager.getInstance().findRouter(routerId);
                Subscription subscription = router.getSubscription();
                if(subscription != null){
                    if(!subscription.isDeviceBlock()) {
                        x = 0;
                    }
                }

                int posX = 0;

                if (DeviceUtils2.isRightToLeft()) {
                    posX = editDevcMenu.getWidth() + boostMenu.getWidth();
                } else {
                    posX = x;
                }
                container.smoothScrollTo(posX, 0);
            }
        }

        /**
         * Fills a device row with its icon, names, OS glyph and status icons, plus a tap handler
         * and a deferred swipe-menu setup. Excluded devices show only a cross status icon. Other
         * devices get the vulnerable, parental-control, online-state and AV icons as the
         * subscription allows.
         */
        public final void bindDeviceRow(View view, final DeviceItem item, final int position) {
            final Device device = item.device;


            ImageView smallIc = (ImageView) view.findViewById(R.id.device_list_device_icon);
            smallIc.setImageResource(DeviceUtils2.smallIcons.get(device.getType()));
            TextView name = (TextView) view.findViewById(R.id.device_list_device_name);
            TextView manufactur = (TextView) view.findViewById(R.id.device_list_device_manufacturer);
            final ImageView status = (ImageView) view.findViewById(R.id.device_list_online_status);
            final ImageView pcStatus = (ImageView) view.findViewById(R.id.device_list_pc_status);
            final ImageView avStatus = (ImageView) view.findViewById(R.id.device_list_av_status);
            final ImageView vulnerable = (ImageView) view.findViewById(R.id.iv_vulnerable);
            View statusIcons = view.findViewById(R.id.device_list_device_container);

            name.setText(device.getDisplayName());
            manufactur.setText(device.getManufacturer());
            TextView osText = (TextView) view.findViewById(R.id.osIcon);
            String osIconCode = DeviceUtils2.getOsIcon(device.getOsVersion());
            osText.setTypeface(fontAwesome);
            osText.setText(osIconCode);

            statusIcons.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels;

            statusIcons.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is looked up again by position at tap time; a null item or a header
                    // row is ignored.
                    DeviceItem deviceItem = (DeviceItem) adapter.getItem(position);
                    flashRipple(v.findViewById(R.id.device_list_device_container));
                    if (deviceItem == null || deviceItem.device == null) {
                        return;
                    }
                    // The main page, or a launch mode of 0, opens the details screen. Other modes
                    // open the name dialog for the device captured when the row was bound.
                    if (launchMode == FROM_MAIN_PAGE || launchMode == 0) {
                        DeviceDetailsActivity.launch(getContext(), deviceItem.device.getId(), null, router.getRouterId());
                        Analytics.trackScreen("Device details", null, null, null, routerId);
                    } else {
                        openDeviceDialog(device);
                    }
                }
            });

            // The swipe-menu setup reads widths and heights of views in the row, so it is posted
            // to run after this bind.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bindSwipeMenu(view, position);
                }
            }, 10);


            if (device.getExclusion() != Device.Exclusion.NOT_EXCLUDED) {
                vulnerable.setVisibility(View.GONE);
                pcStatus.setVisibility(View.GONE);
                avStatus.setVisibility(View.GONE);
                status.setImageDrawable(getResources().getDrawable(R.drawable.icn_cross));
            } else {
                router = RouterManager.getInstance().findRouter(((BaseActivity) getActivity()).routerId);
                Subscription subscription = router.getSubscription();
                if (subscription != null && subscription.isVulScan() && device.isVulnerable()) {
                    vulnerable.setVisibility(View.VISIBLE);
                } else {
                    vulnerable.setVisibility(View.GONE);
                }
                if (subscription != null) {
                    if (subscription.isParentalControl()) {
                        pcStatus.setVisibility(item.deviceStatus != null ? View.VISIBLE : View.GONE);
                    }
                }

                status.setVisibility(View.VISIBLE);
                Drawable statusDrawable;
                // Status priority is blocked, then offline, then paused (a managed device whose
                // profile is network-paused), and otherwise online.
                if (device.getBlocked() == 1) {
                    statusDrawable = getResources().getDrawable(R.drawable.icn_device_status_blocked);
                } else if (device.getConnectivity() == Device.Connectivity.OFFLINE) {
                    statusDrawable = getResources().getDrawable(R.drawable.icn_device_status_ofline);
                } else if (SHGApplication.getDataCache(routerId).profileService.isDeviceManaged(device) && isStatusReady(item.deviceStatus)) {
                    statusDrawable = getResources().getDrawable(R.drawable.icn_status_paused);
                } else {
                    statusDrawable = getResources().getDrawable(R.drawable.icn_device_status_online);
                }
                status.setImageDrawable(statusDrawable);

                Drawable avIcon = null;
                // Only a missing or pending AV install shows an icon; any other status hides the
                // view and clears its drawable.
                switch (device.getAvStatus()) {
                    case AV_NOT_INSTALLED:
                    case AV_INSTALL_PENDING:
                        avStatus.setVisibility(View.VISIBLE);
                        avIcon = getResources().getDrawable(R.drawable.icn_av_status_not_installed);
                        break;
                    default:
                        avStatus.setVisibility(View.GONE);
                        break;
                }
                avStatus.setImageDrawable(avIcon);
                view.setEnabled(true);
            }
        }

        /**
         * Sets up a row's swipe menus after layout. It hides the reveal container and locks touch
         * outside the main page or for excluded devices. It sizes transparent click targets to the
         * block, edit and boost menus, always hides boost, and drops block when the plan lacks it.
         * Finally it configures the scroll view and posts HorizontalScrollRunnable to move the row
         * to its resting offset.
         */
        public final void bindSwipeMenu(View view, final int position) {

            if (isFragmentGone()) {
                return;
            }
            View revealBehindViewContainer = view.findViewById(R.id.revealBehindViewContainer);
            // Hidden until RevealRunnable shows it, after the row has been scrolled to its resting
            // offset.
            revealBehindViewContainer.setVisibility(View.INVISIBLE);

            final MHorizontalScrollView scrollView = (MHorizontalScrollView) view.findViewById(R.id.scrollView);

            scrollView.touchLocked = launchMode != FROM_MAIN_PAGE || items.get(position).device.getExclusion() != Device.Exclusion.NOT_EXCLUDED;
            view.findViewById(R.id.revealBehindViewContainer).getLayoutParams().height = scrollView.getHeight();

            View blockMenu = view.findViewById(R.id.deviceListBlockMenu);
            View editDevcMenu = view.findViewById(R.id.deviceListEditMenu);
            View boostMenu = view.findViewById(R.id.deviceListBoostMenu);

            View transparentBlock = view.findViewById(R.id.transparentViewForBlockMenu);
            View transparentEdit = view.findViewById(R.id.transparentViewForEditDevcMenu);
            View transparentBoost = view.findViewById(R.id.transparentViewForBoostMenu);

            TextView statusTv = (TextView) view.findViewById(R.id.deviceListBlockMenuTv);
            // The label follows the device's blocked value, while the toggle sends the opposite of
            // the row's isBlocked flag.
            statusTv.setText(getString(items.get(position).device.getBlocked() == 1 ? R.string.device_list_status_unblock : R.string.device_list_status_block));

            attachBlockToggle(transparentBlock, position);
            attachDeviceActionClick(transparentEdit, position);

            // The block width comes from an unconstrained measure taken after its label was set;
            // edit and boost use their widths from layout.
            blockMenu.measure(0, 0);
            int blockWidth = blockMenu.getMeasuredWidth();
            int editWidth = editDevcMenu.getWidth();
            int boostWidth = boostMenu.getWidth();
            transparentBlock.getLayoutParams().width = blockWidth;
            transparentEdit.getLayoutParams().width = editWidth;
            transparentBoost.getLayoutParams().width = boostWidth;
            LinearLayout.LayoutParams blockLayoutParams = (LinearLayout.LayoutParams) transparentBlock.getLayoutParams();
            blockLayoutParams.width = blockWidth;
            transparentBlock.setLayoutParams(blockLayoutParams);


            transparentBlock.setFocusableInTouchMode(false);
            boostMenu.setVisibility(View.GONE);
            transparentBoost.setVisibility(View.GONE);

            router = RouterManager.getInstance().findRouter(routerId);
            if (router != null) {
                Subscription subscription = router.getSubscription();
                if (subscription != null) {
                    if (!subscription.isDeviceBlock()) {
                        blockMenu.setVisibility(View.GONE);
                        transparentBlock.setVisibility(View.GONE);
                        // A zero block width also makes the resting offset 0 in left-to-right
                        // layouts.
                        blockWidth = 0;
                    }
                }
            }

            // In left-to-right layouts block is the left menu and boost the right one;
            // right-to-left layouts swap them.
            int leftWidth = blockWidth;
            int rightWidth = boostWidth;
            if (DeviceUtils2.isRightToLeft()) {
                leftWidth = boostWidth;
                rightWidth = blockWidth;
            }

            scrollView.setup(scrollListener, position, leftWidth, rightWidth, editWidth);
            scrollView.post(new HorizontalScrollRunnable(this, scrollView, editWidth, boostWidth, blockWidth, view));

        }

        /**
         * Sends the opposite of the row item's isBlocked flag, which only blocked-group rows carry
         * as true. For example, tapping a row in the blocked group calls setBlocked(device,
         * false). Success rebuilds the list and rechecks the coach mark; failure shows the generic
         * error.
         */
        public final void attachBlockToggle(View view, final int position) {

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isBlocked = !items.get(position).isBlocked;
                    ((BaseActivity) getActivity()).showProgressBar();
                    SHGApplication.getDataCache(routerId).deviceList.setBlocked(items.get(position).device, isBlocked, new RouterApiBase.Callback() {
                        @Override
                        public void onSuccess() {
                            if (isFragmentGone()) {
                                return;
                            }
                            ((BaseActivity) getActivity()).hideProgressBar();
                            refreshDevices();
                            refreshStatus();
                        }

                        @Override
                        public void onError(ShpException exception) {
                            if (isFragmentGone()) {
                                return;
                            }
                            ((BaseActivity) getActivity()).hideProgressBar();
                            ((BaseActivity) getActivity()).showErrorDialog(exception, null, getString(R.string.msg_fail), false, false);
                        }
                    });
                }
            });
        }

        public final void attachDeviceActionClick(View view, final int position) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDeviceDialog(items.get(position).device);
                }
            });
        }

        /**
         * The blocked colour takes precedence over today; every other header uses the app
         * background colour.
         */
        public final void bindHeader(View view, DeviceItem item) {
            TextView header = (TextView) view.findViewById(R.id.device_list_header);
            header.setText(item.title);
            header.setBackgroundResource(
                    item.isBlocked ?
                            R.color.clr_device_list_header_blocked :
                            (item.isToday ?
                                    R.color.clr_device_list_header_today :
                                    R.color.clr_app_background_end));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(getItemViewType(position) == VIEW_TYPE_HEADER ? R.layout.layout_device_list_row_header : R.layout.layout_device_list_row, parent, false);
            }

            // The container background is set only when the row's layout has that container: a
            // ripple on API 21 and later, plain white below.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
                    && view.findViewById(R.id.device_list_device_container) != null) {
                view.findViewById(R.id.device_list_device_container).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ripple));
            } else if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP
                    && view.findViewById(R.id.device_list_device_container) != null) {
                view.findViewById(R.id.device_list_device_container).setBackground(ContextCompat.getDrawable(getActivity(), android.R.color.white));
            }

            DeviceItem item = items.get(position);
            if (getItemViewType(position) == VIEW_TYPE_HEADER) {
                bindHeader(view, item);
            } else {
                bindDeviceRow(view, item, position);
            }
            return view;
        }

        /**
         * One list row: a header when device is null, using title, isToday and isBlocked, or a
         * device with its owning profile and the blocked flag read by the block toggle.
         */
        public class DeviceItem {
            public final String title;
            public final Device device;
            public final boolean isToday;
            public boolean isBlocked;
            public ChildProfile deviceStatus;

            public DeviceItem(String title, Device device, ChildProfile deviceStatus, boolean isToday, boolean isBlocked) {
                this.title = title;
                this.device = device;
                this.isToday = isToday;
                this.isBlocked = isBlocked;
                this.deviceStatus = deviceStatus;
            }

        }
    }

    /**
     * Opens the name dialog for the device, using the router of the hosting activity; dismissing
     * it calls refreshDevices to rebuild the rows from the cache.
     */
    public final void openDeviceDialog(Device device) {
        router = RouterManager.getInstance().findRouter(((BaseActivity) getActivity()).routerId);
        DeviceNameDialog deviceNameDialog = new DeviceNameDialog(getContext(), device, router.getRouterId());
        deviceNameDialog.show();
        deviceNameDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                refreshDevices();
            }
        });
    }

    /**
     * Header views bound in onCreateView in every mode and toggled by setHeaderVisible.
     */
    public TextView homeText;
    public ImageView upArrow;

    /**
     * INVISIBLE instead of GONE keeps the space these views take, so the layout around them does
     * not move.
     */
    public void setHeaderVisible(boolean visible) {

        int visibility = View.VISIBLE;
        if (!visible) {
            visibility = View.INVISIBLE;
        }
        homeText.setVisibility(visibility);
        upArrow.setVisibility(visibility);
    }

}
