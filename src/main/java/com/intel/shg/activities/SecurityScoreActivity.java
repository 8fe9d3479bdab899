/*
 * Shows a score gauge above a horizontally paged list of cards taken from the router's card list,
 * and the gauge animates to the score of whichever card is selected. onCreate reads the score
 * range from ScoreManager, then loads cards either at once or after the shared-element enter
 * transition ends. loadCards sorts the cards and installs the adapter on the first success, and
 * onPageSelected keeps the gauge and currentPage in step. When a card's screen returns RESULT_OK,
 * the card is removed and pendingRefresh is set, so onRestart refetches the score. ScoreManager's
 * pending-reset flag is set in onResume for a registered device and cleared on back or destroy.
 */
package com.intel.shg.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Transition;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.viewpager.widget.ViewPager;

import com.dlink.mcafee.defend.R;
import com.intel.shg.views.Gauges;

import app.device.util.AppPrefs;
import app.device.util.AppState;
import app.device.util.DeviceUtils2;
import app.device.util.Logger;
import app.device.util.ScoreManager;
import app.error.ShpException;
import app.notification.Card;
import app.notification.CardList;
import app.notification.Router;
import app.notification.RouterApiBase;
import app.notification.RouterManager;
import app.ui.adapters.CardPagerAdapter;
import app.ui.base.BaseActivity;
import app.ui.dialog.ScrollerWithDuration;
import app.ui.dialog.SecurityCardCoachMark;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class SecurityScoreActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	public Router dataManager;

	public ViewPager cardPager;

	public CardPagerAdapter cardAdapter;

	/**
	 * Index of the selected card, kept by onPageSelected; it can exceed the card count after cards
	 * change, so every use clamps it first.
	 */
	public int currentPage;

	public Gauges scoreGauge;

	public CardList cardStore;

	public Animation gaugeAnimation;

	public Gauges.GaugeAnimationListener gaugeListener;

	public int gaugeStartValue;

	public int gaugeMaxValue;

	public int gaugeGoodValue;

	public int gaugeWarnValue;

	/**
	 * Set only by onActivityResult when a card is removed, then consumed and reset in onRestart.
	 */
	public boolean pendingRefresh;

	public ScoreManager scoreManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_security_score);

		boolean playEnterTransition = false;
		Bundle b = getIntent().getExtras();

		if (b != null) {
			playEnterTransition = b.getBoolean("gauge_animation_required");
		}

		// routerId is inherited from BaseActivity and selects both the router whose cards are
		// shown and the router whose score is loaded.
		dataManager = RouterManager.getInstance().findRouter(routerId);
		scoreManager = ScoreManager.getInstance();

		gaugeStartValue = scoreManager.getOrFetchScoreState().getCurrentScore();
		gaugeWarnValue = scoreManager.getOrFetchScoreState().getLow();
		gaugeGoodValue = scoreManager.getOrFetchScoreState().getMedium();
		gaugeMaxValue = scoreManager.getOrFetchScoreState().getMaxScore();

		cardPager = (ViewPager) findViewById(R.id.viewPagerContent);
		scoreGauge = (Gauges) findViewById(R.id.score_gauge);

		// The 0-to-1 fade only drives the listener; the needle itself moves through
		// gaugeListener.animateTo with the start value, limits and maximum passed here.
		gaugeAnimation = new AlphaAnimation(0, 1);
		gaugeListener = scoreGauge.new GaugeAnimationListener(this,
				gaugeStartValue, gaugeWarnValue, gaugeGoodValue, gaugeMaxValue,
				0);

		gaugeAnimation.setAnimationListener(gaugeListener);

		cardStore = dataManager.getCardList();

		// A stored current score of exactly -2 triggers a fetch from the router instead of using
		// the cached state.
		if (scoreManager.getOrFetchScoreState().getCurrentScore() == -2) {
			loadScore();
		}

		// With the "gauge_animation_required" extra on Lollipop or later, cards load only when the
		// shared-element transition ends, and the listener removes itself so the load runs once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && playEnterTransition) {
			getWindow()
					.getSharedElementEnterTransition()
					.addListener(new Transition.TransitionListener() {

						@Override
						public void onTransitionStart(Transition transition) {

						}

						@Override
						public void onTransitionResume(Transition transition) {

						}

						@Override
						public void onTransitionPause(Transition transition) {

						}

						@Override
						public void onTransitionEnd(Transition transition) {
							getWindow().getSharedElementEnterTransition()
									.removeListener(this);
							loadCards();
						}

						@Override
						public void onTransitionCancel(Transition transition) {

						}
					});
		} else {
			loadCards();
		}

	}

	@Override
	public void onDestroy() {
		// Clearing here and in onBackPressed means the flag stays true only while this screen is
		// in use for a registered device.
		ScoreManager.getInstance().setPendingReset(false);
		super.onDestroy();
	}

	@Override
	public void onRestart() {

		super.onRestart();

		// The flag is reset even when it was already false, so one card removal causes one score
		// reload.
		if (pendingRefresh) {
			// The stored score is dropped, so loadScore fetches the one the card's action changed.
			scoreManager.clearScoreState();
			loadScore();
		}

		pendingRefresh = false;
	}

	@Override
	public void onResume() {
		if (DeviceUtils2.isDeviceRegistered(routerId)) {
			ScoreManager.getInstance().setPendingReset(true);
		}
		super.onResume();
	}

	public void closeScoreActivity(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		ScoreManager.getInstance().setPendingReset(false);
		// When AppState reports the app inactive, the screen is finished directly instead of
		// taking the default back behaviour.
		if (!AppState.isAppActive(this)) {
			finish();
		} else {
			super.onBackPressed();
		}
	}

	public final void setupPager() {
		// Turning off padding clipping with 30dp side padding lets the neighbouring cards show at
		// the edges, with 10dp between pages; the listener drives the gauge.
		cardPager.setClipToPadding(false);
		cardPager.setPadding((int) DeviceUtils2.dpToPx(this, 30), 0,
				(int) DeviceUtils2.dpToPx(this, 30), 0);
		cardPager.setPageMargin((int) DeviceUtils2.dpToPx(this, 10));
		cardPager.addOnPageChangeListener(this);
	}

	public final void loadCards() {
		// The cached cards are cleared only while the app is active; otherwise the old list stays
		// in place while the load runs.
		if (AppState.isAppActive(this)) {
			cardStore.getCards().clear();
		}

		showProgressBar();

		cardStore.load(new RouterApiBase.Callback() {

			@Override
			public void onSuccess() {
				// The callback can arrive after the screen is gone, so it returns before touching
				// any view.
				if (isActivityDestroyed()) {
					return;
				}

				// Highest score comes first in left-to-right layouts and last in right-to-left
				// ones. For scores 5, 20 and 10, LTR gives 20, 10, 5 with page 0 shown; RTL gives
				// 5, 10, 20 and currentPage starts at the list size, which the clamp below pulls
				// back to index 2.
				Collections.sort(cardStore.getCards(), new Comparator<Card>() {
					@Override
					public int compare(Card lhs, Card rhs) {
						if (DeviceUtils2.isRightToLeft()) {
							return (lhs.getScore() - rhs.getScore());
						} else {
							return (rhs.getScore() - lhs.getScore());
						}
					}
				});

				hideProgressBar();

				if (cardAdapter == null) {
					if (DeviceUtils2.isRightToLeft()) {
						currentPage = cardStore.getCards().size();
					}

					// remove walkthrough from list ;
					Iterator<Card> iterator = cardStore.getCards().iterator();
					while (iterator.hasNext()) {
						Card card = iterator.next();

						if (card.getType() == Card.CardType.WALKTHROUGH) {
							iterator.remove();
							break;
						}
					}

					cardAdapter = new CardPagerAdapter(SecurityScoreActivity.this,
							cardStore.getCards(), routerId);
					if (AppPrefs.isShowCard(SecurityScoreActivity.this)) {
						cardAdapter.enableShowCard();
					}

					setupPager();
					cardPager.setAdapter(cardAdapter);
					animatePager();

				} else {
					// A later load reuses the existing adapter; if it now has no cards, the pager
					// is swapped for the caught-up view and the gauge drops to 0.
					cardAdapter.notifyDataSetChanged();
					if (cardAdapter.cards.isEmpty()) {
						cardPager.setVisibility(View.GONE);
						findViewById(R.id.rl_caught_up).setVisibility(View.VISIBLE);
						gaugeListener.animateTo(0);
						return;
					}
				}

				// With the show-card preference set, the gauge is not positioned here at all.
				if (!AppPrefs.isShowCard(SecurityScoreActivity.this) && !cardAdapter.cards.isEmpty()) {
					scoreGauge.startAnimation(gaugeAnimation);

					// Clamp example: with 3 cards and currentPage 5, the page becomes 2.
					if (currentPage >= cardAdapter.getCount()) {
						currentPage = cardAdapter.getCount() - 1;
					}

					cardPager.setCurrentItem(currentPage);
					gaugeListener.animateTo(cardAdapter.cards.get(currentPage).getScore());
				}

				// The coach mark is checked one second later, and the destroyed check is repeated
				// because the screen may have closed during the delay.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						if (isActivityDestroyed()) {
							return;
						}

						/*
						 * The coach mark is shown while the security score coach mark is unseen,
						 * or while the swipe coach mark is unseen and there are several cards.
						 */
						if ((AppPrefs.isSwipeCardCoach(SecurityScoreActivity.this) || cardAdapter == null
								|| cardAdapter.cards.size() <= 1)
								&& AppPrefs.isSecurityScoreCoach(SecurityScoreActivity.this)) {
							return;
						}

						new SecurityCardCoachMark(SecurityScoreActivity.this).showCoachMark(
								findViewById(R.id.securityScorlActivityRl),
								cardAdapter.cards.size() == 1);
					}
				}, 1000);
			}

			@Override
			public void onError(ShpException error) {
				// The pager is still set up after a failure, and an error dialog appears only when
				// an error object is passed.
				animatePager();
				if (error != null) {
					showErrorDialog(
							error,
							null,
							getResources().getString(
									R.string.failed_to_load_card), true, false);
				}
			}
		});
	}

	public final void loadScore() {
		showProgressBar();
		scoreManager.loadRouter(routerId, new RouterApiBase.Callback() {
			@Override
			public void onSuccess() {

				hideProgressBar();
				// The new score state replaces the gauge's start value, limits and maximum, so the
				// next animateTo uses them. The positioning after this needs cardAdapter to be
				// non-null because the score can arrive before the cards.
				gaugeListener.startValue = scoreManager.getOrFetchScoreState()
						.getCurrentScore();
				scoreGauge.redLimit = scoreManager.getOrFetchScoreState()
						.getLow();
				scoreGauge.yellowLimit = scoreManager.getOrFetchScoreState()
						.getMedium();
				scoreGauge.maxValue = scoreManager.getOrFetchScoreState()
						.getMaxScore();
				if (!AppPrefs.isShowCard(SecurityScoreActivity.this) && cardAdapter != null && !cardAdapter.cards.isEmpty()) {
					scoreGauge.startAnimation(gaugeAnimation);

					if (currentPage >= cardAdapter.getCount()) {
						currentPage = cardAdapter.getCount() - 1;
					}

					cardPager.setCurrentItem(currentPage);
					gaugeListener.animateTo(cardAdapter.cards.get(currentPage).getScore());
				}

			}

			@Override
			public void onError(ShpException error) {
				if (error != null) {
					showErrorDialog(
							error,
							null,
							getResources().getString(
									R.string.failed_to_load_score), false,
							false);
				}
			}
		});
	}

	public void removeCard(final int removedCard) {

		// Indexes outside the adapter's range are ignored.
		if (removedCard < 0 || removedCard >= cardAdapter.getCount()) {
			return;
		}

		if (removedCard >= cardAdapter.getCount()) {
			return;
		}

		// The removal runs 100ms later; setting the adapter again makes the pager rebuild its
		// pages for the shifted positions.
		cardPager.postDelayed(new Runnable() {

			@Override
			public void run() {

				cardAdapter.removeItem(removedCard);
				cardPager.setAdapter(cardAdapter);
				cardAdapter.notifyDataSetChanged();

				int newSelection = removedCard;

				// When the last card is removed, the selection moves back one: removing index 2 of
				// 3 leaves 2 cards and selects 1, and removing the only card selects 0.
				// onPageSelected is called directly because setCurrentItem gives no page callback
				// when the index does not change.
				if (removedCard == cardAdapter.getCount()) {
					newSelection = removedCard - 1 <= 0 ? 0 : removedCard - 1;
				}

				cardPager.setCurrentItem(newSelection, true);
				onPageSelected(newSelection);
			}
		}, 100);
	}

	@Override
	public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int page) {
		if (cardAdapter.cards.isEmpty()) {
			cardPager.setVisibility(View.GONE);
			findViewById(R.id.rl_caught_up).setVisibility(View.VISIBLE);
			gaugeListener.animateTo(0);
			return;
		} else{
			cardPager.setVisibility(View.VISIBLE);
			findViewById(R.id.rl_caught_up).setVisibility(View.GONE);
		}

		// Card scores below 1 show on the gauge as 0.
		if(cardAdapter.cards.get(page).getScore()<1){
			gaugeListener.animateTo(0);
		}else {
			gaugeListener.animateTo(cardAdapter.cards.get(page).getScore());
		}
		
		currentPage = page;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 66:
			if (resultCode == Activity.RESULT_OK) {
				// Only request 66 with RESULT_OK counts, and any "card_key" other than -5 (a
				// missing key reads as 0) removes the current card.
				if (data.getIntExtra("card_key", 0) != -5) {
					pendingRefresh = true;
					removeCard(currentPage);
				}
			}
			break;
		}
	}

	public final void animatePager() {
		final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

		// The 200 passed to ScrollerWithDuration is placed into ViewPager's private mScroller
		// field by reflection, so later page changes scroll with that duration. If the field
		// cannot be set, the exception is logged and the selection and gauge update below are
		// skipped, because they sit inside the same try block.
		ScrollerWithDuration scroller = new ScrollerWithDuration(
				SecurityScoreActivity.this, interpolator, 200);

		Field mScroller;
		try {
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			mScroller.set(cardPager, scroller);

			cardPager.setCurrentItem(currentPage);
			onPageSelected(currentPage);
		} catch (Exception e) {
			Logger.logError(e);
		}
	}

}
