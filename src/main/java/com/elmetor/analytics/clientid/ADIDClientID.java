/*
 * Looks up the Google Play advertising ID on a new thread that the constructor starts, wraps the
 * result in a ClientId tagged PROVIDER_ADID, and passes it to the listener from that thread.
 * getClientId returns null until the worker has assigned mAdvertId. Every outcome reaches the
 * listener, except a null context. A lookup failure, limited ad tracking, or an empty ID each
 * gives a ClientId whose ID is null, so the listener can fall back to another source.
 */
package com.elmetor.analytics.clientid;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.elmetor.analytics.clientid.constant.Constants;

import java.io.IOException;

public class ADIDClientID implements IClientID, Runnable{
    public ClientId mAdvertId;
    public ClientIDListener mClientIDListener;
    public Context context;

    public ADIDClientID(Context context, ClientIDListener clientIDListener) {
        // A null context returns before the thread starts, so the listener is never called and
        // getClientId stays null.
        if (null == context) return;
        this.context = context;
        this.mClientIDListener= clientIDListener;
        getID();
    }

    @Override
    public ClientId getClientId() {
        return mAdvertId;
    }

    private void doInBackground(Context params) {
        AdvertisingIdClient.Info idInfo = null;
        // Each of the three lookup exceptions is swallowed and leaves idInfo null, which is
        // handled below as an empty ID with the tracking flag false.
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(params);
        } catch (GooglePlayServicesNotAvailableException e) {
        } catch (IOException e) {
        } catch (GooglePlayServicesRepairableException e) {
        }
        if(idInfo!=null){
            // When the user limits ad tracking, the ID is not read at all; the result carries a
            // null ID with the flag true so that callers can keep the flag.
            if(!idInfo.isLimitAdTrackingEnabled()){
               String advertId = idInfo.getId();
               if(!TextUtils.isEmpty(advertId)){
                   mAdvertId = new ClientId(advertId, Constants.ClientIdProviders.PROVIDER_ADID.value, false);
               }else{
                   mAdvertId = new ClientId(null, Constants.ClientIdProviders.PROVIDER_ADID.value,false);
               }

            }else{
                mAdvertId = new ClientId(null, Constants.ClientIdProviders.PROVIDER_ADID.value,true);
            }
            // This callback runs on the background thread, not the caller's thread.
            if(null != mClientIDListener) {
                mClientIDListener.onClientIdReceived(mAdvertId);
            }
        }else{
            mAdvertId = new ClientId(null, Constants.ClientIdProviders.PROVIDER_ADID.value,false);
            if(null != mClientIDListener) {
                mClientIDListener.onClientIdReceived(mAdvertId);
            }
        }

    }

    private void getID(){
        new Thread(this).start();
    }

    @Override
    public void run() {
       doInBackground(context);
    }
}
