/*
 * Shows a list of devices, one row per device with its display name, a type icon and an unassign
 * button. The adapter keeps the caller's list by reference and reads it by position on every bind.
 * A click on a row's unassign button reports that row's index to the OnUnassignListener given at
 * construction, and the caller decides what to do with the list.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.device.util.DeviceUtils2;
import app.notification.Device;

import com.dlink.mcafee.defend.R;

import java.util.List;

public class AssignedDeviceAdapter extends RecyclerView.Adapter<AssignedDeviceAdapter.AssignedDeviceViewHolder> {

    /**
     * Held by reference, so edits the caller makes to this list appear once the caller notifies
     * the adapter.
     */
    private final List<Device> devices;
    private final OnUnassignListener listener;

    public AssignedDeviceAdapter(List<Device> devices, OnUnassignListener listener) {
        this.devices = devices;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of a NullPointerException, and onBindViewHolder is
        // then never called.
        if(devices == null) return 0;
        return devices.size();
    }

    @Override
    public void onBindViewHolder(AssignedDeviceViewHolder holder, final int position) {
        getNameView(holder).setText(devices.get(position).getDisplayName());
        getIconView(holder).setImageResource(DeviceUtils2.smallIcons.get(devices.get(position).getType()));
        // The click listener reports the position this row had when it was last bound, which is an
        // index into devices.
        getUnassignView(holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onUnassign(position);
            }
        });
    }

    @Override
    public AssignedDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.assigned_device_list_row, parent, false);
        return new AssignedDeviceViewHolder(view);
    }

    /**
     * These static accessors read the holder's private fields, and onBindViewHolder reaches the
     * row views only through them.
     */
    static TextView getNameView(AssignedDeviceViewHolder holder) { return holder.nameView; }
    static ImageView getIconView(AssignedDeviceViewHolder holder) { return holder.iconView; }
    static ImageView getUnassignView(AssignedDeviceViewHolder holder) { return holder.unassignView; }

    /**
     * Looks up the three child views once per inflated row, so rebinding a recycled row needs no
     * findViewById calls.
     */
    public class AssignedDeviceViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final ImageView unassignView;
        private final ImageView iconView;
        AssignedDeviceViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.device_name);
            unassignView = (ImageView) itemView.findViewById(R.id.unassignIv);
            iconView = (ImageView) itemView.findViewById(R.id.device_icon);
        }
    }

    /**
     * deviceIndex is a position in the list passed to the adapter's constructor.
     */
    public interface OnUnassignListener {
        void onUnassign(int deviceIndex);
    }
}
