/*
 * Exchanges client ids between apps that use the CSP SDK through the clientidinfo broadcast.
 * broadcastCidRequest sends a request to other apps. An app that receives it checks the request's
 * ac token and answers with its own device id and a token computed for that id. The requesting app
 * checks that token and stores the id, together with the sender's package, in SharedCidStore.
 * Broadcasts from this app's own package, or with no originating package, are ignored.
 */
package com.zenrivio.csp.service;

import app.core.SdkManager;
import app.data.CspSetup;
import app.data.DataUtils;
import app.data.DeviceUtils2;

import csp.enrollment2.SharedCidStore;

import android.os.Build;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import app.logging.Logger;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class CspCommonCIDReceiver extends BroadcastReceiver {

    public static final String TAG = CspCommonCIDReceiver.class.getSimpleName();
    /**
     * Fair lock held while writing to SharedCidStore, so concurrent replies are stored one at a
     * time.
     */
    public static ReentrantLock clientIdLock = new ReentrantLock(true);

    @Override public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || intent.getAction() == null || !intent.getAction().equals("com.zenrivio.csp.clientidinfo")) {
            Logger.error(TAG, "Invalid broadcast recieved");
            return;
        }
        String fromPackage = intent.getStringExtra("originating.package");
        Logger.info(TAG, "Received from package: " + fromPackage);
        if (fromPackage == null || fromPackage.equals(context.getPackageName())) {
            Logger.info(TAG, "Broadcast recieved from same package or was not valid ");
            return;
        }
        // This flag tells a request (answer with our id) from a reply (store the sender's id);
        // when it is absent, the broadcast is treated as a reply.
        boolean fMyCid = intent.getBooleanExtra("broadcastmyclientid", false);
        if (fMyCid) {
            broadcastClientId(context, intent);
        } else {
            handleClientId(context, intent);
        }
        return;
    }
    public final void handleClientId(Context context, Intent intent) {

        if (false == isValidCspBroadcast(context, intent)) {
            return;
        }

        // Validation runs before the lock, so an invalid reply never waits on it.
        clientIdLock.lock();

        try {
            Logger.info(TAG, "Handle Recieved Client Id");
            String clientId = intent.getStringExtra("cliendId");
            String brodcastFromPackgeName = intent.getStringExtra("originating.package");
            // Stores the received id keyed by the sender's package, with an empty third argument.
            new SharedCidStore(context).putSharedCid(clientId, brodcastFromPackgeName, "");
        } finally {
            clientIdLock.unlock();
        }
    }
    public final void broadcastClientId(Context context, Intent intent) {
        if (false == isValidCspBroadcast(context, intent)) {
            return;
        }
        Logger.info(TAG, "Broadcasting Client Id");
        SdkManager sdkManager = SdkManager.getInstance(context);
        String clientId = sdkManager.getDeviceId();
        if (DataUtils.isNotEmpty(clientId)) {
            Intent cidIntent = new Intent();
            cidIntent.setAction("com.zenrivio.csp.clientidinfo");
            cidIntent.putExtra("originating.package", context.getPackageName());
            // The reply goes only to the requesting package, as named in its originating.package
            // extra.
            cidIntent.setPackage(intent.getStringExtra("originating.package"));
            cidIntent.putExtra("cliendId", clientId);
            // The token is computed over the id being sent, so the receiver's isValidCspBroadcast
            // can recompute it from the same cliendId extra.
            cidIntent.putExtra("ac", CspSetup.getSecurityToken(context,
                "GET", "", clientId));
            context.sendBroadcast(cidIntent);
        } else {
            Logger.error(TAG, "Invalid clientId can't proceed further");
        }
    }
    public final boolean isValidCspBroadcast(Context context, Intent intent) {
        String recievedClientId = intent.getStringExtra("cliendId");
        String recievedac = intent.getStringExtra("ac");
        // Recomputes the token locally from the received cliendId and compares it with the
        // received ac; an empty local token always fails, and a request carries "" as its
        // cliendId.
        String myac = CspSetup.getSecurityToken(context, "GET", "", recievedClientId);
        if (DataUtils.isNotEmpty(myac)
                && myac.equals(recievedac)) {
            Logger.info(TAG, "Valid CSP Broadcast");
            return true;
        }
        Logger.info(TAG, "InValid CSP Broadcast");
        return false;
    }
    public void broadcastCidRequest(Context context) {
        if (context == null) {
            return;
        }

        Logger.info(TAG, "SendBroadcast to collect shared cid");
        Intent cidIntent = new Intent();
        cidIntent.setAction("com.zenrivio.csp.clientidinfo");
        cidIntent.putExtra("originating.package", context.getPackageName());
        cidIntent.putExtra("broadcastmyclientid", true);
        cidIntent.putExtra("cliendId","");
        cidIntent.putExtra("ac", CspSetup.getSecurityToken(context,
            "GET", "", ""));
        // From Android O on, a copy is sent to each matching receiver with an explicit component,
        // because implicit broadcasts do not reach manifest-declared receivers there.
        if (DeviceUtils2.getSdkVersion(context) >= Build.VERSION_CODES.O) {
            sendToReceivers(context, cidIntent);
        } else {
            context.sendBroadcast(cidIntent);
        }
    }
    public final void sendToReceivers(Context context, Intent cidIntent) {
        PackageManager packageManager = context.getPackageManager();
        // With flags 0 this lists every receiver that declares a filter for this intent, in any
        // package and including this app; the copy sent to this app is dropped by the package
        // check in onReceive.
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(cidIntent,0);
        for (ResolveInfo info : receivers) {
            Intent intent = new Intent(cidIntent);
            intent.setComponent(new ComponentName(info.activityInfo.applicationInfo.packageName,info.activityInfo.name));
            context.sendBroadcast(intent);
        }
    }
}
