/*
 * Collects device, application and network details into a map once, at construction, and
 * AttachDefaults merges that map into event attributes. Six device entries are filled whatever the
 * context, with the platform fixed to Android. The package, locale, product name and version, and
 * network entries are added only when a context is given. Values are a snapshot from creation, and
 * getDeviceInformation returns this same map rather than a copy.
 */
package com.elmetor.analytics.framework.deviceinfo;

import android.content.Context;

import com.elmetor.analytics.framework.utility.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

public class DeviceInformationStore {
    /**
     * Public and mutable: any change made through the field or the getter's result is seen by
     * later events.
     */
    public Map<String, String> deviceInformation;
    public Context context;

    public DeviceInformationStore(Context context) {
        deviceInformation = new HashMap<>();
        this.context      = context;
        // Must run after context is assigned, because several getters below read it.
        initializeDeviceInformation();
    }

    private void initializeDeviceInformation () {
        DeviceUtils deviceUtils = DeviceUtils.getInstance();
        
        deviceInformation.put("Device_UserAgent",           deviceUtils.getUserAgent              ()      );
        deviceInformation.put("Device_Model",               deviceUtils.getDeviceModel            ()      );
        deviceInformation.put("Device_Timezone",            deviceUtils.timeZone                  ()      );
        // Resolution is requested before the null check, so it receives whatever context was
        // passed, null included.
        deviceInformation.put("Device_ScreenResolution",    deviceUtils.getResolution             (context));
        deviceInformation.put("Device_Platform",            "Android"                                     );
        deviceInformation.put("Device_OSVersion",           deviceUtils.osVersion                 ()      );
        
        if (context != null) {	       
            deviceInformation.put("Product_PackageId",          deviceUtils.getPackageId              (context));
            // The locale lookup takes no context, yet it is recorded only inside this guard.
            deviceInformation.put("Device_Culture",             deviceUtils.getDeviceLocale           ()      );
            deviceInformation.put("Product_Name",               deviceUtils.applicationLabel          (context));
            deviceInformation.put("Product_Version",            deviceUtils.getApplicationVersion     (context));
            deviceInformation.put("Device_NetworkType",         deviceUtils.networkType               (context));
            deviceInformation.put("Network_OperatorName",       deviceUtils.networkOperatorName       (context));
            deviceInformation.put("Network_OperatorMCCMNC",     deviceUtils.networkMCCMNC             (context));
        }
    }

    public Map<String, String> getDeviceInformation () {
        return deviceInformation;
    }
}
