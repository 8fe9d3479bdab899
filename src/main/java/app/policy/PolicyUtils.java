/*
 * Policy helpers: one resolves an app's policy expiry in milliseconds through a policy client,
 * falling back to a default policy, and the other parses a comma-separated list of name|number
 * pairs into a concurrent map.
 */
package app.policy;

import android.content.Context;

import app.constants.CacheMode;
import app.core.BasePolicyClient;
import app.logging.Logger;

import java.util.concurrent.ConcurrentHashMap;

public class PolicyUtils {
    public static final String UTILS_TAG = "j";

    public PolicyUtils() {
    }

    /**
     * Builds a new client on each call, linked to the given parent, and requests the policy with
     * cacheThenDefault; if that yields no response or no Policy, a default policy for the app
     * supplies the expiry.
     */
    public static long getExpiry(Context context,String appID,BasePolicyClient basePolicyClient) {
        CspPolicyClient pc = new CspPolicyClient(context, true , true);
        pc.setParent(basePolicyClient);
        PolicyResponse dpr = pc.getPolicy(appID, CacheMode.cacheThenDefault );
        Policy clientProperties = dpr!=null?dpr.getPolicy():null;

        if(clientProperties == null) {
            PolicyDefaults defaultPolicy = new PolicyDefaults();
            clientProperties = defaultPolicy.createDefaultPolicy(appID);
        }
        return clientProperties.getSettings().getExpiryMillis();
    }

    public static ConcurrentHashMap<String,Integer> parseAppMap(String existingApps){
        ConcurrentHashMap<String,Integer> map = new ConcurrentHashMap<>();

        if(existingApps==null || existingApps.isEmpty()) {
            return map;
        }

        // For "a|1,b|x,c,d|2|3" the result is {a=1, b=0}: b's bad number is logged and stored as
        // 0, c and d do not split into exactly two parts and are skipped, and a repeated key keeps
        // its last value.
        String[] elements = existingApps.split(",");

        for (String element : elements) {
            // The pipe is escaped because split takes a regular expression.
            String[] individualValues = element.split("\\|");
            if(individualValues.length == 2) {
                String key = individualValues[0];
                Integer val = 0;

                try {
                    val = Integer.valueOf(individualValues[1]);
                } catch (NumberFormatException e) {
                    Logger.error(UTILS_TAG, "Number format exception in parsePolicyElementForAppAndFillMap :" + e.getMessage());
                }
                map.put(key, val);
            }
        }
        return map;
    }
}
