/*
 * Drives the home screen's center panel: a security-score gauge, a loader and offline indicator,
 * one notification card with two buttons, and an unseen-notification count badge. onCreateView
 * binds the views, starts the loader spin and registers a local broadcast receiver. reloadRouter
 * must run before the receiver or markNotificationsSeen do anything, because it creates the
 * notifications list they test for null. loadScore asks the shared ScoreManager for the router's
 * score; its callbacks hide the loader, animate the gauge or show a failure, and call
 * bindNotificationCard, whose button handlers fade the card out and usually rebind it. The offline
 * flag, set by showOfflineState and cleared by hideWifiWarning, blocks score reloads and card
 * binding.
 */
package app.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.activities.DevicePoliciesActivity;
import com.intel.shg.activities.MLSHelpActivity;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.activities.SecurityScoreActivity;
import com.intel.shg.activities.TourSplashActivity;
import com.intel.shg.views.Gauges;

import app.analytics.Analytics;
import app.device.util.AppPrefs;
import app.device.util.DeviceRepository;
import app.device.util.DeviceUtils2;
import app.device.util.Logger;
import app.device.util.ScoreManager;
import app.error.ShpException;
import app.notification.Notification2;
import app.notification.NotificationAction;
import app.notification.RouterApiBase;
import app.notification.RouterManager;
import app.client.core.prefs.Preferences;
import app.ui.base.BaseActivity;
import app.ui.dialog.HomeCoachMarkDialog;
import app.ui.dialog.InterpolatorFactory;

import java.util.ArrayList;
import java.util.List;

public class CenterFragment extends BaseFragment {

	private Gauges gauge;
	private TextView gaugeInfoTv;
	private	HomeCoachMarkDialog tourPopup;
	private	TextView viewDetailsTv;
	private	ImageView shadowIv;
	private	TextView devicesTv;

	/**
	 * Router whose data this screen shows; read from the hosting BaseActivity by loadRouterId and
	 * reloadRouter, and passed to the repository lookups and started activities.
	 */
	private String routerId;

	/**
	 * Unseen notifications rebuilt by refreshCards; stays null until reloadRouter runs, and that
	 * null is what NotificationReceiver and markNotificationsSeen test to skip work before setup.
	 */
	private List<Notification2> notifications;

	private TextView notificationTitleTv;
	private ImageView arrowUpIv;
	private ImageView arrowDownIv;
	private View notificationTextRl;
	private TextView notificationMessageTv;
	private Button negativeButton;
	private Button positiveButton;
	private TextView notificationCountTv;
	private ImageView progressAnimIv;
	private ScoreManager scoreHolder;
	/**
	 * True between showOfflineState and hideWifiWarning; while set, bindNotificationCard binds
	 * nothing, refreshIfOnline skips loading and hideLoader leaves the spinner in place.
	 */
	private boolean offline = false;
	private ImageView noWifiIv;
	private View rootView;
	/**
	 * Last score drawn on the gauge; loadScore compares it with the fresh score so an unchanged
	 * score with a visible gauge does not replay the gauge animation.
	 */
	private int score;
	private View burgerIcon;
	/**
	 * Kept so onDestroyView can unregister the same instance that onCreateView registered.
	 */
	private NotificationReceiver notificationReceiver;

	public CenterFragment() {
		super();
	}

