/*
 * Subclasses supply getUrl, parseJson and toJson. fetch, create, update and delete turn these into
 * a request, and the shared handler parses the reply back into the same object before answering.
 * The shared state tracks freshness (lastRefreshTime against a five-minute limit) and the last raw
 * GET body. saveCache and loadCache move that body to and from encrypted preferences. Every
 * outcome passes through notifySuccess or reportError, which hand it to SdkManager's dispatch
 * methods.
 */
package app.notification;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.AuthenticatedRequest;
import app.analytics.NetworkManager;
import app.core2.SdkManager;
import app.error.ShpException;
import app.security.EncryptedPrefs;
import app.telemetry.AppLogger;
import app.telemetry.NetworkUtils;

/**
 * Base of every router-cloud object. Requests are authenticated Volley JSON calls carrying the
 * access token of the router named by profileId; the response is parsed into the object and the
 * callback, which may be null, is answered on the main thread.
 */
public abstract class RouterApiBase {

    /**
     * Cached data older than this is fetched again.
     */
    private static final long CACHE_TTL_MS = 5 * 60 * 1000L;

    /**
     * Id of the router this object belongs to. Router and RouterManager also keep it in routerId.
     */
    public String profileId;
    public String routerId;
    /**
     * Time of the last successful fetch in epoch milliseconds; 0 means never or reset.
     */
    public long lastRefreshTime;
    /**
     * Raw JSON of the last GET response, written to the cache by saveCache.
     */
    public String cachedResponse;
    public String lastResponse;

    public interface Callback {
        void onSuccess();

        void onError(ShpException e);
    }

    /**
     * Web-category loads hand the list over first, then report success.
     */
    public interface ListCallback extends Callback {
        void onCategoriesLoaded(List<WebCategory> list);
    }

    public abstract String getUrl();

    public abstract void parseJson(JSONObject json) throws JSONException;

    public abstract JSONObject toJson();

    /**
     * The access token of this object's router, or null when that router has none.
     */
    public String getProfileKey() {
        Router router = RouterManager.getInstance().findRouter(profileId);
        // A router unknown to RouterManager gives null, the same as a router that has no token.
        return router != null ? router.accessToken : null;
    }

    /**
     * False, with the error reported, when the SDK is not initialized (10001) or the device is
     * offline (10006).
     */
    public boolean checkConnection(Callback callback) {
        // The SDK check comes first, so an uninitialized SDK reports 10001 even when offline; the
        // offline check also needs SdkManager's context.
        if (!SdkManager.isInitialized()) {
            reportError(callback, new ShpException(10001));
            return false;
        }
        if (NetworkUtils.isOffline(SdkManager.getContext())) {
            reportError(callback, new ShpException(10006, "No internet connection"));
            return false;
        }
        return true;
    }

    public boolean isCacheExpired() {
        // Example: with lastRefreshTime 1,000,000 and a TTL of 300,000 ms, the cache expires once
        // the clock passes 1,300,000. At exactly 1,300,000 it still counts as fresh, because the
        // test is strictly greater.
        return lastRefreshTime == 0 || System.currentTimeMillis() - lastRefreshTime > CACHE_TTL_MS;
    }

    public void resetLastRefreshTime() {
        lastRefreshTime = 0;
    }

    /**
     * The next load fetches again instead of answering from memory.
     */
    public void reset() {
        resetLastRefreshTime();
        // Also forgets the raw body, so a saveCache before the next GET writes nothing.
        cachedResponse = null;
    }

    public void clear() {
        reset();
        lastResponse = null;
    }

    public void notifySuccess(Callback callback) {
        SdkManager.dispatchSuccess(callback);
    }

    public void reportError(Callback callback, ShpException error) {
        SdkManager.dispatchFailure(callback, error);
    }

    /**
     * Errors that are not ShpException are reported as 10008.
     */
    public void handleError(VolleyError error, Callback callback) {
        // A Volley error that already is a ShpException keeps its own code; any other VolleyError
        // becomes 10008.
        reportError(callback, error instanceof ShpException ? (ShpException) error : new ShpException(10008));
    }

    public void handleNetworkError(VolleyError error, Callback callback) {
        handleError(error, callback);
    }

    /**
     * A GET response is kept as cachedResponse. A non-empty body is parsed into this object; a
     * body that does not parse is reported as 10008.
     */
    public void handleResponse(int method, JSONObject response, Callback callback) {
        try {
            if (method == Request.Method.GET) {
                // Stored before parsing, so a body that then fails to parse is still what a later
                // saveCache would write.
                cachedResponse = response.toString();
            }
            // An empty object skips parseJson and still counts as success.
            if (response.length() > 0) {
                parseJson(response);
            }
        } catch (Exception e) {
            AppLogger.logException(e);
            // Any failure inside parseJson, runtime exceptions from subclasses included, ends here
            // as 10008, and the success callback is skipped.
            reportError(callback, new ShpException(10008));
            return;
        }
        notifySuccess(callback);
    }

    public void sendRequest(final int method, String url, JSONObject body, final Callback callback) {
        // method is captured so that handleResponse knows whether to keep the body as
        // cachedResponse.
        sendRequest(method, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(method, response, callback);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(error, callback);
            }
        });
    }

    /**
     * Raw form: the listeners get the response or the ShpException as is. Without a token the
     * request goes out without an Authorization header.
     */
    public void sendRequest(int method, String url, JSONObject body,
                            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The router is passed only when it has a token; otherwise null goes to
        // AuthenticatedRequest. checkConnection is not called on this path, so callers that want
        // the 10001 and 10006 errors call it first.
        Router router = getProfileKey() != null ? RouterManager.getInstance().findRouter(profileId) : null;
        NetworkManager.enqueueAuthenticated(new AuthenticatedRequest(method, url, body, router, listener, errorListener));
    }

    public void fetch(Callback callback) {
        sendRequest(Request.Method.GET, getUrl(), null, callback);
    }

    public void create(Callback callback) {
        sendRequest(Request.Method.POST, getUrl(), toJson(), callback);
    }

    public void update(Callback callback) {
        sendRequest(Request.Method.PUT, getUrl(), toJson(), callback);
    }

    public void delete(Callback callback) {
        // The shared delete sends toJson as its body, whereas the delete helpers in AccessSchedule
        // and DeviceAssignments pass no body.
        sendRequest(Request.Method.DELETE, getUrl(), toJson(), callback);
    }

    /**
     * Stores cachedResponse encrypted under name + ":" + profileId.
     */
    public void saveCache(String name) {
        if (cachedResponse != null) {
            // Key example: name cached_device_assignment and router id r1 give
            // cached_device_assignment:r1, so each router keeps its own copy. Nothing is written
            // until a GET has filled cachedResponse.
            EncryptedPrefs.getInstance().putString(name + ":" + profileId, cachedResponse);
        }
    }

    /**
     * Parses the stored copy back into this object. A missing, empty or unreadable copy changes
     * nothing.
     */
    public void loadCache(String name) {
        String cached = EncryptedPrefs.getInstance().getStringOrDefault(name + ":" + profileId, null);
        if (TextUtils.isEmpty(cached)) {
            return;
        }
        try {
            parseJson(new JSONObject(cached));
            // cachedResponse is replaced only after parseJson returns, so a stored copy that fails
            // to parse leaves it as it was.
            cachedResponse = cached;
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Router commands report their outcome as notifications, so the next notification read goes
     * to the service instead of the cached list.
     */
    public void refreshRouterCommands() {
        NotificationManager2.getInstance().resetLastRefreshTime();
    }
}
