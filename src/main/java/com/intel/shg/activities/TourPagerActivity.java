/*
 * Runs an onboarding tour as a ViewPager of four or five pages, with one tappable dot per page, a
 * timer that advances the pages, and a label that reads skip or done. onCreate decides whether the
 * fifth page exists and sets pageCount, the index of the last page, which the adapter, the page
 * listener, the timer and skipTourActivity all read. In right-to-left mode the page order is
 * mirrored: the pager starts at index pageCount and the tour ends at index 0. Leaving through
 * skipTourActivity records a finished or skipped tour and opens the login flow.
 */
package com.intel.shg.activities;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;

import app.analytics.Analytics;
import app.ui.base.BaseActivity;
import app.device.util.AppPrefs;
import app.device.util.DeviceUtils2;

public class TourPagerActivity extends BaseActivity implements View.OnClickListener {
  public ViewPager pager;
  public TourPagerAdapter adapter;
  public ImageView firstIndicator;
  public ImageView secondIndicator;
  public ImageView thirdIndicator;
  public ImageView fourthIndicator;
  public ImageView fifthIndicator;
  public ViewPager.OnPageChangeListener pageListener;
  public Runnable autoScrollTask;

  /**
   * Index of the last page, not the number of pages: 3 means four pages (0 to 3). onCreate raises
   * it to 4 when the fifth page is on, and the adapter then reports pageCount + 1 = 5 pages.
   */
  public int pageCount = 3;
  /**
   * Set once in onCreate before the adapter exists; the listener and adapter branch on it to
   * choose the final page and the layout order.
   */
  public boolean fifthPageEnabled;

