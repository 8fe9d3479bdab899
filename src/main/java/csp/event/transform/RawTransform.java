package csp.event.transform;

import app.core.SdkManager;
import app.data.CspSetup;
import app.data.DataUtils;
import app.data.DeviceUtils2;
import app.event.model.Event;
import app.event.model.EventFilterType;
import app.event.model.EventFormat;
import app.event.model.EventRule;
import app.event.model.EventSettings;
import app.logging.Logger;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This transform will stringfy the payload into string using block list even if payload is json.
 *
 */
public class RawTransform implements EventRule {
    public static final String logTag = "a";
    public EventSettings config;
    public Context context;
    public String clientId;

    @Override
    public void configure(EventSettings config) {
        this.config = config;
    }

    @Override
    public void initialize(Context context) {
        this.context = context;
    }

    @Override
    public boolean matches(Event event) {
        return false;
    }

    @Override
    public void apply(Event event) {
        if (this.config == null || event == null) {
            return;
        }

        ArrayList<String> fieldValues = new ArrayList<>();
        StringBuilder fieldNames = new StringBuilder();

        event.putAttribute("hw_id", DeviceUtils2.getPersistentUuid(this.context), true);
        event.putAttribute("sw_id", DeviceUtils2.getStoredUuid(this.context), true);
        event.putAttribute("clientid", clientId, true);

        ArrayList<String> blacklist = this.config.getBlacklist();

        if (blacklist == null) return;
        boolean allNotFound = true;

        for (String str : blacklist) {
            fieldNames.append(str);
            fieldNames.append(",");
            String temp = str.toLowerCase(Locale.ENGLISH);
            String val = null;

            if (temp.startsWith("d.")) {
                temp = temp.substring(2);
                val = DataUtils.getFromMap(event.getEventData(), temp);
            } else if (temp.startsWith("s.")) {
                val = String.format("#%s#", temp.substring(2));
            } else {
                val = DataUtils.getFromMap(event.getAttributes(), temp);
            }

            allNotFound = allNotFound && (val == null || val.isEmpty());

            if (val == null) val = "";

            fieldValues.add(val);
        }


        String fnames = fieldNames.toString();

        if (allNotFound) { //original event is passed on intact
            return;
        }

        event.setRawData("");

        for (String value : fieldValues) {
            StringBuilder sbr = new StringBuilder();
            char prevChar = 0;

            for (char ch : value.toCharArray()) {
                char chnew = ch;

                switch (chnew) {
                    case '\u0001':
                    case '\n':
                        chnew = ' ';
                        break;
                    case 'n':
                        if (prevChar == '\\') {
                            chnew = ' ';
                        }

                        break;
                }

                sbr.append(chnew);
                prevChar = ch;
            }

            event.setRawData(event.getRawData() + sbr.toString());
            event.setRawData(event.getRawData() + '\u0001');
        }

        event.putAttribute("fieldnames", fnames, true);
        event.putAttribute("storage_code", event.getEventType(), true);
        event.putAttribute("rawversion", String.format("csp_%s", CspSetup.getLibraryVersion()), true);

        event.getEventData().clear(); //remove json data completely
        event.setFormat(EventFormat.raw);
    }


    @Override
    public boolean discard(Event event) {
        if (this.config == null || event == null || event.getFormat() != EventFormat.json || !this.config.isDebug() || !this.config.isVerbose())
            return false;

        ArrayList<String> blacklist = this.config.getBlacklist();

        if (blacklist != null && !blacklist.isEmpty()) {
            SdkManager sdkManager = SdkManager.getInstance(this.context);

            clientId = sdkManager.getDeviceId();

            if (DataUtils.isNotEmpty(clientId)) return true;

            Logger.log(logTag, String.format("Transform not applied event for appid:%s eventtype:%s module:%s reason:clientid empty",
                    event.getApplicationId(), event.getEventType(), event.getComponent()));
        }

        return false;
    }

    @Override
    public EventFilterType getType() {
        return EventFilterType.RAW_TRANSFORM;
    }
}
