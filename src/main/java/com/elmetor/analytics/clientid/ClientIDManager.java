/*
 * Picks a client ID by falling back across three sources: the advertising ID, then ANDROID_ID,
 * then a stored random GUID. getClientId saves the caller's listener and starts the ADID lookup
 * with this object as its listener. onClientIdReceived then forwards the first non-empty ID. With
 * a null context, both fallbacks yield null, so the listener receives null.
 */
package com.elmetor.analytics.clientid;

import android.content.Context;
import android.text.TextUtils;

public class ClientIDManager implements IClientIDManager, ClientIDListener{
    public Context mContext;
    public ClientIDListener clientIDListener;

    public ClientIDManager(Context context){
        mContext = context;
    }
    private void initializeClientIDProviders(Context context){
        new ADIDClientID(context, this);
    }

    /**
     * Method used to get Client ID
     *
     * @param clientIDListener Supply an instance of ClientIDListener to get the result
     */
    @Override
    public void getClientId(ClientIDListener clientIDListener) {
        // Kept in a field because the result arrives later through onClientIdReceived, usually on
        // the ADID worker thread.
        this.clientIDListener = clientIDListener;
        if(null == mContext) {
            onClientIdReceived(null);
        }else{
            initializeClientIDProviders(mContext);
        }
    }

    @Override
    public void onClientIdReceived(ClientId id) {
        if(null != clientIDListener) {
            if (null != id && !TextUtils.isEmpty(id.getClientId())) {
                clientIDListener.onClientIdReceived(id);
            } else {
                ClientId clientId = new AndroidClientID(mContext).getClientId();
                if(null!=clientId && !TextUtils.isEmpty(clientId.getClientId())) {
                    if(null!=id) {
                        // Example: with ad tracking limited, the ADID result has a null ID and the
                        // flag true, so the ANDROID_ID result is delivered with the flag set to
                        // true.
                        clientId.setLimitAdTrackingEnabled(id.isLimitAdTrackingEnabled());
                    }
                    clientIDListener.onClientIdReceived(clientId);
                }else{
                    clientId = new GUIDClientID(mContext).getClientId();
                    if(null!=id) {
                        clientId.setLimitAdTrackingEnabled(id.isLimitAdTrackingEnabled());
                    }
                    clientIDListener.onClientIdReceived(clientId);
                }
            }
        }
    }
}
