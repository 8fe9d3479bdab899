package app.notification;

import com.android.volley.Request;
import android.util.Patterns;

import app.core2.SdkManager;
import app.error.ShpException;
import app.telemetry.AppLogger;
import app.telemetry.EventReporter;
import app.telemetry.ServiceUrls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an individual user profile (parent or child) within an account, providing
 * parental-control management: age, filter policy, domain rules, scheduling, and network pause controls.
 *
 * Used to manage and configure per-profile access settings.
 */
public class ChildProfile extends RouterApiBase {
    public Subscription subscription;
    public String profileId2;
    public String profileName;
    public int age;
    public String data;
    public boolean isParent;
    public boolean isNetworkPaused;
    public ScheduleList webTimes = new ScheduleList();
    public WebFilterPolicy categories;
    public WebFilterManager domains;

    /**
     * Constructs the object.
     */
    public ChildProfile(String profileId) {
        // The router lookup and the schedule list below are both keyed by this ID, so it is set
        // first.
        this.profileId = profileId;
        webTimes = new ScheduleList(profileId);
        // Every guarded operation reads this subscription, so the router for profileId must
        // already be known to RouterManager when the profile is created.
        subscription = RouterManager.getInstance().findRouter(profileId).getSubscription();

    }

    /**
     * Static bridge so anonymous callbacks can reach the schedule list of the enclosing profile.
     */
    public static ScheduleList getWebTimes(ChildProfile profile) {
        return profile.webTimes;
    }

    public static String joinCategoryNames(ChildProfile profile, WebCategory.AccessStatus status) {
        return profile.joinCategoryNames(status);
    }

    /**
     * Joins the names of the categories that have the given status, each followed by "|".
     */
    public final String joinCategoryNames(WebCategory.AccessStatus status) {
        // Every name gets a trailing separator, e.g. "Games" and "News" give "Games|News|"; no
        // match gives "".
        String names = "";
        for (WebCategory category : getCategories()) {
            if (category.getStatus() == status) {
                names = names + category.getName() + "|";
            }
        }
        return names;
    }

    /**
     * Returns the profile's web time schedules.
     *
     * @return The list of AccessSchedule rules.
     */
    public List<AccessSchedule> getWebTimeList() {
        return webTimes.getRules();
    }

