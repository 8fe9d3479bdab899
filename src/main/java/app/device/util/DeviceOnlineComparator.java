package app.device.util;

import app.notification.Device;

import java.util.Comparator;

/**
 * Sort devices by the online status, puts all the ONLINE devices on top.
 */
public class DeviceOnlineComparator implements Comparator<Device> {
    @Override
    public int compare(Device lhs, Device rhs) {
        // Devices are only split into online and not online; two devices on the same side compare
        // equal, so a stable sort keeps their order.
        if ((lhs.getConnectivity() == Device.Connectivity.ONLINE) && (rhs.getConnectivity() == Device.Connectivity.ONLINE)) {
            return 0;
        }
        if (lhs.getConnectivity() == Device.Connectivity.ONLINE)
            return -1;
        if (rhs.getConnectivity() == Device.Connectivity.ONLINE)
            return 1;
        return 0;
    }
}
