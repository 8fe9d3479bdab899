/*
 * Parses an enrollment JSON string into a flat map of strings and moves its "user_info" entry into
 * a separate UserInfo, parsed the same way. The getters return new empty objects instead of null.
 */
package csp.enrollment2;

import app.logging.Logger;
import app.json.reader.JsonReader;

import java.util.HashMap;

public class EnrollmentDataSerializer {

    public UserInfo userInfo;
    public HashMap<String, String> values;

    public EnrollmentDataSerializer() {
        this.values = new HashMap<String, String>();
    }


    public UserInfo getUserInfo() {
        return userInfo == null ? new UserInfo() : userInfo;
    }

    /**
     * Replaces values and userInfo on every call; on failure it returns false, and values may
     * already hold the newly parsed map.
     */
    public boolean load(String jsonStr) {
        JsonReader reader = new JsonReader();
        try {
            reader.loadJson(jsonStr, false);
            values = reader.getLowerCaseStrings();
            userInfo = new UserInfo();
            String info = values.get("user_info");
            if (info != null && !info.isEmpty()) {
                // Removed so the nested JSON appears only in userInfo and not as a raw string in
                // values.
                values.remove("user_info");
                JsonReader userData = new JsonReader();
                userData.loadJson(info, false);
                userInfo.setInfo(userData.getLowerCaseStrings());
            }
        } catch (Exception e) {
            Logger.error("CspEnrollmentDataSerializer", "Exception in load :" + e.getMessage());
            return false;
        }
        return true;
    }

    public HashMap<String, String> getValues() {
        return values == null ? new HashMap<String, String>() : values;
    }
}
