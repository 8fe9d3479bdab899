/*
 * Keeps one router's voice-assistant settings for one of two platforms. It fetches task
 * permissions and voice commands from the platform's URLs into in-memory lists and pushes changed
 * permissions back with a PUT. setPlatform has to come before fetchTasks, fetchCommands or
 * isSubscribed, because isSubscribed switches on the platform and a switch on a null enum throws.
 * Each successful fetch clears and refills its list. A successful update applies the new access
 * values to the task list and reports the allowed and blocked titles in an analytics event.
 */
package app.notification;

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
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class VoiceControl extends RouterApiBase {
    /**
     * getTaskList returns this same list, so a caller holding it sees later fetches and updates.
     */
    public ArrayList<Permission> tasks = new ArrayList<Permission>();
    public ArrayList<VoiceCommand> commands = new ArrayList<VoiceCommand>();
    public Platform platform;

    public enum Platform {
        ALEXA, GOOGLE
    }

    /**
     * Only profileId is kept; isSubscribed looks the router up again by that id each time.
     */
    public VoiceControl(Router router) {
        this.profileId =router.profileId;


    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    @Override
    public String getUrl() {
        return null;
    }


    @Override
    public void parseJson(JSONObject json) {

    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    public void updateTaskStatus(final List<Permission> tasks, final Callback callback) {

        JSONArray arrayTasks = new JSONArray();
        for (Permission permission : tasks) {
            arrayTasks.put(permission.toJson());
        }
        // An empty input succeeds without a request and without an event.
        if (arrayTasks.length() == 0) {
            notifySuccess(callback);
            return;
        }
        JSONObject tasksObject = null;
        try {
            tasksObject = new JSONObject().put("tasks", arrayTasks);
        } catch (JSONException e) {
            AppLogger.logException(e);
        }

        String url = ServiceUrls.alexaTasksUrl();
        // Any platform other than GOOGLE, including null, uses the Alexa URL.
        url=platform==Platform.GOOGLE?ServiceUrls.googleHomeTasksUrl():url;
        sendRequest(Request.Method.PUT, url, tasksObject, new Callback() {

            @Override
            public void onSuccess() {
                // The callback runs before the local list is updated, so reading getTaskList
                // inside it still shows the old access values.
                if (callback != null) callback.onSuccess();


                for (Permission permission : tasks) {
                    for (Permission task : getTasks()) {
                        // Ids match case-insensitively; an id not in the fetched list changes
                        // nothing.
                        if (permission.getId().equalsIgnoreCase(task.getId())) {
                            task.setAccess(permission.getPermission());
                        }
                    }
                }

                // Every title ends with "|": allowed A and B give "A|B|". Any access other than
                // ALLOWED counts as blocked.
                String allownedList="";
                String blockedList="";
                for (int taskIndex=0; taskIndex<getTasks().size(); taskIndex++){
                    if(getTasks().get(taskIndex).getPermission()== Permission.Access.ALLOWED){
                        allownedList =allownedList+ getTasks().get(taskIndex).getTitle() +"|";
                    }else{
                        blockedList =blockedList+ getTasks().get(taskIndex).getTitle() +"|";
                    }
                }

                if(platform==Platform.GOOGLE){
                    // The event label follows the platform; a null platform is reported as
                    // "Alexa".
                    EventReporter.sendEvent(SdkManager.getContext(), "change_voice_control_command_status", "SDK", "Voice Control", "Voice Control Commands Status", new String[] {null,allownedList,blockedList},null,"GoogleHome",profileId);
                }else{
                    EventReporter.sendEvent(SdkManager.getContext(), "change_voice_control_command_status", "SDK", "Voice Control", "Voice Control Commands Status", new String[] {null,allownedList,blockedList},null,"Alexa",profileId);

                }

            }

            @Override
            public void onError(ShpException error) {
                if (callback != null) callback.onError(error);
            }
        });
    }

    public void fetchTasks(final Callback callback) {
        if (!checkConnection(callback)) return;
        // The subscription check comes before any network call and fails with 10004
        // "NOT_SUBSCRIBED".
        if (!isSubscribed()) {
            if (callback != null) callback.onError(new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }
        String url = ServiceUrls.alexaTasksUrl();
        url=platform==Platform.GOOGLE?ServiceUrls.googleHomeTasksUrl():url;
        sendRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The list is cleared before parsing, so a bad entry halfway leaves only the
                    // entries before it, and onSuccess still fires; a missing "tasks" key leaves
                    // the list empty.
                    getTasks().clear();
                    JSONArray tasks = response.optJSONArray("tasks");
                    if (tasks != null) {
                        for (int i = 0; i < tasks.length(); i++) {
                            Permission task = new Permission(tasks.getJSONObject(i));
                            getTasks().add(task);
                        }
                    }
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
                if (callback != null) callback.onSuccess();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The cast needs every error here to be an ShpException; any other VolleyError
                // would throw ClassCastException.
                if (callback != null) callback.onError((ShpException) error);
            }
        });
    }

    public void fetchCommands(final Callback callback) {
        if (!checkConnection(callback)) return;
        if (!isSubscribed()) {
            if (callback != null) callback.onError(new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }
        String url = ServiceUrls.alexaVoiceCommandsUrl();
        url=platform==Platform.GOOGLE?ServiceUrls.googleHomeVoiceCommandsUrl():url;
        sendRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Same clear-then-fill rule as fetchTasks, reading the "voice_commands" array.
                    getCommands().clear();
                    JSONArray tasks = response.optJSONArray("voice_commands");
                    if (tasks != null) {
                        for (int i = 0; i < tasks.length(); i++) {
                            VoiceCommand task = new VoiceCommand(tasks.getJSONObject(i));
                            getCommands().add(task);
                        }
                    }
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
                if (callback != null) callback.onSuccess();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) callback.onError((ShpException) error);
            }
        });
    }

    public List<Permission> getTaskList() {
        return tasks;
    }

    public List<VoiceCommand> getCommandList() {
        return commands;
    }

    public final boolean isSubscribed() {
        // The router for profileId must exist and have a subscription; ALEXA reads the
        // voice-command flag and GOOGLE the Google flag.
        switch (platform) {
            case ALEXA:
                return RouterManager.getInstance().findRouter(profileId).getSubscription().isVoiceCommand();
            case GOOGLE:
                return RouterManager.getInstance().findRouter(profileId).getSubscription().isVoiceGoogle();
        }
        return false;
    }

    private ArrayList<Permission> getTasks() {
        return tasks;
    }

    private ArrayList<VoiceCommand> getCommands() {
        return commands;
    }

}
