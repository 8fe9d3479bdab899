/*
 * Loads the router's parental-control profiles, device list and notifications in parallel and
 * keeps the resulting managers in public fields. loadData looks up the router by its session key,
 * queues the caller as a listener and, if no wave is already running, starts the three fetchers
 * with one shared ResultCallback. That callback counts completions. When the count reaches
 * expectedCount it clears the loading flag, broadcasts ACTION_CACHE_REFRESHED and gives the last
 * recorded error to every queued listener. Callers that arrive during a wave are only queued, so
 * they receive that wave's result. reset drops the cached state only while no wave is running.
 */
package app.cache;

import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.intel.shg.SHGApplication;

import app.device.util.DeviceRepository;
import app.device.util.Logger;
import app.error.ShpException;
import app.notification.NotificationManager2;
import app.notification.ParentalControlManager;
import app.notification.Router;
import app.notification.RouterApiBase;
import app.notification.RouterManager;
import app.notification.TrustedDeviceList;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Data cache that fetches the most recent copy of the router's data and notifies the
 * waiting listeners once all fetches have completed.
 */
public class DataCache {

    /**
     * Set by ParentalControlsFetcher from the router, even when the subscription has parental
     * controls off. reset sets it back to null.
     */
    public ParentalControlManager profileService = null;
    /**
     * Assigned before its refresh completes, so a reader can see a list that is still being
     * refreshed.
     */
    public TrustedDeviceList deviceList = null;
    /**
     * Holds the NotificationManager2 singleton once NotificationsFetcher has run.
     */
    public NotificationManager2 deviceService = null;
    /**
     * Key used on every loadData call to look the router up in RouterManager.
     */
    public String sessionKey;
    /**
     * Replaced by each loadData lookup. The fetchers read it, so loadData must find a router
     * before any fetcher runs.
     */
    public Router session;

    /**
     * Cleared when a wave starts and overwritten by each failed fetch, so with several failures
     * only the one reported last reaches the listeners.
     */
    public ApiError lastError = null;
    
    // Number of fetches that have completed so far
    private AtomicInteger completedCount = new AtomicInteger();

    /**
     * Compared with completedCount to decide when a wave is over. It must equal the number of
     * fetchers started, each of which calls back once.
     */
    private int expectedCount = 0;

    // Is the wave of parallel calls loading in progress?
    private final AtomicBoolean loading = new AtomicBoolean(false);

    // List of operations that need to be notified about completion
    // of the calls
    private final List<Listener> listeners = new Vector<Listener>();


    /**
     * Receives a wave's outcome: null when every fetch succeeded, otherwise the last error
     * recorded.
     */
    public interface Listener {
        void onResult(ApiError error);
    }

    /**
     * Carries the ShpException from a failed fetch, or error 10008 when no router or subscription
     * is found.
     */
    public class ApiError {

        public final ShpException exception;

        public ApiError(ShpException exception, String assetId) {
            this.exception = exception;
        }
    }

    /**
     * Completion hook shared by the fetchers. Each fetcher calls it once per fetch and passes null
     * on success.
     */
    public interface ResultCallback {
        void onResult(ApiError error);
    }