    /**
     * Method to set the web time schedules that are allowed.
     *
     * @param from The moment in which web browsing starts to be allowed on the device that's sharing
     *             with the current profile.
     * @param to   The moment in which web browsing is no longer allowed.
     * @param days A set of values from AccessSchedule.Weekday representing the allowed days.
     */
    public void addWebTime(int from, final int to, ArrayList<AccessSchedule.Weekday> days, Callback callback) {

        // Each remote operation first needs a connection and then a parental-control subscription;
        // on either failure the callback gets the error and nothing is sent.
        if (!checkConnection(callback)) return;
        if (!subscription.isParentalControl()) {
            reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        // An empty or reversed window is rejected, e.g. from 8 and to 8 fails, while from 8 and to
        // 9 is accepted.
        if (from >= to) {
            reportError(callback, new ShpException(40031, "INVALID_TIME"));
            return;
        }

        Map<String,String> mapEventData = new HashMap<>();
        mapEventData.put("profileId", profileId2);

        // Days are lowercased and each is followed by "|", e.g. MONDAY and FRIDAY give
        // "monday|friday|"; an empty list gives "".
        String daysEventData = "";
        for (AccessSchedule.Weekday day : days) {
            daysEventData += day.toString().toLowerCase(Locale.ROOT) + "|";
        }
        final AccessSchedule schedule = new AccessSchedule(from, to, days, profileId);
        // Copied into an effectively final local so the anonymous callback can capture it.
        final String finalDaysEventData = daysEventData;
        schedule.createForProfile(profileId2, new Callback() {

            @Override
            public void onSuccess() {
                //Add the rule to the local list.
                getWebTimes(ChildProfile.this).addRule(schedule);
                notifySuccess(callback);
                EventReporter.sendTracker(
                        SdkManager.getContext(),
                        "parental_control_add_web_time",
                        "SDK",
                        "Parental Control",
                        "Parental control - Add web time",
                        new String[]{
                                "success",
                                String.valueOf(from),
                                String.valueOf(to),
                                finalDaysEventData,
                        },null,
                        null,
                        profileId,
                        mapEventData);
            }

            @Override
            public void onError(ShpException e) {
                reportError(callback, e);
                EventReporter.sendTracker(
                        SdkManager.getContext(),
                        "parental_control_add_web_time",
                        "SDK",
                        "Parental Control",
                        "Parental control - Add web time",
                        new String[]{
                                "failure",
                                String.valueOf(from),
                                String.valueOf(to),
                                finalDaysEventData,
                        },null,
                        null,
                        profileId,
                        mapEventData);

            }
        });

    }

    /**
     * Removes an existing Schedule from the profile.
     *
     * @param target A valid Schedule object to remove.
     */
    public void removeWebTime(final AccessSchedule target, Callback callback) {

        if (!checkConnection(callback)) return;
        if (!subscription.isParentalControl()) {
            reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        // The target must be an element of the local list; anything else is rejected before any
        // request.
        if (!webTimes.getRules().contains(target)) {
            reportError(callback, new ShpException(10002, "INVALID_PARAM"));
            return;
        }

        Map<String, String> mapEventData = new HashMap<>();
        mapEventData.put("profileId", getProfileId());

        String daysEventData = "";
        for (AccessSchedule.Weekday day : target.getDays()) {
            daysEventData += day.toString().toLowerCase(Locale.ROOT) + "|";
        }
        final String finalDaysEventData = daysEventData;

        // Matches by ID ignoring case, and only the first match is deleted because of the break
        // below.
        for (final AccessSchedule schedule : webTimes.getRules()) {

            if (target.getId().equalsIgnoreCase(schedule.getId())) {

                schedule.deleteForProfile(target.getId(), profileId2, new Callback() {

                    @Override
                    public void onSuccess() {
                        // The local copy is removed only on success, so on failure the rule stays
                        // listed.
                        getWebTimes(ChildProfile.this).getRules().remove(schedule);
                        notifySuccess(callback);
                        EventReporter.sendTracker(
                                SdkManager.getContext(),
                                "parental_control_remove_web_time",
                                "SDK",
                                "Parental Control",
                                "Parental control - Remove web time",
                                new String[]{
                                        "success",
                                        String.valueOf(target.getStartTime()),
                                        String.valueOf(target.getEndTime()),
                                        finalDaysEventData
                                },null,
                                null,
                                profileId,
                                mapEventData);
                    }

                    @Override
                    public void onError(ShpException e) {
                        reportError(callback, e);
                        EventReporter.sendTracker(
                                SdkManager.getContext(),
                                "parental_control_remove_web_time",
                                "SDK",
                                "Parental Control",
                                "Parental control - Remove web time",
                                new String[]{
                                        "failure",
                                        String.valueOf(target.getStartTime()),
                                        String.valueOf(target.getEndTime()),
                                        finalDaysEventData
                                },null,
                                null,
                                profileId,
                                mapEventData);

                    }
                });
                break;
            }
        }

    }

    /**
     * Deletes the domains of this profile that match the given filter type.
     *
     * @param filterType "allowed", "blocked" or "all".
     */
    public final void clearDomains(String filterType, Callback callback) {

        // Created on demand so clearing works even when domains were never loaded; this method
        // does no connection or subscription check itself, which its public callers do.
        if (domains == null) {
            domains = new WebFilterManager(profileId);
        }

        Map<String,String> mapEventData = new HashMap<>();
        mapEventData.put("profileId", getProfileId());

        // URLs are collected before the request, so the event lists the domains as they stood when
        // the delete was asked for, each followed by "|".
        String allDomainEventData = "";
        for(DomainRule domainRule: getDomains()){
            allDomainEventData += domainRule.getUrl()+"|";
        }
        final String finalAllDomainEventData = allDomainEventData;

        // filterType is passed through unchanged; the callers use "all", "allowed" or "blocked".
        domains.removeDomainsByStatus(profileId2, filterType, new Callback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
                EventReporter.sendTracker(
                        SdkManager.getContext(),
                        "parental_control_delete_all_domains",
                        "SDK",
                        "Parental Control",
                        "Parental control - Delete all domains",
                        new String[]{
                                "success",
                                finalAllDomainEventData
                        },null,
                        null,
                        profileId,
                        mapEventData);
            }

            @Override
            public void onError(ShpException e) {
                callback.onError(e);
                EventReporter.sendTracker(
                        SdkManager.getContext(),
                        "parental_control_delete_all_domains",
                        "SDK",
                        "Parental Control",
                        "Parental control - Delete all domains",
                        new String[]{
                                "failure",
                                finalAllDomainEventData
                        },null,
                        null,
                        profileId,
                        mapEventData);
            }
        });
    }

