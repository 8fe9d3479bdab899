/*
 * Shows a list of access schedules, one row each, with the start and end times, the repeat days
 * and a delete icon. Times are stored as minutes after midnight and split into hours and minutes
 * for display, following the device's 12- or 24-hour setting. Deleting is left to the listener,
 * which receives the row position; the adapter does not change its list.
 */
package app.ui.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dlink.mcafee.defend.R;

import app.device.util.DeviceUtils2;
import app.notification.AccessSchedule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TimeControlAdapter extends RecyclerView.Adapter<TimeControlAdapter.TimeBlockViewHolder> {

    /**
     * Held by reference, so changes the caller makes show only after the adapter is notified.
     */
    private List<AccessSchedule> items;
    private Context context;
    private final TimeBlockListener listener;

    public AccessSchedule getItem(int position) {
        return items.get(position);
    }

    public interface TimeBlockListener {
        /**
         * Receives the position captured when the row was bound; removing the item and notifying
         * the adapter is up to the implementation.
         */
        void onDelete(int position);
    }

    public TimeControlAdapter(List<AccessSchedule> items, Context context, TimeBlockListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(TimeBlockViewHolder holder, final int position) {
        AccessSchedule item = items.get(position);

        // A start time of 570 minutes gives hour 9 and minute 30.
        int startHour = item.getStartTime()/60;
        int startMinutes = item.getStartTime()%60;

        int endHour = item.getEndTime()/60;
        int endMinutes = item.getEndTime()%60;

        holder.fromView.setText(formatTime(startHour, startMinutes));
        holder.toView.setText(formatTime(endHour, endMinutes));

        ArrayList<AccessSchedule.Weekday> days = item.getDays();
        // Flags indexed by Weekday ordinal, 1 for each scheduled day, which is the form
        // getRepeatDaysText takes; this relies on Weekday having at most seven constants.
        int[] daysInt = new int[7];
        for (AccessSchedule.Weekday day : days) {
            daysInt[day.ordinal()] = 1;
        }

        holder.repeatView.setText(DeviceUtils2.getRepeatDaysText(context, daysInt));
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, tapping delete does nothing.
                if (null != listener){
                    listener.onDelete(position);
                }
            }
        });
    }


    @Override
    public TimeBlockViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.time_control_row, parent, false);
        return new TimeBlockViewHolder(view);
    }

    /**
     * Uses today's date with only the hour and minute set, since the patterns show neither the
     * date nor seconds. For 1290 minutes (21:30) the 24-hour pattern gives "21:30" and the 12-hour
     * one "9:30 pm", lowercased from the locale's marker.
     */
    private String formatTime(int startHour, int startMinutes) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, startHour);
        cal.set(Calendar.MINUTE, startMinutes);
        SimpleDateFormat sdf = DateFormat.is24HourFormat(context) ? new SimpleDateFormat("HH:mm", Locale.getDefault()) : new SimpleDateFormat("h:mm a", Locale.getDefault());
        return sdf.format(cal.getTime()).toLowerCase();
    }

    /**
     * Inner rather than static, though it uses nothing from the adapter; it only resolves the
     * row's views once.
     */
    public class TimeBlockViewHolder extends RecyclerView.ViewHolder {
        TextView fromView;
        TextView toView;
        TextView repeatView;
        ImageView deleteView;

        public TimeBlockViewHolder(View view) {
            super(view);
            fromView = (TextView) view.findViewById(R.id.tvFrom);
            toView = (TextView) view.findViewById(R.id.tvTo);
            repeatView = (TextView) view.findViewById(R.id.tvRepeat);
            deleteView = (ImageView) view.findViewById(R.id.ivDeleteTimeBlock);
        }
    }

}
