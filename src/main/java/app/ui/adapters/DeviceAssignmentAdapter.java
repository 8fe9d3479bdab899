/*
 * Shows a list of devices as rows, each with the device's display name, an icon chosen by its type
 * and a check mark shown when that device is also in the assigned list. Both lists are supplied by
 * the caller and read on every bind, so changes to them appear once the caller notifies the
 * adapter. The adapter never changes either list itself.
 */
package app.ui.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dlink.mcafee.defend.R;

import app.device.util.DeviceUtils2;
import app.notification.Device;

import java.util.ArrayList;

public class DeviceAssignmentAdapter extends RecyclerView.Adapter<DeviceAssignmentAdapter.DeviceViewHolder> {

    private Context context;
    private final ArrayList<Device> deviceList;
    /**
     * Membership is tested with contains, so a device counts as assigned when Device's equals
     * matches an entry here, not only when it is the same object.
     */
    private final ArrayList<Device> assignedList;

    public DeviceAssignmentAdapter(Context context, ArrayList<Device> deviceList, ArrayList<Device> assignedList) {
        this.deviceList = deviceList;
        this.assignedList = assignedList;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // Only the full device list decides the row count; assigned devices missing from it are
        // never shown.
        return deviceList.size();
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_assignment_row, parent, false);
        DeviceViewHolder viewHolder = new DeviceViewHolder(view);
        // Exactly one branch runs because the two tests are complements: a ripple drawable from
        // API level 21 on, a plain white background below it.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            view.findViewById(R.id.dev_assign_row).setBackground(ContextCompat.getDrawable(context,R.drawable.ripple));
        } else if (Build.VERSION.SDK_INT <android.os.Build.VERSION_CODES.LOLLIPOP){
            view.findViewById(R.id.dev_assign_row).setBackground(ContextCompat.getDrawable(context,android.R.color.white));
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {

        holder.nameView.setText(deviceList.get(position).getDisplayName());

        Device dev = deviceList.get(position);
        // The type selects an entry in the small-icon table, so every type that reaches this line
        // needs a matching entry.
        holder.iconView.setImageResource(DeviceUtils2.smallIcons.get(dev.getType()));

        boolean assigned = assignedList.contains(dev);
        // INVISIBLE rather than GONE keeps the check mark's space, so names line up whether or not
        // a row is checked.
        holder.checkView.setVisibility(assigned?View.VISIBLE:View.INVISIBLE);
    }

    /**
     * Resolves the row's views once per holder so binding only sets values.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView;
        final ImageView iconView;
        final ImageView checkView;

        public DeviceViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.device_assignment_device_name);
            iconView = (ImageView) view.findViewById(R.id.device_assignment_device_icon);
            checkView = (ImageView) view.findViewById(R.id.device_assignment_check);
        }
    }
}
