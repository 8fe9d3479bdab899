/*
 * Shows the router-association flow by wrapping the layout's addRouterView in a
 * RouterAssociationView and starting it at its welcome step.
 */
package com.intel.shg.activities;

import android.os.Bundle;
import android.view.View;

import com.dlink.mcafee.defend.R;

import app.ui.base.BaseActivity;
import app.ui.dialog.RouterAssociationView;

public class RouterAddActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_router_add);
        View view = findViewById(R.id.addRouterView);
        RouterAssociationView view2 = new RouterAssociationView(this,view);
        view2.showWelcome();
    }
}
