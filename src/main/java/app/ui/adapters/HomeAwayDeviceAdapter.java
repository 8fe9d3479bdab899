/*
 * Lists devices with name, manufacturer, an OS glyph and a type icon, and shows a check mark on
 * each device whose id is in selectedIds. The adapter only reads selectedIds; the caller changes
 * it and notifies the adapter. getDevice maps a clicked position back to a Device, or null past
 * the end.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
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

public class HomeAwayDeviceAdapter extends RecyclerView.Adapter<HomeAwayDeviceAdapter.HomeAwayViewHolder> {

    public class HomeAwayViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView manufacturerView;
        private final TextView osIconView;
        private final ImageView deviceIconView;
        private final ImageView checkView;
        HomeAwayViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.haDeviceName);
            manufacturerView = (TextView) itemView.findViewById(R.id.manufacturerName);
            osIconView = (TextView)itemView.findViewById(R.id.osIcon);
            deviceIconView = (ImageView) itemView.findViewById(R.id.deviceIconIv);
            checkView= (ImageView) itemView.findViewById(R.id.deviceCheckIcn);
            // getOsIcon returns glyph text, so the view needs an icon font from the app's assets;
            // it is loaded again for every new holder.
            osIconView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/FontAwesome.otf"));
        }
    }

    private final List<Device> devices;
    /**
     * Matched with contains against Device.getId, so ids must equal the device ids exactly; held
     * by reference, not copied.
     */
    private final List<String> selectedIds;
    private Context context;

    public HomeAwayDeviceAdapter(Context context, List<Device> devices, List<String> selectedIds) {
        this.devices = devices;
        this.selectedIds = selectedIds;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(HomeAwayViewHolder holder, int position) {
        Device device = getDevice(position);
        holder.nameView.setText(device.getDisplayName());
        holder.manufacturerView.setText(device.getManufacturer());
        holder.osIconView.setText(DeviceUtils2.getOsIcon(device.getOsVersion()));
        holder.deviceIconView.setImageResource(DeviceUtils2.smallIcons.get(getDevice(position).getType()));
        boolean selected = selectedIds.contains(device.getId());
        // INVISIBLE rather than GONE keeps the check mark's space, so row layout does not shift
        // between selected and unselected rows.
        holder.checkView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public HomeAwayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_away_device_row, parent, false);
        // Ripple drawables need API 21 (Lollipop); older versions get a plain white background
        // instead, and the two branches cover every version.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.findViewById(R.id.ha_device_row).setBackground(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ripple));
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            view.findViewById(R.id.ha_device_row).setBackground(androidx.core.content.ContextCompat.getDrawable(context, android.R.color.white));
        }
        return new HomeAwayViewHolder(view);
    }

    public Device getDevice(int pos) {
        // A position past the end gives null instead of an exception, so callers must check; a
        // negative position still throws from get.
        return pos < devices.size() ? devices.get(pos) : null;
    }
}