    /**
     * This method returns the user's list of domains. Each entry in the domain carries information
     * whether it's allowed or denied.
     *
     * @return A collection of DomainRule objects.
     */
    public List<DomainRule> getDomains() {
        // Never returns null; before initDomains runs this is a fresh empty list, so changes to it
        // are not kept.
        return domains == null ? new ArrayList<>() : domains.getDomainList();
    }

    /**
     * Adds a filter domain for this profile. The entry carries a URL, an allowed or
     * disallowed value, and a label used to link the domain with a friendly name.
     *
     * @param label  Any string used as an alias for the URL.
     * @param url    A website domain.
     * @param allow  True if it is an allowed domain, otherwise false.
     */
    public void addDomain(final String label, final String url, final boolean allow, Callback callback) {

        if (!checkConnection(callback)) return;
        if (!subscription.isParentalControl()) {
            reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        //Ensure the URL is valid.
        if (!isValidUrl(url)) {
            reportError(callback, new ShpException(10010));
            return;
        }

        //Build the object.
        DomainRule rule = new DomainRule();
        rule.setUrl(url);
        rule.setLabel(label);
        rule.setAllowed(allow);

        // Created on demand so a domain can be added before the list was loaded.
        if (domains == null) {
            domains = new WebFilterManager(profileId);
        }

        Map<String,String> mapEventData = new HashMap<>();
        mapEventData.put("profileId",getProfileId());

        domains.addDomain(profileId2, rule, new Callback() {

            @Override
            public void onSuccess() {
                callback.onSuccess();
                EventReporter.sendTracker(
                        SdkManager.getContext(),
                        "parental_control_add_domain",
                        "SDK",
                        "Parental Control",
                        "Parental control - Add domain",
                        new String[]{
                                "success",
                                label,
                                url,
                                allow ? "Allowed" : "Blocked"
                        },null,
                        null,
                        profileId,
                        mapEventData);

            }

            @Override
            public void onError(ShpException e) {
                callback.onError(e);
                EventReporter.sendTracker(
                        SdkManager.getContext(),
                        "parental_control_add_domain",
                        "SDK",
                        "Parental Control",
                        "Parental control - Add domain",
                        new String[]{
                                "failure",
                                label,
                                url,
                                allow ? "Allowed" : "Blocked"
                        },null,
                        null,
                        profileId,
                        mapEventData);

            }
        });

    }

    /**
     * Deletes a domain from the user's filter.
     *
     * @param domain A DomainRule of this profile.
     */
    public void deleteDomain(final DomainRule domain, final Callback callback) {

        if (!checkConnection(callback)) return;
        if (!subscription.isParentalControl()) {
            reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }
        // Only a rule held by the loaded list can be deleted; unloaded domains count as an invalid
        // parameter.
        if (domains == null || !domains.getDomainList().contains(domain)) {
            reportError(callback, new ShpException(10002, "INVALID_PARAM"));
            return;
        }

        Map<String,String> mapEventData = new HashMap<>();
        mapEventData.put("profileId",getProfileId());

        // The server removes the entry by URL, not by label.
        domains.removeDomain(profileId2, domain.getUrl(), new Callback() {

            @Override
            public void onSuccess() {
                callback.onSuccess();
                EventReporter.sendTracker(
                        SdkManager.getContext(),
                        "parental_control_delete_domain",
                        "SDK",
                        "Parental Control",
                        "Parental control - Delete domain",
                        new String[]{
                                "success",
                                domain.getLabel(),
                                domain.getUrl()
                        },null,
                        null,
                        profileId,
                        mapEventData);

            }

            @Override
            public void onError(ShpException e) {
                callback.onError(e);
                EventReporter.sendTracker(
                        SdkManager.getContext(),
                        "parental_control_delete_domain",
                        "SDK",
                        "Parental Control",
                        "Parental control - Delete domain",
                        new String[]{
                                "failure",
                                domain.getLabel(),
                                domain.getUrl()
                        },null,
                        null,
                        profileId,
                        mapEventData);


            }
        });

    }

    /**
     * Deletes the complete list of domains for this group.
     */
    public void clearAllDomains(Callback callback) {

        if (!checkConnection(callback)) return;
        if (!subscription.isParentalControl()) {
            reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        clearDomains("all", callback);
    }

    /**
     * Deletes all domains of this profile that have the given status.
     *
     * @param mode DomainRule.DomainStatus.ALLOWED or DomainRule.DomainStatus.BLOCKED
     */
    public void setFilterMode(DomainRule.DomainStatus mode, Callback callback) {

        if (!checkConnection(callback)) return;
        if (!subscription.isParentalControl()) {
            reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        String filterMode = null;

        if( mode.equals(DomainRule.DomainStatus.ALLOWED))
        {
            filterMode = "allowed";
        }
        else if (mode.equals(DomainRule.DomainStatus.BLOCKED))
        {
            filterMode = "blocked";
        }

        clearDomains(filterMode, callback);
    }

    /**
     * Method to change the access policy of a domain.
     *
     * @param targetDomain The target DomainRule.
     * @param newStatus    A Domain constant representing the new status.
     */
    public void editDomainAccess(final DomainRule targetDomain, DomainRule.DomainStatus newStatus, final Callback callback) {

        if (!checkConnection(callback)) return;
        if (!subscription.isParentalControl()) {
            reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }
        // Same membership rule as deleteDomain: the rule must come from the loaded list.
        if (domains == null || !domains.getDomainList().contains(targetDomain)) {
            reportError(callback, new ShpException(10002, "INVALID_PARAM"));
            return;
        }

        // The new status is set on the shared object before the request; the previous one is
        // passed along with it.
        DomainRule.DomainStatus oldStatus = targetDomain.getStatus();
        targetDomain.setStatus(newStatus);

        Map<String,String> mapEventData = new HashMap<>();
        mapEventData.put("profileId",getProfileId());

        // On failure the status is not restored here, so the event reports the status that was
        // asked for.
        domains.setDomainStatus(profileId2, targetDomain, oldStatus, new Callback() {

            @Override
            public void onSuccess() {
                callback.onSuccess();
                EventReporter.sendTracker(
                        SdkManager.getContext(),
                        "parental_control_edit_domain_access_for_profile",
                        "SDK",
                        "Parental Control",
                        "Parental Control - Edit domain access for profile",
                        new String[]{
                                "success",
                                targetDomain.getLabel(),
                                targetDomain.getUrl(),
                                targetDomain.getStatus()== DomainRule.DomainStatus.ALLOWED? "Allowed" : "Blocked"
                        },null,
                        null,
                        profileId,
                        mapEventData);

            }

            @Override
            public void onError(ShpException e) {
                callback.onError(e);
                EventReporter.sendTracker(
                        SdkManager.getContext(),
                        "parental_control_edit_domain_access_for_profile",
                        "SDK",
                        "Parental Control",
                        "Parental Control - Edit domain access for profile",
                        new String[]{
                                "failure",
                                targetDomain.getLabel(),
                                targetDomain.getUrl(),
                                targetDomain.getStatus()== DomainRule.DomainStatus.ALLOWED? "Allowed" : "Blocked"
                        },null,
                        null,
                        profileId,
                        mapEventData);

            }

        });

    }

    /**
     * Returns the web categories configured for this profile.
     *
     * @return The list of categories, or an empty list if they haven't been loaded.
     */
    public List<WebCategory> getCategories() {
        // Empty and not stored until initCategories runs.
        return categories == null ? new ArrayList<>() : categories.getCategories();
    }

    /**
     * Configures the initial categories for this group.
     */
    public void initCategories(Callback callback) {

        if (!checkConnection(callback)) return;
        if (!subscription.isParentalControl()) {
            reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        // The field is replaced before the fetch, so earlier categories are no longer reachable
        // through it, even when the fetch fails.
        categories = new WebFilterPolicy(profileId);
        categories.fetchFromUrl(profileId2, new Callback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(ShpException e) {
                callback.onError(e);
            }

        });
    }

    /**
     * Updates the categories of this profile. The categories must have been loaded first.
     *
     * @param categoryList The categories to store.
     */
    public void editCategories(List<WebCategory> categoryList, Callback callback) {

        if (!checkConnection(callback)) return;
        if (!subscription.isParentalControl()) {
            reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        // Categories must be loaded by initCategories first; otherwise this fails with 10009 and
        // nothing is sent.
        if (categories == null) {
            reportError(callback, new ShpException(10009));
            return;
        }

        Map<String,String> mapEventData = new HashMap<>();
        mapEventData.put("profileId", profileId2);

        categories.updateCategories(categoryList, true, new Callback() {
            @Override
            public void onSuccess() {
                notifySuccess(callback);
                EventReporter.sendTracker(
                        SdkManager.getContext(),
                        "parental_control_edit_categories_for_profile",
                        "SDK",
                        "Parental Control",
                        "Parental Control - Edit categories for profile",
                        new String[]{
                                "success",
                                joinCategoryNames(ChildProfile.this, WebCategory.AccessStatus.ALLOWED),
                                joinCategoryNames(ChildProfile.this, WebCategory.AccessStatus.DENIED)
                        },null,
                        null,
                        profileId,
                        mapEventData);
            }

            @Override
            public void onError(ShpException e) {
                reportError(callback, e);
                EventReporter.sendTracker(
                        SdkManager.getContext(),
                        "parental_control_edit_categories_for_profile",
                        "SDK",
                        "Parental Control",
                        "Parental Control - Edit categories for profile",
                        new String[]{
                                "failure",
                                joinCategoryNames(ChildProfile.this, WebCategory.AccessStatus.ALLOWED),
                                joinCategoryNames(ChildProfile.this, WebCategory.AccessStatus.DENIED)
                        },null,
                        null,
                        profileId,
                        mapEventData);
            }
        });
    }

    /**
     * Retrieves the current name of the profile.
     *
     * @return The current name of the profile.
     */
    public String getName() {
        return profileName;
    }

    /**
     * Returns the current age setting for this profile.
     *
     * @return Age in years.
     */
    public int getAge() {
        return age;
    }

    /**
     * Method to set the age of the profile locally.
     *
     * @param age The current age in years of the user.
     */
    public void setAge(int age) {
        this.age = age;
    }

    /**
     * Changes the name of the profile.
     *
     * @param name The new name of the profile.
     */
    public void setName(String name) {
        this.profileName = name;
    }

    /**
     * Returns whether this profile has the parent role.
     *
     * @return True if the profile is a parent, otherwise false.
     */
    public boolean isParent() {
        return isParent;
    }

    /**
     * Local flag only; it changes through parseJson or setNetworkPaused, not through
     * toggleNetworkPause.
     */
    public boolean isNetworkPausedState() {
        return isNetworkPaused;
    }

    /**
     * Sets the local flag without sending anything to the server.
     */
    public void setNetworkPaused(boolean pause) {
        isNetworkPaused = pause;
    }

    /**
     * Sends name and age to this profile's endpoint; local fields are not changed here.
     */
    public void editMember(final String profileName, final int age, Callback callback) {

        if (!checkConnection(callback)) return;
        if (!subscription.isParentalControl()) {
            reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("name", profileName);
            object.put("age", age);

        } catch (JSONException excep) {
            AppLogger.logException(excep);
        }

        sendRequest(Request.Method.PUT, getUrl(), object, callback);

    }

    /**
     * Sends a single member inside a "members" array; the reply shape handled by parseJson matches
     * this.
     */
    public void addMember(String profileName, int age, Callback callback) {

        if (!checkConnection(callback)) return;
        if (!subscription.isParentalControl()) {
            reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        // The body has the form {"members":[{"name":...,"age":...}]}.
        JSONObject object = new JSONObject();
        JSONObject internalObject = new JSONObject();
        JSONArray internalArray = new JSONArray();
        try {
            internalObject.put("name", profileName);
            internalObject.put("age", age);
            internalArray.put(internalObject);
            object.put("members", internalArray);
        } catch (JSONException excep) {
            AppLogger.logException(excep);
        }

        // Uses getUrl, which points at the parental control endpoint while profileId2 is still
        // null.
        sendRequest(Request.Method.POST, getUrl(), object, callback);

    }

    /**
     * This object is not serialized to JSON.
     *
     * @return Always null.
     */
    @Override
    public JSONObject toJson() {
        return null;
    }

    /**
     * Parses the payload of a service response and populates the object. When the payload
     * carries a "members" array, its first entry is used.
     *
     * @param object The JSON payload of the response.
     */
    @Override
    public void parseJson(JSONObject object) {

        JSONObject json = object;

        // When the payload carries a "members" array, the first entry holds the fields; an empty
        // array leaves the object unchanged.
        if (object.optJSONArray("members") != null) {
            JSONArray internalArray = object.optJSONArray("members");
            if (internalArray == null || internalArray.length() < 1) return;
            json = internalArray.optJSONObject(0);
        }

        // Each field keeps its current value when the key is absent, so partial payloads do not
        // clear data.
        profileId2 = json.optString("id", profileId2);
        profileName = json.optString("name", profileName);
        data = json.optString("data", data);
        age = json.optInt("age", age);
        isParent = "parent".equals(json.optString("role", isParent ? "parent" : "child"));
        isNetworkPaused = json.optBoolean("is_network_paused", isNetworkPaused);

    }

    /**
     * Returns the endpoint of this profile, or the parental control endpoint when the
     * profile has no ID yet.
     */
    @Override
    public String getUrl() {
        // A null profileId2 means the profile was not created on the server yet, so the parental
        // control endpoint is used.
        return profileId2 == null ? ServiceUrls.parentalControlUrl : ServiceUrls.parentalControlPath(profileId2);
    }

    /**
     * Retrieves the internal ID used for managing the profile.
     *
     * @return The internal group ID.
     */
    public String getProfileId() {
        return profileId2;
    }

    /**
     * Fetches the user's domain list.
     */
    public void initDomains(Callback callback) {

        if (!checkConnection(callback)) return;
        if (!subscription.isParentalControl()) {
            reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        domains = new WebFilterManager(profileId);
        domains.loadDomains(profileId2, new Callback() {

            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(ShpException e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Returns true if the received param is a valid Url.
     *
     * @param url user's domain to be saved.
     */
    public final boolean isValidUrl(String url) {
        // The URL is lowercased before matching; a null url throws NullPointerException.
        Pattern URL_PATTERN = Patterns.WEB_URL;
        return URL_PATTERN.matcher(url.toLowerCase()).matches();
    }

    /**
     * Invokes a method for refreshing the web time rules.
     */
    public void refreshWebTimes(Callback callback) {

        if (!checkConnection(callback)) return;
        if (!subscription.isParentalControl()) {
            reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        // The schedule list fetches by the server ID, not by the router key.
        webTimes.fetchRulesForProfile(profileId2, callback);
    }

    /**
     * Toggles the network pause state of the profile.
     */
    public void toggleNetworkPause(Callback callback) {

        if (!checkConnection(callback)) return;
        if (!subscription.isParentalControl()) {
            reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        // Shadows the data field; only this request body is meant.
        JSONObject data = new JSONObject();
        // Sends the opposite of the local flag, e.g. false sends true; the flag itself is left for
        // the response to update.
        boolean isPaused = !(isNetworkPaused);
        try {
            data.put("is_network_paused", isPaused);
        } catch (JSONException e) {
            AppLogger.logException(e);
        }

        sendRequest(Request.Method.PUT, ServiceUrls.pausedPath(profileId2), data, callback);
    }
}
