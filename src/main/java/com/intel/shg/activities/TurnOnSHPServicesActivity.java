/*
 * Shows a screen for a router whose protection service is off, with a button that turns it on,
 * plus help, logout, add-router and switch-router actions. onCreate looks up the router by the
 * inherited routerId. turnOnServices then enables the service on that router and, on success,
 * clears the task, opens TurnOnSHPWaitingActivity and stores the router's status as in progress.
 * Switching shows a picker dialog when there are more than two routers; with exactly two it flips
 * to the other router and restarts MainActivity for it.
 */
package com.intel.shg.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;

import app.analytics.Analytics;
import app.ui.base.BaseActivity;
import app.ui.dialog.RouterSwitchDialog;
import app.client.core.prefs.Preferences;
import app.device.util.AppPrefs;
import app.error.ShpException;
import app.notification.Router;
import app.notification.RouterApiBase;
import app.notification.RouterManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TurnOnSHPServicesActivity extends BaseActivity {
  public Router router;
  public AlertDialog dialog;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_shp_turned_on);
    // The name shown below and turnOnServices both use this router, so routerId has to match a
    // router known to RouterManager.
    router = RouterManager.getInstance().findRouter(routerId);

    String info = String.format(getResources().getString(R.string.shp_security_status_info),
        router.getRouterName());

    ((TextView) findViewById(R.id.textView5)).setText(info);

    findViewById(R.id.btn_turn_on).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        handleTurnOn(TurnOnSHPServicesActivity.this);
      }
    });

    findViewById(R.id.tvHelp).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent intent = new Intent(TurnOnSHPServicesActivity.this, HelpActivity.class);
        intent.putExtra("routerId", routerId);
        startActivity(intent);
      }
    });

    findViewById(R.id.tvLogout).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        logout();
      }
    });

    Button switchRouter = (Button) findViewById(R.id.switch_router_view);
    // With fewer than two routers there is nothing to switch to, so the button is disabled and
    // gets no listener.
    if (RouterManager.getInstance().routers.size() < 2) {
      switchRouter.setEnabled(false);
    } else {
      switchRouter.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          handleSwitchRouter(TurnOnSHPServicesActivity.this);
        }
      });
    }
  }

  public static void handleSwitchRouter(TurnOnSHPServicesActivity activity) {
    activity.switchRouter();
  }

  public static void handleTurnOn(TurnOnSHPServicesActivity activity) {
    activity.turnOnServices();
  }

  public static void handleAddRouter(TurnOnSHPServicesActivity activity) {
    activity.openRouterAdd();
  }

  @Override public void onStop() {
    super.onStop();
    // Cancels the dialog if it is still showing when the screen stops, so it doesn't stay up over
    // a screen that is no longer visible.
    if (dialog != null && dialog.isShowing()) dialog.cancel();
  }

  /**
   * The progress bar stays up until the router call returns. Only on success does the app move on;
   * an error shows a dialog and leaves the user on this screen.
   */
  public final void turnOnServices() {
    // show progress animation
    showProgressBar();

    // call services-enabled
    router.setShpEnabled(true, new RouterApiBase.Callback() {
      @Override public void onSuccess() {
        // hide progress animation
        hideProgressBar();

        // navigate to next activity
        Intent intent = new Intent(TurnOnSHPServicesActivity.this, TurnOnSHPWaitingActivity.class);
        intent.putExtra("routerId", routerId);
        // Clearing the task means back won't return to this screen once the service is being
        // turned on.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        // set current status of servicesEnabled in AppPrefs
        AppPrefs.setServicesStatus(getApplicationContext(), routerId, "on_in_progress");
      }

      @Override public void onError(ShpException t) {
        showErrorDialog(t, null, null, false, false);
      }
    });
  }

  /**
   * Takes a View so it can serve as a click handler. OK opens RouterAddActivity and Cancel only
   * dismisses the dialog.
   */
  public void showAddConfirmationDialog(View view) {
    showDialog(null, getString(R.string.confirmation_text), getString(R.string.ok),
        getString(R.string.cancel), false, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            TurnOnSHPServicesActivity.handleAddRouter(TurnOnSHPServicesActivity.this);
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
   * the other entry, e.g. routers [A, B] with routerId B gives A. With fewer than two nothing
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
      routerId = routerId.equals(RouterManager.getInstance().routers.get(0).getRouterId()) ?
          RouterManager.getInstance().routers.get(1).getRouterId() :
          RouterManager.getInstance().routers.get(0).getRouterId();

      // Stores the new id as the selected router before MainActivity is started for it.
      Preferences.get(this).put("selected_router_id", routerId);
      Map<String, String> extraData = new HashMap<>();
      extraData.put("secRouterId", routerId);
      Analytics.trackEvent(this, "router_switching", "Application", "Multi Router",
          "When the user switch the router", new String[] { "Success" }, "SHP Turn Off",
          "When the user switch the router", screenName, extraData);

      Intent intent = new Intent(this, MainActivity.class);
      intent.putExtra("routerId", routerId);
      // Starts MainActivity for the new router in a fresh task, so back won't return to this
      // screen.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(intent);
    }
  }
}
