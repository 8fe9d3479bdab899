/*
 * Keeps the signed-in routers and their tokens in a singleton and drives sign-in for them. connect
 * loads the routers cached in encrypted preferences, then either starts a full login through
 * AuthManager or refreshes tokens close to expiry. fetchProfiles matches server profiles to local
 * routers, then loads each router's subscription through refreshAll. saveRouters and
 * loadCachedRouters write and read the same "router_info" JSON, and the add, reset and delete
 * operations change the list and save it. The routers list, currentRouter and profileId are shared
 * by all callers, and results arrive through Callback once the network replies.
 */
package app.notification;

import com.android.volley.Request;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core2.AuthManager;
import app.core2.SdkManager;
import app.analytics.AuthenticatedRequest;
import app.analytics.NetworkManager;
import app.error.ShpException;
import app.security.EncryptedPrefs;
import app.telemetry.AppLogger;
import app.telemetry.EventReporter;
import app.telemetry.ServiceUrls;

import static java.util.concurrent.TimeUnit.HOURS;

/**
 * 路由器管理对象
 */
public class RouterManager extends RouterApiBase {
    /**
     * Order matters: after loading, deleting or reading the cache, the router at index 0 becomes
     * currentRouter.
     */
    public List<Router> routers = new ArrayList<>();//保存多路由器
    /**
     * Starts as an empty Router so lookups have a fallback before any router is loaded;
     * clearAllRouters sets it to null.
     */
    public Router currentRouter = new Router();
    /**
     * Created eagerly when the class loads; getInstance returns whatever this public field holds.
     */
    public static RouterManager instance = new RouterManager();

    public static RouterManager getInstance() {
        return instance;
    }

