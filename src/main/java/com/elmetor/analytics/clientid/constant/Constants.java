/*
 * Groups string constants as nested enums, each holding a value field: the shared-preference file
 * and key names, and the provider tags stored in every ClientId.
 */
package com.elmetor.analytics.clientid.constant;

public enum Constants {
    /**
     * The bare semicolon declares no constants, leaving the outer enum only as a namespace for the
     * nested ones.
     */
    ;

    public enum SharedPreferenceKeys{
        SHARED_PREFERENCE_DB("CSP_SINK_SHARED_PREF"),
        GUID_CLIENT_ID("GUID_CLIENT_ID"),
        CLIENT_ID("CLIENT_ID");

        public final String value;

        SharedPreferenceKeys(String value){
            this.value = value;
        }
    }


    public enum ClientIdProviders {
        PROVIDER_ADID("PROVIDER_ADID"),
        PROVIDER_ANDROID_ID("PROVIDER_ANDROID_ID"),
        PROVIDER_GUID("PROVIDER_GUID");

        public final String value;

        ClientIdProviders(String value) {
            this.value = value;
        }
    }

}
