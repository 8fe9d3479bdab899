/*
 * Runs context enrollment and the triggers that lead to it. enrollContext builds post parameters
 * from stored preferences, sends them through a ContextEnrollment request while holding a shared
 * lock, and stores the upload time on success, which the next parameter build reads back as
 * is_enrolled. enrollNetwork enrolls at once for a network key not yet stored, while
 * updateAppStatus only records the change and reschedules the upload task through notifyScheduler.
 * notifyScheduler takes the task delay from the merged policy, with fixed defaults when the policy
 * gives zero or less. lastError keeps the error of the last failed enrollment for callers such as
 * EnrollmentDataUploadTask.
 */
package csp.enrollment2;

import android.content.Context;

import app.data.DeviceUtils2;
import app.logging.Logger;
import app.scheduler.ScheduledTask;
import app.scheduler.TaskScheduler;
import app.scheduler.TaskType;
import app.exceptions.EnrollmentException;
import sdk.common.errors.ErrorType;
import app.core.BasePolicyClient;
import csp.enrollment.NetworkInfo2;
import csp.enrollment.NetworkInfoStore;
import app.error2.ErrorInfo;
import app.policy.CspPolicyClient;
import app.policy.Policy;
import app.policy.PolicyDefaults;
import app.policy.PolicyResponse;
import app.servicediscovery.AppStateStore;
import app.constants.CacheMode;
import sdk.mobile.csp.client.types.NetworkType;
import sdk.mobile.csp.client.types.TriggerFlag;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ContextEnroller {
    public static final String TAG = "f";

    /**
     * Static, so every ContextEnroller instance shares it and only one enrollContext call runs at
     * a time; the fair flag hands the lock to waiting threads in arrival order.
     */
    public static final ReentrantLock lock = new ReentrantLock(true);
    /**
     * Set only when an enrollment fails and never cleared on success, so after a later success it
     * can still hold the older failure.
     */
    public ErrorInfo lastError = null;
    public Context context;

    public ContextEnroller(Context context) {
        this.context = context;
    }

    public ContextEnrollment newRequest() {
        return new ContextEnrollment(this.context);
    }

    public CspPolicyClient newPolicyClient(boolean defaultToCache) {
        return new CspPolicyClient(this.context, defaultToCache);
    }

    /**
     * Succeeds silently or throws EnrollmentException; the message is "Network Error" only for an
     * error of type NETWORK, and EnrollmentDataUploadTask.execute checks for that text to return
     * NetworkError instead of TaskFailed.
     */
    public void enrollContext(String flag) throws EnrollmentException {
        lock.lock();
        try {
            // Built before the request so it reflects the upload time stored by the previous
            // successful call.
            HashMap<String, String> postData = buildEnrollmentParams();
            // Add "trigger_Flag"
            postData.put("trigger_Flag", flag);
            EnrollmentPrefs prefs = new EnrollmentPrefs(this.context);
            ContextEnrollment req = newRequest();
            // Payload type is "daemon" for a "network" trigger, "scheduler" otherwise.
            String payloadType = "network".equals(flag) ? "daemon" : "scheduler";
            req.setPayloadType(payloadType);
            req.setExtraParams(postData);
            if (req.doEnroll()) {
                // Stored in seconds; buildEnrollmentParams parses it on the next call, and a value
                // above zero makes is_enrolled "true".
                prefs.setValue("g_contextEnrollUploadedTime", String.valueOf(DeviceUtils2.getCurrentTimeSeconds()));
            } else {
                lastError = req.getLastError();
                if (lastError != null && lastError.getErrorType() == ErrorType.NETWORK) {
                    Logger.error(TAG, "context enrollment failed due to Network Error");
                    throw new EnrollmentException("Network Error", "Network Error");
                } else {
                    Logger.error(TAG, "context enrollment failed");
                    throw new EnrollmentException("context enrollment failed", "context enrollment failed");
                }
            }
        } finally {
            // Released in finally so a thrown EnrollmentException or any runtime exception does
            // not leave the shared lock held.
            lock.unlock();
        }
    }

    /**
     * Returns false for an UNKNOWN network type, an unreadable network store or a failed first
     * enrollment. A known network
     * returns true and only refreshes its last-seen time. A new network is stored only after
     * enrollContext succeeds, so after a failure it stays new and is enrolled again next time.
     */
    public boolean enrollNetwork(NetworkInfo2 nwInfo) {
        // Check if network type is valid
        if (nwInfo.getNetworkType().getValue() == NetworkType.UNKNOWN
                .getValue()) {
            Logger.info(TAG, "Invalid network type passed ");
            return false;
        }
        NetworkInfoStore nwStore = newNetworkStore();
        HashMap<String, NetworkInfo2> networks = nwStore.getAllNetworks();
        if (networks == null) {
            Logger.error(TAG, "Network store is not available");
            return false;
        }
        // Matching is by network key only, so a network seen before counts as known whatever else
        // in nwInfo has changed.
        NetworkInfo2 lastSeenTimeInfo = networks.get(nwInfo.getNetworkKey());
        if (lastSeenTimeInfo != null) {
            Logger.info(TAG, String.format("Already enrolled for this network %s", nwInfo.getNetworkKey()));
            // Copies the stored time into the passed object.
            nwInfo.setLastSeenTime(lastSeenTimeInfo.getLastSeenTime());
            if (nwInfo.getLastSeenTime() != null && !nwInfo.getLastSeenTime().isEmpty()) {
                long lastSeenTime = Long.parseLong(nwInfo.getLastSeenTime());
                long currentTime = DeviceUtils2.getCurrentTimeSeconds();
                long elapsedTime = currentTime - lastSeenTime;
                // The last-seen time is rewritten at most every 900 seconds: stored 1000 and now
                // 1800 gives 800, so nothing is saved; now 1900 gives 900, which is saved.
                int nwEnrollInterval = 15 * 60;

                boolean update = false;
                if (elapsedTime >= nwEnrollInterval)
                    update = true;
                else
                    Logger.info(TAG, "No need to update last seen time because last updated within 15 minutes");
                if (update) {
                    nwInfo.setLastSeenTime(String.valueOf(DeviceUtils2.getCurrentTimeSeconds()));
                    nwStore.saveNetwork(nwInfo);
                }
            } else {
                // A known network with no stored time is stamped with the current time and saved,
                // without enrolling.
                nwInfo.setLastSeenTime(String.valueOf(DeviceUtils2.getCurrentTimeSeconds()));
                nwStore.saveNetwork(nwInfo);
            }
            // known network
            return true;
        } else {
            // new network
            EnrollmentPrefs prefs = new EnrollmentPrefs(this.context);
            // Record the modified time
            prefs.setValue("g_contextEnrollModifiedTime", String.valueOf(DeviceUtils2.getCurrentTimeSeconds()));
            // The modified time has already been recorded at this point, so it stays set even if
            // the enrollment below fails.
            try {
                // Enroll the context now
                String flag = TriggerFlag.NETWORK.getValue();
                // Blocks on the shared lock while another enrollment runs, then throws on any
                // failure, which skips the save below.
                enrollContext(flag);
                Logger.info(TAG, "context enroll is successfull.Updating network store");
                // After the enrollment succeeded, store the network
                return nwStore.saveNetwork(nwInfo);
            } catch (Exception e) {
                Logger.error(TAG, "failed enrolling device : " + e.getMessage());
                Logger.error(TAG, "checkAndSync() passed but failed during storing network info ");
                return false;
            }
        }
    }

    /**
     * Returns false for an empty or core app id, a failed state save, a missing upload task or a
     * missing scheduler; returns true when the state is unchanged, without rescheduling anything,
     * or when the scheduler was notified.
     */
    public boolean updateAppStatus(String appId, String status) {
        if (appId == null || appId.isEmpty()) {
            Logger.error(TAG, "appid empty");
            return false;
        }
        {
            PolicyDefaults policyDefaults = new PolicyDefaults();
            if (policyDefaults.isKnownAppId(appId)) {
                Logger.info(TAG, "appid is core appid- No update app status required: " + appId);
                return false;
            }
        }
        AppStateStore store = new AppStateStore(this.context);
        // If last seen state is same as current state - no need to update
        String lastSeen = store.getState(appId);
        // Comparison is exact and case-sensitive; when no state is stored yet, the new state is
        // always saved.
        if (lastSeen != null && !lastSeen.isEmpty() && lastSeen.compareTo(status) == 0) {
            Logger.info(TAG, String.format("Last seen state same as current state appid:%s state:%s", appId, status));
            return true;
        }
        boolean ok = store.setState(appId, status);
        if (!ok) {
            Logger.error(TAG, "Store failed during Uninstallation of " + appId);
            return false;
        }
        EnrollmentPrefs prefs = new EnrollmentPrefs(this.context);
        // Record the modified time
        prefs.setValue("g_contextEnrollModifiedTime", String.valueOf(DeviceUtils2.getCurrentTimeSeconds()));
        // To get scheduled task from scheduler
        TaskScheduler scheduler = TaskScheduler.getInstance(this.context);
        // Find context upload task from scheduler
        ScheduledTask task = scheduler.findTask(TaskType.ENROLLMENT_DATA_UPLOAD_TASK);
        // The task found for this type is cast to EnrollmentDataUploadTask; its flag makes the
        // next run enroll with the app status trigger instead of the heartbeat default.
        if (task != null) {
            // Set the flag to APPSTATUS
            ((EnrollmentDataUploadTask) task).setFlag(TriggerFlag.APPSTATUS.getValue());
        }
        Logger.info(TAG, "Notifying scheduler as app status has changed");
        // Passing true selects the short app-status upload delay, so the change is uploaded soon
        // rather than at the daily sync delay.
        if (notifyScheduler(true)) {
            return true;
        } else {
            Logger.info(TAG, "Scheduler is not available . So hit server directly");
            return false;
        }
    }

    public ErrorInfo getLastError() {
        return lastError;
    }

    /**
     * canSync picks the delay: true uses the policy's app-status upload delay with a 300-second
     * default, and false uses the context sync delay with an 86400-second, one-day, default.
     * EnrollmentDataUploadTask.getFrequency treats a delay of 0 or more as set by hand and keeps
     * the smaller of it and a positive stored frequency.
     */
    public final boolean notifyScheduler(boolean canSync) {
        TaskScheduler scheduler = TaskScheduler.getInstance(this.context);
        long delay;
        if (scheduler == null) {
            Logger.info(TAG, "Scheduler is not available for this.");
            return false;
        }
        BasePolicyClient ba = new BasePolicyClient();
        ba.setAppId("policy");
        ba.setSourceName("core");
        CspPolicyClient client = newPolicyClient(true);
        client.setParent(ba);
        PolicyResponse response = client.getMergedPolicy("YOUR_POLICY_APP_ID", CacheMode.cacheThenServer);
        // With no policy, the task delay is left as it was, but the scheduler is still notified
        // and true is returned.
        if (response != null && response.getPolicy() != null) {
            Policy p = response.getPolicy();
            ScheduledTask task;
            if (canSync) {
                delay = p.getSettings().getAppStatusUploadDelay();
                if (delay <= 0L) delay = 300L;
                task = (EnrollmentDataUploadTask) scheduler.findTask(TaskType.ENROLLMENT_DATA_UPLOAD_TASK);
                // Returning here skips the scheduler notification entirely.
                if (task == null) return false;
                task.setDelaySeconds(delay);
            } else {
                delay = p.getSettings().getContextSyncDelay();
                if (delay <= 0L) delay = 86400L;
                task = (EnrollmentDataUploadTask) scheduler.findTask(TaskType.ENROLLMENT_DATA_UPLOAD_TASK);
                if (task == null) return false;
                task.setDelaySeconds(delay);
            }
        }
        // Runs after any delay change so the scheduler sees the new delay when it re-evaluates the
        // task.
        TaskScheduler.getInstance(context).notifyScheduler(context);
        return true;
    }

    public NetworkInfoStore newNetworkStore() {
        return new NetworkInfoStore(context);
    }

    /**
     * Produces at most four entries: dbsetup_time and dbupgrade_time when stored, plus is_enrolled
     * and userinfo_modified, which are always set to "true" or "false".
     */
    public final HashMap<String, String> buildEnrollmentParams() {
        HashMap<String, String> postData = new HashMap<String, String>();
        boolean isFirstTime = false;
        long lastUploadedTime = 0L;
        long userInfoModifiedTime = 0L;
        // Add last DB setup and DB Upgrade times
        String[] keys = new String[]{"dbsetup_time", "dbupgrade_time"};
        EnrollmentPrefs prefs = new EnrollmentPrefs(this.context);
        // A key that is missing or empty in preferences is left out of the map instead of being
        // sent empty.
        for (int i = 0; i < keys.length; i++) {
            String v = prefs.getValue(keys[i]);
            if (v != null && !v.isEmpty())
                postData.put(keys[i], v);
        }
        // Check First time or not using g_contextEnrollUploadedTime
        String lastuploadedTime = prefs.getValue("g_contextEnrollUploadedTime");
        try {
            // Long.parseLong throws NumberFormatException for a null or non-numeric value, so a
            // missing preference leaves lastUploadedTime at 0 and is_enrolled becomes "false".
            lastUploadedTime = Long.parseLong(lastuploadedTime);
            isFirstTime = false;
        } catch (NumberFormatException e) {
            Logger.info(TAG, "NumberFormatException while parsing uploadedTime in forceSync. Setting to 0");
            lastuploadedTime = "0";
        }
        // Add "is_enrolled". If time(last uploaded time) greater than 0 than true otherwise false
        postData.put("is_enrolled", (lastUploadedTime > 0) ? "true" : "false");
        // Check userinfo modified or not using g_userinfochangedTime
        String userInfoModifiedTime_Str = prefs.getValue("g_userinfochangedTime");
        boolean isuserinfo_changed = false;
        try {
            userInfoModifiedTime = Long.parseLong(userInfoModifiedTime_Str);
            isuserinfo_changed = true;
        } catch (NumberFormatException e) {
            Logger.info(TAG, "NumberFormatException while parsing userInfoModifiedTime in forceSync. Setting to 0");
            userInfoModifiedTime_Str = "0";
            isuserinfo_changed = false;
        }
        // If the user info modified time is later than the last uploaded time, mark user info as modified
        if (userInfoModifiedTime > 0 && userInfoModifiedTime > lastUploadedTime)
            isuserinfo_changed = true;
        else
            isuserinfo_changed = false;
        // Example: uploaded at 1000 and user info changed at 1200 gives "true"; a change at 900
        // gives "false"; a missing or unparsable change time stays 0 and gives "false".
        postData.put("userinfo_modified", (isuserinfo_changed) ? "true" : "false");
        Logger.info(TAG, "lastuploadedTime : " + lastuploadedTime + ", isFirstContext: " + ((lastUploadedTime > 0) || isFirstTime) + ", lastUserInfoMod : " + userInfoModifiedTime_Str + " isUserInfoChange : " + isuserinfo_changed);
        return postData;
    }
}
