/*
 * Fetches the antivirus download link and its active flag for one router profile. fetchInfo first
 * checks the connection and the router's AV fingerprinting subscription, and only then runs the
 * inherited fetch against the URL from getUrl. parseJson fills the two public fields from a
 * response object.
 */
package app.notification;

import app.error.ShpException;
import app.telemetry.AppLogger;
import app.telemetry.ServiceUrls;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadInfo extends RouterApiBase {
    public String downloadUrl;
    public boolean active;

    public DownloadInfo(Router router) {
        profileId = router.profileId;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        this.downloadUrl = json.getString("url");
        StringBuilder sb = new StringBuilder();
        sb.append("downloadurl");
        sb.append(this.downloadUrl);
        AppLogger.logError(sb.toString());
        this.active = json.getBoolean("is_active");
        StringBuilder sb2 = new StringBuilder();
        sb2.append("is_active");
        sb2.append(this.active);
        AppLogger.logError(sb2.toString());
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    @Override
    public String getUrl() {
        return ServiceUrls.getAvDownloadUrl();
    }

    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    public boolean isActive() {
        return this.active;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SHPMLSInfo{downloadurl='");
        sb.append(this.downloadUrl);
        sb.append('\'');
        sb.append(", status=");
        sb.append(this.active);
        sb.append('}');
        return sb.toString();
    }

    public void fetchInfo(Callback callback) {
        if (checkConnection(callback)) {

                // Without the AV fingerprinting subscription, the callback gets a NOT_SUBSCRIBED
                // error and no request is sent.
                if (!RouterManager.getInstance().findRouter(this.profileId).getSubscription().isAvFingerprinting()) {
                    reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
                    return;
                }

            fetch(callback);
        }
    }
}
