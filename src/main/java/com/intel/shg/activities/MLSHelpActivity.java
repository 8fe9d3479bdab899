/*
 * Lets the user get the MLS download link for the selected router, either by opening it on this
 * device or by sending it through a share chooser. onCreate reads the router id from preferences.
 * Each button handler looks up that router, shows a progress bar and refreshes the router's
 * download info asynchronously. In the callback it then uses the URL, shows the expired alert when
 * the info is inactive, or shows an error dialog, hiding the progress bar in both the success and
 * error paths.
 */
package com.intel.shg.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;

import app.analytics.Analytics;
import app.ui.base.BaseActivity;
import app.client.core.prefs.Preferences;
import app.device.util.DeviceUtils2;
import app.device.util.Logger;
import app.error.ShpException;
import app.notification.DownloadInfo;
import app.notification.RouterApiBase;
import app.notification.RouterManager;

/**
 * Screen for the MLS download link. Both actions call fetchInfo on the router's cloud-sync info
 * before isActive or getDownloadUrl is read.
 */
public class MLSHelpActivity extends BaseActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_internet_mls_info);
        // With no stored selected_router_id the field stays null, and both handlers pass it to
        // findRouter.
        routerId = Preferences.getInstance(SHGApplication.appContext).getString("selected_router_id",null);

    }

    public void goBack(View view){

        this.finish();
    }

    public void downLoadMLS(View view){

        showProgressBar();

        // Declared final so the anonymous callback can read the same object after fetchInfo has
        // updated it.
        final DownloadInfo downloadInfo = RouterManager.getInstance().findRouter(routerId).getAvDownloadInfo();
        downloadInfo.fetchInfo(new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                hideProgressBar();
                // isActive is read only inside onSuccess, so it reflects the freshly fetched
                // state; inactive info leads to the expired alert instead of a link.
                if(downloadInfo.isActive()) {
                    Logger.logInfo("MLS" + downloadInfo.isActive() + downloadInfo.getDownloadUrl());
                    // Opens the download URL with this activity as context, then records the
                    // install-on-admin-device click tagged with the router id.
                    DeviceUtils2.openUrl(MLSHelpActivity.this,downloadInfo.getDownloadUrl());

                    Analytics.trackEvent(getApplicationContext(),"mls_install_on_admin_device","Application","Devices","Device - MLS Install on admin device - clicked",null,"MLS Info",null,routerId,null);
                }else {
                    showExpiredAlert();
                }

            }

            @Override
            public void onError(ShpException error) {
                hideProgressBar();
                // A failed fetch shows an error dialog with the generic msg_fail text, and nothing
                // is opened.
                showErrorDialog(error, null, getString(R.string.msg_fail), false, false);
            }
        });


    }

    public final void showExpiredAlert(){

        // One-button dialog whose title, message and close label all come from resources; the
        // close listener only dismisses, so the user stays on this screen.
        showDialog(getString(R.string.mls_expired_alert_title), getString(R.string.mls_expired_alert_msg), getString(R.string.mls_expired_button_close), null,false,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        } , null);
    }

    public void sendMLSLink(View view){


        showProgressBar();

        final DownloadInfo downloadInfo = RouterManager.getInstance().findRouter(routerId).getAvDownloadInfo();
        downloadInfo.fetchInfo(new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                hideProgressBar();
                if(downloadInfo.isActive()) {

                    Logger.logInfo("MLS" + downloadInfo.isActive() + downloadInfo.getDownloadUrl());
                    // Plain-text ACTION_SEND intent whose body formats the download URL into the
                    // mls_share_msg template; the URL appears only if that template has a
                    // placeholder for it.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mls_share_msg_subject));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.mls_share_msg), downloadInfo.getDownloadUrl()));
                    sendIntent.setType("text/plain");

                    // The chooser is titled with mls_share_button_send and started with request
                    // code 1.
                    startActivityForResult(Intent.createChooser(sendIntent, getResources().getText(R.string.mls_share_button_send)), 1);

                    Analytics.trackEvent(getApplicationContext(),"share_install_av","Application","Devices","Devices - Share Install AV- clicked",null,"MLS Info",null,routerId,null);

                }else{

                  // Inactive info shows the same expired alert as the download path, then logs the
                  // state and URL.
                  showExpiredAlert();

                    Logger.logInfo("MLS" + downloadInfo.isActive() + downloadInfo.getDownloadUrl());

                }

            }

            @Override
            public void onError(ShpException error) {
                hideProgressBar();
                showErrorDialog(error, null, getString(R.string.msg_fail), false, false);
            }
        });


    }
}
