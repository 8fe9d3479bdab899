/*
 * Drives the parental-control activities of the app under Robolectric against a cloud started by
 * TestCloud, with the test router subscribed to parental control before sign-in. Each test opens
 * activities by hand, clicks their views, and then checks two things: the router's JSON read back
 * through AppCloud, and what the lists show. Activity results are handed back with receiveResult.
 * Every wait runs the paused main looper forward in clock steps until a condition holds, because
 * frames and cloud replies only arrive as that clock moves.
 */
package com.intel.shg.activities;

import static cloud.TestCloud.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;

import app.cache.DataCache;
import app.device.util.AppPrefs;
import app.device.util.ScoreManager;
import app.error.ShpException;
import app.notification.RouterApiBase;
import cloud.AppCloud;
import cloud.CloudStandIn;
import cloud.TestCloud;

import java.time.Duration;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** The parental-control screens against the cloud stand-in, parental control subscribed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ParentalControlTest {

    /**
     * Restarted for every test in setUp and stopped in tearDown, so no router state carries from
     * one test to the next.
     */
    private CloudStandIn cloud;
    private SHGApplication app;
    private String routerId;

    @Before
    public void setUp() throws Exception {
        // Frames come as the clock moves on, so the paused banner's endless pulse doesn't hold the looper.
        ShadowChoreographer.setPaused(true);
        // At 16 ms a frame, each 50 ms step of idleUntil runs about three frames and each settle
        // about six.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        cloud = TestCloud.start();
        app = (SHGApplication) RuntimeEnvironment.getApplication();
        // Done before signIn, so the router the app loads already carries the subscription.
        AppCloud.of(cloud).subscribe("R1000001", "parentalControl");
        routerId = TestCloud.signIn(app, cloud);
        // What the main screen loads before these screens open: the router's score and its data.
        final AtomicBoolean loaded = new AtomicBoolean();
        // Both the score load and the data-cache request must finish before a test opens a screen.
        // The data request is only started from onSuccess, and the flag is only set once the cache
        // answers, whatever error it reports.
        ScoreManager.getInstance().loadRouter(routerId, new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                SHGApplication.getDataCache(routerId).requestData(new DataCache.Listener() {
                    @Override
                    public void onResult(DataCache.ApiError error) {
                        loaded.set(true);
                    }
                });
            }

            @Override
            public void onError(ShpException e) {
                // Turns a failed router load into a test failure instead of leaving the wait below
                // to run out.
                throw new AssertionError(e);
            }
        });
        waitFor(loaded::get);
        // the pause coach mark was seen
        AppPrefs.setDevicePause(app, true);
    }

    @After
    public void tearDown() {
        // Each test gets its own cloud, so members, assignments and rules a test adds don't leak
        // into the next.
        cloud.stop();
    }

    private JSONObject router() throws Exception {
        // Fetched fresh on every call, so each assertion sees the cloud's current state, not a
        // cached copy.
        return AppCloud.of(cloud).router(routerId);
    }

    /**
     * Lets a check throw checked JSON exceptions, which a plain BooleanSupplier could not.
     */
    private interface CloudCheck {
        boolean holds(JSONObject router) throws Exception;
    }

    /** Runs the main looper until the router's state in the cloud passes the check. */
    private void cloudUntil(CloudCheck check) throws InterruptedException {
        // Any exception from the check becomes an AssertionError. That includes a missing key, or
        // a null from find being dereferenced, so it fails at once instead of polling until the
        // timeout.
        idleUntil(() -> {
            try {
                return check.holds(router());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Returns the first object whose key equals the value, or null when none matches. optString
     * keeps objects that lack the key from throwing.
     */
    private static JSONObject find(JSONArray array, String key, String value) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.getJSONObject(i).optString(key))) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    /** Runs the main looper, its clock moving on, until the condition holds. */
    private static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The 20 s deadline is wall-clock time, not looper time, so a condition that never holds
        // fails with "timed out" after about 400 rounds.
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before any idling, so one that already holds returns without
        // moving the clock.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The short real sleep gives work on other threads, such as cloud replies, a chance to
            // post back to the main looper.
            Thread.sleep(5);
        }
    }

    /** Lets the pending work of the main looper run, frames included (they wait for the clock). */
    private static void settle() {
        // 100 ms of looper time runs anything posted with a short delay, as well as the frames the
        // paused choreographer only hands out as the clock moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views exist and its first loads have started.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity the given one started (for a result or not), checked to be of the class. */
    private static Intent started(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " not started", intent);
        // Compares the component class name, so an intent that names no component fails here with
        // a NullPointerException.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The row of a list (RecyclerView or ListView) whose text view shows the text. */
    private static View row(ViewGroup list, int textId, String text) throws InterruptedException {
        // A one-element array, because the lambda can't assign a local variable.
        final View[] found = new View[1];
        idleUntil(() -> {
            // Only children currently attached to the list are scanned. A row that is not laid out
            // is never found, and the wait ends in "timed out".
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView view = list.getChildAt(i).findViewById(textId);
                if (view != null && text.equals(view.getText().toString())) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * A single scan with no waiting, for use inside idleUntil conditions that wait for a row to
     * appear or disappear.
     */
    private static boolean shows(ViewGroup list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && text.equals(view.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    private static void press(AlertDialog dialog, int button) {
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Settling lets the work the button's listener posts run before the test looks at the
        // result.
        settle();
    }

    private static String message(AlertDialog dialog) {
        // Reads the standard message view of the dialog. This fails with a NullPointerException if
        // the dialog has no message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private ProfileDetailActivity openProfile(String profileId) throws Exception {
        // Opened directly with the router and profile extras rather than started from the list.
        ProfileDetailActivity detail = open(ProfileDetailActivity.class, new Intent()
                .putExtra("routerId", routerId).putExtra("profile_id", profileId));
        // the time blocks, then the categories, then the domains are loaded
        idleUntil(() -> detail.callbackCount == 3);
        return detail;
    }

    @Test
    public void childAddedAndListed() throws Exception {
        ProfileListActivity list = open(ProfileListActivity.class, new Intent()
                .putExtra("routerId", routerId).putExtra("launch_mode", 4));
        ListView profiles = list.findViewById(R.id.profile_list_view);
        // Waits for the existing child, so the list has loaded before the add button is used.
        row(profiles, R.id.profile_name, "Sam");

        list.findViewById(R.id.createKidButton).performClick();
        // Kept so the same intent can be handed back with the result below.
        Intent addKid = started(list, AddKidActivity.class);
        AddKidActivity form = open(AddKidActivity.class, addKid);
        ((EditText) form.findViewById(R.id.nameEditBox)).setText("Mia");
        ((EditText) form.findViewById(R.id.ageEditBox)).setText("9");
        form.findViewById(R.id.createKidButton).performClick();
        idleUntil(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The member is checked in the cloud before the list gets the result, so the row below can
        // only come from a reload.
        assertNotNull(find(router().getJSONArray("members"), "name", "Mia"));

        // The list only shows the new child after it receives the add form's OK result.
        shadowOf(list).receiveResult(addKid, Activity.RESULT_OK, null);
        row(profiles, R.id.profile_name, "Mia");
    }

    @Test
    public void emptyNameRefusedAndProfileLimitShown() throws Exception {
        AddKidActivity form = open(AddKidActivity.class, new Intent().putExtra("routerId", routerId));
        EditText name = form.findViewById(R.id.nameEditBox);
        ((EditText) form.findViewById(R.id.ageEditBox)).setText("9");
        // A name of only spaces keeps the create button disabled; a real name enables it.
        name.setText("   ");
        assertFalse(form.findViewById(R.id.createKidButton).isEnabled());
        name.setText("Kid 1");
        assertTrue(form.findViewById(R.id.createKidButton).isEnabled());

        // the router holds 8 members at most: it has 2, six more fill it
        for (int i = 2; i <= 7; i++) {
            form.findViewById(R.id.createKidButton).performClick();
            idleUntil(form::isFinishing);
            form = open(AddKidActivity.class, new Intent().putExtra("routerId", routerId));
            ((EditText) form.findViewById(R.id.nameEditBox)).setText("Kid " + i);
            ((EditText) form.findViewById(R.id.ageEditBox)).setText("9");
        }
        form.findViewById(R.id.createKidButton).performClick();
        // An effectively final copy of form, because form is reassigned and the lambda needs a
        // fixed reference.
        AddKidActivity last = form;
        idleUntil(() -> last.alertDialog != null && last.alertDialog.isShowing());
        assertEquals(form.getString(R.string.profile_limit_exceeded), message(form.alertDialog));
        // The refused add leaves the count at the limit.
        assertEquals(8, router().getJSONArray("members").length());
        press(form.alertDialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        // Closing the limit dialog finishes the form without an OK result, so the list would not
        // reload.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
    }

    @Test
    public void profilePausedAndUnpaused() throws Exception {
        ProfileListActivity list = open(ProfileListActivity.class, new Intent()
                .putExtra("routerId", routerId).putExtra("launch_mode", 1));
        ListView profiles = list.findViewById(R.id.profile_list_view);
        View sam = row(profiles, R.id.profile_name, "Sam");
        // the pause menu behind the row is bound once the row has its size
        idleUntil(() -> sam.findViewById(R.id.transparentViewForPauseMenu).hasOnClickListeners());
        sam.findViewById(R.id.transparentViewForPauseMenu).performClick();
        // The row is paused once a header with the paused text appears in the list. The cloud
        // member flag is then checked to match.
        idleUntil(() -> shows(profiles, R.id.device_list_header, list.getString(R.string.paused)));
        assertTrue(find(router().getJSONArray("members"), "id", "M2").getBoolean("is_network_paused"));
        // Sam is the only child, so all profiles are paused now
        assertEquals(View.VISIBLE, list.findViewById(R.id.topBannerRl).getVisibility());

        // unpausing all goes at once; pausing all asks first, its "Pause" being the negative button
        settle();
        // The banner's button acts on all profiles. Here it unpauses at once, with no dialog.
        list.findViewById(R.id.pauseIv).performClick();
        idleUntil(() -> list.findViewById(R.id.topBannerRl).getVisibility() == View.GONE);
        assertFalse(find(router().getJSONArray("members"), "id", "M2").getBoolean("is_network_paused"));
        idleUntil(() -> !shows(profiles, R.id.device_list_header, list.getString(R.string.paused)));

        // Lets the banner's pending frames and posted work run before the next click on its
        // button.
        settle();
        list.findViewById(R.id.pauseIv).performClick();
        // This confirms the pause-all question. Both the meta flag for all profiles and the
        // child's own flag end up set.
        press(list.alertDialog, DialogInterface.BUTTON_NEGATIVE);
        idleUntil(() -> list.findViewById(R.id.topBannerRl).getVisibility() == View.VISIBLE);
        assertTrue(router().getJSONObject("meta").getBoolean("is_all_profile_paused"));
        assertTrue(find(router().getJSONArray("members"), "id", "M2").getBoolean("is_network_paused"));
    }

    @Test
    public void ageUnder13AsksConsentFirst() throws Exception {
        ProfileDetailActivity detail = openProfile("M2");
        EditText age = detail.findViewById(R.id.ageEditTv);
        age.setText("10");
        // The GO editor action submits the age, just as the keyboard's action key would.
        age.onEditorAction(EditorInfo.IME_ACTION_GO);
        Intent consent = started(detail, CoppaPrivacyActivity.class);
        settle();
        // An age under 13 only starts the consent notice. The cloud keeps the old age of 14 until
        // consent comes back.
        assertEquals(14, find(router().getJSONArray("members"), "id", "M2").getInt("age"));

        CoppaPrivacyActivity notice = open(CoppaPrivacyActivity.class, consent);
        // accepted only once read to the end
        notice.scrollView.scrollTo(0, 100000);
        idleUntil(() -> notice.findViewById(R.id.btn_coppa_accept).isEnabled());
        notice.findViewById(R.id.btn_coppa_accept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(notice).getResultCode());
        // The age is only saved once the detail screen gets the notice's OK result.
        shadowOf(detail).receiveResult(consent, Activity.RESULT_OK, null);
        cloudUntil(r -> find(r.getJSONArray("members"), "id", "M2").getInt("age") == 10);
    }

    @Test
    public void devicesAssignedAndUnassigned() throws Exception {
        ProfileDetailActivity detail = openProfile("M2");
        RecyclerView assigned = detail.findViewById(R.id.card_recycler_view);
        row(assigned, R.id.device_name, "Sam's tablet");
        // The click handler is called directly, with a null view.
        detail.assignDevice(null);
        Intent assign = started(detail, DeviceAssignmentActivity.class);

        DeviceAssignmentActivity picker = open(DeviceAssignmentActivity.class, assign);
        RecyclerView devices = picker.findViewById(R.id.rc_device_assignments);
        View laptop = row(devices, R.id.device_assignment_device_name, "Alex's laptop");
        // The picker reacts to touch events on the list, not to a click on the row view, hence the
        // synthetic tap.
        tap(devices, laptop);
        assertEquals(View.VISIBLE, laptop.findViewById(R.id.device_assignment_check).getVisibility());
        picker.findViewById(R.id.ok_assignmentIv).performClick();
        idleUntil(picker::isFinishing);
        // D1 is the device behind the picked row; after OK its assignment points at the profile.
        assertEquals("M2", find(router().getJSONArray("assignments"), "device_id", "D1").getString("member_id"));

        shadowOf(detail).receiveResult(assign, Activity.RESULT_OK, null);
        View laptopRow = row(assigned, R.id.device_name, "Alex's laptop");
        laptopRow.findViewById(R.id.unassignIv).performClick();
        // On this confirm dialog the negative button is the one that unassigns.
        press(detail.alertDialog, DialogInterface.BUTTON_NEGATIVE);
        cloudUntil(r -> find(r.getJSONArray("assignments"), "device_id", "D1") == null);
        idleUntil(() -> !shows(assigned, R.id.device_name, "Alex's laptop"));
    }

    /** A tap as the touch listener of the device list sees it. */
    private static void tap(RecyclerView list, View child) {
        long now = android.os.SystemClock.uptimeMillis();
        // getX and getY are relative to the list, which is also where its dispatchTouchEvent
        // expects coordinates. The centre of the row is hit.
        float x = child.getX() + child.getWidth() / 2f;
        float y = child.getY() + child.getHeight() / 2f;
        android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        // The up event comes 50 ms after down at the same point, so the list sees a tap.
        android.view.MotionEvent up = android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
        list.dispatchTouchEvent(down);
        list.dispatchTouchEvent(up);
        settle();
    }

    @Test
    public void timeBlockAddedAndDeleted() throws Exception {
        ProfileDetailActivity detail = openProfile("M2");
        RecyclerView blocks = detail.findViewById(R.id.time_control_recycler_view);
        // The profile starts with one time block, and the added one is expected at index 1.
        idleUntil(() -> blocks.getChildCount() == 1);
        detail.launchAddTimeBlock(null);
        Intent add = started(detail, AddInternetTimeBlockActivity.class);

        AddInternetTimeBlockActivity form = open(AddInternetTimeBlockActivity.class, add);
        form.findViewById(R.id.startTime).performClick();
        settle();
        // The picker shows as a dialog fragment with this tag, so its TimePickerDialog is reached
        // through the fragment manager.
        TimePickerDialog start = (TimePickerDialog) ((DialogFragment) form.getSupportFragmentManager()
                .findFragmentByTag("starttimepicker")).getDialog();
        start.updateTime(7, 30);
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        form.findViewById(R.id.endTime).performClick();
        settle();
        TimePickerDialog end = (TimePickerDialog) ((DialogFragment) form.getSupportFragmentManager()
                .findFragmentByTag("endtimepicker")).getDialog();
        end.updateTime(8, 15);
        // Both pickers are confirmed with their positive buttons, so the chosen times reach the
        // form.
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        form.findViewById(R.id.repeat).performClick();
        Intent repeat = started(form, TimeControlRepeatActivity.class);
        TimeControlRepeatActivity days = open(TimeControlRepeatActivity.class, repeat);
        RecyclerView dayList = days.findViewById(R.id.repeatedDayList);
        // Index 6 of the day names. The asserts below expect six days and no saturday, so this tap
        // takes that day out of the repeat set.
        String saturday = days.getResources().getStringArray(R.array.time_block_repeat_days)[6];
        row(dayList, android.R.id.text1, saturday).performClick();
        days.findViewById(R.id.saveButtonIv).performClick();
        // The repeat screen's own result intent is handed back, because it carries the chosen days
        // to the form.
        shadowOf(form).receiveResult(repeat, Activity.RESULT_OK, shadowOf(days).getResultIntent());

        form.addTimeBlock(null);
        idleUntil(form::isFinishing);
        JSONArray controls = router().getJSONObject("time_controls").getJSONArray("M2");
        assertEquals(2, controls.length());
        JSONObject added = controls.getJSONObject(1);
        // The times are stored as minutes after midnight: 7 × 60 + 30 = 450, and 8 × 60 + 15 =
        // 495.
        assertEquals(450, added.getInt("start_time"));
        assertEquals(495, added.getInt("end_time"));
        assertEquals(6, added.getJSONArray("days").length());
        assertFalse(added.getJSONArray("days").toString().contains("saturday"));

        shadowOf(detail).receiveResult(add, Activity.RESULT_OK, null);
        idleUntil(() -> blocks.getChildCount() == 2);
        // Deletes the added block, at index 1, which leaves the original one.
        blocks.getChildAt(1).findViewById(R.id.ivDeleteTimeBlock).performClick();
        cloudUntil(r -> r.getJSONObject("time_controls").getJSONArray("M2").length() == 1);
        idleUntil(() -> blocks.getChildCount() == 1);
    }

    @Test
    public void timezoneChanged() throws Exception {
        InternetTimeInfoActivity info = open(InternetTimeInfoActivity.class, new Intent().putExtra("routerId", routerId));
        TextView label = info.findViewById(R.id.timezone);
        info.findViewById(R.id.timezone_layout).performClick();
        // The timezone picker is a dialog fragment tagged "timezone"; its AlertDialog list holds
        // the choices.
        DialogFragment picker = (DialogFragment) info.getSupportFragmentManager().findFragmentByTag("timezone");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        String[] ids = java.util.TimeZone.getAvailableIDs();
        // The position is the zone's index in TimeZone.getAvailableIDs(), so this relies on the
        // dialog listing the zones in that same order.
        int kolkata = java.util.Arrays.asList(ids).indexOf("Asia/Kolkata");
        dialog.getListView().performItemClick(null, kolkata, kolkata);
        idleUntil(() -> !dialog.isShowing());
        assertEquals("Asia/Kolkata", router().getJSONObject("profile").getString("timezone"));
        // The label shows the zone's offset, +05:30, through the offset format string.
        idleUntil(() -> label.getText().toString().equals(info.getString(R.string.offset, "+05:30")));
    }

    @Test
    public void categoryBlocked() throws Exception {
        ProfileDetailActivity detail = openProfile("M2");
        detail.findViewById(R.id.contentFilterRl).performClick();
        ContentFilterActivity filter = open(ContentFilterActivity.class, started(detail, ContentFilterActivity.class));
        RecyclerView categories = filter.findViewById(R.id.cfRecyclerView);
        View games = row(categories, R.id.tvCategory, "Games");
        games.findViewById(R.id.switchOne).performClick();
        filter.findViewById(R.id.saveButton).performClick();
        idleUntil(filter::isFinishing);
        JSONArray saved = router().getJSONObject("member_categories").getJSONObject("M2").getJSONArray("categories");
        // Only the toggled category changes to denied; another category stays allowed.
        assertEquals("denied", find(saved, "name", "Games").getString("status"));
        assertEquals("allowed", find(saved, "name", "Social networking").getString("status"));
    }

    @Test
    public void profileCategoriesSavedAfterADevicesStayWithTheProfile() throws Exception {
        ProfileDetailActivity detail = openProfile("M2");
        // A device's details are opened first; the profile's categories must still save under the
        // profile's member entry.
        deviceDetails("D1");
        detail.findViewById(R.id.contentFilterRl).performClick();
        ContentFilterActivity filter = open(ContentFilterActivity.class, started(detail, ContentFilterActivity.class));
        row(filter.findViewById(R.id.cfRecyclerView), R.id.tvCategory, "Games").findViewById(R.id.switchOne).performClick();
        filter.findViewById(R.id.saveButton).performClick();
        idleUntil(filter::isFinishing);
        JSONArray saved = router().getJSONObject("member_categories").getJSONObject("M2").getJSONArray("categories");
        assertEquals("denied", find(saved, "name", "Games").getString("status"));
    }

    @Test
    public void contentFilterOfAnUnknownProfileOrDeviceCloses() {
        // An id that is not known makes the filter finish during setup, for both a profile and a
        // device.
        assertTrue(open(ContentFilterActivity.class, new Intent()
                .putExtra("routerId", routerId).putExtra("profile_id", "M404")).isFinishing());
        assertTrue(open(ContentFilterActivity.class, new Intent()
                .putExtra("routerId", routerId).putExtra("deviceId", "D404")).isFinishing());
    }

    @Test
    public void domainAddedToggledAndDeleted() throws Exception {
        ProfileDetailActivity detail = openProfile("M2");
        detail.findViewById(R.id.domainRl).performClick();
        DomainExceptionsActivity domains = open(DomainExceptionsActivity.class, started(detail, DomainExceptionsActivity.class));
        domains.addDomainToProfile(null);
        DomainAddActivity add = open(DomainAddActivity.class, started(domains, DomainAddActivity.class));
        ((EditText) add.findViewById(R.id.tvWebLabel)).setText("Homework");
        ((EditText) add.findViewById(R.id.tvWebDomain)).setText("homework.example.net");
        // Toggled once, which the assert below expects to leave the new rule allowed.
        add.findViewById(R.id.switchStatus).performClick();
        add.findViewById(R.id.domain_save_button).performClick();
        // Saving starts the exceptions screen instead of just finishing the form. The wait peeks,
        // so that started() can still consume and check that intent.
        idleUntil(() -> shadowOf(add).peekNextStartedActivity() != null);
        started(add, DomainExceptionsActivity.class);
        JSONObject rule = find(router().getJSONObject("domains").getJSONArray("M2"), "url", "homework.example.net");
        assertEquals("allowed", rule.getString("status"));

        // A fresh exceptions screen, so the list is built from the cloud with the new rule in it.
        domains = open(DomainExceptionsActivity.class, new Intent()
                .putExtra("profile_id", "M2").putExtra("routerId", routerId));
        // An effectively final copy of domains, for the lambdas below.
        DomainExceptionsActivity tabs = domains;
        idleUntil(() -> tabs.findViewById(R.id.domainAllRecyclerView) != null);
        RecyclerView all = domains.findViewById(R.id.domainAllRecyclerView);
        View row = row(all, R.id.tv_Domain, "homework.example.net");
        row.findViewById(R.id.domain_status_switch).performClick();
        // One switch tap moves the rule from allowed to blocked.
        cloudUntil(r -> "blocked".equals(find(r.getJSONObject("domains").getJSONArray("M2"), "url",
                "homework.example.net").getString("status")));

        // Looked up again, since the list may have rebound its rows after the change.
        row = row(all, R.id.tv_Domain, "homework.example.net");
        row.findViewById(R.id.domainDelete).performClick();
        // The delete confirm is not kept by the screen, so it is taken as the latest dialog shown.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // On this dialog the positive button confirms the delete.
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        cloudUntil(r -> find(r.getJSONObject("domains").getJSONArray("M2"), "url", "homework.example.net") == null);
        idleUntil(() -> !shows(all, R.id.tv_Domain, "homework.example.net"));

        // the blocked tab deletes all blocked rules and leaves the allowed one
        ((androidx.viewpager.widget.ViewPager) domains.findViewById(R.id.viewpager)).setCurrentItem(2);
        // The blocked tab's fragment and its list are only created once the pager shows that page.
        idleUntil(() -> tabs.getBlockedFragment() != null && tabs.getBlockedFragment().recyclerView != null);
        RecyclerView blocked = domains.getBlockedFragment().recyclerView;
        row(blocked, R.id.tv_Domain, "games.example.com");
        ((View) blocked.getParent()).findViewById(R.id.deleteAll).performClick();
        press(domains.alertDialog, DialogInterface.BUTTON_NEGATIVE);
        // Only the blocked rules go, which leaves the one allowed rule as the profile's only
        // domain.
        cloudUntil(r -> r.getJSONObject("domains").getJSONArray("M2").length() == 1);
        assertEquals("school.example.org", router().getJSONObject("domains").getJSONArray("M2").getJSONObject(0).getString("url"));
        idleUntil(() -> !shows(blocked, R.id.tv_Domain, "games.example.com"));
    }

    private DeviceDetailsActivity deviceDetails(String deviceId) throws Exception {
        DeviceDetailsActivity details = open(DeviceDetailsActivity.class, new Intent()
                .putExtra("routerId", routerId).putExtra("DEVICE_DETAILS_EXTRA_ID", deviceId));
        // The details are usable once the progress dialog from their first load is dismissed.
        idleUntil(() -> !details.progressBar.isShowing());
        return details;
    }

    @Test
    public void deviceSwitchPicksAProfileOrTurnsOffAfterConfirming() throws Exception {
        // a device in no profile: the switch opens the profile list to pick one for it
        DeviceDetailsActivity laptop = deviceDetails("D1");
        laptop.findViewById(R.id.device_details_parental_control_switch).performClick();
        ProfileListActivity pick = open(ProfileListActivity.class, started(laptop, ProfileListActivity.class));
        ListView profiles = pick.findViewById(R.id.profile_list_view);
        View sam = row(profiles, R.id.profile_name, "Sam");
        // OK stays inert until a profile row is picked.
        assertFalse(pick.findViewById(R.id.topRightIv).isClickable());
        sam.findViewById(R.id.device_list_device_container).performClick();
        idleUntil(() -> pick.findViewById(R.id.topRightIv).isClickable());
        pick.findViewById(R.id.topRightIv).performClick();
        idleUntil(pick::isFinishing);
        // The picked profile becomes the device's member in the cloud.
        assertEquals("M2", find(router().getJSONArray("assignments"), "device_id", "D1").getString("member_id"));

        // a managed device: turning the switch off asks first; cancel leaves it on
        DeviceDetailsActivity tablet = deviceDetails("D2");
        CompoundButton pcSwitch = tablet.findViewById(R.id.device_details_parental_control_switch);
        assertTrue(pcSwitch.isChecked());
        pcSwitch.performClick();
        // Here, unlike the profile screens, the negative button cancels, and the switch stays
        // checked.
        press(tablet.alertDialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(pcSwitch.isChecked());
        pcSwitch.performClick();
        press(tablet.alertDialog, DialogInterface.BUTTON_POSITIVE);
        // Confirming keeps the device's assignment but marks it disabled.
        cloudUntil(r -> !find(r.getJSONArray("assignments"), "device_id", "D2").getBoolean("enabled"));
        assertFalse(pcSwitch.isChecked());
    }

    @Test
    public void deviceTimeBlockAndCategory() throws Exception {
        DeviceDetailsActivity laptop = deviceDetails("D1");
        laptop.launchAddTimeBlock(null);
        AddInternetTimeBlockActivity form = open(AddInternetTimeBlockActivity.class, started(laptop, AddInternetTimeBlockActivity.class));
        // Saved with the form's default times, this adds one block stored under the device's id.
        form.addTimeBlock(null);
        idleUntil(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals(1, router().getJSONObject("time_controls").getJSONArray("D1").length());

        laptop.launchWebCategoriesActivity(null);
        ContentFilterActivity filter = open(ContentFilterActivity.class, started(laptop, ContentFilterActivity.class));
        RecyclerView categories = filter.findViewById(R.id.cfRecyclerView);
        row(categories, R.id.tvCategory, "Games").findViewById(R.id.switchOne).performClick();
        filter.findViewById(R.id.saveButton).performClick();
        idleUntil(filter::isFinishing);
        // A device's categories are saved under device_policies, not under member_categories.
        JSONArray saved = router().getJSONObject("device_policies").getJSONObject("D1").getJSONArray("categories");
        assertEquals("denied", find(saved, "name", "Games").getString("status"));
    }

    @Test
    public void profileAddedElsewhereIsLoadedBeforeItsDetailsShow() throws Exception {
        // another phone adds a child: the cloud has it, this app's data doesn't yet
        final AtomicBoolean added = new AtomicBoolean();
        // Adds the member straight to the cloud, so the app's data cache has never seen it.
        new app.notification.ChildProfile(routerId).addMember("Noa", 7, new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                added.set(true);
            }

            @Override
            public void onError(ShpException e) {
                throw new AssertionError(e);
            }
        });
        idleUntil(added::get);
        String noa = find(router().getJSONArray("members"), "name", "Noa").getString("id");
        // Confirms the precondition: the cached profiles don't hold the new id.
        assertEquals(null, SHGApplication.getDataCache(routerId).profileService.findProfileById(noa));

        ProfileDetailActivity detail = open(ProfileDetailActivity.class, new Intent()
                .putExtra("routerId", routerId).putExtra("profile_id", noa));
        // The detail screen loads the unknown profile rather than finishing, so its profile field
        // is filled in and its name shown.
        idleUntil(() -> detail.profile != null);
        assertEquals("Noa", ((TextView) detail.findViewById(R.id.profileNameTv)).getText().toString());
        assertFalse(detail.isFinishing());
    }
}
