/*
 * Application lifecycle callbacks that log each activity transition and keep SHGApplication.active
 * in step with whether an activity is resumed. They also set the application's appStarted flag the
 * first time the main, setup or waiting activity starts. The constructor replaces appStarted with
 * a fresh false flag, so it must run before any tracked activity starts. Once the flag is true,
 * nothing here sets it back to false.
 */
package app.device.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.intel.shg.SHGApplication;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.activities.TurnOnSHPServicesActivity;
import com.intel.shg.activities.TurnOnSHPWaitingActivity;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tracks lifecycle of all Activities of the app to set the 'started' flag once
 * one of the main, setup or waiting activities has started.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    public SHGApplication application;
    /**
     * Activities are identified by simple class name, and these three names are matched in
     * onActivityStarted.
     */
    public final String mainActivityName = MainActivity.class.getSimpleName();
    public final String setupActivityName = TurnOnSHPServicesActivity.class.getSimpleName();
    public final String waitingActivityName = TurnOnSHPWaitingActivity.class.getSimpleName();

    /**
     * Installs a new false appStarted flag on the application, replacing any earlier one.
     */
    public ActivityTracker(SHGApplication application) {
        this.application = application;
        application.appStarted = new AtomicBoolean(false);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.logInfo("Created" + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.logInfo("Destroyed" + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared on every pause and set on every resume. When switching activities the old one
        // pauses before the new one resumes, so the flag ends up true.
        SHGApplication.active.set(false);
        Logger.logInfo("Paused" + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Set for any activity, not only the three tracked ones.
        SHGApplication.active.set(true);
        Logger.logInfo("resumed" + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Logger.logInfo("saveInstance" + activity.getClass().getSimpleName());
    }

    /**
     * set the activityStarted flag only when the main, setup or waiting activity has started
     * @param activity
     */
    @Override
    public void onActivityStarted(Activity activity) {
        Logger.logInfo("Started" + activity.getClass().getSimpleName());
        String activityName = activity.getClass().getSimpleName();
        // Started activities with any other name leave the flag unchanged. The get check skips the
        // write once the flag is already true.
        if (!application.appStarted.get() && (mainActivityName.equals(activityName) ||
                setupActivityName.equals(activityName) || waitingActivityName.equals(activityName))) {
            application.appStarted.set(true);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.logInfo("stopped" + activity.getClass().getSimpleName());
    }
}
