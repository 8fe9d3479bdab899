/*
 * Shows a router's child profiles in a list whose behaviour depends on a launch mode read from the
 * fragment arguments. onCreateView resolves the mode, inflates and wires the views, then
 * fetchDeviceInfo registers a callback with the host activity that ends in loadProfiles.
 * loadProfiles picks profiles from the cache's profile service, filtered by argument ids in the
 * list-style modes, reads the all-paused flag, refreshes the pause banner and passes the list to
 * ProfileAdapter, which places paused profiles after a header row. Each profile row scrolls
 * sideways to reveal a pause toggle, and a tap on a row opens details, opens device assignment, or
 * selects the profile for a save, depending on the mode. Every pause change goes through a profile
 * service callback, then reloads the list and sends two local broadcasts.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.activities.AddKidActivity;
import com.intel.shg.activities.CoppaPrivacyActivity;
import com.intel.shg.activities.DeviceAssignmentActivity;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.activities.ProfileDetailActivity;
import com.intel.shg.views.MHorizontalScrollView;

import app.analytics.Analytics;
import app.cache.DataCache;
import app.device.util.AppPrefs;
import app.device.util.DeviceUtils2;
import app.device.util.ScoreManager;
import app.error.ShpException;
import app.notification.ChildProfile;
import app.notification.Device;
import app.notification.ParentalControlManager;
import app.notification.RouterApiBase;
import app.client.core.prefs.Preferences;
import app.ui.base.BaseActivity;
import app.ui.dialog.AnimationStateListener;
import app.ui.dialog.InterpolatorFactory;
import app.ui.dialog.PauseCoachMarkDialog;

import java.util.ArrayList;
import java.util.List;

public class ProfileListFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Request code for the add-kid screen; onActivityResult reloads on success and may close the
	 * screen on cancel.
	 */
	public final static int PROFILE_LIST_REQUEST = 1000;
	/**
	 * Request code for the privacy screen; a RESULT_OK result continues into assignProfiles.
	 */
	public final static int COPPA_LIST_REQUEST = 2;
	private ListView profileListView;
	private String routerId;
	/**
	 * Replaced in onCreateView by the "launch_mode" argument; Bundle.getInt yields 0 when that key
	 * is absent, and isProfileListMode counts 0 as a list-style mode.
	 */
	private int launchMode = MODE_PROFILE_LIST;
	/**
	 * Created with the fragment so initViews can attach it before any profiles are loaded.
	 */
	private ProfileAdapter adapter = new ProfileAdapter();
	/**
	 * Profile ids shown in the list-style modes; loadProfiles replaces it with the argument list,
	 * or appends every cached id when it is empty or the mode is overview.
	 */
	ArrayList<String> profileIds = new ArrayList<>();
	/**
	 * Rebuilt by each loadProfiles call; an empty list in the list-style or device modes sends the
	 * user to the add-kid screen.
	 */
	List<ChildProfile> profiles = new ArrayList<>();
	private BaseActivity hostActivity;
	private ParentalControlManager profileManager;
	private View rootView;
	/**
	 * Set only in device-assignment mode; it decides which profile is checked first and is the
	 * single device that assignProfiles sends.
	 */
	private Device device;
	/**
	 * In device mode it starts as a disabled save icon and becomes clickable on the first row tap.
	 */
	private ImageView topRightIcon;
	/**
	 * Adapter position of the row that last snapped to a new page; -1 until the first snap.
	 */
	private int selectedPosition = -1;

	/**
	 * Profile tapped in device mode; while null, the device's current profile gets the check mark
	 * instead.
	 */
	private ChildProfile selectedProfile;
	//Pause related views
	private boolean paused;
	private ImageView pauseIcon;
	private View resumeView;
	private View topBannerLayout;
	private TextView topBannerText;

	/**
	 * Mode 1 is the main list with pause controls; 3, 4 and 5 (and 0) count as list-style modes
	 * and 2 as device mode.
	 */
	public static final int MODE_PROFILE_LIST = 1;
	public static final int MODE_DEVICE_ASSIGNMENT = 2;
	public static final int MODE_PROFILE_ASSIGNMENT = 3;
	public static final int MODE_PROFILE_OVERVIEW = 4;
	public static final int MODE_TIME_CONTROL = 5;

	/**
	 * Uses the two-argument getColor with no theme on API 23+, and the older one-argument call
	 * below that.
	 */
	@SuppressWarnings("deprecation")
	public final int getColorCompat(int id) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return getContext().getResources().getColor(id, null);
		} else {
			return getContext().getResources().getColor(id);
		}
	}

	/**
	 * Scales around the view's centre from logoscale to 0.9 over 1500 ms; with 0.1 the view grows
	 * from 10% to 90% of its size.
	 */
	private Animation createScaleAnimation(float logoscale)
	{
		ScaleAnimation scale = new ScaleAnimation(logoscale,
				0.9f,
				logoscale,
				0.9f,
				Animation.RELATIVE_TO_SELF,
				0.5f,
				Animation.RELATIVE_TO_SELF,
				0.5f);
		scale.setDuration(1500);
		scale.setInterpolator(InterpolatorFactory.getInterpolator(3));
		return scale;
	}

	/**
	 * On API 21+ with a ripple background, forces the pressed state and clears it 200 ms later;
	 * separately, after 310 ms it rebinds every row so a changed selection shows. The no-argument
	 * Handler uses the calling thread's looper.
	 */
	public void flashPressedState(final View v ) {
		final Drawable background = v.getBackground();
		Handler handler = new Handler();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (background instanceof RippleDrawable) {
				final RippleDrawable ripple = (RippleDrawable) background;
				ripple.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ripple.setState(new int[]{});
					}
				}, 200);
			}
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		}, 310);
	}

	/**
	 * No coach mark is shown while the network is paused.
	 */
	private void showCoachMark(View view)
	{
		if (paused)
		{
			return;
		}
		PauseCoachMarkDialog dialog = new PauseCoachMarkDialog(getActivity(), R.layout.profile_list_coach_mark);
		dialog.showAt(view);
	}

	/**
	 * Once paused turns false, the next call clears the animation and the restart loop ends.
	 */
	private void playResumeAnimation()
	{
		if (!paused)
		{
			resumeView.clearAnimation();
			return;
		}
		Animation tween = createScaleAnimation(0.1F);
		tween.setInterpolator(InterpolatorFactory.getInterpolator(3));
		resumeView.startAnimation(tween);
		// Restart the animation each time it ends while the network stays paused
		tween.setAnimationListener(new AnimationStateListener() {
			@Override
			public void onStateChanged(int state, Object attachment) {
				if (state == 2)
				{
					playResumeAnimation();
				}
			}
		});
	}


	/**
	 * Row ids are simply positions, and a row is a header exactly when its item has no profile.
	 */
	class ProfileAdapter extends BaseAdapter {

		/**
		 * title is used only by header rows; paused is the value that bindPauseToggle inverts.
		 */
		class ProfileItem
		{
			final String title;
			final ChildProfile profile;

			boolean paused;

			ProfileItem(String title, ChildProfile profile, boolean alwaysTransparent, boolean paused)
			{
				this.title = title;
				this.profile = profile;
				this.paused = paused;
			}
		}

		/**
		 * Order after setProfiles: unpaused profiles, then at most one header, then paused
		 * profiles.
		 */
		final ArrayList<ProfileItem> items = new ArrayList<>();
		public final static int HEADER = 0;
		public final static int ITEM = 1;

		/**
		 * Turns an adapter position into a child index; for example position 5 with first visible
		 * 3 and no list headers gives child 2. Indices at or past the child count return early,
		 * and a negative index makes getChildAt return null, which is checked. The row is then
		 * scrolled back to hide its pause menu: by the menu width in right-to-left layouts, to 0
		 * otherwise.
		 */
		public void scrollToItem(int position) {
			int firstVisiblePos = position - (profileListView.getFirstVisiblePosition() - profileListView.getHeaderViewsCount());
			if (firstVisiblePos >= profileListView.getChildCount()) {
				return;
			}
			final View deviceRow = profileListView.getChildAt(firstVisiblePos);
			if (deviceRow != null) {
				View revealBehindView = deviceRow.findViewById(R.id.pause_profile_menu);
				final HorizontalScrollView scrollView = deviceRow.findViewById(R.id.scrollView);
				if (scrollView == null) return;
				if (DeviceUtils2.isRightToLeft()) {
					scrollView.smoothScrollTo(revealBehindView.getWidth(), 0);
				} else {
					scrollView.smoothScrollTo(0, 0);
				}
			}
		}

		/**
		 * When a different row snaps, the row recorded before is scrolled closed before the new
		 * page is stored, so at most one row stays open.
		 */
		private MHorizontalScrollView.PageSnapListener swipeListener = new MHorizontalScrollView.PageSnapListener() {
			@Override
			public void onPageSnapped(int page) {
				if (selectedPosition != page) {
					scrollToItem(selectedPosition);
					selectedPosition = page;
				}
			}
		};

		/**
		 * Runs 10 ms after binding so the row has a height; it returns early if the fragment is no
		 * longer attached.
		 */
		private void showPauseMenu(final View deviceRow, final int position) {
			if (isFragmentDetached()) {
				return;
			}

			// INVISIBLE keeps the container's space while its height is matched to the scroll row.
			deviceRow.findViewById(R.id.revealBehindViewContainer).setVisibility(View.INVISIBLE);
			MHorizontalScrollView row = deviceRow.findViewById(R.id.scrollView);
			deviceRow.findViewById(R.id.revealBehindViewContainer).getLayoutParams().height = row.getHeight();


			//Measure the container and set it as the scroll threshold.
			View pauseMenu = deviceRow.findViewById(R.id.pause_profile_menu);
			View transparentView = deviceRow.findViewById(R.id.transparentViewForPauseMenu);
			TextView tvPause = deviceRow.findViewById(R.id.tvPause);
			// The label follows the profile's network paused state: unpause for a paused profile,
			// pause otherwise.
			tvPause.setText(getString(items.get(position).profile.isNetworkPausedState() ? R.string.unpause : R.string.pause));
			bindPauseToggle(transparentView, position);

			// Measured with no constraints so the menu reports its natural width.
			pauseMenu.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			int measuredWidth = pauseMenu.getMeasuredWidth();
			// The spacer is made exactly as wide as the menu, so scrolling by that width shows the
			// menu; the cast expects the spacer's parent to be a LinearLayout.
			transparentView.getLayoutParams().width = measuredWidth;
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) transparentView.getLayoutParams();
			params.width = measuredWidth;
			transparentView.setLayoutParams(params);
			transparentView.setFocusableInTouchMode(false);
			// Outside the main list the row cannot be swiped; in the main list it snaps between 0
			// and the menu width.
			if (launchMode != MODE_PROFILE_LIST) {
				row.touchLocked = true;
			} else {
				row.setup(swipeListener, position, 0, measuredWidth, 0);
			}
			// Posted so the scroll position is set after the row has been laid out.
			row.post(new ScrollRunnable(this, row, measuredWidth, deviceRow));
		}

		private void bindHeader(View itemView, ProfileItem item)
		{
			TextView header = itemView.findViewById(R.id.device_list_header);
			header.setText(item.title);
			header.setBackgroundResource(R.color.clr_device_list_header);
		}

		/**
		 * The container gets the full screen width, which pushes the pause menu past the screen
		 * edge inside the horizontal scroll.
		 */
		private void bindItem(final View itemView, final ProfileItem item, final int position)
		{
			final ChildProfile profile = item.profile;
			((TextView)itemView.findViewById(R.id.profile_name)).setText(profile.getName());

			final View cntView = itemView.findViewById(R.id.device_list_device_container);
			cntView.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels;

			itemView.postDelayed(new Runnable() {
				@Override
				public void run() {
					showPauseMenu(itemView, position);
				}
			}, 10);

			cntView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Taps do nothing until the router is registered.
					if (!DeviceUtils2.isDeviceRegistered(routerId)) {
						return;
					}

					final ProfileItem profileItem = (ProfileItem) adapter.getItem(position);
					flashPressedState(v.findViewById(R.id.device_list_device_container));
					if (profileItem != null && profileItem.profile != null) {
						// List-style modes other than profile assignment, and the main list, open
						// the profile details; profile assignment opens device assignment; the
						// remaining case, device mode, enables save and records the choice.
						if ((isProfileListMode() && launchMode != MODE_PROFILE_ASSIGNMENT)
								|| launchMode == MODE_PROFILE_LIST) {
							ProfileDetailActivity.startProfileDetail(getContext(), profileItem.profile.getProfileId(), routerId);
						} else if (launchMode == MODE_PROFILE_ASSIGNMENT){
							DeviceAssignmentActivity.start(getActivity(), profile.getProfileId(), routerId);
						} else {
							if (!topRightIcon.isClickable()) {
								topRightIcon.setImageResource(R.drawable.icn_save);
								topRightIcon.setClickable(true);
							}
							selectedProfile = profile;
							adapter.notifyDataSetChanged();
						}
					}

				}
			});

            // Outside the main list, a check marks the tapped profile, or the device's current
            // profile before any tap. Example: the device belongs to A and nothing is tapped, so A
            // is checked; after tapping B only B is checked once the rows are rebound.
            if (launchMode != MODE_PROFILE_LIST) {
                ImageView imageView = itemView
                        .findViewById(R.id.selectedProfileIcn);
                imageView.setImageResource(R.drawable.check_blue);

            	ChildProfile profile1 = null;
            	if (device != null) {
					profile1 = SHGApplication.getDataCache(routerId).profileService.findProfileForDevice(device);
				}

                if ((selectedProfile == null && device != null && profile1 != null && profile.getProfileId().equals(profile1.getProfileId())) ||
                        (selectedProfile != null && profile.getProfileId().equals(selectedProfile.getProfileId())))
                    itemView.findViewById(R.id.selectedProfileIcn).setVisibility(View.VISIBLE);
                else {
                    itemView.findViewById(R.id.selectedProfileIcn).setVisibility(View.GONE);
                }
            }
		}

		/**
		 * Ignored while the fragment is not added; order within each group follows the input.
		 * Example: [A paused, B, C] becomes [B, C, header, A].
		 */
		public void setProfiles(List<ChildProfile> items) {
			if(!isAdded()) return;
			this.items.clear();
			final ArrayList<ProfileItem> pausedItems = new ArrayList<>();
			final ArrayList<ProfileItem> regularItems = new ArrayList<>();
			for (ChildProfile p : items) {
				if (p.isNetworkPausedState())
				{
					pausedItems.add(new ProfileItem(null, p, false, true));
				} else
				{
					regularItems.add(new ProfileItem(null, p, false, false));
				}
			}

			this.items.addAll(regularItems);

			// Paused profiles are listed last, below a header row
			if (pausedItems.size() > 0)
			{
				// The null profile is what makes getItemViewType treat this item as a header.
				ProfileItem header = 	new ProfileItem(getResources().getString(R.string.paused), null, true, true);
				this.items.add(header);
				this.items.addAll(pausedItems);
			}

			notifyDataSetChanged();
		}

		private boolean isFragmentDetached() {
			if (!ProfileListFragment.this.isAdded() || ProfileListFragment.this.isDetached() || ProfileListFragment.this.getActivity() == null) return true;
			return false;
		}

		/**
		 * The new value is the inverse of the item's paused flag, which setProfiles took from
		 * isNetworkPausedState. On success the list reloads, two local broadcasts go out and the
		 * preference string is reset to "false"; both callbacks return early once isFragmentGone
		 * is true.
		 */
		private void bindPauseToggle(View v, final int position) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final boolean newPausedValue = !items.get(position).paused;
					((BaseActivity) getActivity()).showProgressBar();
					SHGApplication.getDataCache(routerId).profileService.setProfilePaused(items.get(position).profile, newPausedValue, new RouterApiBase.Callback() {
						@Override
						public void onSuccess() {
							if (isFragmentGone())
								return;
							((BaseActivity) getActivity()).hideProgressBar();
							loadProfiles();
							LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));
							LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.zenrivio.shp.DEVICE_INFO_CHANGED"));
							 Preferences.getInstance(getContext()).putString("IS_NETWORK_PAUSE_MSG_IGNORED", "false");
						}

						@Override
						public void onError(ShpException exception) {
							if (isFragmentGone())
								return;
							((BaseActivity) getActivity()).showErrorDialog(exception, null, getString(R.string.msg_fail), false, false);
						}
					});
				}
			});
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end return null, which the row click handler checks.
			return position < items.size() ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position).profile == null ? HEADER : ITEM;
		}

		/**
		 * Because there are two view types, a recycled view always matches its position's layout.
		 * Only profile rows have the container that gets a ripple background (API 21+) or white
		 * before that.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			if (convertView != null) {
				row = convertView;
			} else {
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(getItemViewType(position) == HEADER ? R.layout.layout_device_list_row_header :
						R.layout.layout_profile_list_row, parent, false);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
					row.findViewById(R.id.device_list_device_container) != null) {
				row.findViewById(R.id.device_list_device_container).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ripple));
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && row.findViewById(R.id.device_list_device_container) != null) {
				row.findViewById(R.id.device_list_device_container).setBackground(ContextCompat.getDrawable(getActivity(), android.R.color.white));
			}
			ProfileItem item = items.get(position);
			switch (getItemViewType(position)) {
				case HEADER:
					bindHeader(row, item);
					break;
				case ITEM:
					bindItem(row, item, position);
					break;
			}

			return row;
		}
	}

	/**
	 * The main list mode matches neither branch, so it keeps the app bar and the default top-right
	 * icon. The pause icon, resume view and banner are stored for updatePauseBanner.
	 */
	private void initViews() {
		rootView.findViewById(R.id.topRightIv).setOnClickListener(this);
		rootView.findViewById(R.id.createKidButton).setOnClickListener(this);
		profileListView = rootView.findViewById(R.id.profile_list_view);
		profileListView.setAdapter(adapter);
		topRightIcon = rootView.findViewById(R.id.topRightIv);
		topRightIcon.setVisibility(View.VISIBLE);
		ImageView topLeftIcon = rootView
				.findViewById(R.id.topLeftIv);
		View filterListMsgBanner = rootView
				.findViewById(R.id.filterListMsgBanner);
		TextView filterListMsgBannerTv = rootView
				.findViewById(R.id.filterListMsgBannerTv);

		if (isDeviceMode()) {
			topRightIcon.setImageResource(R.drawable.icn_save_disabled);
			topRightIcon.setClickable(false);
			filterListMsgBanner.setVisibility(View.VISIBLE);
			filterListMsgBannerTv
					.setText(R.string.banner_msg_assign_device);
			topLeftIcon.setOnClickListener(this);
			rootView.findViewById(R.id.appbar).setVisibility(View.GONE);
		} else if (isProfileListMode()) {
			topLeftIcon.setVisibility(View.GONE);
			topRightIcon.setImageResource(R.drawable.icn_close);
			rootView.findViewById(R.id.appbar).setVisibility(View.GONE);
			topLeftIcon.setVisibility(View.GONE);
			// The overview mode keeps the create-child card visible
			if (launchMode != MODE_PROFILE_OVERVIEW) {
				rootView.findViewById(R.id.createChildRl).setVisibility(View.GONE);
			}
			filterListMsgBanner
					.setBackgroundColor(getColorCompat(R.color.white_color));
			if (launchMode == MODE_PROFILE_ASSIGNMENT) {
				filterListMsgBanner.setVisibility(View.VISIBLE);
				filterListMsgBannerTv
						.setText(R.string.banner_msg_assign_device);
			} else if(launchMode == MODE_TIME_CONTROL) {
				filterListMsgBanner.setVisibility(View.VISIBLE);
				filterListMsgBannerTv
						.setText(R.string.banner_msg_time_control);
			}
			filterListMsgBannerTv
					.setTextColor(getColorCompat(R.color.darker_grey));
		}
		//bind pause button
		pauseIcon = rootView.findViewById(R.id.pauseIv);
		resumeView = rootView.findViewById(R.id.resumeView);

		//bind top banner
		topBannerLayout = rootView.findViewById(R.id.topBannerRl);
		topBannerText = rootView.findViewById(R.id.topBannerTv);
	}

	public boolean isProfileListMode()
	{
		// Includes 0, the value of a missing "launch_mode" argument, but not MODE_PROFILE_LIST.
		return launchMode == MODE_PROFILE_ASSIGNMENT || launchMode == 0 || launchMode == MODE_TIME_CONTROL||launchMode == MODE_PROFILE_OVERVIEW;
	}

	private boolean isDeviceMode()
	{
		return launchMode == MODE_DEVICE_ASSIGNMENT;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// routerId must be set first because every cache lookup below is keyed by it.
		routerId = ((BaseActivity)getActivity()).routerId;
		Bundle args = getArguments();
		if (args != null) {
			launchMode = args.getInt("launch_mode");
			// Device mode looks up its device by MAC; any mode that is neither device nor
			// list-style, including 1 itself, ends up as MODE_PROFILE_LIST.
			if (isDeviceMode()) {
				String deviceMac = args.getString("device_id");
				device = SHGApplication.getDataCache(routerId).deviceList.findDevice(deviceMac);
			}
            else if (!isProfileListMode()) //Unknown launch mode. Fall back to the default.
            {
                launchMode = MODE_PROFILE_LIST;
            }
		}

		hostActivity = (BaseActivity)getActivity();
		rootView = inflater.inflate(R.layout.profile_list_layout, container, false);
		initViews();

		// Called after initViews because the callback updates the views it binds.
		fetchDeviceInfo();

		Analytics.trackScreen("Parental control", null, null, null, routerId);

		return rootView;
	}

	public void goBack(View v)
	{
		hostActivity.finish();
	}

	private void startAddKid()
	{
		Intent addKidIntent = new Intent(getContext(), AddKidActivity.class);
		addKidIntent.putExtra("routerId", routerId);
		// The result comes back under PROFILE_LIST_REQUEST.
		addKidIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(addKidIntent, PROFILE_LIST_REQUEST);
	}

	private void fetchDeviceInfo() {
		// Without a registered router no callback is set and the list stays empty.
		if(!DeviceUtils2.isDeviceRegistered(routerId)) return;

		hostActivity.showProgressBar();
		hostActivity.setPendingCallback(new DataCache.Listener() {
			@Override
			public void onResult(DataCache.ApiError error) {
				// The host activity decides when this listener runs; an error is shown but
				// whatever the cache holds is still loaded.
				if (hostActivity.isActivityDestroyed()) return;

				hostActivity.hideProgressBar();
				if (error != null) {
					hostActivity.showErrorDialog(error.exception, null, getString(R.string.error_information_download), false, true );
				}
				// Names are joined with a trailing bar for analytics, for example "Ann|Bob|".
				String profileNames = "";
				DataCache cache = SHGApplication.getDataCache(routerId);
				if(cache != null){
					for (ChildProfile profile : cache.profileService.getProfiles()) {
						profileNames = profileNames + profile.getName() + "|";}
				}
				Analytics.trackEvent(getActivity(), "parental_control_show", "Application",
						"Parental Control", "Parental control - Show",
						new String[] {null, profileNames}, "Parental control", null, routerId);
				loadProfiles();

				// With no profiles in the list-style or device modes, the user goes straight to
				// creating one.
				if (profiles.size() == 0 && (isProfileListMode() || isDeviceMode())) {
					startAddKid();
				}
			} });
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			if(requestCode == PROFILE_LIST_REQUEST)
			{
				// A cancelled add with still no profiles closes the screen; otherwise, inside
				// MainActivity outside the main list, it acts like a back press.
				if (resultCode != Activity.RESULT_OK) {
					if (profiles.size() == 0 && (isProfileListMode() || isDeviceMode())) {
						getActivity().finish();
					} else if (getActivity() instanceof MainActivity && launchMode != MODE_PROFILE_LIST) {
						((MainActivity)getActivity()).onBackKeyPressed(null);
					}
				} else {
					loadProfiles();
				}
			} else if (requestCode == COPPA_LIST_REQUEST) {
				if (resultCode == Activity.RESULT_OK) {
					assignProfiles();
				}
			}
	}

	/**
	 * Pauses every profile when they are not all paused, and resumes them otherwise.
	 */
	private void toggleNetworkPause() {
		((BaseActivity)getActivity()).showProgressBar();
		ParentalControlManager pcm = SHGApplication.getDataCache(routerId).profileService;
		pcm.setAllProfilesPaused(!pcm.getAllProfilesPaused(), new RouterApiBase.Callback() {
			@Override
			public void onSuccess() {
				if (isFragmentGone())
					return;
				((BaseActivity) getActivity()).hideProgressBar();
				loadProfiles();
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.zenrivio.shp.DEVICE_INFO_CHANGED"));
				 Preferences.getInstance(getContext()).putString("IS_NETWORK_PAUSE_MSG_IGNORED", "false");
			}

			@Override
			public void onError(ShpException exception) {
				if (isFragmentGone())
					return;
				((BaseActivity) getActivity()).showErrorDialog(exception, null, getString(R.string.msg_fail), false, false, null, null);
			}
		});
	}

	/**
	 * Does nothing when there are no profiles. Pausing asks for confirmation with text chosen by
	 * profile count, and its cancel button does nothing; resuming happens at once.
	 */
	private void bindPauseButton()
	{
		pauseIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SHGApplication.getDataCache(routerId).profileService.getProfiles().isEmpty()) return;
				if (!paused) {
					int count = SHGApplication.getDataCache(routerId).profileService.getProfiles().size();
					String title = getResources().getQuantityString(R.plurals.pause_internet_dialog_title, count);
					String text = getResources().getQuantityString(R.plurals.pause_internet_dialog_text, count);
					((BaseActivity) getActivity()).showDialog(title, text, getString(R.string.cancel), getString(R.string.pause),
							false, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) { }
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							toggleNetworkPause();
						}
					});
				} else {
					toggleNetworkPause();
				}
			}
		});
	}

	private void updatePauseBanner()
	{
		// Pause controls exist only in the main list mode.
		if (launchMode != ProfileListFragment.MODE_PROFILE_LIST)
		{
			return;
		}

		// Binds the pause button once, since this runs on every reload.
		if (!pauseIcon.hasOnClickListeners())
		{
			bindPauseButton();
		}

		if (paused)
		{
			playResumeAnimation();
		}

		if (topBannerLayout != null)
		{
			// The plural text depends on the profile count; the banner is visible only while
			// paused.
			String text = getResources().getQuantityString(R.plurals.all_profiles_paused, SHGApplication.getDataCache(routerId).profileService.getProfiles().size());
			topBannerText.setText(text);
			topBannerLayout.setVisibility(paused ? View.VISIBLE : View.GONE);
		}

	}

	/**
	 * If the profile service is null the list stays empty and the adapter is not updated. Example
	 * in a list-style mode: argument ids [b] with cached profiles [a, b, c] gives [b], in the
	 * service's order.
	 */
	private void loadProfiles(){
		profiles.clear();
		profileManager = SHGApplication.getDataCache(routerId).profileService;
		if(profileManager == null){
			return;
		}

        if (isProfileListMode())
        {

            Bundle args = getArguments();
            if (args != null) {
                // This local shadows the profiles field and holds only the argument id list.
                ArrayList profiles =  args
				.getStringArrayList("profile_ids");
				if(profiles!= null) {
					profileIds = profiles;
				}
            }

            if(profileIds==null){
                profileIds= new ArrayList<>();
            }
			if (profileIds.size() == 0 || launchMode == MODE_PROFILE_OVERVIEW) {
				for (ChildProfile profile : SHGApplication.getDataCache(routerId).profileService.getProfiles()) {
					profileIds.add(profile.getProfileId());
				}
			}

			for (ChildProfile profile : profileManager.getProfiles()) {
				if (profileIds.contains(profile.getProfileId())) {
					profiles.add(profile);
				}
			}
        }
        else
        {
            profiles.addAll(profileManager.getProfiles());
        }

		// Must be read before updatePauseBanner, which relies on paused.
		paused = SHGApplication.getDataCache(routerId).profileService.getAllProfilesPaused();
		updatePauseBanner();
		adapter.setProfiles(profiles);
	}

	public void assignProfiles() {
			hostActivity.showProgressBar();
			List<Device> devices = new ArrayList<>();
			devices.add(device);
		// Assigns the one device to the tapped profile; on success the host closes and the score
		// is refreshed.
		SHGApplication.getDataCache(routerId).profileService.assignDevices(devices, selectedProfile, new RouterApiBase.Callback() {
			@Override
			public void onSuccess() {
				if (hostActivity.isActivityDestroyed()) {
					return;
				}
				hostActivity.hideProgressBar();

				hostActivity.finish();
				ScoreManager.getInstance().refreshScore();
			}

			@Override
			public void onError(ShpException exception) {
				if (hostActivity.isActivityDestroyed()) {
					return;
				}
				hostActivity.showErrorDialog(exception, null, getString(R.string.profile_assign_fail, selectedProfile.getName()), false, false);
			}
		});
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden){
			// Reload the profiles whenever the fragment is shown again
			loadProfiles();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Nothing reloads for an unregistered router.
		if(!DeviceUtils2.isDeviceRegistered(routerId)) return;

		if (adapter != null) {
			loadProfiles();
		}

		// In the main list, the coach mark is tried 500 ms later when AppPrefs.isDevicePause is
		// false; showCoachMark still skips it while paused.
		if (!(AppPrefs.isDevicePause(getActivity())) && launchMode == MODE_PROFILE_LIST)
		{
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showCoachMark(rootView);
				}
			}, 500);
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.topLeftIv:
				getActivity().finish();
				break;

			case R.id.topRightIv:
				// In device mode, a profile under 13 goes through the privacy screen, whose
				// RESULT_OK leads to assignProfiles; older profiles are assigned directly.
				if (isDeviceMode()) {
					//如果年龄低于13岁
					if (selectedProfile.getAge() < 13) {
						Intent privacyPolicy = new Intent(getContext(), CoppaPrivacyActivity.class);
						privacyPolicy.putExtra("routerId", routerId)
								.putExtra("profileId", selectedProfile.getProfileId());
						startActivityForResult(privacyPolicy, COPPA_LIST_REQUEST);
					} else {
						assignProfiles();
					}
				} else if(!isProfileListMode()) {
					((MainActivity)getActivity()).openDrawer();
				} else {
					getActivity().finish();
				}
				break;

			case R.id.createKidButton:
				startAddKid();
				break;

			default:
				break;
		}
	}
}
