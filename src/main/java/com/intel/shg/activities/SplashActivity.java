/*
 * Splash screen that reads its launch extras and the login state, then either continues into the
 * app after a delay or shows a blocking alert that sends the user to another app. When the "msg"
 * extra is present, its values are saved to AppPrefs before openAppDelayed runs, unless the
 * boolean alert extra asks for the alert. Without "msg", SHGApplication's login state chooses
 * between proceedToApp and the alert. Analytics screen and event calls run after that choice, on
 * every path that gets past the launcher check.
 */
package com.intel.shg.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;

import app.device.util.AppPrefs;
import app.device.util.Logger;
import app.client.core.prefs.Preferences;
import app.analytics.Analytics;
import app.ui.base.BaseActivity;

public class SplashActivity extends BaseActivity {

	/**
	 * On a fresh instance this is still null when trackScreen runs, because it is only read from
	 * Preferences afterward, for trackEvent.
	 */
	public String selectedRouterId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Activity activity = SplashActivity.this;

		// Finish a second launcher instance started on top of an existing task
		if (!isTaskRoot()) {
			final Intent intent = getIntent();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
					&& Intent.ACTION_MAIN.equals(intent.getAction())) {
				activity.finish();
				return;
			}
		}

		setContentView(R.layout.activity_splash_screen);

		// Hides the status bar and navigation bar so the splash layout fills the screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN);

		Bundle bundle;
		// The extras are assigned inside the test and may be null, so every later use is guarded
		// by the null check at 64.
		if((bundle = getIntent().getExtras())==null){
			Logger.logInfo("avrcs Extras: null");
		} else if (!bundle.isEmpty()) {
			for (String key : bundle.keySet())
				Logger.logInfo("avrcs Extra: " + key);
		} else {
			Logger.logInfo("avrcs Extras: not null, but empty");
		}

		if (bundle != null
				&& bundle.getString("msg") != null) {
			// getBoolean returns false when the key is absent, so only an explicit true shows the
			// alert here.
			if (bundle.getBoolean("show_dlink_alert")) {
				showPartnerAlert();
			} else {
				String oauth = bundle.getString("msg");
				String partnerIv = bundle.getString("iv");
				String macAddress = bundle.getString("M");
				String routerName = bundle.getString("N");
				String callerID = bundle.getString("caller");
				Logger.logInfo("avrcs"+(oauth != null));
				Logger.logInfo("avrcs"+partnerIv);
				Logger.logInfo("avrcs"+macAddress);
				Logger.logInfo("avrcs"+routerName);
				Logger.logInfo("avrcs"+callerID);

				// An earlier router login lets the values be stored even when both oauth and iv
				// are null, so null values can overwrite the saved ones.
				if (oauth != null || partnerIv != null || AppPrefs.isRouterLogin(this)) {
					AppPrefs.setOauth(this, oauth);
					AppPrefs.setRouterIv(this, partnerIv);
					AppPrefs.setMac(this, macAddress);
					AppPrefs.setRouterName(this, routerName);
					AppPrefs.setCallerId(this, callerID);
					openAppDelayed();
				} else {
					// Clears the router login flag so that a later launch without credentials does
					// not pass the check above.
					AppPrefs.setRouterLogin(this, false);
					showPartnerAlert();
				}
			}
		} else {
			// Taken both when the extras are null and when they lack "msg".
			if(((SHGApplication) getApplication()).isLoggedIn()){
				Log.d("avrcs bundle is null", "");
				proceedToApp();
			}else {
				AppPrefs.setRouterLogin(this, false);
				showPartnerAlert();
			}
		}

		Analytics.trackScreen("Splash", null, "Application launch", null, selectedRouterId);

		if(selectedRouterId==null){
			selectedRouterId = Preferences.getInstance(SHGApplication.appContext).getString(
					"selected_router_id", null);
		}

		Analytics.trackEvent(getApplicationContext(), "welcome_splash_load", "Application", "Onboarding", "Welcome - Splash load", 
				new String[]{"Application launched"},"Splash","Application launched",selectedRouterId);

	}

	public final void showPartnerAlert() {
		// The alert appears after 1000 ms, posted to a Handler on the thread that calls this
		// method.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The user may have closed the splash screen in the meantime.
				if (isFinishing()) {
					return;
				}
				AlertDialog alertDialog = new AlertDialog.Builder(SplashActivity.this).create();
				alertDialog.setMessage(getString(R.string.dlink_Error_subheading));
				// The app to open is chosen from the caller id saved in AppPrefs, and the splash
				// closes after the launch.
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlink_btn_launch), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String callerID = AppPrefs.getCallerId(SplashActivity.this);
						Logger.logInfo("avrcs callerId" + callerID);
						launchApp(callerID);
						dialog.dismiss();
						finish();
					}
				});
				// Back and outside taps cannot dismiss the alert, so the button is the only way
				// out.
				alertDialog.setCancelable(false);
				alertDialog.show();
			}
		}, 1000);
	}

	/**
	 * Any NameNotFoundException means the package is not installed and gives false.
	 */
	public final boolean isPackageInstalled(String pkgName){
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * A caller of "WIFIAPPET" matches regardless of case and picks com.example.wifiappet, any
	 * other non-null caller picks com.example.wifiapp, and a null caller prefers wifiappet when it
	 * is installed.
	 */
	public final void launchApp(String packageID){
		String appPackage = "com.example.wifiapp";
		if(packageID!=null){
			appPackage =  packageID.equalsIgnoreCase("wifiappet") ? "com.example.wifiappet" : "com.example.wifiapp";
		} else {
			appPackage =  isPackageInstalled("com.example.wifiappet") ? "com.example.wifiappet" : "com.example.wifiapp";
		}

		Intent browserIntent;
		// An installed package opens through its launch intent, otherwise the store's market URI
		// is tried and then the web store page.
		if(isPackageInstalled(appPackage)){
			browserIntent = getPackageManager().getLaunchIntentForPackage(appPackage);
		} else {
			try {
				browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage));
				startActivity(browserIntent);
				// Returning here keeps the market intent from being started a second time at 170.
				return;
			} catch (ActivityNotFoundException e) {
				browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage));
			}
		}
		startActivity(browserIntent);
	}

	public final void proceedToApp(){
		// Waits 3000 ms, lets the application route to the next screen, then finishes the splash.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				((SHGApplication) getApplication())
						.routeActivity(SplashActivity.this);
				finish();
			}
		}, 3000);
	}

	public final void openAppDelayed(){
		// Unlike proceedToApp, this does not call finish after the 3000 ms delay.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				((SHGApplication) getApplication())
						.handleAppStart(SplashActivity.this);
			}
		}, 3000);
	}

}
