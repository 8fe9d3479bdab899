/*
 * Starts the core background work. startModules registers scheduled tasks with the task scheduler,
 * sendModuleInitBroadcasts notifies the receivers listed in the init property store, and
 * flushCoreData asks the scheduler to refresh and run its tasks. One instance is kept through
 * getInstance, with the context held in a static field.
 */
package app.core;

import analytics.upload.DaUploadTask;
import app.concurrent.BackgroundExecutor;
import app.data.PrefsUtils;
import app.instrumentation.tasks.InstrumentationSyncTask;
import app.instrumentation.tasks.InstrumentationUploadTask;
import app.logging.Logger;
import app.policy.PolicyRefreshTask;
import app.policy.custom.CustomPolicyRefreshTask;
import app.scheduler.InitPropertyStore;
import app.scheduler.TaskScheduler;

import csp.enrollment.EnrollmentTask;
import csp.enrollment2.ContextDataCollectionTask;
import csp.enrollment2.EnrollmentDataUploadTask;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class CspCoreService {

    public static Context context;

    public static volatile CspCoreService instance;

    public static String TAG = "e";

    public CspCoreService(Context context) {
        // context is static, so constructing another instance directly replaces the context that
        // getInstance's instance uses.
        this.context = context;
    }

    public static CspCoreService getInstance(Context context) {
        if (instance == null) {
            synchronized (CspCoreService.class) {
                if (instance == null)
                    instance = new CspCoreService(context);
            }
        }

        return instance;
    }

    public boolean startModules() {

        boolean bret = true;

        TaskScheduler scheduler = TaskScheduler.getInstance(context);

        scheduler.addTask(new DaUploadTask(context));
        scheduler.addTask(new EnrollmentTask(context));
        scheduler.addTask(new EnrollmentDataUploadTask(context));
        scheduler.addTask(new PolicyRefreshTask(context));
        scheduler.addTask(new CustomPolicyRefreshTask(context));

        // The two instrumentation tasks are registered only when SdkManager reports enabled.
        if (SdkManager.isEnabled()) {
            scheduler.addTask(new InstrumentationUploadTask(context));
            scheduler.addTask(new InstrumentationSyncTask(context));
        }

        final ContextDataCollectionTask contextTask = new ContextDataCollectionTask(context);
        // When the first collection is pending, it runs once right away on a background thread.
        // The flag is marked as soon as the work is submitted, not when it finishes, and the task
        // is registered with the scheduler either way.
        if(PrefsUtils.isFirstDataCollectionPending(context))
        {
            BackgroundExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    contextTask.execute();
                }
            });
            PrefsUtils.markFirstDataCollectionTriggered(context);
        }
        scheduler.addTask(contextTask);

        // Called after every task has been added.
        scheduler.registerServiceTasks();

        return bret;
    }

    /**
     * Send broadcast to the init modules
     */
    public void sendModuleInitBroadcasts() {
        InitPropertyStore store = new InitPropertyStore(context);
        ArrayList<String> inittasks = store.getInitProperties();
        if (inittasks != null && !inittasks.isEmpty()) {
            for (String task : inittasks) {
                try {
                    Logger.verbose(TAG,"Send Module Recievers to call init tasks of module :"+ task);
                    Intent message = new Intent();
                    message.setComponent(new
                            ComponentName(context.getPackageName(), task));
                    // Each init entry is a receiver class name in this app's package, sent as an
                    // explicit broadcast; a failure for one entry is logged and the rest still go
                    // out.
                    context.sendBroadcast(message);
                }catch (Exception e)
                {
                    Logger.error(TAG,e.getMessage());
                }
            }
        }
    }
    public void flushCoreData() {
        TaskScheduler scheduler = TaskScheduler.getInstance(context);
        scheduler.refreshAndExecute(context);

    }
}
