/*
 * Parses a registration request JSON into public fields through load, which gets a reader from
 * createRequestParams, extracts each key and checks appid, eventid and channels in turn, stopping
 * at the first failed check. Fields assigned before a failed check keep their new values, so
 * callers should read them only after load returns true. The getters and setters then expose those
 * values.
 */
package app.messaging.registry;

import androidx.annotation.VisibleForTesting;

import app.data.CspSetup;
import app.logging.Logger;
import app.json.reader.JsonReader;

/**
 * Holds the data of a client's registration request.
 * It is populated through the load method, which parses and validates the input json for the various parameters.
 */
public class CspRegistrationRequest {
    public String appId;
    public String eventId;
    public String channels, intentFilter, timeout, methodName, callbackReceiverName;

    public String getAppId() {
        return appId;
    }

    /**
     * @param reqJson json string that holds message passed for registration request
     * @return true if load was successful else false
     */
    public boolean load(String reqJson) {
        // A new reader is obtained on every call through this overridable method, so tests can
        // substitute their own.
        JsonReader inputReader = createRequestParams();
        try {
            inputReader.loadJson(reqJson, false);
            appId = inputReader.extractString("appid", true, false, false);
            if (!CspSetup.isValidString(appId)) {
                Logger.error("CspRegisterationRequest", "Invalid AppId passed");
                return false;
            }
            eventId = inputReader.extractString("eventid", true, false, false);
            // Event ids longer than 50 characters are rejected; a null eventId makes length()
            // throw inside the try, so that case also ends in false.
            if (eventId.length() > 50) {
                Logger.error("CspRegisterationRequest", "Invalid EventId passed");
                return false;
            }
            // Upper-casing happens before the known-command check, so an input of "push" is tested
            // as "PUSH".
            channels = inputReader.extractString("channels", true, false, false).toUpperCase();
            if (!MsgUtils.isKnownCommand(channels)) {
                Logger.error("CspRegisterationRequest", "Invalid channel passed");
                return false;
            }
            intentFilter = inputReader.extractString("intent_filter", true, false, false);
            // These three keys use a different first flag from the keys above; only methodName
            // gets a default afterwards, so timeout and callbackReceiverName may stay null.
            timeout = inputReader.extractString("timeout", false, false, false);
            methodName = inputReader.extractString("methodname", false, false, false);
            callbackReceiverName = inputReader.extractString("callback_receiver_name", false, false, false);

            if (methodName == null)
                methodName = "";  // methodname is optional, default to empty
        } catch (Exception ex) {
            Logger.error("CspRegisterationRequest", "Exception in load: " + ex.getMessage());
            return false;
        }
        return true;
    }

    public String getIntentFilter() {
        return intentFilter;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCallbackReceiverName() {
        return callbackReceiverName;
    }

    public void setChannels(String channels) {
        // Unlike load, this also trims, so " sms " is stored as "SMS"; a null argument throws.
        this.channels = channels.trim().toUpperCase();
    }

    public String getChannels() {
        return channels;
    }

    public String getEventId() {
        return eventId;
    }

    public String getTimeout() {
        return timeout;
    }

    public String getMethodName() {
        return methodName;
    }

    @VisibleForTesting
    public JsonReader createRequestParams() {
        return new JsonReader();
    }
}
