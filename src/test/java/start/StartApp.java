/*
 * Runs the app from its launcher intent through Screens, saving a PNG of each screen it reaches
 * and printing that screen's texts. startCloud must run before any activity: it clears
 * Preferences.instance, starts the cloud, installs DeviceKeyStore, points TestCloud at the cloud,
 * and turns on frame pacing and real drawing, which stopCloud turns off again. firstStart drives a
 * first start through the tour and association screens to MainActivity. partnerApp and
 * withoutExtras then play time forward and call record, which numbers the shots in each run and
 * names each file after the form, the shot number and the activity class.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.dlink.mcafee.defend.R;
import com.intel.shg.activities.CreateSSOAccountActivity;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.activities.SplashActivity;
import com.intel.shg.activities.TourSplashActivity;

import app.client.core.prefs.Preferences;
import cloud.AppCloud;
import cloud.CloudStandIn;
import cloud.TestCloud;
import keystore.DeviceKeyStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Map;

/**
 * The start command (README): runs the app as its users start it, against the cloud stand-in, and
 * saves a screenshot of each screen it reaches to target/screens, printing the texts it shows.
 * partnerApp: launched by the partner app with its extras, up to the main screen and its panels.
 * withoutExtras: launched from the home screen while logged out.
 * (Not named *Test, so the test run leaves it out; it runs with -Dtest=StartApp#partnerApp.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private CloudStandIn cloud;
    private int shots;
    private String form;

    @Before
    public void startCloud() throws Exception {
        // Drops any Preferences instance left over from an earlier test in the same process.
        Preferences.instance = null;
        cloud = CloudStandIn.start();
        DeviceKeyStore.install();
        TestCloud.point(cloud);
        Screens.useDisplayFrames();
        // Real draw traversals make views draw into the window, which the PixelCopy in save reads;
        // stopCloud turns them off again so later tests get the default.
        ShadowView.setUseRealDrawTraversals(true);
    }

    @After
    public void stopCloud() {
        ShadowView.setUseRealDrawTraversals(false);
        cloud.stop();
    }

    public static Intent launcher() {
        // An explicit intent to SplashActivity carrying the launcher action and category, so
        // Screens.show can resolve its class.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
    }

    /** The launcher intent with what the partner app hands over for the router of the phone's network. */
    public static Intent partnerLaunch(CloudStandIn cloud) throws Exception {
        AppCloud app = AppCloud.of(cloud);
        Intent launch = launcher();
        // Puts every extra the router's partner data gives (msg, iv, M, N) on the launch intent,
        // for the router lanRouterId names.
        for (Map.Entry<String, String> extra : app.partnerExtras(app.lanRouterId()).entrySet()) {
            launch.putExtra(extra.getKey(), extra.getValue());
        }
        return launch.putExtra("caller", "wifiapp");
    }

    /**
     * A first start up to the main screen with its panels loaded. The user's part: skip the tour,
     * then tap "Get started" once the router is associated.
     */
    public static MainActivity firstStart(Intent launch, Screens.Listener listener) throws Exception {
        // A null listener becomes a no-op, so every call below can go through each without a null
        // check.
        Screens.Listener each = listener != null ? listener : activity -> { };
        each.onScreen(Screens.show(launch));
        // follow shows each started activity until CreateSSOAccountActivity appears; the tour is
        // skipped by clicking its skip view as soon as the tour is shown.
        CreateSSOAccountActivity association = Screens.follow(CreateSSOAccountActivity.class, activity -> {
            each.onScreen(activity);
            if (activity instanceof TourSplashActivity) {
                activity.findViewById(R.id.tv_skip_tour).performClick();
            }
        });
        Button getStarted = association.findViewById(R.id.btnGetStarted);
        // The wait needs both visibility and the get_started text, so the click below lands only
        // on the button in its final state.
        Screens.waitFor(() -> getStarted.getVisibility() == View.VISIBLE
                && association.getString(R.string.get_started).contentEquals(getStarted.getText()));
        each.onScreen(association);
        getStarted.performClick();
        MainActivity main = Screens.follow(MainActivity.class, null);
        // Waits for the device fragment and the visible gauge, then for at least one notification
        // row, so the panels are loaded before the caller records them.
        Screens.waitFor(() -> main.deviceFragment != null && main.findViewById(R.id.gauge).getVisibility() == View.VISIBLE);
        RecyclerView alerts = main.notificationFragment.getView().findViewById(R.id.rv_notifications);
        Screens.waitFor(() -> alerts.getChildCount() > 0);
        return main;
    }

    @Test
    public void partnerApp() throws Exception {
        form = "partner";
        MainActivity main = firstStart(partnerLaunch(cloud), this::record);
        // 2000 ms of frames lets the main screen settle before its first shot, and record then
        // plays a further 1000 ms.
        play(2000);
        record(main);
        // Each panel switch gets 400 ms of frames, plus the 1000 ms inside record, before its
        // shot.
        main.navigateToPanel(1);
        play(400);
        record(main);
        main.navigateToPanel(2);
        play(400);
        record(main);
    }

    @Test
    public void withoutExtras() throws Exception {
        form = "plain";
        Activity splash = Screens.show(launcher());
        play(1100);
        record(splash);
    }

    /** Saves the screen (and the dialog on top of it, if any) once drawn, and prints its texts. */
    private void record(Activity activity) {
        play(1000);
        // Shots are counted across the whole run: the third screen of the partner form is named
        // partner-03-MainActivity.
        String name = String.format("%s-%02d-%s", form, ++shots, activity.getClass().getSimpleName());
        System.out.println("== " + name);
        for (String text : Screens.texts(activity)) {
            System.out.println("   " + text);
        }
        save(activity.getWindow(), name);
        // The dialog has a window of its own, so it is saved as a separate file with a -dialog
        // suffix.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            save(dialog.getWindow(), name + "-dialog");
        }
    }

    /**
     * Lets the screen run for the given time as on a device: the clock moves on a frame at a time, and
     * each frame draws the window (real draw traversals), so that slides and animations advance frame by frame.
     */
    private static void play(long millis) {
        // Steps the looper 16 ms at a time, matching the frame delay Screens sets, so one frame
        // comes due per step; 400 ms takes 25 steps (times 0 to 384), and 1100 ms takes 69 steps,
        // or 1104 ms.
        for (long time = 0; time < millis; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Copies the window's pixels as the system's screenshot does, and writes them as PNG. */
    private static void save(Window window, String name) {
        View root = window.getDecorView();
        // A window not laid out yet has zero size, and createBitmap throws on a zero width, so
        // such a window is skipped and no file is written.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // -1 means no answer yet. The callback is posted to the main looper, so the idle below
        // must run before result is read.
        int[] result = {-1};
        PixelCopy.request(window, bitmap, copyResult -> result[0] = copyResult, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        // A failed copy is skipped silently: the run goes on without that file.
        if (result[0] != PixelCopy.SUCCESS) {
            return;
        }
        File file = new File("target/screens", name + ".png");
        // mkdirs creates target/screens, relative to the working directory, on first use.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // A write error fails the run as an AssertionError instead of being lost.
            throw new AssertionError(e);
        }
        System.out.println("   -> " + file);
    }
}
