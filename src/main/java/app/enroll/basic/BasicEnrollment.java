/*
 * Obtains and keeps this device's enrollment record, a client id token plus an enrollment status,
 * for basic enrollment. getEnrollment reads the stored record, fetches endpoint URLs from service
 * discovery and a nonce limit from cached policy, then, under a shared lock, picks one path:
 * syncBasic against /SyncClientId, syncOffline against /RegisterOffline for an offline-generated
 * id, or generateOfflineEnrollment when sync fails and fallback is enabled. On success each of
 * those three methods saves the new record and clears the stored nonces. syncWithServer reads
 * enrollUrls, so that field must be set before any sync runs.
 */
package app.enroll.basic;

import app.core.BasePolicyClient;
import app.core.SdkManager;
import csp.enrollment.DeviceCallbackStore;
import csp.enrollment.DeviceInfoStore;
import csp.enrollment.DeviceNonceStore;
import csp.enrollment.EnrollmentInfo;
import csp.enrollment.EnrollmentState;
import csp.enrollment.EnrollmentToken;
import app.clientid.OfflineGenerator;
import app.error2.CspBackend;
import app.error2.LogCode;
import app.error2.ErrorFactory;
import app.error2.ErrorInfo;
import app.policy.CspPolicyClient;
import app.policy.Policy;
import app.policy.PolicyResponse;
import app.servicediscovery.ServiceDiscoveryClient;
import policy.url.HttpClient;
import app.constants.CacheMode;
import app.constants.ClientErrorCode;
import app.constants.PolicyType;
import sdk.common.errors.ErrorType;

import app.data.DataUtils;
import app.data.DeviceUtils2;
import app.logging.Analytics;
import app.logging.Logger;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Client facing API for Basic enrollment. CSP device's assigned clientid comes
 * from here.
 *
 */
public class BasicEnrollment extends BasePolicyClient {
    public static final String TAG = "a";
    /**
     * Static and fair, so every instance in the process shares it and waiting threads get it in
     * arrival order; it serialises the read, sync and save sequence in getEnrollment.
     */
    public static final ReentrantLock LOCK = new ReentrantLock(true);
    public Context context;
    public boolean useCache;
    public String appId;
    public int maxNonceCount;
    /**
     * Set by syncWithServer only when a request throws; a response that does not load as a token
     * leaves it unchanged.
     */
    public ErrorInfo lastResponse;
    public boolean offlineFallback;
    /**
     * Filled by getEnrollment from service discovery; empty until then, in which case
     * syncWithServer has nothing to try.
     */
    public ArrayList<String> enrollUrls;

    public BasicEnrollment(Context context) {
        this(context, "YOUR_APP_ID");
    }

    /**
     * @see #getEnrollment()
     */
    public BasicEnrollment(Context context, String appId) {
        this(context, appId, false, false);
    }

    public BasicEnrollment(Context context, String appId, boolean userCache) {
        this(context, appId, userCache, false);
    }

    /**
     * A null or empty appId falls back to the placeholder id; this class's appId field hides the
     * parent's, so the parent gets the fixed value "basicenroll" while request clients and
     * analytics use this.appId.
     */
    public BasicEnrollment(Context context, String appId, boolean userCache, boolean offlineFallback) {
        this.context = context;
        if (appId == null || appId.isEmpty()) {
            appId = "YOUR_APP_ID";
        }

        this.appId = appId;
        super.appId = "basicenroll";
        // Default history limit used by buildRequest, replaced only by a positive value from
        // policy.
        maxNonceCount = 10;
        this.offlineFallback = offlineFallback;
        this.useCache = userCache;
        enrollUrls = new ArrayList<>();

    }

