package cloud;

import app.cache.db.DbFactory;
import app.cache.db.KeyedEntryCache;
import app.common.ConfigMap;
import app.core.CspCoreService;
import app.core.SdkManager;
import app.csp.store.RegistrationService;
import app.data.CspSetup;
import app.scheduler.TaskScheduler;
import app.servicediscovery.ServiceDiscoveryClient;
import sdk.core.client.CoreClient;

/**
 * Gives a test what a new app process has: the SDK's singletons and caches of an earlier test
 * forgotten, and the cloud stand-in running with the entry address pointed at it.
 */
public final class TestCloud {

    public static CloudStandIn start() throws Exception {
        DbFactory.instance = null;
        KeyedEntryCache.instance = null;
        ServiceDiscoveryClient.serverInfoCache.clear();
        CoreClient.instance = null;
        CoreClient.context = null;
        SdkManager.instance = null;
        SdkManager.context = null;
        SdkManager.backgroundService = null;
        SdkManager.eventSink = null;
        CspCoreService.instance = null;
        CspCoreService.context = null;
        TaskScheduler.instance = null;
        TaskScheduler.tasks = null;
        TaskScheduler.lastRunTimes = null;
        TaskScheduler.nextTask = null;
        RegistrationService.instance = null;
        CspSetup.cspReady = false;
        ConfigMap.instruFlag = false;
        return point(CloudStandIn.start());
    }

    /** Points the app's discovery address at the given cloud. */
    public static CloudStandIn point(CloudStandIn cloud) {
        ServiceDiscoveryClient.discoveryUrl = cloud.discoveryUrl();
        ServiceDiscoveryClient.serverInfoCache.clear();
        return cloud;
    }
}
