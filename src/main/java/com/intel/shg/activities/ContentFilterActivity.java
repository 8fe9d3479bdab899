/*
 * Edits web content categories either for a child profile or as default policies for one device,
 * depending on which intent extra is present. onCreate resolves the target from the router's data
 * cache, finishing early if it cannot, and then binds a CategoryAdapter over the target's category
 * list. The adapter reports edits through onChanged, which enables the save button. Saving sends
 * the adapter's changed items that match a category in the target's list, then refreshes the score
 * and closes on success.
 */
package com.intel.shg.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;

import app.ui.adapters.CategoryAdapter;
import app.ui.base.BaseActivity;
import app.device.util.ScoreManager;
import app.error.ShpException;
import app.notification.ChildProfile;
import app.notification.Device;
import app.notification.RouterApiBase;
import app.notification.WebCategory;

import java.util.ArrayList;
import java.util.List;

public class ContentFilterActivity extends BaseActivity implements CategoryAdapter.OnCategoryChangedListener {
    private RecyclerView recyclerView;
    private CategoryAdapter rulesAdapter;
    private ChildProfile profile;
    private Device device;
    private String profileName;
    private ImageView saveButton;
    /**
     * mode decides which of profile or device is set and used by every later step.
     */
    private static final int MODE_PROFILE = 1;
    private static final int MODE_DEVICE = 2;

    private int mode = MODE_PROFILE;

    /**
     * Both launchers do nothing when context is null, and neither expects a result.
     */
    public static void startForProfile(Context context, String profileId, String routerId) {
        if (context != null) {
            Intent intent = new Intent(context, ContentFilterActivity.class);
            intent.putExtra("profile_id", profileId);
            intent.putExtra("routerId", routerId);
            context.startActivity(intent);
        }
    }

    public static void startForDevice(Context context, String deviceId, String routerId) {
        if (context != null) {
            Intent intent = new Intent(context, ContentFilterActivity.class);
            intent.putExtra("deviceId", deviceId);
            intent.putExtra("routerId", routerId);
            context.startActivity(intent);
        }
    }

    /**
     * Enables save and swaps its icon on the first change only; later changes find the button
     * already clickable.
     */
    @Override
    public void onChanged() {
        if (!saveButton.isClickable()) {
            saveButton.setClickable(true);
            saveButton.setImageResource(R.drawable.icn_save);
        }
    }

    public void goBack(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_filtering);
        String profileId = getIntent().getStringExtra("profile_id");

        final TextView description = (TextView) findViewById(R.id.cf_description);
        TextView title = (TextView) findViewById(R.id.cfTitleTv);

        // A non-empty profile_id takes precedence; otherwise deviceId is required. If either
        // lookup fails the screen finishes before any of the views below are bound.
        if (!TextUtils.isEmpty(profileId)) {
            //means profile mode
            mode = MODE_PROFILE;
            profile = SHGApplication.getDataCache(routerId).profileService.findProfileById(profileId);
            if (profile != null) {
                profileName = profile.getName();
            } else {
                finish();
                return;
            }
            description.setText(getString(R.string.content_filter_header_msg));
        } else {
            //means device mode
            String deviceId = getIntent().getStringExtra("deviceId");
            if (TextUtils.isEmpty(deviceId)) {
                finish();
                return;
            }
            mode = MODE_DEVICE;
            device = SHGApplication.getDataCache(routerId).deviceList.findDevice(deviceId);
            if (device == null) {
                finish();
                return;
            }
            description.setText(getString(R.string.content_filter_header_msg_device_level));
            title.setText(R.string.device_default_policies);
        }

        recyclerView = (RecyclerView) findViewById(R.id.cfRecyclerView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(ContentFilterActivity.this);
        recyclerView.setLayoutManager(mLayoutManager);

        saveButton = (ImageView) findViewById(R.id.saveButton);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressBar();
                List<WebCategory> categories;

                if (mode == MODE_PROFILE) {
                    categories = profile.getCategories();
                } else {
                    categories = device.getPolicies();
                }
                // An empty category list skips the request entirely.
                if (categories.size() > 0) {
                    List<WebCategory> changedItems = new ArrayList<WebCategory>();

                    // Keeps only changed items whose id matches a target category, ignoring case,
                    // e.g. a changed "News" is kept if the list has "news". An item that matches
                    // several entries is added once per match.
                    for (WebCategory category : rulesAdapter.changedItems) {
                        for (WebCategory cat : categories) {
                            if (cat.getId().equalsIgnoreCase(category.getId())) {
                                changedItems.add(category);
                            }
                        }
                    }

                    RouterApiBase.Callback context = new RouterApiBase.Callback() {
                        @Override
                        public void onSuccess() {
                            hideProgressBar();
                            ScoreManager.getInstance().refreshScore();
                            finish();
                        }

                        @Override
                        public void onError(ShpException e) {
                            // On failure the screen stays open and shows an error dialog built
                            // with profileName.
                            showErrorDialog(e, null, getString(R.string.cf_update_failed, profileName), false, false, null, null);
                        }
                    };

                    if (mode == MODE_PROFILE) {
                        profile.editCategories(changedItems, context);
                    } else {
                        device.editPolicies(changedItems, context);
                    }
                }
            }
        });
        // Save starts disabled until onChanged fires.
        saveButton.setClickable(false);
        setupRulesList();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The adapter gets the same list that the save handler reads, with this activity as its change
     * listener.
     */
    private void setupRulesList() {
        List<WebCategory> categoryList = (mode == MODE_PROFILE ? profile.getCategories() : device.getPolicies());
        rulesAdapter = new CategoryAdapter(this, categoryList, this);
        recyclerView.setAdapter(rulesAdapter);
    }
}
