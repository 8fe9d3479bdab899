// Stand-in for the app's own cloud (account, routers, devices, parental control, notifications,
// voice, score and cards) and for the router's local ids.js: one part of the cloud stand-in. Its
// state is kept in memory, seeded from the "app" section of stubs/cloud/seed.json; what a request
// changes shows in the next read. Requests carry a router's access token as their Authorization
// header; the token names the router they act on. Subscription: every feature is off until a test
// turns one on with subscribe().
package cloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppCloud implements CloudStandIn.Part {

    /** The first path segment of the app's services (after the base the discovery answer gives). */
    private static final List<String> SERVICES = Arrays.asList("account", "account-policy", "device-store",
            "device-policy", "fingerprint", "parental-control", "messaging", "router", "voice", "gamification",
            "vulnerability");

    private final CloudStandIn cloud;
    /** users by user id (e-mail): password, routers */
    private final JSONObject users;
    /** routers by router id: their account, profile, devices, members... */
    private final JSONObject routers;
    /** Lifetime of the access tokens the cloud hands out from now on. */
    public long tokenTtlSeconds;
    private final long subscriptionTtlSeconds;
    /** access token -> router id; refresh token -> router id */
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, Long> tokenExpiry = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private int nextId = 1;

    AppCloud(CloudStandIn cloud) throws JSONException {
        this.cloud = cloud;
        JSONObject app = cloud.seed.getJSONObject("app");
        users = app.getJSONObject("users");
        routers = app.getJSONObject("routers");
        tokenTtlSeconds = app.getLong("token_ttl_seconds");
        subscriptionTtlSeconds = app.getLong("subscription_ttl_seconds");
        // the seed's last-seen times tell how long ago each device was seen: the newest is now
        long newest = 0;
        for (int pass = 0; pass < 2; pass++) {
            for (Iterator<String> it = routers.keys(); it.hasNext(); ) {
                JSONArray devices = routers.getJSONObject(it.next()).getJSONArray("devices");
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject device = devices.getJSONObject(i);
                    if (pass == 0) {
                        newest = Math.max(newest, device.getLong("last_seen"));
                    } else {
                        device.put("last_seen", device.getLong("last_seen") + CloudStandIn.now() - newest);
                    }
                }
            }
        }
    }

    /** The app part of the given cloud. */
    public static AppCloud of(CloudStandIn cloud) {
        for (CloudStandIn.Part part : cloud.otherParts) {
            if (part instanceof AppCloud) {
                return (AppCloud) part;
            }
        }
        throw new IllegalStateException("no app part");
    }

    /** Turns a feature of the router's subscription (a featureSets key) on, as a purchase would. */
    public synchronized void subscribe(String routerId, String feature) throws JSONException {
        routers.getJSONObject(routerId).getJSONObject("featureSets").put(feature, true);
    }

    /** A device joins the router's network and the router reports it, with the OS it makes out: online, not named yet. */
    public synchronized String join(String routerId, String ipAddress, String os) throws JSONException {
        String id = "D" + (900 + nextId++);
        routers.getJSONObject(routerId).getJSONArray("devices").put(new JSONObject().put("id", id).put("status", 1)
                .put("ip_address", ipAddress).put("os", os).put("device_type", "generic").put("upnp_uploaded", "0")
                .put("last_seen", CloudStandIn.now()));
        return id;
    }

    /** Ends every session, as a password change on another device would. */
    public synchronized void revokeTokens() {
        accessTokens.clear();
        tokenExpiry.clear();
        refreshTokens.clear();
    }

    /** The router the phone's network leads to (the one whose ids.js is served). */
    public String lanRouterId() {
        return cloud.seed.optJSONObject("app").optString("lan_router");
    }

    /** What the partner app hands over for the router: msg (its sign-in token), iv, M (MAC), N (name). */
    public synchronized Map<String, String> partnerExtras(String routerId) throws JSONException {
        JSONObject router = routers.getJSONObject(routerId);
        JSONObject partner = router.getJSONObject("partner");
        Map<String, String> extras = new HashMap<>();
        extras.put("msg", partner.getString("oauth"));
        extras.put("iv", partner.getString("iv"));
        extras.put("M", router.getString("mac"));
        extras.put("N", router.getJSONObject("profile").getString("router_name"));
        return extras;
    }

    /** A copy of the router's state as the cloud holds it now. */
    public synchronized JSONObject router(String routerId) throws JSONException {
        return new JSONObject(routers.getJSONObject(routerId).toString());
    }

    @Override
    public synchronized CloudStandIn.Reply route(String method, String service, String rest, String query, String body)
            throws JSONException {
        if (service.equals("ids.js")) {
            return idsScript();
        }
        String[] p = rest.split("/");
        if (p.length < 2 || !p[1].equals("v3") || !SERVICES.contains(p[0])) {
            return null;
        }
        JSONObject in = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
        String path = rest.length() > p[0].length() + 4 ? rest.substring(p[0].length() + 4) : "";
        // sign-in, token and account-check calls carry no token
        if (p[0].equals("account")) {
            switch (path) {
                case "admin":
                    return signIn(in);
                case "tokens":
                    return refresh(in);
                case "email":
                    return users.has(in.optString("user_id")) ? ok(new JSONObject().put("user_id", in.optString("user_id")))
                            : fail(404, 40406, "account not found");
                case "forgot-password":
                    return users.has(in.optString("user_id")) ? ok() : fail(404, 40406, "account not found");
                default:
                    break;
            }
        }
        String routerId = tokenRouter();
        if (routerId == null) {
            return new CloudStandIn.Reply(401, new JSONObject().put("message", "invalid or expired token").toString());
        }
        JSONObject router = routers.getJSONObject(routerId);
        advanceScan(routerId, router);
        switch (p[0]) {
            case "account":
                return account(method, path, in, routerId, router);
            case "account-policy":
                return categories(method, router.getJSONObject("account_policy"), in);
            case "device-store":
                return devices(method, path, in, router);
            case "device-policy":
                return devicePolicy(method, path, in, router);
            case "fingerprint":
                return fingerprint(method, path, in, router);
            case "parental-control":
                return parental(method, path, query, in, router);
            case "messaging":
                return notifications(method, path, query, in, router);
            case "router":
                return routerRules(method, path, in, routerId, router);
            case "voice":
                return voice(method, path, in, router);
            case "gamification":
                return gamification(method, path, router);
            case "vulnerability":
                return vulnerability(method, path, routerId, router);
            default:
                return null;
        }
    }

    /** The router's ids.js: its ids as JavaScript variables. */
    private CloudStandIn.Reply idsScript() throws JSONException {
        JSONObject ids = routers.getJSONObject(lanRouterId()).getJSONObject("ids");
        StringBuilder js = new StringBuilder("var router_id = \"" + lanRouterId() + "\";\n");
        for (Iterator<String> it = ids.keys(); it.hasNext(); ) {
            String key = it.next();
            js.append("var ").append(key).append(" = \"").append(ids.getString(key)).append("\";\n");
        }
        return new CloudStandIn.Reply(200, js.toString(), "application/javascript");
    }

    /**
     * E-mail and password (a known user, or a new one with a router to associate), or the partner
     * app's token and iv for a router. Answers tokens for every router of the user.
     */
    private CloudStandIn.Reply signIn(JSONObject in) throws JSONException {
        String routerId = in.optString("router_id", null);
        String userId;
        if (in.has("oauth")) {
            JSONObject router = routerId != null ? routers.optJSONObject(routerId) : null;
            JSONObject partner = router != null ? router.optJSONObject("partner") : null;
            if (partner == null || !partner.getString("oauth").equals(in.optString("oauth"))
                    || !partner.getString("iv").equals(in.optString("iv"))) {
                return fail(401, 40103, "invalid credentials");
            }
            userId = router.optString("owner", null);
            if (userId == null) {
                userId = partner.getString("user_id");
                if (!users.has(userId)) {
                    users.put(userId, new JSONObject().put("routers", new JSONArray()));
                }
            }
        } else {
            userId = in.optString("email");
            JSONObject user = users.optJSONObject(userId);
            if (userId.matches(".*[\\s<>\"'].*")) {
                return fail(400, 40066, "invalid characters in e-mail");
            }
            if (user == null) {
                if (routerId == null) {
                    return fail(404, 40404, "no account with a router for this e-mail");
                }
                user = new JSONObject().put("password", in.optString("password")).put("routers", new JSONArray());
                users.put(userId, user);
            } else if (!user.optString("password").equals(in.optString("password"))) {
                return fail(401, 40103, "invalid credentials");
            }
            if (routerId == null && user.getJSONArray("routers").length() == 0) {
                return fail(404, 40404, "no router associated with this account");
            }
        }
        if (routerId != null) {
            CloudStandIn.Reply refused = associate(userId, routerId);
            if (refused != null) {
                return refused;
            }
        }
        JSONArray info = new JSONArray();
        JSONArray owned = users.getJSONObject(userId).getJSONArray("routers");
        for (int i = 0; i < owned.length(); i++) {
            info.put(tokens(owned.getString(i)));
        }
        return ok(new JSONObject().put("router_info", info));
    }

    /** Gives the router to the user; refused when it is unknown or another user's. */
    private CloudStandIn.Reply associate(String userId, String routerId) throws JSONException {
        JSONObject router = routers.optJSONObject(routerId);
        if (router == null) {
            return fail(404, 40404, "unknown router");
        }
        String owner = router.optString("owner", null);
        if (owner != null && !owner.equals(userId)) {
            return fail(409, 40010, "router already associated");
        }
        if (owner == null) {
            router.put("owner", userId);
            users.getJSONObject(userId).getJSONArray("routers").put(routerId);
        }
        return null;
    }

    /** A new access and refresh token for the router. */
    private JSONObject tokens(String routerId) throws JSONException {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, routerId);
        tokenExpiry.put(access, CloudStandIn.now() + tokenTtlSeconds);
        refreshTokens.put(refresh, routerId);
        return new JSONObject().put("access_token", access).put("refresh_token", refresh)
                .put("expires_in", tokenTtlSeconds).put("router_id", routerId)
                .put("account_id", routers.getJSONObject(routerId).getString("account_id"));
    }

    private CloudStandIn.Reply refresh(JSONObject in) throws JSONException {
        String routerId = refreshTokens.remove(in.optString("refresh_token"));
        if (routerId == null) {
            return fail(401, 10003, "invalid refresh token");
        }
        JSONObject t = tokens(routerId);
        return ok(new JSONObject().put("access_token", t.get("access_token"))
                .put("refresh_token", t.get("refresh_token")).put("expires_in", t.get("expires_in")));
    }

    /** The router of the request's access token, null when it is unknown or expired. */
    private String tokenRouter() {
        String token = cloud.authorization;
        Long expiry = token != null ? tokenExpiry.get(token) : null;
        if (expiry == null || expiry < CloudStandIn.now()) {
            return null;
        }
        String routerId = accessTokens.get(token);
        return routers.optJSONObject(routerId) != null && routers.optJSONObject(routerId).has("owner") ? routerId : null;
    }

    private CloudStandIn.Reply account(String method, String path, JSONObject in, String routerId, JSONObject router)
            throws JSONException {
        JSONObject profile = router.getJSONObject("profile");
        String userId = router.getString("owner");
        switch (method + " " + path) {
            case "POST admin/logout":
                JSONArray tokens = in.optJSONArray("tokens");
                for (int i = 0; tokens != null && i < tokens.length(); i++) {
                    accessTokens.remove(tokens.optString(i));
                    tokenExpiry.remove(tokens.optString(i));
                }
                accessTokens.remove(cloud.authorization);
                tokenExpiry.remove(cloud.authorization);
                return ok();
            case "GET profile":
                JSONArray info = new JSONArray();
                JSONArray owned = users.getJSONObject(userId).getJSONArray("routers");
                for (int i = 0; i < owned.length(); i++) {
                    JSONObject r = routers.getJSONObject(owned.getString(i));
                    info.put(new JSONObject(r.getJSONObject("profile").toString())
                            .put("account_id", r.getString("account_id")).put("user_id", userId));
                }
                return ok(new JSONObject().put("profile_info", info));
            case "GET subscription":
                return ok(new JSONObject().put("featureSets", router.getJSONObject("featureSets"))
                        .put("ttl_secs", String.valueOf(subscriptionTtlSeconds)));
            case "POST settings":
                for (String key : new String[]{"timezone", "locale"}) {
                    if (in.has(key)) {
                        profile.put(key, in.getString(key));
                    }
                }
                return ok();
            case "POST properties":
                router.put("app_properties", in);
                return ok();
            case "POST rename-router":
                JSONObject renamed = routers.optJSONObject(in.optString("router_id"));
                if (renamed == null || !userId.equals(renamed.optString("owner"))) {
                    return fail(404, 40404, "unknown router");
                }
                renamed.getJSONObject("profile").put("router_name", in.getString("router_name"));
                return ok();
            case "POST add-router":
                CloudStandIn.Reply refused = associate(userId, in.optString("router_id"));
                if (refused != null) {
                    return refused;
                }
                routers.getJSONObject(in.getString("router_id")).getJSONObject("profile")
                        .put("router_name", in.optString("router_name"));
                return ok(tokens(in.getString("router_id")));
            case "POST reset":
                router.remove("owner");
                JSONArray list = users.getJSONObject(userId).getJSONArray("routers");
                for (int i = list.length() - 1; i >= 0; i--) {
                    if (list.getString(i).equals(routerId)) {
                        list.remove(i);
                    }
                }
                accessTokens.values().removeIf(routerId::equals);
                refreshTokens.values().removeIf(routerId::equals);
                return ok();
            case "PUT home-away":
                profile.put("home_away", in.getBoolean("home_away"));
                return ok();
            case "GET av-download-url":
                return ok(new JSONObject().put("url", router.getString("av_download_url"))
                        .put("is_active", router.getJSONObject("featureSets").optBoolean("avFingerprinting")));
            default:
                return null;
        }
    }

    /** device-store/v3/... */
    private CloudStandIn.Reply devices(String method, String path, JSONObject in, JSONObject router) throws JSONException {
        JSONArray devices = router.getJSONArray("devices");
        String[] p = path.split("/");
        if (path.equals("excluded-devices") && method.equals("PUT")) {
            JSONArray changes = in.getJSONArray("devices");
            for (int i = 0; i < changes.length(); i++) {
                JSONObject device = find(devices, "id", changes.getJSONObject(i).getString("id"));
                if (device == null) {
                    return fail(404, 40404, "unknown device");
                }
                device.put("excl_status", changes.getJSONObject(i).getBoolean("excl") ? 2 : 0);
            }
            return ok();
        }
        if (!p[0].equals("devices")) {
            return null;
        }
        if (p.length == 1 && method.equals("GET")) {
            return ok(new JSONObject().put("device_list", devices));
        }
        if (p.length >= 2 && p[1].equals("assignments")) {
            return assignments(method, p, in, router);
        }
        if (p.length == 2 && p[1].equals("mark-home-away") && method.equals("POST")) {
            JSONArray marks = in.getJSONArray("home_away_status");
            for (int i = 0; i < marks.length(); i++) {
                JSONObject device = find(devices, "id", marks.getJSONObject(i).getString("device_id"));
                if (device != null) {
                    device.put("is_home_away", marks.getJSONObject(i).getBoolean("status"));
                }
            }
            return ok();
        }
        JSONObject device = p.length >= 2 ? find(devices, "id", p[1]) : null;
        if (device == null) {
            return fail(404, 40404, "unknown device");
        }
        String op = method + (p.length > 2 ? " " + p[2] : "");
        switch (op) {
            case "PUT":
                for (String key : new String[]{"device_type", "device_nickname"}) {
                    if (in.has(key)) {
                        device.put(key, in.getString(key));
                    }
                }
                // a device is shown under the name the user gave it
                if (in.has("device_nickname")) {
                    device.put("display_name", in.getString("device_nickname"));
                }
                return ok();
            case "DELETE":
                remove(devices, device);
                return ok();
            case "PUT headless":
                device.put("is_headless", Integer.parseInt(in.getString("is_headless")));
                return ok();
            case "PUT blocked":
                device.put("is_blocked", Integer.parseInt(in.getString("is_blocked")));
                return ok();
            default:
                return null;
        }
    }

    private CloudStandIn.Reply assignments(String method, String[] p, JSONObject in, JSONObject router) throws JSONException {
        JSONArray assignments = router.getJSONArray("assignments");
        if (p.length == 2 && method.equals("GET")) {
            return ok(new JSONObject().put("assignments", assignments));
        }
        if (p.length == 2 && method.equals("PUT")) {
            JSONArray changes = in.getJSONArray("assignments");
            for (int i = 0; i < changes.length(); i++) {
                JSONObject change = changes.getJSONObject(i);
                JSONObject old = find(assignments, "device_id", change.getString("device_id"));
                if (old != null) {
                    remove(assignments, old);
                }
                assignments.put(change);
            }
            return ok();
        }
        if (p.length == 3 && method.equals("DELETE")) {
            JSONObject old = find(assignments, "device_id", p[2]);
            if (old != null) {
                remove(assignments, old);
            }
            return ok();
        }
        return null;
    }

    /** device-policy/v3/{device}[/time-control[/{rule}]] */
    private CloudStandIn.Reply devicePolicy(String method, String path, JSONObject in, JSONObject router) throws JSONException {
        String[] p = path.split("/");
        if (find(router.getJSONArray("devices"), "id", p[0]) == null) {
            return fail(404, 40404, "unknown device");
        }
        if (p.length == 1) {
            JSONObject policies = router.getJSONObject("device_policies");
            if (!policies.has(p[0])) {
                policies.put(p[0], new JSONObject(router.getJSONObject("account_policy").toString()));
            }
            return categories(method, policies.getJSONObject(p[0]), in);
        }
        return timeControls(method, p, 1, in, router, p[0]);
    }

    /** GET answers the categories; PUT sets the status of the categories sent. */
    private CloudStandIn.Reply categories(String method, JSONObject policy, JSONObject in) throws JSONException {
        if (method.equals("GET")) {
            return ok(policy);
        }
        if (!method.equals("PUT")) {
            return null;
        }
        JSONArray changes = in.getJSONArray("categories");
        for (int i = 0; i < changes.length(); i++) {
            JSONObject category = find(policy.getJSONArray("categories"), "id", changes.getJSONObject(i).getString("id"));
            if (category == null) {
                return fail(404, 40404, "unknown category");
            }
            category.put("status", changes.getJSONObject(i).getString("status"));
        }
        return ok();
    }

    /** .../time-control[/{rule}] of a device or member, p[at] being "time-control". */
    private CloudStandIn.Reply timeControls(String method, String[] p, int at, JSONObject in, JSONObject router, String owner)
            throws JSONException {
        if (p.length <= at || !p[at].equals("time-control")) {
            return null;
        }
        JSONObject all = router.getJSONObject("time_controls");
        if (!all.has(owner)) {
            all.put(owner, new JSONArray());
        }
        JSONArray rules = all.getJSONArray(owner);
        if (p.length == at + 1 && method.equals("GET")) {
            return ok(new JSONObject().put("rules", rules));
        }
        if (p.length == at + 1 && method.equals("POST")) {
            if (rules.length() >= router.getInt("max_time_controls")) {
                return fail(400, 40053, "time control limit reached");
            }
            JSONObject rule = new JSONObject(in.toString()).put("id", newId("T"));
            rules.put(rule);
            return ok(rule);
        }
        if (p.length == at + 2 && method.equals("DELETE")) {
            JSONObject rule = find(rules, "id", p[at + 1]);
            if (rule == null) {
                return fail(404, 40404, "unknown rule");
            }
            remove(rules, rule);
            return ok();
        }
        return null;
    }

    /** fingerprint/v3/{antivirus|mobile|upnp}/{device} */
    private CloudStandIn.Reply fingerprint(String method, String path, JSONObject in, JSONObject router) throws JSONException {
        String[] p = path.split("/");
        JSONObject device = p.length == 2 ? find(router.getJSONArray("devices"), "id", p[1]) : null;
        if (device == null) {
            return fail(404, 40404, "unknown device");
        }
        switch (method + " " + p[0]) {
            case "POST antivirus":
                device.put("has_av", 3).put("av_message", in.optString("av_message"));
                return ok();
            case "DELETE antivirus":
                device.put("has_av", 0).remove("av_message");
                return ok();
            case "POST mobile":
                device.put("display_name", in.optString("device_name")).put("os", in.optString("os"))
                        .put("device_type", in.optString("device_type"));
                return ok();
            case "POST upnp":
                device.put("upnp_uploaded", "1");
                return ok();
            default:
                return null;
        }
    }

    /** parental-control/v3/members..., parental-control/v3/paused... */
    private CloudStandIn.Reply parental(String method, String path, String query, JSONObject in, JSONObject router)
            throws JSONException {
        JSONArray members = router.getJSONArray("members");
        String[] p = path.split("/");
        if (p[0].equals("paused") && method.equals("PUT")) {
            boolean paused = in.getBoolean("is_network_paused");
            if (p.length == 1) {
                router.getJSONObject("meta").put("is_all_profile_paused", paused);
                for (int i = 0; i < members.length(); i++) {
                    members.getJSONObject(i).put("is_network_paused", paused);
                }
                return ok();
            }
            JSONObject member = find(members, "id", p[1]);
            if (member == null) {
                return fail(404, 40404, "unknown member");
            }
            member.put("is_network_paused", paused);
            return ok();
        }
        if (!p[0].equals("members")) {
            return null;
        }
        if (p.length == 1 && method.equals("GET")) {
            return ok(new JSONObject().put("meta", router.getJSONObject("meta")).put("members", members));
        }
        if (p.length == 1 && method.equals("POST")) {
            JSONArray added = new JSONArray();
            JSONArray asked = in.getJSONArray("members");
            if (members.length() + asked.length() > router.getInt("max_members")) {
                return fail(400, 40053, "profile limit reached");
            }
            for (int i = 0; i < asked.length(); i++) {
                JSONObject member = new JSONObject(asked.getJSONObject(i).toString()).put("id", newId("M"))
                        .put("role", "child").put("is_network_paused", false);
                members.put(member);
                router.getJSONObject("member_categories").put(member.getString("id"),
                        new JSONObject(router.getJSONObject("account_policy").toString()));
                added.put(member);
            }
            return ok(new JSONObject().put("members", added));
        }
        if (p[1].equals("url-management")) {
            return domains(method, p, query, in, router);
        }
        JSONObject member = find(members, "id", p[1]);
        if (member == null) {
            return fail(404, 40404, "unknown member");
        }
        if (p.length == 2 && method.equals("PUT")) {
            member.put("name", in.getString("name")).put("age", in.getInt("age"));
            return ok();
        }
        if (p.length == 2 && method.equals("DELETE")) {
            remove(members, member);
            JSONArray assignments = router.getJSONArray("assignments");
            for (int i = assignments.length() - 1; i >= 0; i--) {
                if (p[1].equals(assignments.getJSONObject(i).optString("member_id"))) {
                    assignments.remove(i);
                }
            }
            router.getJSONObject("time_controls").remove(p[1]);
            router.getJSONObject("domains").remove(p[1]);
            router.getJSONObject("member_categories").remove(p[1]);
            return ok();
        }
        if (p.length == 3 && p[2].equals("url-categories")) {
            JSONObject all = router.getJSONObject("member_categories");
            if (!all.has(p[1])) {
                all.put(p[1], new JSONObject(router.getJSONObject("account_policy").toString()));
            }
            return categories(method, all.getJSONObject(p[1]), in);
        }
        return timeControls(method, p, 2, in, router, p[1]);
    }

    /** members/url-management[/{member}[/{all|allowed|blocked}]], a single url as ?url= */
    private CloudStandIn.Reply domains(String method, String[] p, String query, JSONObject in, JSONObject router)
            throws JSONException {
        JSONObject all = router.getJSONObject("domains");
        if (p.length == 2 && method.equals("POST")) {
            JSONArray memberIds = in.getJSONArray("member_id");
            for (int i = 0; i < memberIds.length(); i++) {
                JSONArray list = domainList(all, memberIds.getString(i));
                JSONObject old = find(list, "url", in.getString("url"));
                if (old != null) {
                    remove(list, old);
                }
                list.put(new JSONObject().put("url", in.getString("url")).put("label", in.optString("label"))
                        .put("status", in.getString("status").toLowerCase()));
            }
            return ok();
        }
        if (p.length < 3) {
            return null;
        }
        JSONArray list = domainList(all, p[2]);
        if (p.length == 3 && method.equals("GET")) {
            return ok(new JSONObject().put("domains", list));
        }
        if (p.length == 3 && method.equals("DELETE")) {
            String url = param(query, "url");
            JSONObject domain = url != null ? find(list, "url", url) : null;
            if (domain == null) {
                return fail(404, 40404, "unknown url");
            }
            remove(list, domain);
            return ok();
        }
        if (p.length == 4 && method.equals("DELETE")) {
            for (int i = list.length() - 1; i >= 0; i--) {
                if (p[3].equals("all") || p[3].equals(list.getJSONObject(i).getString("status"))) {
                    list.remove(i);
                }
            }
            return ok();
        }
        return null;
    }

    private static JSONArray domainList(JSONObject all, String memberId) throws JSONException {
        if (!all.has(memberId)) {
            all.put(memberId, new JSONArray());
        }
        return all.getJSONArray(memberId);
    }

    /** messaging/v3/notifications[?start=&count=], /{id}, /status */
    private CloudStandIn.Reply notifications(String method, String path, String query, JSONObject in, JSONObject router)
            throws JSONException {
        JSONArray list = router.getJSONArray("notifications");
        String[] p = path.split("/");
        if (!p[0].equals("notifications")) {
            return null;
        }
        if (p.length == 1 && method.equals("GET")) {
            int start = param(query, "start") != null ? Integer.parseInt(param(query, "start")) : 0;
            int count = param(query, "count") != null ? Integer.parseInt(param(query, "count")) : list.length();
            JSONArray page = new JSONArray();
            for (int i = start; i < list.length() && i < start + count; i++) {
                page.put(list.get(i));
            }
            return ok(new JSONObject().put("notifications", page));
        }
        if (p.length == 2 && p[1].equals("status") && method.equals("PUT")) {
            JSONArray ids = in.getJSONArray("message_ids");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject n = find(list, "notification_id", ids.getString(i));
                if (n != null) {
                    n.put("status", in.getString("status"));
                }
            }
            return ok();
        }
        if (p.length == 2 && method.equals("DELETE")) {
            JSONObject n = find(list, "notification_id", p[1]);
            if (n == null) {
                return fail(404, 40404, "unknown notification");
            }
            remove(list, n);
            return ok();
        }
        return null;
    }

    /** A new notification from the router, newest first, as the router would report. */
    private void notify(String routerId, JSONObject router, int type, String message) throws JSONException {
        router.getJSONArray("notifications").put(0, new JSONObject().put("notification_id", newId("N"))
                .put("status", "UNSEEN").put("notification_time", CloudStandIn.now())
                .put("payload", new JSONObject().put("router_id", routerId).put("type", type)
                        .put("data", new JSONObject().put("message", message)).put("params", new JSONObject())));
    }

    /** router/v3/commands, router/v3/inbound-rules[/whitelist|/status] */
    private CloudStandIn.Reply routerRules(String method, String path, JSONObject in, String routerId, JSONObject router)
            throws JSONException {
        JSONObject rules = router.getJSONObject("inbound_rules");
        switch (method + " " + path) {
            case "POST commands":
                int opcode = in.getInt("opcode");
                if (opcode != 201 && opcode != 202) {
                    return fail(400, 40000, "unknown opcode");
                }
                // the router carries the command out and reports it
                router.getJSONObject("profile").put("shg_status", opcode == 201 ? "ON" : "OFF");
                notify(routerId, router, opcode == 201 ? 8 : 9,
                        opcode == 201 ? "Security services are on" : "Security services are off");
                return ok();
            case "GET inbound-rules":
                return ok(rules);
            case "PUT inbound-rules/whitelist":
                JSONObject rule = rules.optJSONObject(in.optString("rule"));
                if (rule == null || !rule.has("devices")) {
                    return fail(400, 40000, "unknown rule");
                }
                rule.put("devices", in.getJSONArray("devices"));
                return ok();
            case "PUT inbound-rules/status":
                JSONObject target = rules.optJSONObject(in.optString("rule"));
                if (target == null) {
                    return fail(400, 40000, "unknown rule");
                }
                target.put("status", in.getInt("status"));
                return ok();
            default:
                return null;
        }
    }

    /** voice/v3/{alexa|google-home}-tasks (GET, PUT), voice/v3/{...}-voice-commands */
    private CloudStandIn.Reply voice(String method, String path, JSONObject in, JSONObject router) throws JSONException {
        JSONObject voice = router.getJSONObject("voice");
        if (!voice.has(path)) {
            return null;
        }
        JSONArray items = voice.getJSONArray(path);
        if (method.equals("GET")) {
            return ok(new JSONObject().put(path.endsWith("-tasks") ? "tasks" : "voice_commands", items));
        }
        if (method.equals("PUT") && path.endsWith("-tasks")) {
            JSONArray changes = in.getJSONArray("tasks");
            for (int i = 0; i < changes.length(); i++) {
                JSONObject task = find(items, "id", changes.getJSONObject(i).getString("id"));
                if (task == null) {
                    return fail(404, 40404, "unknown task");
                }
                task.put("allowed", changes.getJSONObject(i).getBoolean("allowed"));
            }
            return ok();
        }
        return null;
    }

    /** gamification/v3/security-score, gamification/v3/cards[/{id}]: a card done raises the score. */
    private CloudStandIn.Reply gamification(String method, String path, JSONObject router) throws JSONException {
        JSONObject score = router.getJSONObject("score");
        JSONArray cards = router.getJSONArray("cards");
        String[] p = path.split("/");
        if (path.equals("security-score") && method.equals("GET")) {
            return ok(score);
        }
        if (path.equals("cards") && method.equals("GET")) {
            return ok(new JSONObject().put("cards", cards));
        }
        if (p.length == 2 && p[0].equals("cards") && method.equals("DELETE")) {
            JSONObject card = find(cards, "id", p[1]);
            if (card == null) {
                return fail(404, 40404, "unknown card");
            }
            remove(cards, card);
            score.put("current_score", Math.min(score.getInt("max_score"), score.getInt("current_score") + card.optInt("score")));
            return ok();
        }
        return null;
    }

    /**
     * vulnerability/v3/scans starts a scan of the router's devices, which takes scan_seconds;
     * scan-status tells its state, scan-report what the last completed scan found per device.
     */
    private CloudStandIn.Reply vulnerability(String method, String path, String routerId, JSONObject router) throws JSONException {
        JSONObject scan = router.optJSONObject("scan");
        if (path.equals("scans") && method.equals("POST")) {
            scan = new JSONObject().put("scan_id", newId("S")).put("state", "STARTED")
                    .put("ends", CloudStandIn.now() + router.getLong("scan_seconds"));
            router.put("scan", scan);
            advanceScan(routerId, router);
            return ok(new JSONObject().put("scan_id", scan.getString("scan_id")));
        }
        if (path.equals("scan-status") && method.equals("GET")) {
            if (scan == null) {
                return fail(404, 40404, "no scan");
            }
            return ok(new JSONObject().put("scan_id", scan.getString("scan_id")).put("state", scan.getString("state")));
        }
        if (path.equals("scan-report") && method.equals("GET")) {
            if (scan == null || !scan.getString("state").equals("COMPLETED")) {
                return fail(404, 40404, "no scan report");
            }
            return ok(new JSONObject().put("scan_id", scan.getString("scan_id")).put("devices", router.getJSONArray("scan_findings")));
        }
        return null;
    }

    /**
     * A scan whose time is up ends at the router's next request: the devices it finds vulnerable
     * (scan_findings) are marked, and its end is reported as a notification carrying its scan_id.
     */
    private void advanceScan(String routerId, JSONObject router) throws JSONException {
        JSONObject scan = router.optJSONObject("scan");
        if (scan == null || !scan.getString("state").equals("STARTED") || scan.getLong("ends") > CloudStandIn.now()) {
            return;
        }
        scan.put("state", "COMPLETED");
        JSONArray findings = router.getJSONArray("scan_findings");
        for (int i = 0; i < findings.length(); i++) {
            JSONObject device = find(router.getJSONArray("devices"), "id", findings.getJSONObject(i).getString("device_id"));
            if (device != null) {
                device.put("is_vulnerable", true);
            }
        }
        notify(routerId, router, 15, "The vulnerability scan is done");
        router.getJSONArray("notifications").getJSONObject(0).getJSONObject("payload").getJSONObject("params")
                .put("scan_id", scan.getString("scan_id"));
    }

    /** A new id: the prefix and a random part. */
    private static String newId(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.getJSONObject(i).optString(key))) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static void remove(JSONArray array, Object item) {
        for (int i = array.length() - 1; i >= 0; i--) {
            if (array.opt(i) == item) {
                array.remove(i);
            }
        }
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name)) {
                return URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static CloudStandIn.Reply ok() {
        return new CloudStandIn.Reply(200, "{}");
    }

    private static CloudStandIn.Reply ok(JSONObject body) {
        return new CloudStandIn.Reply(200, body.toString());
    }

    private static CloudStandIn.Reply fail(int status, int code, String message) throws JSONException {
        return new CloudStandIn.Reply(status, new JSONObject().put("code", code).put("message", message).toString());
    }
}