  /**
   * Tapping a dot jumps to its page. The dot is also marked here because setCurrentItem on the
   * page already shown fires no onPageSelected, which otherwise clears and redraws all dots.
   */
  @Override public void onClick(View v) {
    final int viewId = v.getId();
    switch (viewId) {
      case R.id.viewPager_first_indicator:
        firstIndicator.setImageResource(R.drawable.selected_indicator_vpager);
        pager.setCurrentItem(0);
        break;
      case R.id.viewPager_second_indicator:
        secondIndicator.setImageResource(R.drawable.selected_indicator_vpager);
        pager.setCurrentItem(1);
        break;
      case R.id.viewPager_three_indicator:
        thirdIndicator.setImageResource(R.drawable.selected_indicator_vpager);
        pager.setCurrentItem(2);
        break;
      case R.id.viewPager_four_indicator:
        fourthIndicator.setImageResource(R.drawable.selected_indicator_vpager);
        pager.setCurrentItem(3);
        break;
      case R.id.viewPager_five_indicator:
        fifthIndicator.setImageResource(R.drawable.selected_indicator_vpager);
        pager.setCurrentItem(4);
        break;
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tour_activity);
    // Has to come before the adapter is created, because getCount reads pageCount, which the block
    // below raises.
    fifthPageEnabled = isFifthPageSupported();
    pager = (ViewPager) findViewById(R.id.viewPagerTour);
    firstIndicator = (ImageView) findViewById(R.id.viewPager_first_indicator);
    secondIndicator = (ImageView) findViewById(R.id.viewPager_second_indicator);
    thirdIndicator = (ImageView) findViewById(R.id.viewPager_three_indicator);
    fourthIndicator = (ImageView) findViewById(R.id.viewPager_four_indicator);
    fifthIndicator = (ImageView) findViewById(R.id.viewPager_five_indicator);
    // The fourth dot is always shown, since there are at least four pages; the fifth dot only
    // appears and takes clicks when the fifth page is on.
    fourthIndicator.setVisibility(View.VISIBLE);
    firstIndicator.setOnClickListener(this);
    secondIndicator.setOnClickListener(this);
    thirdIndicator.setOnClickListener(this);
    fourthIndicator.setOnClickListener(this);
    if (fifthPageEnabled) {
      pageCount++;
      fifthIndicator.setVisibility(View.VISIBLE);
      fifthIndicator.setOnClickListener(this);
    }
    adapter = new TourPagerAdapter();
    pager.setAdapter(adapter);

    setupPageListener();

    // Right-to-left starts on the highest index, the tour's first page, so the first dot, which
    // stands for index 0 and the final page, is cleared. Left-to-right selects index 0, which the
    // pager already shows, so no page change fires and the first dot is marked by hand.
    if (DeviceUtils2.isRightToLeft()) {
      pager.setCurrentItem(pageCount);
      firstIndicator.setImageResource(R.drawable.unselected_indicator_vpager);
    } else {
      pager.setCurrentItem(0);
      firstIndicator.setImageResource(R.drawable.selected_indicator_vpager);
    }

    // Every 5000 ms, moves one page toward the end of the tour (index up in left-to-right, down in
    // right-to-left) and reposts itself. It stops posting once the move lands on the final index.
    // Example, left-to-right with pageCount 4: 0, 1, 2, 3, 4, and at 4 the chain ends.
    autoScrollTask = new Runnable() {
      @Override public void run() {
        if (DeviceUtils2.isRightToLeft()) {
          pager.setCurrentItem(pager.getCurrentItem() - 1);
          if (pager.getCurrentItem() == 0) {
            pager.removeCallbacks(this);
            return;
          }
        } else {
          pager.setCurrentItem(pager.getCurrentItem() + 1);
          if (pager.getCurrentItem() == pageCount) {
            pager.removeCallbacks(this);
            return;
          }
        }

        pager.postDelayed(this, 5000);
      }
    };

    pager.postDelayed(autoScrollTask, 5000);
    // A limit of 5 keeps every page of a tour of at most five pages attached, so each page is
    // inflated once.
    pager.setOffscreenPageLimit(5);
    // Each touch restarts the 5000 ms countdown, so the timer doesn't turn the page right after a
    // swipe. A touch also starts the timer again after it has stopped. Returning false leaves the
    // touch to the pager, so swiping still works.
    pager.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        pager.removeCallbacks(autoScrollTask);
        pager.postDelayed(autoScrollTask, 5000);
        return false;
      }
    });
  }

  public final boolean isFifthPageSupported() {
    return true;
  }

  public final void setupPageListener() {
    pageListener = new ViewPager.OnPageChangeListener() {

      @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      // Clears every dot, then marks the dot for position. The label reads skip on every page but
      // the final one (index pageCount in left-to-right, 0 in right-to-left), where the cases
      // below set it to done.
      @Override public void onPageSelected(int position) {
        firstIndicator.setImageResource(R.drawable.unselected_indicator_vpager);
        secondIndicator.setImageResource(R.drawable.unselected_indicator_vpager);
        thirdIndicator.setImageResource(R.drawable.unselected_indicator_vpager);
        fourthIndicator.setImageResource(R.drawable.unselected_indicator_vpager);
        if (fifthPageEnabled) {
          fifthIndicator.setImageResource(R.drawable.unselected_indicator_vpager);
        }

        if (DeviceUtils2.isRightToLeft()) {
          if (position != 0) {
            TextView tv = (TextView) findViewById(R.id.tv_skip_tour);
            tv.setText(getString(R.string.skip_tour));
          }
        } else {
          if (position != pageCount) {
            TextView tv = (TextView) findViewById(R.id.tv_skip_tour);
            tv.setText(getString(R.string.skip_tour));
          }
        }
        switch (position) {
          case 0:
            firstIndicator.setImageResource(R.drawable.selected_indicator_vpager);

            if (DeviceUtils2.isRightToLeft()) {
              TextView tv = (TextView) findViewById(R.id.tv_skip_tour);
              tv.setText(getString(R.string.done));
            }
            break;
          case 1:
            secondIndicator.setImageResource(R.drawable.selected_indicator_vpager);
            break;
          case 2:
            thirdIndicator.setImageResource(R.drawable.selected_indicator_vpager);
            break;
          case 3:
            fourthIndicator.setImageResource(R.drawable.selected_indicator_vpager);
            // Index 3 is the final page in left-to-right only when there is no fifth page.
            if (!DeviceUtils2.isRightToLeft() && !fifthPageEnabled) {
              TextView tv = (TextView) findViewById(R.id.tv_skip_tour);
              tv.setText(getString(R.string.done));
            }
            break;
          case 4:
            fifthIndicator.setImageResource(R.drawable.selected_indicator_vpager);
            if (!DeviceUtils2.isRightToLeft() && fifthPageEnabled) {
              TextView tv = (TextView) findViewById(R.id.tv_skip_tour);
              tv.setText(getString(R.string.done));
            }
            break;
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {
        // do nothing
      }
    };
    pager.addOnPageChangeListener(pageListener);
  }

  public class TourPagerAdapter extends PagerAdapter {

    /**
     * pageCount holds the last index, so the count is one more: 4 pages without the fifth page, 5
     * with it.
     */
    @Override public int getCount() {
      return pageCount + 1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // The cast assumes each page layout has a RelativeLayout at its root.
      container.removeView((RelativeLayout) object);
    }

    /**
     * Inflates the layout for position and widens its icon. Right-to-left lists the layouts in
     * reverse so the tour reads from the right: with five pages, left-to-right shows content,
     * content_two, content_three, content_four, content_alexa at 0 to 4, and right-to-left shows
     * them from content_alexa down to content. With four pages, right-to-left maps 0 to 3 onto
     * content_four down to content.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      View view = null;
      DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

      // 30 percent of the screen width, taken off the icon width
      float zoomFactor = (displayMetrics.widthPixels) * 0.3F;
      RelativeLayout.LayoutParams layoutParams;

      switch (position) {
        case 0:
          if (DeviceUtils2.isRightToLeft()) {
            if (!fifthPageEnabled) {
              view = getLayoutInflater().inflate(R.layout.content_four, null);
            } else {
              view = getLayoutInflater().inflate(R.layout.content_alexa, null);
            }
          } else {
            view = getLayoutInflater().inflate(R.layout.content, null);
          }

          layoutParams = (RelativeLayout.LayoutParams) view.findViewById(R.id.ivIcon).getLayoutParams();
          // The icon gets 70% of the screen width: on a 1080 px screen, zoomFactor is 324 and the
          // width is 756.
          layoutParams.width = (int) (displayMetrics.widthPixels - (zoomFactor));
          view.findViewById(R.id.ivIcon).setLayoutParams(layoutParams);

          break;
        case 1:
          if (DeviceUtils2.isRightToLeft()) {
            if (!fifthPageEnabled) {
              view = getLayoutInflater().inflate(R.layout.content_three, null);
            } else {
              view = getLayoutInflater().inflate(R.layout.content_four, null);
            }
          } else {
            view = getLayoutInflater().inflate(R.layout.content_two, null);
          }

          layoutParams =
              (RelativeLayout.LayoutParams) view.findViewById(R.id.ivIcon).getLayoutParams();
          layoutParams.width = (int) (displayMetrics.widthPixels - (zoomFactor));
          view.findViewById(R.id.ivIcon).setLayoutParams(layoutParams);

          break;
        case 2:
          if (DeviceUtils2.isRightToLeft() && !fifthPageEnabled) {
            view = getLayoutInflater().inflate(R.layout.content_two, null);
          } else {
            view = getLayoutInflater().inflate(R.layout.content_three, null);
          }

          layoutParams =
              (RelativeLayout.LayoutParams) view.findViewById(R.id.ivIcon).getLayoutParams();
          layoutParams.width = (int) (displayMetrics.widthPixels - (zoomFactor));
          view.findViewById(R.id.ivIcon).setLayoutParams(layoutParams);
          break;
        case 3:
          if (DeviceUtils2.isRightToLeft()) {
            if (!fifthPageEnabled) {
              view = getLayoutInflater().inflate(R.layout.content, null);
            } else {
              view = getLayoutInflater().inflate(R.layout.content_two, null);
            }
          } else {
            view = getLayoutInflater().inflate(R.layout.content_four, null);
          }

          layoutParams =
              (RelativeLayout.LayoutParams) view.findViewById(R.id.ivIcon).getLayoutParams();
          layoutParams.width = (int) (displayMetrics.widthPixels - (zoomFactor));
          view.findViewById(R.id.ivIcon).setLayoutParams(layoutParams);
          break;
        // Reached only with the fifth page on; this page's icon keeps the width from its layout.
        case 4:
          if (DeviceUtils2.isRightToLeft()) {
            view = getLayoutInflater().inflate(R.layout.content, null);
          } else {
            view = getLayoutInflater().inflate(R.layout.content_alexa, null);
          }
          break;
      }

      // The view itself is the page key, which isViewFromObject compares by identity.
      container.addView(view);
      return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }
  }

  /**
   * Counts as "done" and turns the tour off for later launches only when the pager is on the final
   * page (index pageCount, or 0 in right-to-left). Any other position is tracked as a skip. Both
   * paths then exit.
   */
  public void skipTourActivity(View view) {
    if (pager.getCurrentItem() == (DeviceUtils2.isRightToLeft() ? 0 : pageCount)) {
      AppPrefs.setShowTour(this, false);

      Analytics.trackEvent(getApplicationContext(), "tour_done", "Application",
          "Onboarding", "Tour - Done", new String[] { "Tour - Done" }, "Tour",
          "Menu - Quick tour", routerId);
    } else {
      Analytics.trackEvent(getApplicationContext(), "tour_skip", "Application",
          "Onboarding", "Tour - Skip", new String[] { "Tour - Skip" }, "Tour", null,
          routerId);
    }

    ((SHGApplication) getApplication()).launchLogin(this);
  }
}
