// Stand-in for the analytics part of the client SDK's cloud (not reachable here): it takes the event
// batches clients post (PostAnalyticsData) and the context data they sync (SyncContext), and keeps
// them, in order, for whoever reads the cloud. The analytics policies (which events are uploaded,
// where to, size limit) are seeded from the "analytics" section of stubs/cloud/seed.json; the
// encrypted analytics configuration is a custom policy of the "custom_policies" section.
package cloud;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AnalyticsCloud implements CloudStandIn.Part {

    /** One request body the cloud received, with the service it was posted to. */
    public static class Received {
        public final String service;
        public final String body;

        Received(String service, String body) {
            this.service = service;
            this.body = body;
        }
    }

    /** Event batches posted to PostAnalyticsData, in order. */
    public final List<Received> uploads = Collections.synchronizedList(new ArrayList<Received>());
    /** Context data posted to SyncContext, in order. */
    public final List<JSONObject> contexts = Collections.synchronizedList(new ArrayList<JSONObject>());

    AnalyticsCloud(CloudStandIn cloud) throws JSONException {
        JSONObject policies = cloud.seed.getJSONObject("analytics").getJSONObject("policies");
        for (Iterator<String> it = policies.keys(); it.hasNext(); ) {
            String appId = it.next();
            cloud.policies.put(appId, policies.getJSONObject(appId));
        }
    }

    /** The analytics part of the given cloud. */
    public static AnalyticsCloud of(CloudStandIn cloud) {
        for (CloudStandIn.Part part : cloud.otherParts) {
            if (part instanceof AnalyticsCloud) {
                return (AnalyticsCloud) part;
            }
        }
        throw new IllegalStateException("no analytics part");
    }

    @Override
    public CloudStandIn.Reply route(String method, String service, String rest, String query, String body) throws JSONException {
        if (!method.equals("POST")) {
            return null;
        }
        if ((service.equals("data_analytics") || service.equals("data_analytics_flume")) && rest.equals("PostAnalyticsData")) {
            if (body.isEmpty()) {
                return new CloudStandIn.Reply(400, CloudStandIn.error("InvalidRequest", "no events"));
            }
            uploads.add(new Received(service, body));
            return new CloudStandIn.Reply(200, "");
        } else if (service.equals("context_enrollment") && rest.equals("SyncContext")) {
            contexts.add(new JSONObject(body));
            return new CloudStandIn.Reply(200, "{}");
        }
        return null;
    }

    /** The bodies of all uploads, joined by new lines. */
    public String uploadedText() {
        StringBuilder text = new StringBuilder();
        synchronized (uploads) {
            for (Received r : uploads) {
                text.append(r.body).append('\n');
            }
        }
        return text.toString();
    }
}
