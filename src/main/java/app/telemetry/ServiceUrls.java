/*
 * Holds service endpoint URLs as mutable static strings and builds request URLs from them.
 * loadConfig must run before the URLs are used. It points every base at the management base, runs
 * each init method to derive the fixed URLs, then overrides a service's base for each recognized
 * key in the routes map and reruns that service's init. The path helpers concatenate at call time,
 * so they follow the current fields. Fields set by init methods change only when their init
 * reruns. resolveUrl picks a base from the leading service name of a relative path.
 */
package app.telemetry;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServiceUrls {

    /**
     * Base and root values are joined directly to segments such as "account/v3", so they must end
     * with "/" for the results to be well formed.
     */
    public static String accountBase;
    public static String accountUrl;
    public static String tokensUrl;
    public static String emailUrl;
    public static String settingsUrl;
    public static String logoutUrl;
    public static String forgotPasswordUrl;
    public static String propertiesUrl;
    public static String subscriptionUrl;
    public static String resetUrl;
    public static String homeAwayUrl;
    public static String addRouterUrl;
    public static String renameRouterUrl;
    public static String avDownloadUrl;

    public static String deviceBase;
    public static String deviceRoot;
    public static String devicesUrl;
    public static String assignmentsUrl;
    /**
     * Fixed default that loadConfig and the init methods never change.
     */
    public static String idsScriptUrl = "http://gateway.example:8080/ids.js";
    public static String markHomeAwayUrl;
    public static String mobileUrl;
    public static String adminUrl;
    public static String profileUrl;

    public static String fingerprintBase;
    public static String antivirusUrl;
    public static String upnpUrl;

    public static String parentalBase;
    public static String parentalControlUrl;
    public static String pausedUrl;

    public static String commandsBase;
    public static String routerCommandsUrl;

    public static String vulnerabilityBase;
    public static String vulnerabilityRoot;

    public static String routerRoot;
    public static String routerUrl;

    public static String notificationBase;
    public static String messagingUrl;
    public static String notificationsUrl;
    public static String notificationStatusUrl;
    public static String notificationsAlias;

    public static String feedbackBase;

    public static String voiceUrl;
    public static String voiceRoot;

    public static String gamificationBase;
    public static String gamificationUrl;
    public static String securityScoreUrl;
    public static String cardsUrl;
    public static String baseUrl;
    public static String clientEventsPath = "client-events/";

    /**
     * Derives all account URLs from accountBase; a base "X/" gives "X/account/v3/tokens".
     * logoutUrl is built from adminUrl, so adminUrl must be assigned first.
     */
    public static void initAccountUrls() {
        accountUrl = accountBase + "account/v3";
        adminUrl = accountUrl + "/admin";
        profileUrl = accountUrl + "/profile";
        String adminPath = accountUrl + "/admin";
        tokensUrl = accountUrl + "/tokens";
        emailUrl = accountUrl + "/email";
        settingsUrl = accountUrl + "/settings";
        logoutUrl = adminUrl + "/logout";
        forgotPasswordUrl = accountUrl + "/forgot-password";
        String otpUrl = accountUrl + "/otp";
        propertiesUrl = accountUrl + "/properties";
        String featuresUrl = accountUrl + "/sf";
        subscriptionUrl = accountUrl + "/subscription";
        resetUrl = accountUrl + "/reset";
        homeAwayUrl = accountUrl + "/home-away";
        addRouterUrl = accountUrl + "/add-router";
        renameRouterUrl = accountUrl + "/rename-router";
        avDownloadUrl = accountUrl + "/av-download-url";
    }

    public static void initCommandUrls() {
        routerCommandsUrl = commandsBase + "router/v3/commands";
    }

    public static void initRouterUrls() {
        routerUrl = routerRoot + "router/v3";
    }

    public static void initFeedbackUrls() {
        String tntFeedbackUrl = feedbackBase + "feedback/v3";
    }

    /**
     * The device-store URLs come from deviceBase and the fingerprint URLs from deviceRoot. The
     * "devices" override sets both, so they stay on the same host.
     */
    public static void initDeviceUrls() {
        devicesUrl = deviceBase + "device-store/v3/devices";
        assignmentsUrl = devicesUrl + "/assignments";
        String pausedDeviceUrl = devicesUrl + "/paused";
        fingerprintBase = deviceRoot + "fingerprint/v3";
        antivirusUrl = fingerprintBase + "/antivirus/";
        mobileUrl = fingerprintBase + "/mobile";
        upnpUrl = fingerprintBase + "/upnp/";
        markHomeAwayUrl = devicesUrl + "/mark-home-away";
    }

    /**
     * Points every service at the "SHG_MGMT" base, then applies per-service overrides from the map.
     * Returns whether all service bases are set.
     */
    public static boolean loadConfig(Map<String, String> routes) {
        Set<Map.Entry<String, String>> entries = routes.entrySet();
        // A missing SHG_MGMT key leaves every base null, and the init calls then build strings
        // that start with "null". The result is false unless overrides supply all nine checked
        // bases.
        String managementBase = routes.get("SHG_MGMT");
        voiceRoot = managementBase;
        routerRoot = managementBase;
        vulnerabilityRoot = managementBase;
        commandsBase = managementBase;
        parentalBase = managementBase;
        deviceRoot = managementBase;
        gamificationBase = managementBase;
        baseUrl = managementBase;
        feedbackBase = managementBase;
        notificationBase = managementBase;
        deviceBase = managementBase;
        accountBase = managementBase;

        // These calls must follow the base assignments above, because each init reads the bases
        // when it runs.
        initAccountUrls();
        initDeviceUrls();
        initFeedbackUrls();
        initCommandUrls();
        initMessagingUrls();
        initParentalUrls();
        initVulnerabilityUrls();
        initGamificationUrls();
        initRouterUrls();
        initVoiceUrls();

        // Keys other than these nine cases are ignored, including SHG_MGMT itself.
        // gamificationBase and baseUrl have no override and keep the management base.
        for (Map.Entry<String, String> entry : entries) {
            String router = entry.getKey();
            String route = entry.getValue();
            switch (router) {
                case "account":
                    accountBase = route;
                    initAccountUrls();
                    break;
                case "policy":
                    parentalBase = route;
                    initParentalUrls();
                    break;
                case "devices":
                    // The chained assignment moves both device bases together before
                    // initDeviceUrls rebuilds them.
                    deviceBase = deviceRoot = route;
                    initDeviceUrls();
                    break;
                case "notification":
                    notificationBase = route;
                    initMessagingUrls();
                    break;
                case "feedback":
                    feedbackBase = route;
                    initFeedbackUrls();
                    break;
                case "commands":
                    commandsBase = route;
                    initCommandUrls();
                    break;
                case "vulnerability":
                    vulnerabilityRoot = route;
                    initVulnerabilityUrls();
                    break;
                case "router":
                    routerRoot = route;
                    initRouterUrls();
                    break;
                case "voice":
                    voiceRoot = route;
                    initVoiceUrls();
                    break;

            }
        }
        // Only the nine overridable bases are checked. The derived URLs, baseUrl and
        // gamificationBase are not checked.
        return !TextUtils.isEmpty(accountBase) && !TextUtils.isEmpty(deviceBase) && !TextUtils.isEmpty(notificationBase)
                && !TextUtils.isEmpty(feedbackBase) && !TextUtils.isEmpty(parentalBase) && !TextUtils.isEmpty(commandsBase) &&
                !TextUtils.isEmpty(vulnerabilityRoot) && !TextUtils.isEmpty(routerRoot) && !TextUtils.isEmpty(voiceRoot);
    }

    public static String accountPolicyUrl() {
        return accountBase + "account-policy/v3";
    }

    public static String inboundRulesUrl() {
        return routerUrl + "/inbound-rules";
    }

    public static String inboundRulesStatusUrl() {
        return routerUrl + "/inbound-rules/status";
    }

    public static void initParentalUrls() {
        parentalControlUrl = parentalBase + "parental-control/v3/members";
        pausedUrl = parentalBase + "parental-control/v3/paused";
    }

    public static String timeControlPath(String memberId) {
        return parentalControlUrl + "/" + memberId + "/time-control";
    }

    public static String devicesBlockedPath(String deviceId) {
        return devicesUrl + "/" + deviceId + "/blocked";
    }

    public static String whitelistUrl() {
        return routerUrl + "/inbound-rules/whitelist";
    }

    public static String urlCategoriesUrl(String profileId) {
        return parentalControlUrl + "/" + profileId + "/url-categories";
    }

    public static String urlManagementUrl() {
        return parentalControlUrl + "/url-management";
    }

    public static String buildTimeControlPath(String profileId, String pathParam) {
        return timeControlPath(profileId) + "/" + pathParam;
    }

    /**
     * Uri.encode percent-escapes the checked URL so that characters such as ':', '/', '?' and '&'
     * cannot break the query string.
     */
    public static String buildUrlCheckUrl(String profileId, String url) {
        return buildUrlManagementPath(profileId) + "?url=" + Uri.encode(url);
    }

    /**
     * The profile id comes after url-management, whereas urlCategoriesUrl puts the profile id
     * before its segment.
     */
    public static String buildUrlManagementPath(String profileId) {
        return urlManagementUrl() + "/" + profileId;
    }

    public static String buildUrlManagementSubpath(String profileId, String subPath) {
        return buildUrlManagementPath(profileId) + "/" + subPath;
    }

    public static String alexaTasksUrl() {
        return voiceUrl + "/alexa-tasks";
    }

    public static String devicePolicyUrl(String deviceId) {
        return deviceBase + "device-policy/v3/" + deviceId;
    }

    public static String deviceTimeControlUrl(String deviceId) {
        return deviceBase + "device-policy/v3/" + deviceId + "/time-control";
    }

    public static String parentalControlPath(String memberId) {
        return parentalControlUrl + "/" + memberId;
    }

    public static String alexaVoiceCommandsUrl() {
        return voiceUrl + "/alexa-voice-commands";
    }

    public static String pausedPath(String memberId) {
        return pausedUrl + "/" + memberId;
    }

    public static String scanReportUrl() {
        return vulnerabilityBase + "/scan-report";
    }

    public static String scanReportsUrl() {
        return vulnerabilityBase + "/scan-report";
    }

    /**
     * Builds a quoted, comma-separated list: scan s1 with categories a and b gives
     * vulnerabilityBase + "/scan-report/s1?vul_ids=[\"a\",\"b\"]". The closing bracket is appended
     * only with the last element, so an empty list ends at "[".
     */
    public static String buildScanReportUrl(String scanId, List<String> categories) {
        StringBuffer sb = new StringBuffer(vulnerabilityBase + "/scan-report/" + scanId + "?vul_ids=[");
        for (int i = 0; i < categories.size(); i++) {
            if (i == categories.size() - 1) {
                sb.append('"').append(categories.get(i)).append('"').append("]");
            } else {
                sb.append('"').append(categories.get(i)).append('"').append(",");
            }
        }

        return sb.toString();
    }

    public static String getCardsUrl() {
        return cardsUrl;
    }

    /**
     * vulnerabilityBase has no trailing slash, which is why the scan helpers start their paths
     * with "/".
     */
    public static void initVulnerabilityUrls() {
        vulnerabilityBase = vulnerabilityRoot + "vulnerability/v3";
    }

    public static String scansUrl() {
        return vulnerabilityBase + "/scans";
    }

    public static String scanStatusUrl() {
        return vulnerabilityBase + "/scan-status";
    }

    public static String scanStatusPath(String scanId) {
        return vulnerabilityBase + "/scan-status/" + scanId;
    }

    /**
     * Reads gamificationBase, which only the management base sets, so the "X/gamification/v3"
     * prefix comes from SHG_MGMT.
     */
    public static void initGamificationUrls() {
        String gamificationUrlV3 = baseUrl + clientEventsPath + "v3/events";
        gamificationUrl = gamificationBase + "gamification/v3";
        securityScoreUrl = gamificationUrl + "/security-score";
        cardsUrl = gamificationUrl + "/cards";
    }

    public static void initMessagingUrls() {
        messagingUrl = notificationBase + "messaging/v3";
        notificationsUrl = messagingUrl + "/notifications";
        // The alias holds the same string as notificationsUrl, and initMessagingUrls refreshes it
        // whenever the messaging URLs are rebuilt.
        notificationsAlias = notificationsUrl;
        notificationStatusUrl = notificationsUrl + "/status";
    }

    public static String notificationsPath(String deviceId) {
        return notificationsUrl + "/" + deviceId;
    }

    public static String excludedDevicesUrl() {
        return deviceBase + "device-store/v3/excluded-devices";
    }

    public static String googleHomeTasksUrl() {
        return voiceUrl + "/google-home-tasks";
    }

    public static String eventsUrl(String deviceId) {
        return devicesUrl + "/" + deviceId;
    }

    public static String googleHomeVoiceCommandsUrl() {
        return voiceUrl + "/google-home-voice-commands";
    }

    public static void initVoiceUrls() {
        voiceUrl = voiceRoot + "voice/v3";
    }

    public static String headlessUrl(String deviceId) {
        return devicesUrl + "/" + deviceId + "/headless";
    }

    public static String getGatewayUrl(Context context) {
        return "http://" + NetworkUtils.getGatewayAddress(context) + ":8080/";
    }

    /**
     * Absolute URLs are returned as is; otherwise the path is prefixed with the base of the matching service.
     */
    public static String resolveUrl(String name) {
        // Any name starting with "http", including "https", counts as absolute.
        if (name.startsWith("http")) {
            return name;
        }
        // Only one leading slash is stripped so the result does not get a doubled slash;
        // "/devices/x" resolves to deviceBase + "devices/x".
        if (name.startsWith("/")) {
            name = name.substring(1);
        }

        // Names that match no service prefix fall back to the management base. Matching is a plain
        // prefix test, so "routers/x" also takes routerRoot.
        String baseUrl = ServiceUrls.baseUrl;
        if (name.startsWith("account")) {
            baseUrl = ServiceUrls.accountBase;
        } else if (name.startsWith("devices")) {
            baseUrl = ServiceUrls.deviceBase;
        } else if (name.startsWith("notification")) {
            baseUrl = ServiceUrls.notificationBase;
        } else if (name.startsWith("policy")) {
            baseUrl = ServiceUrls.parentalBase;
        } else if (name.startsWith("feedback")) {
            baseUrl = ServiceUrls.feedbackBase;
        } else if (name.startsWith("commands")) {
            baseUrl = ServiceUrls.commandsBase;
        } else if (name.startsWith("voice")) {
            baseUrl = ServiceUrls.voiceRoot;
        } else if (name.startsWith("vulnerability")) {
            baseUrl = ServiceUrls.vulnerabilityRoot;
        } else if (name.startsWith("router")) {
            baseUrl = ServiceUrls.routerRoot;
        }

        return baseUrl + name;
    }

    public static String eventsEndpoint(String param) {
        return devicesUrl + "/" + param;
    }

    public static String getPausedUrl() {
        return pausedUrl;
    }

    public static String getAvDownloadUrl() {
        return avDownloadUrl;
    }
}
