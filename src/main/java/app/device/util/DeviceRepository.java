package app.device.util;

import app.notification.Notification2;
import app.notification.NotificationManager2;
import app.notification.RouterApiBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The Device List Repository
 **/
public class DeviceRepository {

    public static DeviceRepository instance = null;

    /**
     * Set only by getInstance, so the instance methods rely on the repository having been obtained
     * through it rather than the public constructor.
     */
    public static NotificationManager2 deviceService;

    public ArrayList<Notification2> devices = null;


    /**
     * Filter-out all notifications except
     * "NEW_DEVICE", "IOT", "REQUEST_ACCESS", "ROUTER_ERROR", "UNKNOWN",
     * "MALICIOUS_COMMUNICATION", "BOTNET_IP", "BOTNET_DOMAIN", "TRACKER_DOMAIN",
     * "REVOKED_TLS_CERT", "MLS", "DDoS", "ANOMALY_FREQUENT", "ANOMALY_UNKNOWN"
     * @param item
     * @return
     */
    public static boolean isAlertDevice(Notification2 item) {
        // A null type matches none of these and is left out.
        Notification2.Type type = item.getType();
        boolean useit = (type == Notification2.Type.NEW_DEVICE)
                || (type == Notification2.Type.IOT)
                || (type == Notification2.Type.REQUEST_ACCESS)
                || (type == Notification2.Type.ROUTER_ERROR)
                || (type == Notification2.Type.UNKNOWN)
                || (type == Notification2.Type.MALICIOUS_COMMUNICATION)
                || (type == Notification2.Type.BOTNET_IP)
                || (type == Notification2.Type.BOTNET_DOMAIN)
                || (type == Notification2.Type.TRACKER_DOMAIN)
                || (type == Notification2.Type.REVOKED_TLS_CERT)
                || (type == Notification2.Type.MLS)
                || (type == Notification2.Type.DDoS)
                || (type == Notification2.Type.ANOMALY_FREQUENT)
                || (type == Notification2.Type.ANOMALY_UNKNOWN);
        return  useit;
    }

    public DeviceRepository() {
    }

    /**
     * gets an instance of DeviceRepository singleton
     */
    public static DeviceRepository getInstance() {
        synchronized(DeviceRepository.class) {
            if (instance == null) {
                instance = new DeviceRepository();
                deviceService = NotificationManager2.getInstance();
            }
            return instance;
        }
    }

    /**
     * Gets complete list of Devices.
     */
    public List<Notification2> getDevices() {
        // Rebuilds on every call, so each call returns a new list; lists returned earlier are not
        // updated.
        refreshDevices();
        return devices;
    }

    /**
     * Un-pairs or forgets the given device from the router
     *
     * @param dev
     * @param callback
     */
    public void forgetDevice(Notification2 dev, RouterApiBase.Callback callback) {
        // The forget request is sent first, and the device leaves the local list at once, before
        // the callback reports the outcome. Lookup uses equals.
        deviceService.deleteNotification(dev, callback);
        int index = devices.indexOf(dev);
        if (index >= 0 && index < devices.size()) {
            devices.remove(index);
        }
    }

    /**
     * Perform block/pause action on the list of Devices
     *
     * @param devices
     * @param actionType
     * @param callback
     * @see #forgetDevice(Notification2, RouterApiBase.Callback)
     */
    public void applyToDevices(List<Notification2> devices, Notification2.Status actionType,
            RouterApiBase.Callback callback) {
        deviceService.updateNotificationStatus(devices, actionType, callback);
    }

    /**
     * Rebuilds the device list from the notifications currently held by the notification manager
     */
    public void refreshDevices() {
        // A fresh list is assigned rather than clearing the old one, so a list handed out earlier
        // by getDevices stays unchanged.
        devices = new ArrayList<>();
        List<Notification2> queue = deviceService.getNotifications();
        for (Notification2 item : queue) {
            if (isAlertDevice(item)) {
                devices.add(item);
            }
        }
    }

}
