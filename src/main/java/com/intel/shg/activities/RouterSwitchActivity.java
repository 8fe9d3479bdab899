/*
 * Lists the router names from RouterManager and reopens MainActivity for the router the user taps.
 * It finishes at once when there are no routers or when a router has a null name. As a result,
 * list positions line up with the routers list. Tapping the current router just opens
 * MainActivity. Tapping another stores it as the selected router and starts MainActivity for it in
 * a cleared task. Every tap also records a router_switching analytics event.
 */
package com.intel.shg.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dlink.mcafee.defend.R;

import app.analytics.Analytics;
import app.ui.base.BaseActivity;
import app.client.core.prefs.Preferences;
import app.device.util.Logger;
import app.notification.Router;
import app.notification.RouterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouterSwitchActivity extends BaseActivity {
    
    /**
     * Takes a View, so this is an overload and does not override Activity.onBackPressed().
     */
    public void onBackPressed(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_router_switch);

        final ListView lv = (ListView) findViewById(R.id.router_list);
        final RouterManager gatewayMgr = RouterManager.getInstance();

        final ArrayList<String> routerNamesList = new ArrayList<>();

        if (gatewayMgr.routers.size() == 0) {
            Logger.logInfo("router context list size is zero");
            finish();
            return;
        }

        final List<Router> routers = gatewayMgr.routers;
        for (final Router router : routers) {
            String routerName = router.getRouterName();

            // Stops at the first null name instead of skipping it, so the names list never falls
            // out of step with the routers list.
            if (routerName == null) {
                finish();
                return;
            }

            routerNamesList.add(routerName);
        }

        final ArrayAdapter adapter = new ArrayAdapter(RouterSwitchActivity.this, R.layout.simple_list_item, routerNamesList);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // index maps directly into routers because the names were added in the same order.
                Router selectedRouterContext = routers.get(index);
                Intent intent;
                
                // Choosing the router already shown leaves the stored preference unchanged and
                // starts MainActivity with no extra or flags.
                if(selectedRouterContext.getRouterId().equals(routerId)) {
                    intent = new Intent(RouterSwitchActivity.this, MainActivity.class);
                } else {
                    // Store this selected routerId into preference.
                    Preferences.getInstance(RouterSwitchActivity.this).putString("selected_router_id", selectedRouterContext.getRouterId());
                    intent = new Intent(RouterSwitchActivity.this, MainActivity.class);
                    intent.putExtra("routerId", selectedRouterContext.getRouterId());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                startActivity(intent);

                Map<String, String> map = new HashMap<>();
                map.put("secRouterId", selectedRouterContext.getRouterId());
                // routerId here is still the previous router's id, since this activity never
                // reassigns it. The new id goes in the map.
                Analytics.trackEvent(RouterSwitchActivity.this, "router_switching",
                        "Application", "Multi Router", "When the user switch the router",
                        new String[]{"Success"}, "Switch Router View", "When the user switch the router",
                        routerId, map);
            }
        });

    }

}
