/*
 * Shows which device features the current router's subscription offers by revealing the block,
 * exclusion and parental-control sections for each capability flag that is true. If no router
 * matches routerId or it has no subscription, the layout stays as inflated.
 */
package com.intel.shg.activities;

import android.os.Bundle;
import android.view.View;

import com.dlink.mcafee.defend.R;

import app.ui.base.BaseActivity;
import app.notification.Router;
import app.notification.Subscription;
import app.notification.RouterManager;

public class DeviceStatusInfoActivity extends BaseActivity {
    public void goBack(View view){
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_status_info);

        Router router = RouterManager.getInstance().findRouter(routerId);
        if(router == null){
            return;
        }

        Subscription routerCapabilities = router.getSubscription();
        if(routerCapabilities == null){
            return;
        }

        // Each section is checked on its own; a false flag leaves that section as the layout
        // defines it.
        if(routerCapabilities.isDeviceBlock()){
            findViewById(R.id.blockContentLayout).setVisibility(View.VISIBLE);
        }

        if(routerCapabilities.isDeviceExclusion()){
            findViewById(R.id.exclusionContentLayout).setVisibility(View.VISIBLE);
        }

        if(routerCapabilities.isParentalControl()){
            findViewById(R.id.parentalControlLayout).setVisibility(View.VISIBLE);
        }
    }
}
