// Stand-in for the service's cloud, which can't be had here: a small HTTP server on loopback that
// answers the requests the client SDK makes (service discovery, basic enrollment, policy, custom
// policy) from state it keeps in memory, seeded from stubs/cloud/seed.json. Tests and the start
// command start it and point the app's entry addresses at it.
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CloudStandIn {

    public static final String SEED = "stubs/cloud/seed.json";

    private final HttpServer server;
    final JSONObject seed;
    /** client id -> its current nonce */
    private final Map<String, String> nonces = new HashMap<>();
    /** app id -> the policy the cloud holds for it */
    public final Map<String, JSONObject> policies = new HashMap<>();
    private final Map<String, String> customPolicies = new HashMap<>();
    /** "METHOD /path status" of every request answered, in order */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public long enrollmentTtlSeconds;
    public long discoveryTtlSeconds;
    /** The other parts of the cloud, asked in turn for a request the SDK's part doesn't answer. */
    final List<Part> otherParts = new ArrayList<>();
    /** The Authorization header of the request being answered. */
    String authorization;

    /** One part of the cloud: answers its own requests, null for the others. */
    interface Part {
        Reply route(String method, String service, String rest, String query, String body) throws JSONException;
    }

    private CloudStandIn() throws IOException, JSONException {
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
        discoveryTtlSeconds = seed.getJSONObject("discovery").getLong("ttl_seconds");
        enrollmentTtlSeconds = seed.getJSONObject("enrollment").getLong("ttl_seconds");
        JSONObject p = seed.getJSONObject("policies");
        for (String appId : keys(p)) {
            policies.put(appId, p.getJSONObject(appId));
        }
        JSONObject c = seed.getJSONObject("custom_policies");
        for (String key : keys(c)) {
            customPolicies.put(key, c.getString(key));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        // the other parts of the cloud, each in its own file
        otherParts.add(new AppCloud(this));
        otherParts.add(new MessagingCloud(this));
        otherParts.add(new AnalyticsCloud(this));

    }

    public static CloudStandIn start() throws IOException, JSONException {
        CloudStandIn cloud = new CloudStandIn();
        cloud.server.start();
        return cloud;
    }

    public void stop() {
        server.stop(0);
    }

    /** http://<loopback address>:<port>/ */
    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /** The address ServiceDiscoveryClient.discoveryUrl is set to. */
    public String discoveryUrl() {
        return baseUrl() + "applicationurls";
    }

    public synchronized String nonceOf(String clientId) {
        return nonces.get(clientId);
    }

    private static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
            list.add(it.next());
        }
        return list;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        String body = read(ex.getRequestBody());
        Reply reply;
        try {
            reply = route(ex, path, body);
        } catch (JSONException e) {
            reply = new Reply(400, error("InvalidRequest", e.getMessage()));
        }
        requests.add(ex.getRequestMethod() + " " + path + " " + reply.status);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        if (reply.status == 304 || out.length == 0) {
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            ex.getResponseHeaders().add("Content-Type", reply.contentType);
            ex.sendResponseHeaders(reply.status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private Reply route(HttpExchange ex, String path, String body) throws JSONException {
        String[] parts = path.substring(1).split("/", 2);
        String service = parts[0];
        String rest = parts.length > 1 ? parts[1] : "";
        String ifNoneMatch = ex.getRequestHeaders().getFirst("If-None-Match");
        switch (service) {
            case "applicationurls":
                return discovery(new JSONObject(body), ifNoneMatch);
            case "basic_enrollment":
                if (rest.equals("SyncClientId")) {
                    return syncClientId(new JSONObject(body));
                } else if (rest.equals("RegisterOffline")) {
                    return registerOffline(new JSONObject(body));
                }
                break;
            case "policy":
            case "policy_orchestration":
                if (rest.equals("Policy/GetConfig")) {
                    return policy(new JSONObject(body), ifNoneMatch);
                }
                break;
            case "custom_policy":
                if (rest.equals("Policy/GetCustomConfig")) {
                    return customPolicy(new JSONObject(body), ifNoneMatch);
                }
                break;
            default:
                break;
        }
        authorization = ex.getRequestHeaders().getFirst("Authorization");
        for (Part part : otherParts) {
            Reply reply = part.route(ex.getRequestMethod(), service, rest, ex.getRequestURI().getRawQuery(), body);
            if (reply != null) {
                return reply;
            }
        }
        return new Reply(404, "");
    }

    /** One entry per requested application, each service at base/<service name>/. */
    private synchronized Reply discovery(JSONObject request, String ifNoneMatch) throws JSONException {
        String appId = request.getJSONArray("app_list").getJSONObject(0).getString("application_id");
        JSONArray urls = new JSONArray();
        JSONArray services = seed.getJSONObject("discovery").getJSONArray("services");
        for (int i = 0; i < services.length(); i++) {
            urls.put(new JSONObject().put("service_name", services.getString(i))
                    .put("primary_url", baseUrl() + services.getString(i) + "/"));
        }
        String etag = "\"" + Integer.toHexString((appId + urls).hashCode()) + "\"";
        if (etag.equals(ifNoneMatch)) {
            return new Reply(304, "").header("ETag", etag).header("Cache-Control", "max-age=" + discoveryTtlSeconds);
        }
        JSONObject app = new JSONObject().put("application_id", appId)
                .put("ttl", String.valueOf(now() + discoveryTtlSeconds))
                .put("profile_status", "active")
                .put("urls", urls);
        return new Reply(200, new JSONArray().put(app).toString()).header("ETag", etag);
    }

    /**
     * A new device gets a client id; a known one moves to its next nonce when its history holds the
     * current one, and gets a new id when it doesn't. An id the cloud never issued is refused.
     */
    private synchronized Reply syncClientId(JSONObject request) throws JSONException {
        String clientId = request.optString("client_id");
        String next = request.getString("next_nonce");
        if (!clientId.isEmpty() && !nonces.containsKey(clientId)) {
            return new Reply(400, error("EnrollmentMismatch", "client id " + clientId + " is not enrolled"));
        }
        List<String> history = Arrays.asList(request.optString("prev_nonce").split(","));
        if (clientId.isEmpty() || !history.contains(nonces.get(clientId))) {
            clientId = UUID.randomUUID().toString();
        }
        nonces.put(clientId, next);
        return token(clientId, next);
    }

    /** Registers a client id generated offline, with the nonce it last used. */
    private synchronized Reply registerOffline(JSONObject request) throws JSONException {
        String clientId = request.getString("client_id");
        String next = request.getString("next_nonce");
        if (clientId.isEmpty() || next.isEmpty()) {
            return new Reply(400, error("InvalidRequest", "client id and nonce are required"));
        }
        nonces.put(clientId, next);
        return token(clientId, next);
    }

    private Reply token(String clientId, String nonce) throws JSONException {
        return new Reply(200, new JSONObject().put("client_id", clientId).put("nonce", nonce)
                .put("ttl", now() + enrollmentTtlSeconds).toString());
    }

    private synchronized Reply policy(JSONObject request, String ifNoneMatch) throws JSONException {
        JSONObject policy = policies.get(request.optString("app_id"));
        if (policy == null) {
            return new Reply(404, "");
        }
        String body = policy.toString();
        String etag = "\"" + Integer.toHexString(body.hashCode()) + "\"";
        if (etag.equals(ifNoneMatch)) {
            return new Reply(304, "").header("ETag", etag);
        }
        return new Reply(200, body).header("ETag", etag);
    }

    private synchronized Reply customPolicy(JSONObject request, String ifNoneMatch) throws JSONException {
        JSONObject info = request.optJSONObject("additional_info");
        String category = info != null ? info.optString("category") : "";
        String body = customPolicies.get(request.optString("app_id") + "/" + category);
        if (body == null) {
            return new Reply(404, "");
        }
        String etag = "\"" + Integer.toHexString(body.hashCode()) + "\"";
        long maxAge = seed.getJSONObject("discovery").getLong("ttl_seconds");
        if (etag.equals(ifNoneMatch)) {
            return new Reply(304, "").header("ETag", etag).header("Cache-Control", "max-age=" + maxAge);
        }
        return new Reply(200, body, "text/plain").header("ETag", etag).header("Cache-Control", "max-age=" + maxAge);
    }

    static String error(String code, String description) {
        return "{\"Error Code\":" + JSONObject.quote(code) + ",\"Error Description\":" + JSONObject.quote(description) + "}";
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    static class Reply {
        final int status;
        final String body;
        final String contentType;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String body) {
            this(status, body, "application/json");
        }

        Reply(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }
}
