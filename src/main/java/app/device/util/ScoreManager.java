/*
 * A process-wide singleton that holds the selected router and its last loaded security score.
 * loadRouter must run first: it sets the router and fetches a score only when none usable is
 * stored. fetchScore loads the score and hands the result to the caller. refreshScore reloads the
 * score, stores it only when it changed, and then either shows the score dialog after a pending
 * reset or broadcasts scoreChangedAction.
 */
package app.device.util;

import android.content.Intent;

import com.intel.shg.SHGApplication;

import app.error.ShpException;
import app.notification.Router;
import app.notification.RouterApiBase;
import app.notification.RouterManager;
import app.notification.SecurityScore;

public final class ScoreManager {

    /**
     * Local broadcast action that refreshScore sends when a changed score arrives and no reset
     * dialog is shown.
     */
    public static String scoreChangedAction = "com.zenrivio.shp.SCORE_CHANGED";
    public static ScoreManager instance;

    public String routerId;
    public Router router;
    /**
     * Set by setPendingReset; refreshScore clears it only when a change raises the score.
     */
    public boolean pendingReset;
    public SecurityScore scoreState;

    /**
     * Lazily created under the class lock. loadRouter writes through this static field, so
     * getInstance must have run first.
     */
    public static synchronized ScoreManager getInstance() {
        if (instance == null) {
            instance = new ScoreManager();
        }
        return instance;
    }

    /**
     * Fetches the current score, and runs tasks that need to be done if the score is new.
     */
    public void refreshScore() {
        // Both router and scoreState must already be set, since both are dereferenced with no
        // check.
        final SecurityScore score = router.getSecurityScore();
        score.load(new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                int newScore = score.getCurrentScore();
                int oldScore = scoreState.getCurrentScore();
                // Any integer change counts. With old 70 and new 75 and a reset pending, the
                // dialog shows and the flag clears. With old 80 and new 75, the change is
                // broadcast and the flag stays set.
                if (Math.abs(newScore - oldScore) >= 1) {
                    scoreState = score;
                    if (isPendingReset() && newScore > oldScore) {
                        pendingReset = false;
                        SHGApplication.showSecurityScoreDialog(routerId);
                    } else {
                        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(SHGApplication.appContext).sendBroadcast(new Intent(scoreChangedAction));
                    }
                }
            }

            // A failed refresh leaves scoreState as it was and notifies no one.
            @Override
            public void onError(ShpException exception) {}
        });
    }

    /**
     * Refresh the scores.
     */
    public final void fetchScore(final RouterApiBase.Callback callback) {
        // With no router, this returns without calling either callback method.
        if (router == null) { return; }
        final SecurityScore score = router.getSecurityScore();
        score.load(new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                scoreState = score;
                callback.onSuccess();
            }

            @Override
            public void onError(ShpException exception) {
                // The score object is stored even when loading fails.
                scoreState = score;
                callback.onError(exception);
            }
        });


    }

    /**
     * Sets the router, and fetches the score if none is stored yet.
     */
    public void loadRouter(String routerId, final RouterApiBase.Callback callback) {
        instance.routerId = routerId;
        instance.router = RouterManager.getInstance().findRouter(instance.routerId);

        // A stored score of 0 or -2 is handled like no score and triggers a fetch; otherwise
        // success is reported at once.
        if (this.scoreState == null || this.scoreState.getCurrentScore() == 0 || this.scoreState.getCurrentScore() == -2) {
            fetchScore(callback);
        } else {
            callback.onSuccess();
        }
    }

    public void setPendingReset(boolean pendingReset) {
        this.pendingReset = pendingReset;
    }


    public void clearScoreState() {
        scoreState = null;
    }

    public SecurityScore getOrFetchScoreState() {
        // This falls back to the router's score object without loading it, so router must be set.
        if (scoreState == null)
            scoreState = router.getSecurityScore();

        return scoreState;
    }

    public boolean isPendingReset() {
        return pendingReset;
    }

}
