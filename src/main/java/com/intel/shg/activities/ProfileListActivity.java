/*
 * Hosts ProfileListFragment and provides static launchers that describe how the list should open.
 * The launchers put a launch_mode, the router id, and either profile ids or a device id into the
 * intent. onCreate passes all intent extras to the fragment as its arguments, so those keys become
 * the fragment's arguments.
 */
package com.intel.shg.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.dlink.mcafee.defend.R;

import app.analytics.Analytics;
import app.ui.base.BaseActivity;
import app.fragments.ProfileListFragment;
import app.notification.NotificationAction;

import java.util.ArrayList;

public class ProfileListActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_list_activity);

        Fragment fragment = new ProfileListFragment();
        // The whole extras bundle is passed on; getExtras returns null when the intent has no
        // extras.
        fragment.setArguments(getIntent().getExtras());
        FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
        fragTrans.add(R.id.profile_list_container, fragment);
        fragTrans.commit();
    }

    public static void launchFilteredList(Context context, NotificationAction.ActionContext notificatoinType, ArrayList<String> profileIds,String routerId) {

        // A null context or type returns without launching and without tracking the screen.
        if (context == null || notificatoinType == null) {
            return;
        }

        int launchMode;
        // Maps the notification type to a fragment mode; any type other than ASSIGNMENT or
        // TIME_CONTROL opens the overview mode.
        switch (notificatoinType) {
            case ASSIGNMENT:
                launchMode = ProfileListFragment.MODE_PROFILE_ASSIGNMENT;
                break;
            case TIME_CONTROL:
                launchMode = ProfileListFragment.MODE_TIME_CONTROL;
                break;
            default:
                launchMode = ProfileListFragment.MODE_PROFILE_OVERVIEW;
                break;
        }

        Intent intent = new Intent(context,ProfileListActivity.class);
        intent.putExtra("launch_mode", launchMode);
        // profileIds is passed as given and may be null.
        intent.putStringArrayListExtra("profile_ids", profileIds);
        intent.putExtra("routerId",routerId);
        context.startActivity(intent);
        Analytics.trackScreen("Filtered profile list", null, null,routerId);

    }

    public static void launchForDevice(Context context,String deviceId,String routerId) {
        // Unlike launchFilteredList, a null deviceId also aborts, and this path tracks no
        // analytics screen.
        if (context == null || deviceId == null) {
            return;
        }
        Intent intent = new Intent(context,ProfileListActivity.class);
        intent.putExtra("routerId",routerId);
        intent.putExtra("launch_mode", ProfileListFragment.MODE_DEVICE_ASSIGNMENT);
        intent.putExtra("device_id", deviceId);
        context.startActivity(intent);
    }
}
