/*
 * Shows a reset notice naming the router passed in the intent extras. On Done it either clears all
 * stored app preferences and returns to the splash screen when no routers remain, or drops the
 * stored MAC for this router and switches to another router. The help link opens HelpActivity for
 * the current routerId. switchRouter shows a RouterSwitchDialog when more than one router remains.
 * Otherwise it selects the only router, stores it as selected, records an analytics event and
 * restarts MainActivity in a fresh task.
 */
package com.intel.shg.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;

import app.analytics.Analytics;
import app.ui.base.BaseActivity;
import app.ui.dialog.RouterSwitchDialog;
import app.client.core.prefs.Preferences;
import app.device.util.AppPrefs;
import app.notification.RouterManager;

import java.util.HashMap;
import java.util.Map;

public class RouterResetActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_router_reset);

        Bundle extras = getIntent().getExtras();
        // Defaults to empty so both format calls still succeed when the extra is missing.
        String routerName = "";

        if (extras != null && extras.containsKey("routerName")) {
            routerName = extras.getString("routerName");
        }

        ((TextView) findViewById(R.id.title)).setText(String.format(getString(R.string.router_reset_title), routerName));
        ((TextView) findViewById(R.id.resetDescription)).setText(
                String.format(getString(R.string.router_reset_msg), routerName));

        findViewById(R.id.tvHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent i = new Intent(RouterResetActivity.this, HelpActivity.class);
                i.putExtra("routerId", routerId);
                startActivity(i);
            }
        });

        findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                String TAG = "avrcs";

                // The remaining router count decides between a full reset of preferences and a
                // switch to another router.
                if (RouterManager.getInstance().routers.size() == 0) {
                    Log.d(TAG, "clearPreference on Reset");
                    AppPrefs.clearAll(getApplicationContext());
                    openSplashScreen();
                    finish();
                } else {
                    // Removes the MAC under the reset router's id before switchRouter can reassign
                    // routerId.
                    AppPrefs.removeStoredMacByRouterId(getApplicationContext(), routerId);
                    switchRouter();
                }

            }
        });
    }

    private void switchRouter() {
        // With two or more routers the user picks one in the dialog. With exactly one, the switch
        // happens here without asking.
        if (RouterManager.getInstance().routers.size() > 1) {
            // Show the router switch dialog
            RouterSwitchDialog pupup_dlg = new RouterSwitchDialog(this, true, routerId, 3);
            pupup_dlg.show();
        } else {
            // Open Main Activity if there is only 1 router.
            String oldRouterId = routerId;
            routerId = RouterManager.getInstance().routers.get(0).getRouterId();

            // Store this selected routerId into preference.
            Preferences.getInstance(this).putString("selected_router_id", this.routerId);

            Map<String, String> map = new HashMap<>();
            map.put("secRouterId", routerId);
            Analytics.trackEvent(this, "router_switching",
                    "Application", "Multi Router", "When the user switch the router",
                    new String[]{"Success"},
                    "Soft Reset", "When the user switch the router", oldRouterId, map);
            Intent intent = new Intent(RouterResetActivity.this, MainActivity.class);
            intent.putExtra("routerId", routerId);
            // NEW_TASK plus CLEAR_TASK drops the existing back stack, so back from MainActivity
            // cannot return to screens for the reset router.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }
}
