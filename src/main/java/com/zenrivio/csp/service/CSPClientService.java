/*
 * IntentService that runs one CSP work cycle per intent, and is started by CspScheduledTaskManager
 * on releases before Android O. It initialises the SDK through SdkManager. Only when that returns
 * true does it send the module init broadcasts and then ask TaskScheduler to execute the next
 * task.
 */
package com.zenrivio.csp.service;

import app.core.CspCoreService;
import app.core.SdkManager;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import app.logging.Logger;
import app.scheduler.TaskScheduler;

public class CSPClientService extends IntentService {

    public final String TAG = CSPClientService.class.getSimpleName();

    @Override
    public void onHandleIntent(Intent intent) {
        final Context appContext = getApplicationContext();
        try {

            // First CSP Initialization shall be done if its not
            SdkManager sdkInitializer = SdkManager.getInstance(appContext);
            boolean loginResponse = sdkInitializer.initialize();
            //Now shall we proceed
            if(loginResponse) {

                // Let the module receivers init their tasks if any
                Logger.info(TAG, "CspInitialization successful. Proceeding with Send module receivers to init tasks if any");
                CspCoreService.getInstance(getApplicationContext()).sendModuleInitBroadcasts();

                //call executer for next task available
                Logger.info(TAG, "initModuleTask done. Going to executeNextTask");
                TaskScheduler.getInstance(getApplicationContext()).executeNextTask(getApplicationContext());
                Logger.info(TAG, "ExecuteNextTask over. Leaving wake lock and ClientService(IntentService) will shut down.");
            } else {
                Logger.info(TAG, "CspInitialization not successful. Skipping executingNextAvailable task");
            }
        } catch(Exception e) {
            // Any exception, including one from initialize, is logged and the intent ends; nothing
            // is retried from here.
            Logger.error(TAG, "Exception in onHandleIntent :" + e.getMessage());
        }
    }
    /**
     * The name given to super names the worker thread that IntentService uses.
     */
    public CSPClientService() {
        super("CSPClientService");
    }

}