    /**
     * Gets basic enrollment info, syncing it with the server when it is
     * missing, offline or expired.
     */
    public EnrollmentInfo getEnrollment() {
        DeviceInfoStore ds = createStorage();

        EnrollmentInfo enrollData = ds.getDeviceInfo();
        // With caching on, the stored record is returned without any network call, and it may be
        // null if nothing was ever saved.
        if (useCache) {
            // Method could return old data back to client.
            Logger.info(TAG, "returning from cache");
            return enrollData;
        }

        ServiceDiscoveryClient discovery = createEnrollClient();
        discovery.setParent(this);

        // Held in a local until the lock is taken, then copied into the field that syncWithServer
        // iterates.
        ArrayList<String> enrollUrls =
            discovery.getUrls("YOUR_APP_ID", "get", PolicyType.SERVER_BASIC_ENROLLMENT.toString());
        if (enrollUrls == null || enrollUrls.size() == 0) {
            Logger.error(TAG, "Failed to get basic enrollment url");
            return null;
        }

        CspPolicyClient cacheStore = createCacheStore();
        cacheStore.setParent(this);

        PolicyResponse response = cacheStore.getMergedPolicy("YOUR_APP_ID", CacheMode.cacheThenDefault);
        if (response != null && response.getPolicy() != null) {
            Policy policy = response.getPolicy();
            // Zero or negative policy values are ignored, so the default or an earlier override
            // stays in place.
            if (policy.getSettings().getMaxNonceCount() > 0) {
                this.maxNonceCount = policy.getSettings().getMaxNonceCount();
            }
        }

        LOCK.lock();
        try {
            // Read again inside the lock because another thread may have saved a newer record
            // while this one waited.
            enrollData = ds.getDeviceInfo();
            // Stays 0 on the first-enrollment path; only the offline and expired branches load the
            // stored time.
            long lastTime = 0;
            String clientId = (enrollData == null) ? "" : enrollData
                .getToken().getClientId();
            String lastNonce = (enrollData == null) ? "" : enrollData
                .getToken().getNonce();

            this.enrollUrls = enrollUrls;
            // No stored record: both strings are empty, so buildRequest creates a fresh nonce; if
            // the server sync and the offline fallback both fail, enrollData is still null and
            // null is returned.
            if (enrollData == null) {
                Logger.info(TAG, "clientid empty.so trying basicsyn");
                enrollData = syncBasic(clientId, lastNonce, lastTime);
                if (enrollData != null) {
                    return enrollData;
                }

                if (offlineFallback) {
                    Logger.info(TAG, "going to generate offline.");
                    enrollData = generateOfflineEnrollment();
                    if (enrollData != null) {
                        return enrollData;
                    }
                }
            } else {
                // on a failed sync the stored enroll data is returned
                EnrollmentInfo syncedData;
                // A record generated offline is registered with the server instead of re-synced;
                // if that fails, the stored offline record is returned below.
                if(enrollData.getEnrollStatus() != null
                    && enrollData.getEnrollStatus().equalsIgnoreCase(EnrollmentState.OFFLINE.getValue())) {
                    lastTime = enrollData.getLastEnrollmentTime();
                    syncedData = syncOffline(clientId, lastNonce, lastTime);
                    if (syncedData != null) {
                        return syncedData;
                    }
                } else {
                    Logger.info(TAG, "enrollstatus=" + enrollData.getEnrollStatus());
                    // Only an expired, non-offline record triggers a new sync; a valid one is
                    // returned as stored without contacting the server.
                    if (enrollData.isExpired()) {
                        Logger.info(TAG, "already expired.so going for enrollment");
                        lastTime = enrollData.getLastEnrollmentTime();
                        syncedData = syncBasic(clientId, lastNonce, lastTime);
                        if (syncedData != null) {
                            return syncedData;
                        }
                    } else {
                        Logger.info(TAG, "looks enrolldata is good.");
                    }
                }
            }
            return enrollData;
        } finally {
            LOCK.unlock();
        }

    }

    /**
     * Provides the error info of the last failed server request.
     *
     * @see #getEnrollment()
     */
    public ErrorInfo getLastResponse() {
        return lastResponse;
    }

