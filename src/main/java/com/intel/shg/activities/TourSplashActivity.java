/*
 * Shows the tour's entry screen, logs it as the Tour screen, and offers two handlers that take a
 * View as click handlers do. proceedTour opens TourPagerActivity with the same routerId and closes
 * this screen, while skipTour goes straight to login. Both log an onboarding event, and the start
 * event carries the trigger that opened the tour.
 */
package com.intel.shg.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;

import app.analytics.Analytics;
import app.ui.base.BaseActivity;

public class TourSplashActivity extends BaseActivity {

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tour_splash_entry);

    ImageView ivProceed = (ImageView) findViewById(R.id.iv_proceed);
    TextView tvSkipTour = (TextView) findViewById(R.id.tv_skip_tour);

    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    // 30 percent of the screen width, taken off the icon width
    float zoomFactor = (displayMetrics.widthPixels) * 0.3F;

    RelativeLayout.LayoutParams lp2 =
        (RelativeLayout.LayoutParams) findViewById(R.id.ivIcon).getLayoutParams();
    // Sets the icon to 70% of the screen width on the params object the view already holds, before
    // the view's first layout.
    lp2.width = (int) (displayMetrics.widthPixels - (zoomFactor));

    Analytics.trackScreen("Tour", null, null, null, routerId);
  }

  public void proceedTour(View v) {
    startActivity(new Intent(this, TourPagerActivity.class).putExtra("routerId", routerId));
    finish();
    Analytics.trackEvent(getApplicationContext(), "tour_start", "Application",
        "Onboarding", "Tour - Start", new String[] { "Tour - Start" }, "Tour",
        getTourTrigger(), routerId);
  }

  public void skipTour(View v) {
    ((SHGApplication) getApplication()).launchLogin(this);

    Analytics.trackEvent(getApplicationContext(), "tour_skip", "Application",
        "Onboarding", "Tour - Skip", new String[] { "Tour - Skip" }, "Tour", null,
        routerId);
  }

  /**
   * Uses the first-launch label when the launching intent has no tour_trigger extra.
   */
  public final String getTourTrigger() {
    return getIntent().getStringExtra("tour_trigger")
        != null ? getIntent().getStringExtra("tour_trigger") : "First Time app launched";
  }
}
