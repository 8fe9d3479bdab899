/*
 * Hosts the support screen. onCreate adds a SupportFragment into the container under the tag
 * "help", with fromRouterResetScreen set to true and the router id in its arguments.
 */
package com.intel.shg.activities;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dlink.mcafee.defend.R;

import app.ui.base.BaseActivity;
import app.fragments.SupportFragment;

public class HelpActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fragment = SupportFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromRouterResetScreen", true);
        bundle.putString("routerId", routerId);
        fragment.setArguments(bundle);
        ft.add(R.id.container, fragment, "help");
        ft.commit();
    }

    /**
     * The View argument is unused; the back control just finishes the activity.
     */
    public void onBackKeyPressed(View v) {
        finish();
    }

}