    /**
     * Calls getEnrollment, so this may make network requests and can return an offline-generated
     * id; it returns null when no record or token exists.
     */
    public String getClientId() {
        EnrollmentInfo enrollData = getEnrollment();

        if (enrollData == null || enrollData.getToken() == null) {
            Logger.error(TAG, "getCspEnrollInfo failed");
            return null;
        }

        if (enrollData.getEnrollStatus() != null
            && enrollData.getEnrollStatus().equals(EnrollmentState.OFFLINE.getValue())) {
            Analytics.getInstance(context).log(
                TAG,
                "clientid status is still offline " + enrollData.getToken()
                    .getClientId(), LogCode.OE_CLIENT_ID_OFFLINE.getCode());
        }

        return enrollData.getToken().getClientId();
    }

    /**
     * Generates device storage object for managing enroll data
     */
    public DeviceInfoStore createStorage() {
        return new DeviceInfoStore(context);
    }

    public OfflineGenerator createOfflineGenerator() {
        return new OfflineGenerator(context);
    }

    public CspPolicyClient createCacheStore() {
        return new CspPolicyClient(context, true);
    }

    public HttpClient createRequestClient() {
        return new HttpClient(context, appId, PolicyType.SERVER_BASIC_ENROLLMENT.toString());
    }

    public ServiceDiscoveryClient createEnrollClient() {
        return new ServiceDiscoveryClient(context);
    }

    public ArrayList<String> getEnrollUrls() {
        return enrollUrls;
    }

    /**
     * Sends the client id and nonce history to /SyncClientId; on success it stores an ENROLLED
     * record with the current time in seconds and returns it, otherwise it returns null or the
     * result of an offline registration.
     */
    public final EnrollmentInfo syncBasic(String clientId, String lastNonce,
        long lastTime) {
        EnrollmentToken token;
        String postdata = buildRequest(clientId, lastNonce);
        String callName = "/SyncClientId";

        token = syncWithServer(callName, postdata);
        if (token == null) {
            Logger.error(TAG, "HandleBasicSync failed");
            lastResponse = getLastResponse();
            if (lastResponse != null && lastResponse.getErrorInfo(CspBackend.CSP_BACKEND) != null
                && lastResponse.getErrorInfo(CspBackend.CSP_BACKEND).getErrorCode() != null) {

                // A mismatch error from the backend means the id was generated offline and never
                // registered, so the same id and nonce are retried through syncOffline.
                if (lastResponse.getErrorInfo(CspBackend.CSP_BACKEND).getErrorCode().equalsIgnoreCase(
                    ClientErrorCode.EnrollmentMismatchError.toString())) {
                    Logger.error(TAG, "This clientid is offline generated"
                        + " and has not been registered. So try offline sync "
                        + clientId);
                    return syncOffline(clientId, lastNonce, lastTime);
                }

                // Missing status and error type are logged as an empty string and UNKNOWN rather
                // than skipped.
                String httpStatusCode = lastResponse.getAttribute("HTTPSTATUSCODE");
                if (httpStatusCode == null) {
                    httpStatusCode = "";
                }
                ErrorType errorType = lastResponse.getErrorType();
                if (errorType == null) {
                    errorType = ErrorType.UNKNOWN;
                }
                Analytics.getInstance(context).log(
                    TAG,
                    String.format("Enrollment Failed.Appid=%s ErrorType=%s "
                        + "Error=%s httpstatus=%s", appId, errorType.getCode(), errorType.getMessage(),
                        httpStatusCode));
            }

            return null;
        }

        EnrollmentInfo enrollmentInfo = new EnrollmentInfo();
        enrollmentInfo.setToken(token);

        enrollmentInfo.setEnrollStatus(EnrollmentState.ENROLLED.getValue());
        enrollmentInfo.setLastEnrollmentTime(DeviceUtils2.getCurrentTimeSeconds());
        DeviceInfoStore ds = new DeviceInfoStore(context);
        ds.saveDeviceInfo(enrollmentInfo);

        // clear all stored nonces
        DeviceNonceStore deviceStore = new DeviceNonceStore(
            context);
        deviceStore.deleteNonceInfo();

        // An empty previous id means first enrollment, so there is no flip; ids that differ only
        // in letter case are not treated as flipped.
        if (clientId != null && !clientId.isEmpty() && !clientId.equalsIgnoreCase(token.getClientId())) {
            // client id has been flipped
            Analytics.getInstance(context)
                .log(TAG, String.format("device id flipped old:%s new:%s", clientId, token.getClientId()));

            DeviceCallbackStore callbackStore = new DeviceCallbackStore(context);
            ArrayList<String> callbacks = callbackStore.getDeviceCallbacks();
            if (callbacks != null) {
                for (String callback : callbacks) {
                    SdkManager.broadcastDeviceId(callback, token.getClientId());
                }
            }
        }

        return enrollmentInfo;
    }

