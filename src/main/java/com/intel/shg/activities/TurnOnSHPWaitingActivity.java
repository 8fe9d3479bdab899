/*
 * Shows a looping progress animation while a router's protection service is being turned on;
 * TurnOnSHPServicesActivity opens it in a cleared task. It also offers help, logout, add-router
 * and switch-router actions that follow the same rules as that screen. The switch button works
 * only with two or more routers, and with exactly two it flips to the other router, saves it as
 * selected and restarts MainActivity for it.
 */
package com.intel.shg.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.dlink.mcafee.defend.R;

import app.analytics.Analytics;
import app.ui.base.BaseActivity;
import app.ui.dialog.RouterSwitchDialog;
import app.client.core.prefs.Preferences;
import app.device.util.Logger;
import app.notification.Router;
import app.notification.RouterManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TurnOnSHPWaitingActivity extends BaseActivity {

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_shp_turn_on_waiting);

    //set the shape/animation type to the imageView.
    ImageView imgView = (ImageView) findViewById(R.id.progressAnim);
    imgView.setImageResource(R.drawable.icn_loader);
    Animation anim =
        AnimationUtils.loadAnimation(TurnOnSHPWaitingActivity.this, R.anim.progress_anim_set);
    // The animation comes from progress_anim_set and runs on the loader icon while this screen is
    // shown.
    imgView.startAnimation(anim);

    findViewById(R.id.tvHelp).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent intent = new Intent(TurnOnSHPWaitingActivity.this, HelpActivity.class);
        intent.putExtra("routerId", routerId);
        startActivity(intent);
      }
    });

    findViewById(R.id.tvLogout).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        logout();
      }
    });

    // With fewer than two routers there is nothing to switch to, so the button is disabled and
    // gets no listener.
    Button switchRouter = (Button) findViewById(R.id.switch_router);
    if (RouterManager.getInstance().routers.size() < 2) {
      switchRouter.setEnabled(false);
    } else {
      switchRouter.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          handleSwitchRouter(TurnOnSHPWaitingActivity.this);
        }
      });
    }
  }

  public static void handleSwitchRouter(TurnOnSHPWaitingActivity activity) {
    activity.switchRouter();
  }

  public static void handleAddRouter(TurnOnSHPWaitingActivity activity) {
    activity.openRouterAdd();
  }

  /**
   * Takes a View so it can serve as a click handler. OK opens RouterAddActivity and Cancel only
   * dismisses the dialog.
   */
  public void showAddConfirmationDialog(View view) {
    showDialog(null, getString(R.string.confirmation_text), getString(R.string.ok),
        getString(R.string.cancel), false, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            TurnOnSHPWaitingActivity.handleAddRouter(TurnOnSHPWaitingActivity.this);
          }
        }, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }
    );
  }

  public final void openRouterAdd() {
    Intent intent = new Intent(this, RouterAddActivity.class);
    startActivity(intent);
  }

  /**
   * More than two routers: a RouterSwitchDialog picks the target. Exactly two: routerId flips to
   * the other entry, e.g. routers [A, B] with routerId A gives B. With fewer than two nothing
   * happens.
   */
  public final void switchRouter() {
    List<Router> routers = RouterManager.getInstance().routers;

    // Keeps the id from before the switch; the analytics event reports it as the screen name and
    // the new id as secRouterId.
    String screenName = routerId;
    if (routers.size() > 2) {
      new RouterSwitchDialog(this, true, routerId, 2).show();
    } else if (routers.size() == 2) {
      Logger.logDebug("routerId = " + routerId);
      routerId = routerId.equals(RouterManager.getInstance().routers.get(0).getRouterId()) ?
          RouterManager.getInstance().routers.get(1).getRouterId() :
          RouterManager.getInstance().routers.get(0).getRouterId();

      Map<String, String> extraData = new HashMap<>();
      extraData.put("secRouterId", routerId);
      Analytics.trackEvent(this, "router_switching", "Application", "Multi Router",
          "When the user switch the router", new String[] { "Success" }, "SHP Turn Off",
          "When the user switch the router", screenName, extraData);

      // save the selected router id in shared preferences
      Preferences.get(this).put("selected_router_id", routerId);

      // Starts MainActivity for the new router in a fresh task, which also removes this waiting
      // screen from the back stack.
      Intent intent = new Intent(this, MainActivity.class);
      intent.putExtra("routerId", routerId);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(intent);
    }
  }
}
