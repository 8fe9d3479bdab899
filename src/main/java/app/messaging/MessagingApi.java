/*
 * Entry point of the messaging module, holding the channels and operations in static fields. The
 * builder collects channels into its static map. Build checks the context and that each channel's
 * version matches getSdkVersion, then the constructor publishes that map, sets instance and
 * installs DefaultMessagingOperations. init schedules the registry tasks, maps the
 * server-command-tracker policy to the pending-commands task, stores the init property when the
 * module's boolean preference is unset, and initialises every channel. The by-name channel lookups
 * read the same static map and return null while it is null or empty.
 */
package app.messaging;

import app.exceptions.EnrollmentException;
import app.api.service.ApiService;

import android.content.Context;

import app.data.PrefsUtils;

import app.scheduler.InitPropertyStore;
import app.scheduler.TaskScheduler;

import com.zenrivio.csp.messaging.MessagingModuleReceiver;

import app.logging.Logger;

import messaging.config.MessagingConstants;
import app.messaging.registry.CspChannelTask;
import app.messaging.registry.CspChannelValidatorTask;
import app.messaging.registry.MessageAckTask;
import app.messaging.registry.MessageFlushTask;
import app.messaging.registry.PendingCommandsTask;

import java.util.HashMap;

public class MessagingApi implements ApiService {

    /**
     * DefaultMessagingOperations.checkRequest validates requests against this value, and it stays
     * null until the constructor runs.
     */
    public static ApiService instance = null;
    public static HashMap<String, MessagingChannel> channels;
    public static MessagingOperations operations;

    private MessagingApi(MessagingApiBuilder builder) {
        Context context = MessagingApiBuilder.getContext(builder).getApplicationContext();
        // This is the builder's static map itself, not a copy, so channels added through any
        // builder later also appear here.
        channels = MessagingApiBuilder.getChannels();
        instance = this;
        operations = new DefaultMessagingOperations();
    }

    @Override
    public String getName() {
        return MessagingConstants.moduleName;
    }

    public static class MessagingApiBuilder {

        // Required parameters
        public final Context context;
        /**
         * Static, so channels accumulate across all builder instances. Entries are keyed by
         * getName, and a channel with the same name replaces the earlier one.
         */
        public static HashMap<String, MessagingChannel> channels = new HashMap<String, MessagingChannel>();

        public MessagingApiBuilder(Context context) {
            this.context = context;
        }

        public static Context getContext(MessagingApiBuilder b) {
            return b.context;
        }

        public static HashMap getChannels() {
            return channels;
        }

        public MessagingApiBuilder addChannel(MessagingChannel channel) {
            channels.put(channel.getName(), channel);
            return this;
        }

        /**
         * Checks run in order: a null context throws EnrollmentException, a null channel throws
         * NullPointerException, and a version mismatch throws EnrollmentException carrying the
         * channel's class simple name.
         */
        public MessagingApi build() throws EnrollmentException {
            if (context == null) {
                throw new EnrollmentException("Context object is null", "Context object is null");
            } else {
                for (String key : channels.keySet()) {
                    if (key == null || channels.get(key) == null) {
                        Logger.error("MessagingAPI", "Added Channel was null");
                        throw new NullPointerException("Added Channel is null");
                    }
                    if (!(channels.get(key).getVersion().compareTo(getSdkVersion()) == 0)) {
                        Logger.error("MessagingAPI", "Version mismatch");
                        throw new EnrollmentException("Version mismatch for module", channels.get(key)
                                .getClass().getSimpleName());
                    }
                }

                return new MessagingApi(this);
            }
        }
    }

    /**
     * Lookups match the map key exactly, so a channel is found only if its getName returned
     * exactly "GCM" (and likewise for "BAIDU", "FCM" and "LS").
     */
    public static MessagingChannel getGcmChannel() {
        return (channels == null || channels.isEmpty() ? null : channels.get("GCM"));
    }

    public static MessagingChannel getBaiduChannel() {
        return (channels == null || channels.isEmpty() ? null : channels
                .get("BAIDU"));
    }

    public static MessagingChannel getFcmChannel() {
        return (channels == null || channels.isEmpty() ? null : channels.get("FCM"));
    }

    public static MessagingChannel getLsChannel() {
        return (channels == null || channels.isEmpty() ? null : channels.get("LS"));

    }

    /**
     * When the constant equals the bracketed template string, it is overwritten with the fixed
     * version. Later calls, and build's version checks, then see that stored value.
     */
    public static String getSdkVersion() {

        if (MessagingConstants.sdkVersion
                .compareTo("[MAJORVERSION].[MINORVERSION].[BUILDNUMBER].0") == 0) {
            MessagingConstants.sdkVersion = "2.7.0.0";
        }

        return MessagingConstants.sdkVersion;
    }

    @Override
    public String getVersion() {
        return getSdkVersion();
    }

    @Override
    public boolean init(Context ctx) {
        Logger.info("MessagingAPI", "Init of Messaging api");
        // The policy mapping below refers to the pending-commands task type, whose task is added
        // in the first addTask call.
        TaskScheduler csptasksheduler = TaskScheduler.getInstance(ctx);
        Logger.info("MessagingAPI", "Got instance csptaskscheduler");
        // Adding a list of Tasks to the Scheduler, to run in future
        csptasksheduler.addTask(new PendingCommandsTask(ctx));
        csptasksheduler.addTask(new MessageAckTask(ctx));
        csptasksheduler.addTask(new MessageFlushTask(ctx));
        csptasksheduler.addTask(new CspChannelTask(ctx));
        csptasksheduler.addTask(new CspChannelValidatorTask(ctx));
        Logger.info("MessagingAPI", "Added tasks to task scheduler");

        // Mapping a policy to a task.
        csptasksheduler.mapServiceToTask(app.constants.PolicyType.SERVER_COMMAND_TRACKER.toString(),
                app.scheduler.TaskType.PENDING_COMMANDS_TASK);

        Logger.info("MessagingAPI", "Tasks are added to messaging api");
        // Init property call
        if (!PrefsUtils.getBoolPref(ctx, MessagingConstants.moduleName)) {
            Logger.info("MessagingAPI", "Adding init property store");
            InitPropertyStore mInitPropertyStore = new InitPropertyStore(ctx);
            mInitPropertyStore.setInitProperty(MessagingConstants.moduleName,
                    MessagingModuleReceiver.class.getCanonicalName());
            PrefsUtils.setBoolPref(ctx, MessagingConstants.moduleName, true);
            Logger.info("MessagingAPI", "Init property store completed");
        }

        // channels must already be set by building a MessagingApi, or this loop throws
        // NullPointerException. init returns true whatever each channel's init returns.
        for (String key : channels.keySet()) {
            Logger.info("MessagingAPI", "Initialization of channel :" + key);
            channels.get(key).init(ctx);
            Logger.info("MessagingAPI", "Initialization of channel :" + key + " completed");

        }

        return true;
    }

}
