/*
 * Shows the notification list held by the DeviceRepository singleton, one row per entry, each
 * inside a horizontal scroll view that can be swiped to reveal a delete area. Binding fills in the
 * time, the message and, when the notification's router is known, the router name and
 * allow/decline buttons. The delete overlay, allow and decline each end the same way: cancel the
 * status-bar notification, remove the entry from the repository, notify this adapter and send a
 * local broadcast so other screens refresh. A single snap listener shared by all rows keeps at
 * most one row swiped open by scrolling the previously snapped row back when another snaps.
 */
package app.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dlink.mcafee.defend.R;
import com.intel.shg.activities.MLSHelpActivity;
import com.intel.shg.views.MHorizontalScrollView;

import app.device.util.DeviceRepository;
import app.device.util.DeviceUtils2;
import app.device.util.Logger;
import app.error.ShpException;
import app.notification.Notification2;
import app.notification.NotificationAction;
import app.notification.Router;
import app.notification.RouterManager;

import java.util.ArrayList;
import java.util.Date;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    /**
     * Needed to look up bound holders by adapter position when rows are reset or a snap is
     * reported.
     */
    private final RecyclerView  recyclerView;
    private final Context recipContext;
    /**
     * Only tested for null in getItemCount; notification data is always read through
     * DeviceRepository.getInstance().
     */
    public DeviceRepository notificationManager;
    /**
     * The row that last snapped open, so the next snap on a different row can close it; null until
     * the first snap.
     */
    private NotificationViewHolder selectedHolder;

    public NotificationAdapter(Context context, DeviceRepository notificationManager, RecyclerView recyclerView) {
        this.notificationManager = notificationManager;
        this.recipContext = context;
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        // Returns zero when no repository was passed in; otherwise counts the singleton's current
        // list.
        return notificationManager == null ? 0 : DeviceRepository.getInstance().getDevices().size();
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notif_recv_row, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final NotificationViewHolder holder, final int position) {
        // Taken at bind time as the reference for the relative time text, so that text stays as of
        // the last bind.
        final Date d = new Date();

        // restore the row's resting scroll position once it has been laid out
        holder.scrollView.post(new Runnable() {
            @Override
            public void run() {
                holder.scrollView.scrollTo(holder.scrollOffset, 0);
            }
        });

        holder.deleteMenuOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition is -1 when the holder is no longer bound, and the list may
                // have shrunk since binding, so both ends are checked before indexing.
                if(holder.getAdapterPosition() < 0 || holder.getAdapterPosition() >= DeviceRepository.getInstance().getDevices().size()){
                    return;
                }

                // Uses the holder's current adapter position, which reflects removals made since
                // the row was bound.
                final Notification2 notification = DeviceRepository.getInstance().getDevices().get(holder.getAdapterPosition());
                // The status-bar notification is cancelled by the hash code of the notification id
                // string, so the row and the system notification go away together.
                DeviceUtils2.cancelNotification(recipContext, notification.getNotificationId().hashCode());
                DeviceRepository.getInstance().forgetDevice(notification, null);
                notifyItemRemoved(position);
                // Rebinding the rows that follow refreshes the position each of their click
                // listeners captured at bind time.
                notifyItemRangeChanged(position, getItemCount());
                // Scrolls the visible rows back to rest so none stays swiped open after the list
                // shifts.
                resetAllRows();

                LocalBroadcastManager.getInstance(recipContext).sendBroadcast(new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));
            }
        });

        final Notification2 notification = DeviceRepository.getInstance().getDevices().get(position);
        // Notification time is held in seconds; multiplying by the long 1000L avoids int overflow,
        // e.g. 3,000,000 s becomes 3,000,000,000 ms, beyond the int range. The text has at most
        // second resolution, such as "5 minutes ago".
        holder.timeView.setText(DateUtils.getRelativeTimeSpanString(notification.getNotificationTime() * 1000L, d.getTime(), DateUtils.SECOND_IN_MILLIS));

        Router router = RouterManager.getInstance().findRouter(notification.getProfileId());
        // Text, colours, buttons and listeners are set fully only for a known router. Otherwise the
        // row shows the message without router name or buttons.
        if (null != router) {
            holder.routerView.setText(router.getRouterName() + ",");
            String title = notification.getMessage();
            // Rows whose status is anything other than READ get the blue background; read rows are
            // white.
            holder.notificationItem.setBackgroundColor(ContextCompat.getColor(recipContext, Notification2.Status.READ != notification.getStatus() ? R.color.blue_notif_bckg : R.color.white_color));
            // Each button is shown only when the matching action exists; GONE also removes its
            // space from the row.
            if (notification.getPositiveAction() != null) {
                holder.allowButton.setVisibility(View.VISIBLE);
                holder.allowButton.setText(notification.getPositiveAction().getTitle());
            } else {
                holder.allowButton.setVisibility(View.GONE);
            }
            if (notification.getNegativeAction() != null) {
                holder.declineButton.setVisibility(View.VISIBLE);
                holder.declineButton.setText(notification.getNegativeAction().getTitle());
            } else {
                holder.declineButton.setVisibility(View.GONE);
            }

            holder.allowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.logInfo("allowed clicked");
                    DeviceUtils2.cancelNotification(recipContext, notification.getNotificationId().hashCode());
                    // The listener only decides what screen follows: DEVICE_STORE with EDIT opens
                    // the device screen for this profile, MLS opens the help screen, and every
                    // other result does nothing.
                    notification.getPositiveAction().execute(new NotificationAction.ActionListener() {
                        @Override
                        public void onResult(boolean status, NotificationAction.ActionType action, NotificationAction.ActionContext context, ArrayList<String> deviceList) {
                            if(action == NotificationAction.ActionType.DEVICE_STORE && context == NotificationAction.ActionContext.EDIT) {
                                DeviceUtils2.openDeviceScreen(recipContext, action, context, deviceList, notification.getProfileId());
                            } else if (action == NotificationAction.ActionType.MLS) {
                                Intent i = new Intent(recipContext, MLSHelpActivity.class);
                                // NEW_TASK lets the activity start even when the adapter's context
                                // is not an Activity.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                recipContext.startActivity(i);
                            }
                        }

                        // Errors from the action are ignored here, and the removal below does not
                        // depend on the outcome.
                        @Override
                        public void onError(ShpException ex) {
                        }
                    });
                    // Removal follows right after execute returns, without waiting for onResult.
                    DeviceRepository.getInstance().forgetDevice(notification, null);
                    notifyItemRemoved(position);
                    notifyItemRangeChanged(position, getItemCount());
                    LocalBroadcastManager.getInstance(recipContext).sendBroadcast(new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));
                }
            });

            holder.declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.logInfo("decline clicked");
                    DeviceUtils2.cancelNotification(recipContext, notification.getNotificationId().hashCode());
                    // A null listener means nothing follows the decline action's result.
                    notification.getNegativeAction().execute(null);
                    DeviceRepository.getInstance().forgetDevice(notification, null);
                    notifyItemRemoved(position);
                    notifyItemRangeChanged(position, getItemCount());
                    LocalBroadcastManager.getInstance(recipContext).sendBroadcast(new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));
                }
            });
            holder.titleView.setText(title);
            // Called in both branches because button visibility changes the content height the
            // delete area has to match.
            updateRowWidths(holder, position);
        } else {
            // Clearing text and listeners stops a recycled holder from keeping the router name or
            // click handlers of a notification it showed earlier.
            holder.routerView.setText("");
            holder.titleView.setText(notification.getMessage());
            holder.notificationItem.setBackgroundColor(ContextCompat.getColor(recipContext, Notification2.Status.READ != notification.getStatus() ? R.color.blue_notif_bckg : R.color.white_color));
            holder.allowButton.setVisibility(View.GONE);
            holder.declineButton.setVisibility(View.GONE);
            holder.allowButton.setOnClickListener(null);
            holder.declineButton.setOnClickListener(null);
            updateRowWidths(holder, position);
        }

    }


    /**
     * Measures the delete area to set the row's resting scroll offset and scroll bounds, makes the
     * delete overlay as wide as the delete area, and makes the delete area as tall as the row
     * content. With a delete area 200 px wide: left-to-right rests at 0 with bounds 0 to 200;
     * right-to-left rests at 200 with the bounds swapped to 200 and 0.
     */
    private void updateRowWidths(final NotificationViewHolder holder, final int position) {
        final MHorizontalScrollView scrollView = holder.scrollView;

        // Measured with no constraint, giving the delete area's natural width regardless of the
        // row's current layout.
        holder.deleteLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final int deleteWidth = holder.deleteLayout.getMeasuredWidth();

        int leftOffset = 0;
        int minScrollX = 0;
        int maxScrollX = deleteWidth;

        // Set before the right-to-left swap below, while maxScrollX still equals the delete width.
        holder.scrollOffset = DeviceUtils2.isRightToLeft() ? maxScrollX : leftOffset;

        ViewGroup.LayoutParams params = holder.deleteMenuOverlay.getLayoutParams();
        params.width = maxScrollX - minScrollX;

        holder.scrollViewItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Lets the delete area fill the row's full height beside the content.
        holder.deleteLayout.getLayoutParams().height = holder.scrollViewItem.getMeasuredHeight();

        // right-to-left layouts swap the scroll bounds
        if (DeviceUtils2.isRightToLeft()) {
            minScrollX = deleteWidth;
            maxScrollX = 0;
        }

        // The position is passed so the shared snap listener can find this row's holder when it
        // snaps.
        scrollView.setup(scrollListener, position, minScrollX, maxScrollX, leftOffset);
    }

    /**
     * Walks indexes from 0 up to, but not including, the last child index, and resets the row
     * bound at each as an adapter position.
     */
    public void resetAllRows() {
        int firstPosition = 0;
        int lastPosition = recyclerView.getChildCount() - 1;
        for (int i=firstPosition; i<lastPosition; i++) {
            resetRow(i);
        }
    }

    public void resetRow(int position) {
        // Null when no holder is currently laid out at that position, in which case nothing is
        // scrolled.
        final NotificationViewHolder holder = (NotificationViewHolder)recyclerView.findViewHolderForAdapterPosition(position);
        if(null != holder) {
            holder.scrollView.smoothScrollTo(holder.scrollOffset, 0);
        }
    }


    /**
     * One listener for every row: when a row snaps, any other row that snapped earlier is smoothly
     * scrolled back to rest, and the new row is remembered; it may be null if its holder is not
     * found.
     */
    MHorizontalScrollView.PageSnapListener scrollListener = new MHorizontalScrollView.PageSnapListener() {
        @Override
        public void onPageSnapped(int position) {
            if (null != selectedHolder && selectedHolder.getAdapterPosition() != position) {
                selectedHolder.scrollView.smoothScrollTo(selectedHolder.scrollOffset, 0);
            }
            selectedHolder = (NotificationViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        }
    };

    /**
     * Static, so holders do not keep a reference to the adapter; the adapter reaches its views
     * directly.
     */
    public static class NotificationViewHolder extends RecyclerView.ViewHolder {
        final TextView routerView;
        final TextView titleView;
        final TextView timeView;
        final Button allowButton;
        final Button declineButton;
        final View notificationItem;
        final View deleteMenuOverlay;
        final View deleteLayout;
        final MHorizontalScrollView scrollView;
        View scrollViewItem;
        /**
         * The row's resting horizontal scroll position, written by updateRowWidths and read when a
         * row is restored, reset or closed.
         */
        int scrollOffset;

        public NotificationViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.tv_Title);
            timeView = (TextView) view.findViewById(R.id.tv_TimeStamp);
            routerView = (TextView) view.findViewById(R.id.tv_routerName);
            ViewGroup stub = (ViewGroup) view.findViewById(R.id.notification_background);
            allowButton = (Button) view.findViewById(R.id.btnAllow);
            declineButton = (Button) view.findViewById(R.id.btnDecline);
            View progressBar = view.findViewById(R.id.progressBar);
            notificationItem = view.findViewById(R.id.notificationItem);
            deleteLayout = view.findViewById(R.id.deleteLayout);
            scrollView = (MHorizontalScrollView) view.findViewById(R.id.scrollView);
            deleteMenuOverlay = view.findViewById(R.id.transparentViewForDeleteMenu);
            scrollViewItem = view.findViewById(R.id.scrollViewItem);

            Resources res = view.getResources();
            int width = res.getDisplayMetrics().widthPixels;
            // The content is made as wide as the screen, so anything beside it in the scroll view
            // stays off-screen until the row is scrolled.
            notificationItem.getLayoutParams().width = width;
        }
    }
}