    public DataCache(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * Does nothing while a wave is loading or before loadData has found a router. Otherwise it
     * clears the router session, drops queued listeners and nulls the three cached managers.
     */
    public synchronized void reset() {
        if (loading.get()) {
            return;
        }
        if (session == null) {
           return;
        }
        session.clear();
        listeners.clear();
        loading.set(false);
        deviceList = null;
        profileService = null;
        deviceService = null;
    }

    /**
     * Same as loadData, with an extra debug log.
     */
    public void requestData(Listener listener) {
        Logger.logDebug("Cache Promise: Call to fetchData");
        loadData(listener);
    }

    /**
     * Local broadcast on the application context for in-process receivers. It is sent before the
     * listeners are called.
     */
    private void broadcastRefresh() {
        LocalBroadcastManager.getInstance(SHGApplication.instance).sendBroadcast(
                new Intent("ACTION_CACHE_REFRESHED"));
    }

    /**
     * When no router or subscription exists for the session key, reports error 10008 straight to
     * this listener without queueing it.
     */
    public final <T> void loadData(Listener listener) {
        session = RouterManager.getInstance().findRouter(sessionKey);
        if (session == null || session.getSubscription()== null) {
            listener.onResult(new ApiError(new ShpException(10008, null), null));
            return;
        }
        // The listener is queued before the loading check, so a caller arriving mid-wave is
        // answered when the running wave finishes.
        listeners.add(listener);
        if (loading.get()) {
            Logger.logInfo("Cache is already loading");
            return;
        }
        // lastError and completedCount are reset only when a new wave starts, never by callers
        // joining a running wave.
        lastError = null;
        loading.set(true);
        completedCount.set(0);
        Logger.logInfo("counter > " + completedCount.get());
        try {
            // A single callback instance is shared by all three fetchers, so its counter sees
            // every completion.
            ResultCallback callback = new ResultCallback() {
                @Override
                public void onResult(ApiError error) {
                    if (error != null) {
                        lastError = error;
                    }
                    // Failures are counted too, so a failed fetch still ends the wave.
                    completedCount.incrementAndGet();
                    Logger.logInfo("now counter > " + completedCount.get());
                    Logger.logInfo(completedCount + " out of " + expectedCount + " API completed");
                    // Example: with expectedCount 3, the third onResult, whether success or
                    // failure, moves the count from 2 to 3 and finishes the wave.
                    if (completedCount.get() == expectedCount) {
                        loading.set(false);
                        broadcastRefresh();
                        ApiError waveError = lastError;
                        // The listeners are copied and the queue is cleared before any is called.
                        // A listener that calls loadData again therefore starts a fresh wave and
                        // joins that wave's queue instead of this loop.
                        List<Listener> waveListeners = new ArrayList<Listener>(listeners);
                        listeners.clear();
                        for (int i = 0; i < waveListeners.size(); i++) {
                            waveListeners.get(i).onResult(waveError);
                        }
                    }
                }
            };
            // Set before the fetchers start, because a fetcher can call back synchronously, for
            // example ParentalControlsFetcher when the feature is off, and the count is compared
            // with this value.
            expectedCount = 3;
            new ParentalControlsFetcher(callback).fetchParentalControls();
            new DeviceListFetcher(callback).fetchDeviceList();
            new NotificationsFetcher(callback).fetchNotifications();
        } catch (Exception exception) {
            loading.set(false);
            Logger.logError(exception);
        }
    }

    /**
     * Fetches and caches DeviceList
     */
    public class DeviceListFetcher {
        private ResultCallback callback;
        private ApiError error = null;

        public DeviceListFetcher(ResultCallback callback) {
            this.callback = callback;
        }

        /**
         * Stores the router's device list in the outer field and then refreshes it. Success and
         * error each call the shared callback once.
         */
        public void fetchDeviceList() {
            // Cleared so that a reused fetcher does not report an earlier failure on success.
            error = null;
            deviceList = session.getDeviceList();
            deviceList.refreshDevices( new RouterApiBase.Callback() {
                @Override
                public void onSuccess() {
                    Logger.logInfo("Success Device list");
                    callback.onResult(error);
                }

                @Override
                public void onError(ShpException e) {
                    error = new ApiError(e, null);
                    Logger.logInfo("Something went wrong in Device List");
                    callback.onResult(error);
                }
            });
        }
    }

    /**
     * Fetches and caches the user's SHP user profiles
     */
    public class ParentalControlsFetcher {
        private ResultCallback callback;
        private ApiError error = null;

        public ParentalControlsFetcher(ResultCallback callback) {
            this.callback = callback;
        }

        /**
         * Stores the router's parental-control object, then loads profiles only if the
         * subscription includes parental controls.
         */
        public void fetchParentalControls() {
            error = null;
            profileService = session.getParentalControl();
            // With the feature off, the fetch still calls back with no error, so the wave's count
            // still reaches three.
            if (!session.getSubscription().isParentalControl()) {
                Logger.logDebug("Parental Controls is not enabled");
                callback.onResult(error);
                return;
            }
            profileService.loadProfiles(new RouterApiBase.Callback() {
                @Override
                public void onSuccess() {
                    Logger.logInfo("Success profile");
                    callback.onResult(error);
                }

                @Override
                public void onError(ShpException e) {
                    error = new ApiError(e, null);
                    Logger.logInfo("Something went wrong in SF profiles");
                    callback.onResult(error);
                }
            });
        }
    }

    /**
     * Fetches the notifications and refreshes the device repository
     */
    public class NotificationsFetcher {
        private ResultCallback callback;
        private ApiError error = null;

        public NotificationsFetcher(ResultCallback callback) {
            this.callback = callback;
        }

        /**
         * Uses the NotificationManager2 singleton rather than the router session.
         */
        public void fetchNotifications() {
            error = null;
            deviceService = NotificationManager2.getInstance();
            deviceService.fetchMessages(100,new RouterApiBase.Callback() {
                @Override
                public void onSuccess() {
                    Logger.logInfo("Success notifications");
                    // The callback runs before DeviceRepository rebuilds its list. If this fetch
                    // ends the wave, listeners are called while the repository still holds its
                    // previous list.
                    callback.onResult(error);
                    DeviceRepository.getInstance().refreshDevices();
                }

                @Override
                public void onError(ShpException e) {
                    error = new ApiError(e, null);
                    Logger.logInfo("Something went wrong in notifications");
                    callback.onResult(error);
                }
            });
        }
    }
}
