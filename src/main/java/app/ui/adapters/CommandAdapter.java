/*
 * Shows each voice task as a row with its title, an allow switch and a matching icon and label.
 * The constructor clones the tasks it is given, so a toggle changes only the copies. Each toggle
 * sets the copy's access, redraws the row's status, and adds the copy to changedItems or removes
 * it, and the host reads that list to save only what differs.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.notification.Permission;

import com.dlink.mcafee.defend.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Voice tasks with an allow switch each. Toggles change this adapter's clones only and are
 * collected in changedItems for the host to save.
 */
public class CommandAdapter extends RecyclerView.Adapter<CommandAdapter.CommandViewHolder> {

    /**
     * Caches the four views of a row so that binding does no lookups.
     */
    public class CommandViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final SwitchCompat switchView;
        private final ImageView statusIconView;
        private final TextView statusTextView;
        CommandViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tvCategory);
            switchView = (SwitchCompat) itemView.findViewById(R.id.switchOne);
            statusIconView = (ImageView) itemView.findViewById(R.id.cfStatusIv);
            statusTextView = (TextView) itemView.findViewById(R.id.cfStatusTv);
        }
    }

    private final Context context;
    private final List<Permission> tasks;
    /**
     * Holds this adapter's clones, not the caller's originals, in the order they were first
     * toggled.
     */
    public List<Permission> changedItems = new ArrayList<Permission>();

    public CommandAdapter(Context context, List<Permission> items) {
        this.context = context;
        // The list is sized for every item, but a task whose clone fails is only logged and
        // dropped, so tasks can be shorter than items and later positions shift by one.
        this.tasks = new ArrayList<Permission>(items.size());
        for (Permission task : items) {
            try {
                this.tasks.add((Permission) task.clone());
            } catch (CloneNotSupportedException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    @Override
    public CommandViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.categories_list_item, parent, false);
        return new CommandViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CommandViewHolder holder, int position) {
        // Captured by the listener below, which is replaced on every bind, so a toggle always
        // edits the task the row now shows.
        final Permission task = tasks.get(position);
        holder.nameView.setText(task.getTitle());
        // A recycled row still holds another task's listener, which setChecked would fire.
        holder.switchView.setOnCheckedChangeListener(null);
        boolean isAllowed = task.getPermission() == Permission.Access.ALLOWED;
        // No listener is attached at this point, so showing the stored state records no change.
        holder.switchView.setChecked(isAllowed);
        // setChecked alone does not redraw the icon and the label, so they are set here for the
        // bound state.
        updateCheckedState(holder, isAllowed);
        holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only the clone changes; the caller's list stays as it was.
                task.setAccess(isChecked ? Permission.Access.ALLOWED : Permission.Access.DENIED);
                updateCheckedState(holder, isChecked);
                // Toggling twice returns to the original state, so the task is no longer changed
                if (changedItems.contains(task))
                    changedItems.remove(task);
                else
                    changedItems.add(task);
            }
        });
    }

    /**
     * Both branches set the icon, the text and the colour, so a recycled row never keeps the other
     * state's look.
     */
    private void updateCheckedState(CommandViewHolder holder, boolean isChecked) {
        if (isChecked) {
            holder.statusIconView.setImageResource(R.drawable.icn_category_allowed);
            holder.statusTextView.setText(R.string.allow);
            holder.statusTextView.setTextColor(context.getResources().getColor(R.color.allowed_cf_color));
        } else {
            holder.statusIconView.setImageResource(R.drawable.icn_category_blocked);
            holder.statusTextView.setText(R.string.block);
            holder.statusTextView.setTextColor(context.getResources().getColor(R.color.blocked_cf_color));
        }
    }
}