    /**
     * Builds the JSON body with a nonce chain. Example with limit 10: lastNonce A with stored ids
     * [B] gives list [A, B], size 2, so prev_nonce is "A,B" and a new UUID is sent as next_nonce
     * and saved against A.
     */
    public final String buildRequest(String clientId, String lastNonce) {
        EnrollRequest request = new EnrollRequest();
        if (clientId != null) {
            request.setClientId(clientId);
        }

        if (lastNonce == null) {
            lastNonce = "";
        }
        if (lastNonce.isEmpty()) {
            Logger.info(TAG, "lastSeenNonce empty, probably first time enrollment");
            String uuid = UUID.randomUUID().toString();
            request.setNextNonce(uuid);
        } else {
            DeviceNonceStore deviceStore = new DeviceNonceStore(context);

            List<String> nonceIds = deviceStore.getTempIds(lastNonce);
            if (nonceIds == null) {
                nonceIds = new ArrayList<>();
            }

            // lastNonce is put at the head, so the history handed to the server always starts with
            // it.
            nonceIds.add(0, lastNonce);

            // Below the limit the whole history is sent and a new nonce is created; at or above it
            // the next branch trims instead.
            if (nonceIds.size() < maxNonceCount) {
                String prevNonce = DataUtils.join(nonceIds, ",");
                request.setPrevNonce(prevNonce); // set nonce history

                String nextNonce = UUID.randomUUID().toString();
                request.setNextNonce(nextNonce);
                deviceStore.saveNonceInfo(lastNonce, nextNonce);
            } else {
                Logger.info(
                    TAG,
                    String
                        .format(
                            "reached maxnonce count %d . so trimming",
                            maxNonceCount));
                // We go to trimming mode
                String nextNonce = nonceIds.get(nonceIds.size() - 1);
                request.setNextNonce(nextNonce);
                String latest;
                // Keeps the first floor(limit/2) and the last ceil(limit/2) entries. Example:
                // limit 9, 12 ids gives len 4, then 5, so indexes 0 to 3 plus 7 to 11, nine
                // entries in all.
                int len = maxNonceCount / 2;

                List<String> nonceSubList = new ArrayList<>(
                    nonceIds.subList(0, len));

                if (maxNonceCount % 2 != 0) {
                    len++;
                }

                int max = nonceIds.size();
                nonceSubList.addAll(nonceIds.subList(max - len, max));

                latest = DataUtils.join(nonceSubList, ",");

                request.setPrevNonce(latest);
            }
        }

        return request.toJson();

    }