	/**
	 * Scales the view from startScale back to normal size around its own center in 300 ms; with
	 * 1.5 the view starts half again larger and shrinks back, which pulseView uses as a pulse.
	 */
	private Animation createScaleAnimation(float startScale) {
		float endScale = 1.0f;
		Animation anim = new ScaleAnimation(startScale, endScale, startScale, endScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(300);
		anim.setInterpolator(InterpolatorFactory.getInterpolator(8));
		return anim;
	}

	/**
	 * Writes the message under the gauge and hides both card buttons. Offline wins over any score
	 * and -2 marks a failed load; any other score is banded against the ScoreManager thresholds,
	 * e.g. with low 40 and medium 70, 40 is low, 55 is medium and 71 is high.
	 */
	private void showScoreText(int score) {
		negativeButton.setVisibility(View.GONE);
		positiveButton.setVisibility(View.GONE);
		if (offline) {
			notificationTextRl.setVisibility(View.VISIBLE);
			notificationMessageTv.setVisibility(View.VISIBLE);
			notificationMessageTv.setText(getString(R.string.offline_msg));

		} else if (score != -2) {
			// Each band is inclusive at its upper end, so a score equal to getLow() counts as low.
			if (score <= scoreHolder.getOrFetchScoreState().getLow()) {
				notificationMessageTv.setText(getString(R.string.security_score_low));
			} else if (score <= scoreHolder.getOrFetchScoreState().getMedium()
					&& score > ScoreManager.getInstance().getOrFetchScoreState().getLow()) {
				notificationMessageTv.setText(getString(R.string.security_score_medium));
			} else {
				notificationMessageTv.setText(getText(R.string.security_score_high));
			}
		} else if (score == -2) {
			// Unlike the score bands, the failure and offline messages also force the card
			// visible, since showLoader or bindNotificationCard may have hidden it.
			notificationTextRl.setVisibility(View.VISIBLE);
			notificationMessageTv.setVisibility(View.VISIBLE);
			notificationMessageTv.setText(getString(R.string.failed_to_load_score));
		}
	}

	/**
	 * Fades the card in (0) or out (1) over 300 ms. When bindNotification is true the card is
	 * rebound only after the fade ends, so the next message is written while the old one is
	 * invisible and bindNotificationCard's own fade-in then reveals it.
	 */
	private void animateNotificationAlpha(int firstAnimation, final boolean bindNotification) {
		ObjectAnimator anim = null;
		if (firstAnimation == 0) { // foward
			anim = ObjectAnimator.ofFloat(notificationTextRl, "alpha", 0, 1);
		} else if (firstAnimation == 1) { // reverse
			anim = ObjectAnimator.ofFloat(notificationTextRl, "alpha", 1, 0);
		}
		anim.setDuration(300);
		final ObjectAnimator startedAnim = anim;
		anim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				//Not Implemented
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				//Not Implemented
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Dropping the listener at the end means the animator keeps no reference to this
				// callback afterwards.
				startedAnim.removeAllListeners();
				if (bindNotification) {
					bindNotificationCard();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				//Not Implemented
			}
		});
		anim.start();
	}

	private void pulseView(View pulseIcon) {
		Animation anim = createScaleAnimation(1.5f);
		pulseIcon.startAnimation(anim);
	}

	/**
	 * Shows or hides the header controls together; INVISIBLE keeps their layout space. The count
	 * badge follows only when the list exists and is non-empty, so showing the header never
	 * reveals a badge with nothing to count.
	 */
	public void setCardVisible(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.INVISIBLE;
		notificationTitleTv.setVisibility(visibility);
		devicesTv.setVisibility(visibility);
		arrowDownIv.setVisibility(visibility);
		arrowUpIv.setVisibility(visibility);
		burgerIcon.setVisibility(visibility);
		if (notifications != null && notifications.size() != 0) {
			notificationCountTv.setVisibility(visibility);
		} else {
			notificationCountTv.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Sets haIconIv from the router's getHomeAwaySettings().isHomeAway() flag and pulses it when
	 * animate is true. Returns early for an unregistered routerId; otherwise routerId is reread
	 * from the activity before the router lookup.
	 */
	public void updateHaIcon(boolean animate) {
		if (!DeviceUtils2.isDeviceRegistered(routerId)) {
			return;
		}
		loadRouterId();

		ImageView haIconIv = (ImageView) rootView.findViewById(R.id.haIconIv);
		haIconIv.setVisibility(View.VISIBLE);
		if (RouterManager.getInstance().findRouter(routerId).getHomeAwaySettings().isHomeAway()) {
			haIconIv.setImageResource(R.drawable.icn_ha_active);
		} else {
			haIconIv.setImageResource(R.drawable.icn_ha_disabled);
		}
		if (animate) {
			pulseView(haIconIv);
		}
	}

	/**
	 * Picks one message for the card, first match wins: nothing when offline; the paused-network
	 * prompt when profileService reports all profiles paused and the prompt was not ignored; the
	 * tour offer while the tour flag is set; once the default-policies notice was shown, the first
	 * stored notification or, with none, the score text; otherwise the default-policies notice.
	 * Paths that do not return end with a fade-in.
	 */
	private void bindNotificationCard() {
		if (isFragmentGone() || !DeviceUtils2.isDeviceRegistered(routerId)) return;

		// A missing profileService counts as not paused.
		boolean offlineNotification = SHGApplication.getDataCache(routerId).profileService != null?SHGApplication.getDataCache(routerId).profileService.getAllProfilesPaused():false;
		if(offline){
			return;
		}else {
			// The ignore flag is a string read case-insensitively with "false" as default, so the
			// prompt keeps returning until Ignore stores "true"; a successful unpause stores
			// "false" again.
			if (offlineNotification && "false".equalsIgnoreCase(Preferences.getInstance(getContext()).getString("IS_NETWORK_PAUSE_MSG_IGNORED", "false"))) {
				showPauseNetworkMessage();
				return;
			} else if (AppPrefs.isShowTour(getActivity())) {

				// Both tour buttons clear the tour flag before fading out with a rebind, so the
				// rebound card falls through to the later cases instead of offering the tour
				// again.
				negativeButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AppPrefs.setShowTour(getActivity(), false);
						animateNotificationAlpha(1,true);
					}
				});

				positiveButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

							startActivity(new Intent(getActivity(), TourSplashActivity.class).putExtra("routerId", routerId));
							Analytics.trackEvent(getContext(), "tour_start", "Application", "Onboarding", "Tour - Start",
									new String[]{"Tour - Start"}, "Tour", "Tour not completed", routerId);
						AppPrefs.setShowTour(getActivity(), false);
						animateNotificationAlpha(1, true);
					}
				});
				notificationTextRl.setVisibility(View.VISIBLE);
				notificationMessageTv.setText(getString(R.string.learnProduct));
				positiveButton.setText(R.string.showMe);
				negativeButton.setText(R.string.notNow);
				positiveButton.setVisibility(View.VISIBLE);
				negativeButton.setVisibility(View.VISIBLE);
			} else if (AppPrefs.isDefaultPoliciesMsgShown(getActivity())) {
				// Stored notifications take precedence over the score text. Only index 0 is shown;
				// the handlers below forget it and send the notification-changed broadcast, whose
				// receiver rebinds the card, so each dismissal advances to the next one.
				if (DeviceRepository.getInstance().getDevices().size() > 0) {
					notificationTextRl.setVisibility(View.INVISIBLE);
					final Notification2 notification = DeviceRepository.getInstance().getDevices().get(0);
					negativeButton.setVisibility(View.VISIBLE);

					// Without a negative action the left button still appears, as a plain dismiss
					// labeled okay.
					if (notification.getNegativeAction() != null) {
						negativeButton.setText(notification.getNegativeAction().getTitle());
					} else {
						negativeButton.setText(getString(R.string.okay));
					}

					negativeButton.setEnabled(true);
					if (notification.getPositiveAction() != null) {
						positiveButton.setVisibility(View.VISIBLE);
						positiveButton.setText(notification.getPositiveAction().getTitle());
						positiveButton.setEnabled(true);
					} else {
						positiveButton.setVisibility(View.GONE);
					}
					negativeButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Fades out without rebinding, because the broadcast sent after
							// forgetDevice triggers the rebind. The system notification is
							// cancelled by the hashCode of getNotificationId().
							animateNotificationAlpha(1, false);
							if (notification.getNegativeAction() != null) {
								notification.getNegativeAction().execute(null);
							}
							DeviceRepository.getInstance().forgetDevice(notification, null);
							LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));
							DeviceUtils2.cancelNotification(getContext(), notification.getNotificationId().hashCode());
						}
					});

					positiveButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Disabled at once so a second tap during the fade does not run the
							// action again.
							positiveButton.setEnabled(false);
							animateNotificationAlpha(1, false);
							if (notification.getPositiveAction() != null) {
								// The action reports back through the listener: a device-store
								// edit result opens the device screen for the notification's
								// profile, an MLS result opens MLSHelpActivity in a new task, and
								// other results are ignored; errors are only logged.
								notification.getPositiveAction().execute(new NotificationAction.ActionListener() {
									@Override
									public void onResult(boolean b, NotificationAction.ActionType actionType,
									                      NotificationAction.ActionContext actionContext, ArrayList<String> arrayList) {
										if (actionType == NotificationAction.ActionType.DEVICE_STORE &&
												actionContext == NotificationAction.ActionContext.EDIT) {
											DeviceUtils2.openDeviceScreen(getActivity(),
													actionType,
													actionContext,
													arrayList,
													notification.getProfileId());
										} else if (actionType == NotificationAction.ActionType.MLS) {
											Intent intent = new Intent(getContext(), MLSHelpActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(intent);
										}
									}

									@Override
									public void onError(ShpException e) {
										Logger.logWarning("error.." + e);
									}
								});
								// Here the notification is forgotten only when it has a positive
								// action, which is also the only case where this button is
								// visible; the system notification is cancelled either way.
								DeviceRepository.getInstance().forgetDevice(notification, null);
								LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));
							}
							DeviceUtils2.cancelNotification(getContext(), notification.getNotificationId().hashCode());
						}
					});
					// The message is formatted with the name of the router the notification
					// belongs to, found by its profile id, followed by the notification's own
					// text.
					String remoteAccess = RouterManager.getInstance().findRouter(notification.getProfileId()).getRouterName();
					notificationMessageTv.setText(String.format(getString(R.string.notification_body), remoteAccess, notification.getMessage()));
					notificationTextRl.setVisibility(View.VISIBLE);
				} else {
					// No stored notifications: the badge is hidden, and a current score of -2 or
					// lower leaves the card hidden instead of showing score text.
					notificationCountTv.setVisibility(View.INVISIBLE);
					if (scoreHolder.getOrFetchScoreState().getCurrentScore() <= -2) {
						notificationTextRl.setVisibility(View.INVISIBLE);
						return;
					} else {
						notificationTextRl.setVisibility(View.VISIBLE);
						showScoreText(scoreHolder.getOrFetchScoreState().getCurrentScore());
					}
				}
			} else {

				// Reached once: markDefaultPoliciesMsgShown below sets the flag before the user
				// answers, so any later rebind takes the stored-notification or score branch.
				negativeButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						animateNotificationAlpha(1, true);
					}
				});

				positiveButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						startActivity(new Intent(getActivity(), DevicePoliciesActivity.class).putExtra("routerId", routerId));
						Analytics.trackEvent(getContext(), "device_show_default_policies", "Application", "Devices",
								"Device - Show Default Policies", null, "Home screen", null, routerId);
						animateNotificationAlpha(1, true);
					}
				});
				AppPrefs.markDefaultPoliciesMsgShown(getActivity());
				notificationTextRl.setVisibility(View.VISIBLE);
				notificationMessageTv.setText(getString(R.string.default_polcies_msg));
				positiveButton.setText(R.string.chk_policy);
				negativeButton.setText(R.string.got_it);
				positiveButton.setVisibility(View.VISIBLE);
				negativeButton.setVisibility(View.VISIBLE);
			}
		}
			// Fade-in for the branches that did not return; the pause prompt does its own fade-in
			// inside showPauseNetworkMessage.
			animateNotificationAlpha(0, false);
	}

	/**
	 * Rereads routerId from the hosting activity, which must be a BaseActivity for the cast to
	 * succeed.
	 */
	private void loadRouterId() {
		routerId = ((BaseActivity) getActivity()).getRouterId();
		RouterManager.getInstance().findRouter(routerId);
	}

	/**
	 * Loads the router's score through the shared ScoreManager; the hosting activity must be a
	 * MainActivity. On success the gauge is redrawn only when the score changed or the gauge is
	 * not visible; on error the redraw happens on each call unless the screen is online with a
	 * negative score, which shows the failure icon and message instead.
	 */
	private void loadScore() {
		scoreHolder.loadRouter(routerId, new RouterApiBase.Callback() {
			@Override
			public void onSuccess() {
				if (isFragmentGone())
					return;
				// The card is bound before the redraw check so notification changes still show
				// when the score is unchanged.
				bindNotificationCard();
				((MainActivity) getActivity()).getOpenNotificationOnLoad();
				// With a stored 72, a fresh 72 and a visible gauge, the redraw is skipped; a fresh
				// 65 redraws and stores 65.
				if (score != scoreHolder.getOrFetchScoreState().getCurrentScore() || gauge.getVisibility() != View.VISIBLE) {
					if (!isFragmentGone()) {
						hideLoader();
						hideWifiWarning();
						// A negative score is shown as a failed load, and score is not updated in
						// this branch, so a later success compares against the old value again.
						if (scoreHolder.getOrFetchScoreState().getCurrentScore() < 0) {
							progressAnimIv.setVisibility(View.VISIBLE);
							noWifiIv.setVisibility(View.VISIBLE);
							noWifiIv.setImageResource(R.drawable.trbl_find);
							showScoreText(-2);
						} else {
							gauge.setVisibility(View.VISIBLE);
							Animation gaugeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.gauge_anim_set);
							gaugeAnimation.setAnimationListener(gauge.new GaugeFadeAnimationListener(getActivity(), viewDetailsTv, shadowIv,
									scoreHolder.getOrFetchScoreState().getCurrentScore(), scoreHolder.getOrFetchScoreState().getLow(), scoreHolder.getOrFetchScoreState().getMedium(), scoreHolder.getOrFetchScoreState().getMaxScore()));
							gauge.startAnimation(gaugeAnimation);
							bindNotificationCard();
							// The coach-mark popup is only tried after the gauge is made visible,
							// which showTourPopup requires.
							showTourPopup();
							score = scoreHolder.getOrFetchScoreState().getCurrentScore();
						}
					}
				}
			}

			@Override
			public void onError(ShpException e) {
				if (isFragmentGone())
					return;
				if (isFragmentGone())
					return;
				((MainActivity) getActivity()).getOpenNotificationOnLoad();
				hideLoader();
				// The error path stores whatever score ScoreManager still holds, so a later
				// success with that same score and a visible gauge skips the redraw.
				score = scoreHolder.getOrFetchScoreState().getCurrentScore();

				if (!offline && scoreHolder.getOrFetchScoreState().getCurrentScore() < 0) {
					progressAnimIv.setImageResource(R.drawable.spin_full);
					progressAnimIv.setVisibility(View.VISIBLE);
					noWifiIv.setImageResource(R.drawable.trbl_find);
					noWifiIv.setVisibility(View.VISIBLE);
					showScoreText(-2);
				} else {
					gauge.setVisibility(View.VISIBLE);
					Animation gaugeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.gauge_anim_set);
					gaugeAnimation.setAnimationListener(gauge.new GaugeFadeAnimationListener(getActivity(), viewDetailsTv, shadowIv,
							scoreHolder.getOrFetchScoreState().getCurrentScore(), scoreHolder.getOrFetchScoreState().getLow(), scoreHolder.getOrFetchScoreState().getMedium(), scoreHolder.getOrFetchScoreState().getMaxScore()));
					gauge.startAnimation(gaugeAnimation);
					bindNotificationCard();
				}
			}
		});
	}

	/**
	 * Dismisses the coach-mark dialog if showTourPopup ever created one.
	 */
	public void dismissPopup() {
		if (tourPopup != null) {
			tourPopup.dismiss();
		}
	}

	/**
	 * Leaves offline mode: clearing the flag lets loading and card binding resume, and noWifiIv is
	 * reset to the disconnected image.
	 */
	public void hideWifiWarning() {
		offline = false;
		noWifiIv.setVisibility(View.GONE);
		progressAnimIv.setVisibility(View.GONE);
		noWifiIv.setImageResource(R.drawable.wifi_discn);

	}

	/**
	 * Opens the score details screen; on Lollipop and later the gauge is shared as the "gauge"
	 * scene-transition element and the intent carries gauge_animation_required.
	 */
	private void openSecurityScoreScreen() {
		Intent intent = new Intent(getActivity(), SecurityScoreActivity.class);
		intent.putExtra("routerId", routerId);
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), gauge, "gauge").toBundle();
			intent.putExtra("gauge_animation_required", true);
			getActivity().startActivity(intent, bundle);
		} else {
			startActivity(intent);
		}
		Analytics.trackScreen("Security tips", null, null, null, routerId);
	}

	/**
	 * Rebinds the card, then marks each stored notification whose status is not SEEN as seen in
	 * one batch call and refreshes the badge if that succeeds; errors are ignored. The app's
	 * system notifications are cleared without waiting for the result. Does nothing before
	 * reloadRouter has created the list.
	 */
	public void markNotificationsSeen() {
		if (notifications == null) {
			return;
		}
		bindNotificationCard();
		List<Notification2> list = new ArrayList<>();
		for (Notification2 device : DeviceRepository.getInstance().getDevices()) {
			if (device.getStatus() != Notification2.Status.SEEN) {
				list.add(device);
			}
		}
		DeviceRepository.getInstance().applyToDevices(list, Notification2.Status.SEEN, new RouterApiBase.Callback() {
			@Override
			public void onSuccess() {
				refreshCards();

			}

			@Override
			public void onError(ShpException e) {
			}
		});
		NotificationManager nMgr = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancelAll();
	}

	/**
	 * Shows the home coach-mark dialog only when the gauge is visible, no other activity dialog is
	 * open, this fragment is current, at least one of the three isHomeSet flags is false, and the
	 * activity's scroll offset equals its initial offset.
	 */
	public void showTourPopup() {
		if ((!isFragmentGone()) // verify that the current fragment is visible
				&& (!getActivity().isFinishing()) // verify that activity is not going to be destroyed
				&& ((BaseActivity) getActivity()).dialogs.isEmpty() // verify that no other Dialog is shown by activity
				&& gauge.getVisibility() == View.VISIBLE) { // verify that the gauage is loaded
			if ((!AppPrefs.isHomeSetOne(getActivity())
					|| !AppPrefs.isHomeSetTwo(getActivity())
                    || !AppPrefs.isHomeSetThree(getActivity()))
					&& ((MainActivity) getActivity()).currentFragment instanceof CenterFragment) {
				if (((MainActivity) getActivity()).initialOffset == ((MainActivity) getActivity()).scrollOffset) {
					tourPopup = new HomeCoachMarkDialog(getActivity(), routerId);
					tourPopup.showAt(rootView);
				}
			}
		}
	}

	public static CenterFragment newInstance() {
		return new CenterFragment();
	}

	/**
	 * Skips when detached or offline; otherwise reloads the score, which also rebinds the card.
	 */
	public void refreshIfOnline() {
		if (getActivity() == null) {
			return;
		}
		if (!offline) {
			loadScore();
		}
	}

	/**
	 * Restarts the spinning loader over the gauge area and hides the card until a score arrives;
	 * hideLoader stops the spin.
	 */
	public void showLoader() {
		progressAnimIv.setImageResource(R.drawable.icn_loader);
		progressAnimIv.setVisibility(View.VISIBLE);
		gaugeInfoTv.setVisibility(View.VISIBLE);
		final Animation progressAnim = AnimationUtils.loadAnimation(getContext(), R.anim.progress_anim_set);
		progressAnimIv.startAnimation(progressAnim);
		notificationTextRl.setVisibility(View.INVISIBLE);
	}

	/**
	 * Card offering to unpause the network. Ignore stores the flag that suppresses this card and
	 * rebinds after the fade; Unpause calls setAllProfilesPaused(false) with the activity's
	 * progress bar shown, and on success resets the flag, fades out, rebinds and broadcasts a
	 * device-info change. The activity must be a BaseActivity.
	 */
	private void showPauseNetworkMessage() {
		negativeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				animateNotificationAlpha(1,true);
				Preferences.getInstance(getContext()).putString("IS_NETWORK_PAUSE_MSG_IGNORED", "true");

			}
		});
		positiveButton.setEnabled(true);
		positiveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((BaseActivity) getActivity()).showProgressBar();
				SHGApplication.getDataCache(routerId).profileService.setAllProfilesPaused(false, new RouterApiBase.Callback() {
					@Override
					public void onSuccess() {
						if (isFragmentGone())
							return;
						((BaseActivity) getActivity()).hideProgressBar();
						Preferences.getInstance(getContext()).putString("IS_NETWORK_PAUSE_MSG_IGNORED", "false");
						animateNotificationAlpha(1, false);
						bindNotificationCard();
						LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.zenrivio.shp.DEVICE_INFO_CHANGED"));
					}

					@Override
					public void onError(ShpException e) {
						if (isFragmentGone())
							return;
						((BaseActivity) getActivity()).showErrorDialog(e, null, getString(R.string.msg_fail), false, false, null, null);
					}
				});
			}
		});

		notificationTextRl.setVisibility(View.VISIBLE);
		notificationMessageTv.setText(getString(R.string.pauseNetworkMsgOnHomeScreen));
		positiveButton.setText(R.string.unpause);
		negativeButton.setText(R.string.ignore);
		positiveButton.setVisibility(View.VISIBLE);
		negativeButton.setVisibility(View.VISIBLE);
		animateNotificationAlpha(0, false);


	}

	/**
	 * Enters offline mode: the flag is set first so showScoreText picks the offline message, then
	 * the gauge is replaced by the full spinner frame and the no-wifi icon.
	 */
	public void showOfflineState() {
		offline = true;
		showScoreText(-1);
		progressAnimIv.setImageResource(R.drawable.spin_full);
		progressAnimIv.setVisibility(View.VISIBLE);
		noWifiIv.setImageResource(R.drawable.wifi_discn);
		gaugeInfoTv.setVisibility(View.GONE);
		noWifiIv.setVisibility(View.VISIBLE);
		gauge.setVisibility(View.GONE);
		viewDetailsTv.setVisibility(View.INVISIBLE);
		shadowIv.setVisibility(View.GONE);
	}

	/**
	 * While offline the spinner doubles as the offline frame, so it is left in place.
	 */
	public void hideLoader() {
		if (!offline) {
			progressAnimIv.clearAnimation();
			progressAnimIv.setVisibility(View.GONE);
			gaugeInfoTv.setVisibility(View.GONE);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.center_fragment, container, false);

		RelativeLayout upArrowLayout = (RelativeLayout) view.findViewById(R.id.upArrowLayout);
		RelativeLayout downArrowLayout = (RelativeLayout) view.findViewById(R.id.downArrowLayout);

		notificationTitleTv = (TextView) view.findViewById(R.id.notificationTv);
		devicesTv = (TextView) view.findViewById(R.id.devicesTv);
		notificationTextRl = view.findViewById(R.id.notificationTextRl);
		notificationMessageTv = (TextView) view.findViewById(R.id.notificationMessageTv);
		negativeButton = (Button) view.findViewById(R.id.negativeButton);
		positiveButton = (Button) view.findViewById(R.id.positiveButton);
		arrowUpIv = (ImageView) view.findViewById(R.id.arrowUpIv);
		arrowDownIv = (ImageView) view.findViewById(R.id.arrowDownIv);

		gauge = (Gauges) view.findViewById(R.id.gauge);
		gauge.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openSecurityScoreScreen();
			}
		});
		viewDetailsTv = (TextView) view.findViewById(R.id.tv_ViewDetails);
		shadowIv = (ImageView) view.findViewById(R.id.iv_shadow);
		viewDetailsTv.setVisibility(View.GONE);
		shadowIv.setVisibility(View.GONE);

		progressAnimIv = (ImageView) view.findViewById(R.id.progressAnim);
		noWifiIv = (ImageView) view.findViewById(R.id.iv_no_wifi);
		gaugeInfoTv = (TextView) view.findViewById(R.id.tvGaugeInfo);

		scoreHolder = ScoreManager.getInstance();

		progressAnimIv.setImageResource(R.drawable.icn_loader);
		gaugeInfoTv.setVisibility(View.VISIBLE);

		final Animation progressAnim = AnimationUtils.loadAnimation(getContext(), R.anim.progress_anim_set);
		progressAnimIv.startAnimation(progressAnim);

		notificationReceiver = new NotificationReceiver();
		// One receiver instance is registered for both actions, so the single unregister in
		// onDestroyView removes both filters.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(notificationReceiver, new IntentFilter("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(notificationReceiver, new IntentFilter(ScoreManager.scoreChangedAction));

		notificationCountTv = (TextView) view.findViewById(R.id.tvNotificationCount);
		burgerIcon = view.findViewById(R.id.burgerIcn);
		burgerIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).openDrawer();
			}
		});
		attachSwipeDownListener(upArrowLayout, 1);
		attachSwipeUpListener(downArrowLayout, 2);
		this.rootView = view;

		return view;
	}

	@Override
	public void onDestroyView() {
		if (notificationReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(notificationReceiver);
			notificationReceiver = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		scoreHolder.clearScoreState();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (DeviceUtils2.isDeviceRegistered(routerId)) {
			updateHaIcon(false);
		}
	}

	/**
	 * Switches to the activity's current router and creates a fresh notifications list, which
	 * enables the receiver and markNotificationsSeen, then rebuilds the badge. Must run after
	 * onCreateView because refreshCards writes to the badge view.
	 */
	public void reloadRouter() {
		routerId = ((BaseActivity) getActivity()).getRouterId();
		RouterManager.getInstance().findRouter(routerId);
		notifications = new ArrayList<>();
		refreshCards();
	}

	//Reload notification count from devices
	private void refreshCards() {
		notifications.clear();
		for (Notification2 notification : DeviceRepository.getInstance().getDevices()) {
			if (Notification2.Status.UNSEEN == notification.getStatus()) {
				notifications.add(notification);
			}
		}
		// Only UNSEEN entries are counted; the badge caps at "9+", so 12 unseen shows 9+ and 0
		// hides the badge.
		int count = notifications.size();
		String countString = String.valueOf(count);
		notificationCountTv.setText(String.valueOf((count > 9 ? "9+" : countString)));
		notificationCountTv.setVisibility(notifications.size() == 0 ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Acts only after reloadRouter and while attached to a registered router: the score-changed
	 * action reloads the score, and the notification-changed action rebuilds the badge and rebinds
	 * the card.
	 */
	private class NotificationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getActivity() != null
					&& notifications != null
					&& DeviceUtils2.isDeviceRegistered(routerId)) {
				Logger.logInfo("notification changed ");
					if(intent.getAction().equals(ScoreManager.scoreChangedAction)){
						loadScore();
					} else {
						refreshCards();
						bindNotificationCard();
					}
			}
		}
	}
}
