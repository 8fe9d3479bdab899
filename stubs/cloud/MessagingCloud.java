// Stand-in for the messaging part of the client SDK's cloud (not reachable here): it hands out the
// push channel keys, keeps the push tokens each client registers, queues commands for a client
// (pending commands) with their notification payloads, and records the status a client reports for
// each command. Keys and timings are seeded from the "messaging" section of stubs/cloud/seed.json.
package cloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessagingCloud implements CloudStandIn.Part {

    private static final Pattern PENDING = Pattern.compile("Commands/Pending/Next/[^/]+/ClientId\\((.*)\\)");

    private final CloudStandIn cloud;
    private final JSONObject seed;
    /** client id -> channel name -> push token, as the client last registered them */
    public final Map<String, Map<String, String>> channels = new HashMap<>();
    /** client id -> the application its channels were registered for */
    private final Map<String, String> applications = new HashMap<>();
    /** client id -> commands queued for it and not yet acknowledged */
    private final Map<String, List<JSONObject>> pending = new HashMap<>();
    /** command unique id -> statuses the client reported, in order */
    public final Map<String, List<String>> statuses = new LinkedHashMap<>();
    /** payload id -> the notification it holds */
    private final Map<String, JSONObject> payloads = new HashMap<>();

    MessagingCloud(CloudStandIn cloud) throws JSONException {
        this.cloud = cloud;
        this.seed = cloud.seed.getJSONObject("messaging");
    }

    /** The messaging part of the given cloud. */
    public static MessagingCloud of(CloudStandIn cloud) {
        for (CloudStandIn.Part part : cloud.otherParts) {
            if (part instanceof MessagingCloud) {
                return (MessagingCloud) part;
            }
        }
        return null;
    }

    @Override
    public CloudStandIn.Reply route(String method, String service, String rest, String query, String body) throws JSONException {
        if (service.equals("messaging")) {
            if (method.equals("POST") && rest.equals("V2/GetChannelKeys")) {
                return channelKeys(new JSONObject(body));
            } else if (method.equals("POST") && rest.equals("updatechannelinfo")) {
                return updateChannelInfo(new JSONObject(body));
            } else if (method.equals("GET") && rest.startsWith("payloads/")) {
                return payload(rest.substring("payloads/".length()));
            }
        } else if (service.equals("command_tracker")) {
            Matcher m = PENDING.matcher(rest);
            if (method.equals("GET") && m.matches()) {
                return pendingCommands(m.group(1));
            } else if (method.equals("POST") && rest.equals("commands/updatecommandstatus")) {
                return updateCommandStatus(new JSONObject(body));
            }
        }
        return null;
    }

    /** The keys of each requested channel the cloud has keys for; an unknown client is refused. */
    private synchronized CloudStandIn.Reply channelKeys(JSONObject request) throws JSONException {
        if (cloud.nonceOf(request.optString("client_id")) == null) {
            return new CloudStandIn.Reply(400, CloudStandIn.error("EnrollmentMismatch", "client is not enrolled"));
        }
        JSONObject keys = seed.getJSONObject("channel_keys");
        JSONArray requested = request.optJSONArray("channels");
        JSONArray result = new JSONArray();
        for (int i = 0; requested != null && i < requested.length(); i++) {
            String name = requested.getJSONObject(i).getString("channel_name");
            if (keys.has(name)) {
                result.put(new JSONObject().put("c_nm", name).put("keys", keys.getJSONObject(name)));
            }
        }
        return new CloudStandIn.Reply(200, new JSONObject().put("ttl", String.valueOf(seed.getLong("channel_keys_ttl_seconds")))
                .put("ChannelKeys", result).toString());
    }

    private synchronized CloudStandIn.Reply updateChannelInfo(JSONObject request) throws JSONException {
        JSONObject channelRequest = request.getJSONObject("channel_request");
        String clientId = channelRequest.getString("client_id");
        if (cloud.nonceOf(clientId) == null) {
            return new CloudStandIn.Reply(400, CloudStandIn.error("EnrollmentMismatch", "client is not enrolled"));
        }
        Map<String, String> tokens = channels.get(clientId);
        if (tokens == null) {
            tokens = new HashMap<>();
            channels.put(clientId, tokens);
        }
        JSONObject given = request.getJSONObject("channels");
        for (java.util.Iterator<String> it = given.keys(); it.hasNext(); ) {
            String name = it.next();
            tokens.put(name, given.getString(name));
        }
        applications.put(clientId, channelRequest.optString("application_id"));
        return new CloudStandIn.Reply(200, "");
    }

    /** The commands still queued for the client; the next call is due after the seeded wait. */
    private synchronized CloudStandIn.Reply pendingCommands(String clientId) throws JSONException {
        JSONArray commands = new JSONArray();
        List<JSONObject> queued = pending.get(clientId);
        if (queued != null) {
            for (JSONObject command : queued) {
                commands.put(command);
            }
        }
        long next = CloudStandIn.now() + seed.getLong("next_call_seconds");
        return new CloudStandIn.Reply(200, new JSONObject().put("more_commands", "false")
                .put("pending_commands", commands).put("next_call_on", String.valueOf(next)).toString());
    }

    /** Records the status; from "3" (acknowledged) on, the command leaves the client's queue. */
    private synchronized CloudStandIn.Reply updateCommandStatus(JSONObject request) throws JSONException {
        String id = request.getString("command_unique_id");
        String status = request.getString("command_status");
        if (!status.matches("[0-9]+")) {
            return new CloudStandIn.Reply(400, CloudStandIn.error("InvalidRequest", "command_status " + status));
        }
        List<String> list = statuses.get(id);
        if (list == null) {
            list = new ArrayList<>();
            statuses.put(id, list);
        }
        list.add(status);
        List<JSONObject> queued = pending.get(request.optString("client_id"));
        if (queued != null && Integer.parseInt(status) >= 3) {
            for (int i = queued.size() - 1; i >= 0; i--) {
                if (queued.get(i).getString("command_unique_id").equals(id)) {
                    queued.remove(i);
                }
            }
        }
        return new CloudStandIn.Reply(200, "");
    }

    private synchronized CloudStandIn.Reply payload(String id) {
        JSONObject notification = payloads.get(id);
        return notification == null ? new CloudStandIn.Reply(404, "") : new CloudStandIn.Reply(200, notification.toString());
    }

    /**
     * Queues a notification for a client that registered a channel: the command carries the address
     * of its payload. Returns the command, the text a push to the client carries under "Message".
     */
    public synchronized String sendNotification(String clientId, JSONObject notification) throws JSONException {
        String id = UUID.randomUUID().toString();
        payloads.put(id, notification);
        JSONObject command = new JSONObject().put("command_unique_id", id)
                .put("command_type", seed.getString("event_id"))
                .put("application_id", applications.get(clientId))
                .put("command_string", cloud.baseUrl() + "messaging/payloads/" + id);
        List<JSONObject> queued = pending.get(clientId);
        if (queued == null) {
            queued = new ArrayList<>();
            pending.put(clientId, queued);
        }
        queued.add(command);
        return command.toString();
    }
}
