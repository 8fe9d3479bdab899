/*
 * Shows the about screen: a rate button, a quick-tour button, a drawer button, an obligations link
 * and a version label. onCreateView wires these clickable views to handlers, reads the app's
 * version name from the package manager and copies routerId from the host BaseActivity. The click
 * handlers and the version dialog reuse both values later. Rating opens the store listing. Tapping
 * the version label builds a dialog that combines the router's reported version with the app
 * version.
 */
package app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dlink.mcafee.defend.R;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.activities.TourSplashActivity;

import app.analytics.Analytics;
import app.device.util.DeviceUtils2;
import app.device.util.Logger;
import app.notification.RouterManager;
import app.ui.base.BaseActivity;

public class AboutFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Copied from the host activity in onCreateView and sent with each analytics event and with
     * the tour intent; showVersionDialog also uses it as the key for the router lookup.
     */
    public String routerId;
    /**
     * Read again from the router each time the version dialog opens; null there means the router
     * had no version to report.
     */
    public String gatewayVersion;
    /**
     * The versionName of this package; it stays null if the lookup fails, and the dialog then
     * shows the failure text.
     */
    public String appVersion;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        view.findViewById(R.id.rate).setOnClickListener(this);
        view.findViewById(R.id.tour).setOnClickListener(this);
        view.findViewById(R.id.burgerIcn).setOnClickListener(this);
        view.findViewById(R.id.obligation).setOnClickListener(this);
        PackageManager packageManager = this.getActivity().getPackageManager();
        TextView versionTv= (TextView) view.findViewById(R.id.versionTv);
        // The version label gets its own listener rather than this fragment, so onClick never sees
        // its id.
        versionTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVersionDialog();
            }
        });
        try {
            // Flag 0 requests no extra package details, since only versionName is needed. A
            // NameNotFoundException is only logged, which leaves appVersion null.
            PackageInfo info = packageManager.getPackageInfo(this.getActivity().getPackageName(), 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(e);
        }
        // Assumes the host is a BaseActivity; the value is read once per view creation.
        routerId = ((BaseActivity) getActivity()).routerId;
        return view;
    }

    @Override
    public void onClick(View v) {
        Context context = getActivity();
        switch (v.getId()) {
            // Requires the host to be MainActivity, which owns the drawer.
            case R.id.burgerIcn: {
                ((MainActivity) getActivity()).openDrawer();
                break;
            }
            case R.id.rate: {
                rateApp();
                return;
            }
            case R.id.obligation: {
                DeviceUtils2.openObligationsPage(getContext());
                return;
            }
            case R.id.tour: {
                Analytics.trackEvent(getActivity(), "about_quick_tour", "Application",
                        null, "About - Quick tour", null, "Help", null,
                        routerId);
                // The tour screen receives the router id plus a trigger label that marks the menu
                // as the entry point.
                context.startActivity(new Intent(context, TourSplashActivity.class)
                        .putExtra("routerId", routerId)
                        .putExtra("tour_trigger", "Menu - Quick tour"));
                break;
            }
            default:
                break;
        }
    }

    public final void rateApp() {
        // Analytics for the about page event rate the app
        Analytics.trackEvent(getActivity(), "about_rate_the_app", "Application",
                null, "About - Rate the app", null, "Help", null, routerId);

        // The market scheme is handled by an installed store app, which is addressed by this
        // package's name.
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());

        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        // NO_HISTORY keeps the store screen out of the back stack once the user leaves it.
        // NEW_DOCUMENT together with MULTIPLE_TASK launches it as a separate task instead of
        // inside this app's task.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;

        goToMarket.addFlags(flags);

        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // If no app handles the market scheme, the same listing is opened as a web URL.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + getActivity().getPackageName())));
        }
    }

    public final void showVersionDialog() {
        Analytics.trackEvent(getActivity(), "about_version",
                "Application", null, null, null, null, null, routerId);
        // The dialog starts empty and gets its message, button and title before show().
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        StringBuilder stringBuilder = new StringBuilder();
        // Expects a router registered under routerId. The value of getRouterVersion() is shown as the
        // gateway version, and null shows the failure text.
        gatewayVersion = RouterManager.getInstance().findRouter(routerId).getRouterVersion();

        // Example: version "2.1" gives the gateway_version string, a space, "2.1" and a newline.
        // Null puts the failure string in the same slot.
        if(gatewayVersion != null) {
            stringBuilder.append(getString(R.string.gateway_version));
            stringBuilder.append(" " + gatewayVersion + "\n");
        } else {
            stringBuilder.append(getString(R.string.gateway_version));
            stringBuilder.append(" " + getString(R.string.failed_to_fetch_version) + "\n");
        }

        stringBuilder.append(getString(R.string.mobile));
        // TextUtils.isEmpty covers both null (failed lookup) and an empty versionName. Otherwise
        // the version gets a "v" prefix, so "3.0" shows as "v3.0".
        if (TextUtils.isEmpty(appVersion)) {
            stringBuilder.append(" " + getString(R.string.failed_to_fetch_version));
        } else {
            stringBuilder.append(" v" + appVersion);
        }

        dialog.setMessage(stringBuilder.toString());
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setTitle(R.string.version_dialog_title);
        // Not cancelable, so a back press or a tap outside does not close it; only the OK button
        // dismisses it.
        dialog.setCancelable(false);
        dialog.show();
    }

}
