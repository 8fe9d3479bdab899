/*
 * Converts between a command-status JSON payload and an UpdateMessage. load copies fields into the
 * message and returns false for Created and NotApplicable statuses, and for Acknowledged when no
 * client id was specified. toJson sets some message fields and writes a payload using the wire
 * names.
 */
package csp.serialization;

import app.json.reader.JsonReader;
import app.logging.Logger;
import app.data.DataUtils;
import app.messaging.registry.MessageStatus;
import app.messaging.registry.UpdateMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMessageSerializer {

    public UpdateMessage message;

    public UpdateMessageSerializer(){
        message = new UpdateMessage();
    }

    public UpdateMessage getMessage(){
        return message;
    }

    public boolean load (String messageBody, boolean clientIdSpecified){
        JsonReader parser = new JsonReader();
        try{
            parser.loadJson(messageBody, false);
            // Wire names map onto differently named fields: command_unique_id to device id,
            // command_status to message type, application_id to message id and failure_message to
            // app id. toJson reverses the same mapping.
            message.setDeviceId(parser.extractString("command_unique_id", true, false, false));
            message.setMessageType(parser.extractString("command_status", true, false, false));
            String appId = parser.extractString("application_id", false, false, false);

            if (appId == null || appId.isEmpty()){
                appId = "YOUR_APPLICATION_ID";
            }
            message.setMessageId(appId);
            message.setAppId(parser.extractString("failure_message", false, false, false));

            String messageType = message.getMessageType();
            // These checks run after the fields are set, so a false result still leaves the
            // message filled. A null status makes equals throw, which the catch turns into false.
            if (!clientIdSpecified && messageType.equals(MessageStatus.Acknowledged.toString())) return false;
            if (messageType.equals(MessageStatus.Created.toString()) ||
                    messageType.equals(MessageStatus.NotApplicable.toString()) )
            {
                return false;
            }
        }catch(Exception e)
        {
            Logger.error("CspUpdateMessageSerializer", "Exception in load :" + e.getMessage());
            return false;
        }
        return true;

    }

    public String toJson(){
        try{
            JSONObject keyValsObj = new JSONObject();
            // These writes change the held message each time toJson runs. The title becomes
            // ClientId, the body copies the channel id and the device token becomes empty, so
            // key_value and client_id carry the same value and group_id is empty.
            message.setMessageTitle("ClientId");
            message.setMessageBody(message.getChannelId());
            message.setDeviceToken("");

            keyValsObj.put("command_unique_id", message.getDeviceId());
            keyValsObj.put("command_status",message.getMessageType());
            keyValsObj.put("command_status_blob",message.getPayload());
            keyValsObj.put("key_value",message.getMessageBody());
            keyValsObj.put("key_type",message.getMessageTitle());
            keyValsObj.put("client_id",message.getChannelId());
            keyValsObj.put("application_id",message.getMessageId());
            keyValsObj.put("group_id",message.getDeviceToken());
            if(DataUtils.isNotEmpty(message.getAppId()))
            keyValsObj.put("failure_message",message.getAppId());

            return keyValsObj.toString();
        }
        catch(JSONException e){
            return  null;
        }
    }
}
