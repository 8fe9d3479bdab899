/*
 * Tests the security score screen against the TestCloud cloud. setUp subscribes the LAN router to
 * parental control, signs in, and loads the score through ScoreManager as the home gauge would,
 * then builds SecurityScoreActivity and waits for its card adapter. One test checks the gauge
 * values, the card order and the first-visit coach mark. The other runs a card's action in the
 * detail screen and feeds its result back. It then checks that the card leaves both the list and
 * the cloud and that returning to the screen fetches a higher score.
 */
package com.intel.shg.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;

import app.client.core.prefs.Preferences;
import app.device.util.AppPrefs;
import app.device.util.ScoreManager;
import app.error.ShpException;
import app.notification.RouterApiBase;
import app.ui.dialog.SecurityCardCoachMark;
import cloud.AppCloud;
import cloud.CloudStandIn;
import cloud.TestCloud;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/** The security score with its card pager; a card's action run, the card removed, the score reloaded. */
@RunWith(RobolectricTestRunner.class)
public class SecurityScoreActivityTest {

    private CloudStandIn cloud;
    private String routerId;
    /**
     * Kept so the second test can drive pause through resume, which makes the screen fetch the
     * score again.
     */
    private ActivityController<SecurityScoreActivity> controller;
    private SecurityScoreActivity activity;

    @Before
    public void setUp() throws Exception {
        Preferences.instance = null;
        // Both shared singletons are cleared so neither stored preferences nor a score from an
        // earlier test carries over.
        ScoreManager.instance = null;
        cloud = TestCloud.start();
        Context context = RuntimeEnvironment.getApplication();
        // Added before signIn, so the subscription is in place when the router is loaded.
        AppCloud.of(cloud).subscribe(AppCloud.of(cloud).lanRouterId(), "parentalControl");
        routerId = TestCloud.signIn(context, cloud);
        // The home screen's gauge loads the score before its tap opens this screen.
        final AtomicBoolean loaded = new AtomicBoolean();
        ScoreManager.getInstance().loadRouter(routerId, new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                loaded.set(true);
            }

            @Override
            public void onError(ShpException e) {
                // A failed load throws the cloud's ShpException wrapped in an AssertionError.
                throw new AssertionError(e);
            }
        });
        TestCloud.waitFor(loaded::get);
        controller = Robolectric.buildActivity(SecurityScoreActivity.class,
                new Intent(context, SecurityScoreActivity.class).putExtra("routerId", routerId)).setup();
        activity = controller.get();
        // cardAdapter is set only once the cards arrive, after setup() returns, so each test
        // starts with the cards in place.
        TestCloud.waitFor(() -> activity.cardAdapter != null);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void scoreAndCardsShown() {
        // The score 62 falls between yellowLimit 60 and maxValue 100; red ends at 30.
        assertEquals(62, activity.gaugeListener.startValue);
        assertEquals(30, activity.scoreGauge.redLimit);
        assertEquals(60, activity.scoreGauge.yellowLimit);
        assertEquals(100, activity.scoreGauge.maxValue);
        // The walkthrough card is left out; the rest come highest score first.
        assertEquals(2, activity.cardAdapter.getCount());
        assertEquals("Set up parental controls", ((TextView) activity.cardPager.getChildAt(0).findViewById(R.id.headerTv)).getText().toString());
        assertEquals("Name your devices", activity.cardAdapter.cards.get(1).getMessage());

        // A second later the first-visit coach mark explains the gauge and the swipe; a tap ends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SecurityCardCoachMark coachMark = (SecurityCardCoachMark) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, coachMark.findViewById(R.id.gaugeLayoutCM).getVisibility());
        assertEquals(View.VISIBLE, coachMark.findViewById(R.id.rlLeftRightMsg).getVisibility());
        coachMark.findViewById(R.id.coachMarkRl).performClick();
        assertFalse(coachMark.isShowing());
        // Dismissing the coach mark records both first-visit flags in AppPrefs.
        assertTrue(AppPrefs.isSecurityScoreCoach(activity) && AppPrefs.isSwipeCardCoach(activity));
    }

    @Test
    public void cardDoneIsRemovedAndScoreReloaded() throws Exception {
        activity.cardPager.getChildAt(0).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        // The card opens its detail screen for a result under request code 66; the same intent
        // goes back to receiveResult below so the activity can match the result to it.
        assertEquals(66, opened.requestCode);
        SecurityCardDetailActivity detail = Robolectric.buildActivity(SecurityCardDetailActivity.class, opened.intent).setup().get();
        assertEquals(detail.getString(R.string.parental_control), ((TextView) detail.findViewById(R.id.headerTv)).getText().toString());
        assertEquals("Done", ((TextView) detail.findViewById(R.id.tv_secondary_action)).getText().toString());

        // "Done" runs the card's request at the cloud and closes the card with its position.
        detail.findViewById(R.id.tv_secondary_action).performClick();
        assertTrue(detail.isFinishing());
        TestCloud.waitFor(() -> cloud.requests.contains("DELETE /SHG_MGMT/gamification/v3/cards/C3 200"));
        // The detail's result intent carries the card's position; the 200 ms idle lets the removal
        // posted on the main looper run.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals(1, activity.cardAdapter.getCount());
        assertEquals("Name your devices", activity.cardAdapter.cards.get(0).getMessage());
        JSONArray cards = AppCloud.of(cloud).router(routerId).getJSONArray("cards");
        // C3 is the id of the card whose DELETE was awaited above.
        assertFalse(cards.toString().contains("\"C3\""));

        // Back on the score screen the score is fetched again.
        controller.pause().stop().restart().start().resume();
        TestCloud.waitFor(() -> activity.gaugeListener.startValue == 72);
    }
}
