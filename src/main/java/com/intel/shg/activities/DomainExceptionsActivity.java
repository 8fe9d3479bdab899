/*
 * Shows one child profile's domain exceptions for a router in three swipeable tabs (all, allowed
 * and blocked), and applies the delete or allow/block changes that the tabs request. The launch
 * intent carries the profile id and the router id. onCreate resolves the router's DataCache and
 * the profile from it, and closes the screen if either is missing. It then builds the three
 * fragments and binds them to a pager and a tab strip. Each change goes through the profile's
 * asynchronous calls, and both the success and error callbacks reload every tab the fragment
 * manager currently holds.
 */
package com.intel.shg.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dlink.mcafee.defend.R;
import com.google.android.material.tabs.TabLayout;
import com.intel.shg.SHGApplication;

import app.ui.adapters.DomainExceptionAdapter;
import app.ui.base.BaseActivity;
import app.cache.DataCache;
import app.fragments.AllExceptionsFragment;
import app.fragments.AllowedExceptionsFragment;
import app.fragments.BlockedExceptionsFragment;
import app.error.ShpException;
import app.notification.ChildProfile;
import app.notification.DomainRule;
import app.notification.RouterApiBase;

import java.util.ArrayList;
import java.util.List;

public class DomainExceptionsActivity extends BaseActivity implements DomainExceptionAdapter.DomainActionListener{

    private static final String ARG_PROFILE_ID = "profile_id";

    public ViewPager viewPager;
    public TabLayout tabLayout;
    public AllExceptionsFragment allFragment;
    public AllowedExceptionsFragment allowedFragment;
    public BlockedExceptionsFragment blockedFragment;

    public DataCache sessionManager;
    public ChildProfile domainManager;

    public DomainExceptionsActivity() {
        new ArrayList<>();
    }

