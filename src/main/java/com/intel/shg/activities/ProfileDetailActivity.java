/*
 * Shows one child profile's parental-control settings for a router and lets the user edit its name
 * and age, pause it, delete it, unassign devices and remove time blocks. onCreate reads the
 * profile id from the intent and either builds the views at once or reloads the DataCache first.
 * initViews then starts a chain of three router loads: time blocks, then categories, then domains.
 * Each finished load bumps callbackCount, and analytics fire once it reaches three. Edits go
 * through the profile service, and each callback checks isActivityDestroyed before touching the
 * views.
 */
package com.intel.shg.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dlink.mcafee.defend.R;
import com.google.android.material.appbar.AppBarLayout;
import com.intel.shg.SHGApplication;

import app.ui.adapters.AssignedDeviceAdapter;
import app.ui.adapters.TimeControlAdapter;
import app.analytics.Analytics;
import app.ui.dialog.AnimationStateListener;
import app.ui.dialog.InterpolatorFactory;
import app.ui.base.BaseActivity;
import app.cache.DataCache;
import app.device.util.DeviceUtils2;
import app.device.util.ScoreManager;
import app.error.ShpException;
import app.notification.AccessSchedule;
import app.notification.ChildProfile;
import app.notification.Device;
import app.notification.DomainRule;
import app.notification.RouterApiBase;
import app.notification.RouterManager;
import app.notification.WebCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives unassign requests from AssignedDeviceAdapter and delete requests from
 * TimeControlAdapter, and answers each with a router call.
 */
public class ProfileDetailActivity extends BaseActivity implements AssignedDeviceAdapter.OnUnassignListener, TimeControlAdapter.TimeBlockListener {

    /**
     * Per-router cache from SHGApplication; its profileService does the lookups and edits used
     * throughout.
     */
    public DataCache sessionStore;
    /**
     * Set by initViews from the profile service; initViews finishes the activity when the lookup
     * fails, and onResume skips its refreshes while this is still null.
     */
    public ChildProfile profile;
    public String profileId;

    public EditText nameEdit;
    /**
     * Set once CoppaPrivacyActivity returns RESULT_OK, so the next finishEditing can lower the age
     * below 13. It is cleared again by a cancelled consent, a failed save, or a new tap on the age
     * field.
     */
    public boolean coppaAccepted;
    public EditText ageEdit;

    public RecyclerView cardRecyclerView;
    public RecyclerView timeControlRecycler;

    /**
     * Filled by reloadDomainExceptions with the profile's devices that are NOT_EXCLUDED. It is the
     * same list object that initViews hands to AssignedDeviceAdapter.
     */
    public List<Device> domainExceptions = new ArrayList<>();
    /**
     * Replaced, not refilled, by reloadTimeBlocks, which is why that method also builds a new
     * adapter.
     */
    public List<AccessSchedule> timeBlocks = new ArrayList<>();

    public TimeControlAdapter timeBlockAdapter;

    /**
     * True while either the name field or the age field is being edited, not only the name.
     */
    public boolean editingName;

    public TextView profileNameView;
    public TextView blockedCategoryCountView;
    public TextView blockedDomainCountView;
    public TextView allowedCategoryCountView;
    public TextView allowedDomainCountView;

    /**
     * Sent in the analytics event as "blocked|allowed" pairs; resetCounts zeroes all four before a
     * reload.
     */
    public int blockedCategoryCount = 0;
    public int allowedCategoryCount = 0;
    public int blockedDomainCount = 0;
    public int allowedDomainCount = 0;

    /**
     * Reset to zero by initViews. Each of the three load callbacks (time blocks, categories,
     * domains) adds one on success or failure, and analytics fire only at exactly three.
     */
    public int callbackCount = 0;

    public ImageView pauseIcon;
    public View resumeView;
    public View messageBanner;

    public TextView timezoneView;

    /**
     * Extra analytics parameters; onCreate puts the profile id here.
     */
    public Map<String, String> extraParams = new HashMap<>();

    /**
     * Starts nothing when the context or the profile id is null. The "profile_id" extra is what
     * onCreate reads back.
     */
    public static void startProfileDetail(Context c, String childProfileId, String routerID) {
        if (c != null && childProfileId != null) {
            Intent i = new Intent(c, ProfileDetailActivity.class);
            i.putExtra("routerId", routerID);
            i.putExtra("profile_id", childProfileId);
            c.startActivity(i);
        }
    }

