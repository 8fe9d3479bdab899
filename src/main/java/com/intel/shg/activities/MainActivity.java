/*
 * Runs the home screen for a selected router: three full-screen panels (notifications on top, the
 * home card in the center, devices at the bottom) are stacked in one tall layout and brought into
 * view by animating that layout's Y position, while an end-side drawer swaps other fragments into
 * the center container. Heavy setup waits for the first pre-draw, when view sizes are known:
 * initFragments sizes the panels, setupDrawer builds the drawer toggle, and initSdk starts the
 * SDK. On SDK success the router's status either redirects to another activity or calls
 * refreshData and updateMenuVisibility, and refreshData's data-cache callback fills the fragments.
 * scrollOffset, baseOffset, currentFragment, selectedNavItem and currentRouter are shared by the
 * navigation, back-key and intent handlers. The panel fragments and container fields stay null
 * until initFragments has run.
 */
package com.intel.shg.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dlink.mcafee.defend.R;
import com.google.android.material.navigation.NavigationView;
import com.intel.shg.SHGApplication;

import app.analytics.Analytics;
import app.ui.base.BaseActivity;
import app.cache.DataCache;
import app.ui.dialog.HomeAwayPopupDialog;
import app.fragments.AboutFragment;
import app.fragments.CenterFragment;
import app.fragments.DeviceFragment;
import app.fragments.NetworkControlsFragment;
import app.fragments.NotificationFragment;
import app.fragments.ProfileListFragment;
import app.fragments.SettingsFragment;
import app.fragments.SupportFragment;
import app.fragments.VoiceSetupFragment;
import app.client.core.prefs.Preferences;
import app.device.util.AppPrefs;
import app.device.util.AppState;
import app.device.util.DeviceRepository;
import app.device.util.DeviceUtils2;
import app.device.util.Logger;
import app.device.util.SimpleTextWatcher;
import app.core2.SdkManager;
import app.error.ShpException;
import app.notification.Device;
import app.notification.Router;
import app.notification.RouterApiBase;
import app.notification.RouterManager;
import app.notification.Subscription;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity {

    /**
     * Drawer item currently marked selected; selectNavItem moves the mark, and the launch methods
     * compare against it so that tapping the selected item again only closes the drawer.
     */
    public View selectedNavItem;
    /**
     * Y offset stored each time the device panel is opened by navigateToPanel(2).
     */
    public int deviceListOffset;
    /**
     * Y offset of the main layout right after initFragments positions it on the home panel.
     */
    public int initialOffset;

    /**
     * Created with the no-argument constructor on the thread that builds the activity, so its
     * runnables (animations and the 300 ms panel updates) run on that thread's looper.
     */
    public final Handler handler = new Handler();
    /**
     * Only the most recently posted animation is tracked, so removeCallbacks can drop that one
     * before it starts but not earlier ones, and not an animator that is already running.
     */
    public Runnable pendingAnimation;

    public NavigationView navView;
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    public RelativeLayout mainLayout;
    public RelativeLayout topContainer, centerContainer, bottomContainer;
    public CacheRefreshReceiver cacheRefreshReceiver;

    /**
     * Set from launch extras in onCreate and read in fetchRouterStatus's success path to open the
     * notification panel once data has arrived.
     */
    public boolean openNotificationOnLoad;
    /**
     * Same as openNotificationOnLoad, but opens the device panel; the notification flag wins if
     * both are set.
     */
    public boolean openDeviceListOnLoad;
    public TextView userNameView;
    public TextView adminNameView;
    /**
     * Resolved from routerId in onCreate and again after SDK init, which may pick a different
     * router when routerId was null.
     */
    public Router currentRouter;

    /**
     * baseOffset is the main layout's top before it is stretched; scrollOffset is its current Y.
     * Negative values move the panels up, so the home panel sits at about minus one screen height.
     */
    public int baseOffset = 0, scrollOffset = baseOffset;

    // reference to the fragments
    public Fragment currentFragment;
    /**
     * Found by tag or created in initFragments; the three panel fragments are null until the first
     * pre-draw.
     */
    public CenterFragment centerFragment;
    public NotificationFragment notificationFragment;
    public DeviceFragment deviceFragment;
    /**
     * Set when the app detects it is offline (SDK init failing without internet, or error code
     * 10006 from the data cache); connectivityReceiver performs the reload and clears it.
     */
    public boolean needsReload;
    /**
     * Guards registerConnectivityReceiver against double registration and onDestroy against
     * unregistering a receiver that was never registered.
     */
    public boolean receiverRegistered;

    /**
     * Reloads data when a connectivity change arrives while the device reports online. It does
     * nothing unless an earlier offline failure set needsReload.
     */
    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //listen connectivity change only when internet is not available
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && AppState.isOnline(MainActivity.this)) {
                // The flag is cleared before refreshData, so further connectivity broadcasts do
                // not start a second reload for the same outage.
                if (needsReload) {
                    dismissDialog();
                    centerFragment.hideWifiWarning();
                    centerFragment.showLoader();
                    needsReload = false;
                    refreshData();
                }
            }
        }
    };

    /**
     * Registered with LocalBroadcastManager for "ACTION_CACHE_REFRESHED" once fetchRouterStatus
     * gets a usable result; every broadcast repaints the fragments from the cache.
     */
    public class CacheRefreshReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive while the activity is finishing or destroyed, and refreshViews
            // touches views and fragments, so those cases are dropped.
            if (context == null || isDestroyed() || isFinishing() || isActivityDestroyed())
                return;

            refreshViews();
        }
    }

    /**
     * Requests fresh router data and makes sure the connectivity receiver is listening, so a later
     * offline failure can trigger a reload.
     */
    public final void refreshData() {
        fetchRouterStatus();
        // register receiver.
        if (!receiverRegistered) {
            registerConnectivityReceiver();
        }
    }

    /**
     * Registers on the activity context for the system connectivity broadcast; onDestroy
     * unregisters it.
     */
    public final void registerConnectivityReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter);
        receiverRegistered = true;
    }

    /**
     * Chooses the panel to settle on from how far the layout has been dragged. With every panel
     * one screen tall (1800) and baseOffset 0, home sits at scrollOffset -1800, giving offset
     * 1800, which is at least 900 but under 2700, so it stays home. A drag to -600 gives 600 <
     * 900, which opens notifications. A drag to -2800 gives 2800, which opens devices.
     */
    public void snapToNearestPanel() {
        // cancel pending animations
        handler.removeCallbacks(pendingAnimation);

        int offset = -scrollOffset;

        if (offset < topContainer.getHeight() / 2) {
            navigateToPanel(1);
        } else if (offset < (3 * bottomContainer.getHeight() / 2)) {
            navigateToPanel(0);
        } else {
            navigateToPanel(2);
        }
    }

    /**
     * Reuses fragments already held by the fragment manager (looked up by tag) or creates all
     * three, then stretches the main layout to three screens and scrolls it to the center panel.
     * It must run after layout, since it reads view heights.
     */
    public final void initFragments() {
        if (isActivityDestroyed()) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        centerFragment = (CenterFragment) this.getSupportFragmentManager().findFragmentByTag("homeFragment");

        notificationFragment = (NotificationFragment) fragmentManager
                .findFragmentByTag("notificationFragment");

        deviceFragment = (DeviceFragment) fragmentManager.findFragmentByTag("deviceFragment");

        // Only the center fragment is checked, because the three fragments are always added
        // together in one transaction.
        if (centerFragment == null) {
            centerFragment = CenterFragment.newInstance();
            notificationFragment = NotificationFragment.newInstance();
            deviceFragment = DeviceFragment.newInstance();

            fragmentTransaction.add(R.id.centerContainer, centerFragment, "homeFragment");
            fragmentTransaction.add(R.id.topContainer, notificationFragment, "notificationFragment");
            fragmentTransaction.add(R.id.bottomContainer, deviceFragment, "deviceFragment");

            // Unlike commit, commitAllowingStateLoss does not throw if the activity state has
            // already been saved; the transaction may then be lost on restore.
            fragmentTransaction.commitAllowingStateLoss();
        }

        // Runs the add at once so the fragments are attached before later code calls their
        // methods.
        fragmentManager.executePendingTransactions();

        centerContainer = (RelativeLayout) findViewById(R.id.centerContainer);
        topContainer = (RelativeLayout) findViewById(R.id.topContainer);
        bottomContainer = (RelativeLayout) findViewById(R.id.bottomContainer);
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);

        // Read before the height changes below. Valid here because this runs from a pre-draw
        // callback, after the first layout pass.
        baseOffset = mainLayout.getTop();
        int screenHeight = mainLayout.getHeight();
        // Each container gets one screen of height and the parent three. For example, with a
        // screen height of 1800 the main layout becomes 5400 tall.
        mainLayout.getLayoutParams().height = 3 * screenHeight;
        topContainer.getLayoutParams().height = screenHeight;
        centerContainer.getLayoutParams().height = screenHeight;
        bottomContainer.getLayoutParams().height = screenHeight;

        mainLayout.invalidate();

        // Moves the layout up by one screen: with baseOffset 0 and a screen of 1800 the Y becomes
        // -1800. That is the value navigateToPanel(0) computes when the center container's top is
        // 1800.
        scrollOffset = -screenHeight + baseOffset;
        mainLayout.setY(scrollOffset);
        initialOffset = scrollOffset;

        // The home drawer item starts selected, matching centerFragment as the current fragment.
        selectedNavItem = findViewById(R.id.homeNavMenu);
        selectedNavItem.setSelected(true);
        currentFragment = centerFragment;
    }

    /**
     * Builds the drawer toggle. Besides the default behaviour, it slides the main content sideways
     * with the drawer and keeps the toggle icon in its closed state.
     */
    public final void setupDrawer() {

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                MainActivity.this.invalidateOptionsMenu();
                // Passing a slide offset of 0 to the base toggle keeps its indicator drawn as
                // closed even when the drawer is fully open.
                super.onDrawerSlide(drawerView, 0f);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The base toggle again receives 0 so the icon never animates; the content
                // translation below gives the motion instead.
                super.onDrawerSlide(drawerView, 0f);

                View content = drawerLayout.findViewById(R.id.mainLayout);

                boolean isRTL = DeviceUtils2.isRightToLeft();
                int width = drawerView.getWidth();
                // The drawer opens from the end side, so content moves away from it. With a drawer
                // 300 wide at slide 0.5, the content moves -150 in left-to-right layouts and +150
                // in right-to-left layouts.
                content.setTranslationX(slideOffset * (isRTL ? width : -width));
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                MainActivity.this.invalidateOptionsMenu();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Pushes the current cached data into the device, center and notification fragments and the
     * drawer header. It needs initFragments to have run and currentRouter to be set.
     */
    public final void refreshViews() {

        deviceFragment.refreshDevices();

        DeviceRepository deviceRepository =
                DeviceRepository.getInstance();

        centerFragment.reloadRouter();
        centerFragment.refreshIfOnline();
        userNameView.setText(currentRouter.getRouterName());
        notificationFragment.showNotifications(deviceRepository);
    }

    /**
     * Shows drawer entries allowed by the router's subscription. Entries are only ever made
     * visible here, never hidden again.
     */
    public final void updateMenuVisibility() {

        findViewById(R.id.coppaNavMenu).setVisibility(View.VISIBLE);
        // update drawer menu
        Subscription subscription = currentRouter.getSubscription();
        if (subscription.isParentalControl()) {
            findViewById(R.id.pcMenu).setVisibility(View.VISIBLE);
        }

        if (subscription.isInboundSecurity()) {
            findViewById(R.id.inboundSecurity).setVisibility(View.VISIBLE);
        }

        // One menu entry covers both voice-command flags.
        if (subscription.isVoiceCommand() || subscription.isVoiceGoogle()) {
            findViewById(R.id.alexa).setVisibility(View.VISIBLE);
        }

        if (subscription.isHomeAway()) {
            centerFragment.updateHaIcon(false);
        }
    }

    /**
     * Animate the main container to the given Y coordinate
     */
    public final void animateOffset(final int offset, final boolean animated) {
        pendingAnimation = new Runnable() {
            @Override
            public void run() {

                Animator animator = ObjectAnimator.ofFloat(mainLayout,
                        "y", offset);
                // 300 ms matches the postDelayed delays in navigateToPanel, so the panel content
                // changes land when the slide ends.
                animator.setDuration(animated ? 300 : 0);
                animator.start();
            }
        };
        handler.post(pendingAnimation);
    }

    /**
     * Does nothing when the router is not registered. Otherwise it moves the selected state to the
     * tapped drawer item and closes the end-side drawer.
     */
    public final void selectNavItem(View clickedItemView) {
        if (!DeviceUtils2.isDeviceRegistered(routerId)) {
            return;
        }

        if (selectedNavItem != null) {
            selectedNavItem.setSelected(false);
        }
        selectedNavItem = clickedItemView;
        selectedNavItem.setSelected(true);

        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.END);
        }
    }

    /**
     * Shows the progress bar while the rename request runs. On success it updates the drawer
     * header and sends a local broadcast of the notification-change action so that other listeners
     * reload. On failure it shows an error dialog.
     */
    public final void renameRouter(final String routerName) {
        showProgressBar();
        currentRouter.setRouterName(routerName, new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                userNameView.setText(routerName);
                // broadcast notification change
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));
                hideProgressBar();
            }

            @Override
            public void onError(ShpException error) {
                showErrorDialog(error, null, getString(R.string.msg_fail), false, false);
            }
        });
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED also closes an open drawer and blocks swipes. syncState then redraws
     * the toggle to match the drawer.
     */
    public final void setDrawerEnabled(boolean enabled) {
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED :
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerToggle.syncState();
    }

    /**
     * Swaps the center content to the fragment tagged by key. A fragment not yet created is built
     * for the six known keys and added to centerContainer over a hidden current fragment; an
     * existing one (including "homeFragment", the center fragment's tag) is simply shown. An
     * unknown key with no existing fragment hides the current one and leaves currentFragment null.
     */
    public final void showFragment(String key) {
        if (!DeviceUtils2.isDeviceRegistered(routerId)) {
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(key);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (fragment == null) {
            if(key.equals("AboutFragment")) {
                fragment = AboutFragment.newInstance();
            }else if(key.equals("SupportFragment")) {
                fragment = SupportFragment.newInstance();
            }else if(key.equals("ProfileListFragment")) {
                fragment = new ProfileListFragment();
            }else if(key.equals("Settings")) {
                fragment = SettingsFragment.newInstance();
            } else if(key.equals("nwControlFragment")) {
                fragment = NetworkControlsFragment.newInstance();
            } else if(key.equals("VoiceSetupFragment")) {
                fragment = VoiceSetupFragment.newInstance();
            }
            if (currentFragment != null) {
                transaction.hide(currentFragment);
            }
            if(fragment!=null) {
                transaction.add(R.id.centerContainer, fragment, key);
            }
        } else {
            transaction.hide(currentFragment);
            transaction.show(fragment);
        }

        transaction.commit();
        // The new current fragment is what the next call hides and what onBackPressed inspects.
        currentFragment = fragment;
    }

    /**
     * Switches the router's home-away mode. On success it hides the progress bar, resets the
     * device list's last refresh time, reloads the list, and sends the local "DEVICE_INFO_CHANGED"
     * broadcast once the reload succeeds. The icon update runs right away, without waiting for the
     * reload.
     */
    public final void setHomeAway(boolean status) {
        showProgressBar();
        (currentRouter.getHomeAwaySettings())
                .setHomeAwayMode(status, new RouterApiBase.Callback() {
                    @Override
                    public void onSuccess() {
                        hideProgressBar();
                        SHGApplication.getDataCache(routerId).deviceList.resetLastRefreshTime();
                        SHGApplication.getDataCache(routerId).deviceList.refreshDevices(new RouterApiBase.Callback() {
                            @Override
                            public void onSuccess() {
                                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("com.zenrivio.shp.DEVICE_INFO_CHANGED"));
                            }

                            @Override
                            public void onError(ShpException error) {

                            }
                        });
                        centerFragment.updateHaIcon(true);
                    }

                    @Override
                    public void onError(ShpException error) {
                        showErrorDialog(error, null, getString(R.string.msg_fail), false, false);
                    }
                });
    }

    /**
     * Marks the sign-out item, logs out through the base activity, and cancels every notification
     * this app has posted.
     */
    public void doSignOut(View clickedItemView) {

        selectNavItem(clickedItemView);
        logout();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * When home-away is on, it asks for confirmation before turning it off. When it is off and
     * some device is flagged home-away, it builds a dialog whose link opens that device list and
     * whose positive button turns the mode on. With no such devices it shows HomeAwayPopupDialog
     * instead.
     */
    public void haButtonClicked(View clicked) {
        if (!DeviceUtils2.isDeviceRegistered(routerId)) return;

        if (currentRouter.getHomeAwaySettings().isHomeAway()) {
            showDialog(getString(R.string.ha_turn_off_title),
                    getString(R.string.ha_turn_off_msg),
                    getString(R.string.turn_off),
                    getString(R.string.cancel),
                    true,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setHomeAway(false);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

        } else {
            AlertDialog dialog = null;
            if (hasHomeAwayDevices()) {
                dialog = (new AlertDialog.Builder(MainActivity.this)).create();
                View view = dialog.getLayoutInflater().inflate(R.layout.set_ha_dialog, null);
                final TextView deviceListLink = (TextView) view.findViewById(R.id.dialogDeviceListLinkTv);

                // The two-argument Html.fromHtml exists only from API 24; older versions use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    deviceListLink.setText(Html.fromHtml(getString(R.string.turn_on_ha_msg_launch_devicelist), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    deviceListLink.setText(Html.fromHtml(getString(R.string.turn_on_ha_msg_launch_devicelist)));
                }

                // Adds 40-pixel spacing on every side of the custom view.
                dialog.setView(view, 40, 40, 40, 40);

                dialog.setTitle(R.string.turn_on_ha);

                // The click listener needs a final reference, and dialog itself is reassigned in
                // the branches, so it cannot be captured directly.
                final AlertDialog dialogRef = dialog;
                deviceListLink.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Logger.logInfo("link clicked");

                        // The dialog is dismissed before starting the device-list activity, so it
                        // is gone when the user returns.
                        dialogRef.dismiss();
                        Intent intent = new Intent(MainActivity.this, HomeAwayDeviceListActivity.class);
                        intent.putExtra("routerId", routerId);
                        startActivity(intent);
                    }
                });


                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.turn_on),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setHomeAway(true);
                            }
                        });

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            } else {
                dialog = new HomeAwayPopupDialog(this, routerId);
            }
            dialog.show();

        }

    }

    /**
     * Slide the main container by the given amount
     */
    public void scrollBy(int dy) {
        scrollOffset += dy;
        animateOffset(scrollOffset, false);
    }

    /**
     * Slides to panel 0 (home), 1 (notifications) or 2 (devices). The target Y is the negative of
     * the container's top plus baseOffset; with panels at 0, 1800 and 3600 and baseOffset 0, the
     * targets are -1800, 0 and -3600. Any other number only cancels the pending animation.
     */
    public void navigateToPanel(int panelNo) {
        // cancel pending animations
        handler.removeCallbacks(pendingAnimation);

        switch (panelNo) {
            case 0: /* Home screen */ {
                scrollOffset = -centerContainer.getTop() + baseOffset;
                deviceFragment.dismissCoachMark();
                animateOffset(scrollOffset, true);

                // Waits the 300 ms slide before hiding the device header and notification hint and
                // showing the home card again.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        deviceFragment.setHeaderVisible(false);
                        notificationFragment.setHintVisible(false);
                        centerFragment.setCardVisible(true);
                    }
                }, 300);

                currentFragment = centerFragment;

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        centerFragment.reloadRouter();
                    }
                }, 300);

                // The drawer is usable only on the home panel; the other two panels lock it
                // closed.
                setDrawerEnabled(true);
                break;
            }
            case 1: /* Expand top panel to show notifications */ {
                scrollOffset = baseOffset;
                deviceFragment.dismissCoachMark();
                centerFragment.dismissPopup();

                animateOffset(scrollOffset, true);

                // After the slide ends, the card is hidden and the notifications are marked seen,
                // so they count as seen only once the panel is actually open.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notificationFragment.setHintVisible(true);
                        centerFragment.setCardVisible(false);
                        centerFragment.markNotificationsSeen();
                    }
                }, 300);

                currentFragment = notificationFragment;

                setDrawerEnabled(false);

                Analytics.trackScreen("Notification list", null, null, null, routerId);
                Analytics.trackEvent(this, "pull_notification_window", "Application", "Notification", "Pull notification window", new String[]{"Pull notification window"}, "Notification List", "Pull notification", routerId);
                break;
            }
            // The device header and status refresh are also delayed until the 300 ms slide
            // finishes.
            case 2: /* Expand bottom panel to show list of devices */ {
                scrollOffset = -bottomContainer.getTop() + baseOffset;
                deviceListOffset = scrollOffset;
                centerFragment.dismissPopup();

                animateOffset(scrollOffset, true);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        deviceFragment.setHeaderVisible(true);
                        deviceFragment.refreshStatus();
                        centerFragment.setCardVisible(false);
                    }
                }, 300);

                currentFragment = deviceFragment;

                setDrawerEnabled(false);

                Analytics.trackScreen("Device list", null, null, null, routerId);

                break;
            }
        }
    }

    /**
     * Tapping the item that is already selected only closes the drawer. Otherwise the fragment is
     * shown first and then the item selected; both steps return early when the router is not
     * registered.
     */
    public void launchAboutTheApp(View aboutMenuItem) {
        if(selectedNavItem == aboutMenuItem) {
            drawerLayout.closeDrawer(Gravity.END);
            return;
        }
        showFragment("AboutFragment");
        selectNavItem(aboutMenuItem);
    }

    public void launchAlexaSetupScreen(View setupAlexaMenuItem) {

        if(selectedNavItem == setupAlexaMenuItem) {
            drawerLayout.closeDrawer(Gravity.END);
            return;
        }
        showFragment("VoiceSetupFragment");
        selectNavItem(setupAlexaMenuItem);
    }

    /**
     * Opens the privacy notice in its own activity with the accept button hidden. The drawer
     * selection is left unchanged.
     */
    public void launchCOPPANotice(View coppaMenuItem) {
        Intent studentPrivacyIntent = new Intent(MainActivity.this, CoppaPrivacyActivity.class);
        studentPrivacyIntent.putExtra("routerId", routerId);
        studentPrivacyIntent.putExtra("without_accept_btn",true);
        startActivity(studentPrivacyIntent);
        drawerLayout.closeDrawer(Gravity.END);
    }

    /**
     * Only opens when a router name exists. The soft keyboard is forced open, and the rename
     * button starts disabled. onTextChanged enables it, and afterTextChanged disables it again
     * when the trimmed text is empty. As a result, typing only spaces leaves it disabled, while
     * any non-blank edit enables it.
     */
    public void launchEditRouterConfirmationDialog(View view) {
        if (currentRouter != null && currentRouter.getRouterName() != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_rename_router, null);
            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard state, so the toggles in both button handlers
            // close it again.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            final EditText newNameField = dialogView.findViewById(R.id.router_new_name);
            newNameField.setText(currentRouter.getRouterName());
            // Places the cursor after the existing name.
            newNameField.setSelection(currentRouter.getRouterName().length());
            final Button renameButton = dialogView.findViewById(R.id.btn_rename);
            ImageView backButton = dialogView.findViewById(R.id.back_Btn);
            renameButton.setEnabled(false);
            newNameField.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    renameButton.setEnabled(true);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String newLocationName = newNameField.getText().toString().trim();
                    if (TextUtils.isEmpty(newLocationName)) {
                        renameButton.setEnabled(false);
                    }
                }
            });
            builder.setView(dialogView);
            final AlertDialog dialog = builder.create();
            dialog.show();

            renameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String renameRouterName = newNameField.getText().toString().trim();
                    // The dialog is dismissed before the request starts, so the progress bar from
                    // renameRouter is not hidden behind it.
                    dialog.dismiss();
                    renameRouter(renameRouterName);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
            });
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
            });
        }
    }

    public void launchHomeScreen(View homeMenuItem) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Window.setStatusBarColor exists only from API 21.
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.clr_status_bar_start));
        }
        showFragment("homeFragment");
        selectNavItem(homeMenuItem);
    }

    /**
     * Opens the same terms page as launchPrivacyNotice; only the analytics event differs.
     */
    public void launchLicenseAgreement(View licenceMenuItem) {
        DeviceUtils2.openTermsOfService(this);
        drawerLayout.closeDrawer(Gravity.END);
        Analytics.trackEvent(getApplicationContext(), "license_agreement", "Application", null, "License agreement", null, "Help", "Menu", routerId);
    }

    public void launchNetworkControl(View networkControlMenuItem) {
        if(selectedNavItem == networkControlMenuItem) {
            drawerLayout.closeDrawer(Gravity.END);
            return;
        }
        showFragment("nwControlFragment");
        selectNavItem(networkControlMenuItem);
    }

    public void launchParentalControl(View parentalControlMenuItem) {
        if(selectedNavItem == parentalControlMenuItem) {
            drawerLayout.closeDrawer(Gravity.END);
            return;
        }

        // Without any profile, the add-child flow opens first with request code 1000;
        // onActivityResult shows the profile list after it succeeds.
        if(SHGApplication.getDataCache(routerId).profileService.getProfiles().isEmpty()) {
            Intent addKidIntent = new Intent(this, AddKidActivity.class);
            addKidIntent.putExtra("routerId", routerId);
            startActivityForResult(addKidIntent, 1000);
        } else {
            showFragment("ProfileListFragment");
        }

        selectNavItem(parentalControlMenuItem);
    }

    public void launchPrivacyNotice(View privacyMenuItem) {
        DeviceUtils2.openTermsOfService(this);
        drawerLayout.closeDrawer(Gravity.END);
        Analytics.trackEvent(getApplicationContext(), "privacy_notice", "Application", null, "Privacy notice", null, "Help", "Menu", routerId);
    }

    public void launchRouterSwitch(View switchRouterMenuItem) {
        Intent routerSwitchIntent = new Intent(MainActivity.this, RouterSwitchActivity.class);
        routerSwitchIntent.putExtra("routerId", routerId);
        startActivity(routerSwitchIntent);
        drawerLayout.closeDrawer(Gravity.END);
    }

    public void launchSetting(View settingMenuItem) {
        if(selectedNavItem == settingMenuItem) {
            drawerLayout.closeDrawer(Gravity.END);
            return;
        }
        showFragment("Settings");
        selectNavItem(settingMenuItem);
    }


    public void launchSupportFAQ(View supportMenuItem) {
        if (selectedNavItem == supportMenuItem) {
            drawerLayout.closeDrawer(Gravity.END);
            return;
        }
        showFragment("SupportFragment");
        selectNavItem(supportMenuItem);
    }

    /**
     * For request 1000, a successful result shows the profile list at the next pre-draw, once the
     * activity's views are ready again. Any other result moves only the drawer selection back to
     * the home item, without changing the fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (isActivityDestroyed()) {
            return;
        }

        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                findViewById(R.id.mainLayout).getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removing the listener makes it run once, not on every frame.
                        findViewById(R.id.mainLayout).getViewTreeObserver().removeOnPreDrawListener(this); // you dont need more draw request
                        showFragment("ProfileListFragment");
                        return true;
                    }
                });
            } else {
                selectNavItem(navView.findViewById(R.id.homeNavMenu));
            }
        }
    }

    public void onBackKeyPressed(View view) {
        onBackPressed();
    }

    /**
     * Back first closes an open drawer. On the home fragment it falls through to the default
     * behaviour, from the notification or device panel it slides home, and from any drawer
     * fragment it shows home again.
     */
    @Override
    public void onBackPressed() {

        // Looked up here as well so the drawer is found even if back arrives before setupDrawer
        // has run.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else if (currentFragment instanceof CenterFragment) {
            super.onBackPressed();
        } else if (currentFragment instanceof DeviceFragment
                || currentFragment instanceof NotificationFragment) {
            navigateToPanel(0);
        } else {
            launchHomeScreen(findViewById(R.id.homeNavMenu));
        }
    }

    /**
     * Stores the active router's user ID as the last user and shows it in the drawer header, reads
     * launch extras into flags, and falls back to the stored router ID when the base activity has
     * none. Everything that needs measured views waits for the first pre-draw.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        navView = (NavigationView) findViewById(R.id.nav_view);
        adminNameView = (TextView) navView.findViewById(R.id.adminNameTv);

        //save admin_name for further use
        String adminName = RouterManager.getInstance().getActiveRouter().getUserId();

        Logger.logInfo("MainActivity getAdminName" + adminName);

        if (adminName != null) {
            AppPrefs.setLastUser(this, adminName);
        }
        adminNameView.setText(AppPrefs.getLastUser(this));

        userNameView = navView.findViewById(R.id.nav_head_user);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            if (extras.containsKey("notification_intent")) {
                openNotificationOnLoad = true;

                Analytics.trackScreen("Notification list", null, null, null, routerId);
            } else if (extras.containsKey("device_list_intent")) {
                openDeviceListOnLoad = true;
            } else if (extras.containsKey("voice_fragment")) {
                // At this point no fragment is current, so showFragment has nothing to hide.
                showFragment("VoiceSetupFragment");
            }
        }

        Logger.logInfo("routerId in onCreate" + routerId);
        // routerId may still be null after this; initSdk then picks the first known router and
        // stores its ID.
        if (routerId == null) {
            Preferences preferences = Preferences.getInstance(SHGApplication.appContext);
            routerId = preferences.getString("selected_router_id", null);

        }
        currentRouter = RouterManager.getInstance().findRouter(
                routerId);

        // The listener removes itself, so initialization runs exactly once, after the first layout
        // provides real heights.
        findViewById(R.id.mainLayout).getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                findViewById(R.id.mainLayout).getViewTreeObserver().removeOnPreDrawListener(this); // you dont need more draw request

                DeviceUtils2.updateLayoutDirection(MainActivity.this);

                // prepare the fragments
                initFragments();

                // prepare the drawer
                setupDrawer();

                initSdk();
                return true;
            }
        });
    }

    /**
     * Unregisters the connectivity receiver only if it was registered, drops the last queued
     * animation, and removes the cache-refresh receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (connectivityReceiver != null && receiverRegistered) {
            unregisterReceiver(connectivityReceiver);
            receiverRegistered = false;
        }

        if (handler != null && pendingAnimation != null)
            handler.removeCallbacks(pendingAnimation);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheRefreshReceiver);
    }

    /**
     * Reuses the running activity for new launches. A "routerId" extra updates the drawer header
     * name. Notification or device-list extras bring a panel into view and return early if the
     * panel fragments do not exist yet. "show_security_card" refreshes the home card on the next
     * data-cache result, and "voice_fragment" opens voice setup.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();

        Logger.logDebug("onNewIntent() is called");
        if (extras != null) {

            if (extras.containsKey("routerId")) {
                Router router = RouterManager.getInstance().findRouter(
                        extras.getString("routerId"));
                showProgressBar();
                userNameView.setText(router.getRouterName());
                hideProgressBar();
            }

            if (extras.containsKey("notification_intent")
                    || extras.containsKey("device_list_intent")) {

                if (notificationFragment == null || deviceFragment == null) {
                    return;
                }

                // If a drawer fragment covers the center container, the home fragment comes back
                // first so the panel slide is visible.
                if (currentFragment != centerFragment && currentFragment != deviceFragment && currentFragment != notificationFragment) {
                    launchHomeScreen(findViewById(R.id.homeNavMenu));
                }
                if (extras.containsKey("notification_intent")) {
                    notificationFragment.showNotifications(DeviceRepository
                            .getInstance());
                    Analytics.trackScreen("Notification list", null, null, null, routerId);
                    navigateToPanel(1);
                } else {
                    if (!extras.containsKey("device_list_intent")) {
                        return;
                    }
                    navigateToPanel(2);
                }
            } else if (extras.containsKey("show_security_card")) {
                setPendingCallback(new DataCache.Listener() {
                    @Override
                    public void onResult(DataCache.ApiError error) {
                        centerFragment.refreshIfOnline();
                    }
                });

            } else if (extras.containsKey("voice_fragment")) {
                showFragment("VoiceSetupFragment");
            }
        }
    }

    /**
     * Refreshes the home card when the activity returns from the stopped state, but only for a
     * registered router.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if (DeviceUtils2.isDeviceRegistered(routerId)) {
            centerFragment.refreshIfOnline();
        }
    }

    /**
     * Asks for confirmation before starting the add-router flow.
     */
    public void showAddRouterConfirmationDialog(View view) {

        showDialog(null,
                getString(R.string.confirmation_text),
                getString(R.string.ok),
                getString(R.string.cancel),
                false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startRouterAdd();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

    }

    /**
     * Opens the add-router flow and closes the drawer.
     */
    public final void startRouterAdd() {
        Intent addRouterIntent = new Intent(MainActivity.this,
                RouterAddActivity.class);
        startActivity(addRouterIntent);
        drawerLayout.closeDrawer(Gravity.END);
    }

    /**
     * Hands setPendingCallback a listener for the next data-cache result. The listener hides the
     * progress bar and repaints the views. An error shows a dialog, and code 10006 also marks the
     * app offline so that connectivityReceiver retries. On success it opens any panel requested at
     * launch and lets the application handle a launch URL.
     */
    public final void fetchRouterStatus() {

        setPendingCallback(new DataCache.Listener()
        {
            @Override
            public void onResult(DataCache.ApiError error)
            {
                if (isActivityDestroyed())
                    return;

                hideProgressBar();
                refreshViews();
                if (error != null && error.exception != null) {
                    showErrorDialog(error.exception, null,
                            getResources().getString(R.string.error_information_download), false, true);
                    if (error.exception.errorCode == 10006) {
                        needsReload = true;
                        centerFragment.showOfflineState();
                    }
                }
                else {

                    // open the notification or device list if the activity was started for it
                    if (openNotificationOnLoad) {
                        centerFragment.hideLoader();
                        navigateToPanel(1);
                    } else if (openDeviceListOnLoad) {
                        navigateToPanel(2);
                    }
                    ((SHGApplication) getApplication()).handleLaunchFromURL(MainActivity.this);
                }

                // Stops before registering the cache receiver when the error has no exception or
                // the session has expired.
                if (error != null && (error.exception == null || isSessionExpired(error.exception.errorCode))) {
                    return;
                }
                // register receiver for cache refreshes
                if (cacheRefreshReceiver == null) {
                    cacheRefreshReceiver = new CacheRefreshReceiver();
                    LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(cacheRefreshReceiver, new IntentFilter("ACTION_CACHE_REFRESHED"));
                }
            }
        });
    }

    /**
     * Returns true as soon as one cached device is flagged home-away; an empty list gives false.
     */
    public final boolean hasHomeAwayDevices() {
        boolean flag = false;

        List<Device> deviceList = SHGApplication.getDataCache(routerId).deviceList.getDevices();

        for (Device device : deviceList) {
            if (device.isHomeAway()) {
                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * Starts the SDK with locale "en-us" and the stored country. On success it registers for push
     * messages, picks and stores the first router when none is selected, and routes by the
     * router's status. On failure it offers retry or exit when offline; otherwise it shows an
     * error dialog.
     */
    public final void initSdk() {

        Map<String, String> dictionaryData = new HashMap<>();
        dictionaryData.put("locale", "en-us");
        dictionaryData.put("country", AppPrefs.getCountry(this));
        Logger.logInfo("calling init, routerId: " + routerId);

        SdkManager.initialize(getApplicationContext(), "1408", dictionaryData, null, new SdkManager.InitCallback() {
            @Override
            public void onSuccess() {

                SdkManager.registerFcm(null);
                if (routerId == null) {
                    routerId = RouterManager.getInstance().routers.get(0).getRouterId();
                    Preferences preferences = Preferences.getInstance(MainActivity.this);
                    preferences.putString("selected_router_id", routerId);
                }
                currentRouter = RouterManager.getInstance().findRouter(routerId);
                Analytics.trackScreen("Home screen", null, null, routerId);

                Logger.logInfo("shpRouterContext " + currentRouter.getShpStatus());

                // A status of "OFF" or "on_in_progress" opens an activity that replaces the whole
                // task; any other status loads data and builds the menu here.
                if ("OFF".equals(currentRouter.getShpStatus())) {
                    Intent intent = new Intent(MainActivity.this, TurnOnSHPServicesActivity.class);
                    intent.putExtra("routerId", routerId);
                    // CLEAR_TASK together with NEW_TASK clears the existing task, so back cannot
                    // return to this activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else if ("on_in_progress".equals(currentRouter.getShpStatus())) {
                    Intent intent = new Intent(MainActivity.this, TurnOnSHPWaitingActivity.class);
                    intent.putExtra("routerId", routerId);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    refreshData();
                    updateMenuVisibility();
                }
            }

            @Override
            public void onFailure(final ShpException exception) {

                Analytics.trackScreen("Home screen", null, null, routerId);
                // check for internet connectivity.
                if (!AppState.isOnline(getApplicationContext())) {
                    showDialog(null,
                            getString(R.string.no_internet_connection),
                            getString(R.string.retry),
                            getString(R.string.okay), false,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    // Retry simply runs the whole SDK initialization again.
                                    initSdk();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                    // set flag for reload after gaining internet
                    needsReload = true;
                    if (centerFragment.isAdded())
                        centerFragment.showOfflineState();
                } else {
                    // any other error condition
                    Logger.logWarning("error " + exception.errorMessage + "  "
                            + exception.errorCode);

                    showErrorDialog(exception, null,
                            getString(R.string.error_shp_status_fetch), true, false);
                }
            }
        });
    }

    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.END);
    }

    public boolean getOpenNotificationOnLoad() {
        return openNotificationOnLoad;
    }
}
