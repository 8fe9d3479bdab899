/*
 * Keeps a family member's allow and block domain rules and sends add, update and delete requests
 * for them. loadDomains stores the member's list URL in the static domainsUrl, which getUrl
 * returns to the inherited fetch, and parseJson replaces domainRules from the "domains" array.
 * Each write method sends one request and notifies the caller from its callback. None of them
 * checks the connection or a subscription first.
 */
package app.notification;

import com.android.volley.Request;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.error.ShpException;
import app.telemetry.AppLogger;
import app.telemetry.ServiceUrls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebFilterManager extends RouterApiBase {
    /**
     * Static, so one value is shared by every instance. The last loadDomains call sets the URL
     * that all of them return from getUrl.
     */
    public static String domainsUrl;
    public ArrayList<DomainRule> domainRules = new ArrayList<>();

    @Override
    public void parseJson(JSONObject data) throws JSONException {
        // A missing domains array keeps the current rules. Each entry must be a JSON object,
        // otherwise getJSONObject throws after the clear and the list is left partly filled.
        JSONArray domains = data.optJSONArray("domains");
        if (domains != null) {
            domainRules.clear();
            for (int i = 0; i < domains.length(); i++) {
                final DomainRule rule = new DomainRule(domains.getJSONObject(i));
                domainRules.add(rule);
            }
        }
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    /**
     * Returns the live list, the same object that getDomainList returns.
     */
    public static ArrayList domainRulesOf(WebFilterManager urlManager) {
        return urlManager.domainRules;
    }

    public WebFilterManager(String memberId) {
        this.profileId = memberId;
    }

    @Override
    public String getUrl() {
        return domainsUrl;
    }

    public void loadDomains(String memberId, Callback listener) {
        // Must run before the fetch, because getUrl reads the static field set here.
        domainsUrl = ServiceUrls.buildUrlManagementPath(memberId);
        super.fetch(listener);
    }

    public void addDomain(String memberId, final DomainRule rule, final Callback callback) {
        // The request is the rule's own JSON plus member_id as a one-item array, e.g. {"url":
        // "...", "label": "...", "status": "blocked", "member_id": ["m1"]}.
        JSONObject domainRequest = rule.toJson();
        try {
            domainRequest.put("member_id", new JSONArray().put(memberId));
        } catch (JSONException e) {
            AppLogger.logException(e);
        }
        sendRequest(Request.Method.POST, ServiceUrls.urlManagementUrl(), domainRequest, new Callback() {
            @Override
            public void onSuccess() {
                // The rule is appended without checking for an existing url, so adding the same
                // domain twice leaves two entries.
                WebFilterManager.domainRulesOf(WebFilterManager.this).add(rule);
                WebFilterManager.this.notifySuccess(callback);
            }

            @Override
            public void onError(ShpException shpException) {
                reportError(callback, shpException);
            }
        });
    }

    public void setDomainStatus(final String memberId, final DomainRule rule,
                                final DomainRule.DomainStatus status, final Callback callback) {
        JSONObject statusObject = rule.toJson();
        try {
            statusObject.put("member_id", new JSONArray().put(memberId));
        } catch (JSONException e) {
            AppLogger.logException(e);
        }
        sendRequest(Request.Method.POST, ServiceUrls.urlManagementUrl(), statusObject, new Callback() {
            @Override
            public void onSuccess() {
                WebFilterManager.this.notifySuccess(callback);
            }

            @Override
            public void onError(ShpException shpException) {
                Iterator iterator = WebFilterManager.domainRulesOf(WebFilterManager.this).iterator();
                while (iterator.hasNext()) {
                    DomainRule next = (DomainRule) iterator.next();
                    if (next.getUrl().equalsIgnoreCase(rule.getUrl())) {
                        next.setStatus(status);
                        break;
                    }
                }
                reportError(callback, shpException);
            }
        });
    }

    public void removeDomain(String memberId, final String url, final Callback callback) {
        // The delete carries an empty JSON body. The member and url travel in the URL built by
        // ServiceUrls.
        sendRequest(Request.Method.DELETE, ServiceUrls.buildUrlCheckUrl(memberId, url), new JSONObject(), new Callback() {
            @Override
            public void onSuccess() {
                Iterator iterator = WebFilterManager.domainRulesOf(WebFilterManager.this).iterator();
                DomainRule toRemove = null;
                while (true) {
                    if (iterator.hasNext()) {
                        DomainRule next = (DomainRule) iterator.next();
                        // Matches ignoring case and removes only the first matching rule. When no
                        // rule matches, the caller still gets success.
                        if (next.getUrl().equalsIgnoreCase(url)) {
                            toRemove = next;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (toRemove != null) {
                    WebFilterManager.domainRulesOf(WebFilterManager.this).remove(toRemove);
                }
                WebFilterManager.this.notifySuccess(callback);
            }

            @Override
            public void onError(ShpException shpException) {
                reportError(callback, shpException);
            }
        });
    }

    public void removeDomainsByStatus(String memberId, final String status, final Callback callback) {
        // status is either "all" or a status name, and it also goes into the request path.
        sendRequest(Request.Method.DELETE, ServiceUrls.buildUrlManagementSubpath(memberId, status), new JSONObject(), new Callback() {
            @Override
            public void onSuccess() {
                // The local list changes only after the service confirms, and "all" matches in any
                // letter case.
                if (status.equalsIgnoreCase("all")) {
                    WebFilterManager.domainRulesOf(WebFilterManager.this).clear();
                } else {
                    List removed = new ArrayList();
                    Iterator iterator = WebFilterManager.domainRulesOf(WebFilterManager.this).iterator();
                    while (iterator.hasNext()) {
                        DomainRule next = (DomainRule) iterator.next();
                        // An enum's toString is its constant name, so "blocked" or "BLOCKED" both
                        // match BLOCKED. Matches are collected first and removed with removeAll,
                        // because removing from the list while iterating it would throw
                        // ConcurrentModificationException.
                        if (next.getStatus().toString().equalsIgnoreCase(status)) {
                            removed.add(next);
                        }
                    }
                    WebFilterManager.domainRulesOf(WebFilterManager.this).removeAll(removed);
                }
                WebFilterManager.this.notifySuccess(callback);
            }

            @Override
            public void onError(ShpException shpException) {
                reportError(callback, shpException);
            }
        });
    }

    public List<DomainRule> getDomainList() {
        return this.domainRules;
    }
}
