/*
 * Drives the device screens under Robolectric against a fresh test cloud, asserting both what each
 * screen shows and the device records the cloud holds afterwards. Each test first calls signIn
 * with the router features it needs. signIn subscribes those features on router R1000001, signs
 * in, and loads the router and its devices into SHGApplication's data cache, which the screens
 * read. details builds a device's details screen and waits for its later loads. press, tap, names
 * and row work dialogs and lists after idling the main looper. device reads the cloud's own copy
 * of a device to show what the app saved.
 */
package com.intel.shg.activities;

import static cloud.TestCloud.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;

import app.cache.DataCache;
import app.client.core.prefs.Preferences;
import app.device.util.ScoreManager;
import app.error.ShpException;
import app.notification.Device;
import app.notification.NotificationAction;
import app.notification.RouterApiBase;
import app.notification.RouterManager;
import app.ui.dialog.DeviceNameDialog;
import cloud.AppCloud;
import cloud.CloudStandIn;
import cloud.TestCloud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The device screens against the cloud stand-in, with the features each test subscribes. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {

    private CloudStandIn cloud;
    private SHGApplication app;
    /**
     * Set by signIn and used by every helper, so a test must call signIn before any of them.
     */
    private String routerId;

    @Before
    public void setUp() throws Exception {
        cloud = TestCloud.start();
        app = (SHGApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** Subscribes the features, signs in and loads what the main screen loads before these screens. */
    private void signIn(String... features) throws Exception {
        for (String feature : features) {
            // Subscriptions are made before signing in, so they are part of the router the app
            // loads first.
            AppCloud.of(cloud).subscribe("R1000001", feature);
        }
        // The returned id keys both the data cache and the cloud's router record used by device.
        routerId = TestCloud.signIn(app, cloud);
        final AtomicBoolean loaded = new AtomicBoolean();
        // The devices are fetched only after the router has loaded, by chaining reload from
        // onSuccess; a load error fails the test.
        ScoreManager.getInstance().loadRouter(routerId, new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                reload(loaded);
            }

            @Override
            public void onError(ShpException e) {
                throw new AssertionError(e);
            }
        });
        // Only reload's listener sets the flag, so this waits until the devices are in the cache.
        waitFor(loaded::get);
    }

    /** The devices fetched again, as a pull to refresh does. */
    private void reload(final AtomicBoolean loaded) {
        SHGApplication.getDataCache(routerId).requestData(new DataCache.Listener() {
            @Override
            public void onResult(DataCache.ApiError error) {
                // A fetch error fails the test; success sets the flag that signIn and
                // renameShowsTheNewNameAfterTheNextFetch wait on.
                assertNull(error);
                loaded.set(true);
            }
        });
    }

    private JSONObject device(String id) throws Exception {
        // Reads the cloud's record rather than the app's cache. A null result means the cloud has
        // no device with that id, which forgottenDeviceLeavesTheCloudAndTheList relies on.
        JSONArray devices = AppCloud.of(cloud).router(routerId).getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (id.equals(devices.getJSONObject(i).getString("id"))) {
                return devices.getJSONObject(i);
            }
        }
        return null;
    }

    private ActivityController<DeviceDetailsActivity> details(String deviceId) throws Exception {
        ActivityController<DeviceDetailsActivity> controller = Robolectric.buildActivity(DeviceDetailsActivity.class,
                new Intent().putExtra("routerId", routerId).putExtra("DEVICE_DETAILS_EXTRA_ID", deviceId)).setup();
        DeviceDetailsActivity details = controller.get();
        // the device's time blocks and web categories load after the device is shown
        waitFor(() -> details.categoryAdapter != null && !details.progressBar.isShowing());
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void press(Activity activity, int button) {
        // Works only for dialogs a screen shows through BaseActivity's alertDialog field;
        // asserting that it is showing fails early instead of clicking a button that is not on
        // screen.
        androidx.appcompat.app.AlertDialog dialog = ((app.ui.base.BaseActivity) activity).alertDialog;
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Idling runs the work the click posted, such as starting a request; the answer may still
        // come later, so callers wait after press.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent started(Activity from, Class<?> type) {
        // Unlike AccountScreensTest's started, this does not wait: the activity must already be
        // queued, and the intent taken is removed from the queue.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " not started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The device names a list shows, top to bottom. */
    private static List<String> names(ViewGroup list, int nameId) {
        // Idling first lets pending adapter updates reach the views; only attached children are
        // read, so rows a list has not laid out are missing.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(nameId)).getText().toString());
        }
        return names;
    }

    private static View row(ViewGroup list, int nameId, String name) {
        // A name that is not shown makes indexOf return -1, and getChildAt(-1) returns null, so
        // the caller's next call on the row fails.
        return list.getChildAt(names(list, nameId).indexOf(name));
    }

    /** A tap as a list's item touch listener sees it. */
    private static void tap(RecyclerView list, View child) {
        long now = android.os.SystemClock.uptimeMillis();
        // getX and getY give the child's position inside the list, so these are list coordinates
        // of its centre; a row at y 120 with height 60 is tapped at y 150.
        float x = child.getX() + child.getWidth() / 2f;
        float y = child.getY() + child.getHeight() / 2f;
        // A down and an up at the same point 50 ms apart make a tap; performClick on the row would
        // not reach a listener that watches touches.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void renameShowsTheNewNameAfterTheNextFetch() throws Exception {
        signIn();
        ActivityController<DeviceDetailsActivity> controller = details("D1");
        DeviceDetailsActivity details = controller.get();
        assertEquals("Alex's laptop", text(details, R.id.device_details_title));

        details.findViewById(R.id.device_details_edit).performClick();
        DeviceNameDialog dialog = (DeviceNameDialog) ShadowDialog.getLatestDialog();
        // The name is typed first; the type picker then opens as a second dialog whose list is
        // tapped, not clicked.
        dialog.deviceNameEdit.setText("Study desktop");
        dialog.chooseDeviceView.performClick();
        RecyclerView types = ShadowDialog.getLatestDialog().findViewById(R.id.listViewDevices);
        tap(types, row(types, R.id.device_name, "Desktop"));
        assertEquals("Desktop", dialog.chooseLabel.getText().toString());
        dialog.doneButton.performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals("Study desktop", device("D1").getString("device_nickname"));
        // The test cloud stores the chosen type in lower case.
        assertEquals("desktop", device("D1").getString("device_type"));

        Device before = SHGApplication.getDataCache(routerId).deviceList.findDevice("D1");
        // Clearing the cached list makes the next fetch build new Device objects, which
        // assertNotSame below proves the screen picked up.
        SHGApplication.getDataCache(routerId).deviceList.reset();
        AtomicBoolean loaded = new AtomicBoolean();
        reload(loaded);
        waitFor(loaded::get);
        // Pausing and resuming makes the screen read its device from the cache again.
        controller.pause().resume();
        assertNotSame(before, details.device);
        assertEquals("Study desktop", text(details, R.id.device_details_title));
        assertEquals(Device.DeviceType.DESKTOP, details.device.getType());
    }

    @Test
    public void deviceListOnlineFirstAndItsEditModeNamingTheOnlyDevice() throws Exception {
        signIn();
        // launch_mode 0 with four ids shows those devices as a list whose rows open their details.
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class, new Intent()
                .putExtra("routerId", routerId).putExtra("launch_mode", 0)
                .putStringArrayListExtra("device_ids", new ArrayList<>(Arrays.asList("D1", "D2", "D3", "D4")))).setup().get();
        ListView list = activity.findViewById(R.id.device_fragment_list);
        // The rows appear only after the list's own load, so the test waits for all four.
        waitFor(() -> list.getChildCount() == 4);
        // the offline camera below the online devices
        assertEquals(Arrays.asList("Living-room TV", "Alex's laptop", "Sam's tablet", "Hall camera"),
                names(list, R.id.device_list_device_name));
        // Clicking the tablet row's container opens D2's details.
        row(list, R.id.device_list_device_name, "Sam's tablet").findViewById(R.id.device_list_device_container).performClick();
        assertEquals("D2", started(activity, DeviceDetailsActivity.class).getStringExtra("DEVICE_DETAILS_EXTRA_ID"));

        // a notification's "name this device": the list in edit mode opens the naming dialog by itself
        DeviceListActivity.launchDeviceList(activity, NotificationAction.ActionContext.EDIT,
                new ArrayList<>(Arrays.asList("D2")), routerId);
        Robolectric.buildActivity(DeviceListActivity.class, started(activity, DeviceListActivity.class)).setup();
        // The naming dialog opens with no tap, once the list has loaded.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DeviceNameDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Sam's tablet", ((DeviceNameDialog) ShadowDialog.getLatestDialog()).deviceNameEdit.getText().toString());
    }

    @Test
    public void blockedAndUnblockedFromTheDetails() throws Exception {
        // Only deviceBlock is subscribed, so the status info at the end shows block content and
        // hides exclusion content.
        signIn("deviceBlock");
        DeviceDetailsActivity details = details("D2").get();
        SwitchCompat block = details.findViewById(R.id.device_details_block_control_switch);
        assertFalse(block.isChecked());

        block.performClick();
        // The status text changes only after the cloud accepts the block, so waiting on it puts
        // the is_blocked check after the request.
        waitFor(() -> details.getString(R.string.device_details_status_blocked).equals(text(details, R.id.device_details_online_status)));
        assertEquals(1, device("D2").getInt("is_blocked"));
        assertTrue(block.isChecked());

        block.performClick();
        waitFor(() -> details.getString(R.string.device_details_status_online).equals(text(details, R.id.device_details_online_status)));
        assertEquals(0, device("D2").getInt("is_blocked"));

        // the status explained for what the router is subscribed to
        details.findViewById(R.id.statusRl).performClick();
        DeviceStatusInfoActivity info = Robolectric.buildActivity(DeviceStatusInfoActivity.class,
                started(details, DeviceStatusInfoActivity.class)).setup().get();
        assertEquals(View.VISIBLE, info.findViewById(R.id.blockContentLayout).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.exclusionContentLayout).getVisibility());
    }

    @Test
    public void forgottenDeviceLeavesTheCloudAndTheList() throws Exception {
        signIn();
        DeviceDetailsActivity details = details("D2").get();
        ((ViewGroup) details.findViewById(R.id.rl_delete_device)).getChildAt(0).performClick();
        // The delete row's first child opens a confirmation, and deletion needs its positive
        // button.
        press(details, DialogInterface.BUTTON_POSITIVE);
        // The screen finishes only once the device is gone from the cloud, and the cache drops it
        // as well.
        waitFor(details::isFinishing);
        assertNull(device("D2"));
        assertNull(SHGApplication.getDataCache(routerId).deviceList.findDevice("D2"));
    }

    @Test
    public void exclusionAskedFirstThenOnlyTheReducedViewShown() throws Exception {
        signIn("deviceExclusion");
        DeviceDetailsActivity details = details("D1").get();
        SwitchCompat protection = details.findViewById(R.id.device_exclusion_switch);
        assertTrue(protection.isChecked());

        protection.performClick();
        assertEquals(details.getString(R.string.exclude_confirmation_msg),
                ((TextView) details.alertDialog.findViewById(android.R.id.message)).getText().toString());
        // Turning protection off first asks for confirmation; the negative button leaves the
        // switch on.
        press(details, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(protection.isChecked());

        protection.performClick();
        press(details, DialogInterface.BUTTON_POSITIVE);
        // Once the device is excluded, the delete row hides; waiting on that puts the excl_status
        // check after the request.
        waitFor(() -> details.findViewById(R.id.rl_delete_device).getVisibility() == View.GONE);
        assertEquals(2, device("D1").getInt("excl_status"));
        assertFalse(protection.isChecked());

        ((ViewGroup) details.findViewById(R.id.excludeDeviceTopLayout)).getChildAt(1).performClick();
        Robolectric.buildActivity(DeviceExclusionInfoActivity.class, started(details, DeviceExclusionInfoActivity.class)).setup();
    }

    @Test
    public void avInstallRequestedWithAMessageThenStoppedFromTheDevice() throws Exception {
        signIn("avFingerprinting");
        AvInstallActivity request = Robolectric.buildActivity(AvInstallActivity.class, new Intent()
                .putExtra("routerId", routerId).putExtra("av_device_id", "D1")).setup().get();
        ((EditText) request.findViewById(R.id.et_av_message)).setText("Please install it, Sam");
        ViewGroup form = (ViewGroup) request.findViewById(R.id.et_av_message).getParent();
        // The send control is the last child of the message field's parent.
        form.getChildAt(form.getChildCount() - 1).performClick();
        waitFor(request::isFinishing);
        // The request screen sets RESULT_OK and finishes, and the cloud then holds has_av 3
        // together with the message.
        assertEquals(Activity.RESULT_OK, shadowOf(request).getResultCode());
        assertEquals(3, device("D1").getInt("has_av"));
        assertEquals("Please install it, Sam", device("D1").getString("av_message"));

        DeviceDetailsActivity details = details("D1").get();
        assertEquals(details.getString(R.string.stop_av_install), text(details, R.id.device_details_av_action));
        details.findViewById(R.id.device_details_av_action).performClick();
        press(details, DialogInterface.BUTTON_POSITIVE);
        // Stopping resets has_av to 0 and the label to av_action_add; the same action then opens a
        // new install request.
        waitFor(() -> details.getString(R.string.av_action_add).equals(text(details, R.id.device_details_av_action)));
        assertEquals(0, device("D1").getInt("has_av"));

        // a device without antivirus: its AV action opens the install request
        details.findViewById(R.id.device_details_av_action).performClick();
        assertEquals("D1", started(details, AvInstallActivity.class).getStringExtra("av_device_id"));
    }

    @Test
    public void avInstallRefusedWhenNotSubscribed() throws Exception {
        signIn();
        DeviceDetailsActivity details = details("D1").get();
        // Without avFingerprinting the install section is hidden, yet the request screen can still
        // be opened directly.
        assertEquals(View.GONE, details.findViewById(R.id.installAVLayout).getVisibility());

        AvInstallActivity request = Robolectric.buildActivity(AvInstallActivity.class, new Intent()
                .putExtra("routerId", routerId).putExtra("av_device_id", "D1")).setup().get();
        ViewGroup form = (ViewGroup) request.findViewById(R.id.et_av_message).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
        // The refusal is a dialog on the request screen, which stays open and stores no message on
        // the cloud.
        waitFor(() -> request.alertDialog != null && request.alertDialog.isShowing());
        assertFalse(request.isFinishing());
        assertFalse(device("D1").has("av_message"));
        MLSHelpActivity help = mlsHelp();
        // The third child is the send-link button; without the subscription it shows a dialog and
        // starts nothing.
        buttons(help).getChildAt(2).performClick();
        waitFor(() -> help.alertDialog != null && help.alertDialog.isShowing());
        assertNull(shadowOf(help).getNextStartedActivity());
        // For the whole test, no request for the antivirus feature or its download URL may have
        // reached the cloud.
        for (String r : cloud.requests) {
            assertFalse(r, r.contains("antivirus") || r.contains("av-download-url"));
        }
    }

    /** The mobile-security screen for the router the app has selected. */
    private MLSHelpActivity mlsHelp() {
        // MLSHelpActivity is given no router in its intent, so the selected router must be stored
        // before the screen is built.
        Preferences.getInstance(app).putString("selected_router_id", routerId);
        return Robolectric.buildActivity(MLSHelpActivity.class).setup().get();
    }

    /** The screen's layout: back, install on this phone, send link. */
    private static ViewGroup buttons(Activity activity) {
        // The first child of the content frame is the layout root; tests pick buttons by index, so
        // they depend on the layout's order.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void mobileSecurityLinkSharedAndOpened() throws Exception {
        signIn("avFingerprinting");
        // With avFingerprinting subscribed, the cloud's router record carries the download URL.
        String url = AppCloud.of(cloud).router(routerId).getString("av_download_url");
        MLSHelpActivity help = mlsHelp();
        ViewGroup buttons = buttons(help);
        buttons.getChildAt(2).performClick();
        waitFor(() -> shadowOf(help).peekNextStartedActivity() != null);
        // The share arrives wrapped as the EXTRA_INTENT of a chooser intent, and its text must
        // carry the download URL.
        Intent share = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(url));

        // the phone's browser opens the download
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // An activity able to view the URL is registered first, so the install button has a
        // browser to open it with.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        buttons.getChildAt(1).performClick();
        waitFor(() -> shadowOf(help).peekNextStartedActivity() != null);
        assertEquals(url, shadowOf(help).getNextStartedActivity().getDataString());
    }

    @Test
    public void homeAwayDevicesSavedThenModeTurnedOn() throws Exception {
        signIn("homeAway");
        HomeAwayDeviceListActivity picker = Robolectric.buildActivity(HomeAwayDeviceListActivity.class, new Intent()
                .putExtra("routerId", routerId).putExtra("launch_from_setup", true)).setup().get();
        RecyclerView list = picker.findViewById(R.id.rcViewHA);
        View tablet = row(list, R.id.haDeviceName, "Sam's tablet");
        tap(list, tablet);
        // Tapping only marks the row with its check icon; nothing is saved until OK.
        assertEquals(View.VISIBLE, tablet.findViewById(R.id.deviceCheckIcn).getVisibility());

        picker.findViewById(R.id.okIv).performClick();
        // OK saves the chosen devices to the cloud, and the dialog that follows asks whether to
        // turn the mode on.
        waitFor(() -> picker.alertDialog != null && picker.alertDialog.isShowing());
        assertTrue(device("D2").getBoolean("is_home_away"));
        assertFalse(device("D1").getBoolean("is_home_away"));

        press(picker, DialogInterface.BUTTON_POSITIVE);
        waitFor(picker::isFinishing);
        // Confirming sets home_away in the cloud's router profile and in RouterManager's copy of
        // the router before the picker finishes.
        assertTrue(AppCloud.of(cloud).router(routerId).getJSONObject("profile").getBoolean("home_away"));
        assertTrue(RouterManager.getInstance().findRouter(routerId).getHomeAwaySettings().isHomeAway());
    }

    @Test
    public void defaultPolicyForNewDevicesSaved() throws Exception {
        signIn();
        DevicePoliciesActivity policies = Robolectric.buildActivity(DevicePoliciesActivity.class, new Intent()
                .putExtra("routerId", routerId)).setup().get();
        // The adapter is created only after the policies have loaded.
        waitFor(() -> policies.adapter != null);
        RecyclerView list = policies.findViewById(R.id.cfRecyclerView);
        SwitchCompat gambling = row(list, R.id.tvCategory, "Gambling").findViewById(R.id.switchOne);
        assertFalse(gambling.isChecked());
        // Save stays unclickable until a category has changed.
        assertFalse(policies.saveButton.isClickable());

        gambling.performClick();
        assertTrue(policies.saveButton.isClickable());
        policies.saveButton.performClick();
        waitFor(policies::isFinishing);
        JSONArray categories = AppCloud.of(cloud).router(routerId).getJSONObject("account_policy").getJSONArray("categories");
        // Categories are read by position, so these asserts depend on the order of the cloud's
        // account policy list.
        assertEquals("allowed", categories.getJSONObject(1).getString("status"));
        assertEquals("denied", categories.getJSONObject(0).getString("status"));
    }
}
