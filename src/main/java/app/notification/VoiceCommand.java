/*
 * Reads a titled item from JSON and keeps its "command" string, which optString leaves empty when
 * the key is absent.
 */
package app.notification;

import org.json.JSONObject;

public class VoiceCommand extends TitledItem {

    public String command;

    public VoiceCommand(JSONObject json) {
        super(json);
        command = json.optString("command");
    }

    public String getCommand() {
        return command;
    }

}