    /**
     * Removes the final character, so "0,2," becomes "0,2". The caller must pass a non-empty
     * string.
     */
    public static String trimLastChar(String s) {
        return s.substring(0, s.length() - 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_detail_activity);
        RouterManager.getInstance().findRouter(routerId);
        profileId = getIntent().getStringExtra("profile_id");

        sessionStore = SHGApplication.getDataCache(routerId);

        // With no cache for this router, the screen has nothing to show and closes at once.
        if (sessionStore == null) {
            finish();
            return;
        }

        // A missing service or an unknown profile id means the cache is stale. The views are built
        // in the listener after reset, not here.
        if (sessionStore.profileService == null || sessionStore.profileService.findProfileById(profileId) == null) {
            showProgressBar();
            // Reload the session data and build the views once it is ready
            sessionStore.reset();

            setPendingCallback(new DataCache.Listener() {
                @Override
                public void onResult(final DataCache.ApiError error) {
                    hideProgressBar();
                    if (isActivityDestroyed()) return;
                    if (error != null) {
                        finish();
                    } else {
                        initViews();
                    }
                }
            });
        } else {
            initViews();
        }
        // Runs on both paths, so the analytics map has the id before any load callback can fire.
        extraParams.put("profileId", profileId);

        if (sessionStore.profileService != null) {
            profile = sessionStore.profileService.findProfileById(profileId);
        }
        final ImageView favOnToolBar = (ImageView) findViewById(R.id.iv_profiles);
        AppBarLayout appbar = (AppBarLayout) findViewById(R.id.appbar);
        appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset runs from 0 (expanded) to minus the total scroll range
                // (collapsed). With a range of 300 and an offset of -150, alpha is 0.5 and the
                // image is drawn at half opacity.
                float alpha = Math.abs(verticalOffset) / (float) appBarLayout.getTotalScrollRange();
                // Fade the toolbar image out as the app bar collapses
                float newAlpha = 1 - alpha;

                favOnToolBar.setAlpha(newAlpha);

            }
        });
    }

    /**
     * Returning from ContentFilterActivity or DomainExceptionsActivity resumes this activity, so
     * the counts are recomputed here from the profile's current category and domain lists.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Counts and the time zone are refreshed only while the router is registered, and once
        // initViews has found the profile.
        if (profile != null && DeviceUtils2.isDeviceRegistered(routerId)) {
            updateTimezoneLabel();
            updateCategoryCounts();
            updateDomainCounts();
        }
    }

    /**
     * Looks the profile up again, because on the reload path the cache has only just been filled.
     * Binds every view, then starts the time-block load that leads on to the category and domain
     * loads.
     */
    public final void initViews() {
        profile = sessionStore.profileService.findProfileById(profileId);
        if (profile == null) {
            finish();
            return;
        }
        profileNameView = (TextView) findViewById(R.id.profileNameTv);
        profileNameView.setText(profile.getName());

        // Restarts the three-callback tally so analytics fire once per build of the views.
        callbackCount = 0;

        nameEdit = (EditText) findViewById(R.id.nameEditTv);
        nameEdit.setText(profile.getName());
        nameEdit.clearFocus();
        nameEdit.setCursorVisible(false);

        ageEdit = (EditText) findViewById(R.id.ageEditTv);
        ageEdit.setText(String.valueOf(profile.getAge()));
        ageEdit.clearFocus();
        ageEdit.setCursorVisible(false);

        blockedCategoryCountView = (TextView) findViewById(R.id.blockedCatCount);
        allowedCategoryCountView = (TextView) findViewById(R.id.allowedCatCount);
        blockedDomainCountView = (TextView) findViewById(R.id.blockedDomCount);
        allowedDomainCountView = (TextView) findViewById(R.id.allowedDomCount);

        cardRecyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        cardRecyclerView.setHasFixedSize(true);
        cardRecyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this.getApplicationContext());
        cardRecyclerView.setLayoutManager(mLayoutManager);
        // Must run before the adapter is created, so the list it gets is already filled.
        reloadDomainExceptions();

        AssignedDeviceAdapter assignedDeviceAdapter = new AssignedDeviceAdapter(domainExceptions, this);
        cardRecyclerView.setAdapter(assignedDeviceAdapter);


        timeControlRecycler = (RecyclerView) findViewById(R.id.time_control_recycler_view);
        timeControlRecycler.setNestedScrollingEnabled(false);
        timeControlRecycler.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getApplicationContext());
        timeControlRecycler.setLayoutManager(linearLayoutManager);
        timeBlockAdapter = new TimeControlAdapter(timeBlocks, this.getApplicationContext(), this);

        timeControlRecycler.setAdapter(timeBlockAdapter);

        findViewById(R.id.contentFilterRl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentFilterActivity.startForProfile(ProfileDetailActivity.this, profile.getProfileId(), routerId);
            }
        });

        findViewById(R.id.domainRl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DomainExceptionsActivity.start(ProfileDetailActivity.this, profile.getProfileId(), routerId);
            }
        });

        // Returning true consumes every editor action. Only IME_ACTION_GO commits the edit.
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    finishEditing();
                }
                return true;
            }
        });

        ageEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    finishEditing();
                }
                return true;
            }
        });

        reloadTimeBlocks();

        pauseIcon = (ImageView) findViewById(R.id.pauseIv);
        resumeView = findViewById(R.id.resumeView);
        messageBanner = findViewById(R.id.messageBanner);
        TextView messageBannerTv = (TextView) findViewById(R.id.topBannerTv);
        // The banner text is set once here; refreshPauseState only decides whether it is visible.
        messageBannerTv.setText(getString(R.string.paused_profile_message, profile.getName()));

        refreshPauseState();

        timezoneView = (TextView) findViewById(R.id.timezone);
    }

    /**
     * First step of the load chain. On success it starts the category load through
     * resetProfileUsage, so a failure here stops the chain and callbackCount never reaches three.
     */
    public final void reloadTimeBlocks() {
        showProgressBar();
        profile.refreshWebTimes(new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                callbackCount++;
                if (isActivityDestroyed()) return;

                resetProfileUsage();

                // The profile's own web-time list becomes the adapter data, so onDelete can rely
                // on removeWebTime changing what the adapter shows.
                timeBlocks = profile.getWebTimeList();
                trackKidProfileShown();

                // A fresh adapter is needed because timeBlocks now points to a different list than
                // the one initViews passed in.
                timeBlockAdapter = new TimeControlAdapter(timeBlocks, ProfileDetailActivity.this.getApplicationContext(), ProfileDetailActivity.this);
                timeControlRecycler.setAdapter(timeBlockAdapter);
            }

            // The counter is bumped and analytics are checked before the destroyed check, so the
            // tally stays consistent even after the activity is gone.
            @Override
            public void onError(ShpException error) {
                callbackCount++;
                trackKidProfileShown();
                if (isActivityDestroyed()) return;
                showErrorDialog(error, null, ProfileDetailActivity.this.getString(R.string.msg_fail2), false, false);
            }
        });
    }

    /**
     * Second step of the chain. It zeroes all four counts, loads categories, and on success starts
     * the domain load in resumeProfile.
     */
    public final void resetProfileUsage() {
        resetCounts();
        showProgressBar();
        profile.initCategories(new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                callbackCount++;
                updateCategoryCounts();
                resumeProfile();
                trackKidProfileShown();
            }

            @Override
            public void onError(ShpException error) {
                callbackCount++;
                trackKidProfileShown();
                if (isActivityDestroyed()) return;
                // errorCode 10006 is handled silently: the spinner is hidden and no dialog is
                // shown. The domain load is not started, so callbackCount stops at two.
                if (error.errorCode == 10006) {
                    hideProgressBar();
                    return;
                }
                showErrorDialog(error, null, ProfileDetailActivity.this.getString(R.string.category_status_failed), false, false);
            }
        });
    }

    public final void resetCounts() {
        allowedCategoryCount = 0;
        blockedCategoryCount = 0;
        allowedDomainCount = 0;
        blockedDomainCount = 0;
    }

    /**
     * matches needs the whole string to match "^\s*", so the result is true only when the text is
     * empty or all whitespace. "   " gives true and " Ann" gives false.
     */
    public final boolean isNameBlank() {
        return TextUtils.isEmpty(nameEdit.getText()) || nameEdit.getText().toString().matches("^\\s*");
    }


    /**
     * The first listener (cancel) only dismisses the dialog; the second deletes the profile
     * through the profile service.
     */
    public void deleteProfile(View view) {
        showDialog(getString(R.string.remove_profile), getString(R.string.delete_profile_msg), getString(R.string.cancel), getString(R.string.delete), false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showProgressBar();
                        sessionStore.profileService.deleteProfile(profile, new RouterApiBase.Callback() {
                            @Override
                            public void onSuccess() {
                                if (isActivityDestroyed()) return;
                                // Returns RESULT_OK with an empty "ID" extra to the caller before
                                // closing, then asks ScoreManager to recompute.
                                setResult(RESULT_OK, (new Intent()).putExtra("ID", ""));
                                finish();
                                hideProgressBar();
                                ScoreManager.getInstance().refreshScore();
                            }

                            @Override
                            public void onError(ShpException error) {
                                if (isActivityDestroyed()) return;
                                showErrorDialog(error, null, ProfileDetailActivity.this.getString(R.string.msg_fail2), false, false);
                            }
                        });
                    }
                });
    }

    /**
     * Asks the router to flip the current paused state. On success it broadcasts two local intents
     * so other screens refresh, then updates the banner and pulse.
     */
    public final void togglePause() {
        showProgressBar();
        sessionStore.profileService.setProfilePaused(profile, !profile.isNetworkPausedState(), new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                hideProgressBar();
                LocalBroadcastManager.getInstance(ProfileDetailActivity.this).sendBroadcast(new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));
                LocalBroadcastManager.getInstance(ProfileDetailActivity.this).sendBroadcast(new Intent("com.zenrivio.shp.DEVICE_INFO_CHANGED"));
                refreshPauseState();
            }

            @Override
            public void onError(ShpException error) {
                showErrorDialog(error, null, ProfileDetailActivity.this.getString(R.string.msg_fail), false, false);
            }
        });
    }


    /**
     * Commits an edit of the name or age. UI state is reset first, so every exit path below leaves
     * both fields unfocused with the edit icon back. Invalid input restores the stored values, and
     * an age drop below 13 goes through the consent screen before anything is saved.
     */
    public final void finishEditing() {
        nameEdit.clearFocus();
        nameEdit.setCursorVisible(false);
        ageEdit.clearFocus();
        ageEdit.setCursorVisible(false);
        editingName = false;

        // Puts back the end icon that dispatchTouchEvent removes when editing starts.
        ageEdit.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.disable_boost_edit), null);

        nameEdit.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.disable_boost_edit), null);

        hideKeyboard();

        // Captured before the save so the failure dialog can restore these exact values.
        final String originalName = profile.getName();
        final int originalAge = profile.getAge();

        // A blank name or an empty age cancels the edit and restores both stored values.
        if (isNameBlank() || TextUtils.isEmpty(ageEdit.getText().toString())) {
            nameEdit.setText(originalName);
            ageEdit.setText(String.valueOf(originalAge));
            return;
        }

        final int editAge = Integer.parseInt(ageEdit.getText().toString());

        // Zero or negative ages are rejected, and only the age text is restored.
        if (editAge < 1) {
            ageEdit.setText(String.valueOf(profile.getAge()));
            return;
        }

        // Nothing is sent when neither value changed.
        if (!originalName.equals(nameEdit.getText().toString()) || editAge != originalAge) {
            // Lowering the age below 13 requires the privacy consent screen first
            if (!coppaAccepted && originalAge >= 13 && Integer.parseInt(ageEdit.getText().toString()) < 13) {
                // Request code 9 is answered in onActivityResult. RESULT_OK sets coppaAccepted and
                // calls finishEditing again, which reads the still-edited field and saves it. For
                // example, an original age of 14 typed as 10 needs consent, but 11 typed as 10
                // does not.
                startActivityForResult((new Intent(this, CoppaPrivacyActivity.class))
                                .putExtra("routerId", routerId)
                                .putExtra("profileId", profileId),
                        9);
                return;
            }
            showProgressBar();
            sessionStore.profileService.editProfile(profile, nameEdit.getText().toString(), editAge, new RouterApiBase.Callback() {
                @Override
                public void onSuccess() {
                    hideProgressBar();
                    profileNameView.setText(profile.getName());
                }

                @Override
                public void onError(ShpException ae) {
                    // A failed save forces a new consent before the next under-13 change.
                    coppaAccepted = false;
                    showErrorDialog(ae, null, ProfileDetailActivity.this.getString(R.string.msg_fail2), false, false, null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    nameEdit.setText(originalName);
                                    ageEdit.setText(String.valueOf(originalAge));
                                }
                            });
                }
            });
        }
    }


    /**
     * Sends one "show kids profile" event once all three loads have reported. The values are the
     * name, the age, the device count, the serialized time blocks, and "blocked|allowed" domain
     * and category counts; two blocked and five allowed domains give "2|5".
     */
    public final void trackKidProfileShown() {
        // Report only once the time block, category and domain loads have all completed
        if (callbackCount != 3) return;

        Analytics.trackEvent(this, "parental_control_show_kids_profile", "Application", "Parental Control", "Parental control - Show kid profile",
                new String[]{profile.getName(), String.valueOf(profile.getAge()), String.valueOf(domainExceptions.size()), serializeTimeBlocks(profile.getWebTimeList()),
                        String.valueOf(blockedDomainCount) + "|" + String.valueOf(allowedDomainCount),
                        String.valueOf(blockedCategoryCount) + "|" + String.valueOf(allowedCategoryCount)}, null, null, routerId, extraParams);
    }

    public final void bindPauseButton() {
        pauseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePause();
            }
        });
    }

    /**
     * The listener is bound only once, even though this runs after each pause toggle. The pulse
     * starts only while paused, and the banner is shown or hidden to match the state.
     */
    public final void refreshPauseState() {
        if (!pauseIcon.hasOnClickListeners()) {
            bindPauseButton();
        }
        if (profile.isNetworkPausedState()) {
            animatePauseBanner();
        }
        if (messageBanner != null) {
            messageBanner.setVisibility(profile.isNetworkPausedState() ? View.VISIBLE : View.GONE);
        }
    }


    public void goBack(View v) {
        finish();
    }

    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(ageEdit.getWindowToken(), 0);
    }


    public void launchAddTimeBlock(View v) {
        AddInternetTimeBlockActivity.launchWithProfile(this, profileId, profile.getName(), routerId);
    }

    public void launchInternetTimeInfo(View v) {
        startActivity(new Intent(this, InternetTimeInfoActivity.class).putExtra("routerId", routerId));
    }

    public void assignDevice(View v) {
        DeviceAssignmentActivity.start(this, profileId, routerId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            RecyclerView.Adapter adapter = null;
            switch (requestCode) {
                case 0:
                    reloadDomainExceptions();
                    adapter = cardRecyclerView.getAdapter();
                    break;
                case 1001:
                    adapter = timeBlockAdapter;
                    break;
                case 9:
                    coppaAccepted = true;
                    finishEditing();
                    break;
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (resultCode == RESULT_CANCELED) {
            if (requestCode == 9) {
                coppaAccepted = false;
                ageEdit.setText(String.valueOf(profile.getAge()));
            }
        }

    }

    /**
     * Stops itself: each restart checks the state again, so once the profile is unpaused the next
     * restart clears the animation instead of starting it.
     */
    public final void animatePauseBanner() {
        if (!profile.isNetworkPausedState()) {
            resumeView.clearAnimation();
            return;
        }
        // Scales from 0.1 up to 0.9 of the view size.
        Animation a = createPulseAnimation(0.1f);
        a.setInterpolator(InterpolatorFactory.getInterpolator(3));

        resumeView.startAnimation(a);
        a.setAnimationListener(new AnimationStateListener() {
            @Override
            public void onStateChanged(int state, Object value) {
                // Restart the pulse each time it ends while the profile stays paused
                if (state == 2) animatePauseBanner();
            }
        });
    }

    /**
     * Third step of the chain: it loads the profile's domains, and on success this is the step
     * that hides the spinner left by the earlier steps.
     */
    public final void resumeProfile() {
        profile.initDomains(new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                callbackCount++;

                updateDomainCounts();
                hideProgressBar();
                trackKidProfileShown();
            }

            @Override
            public void onError(ShpException error) {
                callbackCount++;
                trackKidProfileShown();
                if (isActivityDestroyed()) return;
                // As with the category load, errorCode 10006 only hides the spinner without a
                // dialog.
                if (error.errorCode == 10006) {
                    hideProgressBar();
                    return;
                }
                showErrorDialog(error, null, ProfileDetailActivity.this.getString(R.string.msg_fail), false, false);
            }
        });
    }

    /**
     * Scales both axes from fromX to 0.9, pivoting on the view's centre, over 1500 ms.
     */
    public final Animation createPulseAnimation(float fromX) {
        ScaleAnimation sa = new ScaleAnimation(fromX, 0.9f, // Start and end values for the X axis scaling
                fromX, 0.9f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        sa.setDuration(1500);
        sa.setInterpolator(InterpolatorFactory.getInterpolator(3));

        return sa;
    }

    /**
     * Asks for confirmation, then removes the device at this adapter position from the profile.
     */
    @Override
    public void onUnassign(final int position) {
        showDialog(getString(R.string.remove_device), getString(R.string.remove_device_msg), getString(R.string.cancel), getString(R.string.remove),
                false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showProgressBar();
                        // position is captured when the dialog opens and used again on success to
                        // remove the same entry from the shared list.
                        sessionStore.profileService.removeDevice(profile, domainExceptions.get(position), new RouterApiBase.Callback() {
                            @Override
                            public void onSuccess() {
                                if (isActivityDestroyed()) return;
                                hideProgressBar();
                                // Changing the list the adapter was built on, then notifying,
                                // updates the cards without a reload.
                                domainExceptions.remove(position);
                                cardRecyclerView.getAdapter().notifyDataSetChanged();
                                ScoreManager.getInstance().refreshScore();
                            }

                            @Override
                            public void onError(ShpException error) {
                                if (isActivityDestroyed()) return;
                                showErrorDialog(error, null, getString(R.string.msg_fail), false, false);
                            }
                        });
                    }
                }
        );
    }


    /**
     * Removes the time block at this adapter position through the profile, then notifies the
     * adapter.
     */
    @Override
    public void onDelete(final int position) {
        showProgressBar();

        AccessSchedule schedule = timeBlockAdapter.getItem(position);
        profile.removeWebTime(schedule, new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                timeBlockAdapter.notifyDataSetChanged();
                hideProgressBar();
                ScoreManager.getInstance().refreshScore();
            }

            @Override
            public void onError(ShpException ae) {
                if (isActivityDestroyed()) return;
                showErrorDialog(ae, null, getString(R.string.msg_fail2), false, false);
            }
        });
    }

    /**
     * On a finger lift, works out whether the tap landed on the name field, the age field or
     * elsewhere, using their on-screen rectangles and the raw screen coordinates.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                Rect nameRect = new Rect();
                nameEdit.getGlobalVisibleRect(nameRect);
                Rect ageRect = new Rect();
                ageEdit.getGlobalVisibleRect(ageRect);
                if (nameRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    if (!nameEdit.isCursorVisible()) {
                        // Moving from one field to the other first commits the pending edit, which
                        // may save it.
                        if (editingName) finishEditing();

                        nameEdit.requestFocus();
                        nameEdit.setCursorVisible(true);
                        // Removing the compound drawables hides the edit icon while the field is
                        // active.
                        nameEdit.setCompoundDrawables(null, null, null, null);
                        showKeyboardFor(nameEdit);
                        editingName = true;
                    }
                } else if (ageRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    if (!ageEdit.isCursorVisible()) {
                        if (editingName) finishEditing();

                        ageEdit.requestFocus();
                        ageEdit.setCursorVisible(true);
                        ageEdit.setCompoundDrawables(null, null, null, null);
                        showKeyboardFor(ageEdit);
                        editingName = true;
                        // Starting a new age edit drops any earlier consent, so each under-13
                        // change needs its own.
                        coppaAccepted = false;
                    }
                } else {
                    // A tap outside both fields while editing commits the edit and consumes the
                    // event, so the tapped view does not get it.
                    if (editingName) {
                        finishEditing();
                        return true;
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public final void showKeyboardFor(final View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, 0);
    }

    /**
     * Builds "start:end:days|" for each block, with days as comma-separated Weekday ordinals. A
     * block from 480 to 1020 on the first and third weekdays becomes "480:1020:0,2|". Every block,
     * the last included, ends with "|", and an empty list gives "".
     */
    public final String serializeTimeBlocks(List<AccessSchedule> timeBlocks) {
        String serializedString = "";
        for (AccessSchedule timeBlock : timeBlocks) {
            int start = timeBlock.getStartTime();
            int end = timeBlock.getEndTime();
            String timeString = String.valueOf(start) + ":" + String.valueOf(end) + ":";// start and end time
            String weekDaysString = "";

            for (AccessSchedule.Weekday weekday : timeBlock.getDays()) {
                weekDaysString += weekday.ordinal() + ",";
            }

            String blockString = timeString + trimLastChar(weekDaysString);

            serializedString += blockString + "|";
        }
        return serializedString;
    }

    /**
     * Any category whose status is not ALLOWED is counted as blocked. Zero categories in all shows
     * the no_count text in the neutral colour and hides the allowed label; otherwise, for example,
     * seven blocked and three allowed fill both labels.
     */
    public final void updateCategoryCounts() {
        allowedCategoryCount = 0;
        blockedCategoryCount = 0;

        for (WebCategory category : profile.getCategories()) {
            boolean allowed = category.getStatus() == WebCategory.AccessStatus.ALLOWED;

            if (allowed) {
                ++allowedCategoryCount;
            } else {
                ++blockedCategoryCount;
            }
        }

        if (blockedCategoryCount == 0 && allowedCategoryCount == 0) {
            blockedCategoryCountView.setText(getResources().getString(R.string.no_count));
            blockedCategoryCountView.setTextColor(getResources().getColor(R.color.createChildTextColor));
            allowedCategoryCountView.setVisibility(View.GONE);
        } else {
            allowedCategoryCountView.setVisibility(View.VISIBLE);
            blockedCategoryCountView.setTextColor(getResources().getColor(R.color.text_color_red));
            blockedCategoryCountView.setText(getResources().getString(R.string.blocked_count, Integer.toString(blockedCategoryCount)));
            allowedCategoryCountView.setText(getResources().getString(R.string.allowed_count, Integer.toString(allowedCategoryCount)));
        }
    }

    /**
     * Same counting and display rules as updateCategoryCounts, applied to the profile's domain
     * rules.
     */
    public final void updateDomainCounts() {
        allowedDomainCount = 0;
        blockedDomainCount = 0;

        for (DomainRule domain : profile.getDomains()) {
            boolean allowed = (domain.getStatus() == DomainRule.DomainStatus.ALLOWED);
            if (allowed) {
                ++allowedDomainCount;
            } else {
                ++blockedDomainCount;
            }
        }

        if (blockedDomainCount == 0 && allowedDomainCount == 0) {
            blockedDomainCountView.setText(getResources().getString(R.string.no_count));
            blockedDomainCountView.setTextColor(getResources().getColor(R.color.createChildTextColor));
            allowedDomainCountView.setVisibility(View.GONE);
        } else {
            allowedDomainCountView.setVisibility(View.VISIBLE);
            blockedDomainCountView.setTextColor(getResources().getColor(R.color.text_color_red));
            blockedDomainCountView.setText(getResources().getString(R.string.blocked_count, Integer.toString(blockedDomainCount)));
            allowedDomainCountView.setText(getResources().getString(R.string.allowed_count, Integer.toString(allowedDomainCount)));
        }
    }

    /**
     * Keeps only the profile's devices marked NOT_EXCLUDED. The field is refilled in place so it
     * stays the same object the card adapter holds.
     */
    public final void reloadDomainExceptions() {
        List<Device> all = sessionStore.profileService.getProfileDevices(profile);
        List<Device> devicesToAdd = new ArrayList<>();
        for (Device d : all) {
            if (d.getExclusion() == Device.Exclusion.NOT_EXCLUDED) {
                devicesToAdd.add(d);
            }
        }
        domainExceptions.clear();
        domainExceptions.addAll(devicesToAdd);
    }

    /**
     * Converts the router's time zone into a UTC offset string and puts it into the parenthesised
     * label format.
     */
    public final void updateTimezoneLabel() {
        String offset = DeviceUtils2.getUtcOffset(RouterManager.getInstance().findRouter(routerId).getTimezone());
        String offsetString = String.format(this.getResources().getString(R.string.offset_with_parenthesis), offset);
        timezoneView.setText(offsetString);
    }
}
