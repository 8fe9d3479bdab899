/*
 * Loads and saves lists of web-filter categories for the account's default policy, a device or a
 * member, using the request helpers of RouterApiBase. Each public fetch or save first stores its
 * address in requestUrl, and the request reads it back through getUrl, so the address in use is
 * whichever call set it last. parseJson refills the shared categories list, and updateCategories
 * changes statuses in it after a save is accepted. Request bodies use the same
 * {"categories":[...]} shape that parseJson reads.
 */
package app.notification;

import com.android.volley.Request;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core2.SdkManager;
import app.error.ShpException;
import app.telemetry.AppLogger;
import app.telemetry.EventReporter;
import app.telemetry.ServiceUrls;

public class WebFilterPolicy extends RouterApiBase {

    /**
     * Per instance, so each device or profile keeps its own address.
     */
    public String requestUrl;
    /**
     * Shared by parseJson, getCategories and updateCategories, and empty until a response with a
     * categories array has been parsed.
     */
    public ArrayList<WebCategory> categories = new ArrayList();

    public WebFilterPolicy(String profileId) {
        this.profileId = profileId;
    }

    /**
     * Whichever fetch or save of this instance ran last decides the address.
     */
    @Override
    public String getUrl() {
        return requestUrl;
    }

    /**
     * Refills the list from {"categories":[{"id", "name", "status"}]}.
     */
    @Override
    public void parseJson(JSONObject json) throws JSONException {
        JSONArray array = json.optJSONArray("categories");
        if (array != null) {
            // The list is cleared only when the array is present, so a response without the key
            // keeps the earlier list, while an empty array empties it. An element that is not an
            // object throws after the clear, which leaves only the entries read before it.
            categories.clear();
            for (int i = 0; i < array.length(); i++) {
                categories.add(new WebCategory(array.getJSONObject(i)));
            }
        }
    }

    @Override
    public JSONObject toJson() {
        return toJson(categories);
    }

    /**
     * Returns the live list, not a copy, so a caller's changes affect what later saves update and
     * what fetch callbacks receive.
     */
    public ArrayList<WebCategory> getCategories() {
        return categories;
    }

    /**
     * The account's default categories, used for new devices.
     */
    public void fetchCategories(ListCallback callback) {
        requestUrl = ServiceUrls.accountPolicyUrl();
        fetchList(callback);
    }

    public void fetchCategories(String deviceId, ListCallback callback) {
        requestUrl = ServiceUrls.devicePolicyUrl(deviceId);
        fetchList(callback);
    }

    /**
     * The categories of a child profile.
     */
    public void fetchFromUrl(String memberId, Callback callback) {
        requestUrl = ServiceUrls.urlCategoriesUrl(memberId);
        fetch(callback);
    }

    public void saveCategories(String deviceId, List<WebCategory> list, Callback callback) {
        requestUrl = ServiceUrls.devicePolicyUrl(deviceId);
        updateCategories(list, true, callback);
    }

    public void editDefaultPolicies(List<WebCategory> list, Callback callback) {
        requestUrl = ServiceUrls.accountPolicyUrl();
        updateCategories(list, true, callback);
    }

    /**
     * Sends the given categories to the current address. With applyLocally, the loaded categories
     * with the same ids take the sent statuses once the server accepts.
     */
    public void updateCategories(final List<WebCategory> list, final boolean applyLocally, final Callback callback) {
        // getUrl is read here, so this uses the address set by the last fetch or save; if none has
        // run yet, it is null.
        sendRequest(Request.Method.PUT, getUrl(), toJson(list), new Callback() {
            @Override
            public void onSuccess() {
                if (applyLocally) {
                    // Every loaded entry with a matching id takes the sent status, and ids that
                    // were never loaded are ignored. If the list holds the same id twice, the last
                    // one wins. Example: loaded a:on, b:off, sent b:on gives a:on, b:on.
                    for (WebCategory changed : list) {
                        for (WebCategory category : categories) {
                            if (category.getId().equals(changed.getId())) {
                                category.setStatus(changed.getStatus());
                            }
                        }
                    }
                }
                notifySuccess(callback);
            }

            @Override
            public void onError(ShpException e) {
                reportError(callback, e);
            }
        });
    }

    /**
     * The list is handed over before success is reported.
     */
    private void fetchList(final ListCallback callback) {
        fetch(new Callback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onCategoriesLoaded(categories);
                }
                notifySuccess(callback);
            }

            @Override
            public void onError(ShpException e) {
                reportError(callback, e);
            }
        });
    }

    /**
     * An empty list gives {"categories":[]}, and each entry is converted by WebCategory.toJson.
     */
    private JSONObject toJson(List<WebCategory> list) {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        for (WebCategory category : list) {
            array.put(category.toJson());
        }
        try {
            json.put("categories", array);
        } catch (JSONException e) {
            AppLogger.logException(e);
        }
        return json;
    }
}
