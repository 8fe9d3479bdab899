/*
 * Turns incoming notification broadcasts into status-bar notifications and reset prompts.
 * onReceive reads a Notification2 extra and posts it through postNotification when it is an alert.
 * For reset notifications it also shows the reset flow while the app is active. postNotification
 * builds on the base builder from fillNotification, adds optional action buttons and a tap intent,
 * then hands off to showNotification, which sets the text and posts. postNotification stores the
 * local id in the notificationId field, and showNotification reads it from there, so that field is
 * shared state between the two calls.
 */
package app.device.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.activities.RouterResetActivity;
import com.intel.shg.receiver.NotificationActionReceiver;

import app.notification.Notification2;
import app.notification.NotificationAction;
import app.notification.RouterManager;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * This is set at construction and used for resources, system services and intents. In
     * onReceive the context parameter shadows it and is used only for the local broadcast.
     */
    public Context context = null;
    /**
     * Local status-bar id of the last notification built by postNotification, which
     * showNotification posts under. It stays -1 until postNotification first runs.
     */
    public int notificationId = -1;

    public NotificationReceiver(Context context) {
        this.context = context;
    }

    /**
     * To fill in additional information for a new notification
     */
    @SuppressWarnings("deprecation")
    public final androidx.core.app.NotificationCompat.Builder fillNotification(){
        // Get the default notification sound
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Create Notification with the app icon
        Bitmap large_icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        // The app name string serves as the channel id here and as both channel id and name in
        // showNotification, so on API 26+ the two must match for the notification to reach that
        // channel.
        androidx.core.app.NotificationCompat.Builder notification = new androidx.core.app.NotificationCompat.Builder(context, context.getString(R.string.app_name));
        notification.setLargeIcon(large_icon);
        notification.setContentTitle(context.getString(R.string.notification_content_text));
        notification.setSmallIcon(R.drawable.notif_icon);
        // The notification removes itself from the status bar once the user taps it.
        notification.setAutoCancel(true);
        // Notification Sound Setting
        notification.setSound(soundUri);
        return notification;
    }

    /**
     * To display a notification with the information entered by fillNotification()
     */
    public final void showNotification(androidx.core.app.NotificationCompat.Builder notification, String msg, PendingIntent pendingIntent){
        // Set the content intent
        notification.setContentIntent(pendingIntent);

        // Notification Manager to Display Created Notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Set Notification Style
        androidx.core.app.NotificationCompat.BigTextStyle bigTextStyle = new androidx.core.app.NotificationCompat.BigTextStyle();
        // Notification text
        bigTextStyle.bigText(msg);
        notification.setStyle(bigTextStyle);
        notification.setContentText(msg);

        Notification n = notification.build();
        // Channels exist only from API 26. Creating one again with the same id on every post
        // leaves an existing channel's importance unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(context.getString(R.string.app_name), context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Posting under an id that is already showing replaces that entry instead of adding
        // another.
        notificationManager.notify(notificationId, n);
    }

    /**
     * Post a system notification that updates an existing notification if it already exists in the status bar
     */
    public final void postNotification(Notification2 newNotification) {
        // Nothing is built or shown for a profile that is not registered on this device.
        if (!DeviceUtils2.isDeviceRegistered(newNotification.getProfileId())) { return; }
        androidx.core.app.NotificationCompat.Builder notification = fillNotification();
        // The local int id is the hash of the server-side id, so a repeat of the same server id
        // updates one status-bar entry.
        notificationId = newNotification.getNotificationId().hashCode();
        // Notification Text
        String notificationText = String.format(context.getString(R.string.notification_body),
                RouterManager.getInstance().findRouter(newNotification.getProfileId()).getRouterName(),
                newNotification.getMessage());

        // Reset notifications get their own title and show the bare message in place of the
        // router-name template.
        if (newNotification.getType() == Notification2.Type.RESET) {
            notification.setContentTitle(context.getResources().getString(R.string.hard_reset_title));
            notificationText = newNotification.getMessage();
        }

        NotificationAction notificationActionPositive = newNotification.getPositiveAction();
        NotificationAction notificationActionNegative = newNotification.getNegativeAction();

        // Add the action button only if the action has a title
        if (notificationActionNegative != null && notificationActionNegative.getTitle() != null) {
            String title = notificationActionNegative.getTitle();
            Intent intent = new Intent(context, NotificationActionReceiver.class);
            // The action receiver gets both the server id and the local status-bar id of this
            // notification.
            intent.putExtra("NOTIFICATION_ID", newNotification.getNotificationId());
            intent.putExtra("local_notification_id", notificationId);
            intent.setAction("com.intel.shg.ACTION_NEGATIVE");
            // Both action PendingIntents share notificationId as request code but differ in intent
            // action, so they stay distinct. FLAG_UPDATE_CURRENT swaps in the new extras for a
            // matching one.
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(context,
                            notificationId,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            notification.addAction(new androidx.core.app.NotificationCompat.Action(0, title, pendingIntent));
        }

        // Add the action button only if the action has a title
        if (notificationActionPositive != null && notificationActionPositive.getTitle() != null) {
            String title = notificationActionPositive.getTitle();
            Intent intent = new Intent(context, NotificationActionReceiver.class);
            intent.putExtra("NOTIFICATION_ID", newNotification.getNotificationId());
            intent.putExtra("local_notification_id", notificationId);
            intent.setAction("com.intel.shg.ACTION_POSITIVE");
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(context,
                            notificationId,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            notification.addAction(new androidx.core.app.NotificationCompat.Action(0, title, pendingIntent));
        }

        Intent whatNewsIntent = new Intent(context, MainActivity.class);
        whatNewsIntent.putExtra("notification_intent", newNotification.getNotificationId());
        // NEW_TASK is needed because the activity is started from a non-activity context.
        whatNewsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Each notification uses its local id as the request code, so each gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras when the same id is posted again.
        PendingIntent whatNewsPendingIntent = PendingIntent.getActivity(context, notificationId, whatNewsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        showNotification(notification, notificationText, whatNewsPendingIntent);

        // tell listeners that the notifications changed
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));
    }

    /**
     * Show the reset dialog for the notification's router
     */
    public final void showResetDialog(final Notification2 notification) {
        Logger.logDebug("NotificationWorker() - showGenericResetDialog");
        // The application is fetched on the calling thread and captured for the posted runnable.
        final SHGApplication application = (SHGApplication) context.getApplicationContext();
        // The work is posted to the main looper so the activity start or dialog runs on the UI
        // thread whatever thread calls this. It runs after this method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A soft reset opens the reset screen; any other reset type shows the dialog.
                if ("soft".equals(notification.getParams().get("reset_type"))) {
                    Intent intent = new Intent(context, RouterResetActivity.class);
                    intent.putExtra("routerId", notification.getProfileId());
                    intent.putExtra("routerName", notification.getParams().get("router_name"));
                    // CLEAR_TASK with NEW_TASK clears the existing task, so the reset screen
                    // starts as the only activity in it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                    return;
                }
                application.showHardResetDialog(
                        notification.getProfileId(),
                        notification.getParams().get("router_name"));
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the notification-received action is handled; any other action falls through with no
        // effect.
        if (intent.getAction().equalsIgnoreCase("com.zenrivio.shp.ACTION_NOTIFICATION_RECEIVED")) {

            DeviceRepository.getInstance().refreshDevices();
            Notification2 newNotification = intent.getParcelableExtra("com.zenrivio.shp.EXTRA_NEW_NOTIFICATION");
            if (DeviceRepository.isAlertDevice(newNotification)) {
                postNotification(newNotification);
            }

            // this.context is used because the onReceive parameter shadows the field.
            SHGApplication application = (SHGApplication) this.context.getApplicationContext();
            // This check does not depend on whether a status-bar notification was posted above. It
            // needs a reset type, the application's active flag set, and a reset_type value
            // present.
            if (newNotification.getType() == Notification2.Type.RESET &&
                    application.active.get() &&
                    newNotification.getParams().get("reset_type") != null) {
                showResetDialog(newNotification);

                // This goes through the onReceive context parameter, not the stored field.
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));
            }
        }
    }
}
