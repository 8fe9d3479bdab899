/*
 * Helpers that drive a Robolectric app one screen at a time from the test thread. show builds and
 * sets up the activity an intent names, and nextStarted polls the application for the next started
 * activity. follow repeats the two until an activity of the wanted class appears, calling a
 * listener on each one. waitFor is the one blocking step: it advances the main looper in 100 ms
 * steps, with short real sleeps so other threads get time. texts and views walk a view tree for
 * printing or checks.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part in running the app's screens: each activity the app starts is created and shown,
 * and the main looper runs while the cloud answers on other threads.
 */
public final class Screens {

    /** Called for each screen once it shows. */
    public interface Listener {
        void onScreen(Activity activity);
    }

    /**
     * Frames come at a steady rate as on a device, instead of the clock moving on with each frame
     * asked for: with that, a spinner that keeps asking for frames would keep the looper busy.
     */
    public static void useDisplayFrames() {
        // With pausing on, a posted frame callback runs only once the main looper's clock has
        // moved on by the frame delay, here 16 ms.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    /** Runs the main looper until the condition holds; 30 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, not looper time: each round moves the looper 100 ms but
        // sleeps only 5 ms, so looper time can run far past 30 s before the timeout fires.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs everything due in the next 100 ms of looper time, so posted delays and frames
            // come due; the sleep then gives the cloud's threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** Starts the activity the intent names, as the system would, and shows it. */
    @SuppressWarnings("unchecked")
    public static Activity show(Intent intent) throws ClassNotFoundException {
        // The intent must name a component, as nextStarted makes sure; an intent without one would
        // fail here with a NullPointerException.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, post-create, resume and visible; the
        // idle afterwards runs what those steps posted to the main looper.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The next activity the app starts; waits for it. */
    public static Intent nextStarted() throws InterruptedException {
        final Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it took. getNextStartedActivity
        // removes each intent it returns, so an intent without a component is dropped and the wait
        // goes on.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent() != null);
        return next[0];
    }

    /**
     * Shows each activity the app starts, until one of the given class shows, and returns it.
     */
    public static <T extends Activity> T follow(Class<T> until, Listener listener) throws Exception {
        // The loop has no bound of its own: if the wanted class never starts, the 30 s timeout
        // inside nextStarted ends it.
        while (true) {
            Activity activity = show(nextStarted());
            if (listener != null) {
                listener.onScreen(activity);
            }
            if (until.isInstance(activity)) {
                return until.cast(activity);
            }
        }
    }

    /** The texts the views under the root show, in layout order, the visible ones only. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    /** The texts of the activity's window and of the dialog shown on top, if any. */
    public static List<String> texts(Activity activity) {
        List<String> texts = texts(activity.getWindow().getDecorView());
        // The latest dialog may belong to an earlier screen, so its texts are added only while it
        // is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.addAll(texts(dialog.getWindow().getDecorView()));
        }
        return texts;
    }

    /** The view and all views under it. */
    public static List<View> views(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        // The type is checked in the loop condition on every round, so a plain View adds only
        // itself.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            views.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return views;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, so the walk stops here and never
        // reaches the visible views below it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Texts that are only whitespace are skipped, and kept texts are trimmed, so "  OK "
            // is listed as "OK".
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