    /**
     * Does nothing when context is null. The extras use the same keys that onCreate and
     * createFragments read.
     */
    public static void start(Context context, String profileId, String routerId) {
        if (context != null) {
            Intent starter = new Intent(context, DomainExceptionsActivity.class);
            starter.putExtra(ARG_PROFILE_ID, profileId);
            starter.putExtra("routerId", routerId);
            context.startActivity(starter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_domain_exceptions);

        Intent intent = getIntent();
        String profileId = intent.getStringExtra(ARG_PROFILE_ID);

        // routerId is the inherited field. Without a cache for it there is no profile service, so
        // the screen closes before any view is wired.
        sessionManager = SHGApplication.getDataCache(routerId);
        if(sessionManager == null) {
            finish();
            return;
        }

        // The profile must be found before createFragments runs, because that method reads the
        // profile's id into every fragment's arguments.
        domainManager = sessionManager.profileService.findProfileById(profileId);
        if (domainManager != null) {
            domainManager.getName();
            domainManager.getDomains();
        } else {
            finish();
            return;
        }

        createFragments();

        // The adapter must be set before setupWithViewPager so the tab strip can take its labels
        // from getPageTitle.
        viewPager = findViewById(R.id.viewpager);
        setupPager(viewPager);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

    }


    // FragmentPagerAdapter tags its fragments as "android:switcher:<pager id>:<item id>"
    public final Fragment findFragment(long fragmentId) {
        String tag = "android:switcher:" + viewPager.getId() + ":" + fragmentId;
        FragmentManager mgr = getSupportFragmentManager();
        return mgr.findFragmentByTag(tag);
    }

    public AllExceptionsFragment getAllFragment() {
        // The item id equals the position because PageAdapter keeps FragmentPagerAdapter's default
        // getItemId, so 0 is the first tab added in setupPager. The result is null while no
        // fragment holds that tag.
        return (AllExceptionsFragment) findFragment(0);
    }

    public AllowedExceptionsFragment getAllowedFragment() {
        return (AllowedExceptionsFragment) findFragment(1);
    }

    public BlockedExceptionsFragment getBlockedFragment() {
        return (BlockedExceptionsFragment) findFragment(2);
    }

    public final void createFragments() {

        // One Bundle is shared by all three fragments, so each gets the same profile id and router
        // id.
        Bundle bundle = new Bundle();
        bundle.putString(ARG_PROFILE_ID, domainManager.getProfileId());
        bundle.putString("routerId", routerId);

        allFragment = AllExceptionsFragment.newInstance();
        allFragment.setArguments(bundle);

        allowedFragment = AllowedExceptionsFragment.newInstance();
        allowedFragment.setArguments(bundle);

        blockedFragment = BlockedExceptionsFragment.newInstance();
        blockedFragment.setArguments(bundle);

    }


    /**
     * The add order fixes the positions (0 All, 1 Allowed, 2 Blocked) that the three getters look
     * up by tag.
     */
    public final void setupPager(ViewPager viewPager) {
        PageAdapter adapter = new PageAdapter(getSupportFragmentManager());
        adapter.addFragment(allFragment, getString(R.string.all));
        adapter.addFragment(allowedFragment, getString(R.string.allowed));
        adapter.addFragment(blockedFragment, getString(R.string.blocked));
        viewPager.setAdapter(adapter);
    }

    public static void refreshAll(DomainExceptionsActivity activity) {
        activity.refreshFragments();
    }

    public final void refreshFragments() {

        // The fields are replaced by the instances found under the pager tags. The pager displays
        // whichever fragment the manager holds for a tag, and after recreation that need not be
        // the one createFragments built. A tab with no fragment yet is skipped, and its field
        // becomes null.
        allFragment = getAllFragment();
        if(allFragment != null) {
            allFragment.reload();
        }

        blockedFragment = getBlockedFragment();
        if(blockedFragment != null) {
            blockedFragment.reload();
        }

        allowedFragment = getAllowedFragment();
        if(allowedFragment != null) {
            allowedFragment.reload();
        }

    }

    @Override
    public void onDeleteRequested(final DomainRule domainRule) {

        // The spinner is hidden only in onSuccess. On error the tabs are reloaded first, and the
        // failure dialog appears only if the screen is still alive.
        showProgressBar();

        domainManager.getDomains();
        domainManager.deleteDomain(domainRule, new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                refreshAll(DomainExceptionsActivity.this);
                hideProgressBar();
            }

            @Override
            public void onError(ShpException errorObj) {
                refreshAll(DomainExceptionsActivity.this);
                if (isActivityDestroyed()) {
                    return;
                }
                showErrorDialog(errorObj, null, getString(R.string.msg_fail), false, false);
            }
        });

    }

    @Override
    public void onDomainStatusChanged(final DomainRule domain, boolean allowed) {

        showProgressBar();
        domainManager.getDomains();

        // allowed true maps to ALLOWED and false maps to BLOCKED; the callbacks then behave as in
        // onDeleteRequested.
        DomainRule.DomainStatus newStatus = allowed ? DomainRule.DomainStatus.ALLOWED : DomainRule.DomainStatus.BLOCKED;
        domainManager.editDomainAccess(domain, newStatus, new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                refreshAll(DomainExceptionsActivity.this);
                hideProgressBar();
            }

            @Override
            public void onError(ShpException errorObj) {
                refreshAll(DomainExceptionsActivity.this);
                if (isActivityDestroyed()) {
                    return;
                }
                showErrorDialog(errorObj, null, getString(R.string.msg_fail), false, false);
            }
        });

    }


    public void addDomainToProfile(View view) {
        // Opens the add screen for the same profile and router; the View argument is unused.
        DomainAddActivity.start(this, domainManager.getProfileId(), routerId);
    }

    public void onBackPressed(View view) {
        finish();
    }


    /**
     * Keeps fragments and titles as parallel lists, so each position indexes a matching fragment
     * and title only because addFragment always adds to both. getCount follows the fragment list.
     */
    public class PageAdapter extends FragmentPagerAdapter {

        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> titles = new ArrayList<>();

        public PageAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

    }

}
