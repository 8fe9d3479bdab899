package app.notification;

import app.telemetry.AppLogger;
import app.telemetry.ServiceUrls;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CommandRequest
 *
 * This class represents a command sent to the router or network device.
 * It extends the `RouterApiBase` class to provide the command's data and
 * its JSON payload.
 */
public class CommandRequest extends RouterApiBase {
    /**
     * Default values: opcode 0 and empty strings, so all three keys are always present in the
     * payload.
     */
    public int opcode;
    public String data ="";
    public String command="";

    /**
     * Constructor for creating a new instance of CommandRequest.
     * Initializes the command request with the specified router's profile ID.
     *
     * @param router The router for which the command is intended.
     */
    public CommandRequest(Router router){
        // Only the router's profileId is kept; the router object itself is not stored.
        profileId = router.profileId;
    }

    /**
     * Builds the JSON payload of the command.
     *
     * @return A JSONObject with the opcode, data and command.
     */
    @Override
    public JSONObject toJson() {
        // A JSON error is logged and the partly filled object is still returned.
        JSONObject result = new JSONObject();
        try {
            result.put("opcode", opcode);
            result.put("data", data);
            result.put("command", command);
        }catch (JSONException e){
            AppLogger.logException(e);
        }
        return result;
    }

    /**
     * Responses are not parsed for commands.
     *
     * @param json A JSONObject representing the payload received from the server.
     */
    @Override
    public void parseJson(JSONObject json) {

    }

    /**
     * Sends the command request.
     *
     * @param callback A callback to handle success or failure after the command is processed.
     */
    @Override
    public void create(Callback callback){
        // Sends with the base class behaviour, using toJson as the body and getUrl as the
        // endpoint.
        super.create(callback);
    }

    /**
     * Retrieves the URL endpoint for sending commands.
     *
     * @return The URL as a string for the router's commands endpoint.
     */
    @Override
    public String getUrl() {
        // One fixed endpoint for all commands; the target router is set only through profileId.
        return ServiceUrls.routerCommandsUrl;
    }
}
