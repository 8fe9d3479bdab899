/*
 * Offers a searchable list of device types to pick from, each row showing a name and an icon from
 * DeviceUtils2. The type list is one static ArrayList shared by every instance. filteredTypes
 * points either at that list or at a new filtered list, and getTypeAt maps a clicked position back
 * to a type in whichever list is shown. getFilter matches the search text against each type's
 * display name ignoring case, and publishResults swaps the shown list and redraws.
 */
package app.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.device.util.DeviceUtils2;
import app.notification.Device;

import com.dlink.mcafee.defend.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceSelectionAdapter extends RecyclerView.Adapter<DeviceSelectionAdapter.DeviceSelectionViewHolder> implements Filterable{

    /**
     * Filled once when the class loads; the order of the adds is the order the rows appear in when
     * no filter is active.
     */
    private static final ArrayList<Device.DeviceType> deviceTypes = new ArrayList<>();

    static {
        deviceTypes.add(Device.DeviceType.ALARM_SYSTEM);
        deviceTypes.add(Device.DeviceType.AUDIO_BRIDGE);
        deviceTypes.add(Device.DeviceType.AV_RECEIVER);
        deviceTypes.add(Device.DeviceType.BABY_MONITOR);
        deviceTypes.add(Device.DeviceType.BASEPORT);
        deviceTypes.add(Device.DeviceType.CAMERA);
        deviceTypes.add(Device.DeviceType.DESKTOP);
        deviceTypes.add(Device.DeviceType.DEVELOPMENT_BOARD);
        deviceTypes.add(Device.DeviceType.DOORBELL);
        deviceTypes.add(Device.DeviceType.DRONE);
        deviceTypes.add(Device.DeviceType.DVR);
        deviceTypes.add(Device.DeviceType.E_READER);
        deviceTypes.add(Device.DeviceType.CONSOLE);
        deviceTypes.add(Device.DeviceType.HOME_ENERGY_SYSTEM);
        deviceTypes.add(Device.DeviceType.HOME_THEATER);
        deviceTypes.add(Device.DeviceType.KITCHEN_APPLIANCE);
        deviceTypes.add(Device.DeviceType.LAPTOP);
        deviceTypes.add(Device.DeviceType.MEDIA_PLAYER);
        deviceTypes.add(Device.DeviceType.MEDICAL_DEVICE);
        deviceTypes.add(Device.DeviceType.NETWORK_ADAPTER);
        deviceTypes.add(Device.DeviceType.NETWORK_MONITOR);
        deviceTypes.add(Device.DeviceType.IOT);
        deviceTypes.add(Device.DeviceType.PRINTER);
        deviceTypes.add(Device.DeviceType.ROBOT);
        deviceTypes.add(Device.DeviceType.ROUTER);
        deviceTypes.add(Device.DeviceType.SECURITY_CONTROLLER);
        deviceTypes.add(Device.DeviceType.SENSORS);
        deviceTypes.add(Device.DeviceType.SET_TOP_BOX);
        deviceTypes.add(Device.DeviceType.SMART_BULB);
        deviceTypes.add(Device.DeviceType.SMART_HOME_DEVICE);
        deviceTypes.add(Device.DeviceType.SMART_HUB);
        deviceTypes.add(Device.DeviceType.LOCK);
        deviceTypes.add(Device.DeviceType.SMARTPHONE);
        deviceTypes.add(Device.DeviceType.SMART_PLUG);
        deviceTypes.add(Device.DeviceType.SMART_SCALE);
        deviceTypes.add(Device.DeviceType.TV);
        deviceTypes.add(Device.DeviceType.SPEAKER);
        deviceTypes.add(Device.DeviceType.SPRINKLER_SYSTEM);
        deviceTypes.add(Device.DeviceType.STORAGE);
        deviceTypes.add(Device.DeviceType.STREAMING_DEVICE);
        deviceTypes.add(Device.DeviceType.SWITCH);
        deviceTypes.add(Device.DeviceType.TABLET);
        deviceTypes.add(Device.DeviceType.THERMOSTAT);
        deviceTypes.add(Device.DeviceType.TOYS);
        deviceTypes.add(Device.DeviceType.TV_TUNER);
        deviceTypes.add(Device.DeviceType.GENERIC);
        deviceTypes.add(Device.DeviceType.VOICE_ASSISTANT);
        deviceTypes.add(Device.DeviceType.VOIP_SYSTEM);
        deviceTypes.add(Device.DeviceType.WEARABLE);
        deviceTypes.add(Device.DeviceType.WIFI_EXTENDER);
    }

    /**
     * Returns the shared list itself, so callers see and can change the same instance the adapter
     * shows.
     */
    public static ArrayList<Device.DeviceType> getDeviceTypes() {
        return deviceTypes;
    }

    /**
     * Starts as the full shared list and is replaced only by publishResults.
     */
    List<Device.DeviceType> filteredTypes;
    private Context context;

    public DeviceSelectionAdapter(Context context) {
        this.context = context;
        // The generic type is not offered for selection
        deviceTypes.remove(Device.DeviceType.GENERIC);
        // Aliases the shared list, so a new adapter shows every type until a filter runs.
        filteredTypes = deviceTypes;
    }

    @Override
    public int getItemCount() {
        return filteredTypes.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(DeviceSelectionViewHolder holder, int position) {
        holder.nameView.setText(DeviceUtils2.getDeviceName(context, filteredTypes.get(position)));
        holder.iconView.setImageResource(DeviceUtils2.smallIcons.get(filteredTypes.get(position)));
    }

    @Override
    public DeviceSelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null parent, the layout_ attributes on the row's root are not applied and
        // RecyclerView gives the row its default layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_selection_row, null);
        return new DeviceSelectionViewHolder(view);
    }

    public class DeviceSelectionViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final ImageView iconView;
        DeviceSelectionViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.device_name);
            iconView = (ImageView) itemView.findViewById(R.id.device_icon);
        }
    }

    /**
     * Reads from filteredTypes, so a click position maps to the type the user saw. Example: if a
     * filter leaves three types, position 0 is the first of those three, not deviceTypes.get(0).
     */
    public Device.DeviceType getTypeAt(int position) {
        return filteredTypes.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence _constraint) {
                String constraint = _constraint.toString();
                ArrayList<Device.DeviceType> filtered;
                // Empty search text returns the shared full list itself, so clearing the search
                // shows all types without building a new list.
                if(TextUtils.isEmpty(constraint))
                    filtered = getDeviceTypes();
                else {
                    filtered = new ArrayList<>();
                    for (Device.DeviceType deviceType : getDeviceTypes()) {
                        String name = DeviceUtils2.getDeviceName(context, deviceType);
                        // Substring match on lowercased names in the context's language. Example:
                        // constraint "Plug" becomes "plug" and matches a name "Smart Plug" lowered
                        // to "smart plug".
                        if(name.toLowerCase().contains(constraint.toLowerCase())) filtered.add(deviceType);
                    }
                }
                // filteredTypes is replaced in publishResults, on the main thread, from results.values.
                FilterResults results = new FilterResults();
                results.values = filtered;
                return results;
            }

            @Override
            protected void publishResults(CharSequence sequence, FilterResults filterResults) {
                // The cast holds because performFiltering always stores an ArrayList of
                // DeviceType; notifyDataSetChanged is used because the list can change length and
                // order at once.
                filteredTypes = (List<Device.DeviceType>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
