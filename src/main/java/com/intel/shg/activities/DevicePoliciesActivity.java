/*
 * Loads web categories through the router's deviceList, shows them in a CategoryAdapter, and
 * submits edited categories when the save icon is pressed. The adapter calls onChanged on edits,
 * which enables save. The click handler then filters adapter.changedItems to those whose id
 * matches a loaded category and passes them to submitSettings. policies and adapter stay null
 * until onCategoriesLoaded runs, and a successful submit refreshes the score and finishes.
 */
package com.intel.shg.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;

import app.ui.adapters.CategoryAdapter;
import app.ui.base.BaseActivity;
import app.device.util.ScoreManager;
import app.error.ShpException;
import app.notification.RouterApiBase;
import app.notification.TrustedDeviceList;
import app.notification.WebCategory;

import java.util.ArrayList;
import java.util.List;

public class DevicePoliciesActivity extends BaseActivity implements CategoryAdapter.OnCategoryChangedListener {
    public RecyclerView recyclerView;
    public CategoryAdapter adapter;
    public TrustedDeviceList policyRepository;
    public List<WebCategory> policies;
    public ImageView saveButton;

    @Override
    public void onChanged() {
        // Only the first change flips the icon; later calls find it already clickable.
        if(!saveButton.isClickable()) {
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
        setContentView(R.layout.activity_default_devcie_policies);
        recyclerView = findViewById(R.id.cfRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressBar();
                // With no loaded categories nothing is submitted.
                if (policies.size() > 0) {
                    List<WebCategory> updatedCategories =
                            new ArrayList<>();
                    // A changed item is added once for every loaded category with the same id,
                    // compared case-insensitively; for example, a changed id "a" matches a loaded
                    // "A".
                    for (WebCategory category :
                            adapter.changedItems) {
                        for (WebCategory original : policies) {
                            if (original.getId()
                                    .equalsIgnoreCase(category.getId())) {
                                updatedCategories.add(category);
                            }
                        }
                    }
                    policyRepository.submitSettings(updatedCategories, new RouterApiBase.Callback() {
                        @Override
                        public void onSuccess() {
                            hideProgressBar();
                            ScoreManager.getInstance()
                                    .refreshScore();
                            finish();
                        }

                        @Override
                        public void onError(ShpException e) {
                            showErrorDialog(e, null, getString(R.string.msg_fail2), false, false, null, null);
                        }
                    });
                }
            }
        });
        // setOnClickListener makes the view clickable, so disabling it has to come after the
        // listener is attached.
        saveButton.setClickable(false);
        loadPolicies();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public final void loadPolicies() {
        showProgressBar();
        policyRepository = SHGApplication.getDataCache(routerId).deviceList;
        // onSuccess is empty; the list and the progress bar are handled in onCategoriesLoaded.
        policyRepository.initialize(new RouterApiBase.ListCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(ShpException e) {
                showErrorDialog(e, null, getString(R.string.msg_fail2), false, false, null, null);
            }

            @Override
            public void onCategoriesLoaded(List<WebCategory> items) {
                hideProgressBar();
                policies = items;
                adapter = new CategoryAdapter(DevicePoliciesActivity.this, items, DevicePoliciesActivity.this);
                recyclerView.setAdapter(adapter);
            }
        });
    }
}
