/*
 * Shows one stock multiple-choice row per entry of days and keeps the checked state in the
 * caller's selectedDays array, which is held by reference and edited in place. The caller
 * therefore sees every change without copying anything back, and getSelectedDays hands out that
 * same array. Each tap flips the flag for the tapped row, redraws its check mark and then calls
 * the listener.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lists the repeat day names of a time block, each with a check mark. A tap flips that day's
 * 1/0 flag in selectedDays and tells the listener.
 */
public class RepeatDaysAdapter extends RecyclerView.Adapter<RepeatDaysAdapter.DayViewHolder> {

    public interface OnDaysChangedListener {
        void onDaysChanged();
    }

    private final String[] days;
    /**
     * Parallel to days: 1 shows a day as checked and any other value shows it as unchecked.
     */
    private final int[] selectedDays;
    private final OnDaysChangedListener listener;

    public RepeatDaysAdapter(String[] days, int[] selectedDays, OnDaysChangedListener listener) {
        this.days = days;
        this.selectedDays = selectedDays;
        this.listener = listener;
    }

    public int[] getSelectedDays() {
        return selectedDays;
    }

    @Override
    public int getItemCount() {
        return days.length;
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        return new DayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DayViewHolder holder, int position) {
        holder.dayView.setText(days[position]);
        holder.dayView.setChecked(selectedDays[position] == 1);
        holder.dayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position when the tap happens rather than using the bound position,
                // because a recycled holder may be showing another row by then.
                int index = holder.getAdapterPosition();
                // Any value other than 1 counts as off, so a stored 2 shows unchecked and becomes
                // 1 on a tap.
                selectedDays[index] = selectedDays[index] == 1 ? 0 : 1;
                holder.dayView.setChecked(selectedDays[index] == 1);
                listener.onDaysChanged();
            }
        });
    }

    public class DayViewHolder extends RecyclerView.ViewHolder {

        final CheckedTextView dayView;

        public DayViewHolder(View view) {
            super(view);
            // The root of the stock multiple-choice layout is itself a CheckedTextView, so the
            // whole row is cast.
            dayView = (CheckedTextView) view;
        }
    }
}