    /**
     * Posts to each usable URL in list order and returns the first response whose body loads as a
     * token; it returns null when the list is empty or every URL fails.
     */
    public final EnrollmentToken syncWithServer(String callName, String postdata) {
        EnrollmentToken token;
        for (String enrollUrl : getEnrollUrls()) {
            // Null, empty and the literal text "null" in any letter case are skipped without a
            // request.
            if (enrollUrl == null || enrollUrl.isEmpty()
                || enrollUrl.compareToIgnoreCase("null") == 0) {
                continue;
            }

            HttpClient client = createRequestClient();
            client.setCaller(this);
            try {

                // The call name is appended directly, so each URL is expected to have no trailing
                // slash.
                String response = client.post(enrollUrl + callName, postdata,
                    "application/json", "YOUR_APP_ID").getBody();

                token = new EnrollmentToken();
                boolean status = token.load(response);
                if (status) {
                    Logger.error(TAG, "SyncWithServer passed for " + callName);
                    return token;
                }
            } catch (Exception ex) {
                Logger.error(TAG, "Exception in getFromServer :" + ex.getMessage());
                lastResponse = ErrorFactory.createNetworkError(client.getLastResponse(), appId,
                    PolicyType.SERVER_BASIC_ENROLLMENT.toString());
            }
        }

        Logger.error(TAG, "SyncWithServer failed for " + callName);
        return null;

    }

    /**
     * Needs both a client id and a nonce; the stored nonce is sent as next_nonce and prev_nonce
     * goes out empty.
     */
    public final EnrollmentInfo syncOffline(String clientId, String lastNonce,
        long lastTime) {
        if (clientId == null || clientId.isEmpty() || lastNonce == null
            || lastNonce.isEmpty()) {
            Logger.error(TAG, "clientid is empty.So we cant do offline sync.");
            return null;
        }

        String callName = "/RegisterOffline";
        EnrollRequest request = new EnrollRequest();
        request.setClientId(clientId);
        request.setNextNonce(lastNonce);

        String postData = request.toJson();

        EnrollmentToken token = syncWithServer(callName, postData);
        if (token == null) {
            Logger.error(TAG, "HandleOfflineSync failed");
            return null;
        }

        EnrollmentInfo enrollData = new EnrollmentInfo();
        enrollData.setToken(token);

        // REGISTERED rather than ENROLLED marks an offline id that the server has now accepted.
        enrollData.setEnrollStatus(EnrollmentState.REGISTERED.getValue());
        long newTime = DeviceUtils2.getCurrentTimeSeconds();
        enrollData.setLastEnrollmentTime(newTime);

        DeviceInfoStore ds = new DeviceInfoStore(context);
        ds.saveDeviceInfo(enrollData);

        // clear all stored nonces
        DeviceNonceStore deviceStore = new DeviceNonceStore(context);
        deviceStore.deleteNonceInfo();


        Analytics
            .getInstance(context)
            .log(
                TAG,
                String.format("clientid status is synced.clientid=%s timetaken=%s",
                    token.getClientId(), String.valueOf(enrollData.getLastEnrollmentTime() - lastTime)),
                LogCode.OE_CLIENT_ID_SYNCED.getCode());

        return enrollData;

    }

    /**
     * Creates a client id locally without the server; a thrown exception is treated like a null
     * token. The record is saved as OFFLINE, so a later getEnrollment call registers it through
     * syncOffline.
     */
    public final EnrollmentInfo generateOfflineEnrollment() {
        OfflineGenerator offlineGenerator = createOfflineGenerator();

        EnrollmentToken token = null;
        try {
            token = offlineGenerator.generateClientId();
        } catch (Exception ex) {
            Logger.error(TAG, "Exception in generateOffline() :" + ex.getMessage());
        }

        if (token == null) {
            Logger.error(TAG, "GenerateOffline failed");
            return null;
        }

        EnrollmentInfo enrollData = new EnrollmentInfo();
        enrollData.setToken(token);
        enrollData.setLastEnrollmentTime(DeviceUtils2.getCurrentTimeSeconds());
        enrollData.setEnrollStatus(EnrollmentState.OFFLINE.getValue());

        DeviceInfoStore ds = new DeviceInfoStore(context);
        ds.saveDeviceInfo(enrollData);

        // clear all stored nonces
        DeviceNonceStore deviceStore = new DeviceNonceStore(context);
        deviceStore.deleteNonceInfo();

        return enrollData;
    }

}
