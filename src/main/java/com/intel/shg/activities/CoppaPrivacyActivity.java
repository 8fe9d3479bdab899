/*
 * Shows the COPPA privacy notice as HTML with clickable links and enables the accept button only
 * once the text has been scrolled to its end. The scroll position is checked by a scroll listener
 * and once more 500 ms after creation, so text that already fits on screen also enables the
 * button. Accepting returns RESULT_OK and going back returns RESULT_CANCELED. Both the show and
 * accept analytics events carry the shared params map.
 */
package com.intel.shg.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;
import com.intel.shg.views.PrivacyScrollView;

import app.analytics.Analytics;
import app.ui.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

public class CoppaPrivacyActivity extends BaseActivity {

    public PrivacyScrollView scrollView;
    public View              acceptButton;
    /**
     * Analytics parameters sent with both COPPA events; it holds profileId only when the extras
     * lack the without_accept_btn key.
     */
    public Map<String, String> params = new HashMap<String, String>();
    public String profileId;

    /**
     * Measures the last child's bottom against the visible bottom edge. For example, child bottom
     * 2000, view height 800 and scrollY 1200 give diff 0, which enables the button.
     */
    public final void checkScrollEnd(ScrollView scrollView) {
        View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
        int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
        if (diff <= 0) {
            // Nothing here disables the button again, so scrolling back up keeps it enabled.
            acceptButton.setEnabled(true);
        }
    }

    public void acceptPrivacyNotice(View view) {
        setResult(Activity.RESULT_OK);
        Analytics.trackEvent(this, "accept_coppa", "Application", "COPPA", "COPPA Accepted", null, "COPPA", null, routerId, params);
        finish();
    }

    public void goBack(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coppa_privacy);

        TextView tvPrivacy = (TextView) findViewById(R.id.tvPrivacy);
        tvPrivacy.setText(Html.fromHtml(getString(R.string.coppa_notice)));
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());

        scrollView = (PrivacyScrollView) findViewById(R.id.scrollView);
        acceptButton = findViewById(R.id.btn_coppa_accept);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The mere presence of without_accept_btn skips reading profileId, even when its value
            // is false.
            if (extras.containsKey("without_accept_btn")) {
                if (extras.getBoolean("without_accept_btn")) {
                    acceptButton.setVisibility(View.GONE);
                }
            } else {
                profileId = extras.getString("profileId");
                params.put("profileId", profileId);
            }
        }

        scrollView.setScrollViewListener(new PrivacyScrollView.ScrollChangeListener() {

            @Override
            public void onScrolled(ScrollView scrollView, int x, int y, int oldx, int oldy) {
                checkScrollEnd(scrollView);
            }
        });

        // Runs after the first layout pass, when getBottom and getHeight have real values; short
        // text that never scrolls would otherwise leave the button disabled.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkScrollEnd(scrollView);
            }
        }, 500L);

        overridePendingTransition(R.anim.enter_from_bottom, 0);
        Analytics.trackEvent(this, "show_coppa", "Application", "COPPA", "Show Coppa", null, "COPPA", null, routerId, params);
        Analytics.trackScreen("COPPA", null, null, null, routerId);
    }
}