    @Override
    public void parseJson(JSONObject jsonObject) {
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    /**
     * 登陆校验
     *
     * @param loginParams key1 : value1 , key : value2
     * @param callback
     */
    public void connect(Map<String, String> loginParams, Callback callback) {
        // The cache is read before every decision below, so a router saved by an earlier session
        // counts as signed in.
        loadCachedRouters();
        if (loginParams != null) {
            //loginParams://key1 : value1 , key : value2
            Map loginParamsSorted = new TreeMap(loginParams);
            // The TreeMap has ordered the params by key before they become the JSON text that is
            // compared with the stored init_param.
            final JSONObject loginParamsJson = new JSONObject(loginParamsSorted);

            //1.未登录
            if (routers.size() == 0) {
                // No cached router, so tokens come from a full login.
                AuthManager.getInstance().loginWithParams(loginParamsJson, callback);
                return;
            }
            //2.context失效
            //获取初始化参数preference
            SharedPreferences preferences = SdkManager.getContext()
                    .getSharedPreferences(AuthManager.class.getSimpleName(), Context.MODE_PRIVATE);
            // The stored params are compared ignoring case. When none are stored, the code falls
            // through to a token refresh.
            String oldLoginParams = EncryptedPrefs.getInstance()
                    .decrypt(preferences.getString("init_param", null));
            //上次登陆参数和本次不一致
            if (oldLoginParams != null &&
                    !oldLoginParams.equalsIgnoreCase(loginParamsJson.toString())) {
                AuthManager.getInstance().loginWithParams(loginParamsJson, callback);
                // Login is started first, then the whole AuthManager preferences file, including
                // init_param, is cleared.
                preferences.edit().clear().apply();
                return;
            }
            //3.token过期
            refreshExpiring(new Callback() {
                @Override
                public void onSuccess() {
                    notifySuccess(callback);
                }

                @Override
                public void onError(ShpException ex) {
                    // A failed refresh of the cached routers falls back to a full login with the
                    // same params.
                    AuthManager.getInstance().loginWithParams(loginParamsJson, callback);
                }
            });
        } else {//loginParams == null
            // Without params no login can be made, so an empty cache ends with error 10003;
            // otherwise only tokens are refreshed.
            if (routers.size() == 0) {
                callback.onError(new ShpException(10003));
                return;
            }
            refreshExpiring(callback);
        }
    }

    /**
     * 刷新过期路由器信息
     *
     * @param callback
     */
    public final void refreshExpiring(final Callback callback) {
        // Counts refreshes still outstanding. Routers are saved and success is reported only when
        // every started refresh succeeds. The first failure is reported, once.
        final AtomicInteger count = new AtomicInteger();
        final AtomicBoolean failed = new AtomicBoolean();
        for (Router router : routers) {
            // A token is refreshed when it expires within 6 hours: expiry in 5 hours qualifies,
            // expiry in 7 hours does not.
            if (router.tokenExpiryMillis < System.currentTimeMillis() + HOURS.toMillis(6)) {
                count.incrementAndGet();
                refreshToken(router, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Tokens from all refreshed routers are saved together here, by the last
                        // success.
                        if (count.decrementAndGet() == 0) {
                            saveRouters();
                            notifySuccess(callback);
                        }
                    }

                    @Override
                    public void onError(ShpException ex) {
                        if (failed.compareAndSet(false, true)) reportError(callback, ex);
                    }
                });
            }
        }
        // When no router was due, nothing was started, so the callback succeeds at once without
        // saving.
        if (count.get() == 0) notifySuccess(callback);
    }

    /*刷新路由器accessToken*/
    public void refreshToken(final Router router, final Callback callback) {
        // A null router is reported as error 10008 without any request.
        if (router == null) {
            reportError(callback, new ShpException(10008));
            return;
        }
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("refresh_token", router.getRefreshToken());
        } catch (JSONException e) {
            AppLogger.logException(e);
        }
        // org.json drops a key put with a null value, so a router without a refresh token leaves
        // the body empty and fails with 10003.
        if (postParams.length() == 0) {
            callback.onError(new ShpException(10003));
            return;
        }
        AuthenticatedRequest request = new AuthenticatedRequest(Request.Method.POST, ServiceUrls.tokensUrl, postParams,
                null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Missing tokens become null here, unlike addRouter, where optString without a
                // default gives empty strings.
                String accessToken = jsonObject.optString("access_token", null);
                String refreshToken = jsonObject.optString("refresh_token", null);
                long expireTime = jsonObject.optLong("expires_in", 0);
                // saveRouters and loadCachedRouters use the same mapping.
                router.accessToken = accessToken;
                router.refreshToken = refreshToken;
                // expires_in is seconds from now: 3600 gives now + 3,600,000 ms, and a missing
                // value gives an expiry of now, so the next refreshExpiring refreshes again. The
                // new tokens are not saved here; refreshExpiring saves them once every refresh is
                // done.
                router.tokenExpiryMillis = System.currentTimeMillis() + expireTime * 1000;

                notifySuccess(callback);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                reportError(callback, (ShpException) error);
            }
        });
        NetworkManager.enqueueAuthenticated(request);
    }

    /*将新的路由器信息存储加入到router list里*/
    public final void addRouter(JSONObject routerJson) {

        // Builds a router from a login or add-router response. The router is appended without
        // checking for an existing id.
        Router router = new Router();
        router.accessToken = routerJson.optString("access_token");
        router.refreshToken = routerJson.optString("refresh_token");
        // Seconds from the response become absolute milliseconds: expires_in 7200 gives now +
        // 7,200,000 ms, and a missing value gives now.
        router.tokenExpiryMillis = System.currentTimeMillis() + routerJson.optLong("expires_in") * 1000;
        // routerId and profileId get the same string, taken from router_id.
        router.routerId = router.profileId = routerJson.optString("router_id");
        router.accountId = routerJson.optString("account_id");

        AppLogger.logWarning("SHPRouterManager : SHPRouterContext = " + router);
        routers.add(router);
    }

    /**
     * 获取指定路由器
     * @param routerId routerID
     * @return 路由器
     */
    public Router findRouter(String routerId) {
        // With no matching id, currentRouter is returned instead of null. That is null only after
        // clearAllRouters.
        for (Router router : routers)
            if (router.routerId.equals(routerId)) return router;
        return currentRouter;
    }

    /**
     * 加载多路由器信息
     * @param profileJson
     */
    public void loadRouters(JSONObject profileJson) {
        // Replaces the whole list with the routers in router_info. An empty array leaves the list
        // empty and makes get(0) throw.
        JSONArray routerInfo = profileJson.optJSONArray("router_info");
        routers.clear();
        for (int i = 0; i < routerInfo.length(); i++)
            addRouter(routerInfo.optJSONObject(i));
        currentRouter = routers.get(0);
    }

    /**
     * 从list中删除指定路由器
     * @param routerId routerID
     * @return ture 删除成功 false 删除失败
     */
    public boolean deleteRouter(String routerId) {
        // Null entries are skipped; the first router with a matching id gives the index.
        int index = -1;
        //获取指定router的index
        for (Router router : routers) {
            if (router != null) {
                if (router.getRouterId().equals(routerId)) {
                    index = routers.indexOf(router);
                    break;
                }
            }
        }
        AppLogger.logError("index of Router to be deleted is " + index);
        //删除
        if (index != -1) {
            routers.remove(index);
            saveRouters();
            // The first remaining router becomes current, whichever router was removed. With none
            // left, the user is logged out.
            if (routers.size() > 0) currentRouter = routers.get(0);
            else {//当前路由器已经清空，退出登陆
                AuthManager.getInstance().logOut(null);
            }
            return true;
        }
        return false;
    }

    @Override
    public String getUrl() {
        return ServiceUrls.profileUrl;
    }

    /*重新获取profile，还会获取认证token写入本地文件*/
    public void fetchProfiles(final Callback callback) {
        // The response is handled in two steps: each profile updates the first local router with
        // the same accountId, then the match count decides between refreshing and logging in
        // again.
        sendRequest(Request.Method.GET, getUrl(), null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject profilesJson) {
                JSONArray routerInfo = profilesJson.optJSONArray("profile_info");
                int router_count = 0;
                for (int i = 0; i < routerInfo.length(); i++) {
                    JSONObject profileJson = routerInfo.optJSONObject(i);
                    String accountName = profileJson.optString("account_id");
                    // update info of each router
                    for (Router context : routers) {
                        // Matching is by accountId, not router id, and only the first matching
                        // router is updated for each profile.
                        if (context.accountId.equals(accountName)) {
                            router_count++;
                            context.parseRouterInfo(profileJson);
                            break;
                        }
                    }
                }

                // handle when there is routerInfo in profile response and not present in local storage
                SharedPreferences preferences = SdkManager.getContext()
                        .getSharedPreferences(AuthManager.class.getSimpleName(), Context.MODE_PRIVATE);
                final String oldLoginParams = EncryptedPrefs.getInstance()
                        .decrypt(preferences.getString("init_param", null));

                // Both counts must agree. With 2 local routers and 3 profiles, 2 matches differ
                // from 3, so the code logs in again with the stored init_param.
                if (router_count == routerInfo.length() &&
                        router_count == routers.size()) {
                    saveRouters();
                    refreshAll(callback);
                } else {
                    // Stored params that are not valid JSON give 10008; no stored params give
                    // 10003.
                    if (oldLoginParams != null) {
                        try {
                            JSONObject loginParamsJson = new JSONObject(oldLoginParams);
                            AuthManager.getInstance().loginWithParams(loginParamsJson, callback);
                        } catch (JSONException je) {
                            handleError(new ShpException(10008), callback);
                        }
                    } else {
                        handleError(new ShpException(10003), callback);
                    }
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                AppLogger.logInfo("error : " + error);
                handleError(error, callback);
            }
        });
    }

    /*将当前路由器信息保存到本地*/
    public void saveRouters() {
        try {
            // Writes the shape that loadCachedRouters reads: an object whose "router_info" key
            // holds one entry per router.
            JSONArray allRouters_json = new JSONArray();
            for (Router router : routers) {
                JSONObject router_json = new JSONObject();
                router_json.put("access_token", router.accessToken);
                router_json.put("refresh_token", router.refreshToken);
                // The stored value is the absolute expiry in milliseconds, not seconds, and
                // loadCachedRouters reads it back unchanged.
                router_json.put("expires_in", router.tokenExpiryMillis);
                router_json.put("router_id", router.routerId);
                router_json.put("account_id", router.accountId);
                allRouters_json.put(router_json);
            }
            JSONObject data = new JSONObject();
            data.put("router_info", allRouters_json);

            // Exceptions are swallowed. When one occurs before this line, the earlier stored list
            // stays.
            EncryptedPrefs.getInstance().putString("router_info", data.toString());
        } catch (Exception e) {
            //do nothing
        }
    }

    /*将获取路由信息刷新*/
    public final void refreshAll(final Callback callback) {

        //刷新前获取当前routers获取 避免需要刷新的路由器数目变化
        final AtomicInteger count = new AtomicInteger();
        count.set(0);
        // Loops over a copy, so routers added or removed while subscriptions load do not disturb
        // the loop.
        List<Router> routersList = new ArrayList<>(routers);
        for (Router router : routersList) {
            router.loadSubscription(new Callback() {
                @Override
                public synchronized void onSuccess() {
                    count.incrementAndGet();
                    // Completion compares against the current size of routers, not the copy. With
                    // 3 routers, the third success calls onRouterReady on currentRouter and
                    // reports success. An empty list never calls the callback.
                    if (routers.size() == count.get()) {
                        currentRouter.onRouterReady();
                        notifySuccess(callback);
                    }
                }

                @Override
                public void onError(ShpException ex) {
                    // Every failing router reports its own error, so the callback may receive more
                    // than one.
                    reportError(callback, ex);
                }
            });
        }
    }

    /*清除缓存的路由器*/
    public void clearAllRouters(){
        //清除其他manager
        TrustedDeviceList trustedDeviceList = TrustedDeviceList.getInstance();
        // Related managers are cleared first, then each router's own data through clear().
        if (trustedDeviceList!= null) trustedDeviceList.clearInstance();

        ParentalControlManager parentalControlManager = ParentalControlManager.getInstance();
        if (parentalControlManager!= null) parentalControlManager.clearInstance();

        NotificationManager2 notificationManager = NotificationManager2.getInstance();
        if (notificationManager != null) notificationManager.clearInstance();

        for (Router router : routers) {
            router.clear();
        }
        // After this, currentRouter is null until routers are loaded again, so getActiveRouter
        // also returns null.
        currentRouter =null;
        routers.clear();
    }

    public void clearSubscriptionCache() {
        for (Router router : routers) {
            // Blanks each stored subscription and sets expiresAt to 0. The next
            // Subscription.refresh then tries its cache and fetches unless that cache gives a
            // future expiry.
            EncryptedPrefs.getInstance().putString("cached_subscription:" + router.getRouterId(), "");
            Subscription subscription = router.getSubscription();
            if (subscription != null) {
                subscription.expiresAt = 0L;
            }
        }
    }

    public void resetRouter(final Router router, final Callback callback) {
        // Checks run in order: the SDK must be initialized (else 10001), then there must be a
        // subscription with soft reset (else 10004). The callback may be null.
        if (!SdkManager.isInitialized()) {
            if (callback != null) callback.onError(new ShpException(10001));
            return;
        }
        Subscription subscription = router.getSubscription();
        if (subscription == null || !subscription.isSoftReset()) {
            if (callback != null) callback.onError(new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        // profileId on the shared singleton is set to this router and stays so after the call.
        profileId = router.routerId;
        sendRequest(Request.Method.POST, ServiceUrls.resetUrl, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject resetJson) {
                EventReporter.sendEvent(SdkManager.getContext(), "router_reset", "SDK",
                        "Multi Router", "Request for router reset initiated", new String[]{"Success"},
                        null, "Request for router reset initiated", router.routerId);
                refreshRouterCommands();
                // The router is deleted locally only after the server accepted the reset.
                // deleteRouter also saves the list, and logs out when no router is left.
                deleteRouter(router.routerId);

                if (callback != null) callback.onSuccess();
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                EventReporter.sendEvent(SdkManager.getContext(), "router_reset", "SDK",
                        "Multi Router", "Request for router reset initiated", new String[]{"Failure"},
                        null, "Request for router reset initiated", router.routerId);
                if (callback != null) callback.onError((ShpException) error);
            }
        });
    }

    public void addNewRouter(final String routerId, String deviceDetails, final Callback callback) {
        final Map<String, String> params = new HashMap<>();
        params.put("secondaryRouterId", routerId);
        // A router id already in the list is rejected with 10011 before any request. The params
        // map is only sent with the tracking events.
        for (int i = 0; i < routers.size(); i++) {
            if (routers.get(i).routerId.equals(routerId)) {
                EventReporter.sendTrackerWithSession(SdkManager.getContext(),
                        "adding_new_router", "SDK", "Multi Router",
                        "When the user add new router to his account",
                        new String[]{"Failure"}, null, "Add new router API is called",
                        currentRouter.routerId, currentRouter.accountId, params);
                reportError(callback, new ShpException(10011));
                return;
            }
        }
        JSONObject params2 = new JSONObject();
        try {
            params2.put("router_id", routerId);
            params2.put("router_name", deviceDetails);
        } catch (Exception ignore) {
        }

        sendRequest(Request.Method.POST, ServiceUrls.addRouterUrl, params2, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                // The new router is appended, then fetchProfiles reconciles it with the server
                // and, through refreshAll, reports to the callback.
                addRouter(jsonResponse);
                fetchProfiles(callback);
                EventReporter.sendTracker(SdkManager.getContext(),
                        "adding_new_router", "SDK", "Multi Router",
                        "When the user add new router to his account",
                        new String[]{"Success"}, null, "Add new router API is called",
                        currentRouter.routerId, params);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                reportError(callback, (ShpException) error);
                EventReporter.sendTrackerWithSession(SdkManager.getContext(),
                        "adding_new_router", "SDK", "Multi Router",
                        "When the user add new router to his account",
                        new String[]{"Failure"}, null, "Add new router API is called",
                        currentRouter.routerId, currentRouter.accountId, params);
            }
        });
    }

    public Router getActiveRouter() {
        for (Router ctx : routers) {
            // Returns the first router whose status is "ON", else currentRouter.
            if (ctx.getShpStatus().equals("ON")) {
                return ctx;
            }
        }
        return currentRouter;
    }

    /*本地缓存的多路由器，在登陆前使用*/
    public final void loadCachedRouters() {
        EncryptedPrefs encryptedPrefs = EncryptedPrefs.getInstance();
        // With nothing stored, parsing null fails before routers.clear, so the current list is
        // kept and only an info line is logged.
        String router_info = encryptedPrefs.getStringOrDefault("router_info",null);
        JSONObject data;
        try {
            data = new JSONObject(router_info);
            JSONArray allRouters_json = data.optJSONArray("router_info");
            routers.clear();
            for (int i = 0; i < allRouters_json.length(); i++) {
                JSONObject router = allRouters_json.optJSONObject(i);
                Router cachedRouter = new Router();
                cachedRouter.accessToken = router.optString("access_token");
                cachedRouter.refreshToken = router.optString("refresh_token");
                // Read back unchanged as absolute milliseconds, the form saveRouters writes, so
                // unlike addRouter no conversion from seconds happens.
                cachedRouter.tokenExpiryMillis = router.optLong("expires_in");
                cachedRouter.routerId = cachedRouter.profileId = router.optString("router_id");
                cachedRouter.accountId = router.optString("account_id");
                routers.add(cachedRouter);
            }
            // An empty cached array makes get(0) throw after the clear. The catch then leaves
            // routers empty and currentRouter as it was.
            currentRouter = routers.get(0);
        } catch (Exception e) {
            AppLogger.logInfo("No router info available " + e);
        }
    }
}
