/*
 * Loads a router's security score figures through the inherited fetch and stores them in
 * parseJson.
 */
package app.notification;

import org.json.JSONObject;

import app.telemetry.ServiceUrls;

public class SecurityScore extends RouterApiBase {
    public int currentScore;
    public int medium;
    public int maxScore;
    public int low;

    public SecurityScore(Router router) {
        super();
        // -2 is the score before any parse. load sets it back to -2 and zeroes the other fields
        // before each fetch, while a failed connection check leaves the old values untouched.
        currentScore = -2;
        profileId = router.routerId;
    }

    @Override
    public String getUrl() {
        return ServiceUrls.securityScoreUrl;
    }

    public void parseJson(JSONObject data) {
        // Keys missing from the response read as 0.
        currentScore = data.optInt("current_score");
        medium = data.optInt("medium");
        maxScore = data.optInt("max_score");
        low = data.optInt("low");
    }

    public JSONObject toJson() {
        return new JSONObject();
    }

    public void load(Callback callback) {
        if (!checkConnection(callback)) return;
        currentScore = -2;
        medium = 0;
        maxScore = 0;
        low = 0;
        super.fetch(callback);
    }

    public int getCurrentScore() {
        return currentScore;
    }

    public int getLow() {
        return low;
    }

    public int getMaxScore() {
        return maxScore;
    }

    public int getMedium() {
        return medium;
    }


}
