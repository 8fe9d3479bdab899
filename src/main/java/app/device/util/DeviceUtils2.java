/*
 * Maps device types to drawable resources and localized names, formats schedule repeat days and
 * time zone offsets, opens web pages and app screens, and answers small questions such as email
 * validity, layout direction and whether a device is registered. The three icon maps are filled
 * once by the static initializer, while the name map is filled lazily on the first getDeviceName
 * call from a string array, so its contents come from the context passed that first time. A single
 * static flag carries layout direction: updateLayoutDirection writes it from an activity's window
 * and isRightToLeft reads it back. The link-opening methods share one pattern: build a view intent
 * and start it only when some activity can handle it.
 */
package app.device.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.activities.DeviceDetailsActivity;
import com.intel.shg.activities.DeviceListActivity;
import com.intel.shg.activities.ProfileListActivity;

import app.analytics.Analytics;
import app.cache.DataCache;
import app.notification.Device;
import app.notification.NotificationAction;
import app.notification.Router;
import app.notification.RouterManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;

/**
 * Common utility methods for device icons and names, display text, links and notifications.
 */
public class DeviceUtils2 {

    /**
     * Compact icons keyed by device type. The map reference is final but its contents are not, so
     * a put from any caller changes what every other caller sees.
     */
    public static final LinkedHashMap<Device.DeviceType,Integer> smallIcons = new LinkedHashMap<>();
    /**
     * Larger icons for the device details screen, keyed by device type like the other icon maps.
     */
    public static final LinkedHashMap<Device.DeviceType,Integer> detailIcons = new LinkedHashMap<>();
    /**
     * Icons for a device type's selected state. A lookup for a type with no entry returns null, so
     * a caller that unboxes the Integer needs every type it passes to be present.
     */
    public static final LinkedHashMap<Device.DeviceType,Integer> selectedIcons = new LinkedHashMap<>();
    /**
     * Localized display names per device type. It stays empty until getDeviceName fills it, and
     * that emptiness is the only signal that the fill has happened.
     */
    public static final LinkedHashMap<Device.DeviceType,String> deviceNames = new LinkedHashMap<>();

    /**
     * Runs once when the class is loaded, before any static method can be used, so the icon maps
     * are ready on first access. The name map is not filled here because reading resources needs a
     * Context.
     */
    static
    {
        // Several types share an icon: MULTI_MEDIA reuses the media player image, MOBILE the
        // smartphone image and PHABLET the tablet image. The same aliasing appears in the two
        // blocks below and in the name table.
        selectedIcons.put(Device.DeviceType.ALARM_SYSTEM, R.drawable.icn_alarm_selected);
        selectedIcons.put(Device.DeviceType.AUDIO_BRIDGE, R.drawable.icn_audio_bridge_selected);
        selectedIcons.put(Device.DeviceType.AV_RECEIVER, R.drawable.icn_av_receiver_selected);
        selectedIcons.put(Device.DeviceType.BABY_MONITOR, R.drawable.icn_baby_monitor_selected);
        selectedIcons.put(Device.DeviceType.BASEPORT, R.drawable.icn_base_port_selected);
        selectedIcons.put(Device.DeviceType.CAMERA, R.drawable.icn_security_camera_selected);
        selectedIcons.put(Device.DeviceType.DESKTOP, R.drawable.icn_desktop_selected);
        selectedIcons.put(Device.DeviceType.DEVELOPMENT_BOARD, R.drawable.icn_dev_board_selected);
        selectedIcons.put(Device.DeviceType.DOORBELL, R.drawable.icn_doorbell_selected);
        selectedIcons.put(Device.DeviceType.DRONE, R.drawable.icn_drone_selected);
        selectedIcons.put(Device.DeviceType.DVR, R.drawable.icn_dvr_selected);
        selectedIcons.put(Device.DeviceType.E_READER, R.drawable.icn_ereader_selected);
        selectedIcons.put(Device.DeviceType.CONSOLE, R.drawable.icn_game_console_selected);
        selectedIcons.put(Device.DeviceType.HOME_ENERGY_SYSTEM, R.drawable.icn_home_energy_system_selected);
        selectedIcons.put(Device.DeviceType.HOME_THEATER, R.drawable.icn_home_theater_selected);
        selectedIcons.put(Device.DeviceType.LAPTOP, R.drawable.icn_laptop_selected);
        selectedIcons.put(Device.DeviceType.KITCHEN_APPLIANCE, R.drawable.icn_kitchen_appl_selected);
        selectedIcons.put(Device.DeviceType.MEDIA_PLAYER, R.drawable.icn_media_player_selected);
        selectedIcons.put(Device.DeviceType.MULTI_MEDIA, R.drawable.icn_media_player_selected);
        selectedIcons.put(Device.DeviceType.MEDICAL_DEVICE, R.drawable.icn_medical_selected);
        selectedIcons.put(Device.DeviceType.NETWORK_ADAPTER, R.drawable.icn_nwk_adapter_selected);
        selectedIcons.put(Device.DeviceType.NETWORK_MONITOR, R.drawable.icn_nwk_monitor_selected);
        selectedIcons.put(Device.DeviceType.IOT, R.drawable.icn_iot_selected);
        selectedIcons.put(Device.DeviceType.PRINTER, R.drawable.icn_printer_selected);
        selectedIcons.put(Device.DeviceType.ROBOT, R.drawable.icn_robot_selected);
        selectedIcons.put(Device.DeviceType.ROUTER, R.drawable.icn_router_selected);
        selectedIcons.put(Device.DeviceType.SECURITY_CONTROLLER, R.drawable.icn_security_controller_selected);
        selectedIcons.put(Device.DeviceType.SENSORS, R.drawable.icn_sensor_selected);
        selectedIcons.put(Device.DeviceType.SET_TOP_BOX, R.drawable.icn_settopbox_selected);
        selectedIcons.put(Device.DeviceType.SMART_BULB, R.drawable.icn_bulb_selected);
        selectedIcons.put(Device.DeviceType.SMART_HOME_DEVICE, R.drawable.icn_smart_home_selected);
        selectedIcons.put(Device.DeviceType.SMART_HUB, R.drawable.icn_smart_hub_selected);
        selectedIcons.put(Device.DeviceType.LOCK, R.drawable.icn_smart_lock_selected);
        selectedIcons.put(Device.DeviceType.SMARTPHONE, R.drawable.icn_smartphone_selected);
        selectedIcons.put(Device.DeviceType.MOBILE, R.drawable.icn_smartphone_selected);
        selectedIcons.put(Device.DeviceType.SMART_PLUG, R.drawable.icn_smart_plug_selected);
        selectedIcons.put(Device.DeviceType.SMART_SCALE, R.drawable.icn_smart_scale_selected);
        selectedIcons.put(Device.DeviceType.TV, R.drawable.icn_smarttv_selected);
        selectedIcons.put(Device.DeviceType.SPEAKER, R.drawable.icn_speaker_selected);
        selectedIcons.put(Device.DeviceType.SPRINKLER_SYSTEM, R.drawable.icn_sprinkler_selected);
        selectedIcons.put(Device.DeviceType.STORAGE, R.drawable.icn_storage_selected);
        selectedIcons.put(Device.DeviceType.STREAMING_DEVICE, R.drawable.icn_streaming_selected);
        selectedIcons.put(Device.DeviceType.SWITCH, R.drawable.icn_switche_socket_selected);
        selectedIcons.put(Device.DeviceType.TABLET, R.drawable.icn_tablet_selected);
        selectedIcons.put(Device.DeviceType.PHABLET, R.drawable.icn_tablet_selected);
        selectedIcons.put(Device.DeviceType.THERMOSTAT, R.drawable.icn_thermostat_selected);
        selectedIcons.put(Device.DeviceType.TOYS, R.drawable.icn_toy_selected);
        selectedIcons.put(Device.DeviceType.TV_TUNER, R.drawable.icn_tvtunner_selected);
        selectedIcons.put(Device.DeviceType.GENERIC, R.drawable.icn_unknown_selected);
        selectedIcons.put(Device.DeviceType.VOICE_ASSISTANT, R.drawable.icn_voice_assistant_selected);
        selectedIcons.put(Device.DeviceType.VOIP_SYSTEM, R.drawable.icn_voip_selected);
        selectedIcons.put(Device.DeviceType.WEARABLE, R.drawable.icn_wearable_selected);
        selectedIcons.put(Device.DeviceType.WIFI_EXTENDER, R.drawable.icn_wifi_extender_selected);

        // LinkedHashMap iterates in insertion order, and this block puts KITCHEN_APPLIANCE before
        // LAPTOP while the selected block does the reverse, so code that walks a map rather than
        // looking up a key sees a slightly different order here.
        detailIcons.put(Device.DeviceType.ALARM_SYSTEM,			R.drawable.icn_alarm_devdetail);
        detailIcons.put(Device.DeviceType.AUDIO_BRIDGE,			R.drawable.icn_audio_bridge_devdetail);
        detailIcons.put(Device.DeviceType.AV_RECEIVER,			R.drawable.icn_av_receiver_devdetail);
        detailIcons.put(Device.DeviceType.BABY_MONITOR,			R.drawable.icn_baby_monitor_devdetail);
        detailIcons.put(Device.DeviceType.BASEPORT,				R.drawable.icn_base_port_devdetail);
        detailIcons.put(Device.DeviceType.CAMERA,				R.drawable.icn_sec_camera_devdetail);
        detailIcons.put(Device.DeviceType.DESKTOP,				R.drawable.icn_desktop_devdetail);
        detailIcons.put(Device.DeviceType.DEVELOPMENT_BOARD,	R.drawable.icn_dev_board_devdetail);
        detailIcons.put(Device.DeviceType.DOORBELL,				R.drawable.icn_doorbell_devdetail);
        detailIcons.put(Device.DeviceType.DRONE,				R.drawable.icn_drone_devdetail);
        detailIcons.put(Device.DeviceType.DVR,					R.drawable.icn_dvr_devdetail);
        detailIcons.put(Device.DeviceType.E_READER,				R.drawable.icn_ereader_devdetail);
        detailIcons.put(Device.DeviceType.CONSOLE,				R.drawable.icn_gaming_console_devdetail);
        detailIcons.put(Device.DeviceType.HOME_ENERGY_SYSTEM,	R.drawable.icn_home_energy_devdetail);
        detailIcons.put(Device.DeviceType.HOME_THEATER,			R.drawable.icn_home_theater_devdetail);
        detailIcons.put(Device.DeviceType.KITCHEN_APPLIANCE,	R.drawable.icn_kitchen_appl_devdetail);
        detailIcons.put(Device.DeviceType.LAPTOP,				R.drawable.icn_laptop_devdetail);
        detailIcons.put(Device.DeviceType.MEDIA_PLAYER,			R.drawable.icn_media_player_devdetail);
        detailIcons.put(Device.DeviceType.MULTI_MEDIA,			R.drawable.icn_media_player_devdetail);
        detailIcons.put(Device.DeviceType.MEDICAL_DEVICE,		R.drawable.icn_medical_devdetail);
        detailIcons.put(Device.DeviceType.NETWORK_ADAPTER,		R.drawable.icn_nwk_adapter_devdetail);
        detailIcons.put(Device.DeviceType.NETWORK_MONITOR,		R.drawable.icn_nwk_monitor_devdetail);
        detailIcons.put(Device.DeviceType.IOT,					R.drawable.icn_iot_devdetail);
        detailIcons.put(Device.DeviceType.PRINTER,				R.drawable.icn_printer_devdetail);
        detailIcons.put(Device.DeviceType.ROBOT,				R.drawable.icn_robot_devdetail);
        detailIcons.put(Device.DeviceType.ROUTER,				R.drawable.icn_router_devdetail);
        detailIcons.put(Device.DeviceType.SECURITY_CONTROLLER,	R.drawable.icn_security_ctrlr_devdetail);
        detailIcons.put(Device.DeviceType.SENSORS,				R.drawable.icn_sensor_devdetail);
        detailIcons.put(Device.DeviceType.SET_TOP_BOX,			R.drawable.icn_settopbox_devdetail);
        detailIcons.put(Device.DeviceType.SMART_BULB,			R.drawable.icn_bulb_devdetail);
        detailIcons.put(Device.DeviceType.SMART_HOME_DEVICE,	R.drawable.icn_smarthome_devdetail);
        detailIcons.put(Device.DeviceType.SMART_HUB,			R.drawable.icn_smart_hub_devdetail);
        detailIcons.put(Device.DeviceType.LOCK,					R.drawable.icn_smart_lock_devdetail);
        detailIcons.put(Device.DeviceType.SMARTPHONE,			R.drawable.icn_smartphone_devdetial);
        detailIcons.put(Device.DeviceType.MOBILE,				R.drawable.icn_smartphone_devdetial);
        detailIcons.put(Device.DeviceType.SMART_PLUG,			R.drawable.icn_smart_plug_devdetail);
        detailIcons.put(Device.DeviceType.SMART_SCALE,			R.drawable.icn_smart_scale_devdetail);
        detailIcons.put(Device.DeviceType.TV,					R.drawable.icn_smarttv_devdetail);
        detailIcons.put(Device.DeviceType.SPEAKER,				R.drawable.icn_speaker_devdetial);
        detailIcons.put(Device.DeviceType.SPRINKLER_SYSTEM,		R.drawable.icn_sprinkler_devdetial);
        detailIcons.put(Device.DeviceType.STORAGE,				R.drawable.icn_storage_devdetial);
        detailIcons.put(Device.DeviceType.STREAMING_DEVICE,		R.drawable.icn_streaming_devdetail);
        detailIcons.put(Device.DeviceType.SWITCH,				R.drawable.icn_switch_socket_devdetail);
        detailIcons.put(Device.DeviceType.TABLET,				R.drawable.icn_tablet_devdetail);
        detailIcons.put(Device.DeviceType.PHABLET,				R.drawable.icn_tablet_devdetail);
        detailIcons.put(Device.DeviceType.THERMOSTAT,			R.drawable.icn_thermostat_devdetail);
        detailIcons.put(Device.DeviceType.TOYS,					R.drawable.icn_toy_devdetail);
        detailIcons.put(Device.DeviceType.TV_TUNER,				R.drawable.icn_tvtunner_devdetail);
        detailIcons.put(Device.DeviceType.GENERIC,				R.drawable.icn_unknown_devdetail);
        detailIcons.put(Device.DeviceType.VOICE_ASSISTANT,		R.drawable.icn_voice_assistane_devdetail);
        detailIcons.put(Device.DeviceType.VOIP_SYSTEM,			R.drawable.icn_voip_devdetail);
        detailIcons.put(Device.DeviceType.WEARABLE,				R.drawable.icn_wearable_devdetail);
        detailIcons.put(Device.DeviceType.WIFI_EXTENDER,		R.drawable.icn_wifi_extender_devdetail);

        // The compact variants follow the same type-to-drawable layout, so changing one type's
        // icon everywhere means editing all three blocks.
        smallIcons.put(Device.DeviceType.ALARM_SYSTEM,			R.drawable.icn_alarm_small);
        smallIcons.put(Device.DeviceType.AUDIO_BRIDGE,			R.drawable.icn_audio_bridge_small);
        smallIcons.put(Device.DeviceType.AV_RECEIVER,			R.drawable.icn_av_receiver_small);
        smallIcons.put(Device.DeviceType.BABY_MONITOR,			R.drawable.icn_baby_monitor_small);
        smallIcons.put(Device.DeviceType.BASEPORT,				R.drawable.icn_base_port_small);
        smallIcons.put(Device.DeviceType.CAMERA,				R.drawable.icn_camera_small);
        smallIcons.put(Device.DeviceType.DESKTOP,				R.drawable.icn_desktop_small);
        smallIcons.put(Device.DeviceType.DEVELOPMENT_BOARD,		R.drawable.icn_dev_board_small);
        smallIcons.put(Device.DeviceType.DOORBELL,				R.drawable.icn_doorbell_small);
        smallIcons.put(Device.DeviceType.DRONE,					R.drawable.icn_drone_small);
        smallIcons.put(Device.DeviceType.DVR,					R.drawable.icn_dvr_small);
        smallIcons.put(Device.DeviceType.E_READER,				R.drawable.icn_ereader_small);
        smallIcons.put(Device.DeviceType.CONSOLE,				R.drawable.icn_gaming_small);
        smallIcons.put(Device.DeviceType.HOME_ENERGY_SYSTEM,	R.drawable.icn_home_energy_small);
        smallIcons.put(Device.DeviceType.HOME_THEATER,			R.drawable.icn_home_theater_small);
        smallIcons.put(Device.DeviceType.LAPTOP,				R.drawable.icn_laptop_small);
        smallIcons.put(Device.DeviceType.KITCHEN_APPLIANCE,		R.drawable.icn_kitchen_appl_small);
        smallIcons.put(Device.DeviceType.MEDIA_PLAYER,			R.drawable.icn_media_player_small);
        smallIcons.put(Device.DeviceType.MULTI_MEDIA,			R.drawable.icn_media_player_small);
        smallIcons.put(Device.DeviceType.MEDICAL_DEVICE,		R.drawable.icn_medical_small);
        smallIcons.put(Device.DeviceType.NETWORK_ADAPTER,		R.drawable.icn_nwk_adapter_small);
        smallIcons.put(Device.DeviceType.NETWORK_MONITOR,		R.drawable.icn_nwk_monitor_small);
        smallIcons.put(Device.DeviceType.IOT,					R.drawable.icn_iot_small);
        smallIcons.put(Device.DeviceType.PRINTER,				R.drawable.icn_printer_small);
        smallIcons.put(Device.DeviceType.ROBOT,					R.drawable.icn_robot_small);
        smallIcons.put(Device.DeviceType.ROUTER,				R.drawable.icn_router_small);
        smallIcons.put(Device.DeviceType.SECURITY_CONTROLLER,	R.drawable.icn_security_ctrl_small);
        smallIcons.put(Device.DeviceType.SENSORS,				R.drawable.icn_sensor_edit_small);
        smallIcons.put(Device.DeviceType.SET_TOP_BOX,			R.drawable.icn_settopbox_small);
        smallIcons.put(Device.DeviceType.SMART_BULB,			R.drawable.icn_bulb_small);
        smallIcons.put(Device.DeviceType.SMART_HOME_DEVICE,		R.drawable.icn_smarthome_small);
        smallIcons.put(Device.DeviceType.SMART_HUB,				R.drawable.icn_smart_hub_small);
        smallIcons.put(Device.DeviceType.LOCK,					R.drawable.icn_lock_small);
        smallIcons.put(Device.DeviceType.SMARTPHONE,			R.drawable.icn_phone_small);
        smallIcons.put(Device.DeviceType.MOBILE,				R.drawable.icn_phone_small);
        smallIcons.put(Device.DeviceType.SMART_PLUG,			R.drawable.icn_smart_plug_small);
        smallIcons.put(Device.DeviceType.SMART_SCALE,			R.drawable.icn_smart_scale_small);
        smallIcons.put(Device.DeviceType.TV,					R.drawable.icn_smarttv_small);
        smallIcons.put(Device.DeviceType.SPEAKER,				R.drawable.icn_smart_speaker_small);
        smallIcons.put(Device.DeviceType.SPRINKLER_SYSTEM,		R.drawable.icn_sprinkler_small);
        smallIcons.put(Device.DeviceType.STORAGE,				R.drawable.icn_storage_small);
        smallIcons.put(Device.DeviceType.STREAMING_DEVICE,		R.drawable.icn_streaming_small);
        smallIcons.put(Device.DeviceType.SWITCH,				R.drawable.icn_switch_socket_small);
        smallIcons.put(Device.DeviceType.TABLET,				R.drawable.icn_tablet_small);
        smallIcons.put(Device.DeviceType.PHABLET,				R.drawable.icn_tablet_small);
        smallIcons.put(Device.DeviceType.THERMOSTAT,			R.drawable.icn_thermostat_small);
        smallIcons.put(Device.DeviceType.TOYS,					R.drawable.icn_toys_small);
        smallIcons.put(Device.DeviceType.TV_TUNER,				R.drawable.icn_tvtunner_small);
        smallIcons.put(Device.DeviceType.GENERIC,				R.drawable.icn_unknown_small);
        smallIcons.put(Device.DeviceType.VOICE_ASSISTANT,		R.drawable.icn_voice_assistant_small);
        smallIcons.put(Device.DeviceType.VOIP_SYSTEM,			R.drawable.icn_voip_small);
        smallIcons.put(Device.DeviceType.WEARABLE,				R.drawable.icn_wearable_small);
        smallIcons.put(Device.DeviceType.WIFI_EXTENDER,			R.drawable.icn_wifi_extender_small);
    }

    /**
     * Converts density-independent pixels to physical pixels using the display density of the
     * context's resources. For example, 16 dp on a screen of density 2.0 gives 32.0. The result is
     * a float and is not rounded.
     */
    public static float dpToPx(Context context, float dp)
    {
        // A null context yields 0 instead of throwing, so the caller gets a zero size rather than
        // a crash.
        if (context == null)
            return 0;

        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static String getHomeLocale()
    {
        // Reads from the application singleton's resources, so no Context is needed, but
        // SHGApplication.instance must already be set when this runs.
        return SHGApplication.instance.getResources().getString(R.string.home_locale);
    }

    /**
     * Returns the localized name for a type, or null for a type with no entry. On the first call
     * it fills deviceNames from the device_names array by fixed position, so that array must hold
     * at least 50 entries in exactly this order. Later calls ignore the context and return the
     * names read that first time.
     */
    public static String getDeviceName(Context context, Device.DeviceType type) {
        if ( deviceNames.isEmpty() ) {
            Resources res = context.getResources();
            // The context must be non-null on the first call only; after the map is filled it is
            // never touched.
            String[] names = res.getStringArray(R.array.device_names);
            deviceNames.put(Device.DeviceType.ALARM_SYSTEM, names[0]);
            deviceNames.put(Device.DeviceType.AUDIO_BRIDGE, names[1]);
            deviceNames.put(Device.DeviceType.AV_RECEIVER, names[2]);
            deviceNames.put(Device.DeviceType.BABY_MONITOR, names[3]);
            deviceNames.put(Device.DeviceType.BASEPORT, names[4]);
            deviceNames.put(Device.DeviceType.CAMERA, names[5]);
            deviceNames.put(Device.DeviceType.DESKTOP, names[6]);
            deviceNames.put(Device.DeviceType.DEVELOPMENT_BOARD, names[7]);
            deviceNames.put(Device.DeviceType.DOORBELL, names[8]);
            deviceNames.put(Device.DeviceType.DRONE, names[9]);
            deviceNames.put(Device.DeviceType.DVR, names[10]);
            deviceNames.put(Device.DeviceType.E_READER , names[11]);
            deviceNames.put(Device.DeviceType.CONSOLE , names[12]);
            deviceNames.put(Device.DeviceType.HOME_ENERGY_SYSTEM , names[13]);
            deviceNames.put(Device.DeviceType.HOME_THEATER , names[14]);
            deviceNames.put(Device.DeviceType.KITCHEN_APPLIANCE , names[15]);
            deviceNames.put(Device.DeviceType.LAPTOP , names[16]);
            deviceNames.put(Device.DeviceType.MEDIA_PLAYER , names[17]);
            // MULTI_MEDIA shares index 17 with MEDIA_PLAYER, just as MOBILE shares 32 with
            // SMARTPHONE and PHABLET shares 41 with TABLET. That is why the indices stop at 49
            // even though more types than that are mapped.
            deviceNames.put(Device.DeviceType.MULTI_MEDIA , names[17]);
            deviceNames.put(Device.DeviceType.MEDICAL_DEVICE , names[18]);
            deviceNames.put(Device.DeviceType.NETWORK_ADAPTER , names[19]);
            deviceNames.put(Device.DeviceType.NETWORK_MONITOR , names[20]);
            deviceNames.put(Device.DeviceType.IOT , names[21]);
            deviceNames.put(Device.DeviceType.PRINTER , names[22]);
            deviceNames.put(Device.DeviceType.ROBOT , names[23]);
            deviceNames.put(Device.DeviceType.ROUTER , names[24]);
            deviceNames.put(Device.DeviceType.SECURITY_CONTROLLER , names[25]);
            deviceNames.put(Device.DeviceType.SENSORS , names[26]);
            deviceNames.put(Device.DeviceType.SET_TOP_BOX , names[27]);
            deviceNames.put(Device.DeviceType.SMART_BULB , names[28]);
            deviceNames.put(Device.DeviceType.SMART_HOME_DEVICE , names[29]);
            deviceNames.put(Device.DeviceType.SMART_HUB , names[30]);
            deviceNames.put(Device.DeviceType.LOCK , names[31]);
            deviceNames.put(Device.DeviceType.SMARTPHONE , names[32]);
            deviceNames.put(Device.DeviceType.MOBILE , names[32]);
            deviceNames.put(Device.DeviceType.SMART_PLUG , names[33]);
            deviceNames.put(Device.DeviceType.SMART_SCALE , names[34]);
            deviceNames.put(Device.DeviceType.TV , names[35]);
            deviceNames.put(Device.DeviceType.SPEAKER , names[36]);
            deviceNames.put(Device.DeviceType.SPRINKLER_SYSTEM , names[37]);
            deviceNames.put(Device.DeviceType.STORAGE , names[38]);
            deviceNames.put(Device.DeviceType.STREAMING_DEVICE , names[39]);
            deviceNames.put(Device.DeviceType.SWITCH , names[40]);
            deviceNames.put(Device.DeviceType.TABLET , names[41]);
            deviceNames.put(Device.DeviceType.PHABLET , names[41]);
            deviceNames.put(Device.DeviceType.THERMOSTAT , names[42]);
            deviceNames.put(Device.DeviceType.TOYS , names[43]);
            deviceNames.put(Device.DeviceType.TV_TUNER , names[44]);
            deviceNames.put(Device.DeviceType.GENERIC , names[45]);
            deviceNames.put(Device.DeviceType.VOICE_ASSISTANT , names[46]);
            deviceNames.put(Device.DeviceType.VOIP_SYSTEM , names[47]);
            deviceNames.put(Device.DeviceType.WEARABLE , names[48]);
            deviceNames.put(Device.DeviceType.WIFI_EXTENDER , names[49]);
        }

        return deviceNames.get(type);
    }

    /**
     * Builds a label for a weekly repeat pattern held as one 0/1 flag per day, where indices 0 and
     * 6 count as the weekend and 1 through 5 as weekdays. All flags set gives the everyday string.
     * Exactly 0 and 6 set gives the weekend string. Exactly 1 through 5 set gives the weekdays
     * string. Any other pattern lists the short names of the set days, separated by commas.
     */
    public static String getRepeatDaysText(Context context, int [] repeat_list)
    {
        String text = "";
        // Stays true only if no entry is 0, so an empty array also counts as every day, and so
        // does any array whose entries are all nonzero, for example all 2.
        Boolean selectAll=true;
        for (int each : repeat_list) {
            if(each == 0) {
                selectAll = false;
                break;
            }
        }
        Boolean selectWeekends=false;
        Boolean selectWeekdays=false;
        if(!selectAll)
        {
            // The named patterns read positions 0 through 6 directly. When not every flag is set,
            // the array must therefore hold at least seven entries, or this line throws.
            selectWeekends = repeat_list[0] == 1 && repeat_list[6] == 1;
            if (selectWeekends)
            {
                // Clears the weekend flag if any middle day is set. For {1,0,0,1,0,0,1} the loop
                // stops at index 3, and the pattern falls through to the listed names.
                for (int i = 1; i < repeat_list.length - 1; i++)
                {
                    if (repeat_list[i] == 1)
                    {
                        selectWeekends = false;
                        break;
                    }
                }
            }

            // Both ends must be 0, so {1,1,1,1,1,1,0} is not shown as weekdays and is listed day
            // by day instead.
            if (!selectWeekends && repeat_list[0] == 0 &&
                    repeat_list[1] == 1 && repeat_list[2] == 1 &&
                    repeat_list[3] == 1 && repeat_list[4] == 1 &&
                    repeat_list[5] == 1 && repeat_list[6] == 0)
            {
                selectWeekdays=true;
            }
        }

        // Resources are needed only for the label, so they are fetched after the pattern has been
        // classified.
        Resources res = context.getResources();
        if(selectAll)
        {
            text = res.getString(R.string.everyday);
        }else if(selectWeekends){
            text = res.getString(R.string.weekend);
        }else if(selectWeekdays){
            text = res.getString(R.string.weekdays);
        }
        else{
            StringBuilder sb = new StringBuilder("");
            // The short day names are indexed in step with repeat_list, so this array must follow
            // the same day order and be at least as long.
            String[] day_arr = res.getStringArray(R.array.time_block_repeat_days_short);
            for (int i=0;i<repeat_list.length;i++)
            {
                if (repeat_list[i]==1)
                {
                    sb.append(day_arr[i]);
                    sb.append(", ");
                }
            }
            text = sb.toString();
            // Removes the separator left after the last name. For {0,1,0,1,0,0,0} the builder
            // holds names 1 and 3, each followed by ", ", and this leaves the two names with one
            // comma between them. When no flag is 1, the result is an empty string.
            text = text.replaceAll(", $", "");
        }

        // Logs the chosen label at info level on every call.
        Logger.logInfo("getDisplayText() " + text);
        return text;
    }

    /**
     * Formats a time zone's current offset from UTC as a sign, two-digit hours, a colon and
     * two-digit minutes. For an offset of 5 h 30 min, 19,800,000 ms becomes 330 minutes, which
     * splits into hours 5 and remainder 30 and prints as "+05:30". The %+03d width of three
     * includes the sign.
     */
    public static String getUtcOffset(String timezone)
    {
        // TimeZone.getTimeZone falls back to GMT for an ID it does not recognize, so a bad ID
        // yields "+00:00" rather than an error.
        TimeZone timeZone = TimeZone.getTimeZone(timezone);

        Date currentTime = new Date();

        // The offset is taken at the present instant, so it includes daylight saving time when
        // that applies. The same zone can therefore give different strings at different times of
        // year.
        long milliseconds = timeZone.getOffset(currentTime.getTime());

        int minutes = (int) (milliseconds / (60 * 1000));

        // Integer division truncates toward zero, so an offset of minus 5 h 30 min gives -330
        // minutes, which splits into hours -5 and minutes -30. The Math.abs below keeps the minute
        // field positive, giving "-05:30".
        int hours = minutes / 60;
        minutes %= 60;

        return String.format("%+03d:%02d", hours, Math.abs(minutes));
    }

    /**
     * Shared flag read by isRightToLeft. It holds the direction of whichever activity last called
     * updateLayoutDirection.
     */
    public static boolean rightToLeft = false;
    public static void updateLayoutDirection(Activity parent) {
        // Takes the direction from the activity window's decor view; any value other than RTL sets
        // the flag to false.
        int direction = parent.getWindow().getDecorView().getLayoutDirection();
        rightToLeft = direction == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Opens the obligations page, whose URL comes from a string resource, in whatever app handles
     * view intents.
     */
    public static void openObligationsPage(Context context) {
        Resources resources = context.getResources();
        Uri uri = Uri.parse(resources.getString(R.string.obligations_url));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // resolveActivity returns null when no installed app can handle the link. Checking first
        // avoids the ActivityNotFoundException that startActivity would throw, and the method then
        // does nothing.
        if ( intent.resolveActivity(context.getPackageManager()) != null)
            context.startActivity(intent);
    }

    /**
     * Removes a posted notification by its integer id. Only a notification posted with that id and
     * no tag matches.
     */
    public static void cancelNotification(Context context, int notification_id) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notification_id);
    }

    /**
     * Routes a notification action to a screen. For DEVICE_STORE, it opens either one device's
     * details or a filtered device list, then tracks a screen view with the matching label.
     * PARENTAL_CONTROL opens the filtered profile list without tracking. Any other type does
     * nothing.
     */
    public static void openDeviceScreen(Context context, NotificationAction.ActionType type, NotificationAction.ActionContext action_context, ArrayList<String> device_list, String analytics_address)
    {
        switch (type) {
            case DEVICE_STORE:
                String analytics_content_type = null;
                // Details open only for context NONE with exactly one device. For example, NONE
                // with ["a"] opens details for "a", while NONE with ["a","b"], a null list, or any
                // other context with ["a"] opens the list.
                if (action_context == NotificationAction.ActionContext.NONE && device_list != null && device_list.size() == 1)
                {
                    DeviceDetailsActivity.launch(context, device_list.get(0), action_context, analytics_address);
                    analytics_content_type = "Device details";
                }
                else
                {
                    DeviceListActivity.launchDeviceList(context, action_context, device_list, analytics_address);
                    analytics_content_type = "Filtered device list";
                }
                // The same analytics address is passed to the launched screen and to the tracked
                // event.
                Analytics.trackScreen(analytics_content_type, null, null, null, analytics_address);
                break;
            case PARENTAL_CONTROL:
                ProfileListActivity.launchFilteredList(context, action_context, device_list, analytics_address);
                break;
        }
    }

    /**
     * Opens any URL string with the same resolve-then-start check as the fixed pages, so an
     * unhandled URL leads to no action. The url must be non-null for Uri.parse.
     */
    public static void openUrl(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if ( intent.resolveActivity(context.getPackageManager()) != null)
            context.startActivity(intent);
    }

    public static boolean isValidEmail(CharSequence target) {
        // Returns false for null or empty input. Otherwise the whole sequence must match the
        // platform email pattern, so leading or trailing spaces make it fail.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Maps an operating system description to a glyph string using case-insensitive substring
     * tests, and returns an empty string when nothing matches. The order of the tests decides
     * overlaps: "Android Linux" matches the first test, and "Windows 10" lowers to "windows 10"
     * and matches the "win" test. type must be non-null.
     */
    public static String getOsIcon(String type)
    {
        type = type.toLowerCase();
        if ( type.contains("android") ) {
            return "\uf17b ";
        }
        else if ( type.contains("mac") || type.contains("ios") ) {
            return "\uf179 ";
        }
        else if ( type.contains("linux") || type.contains("ubuntu") ) {
            return "\uf17c ";
        }
        else if ( type.contains("win") ) {
            return "\uf17a ";
        }
        else if ( type.contains("chrome") ) {
            // Unlike the other glyphs, this one has no trailing space, so text placed right after
            // it gets no gap.
            return "\uf268";
        }
        return "";
    }

    /**
     * Opens the terms of service URL from resources, using the same guarded intent as the
     * obligations page.
     */
    public static void openTermsOfService(Context context) {
        Resources resources = context.getResources();
        Uri uri = Uri.parse(resources.getString(R.string.tos_url));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if ( intent.resolveActivity(context.getPackageManager()) != null)
            context.startActivity(intent);
    }

    /**
     * Returns the flag last set by updateLayoutDirection, or false if that method has not yet been
     * called in this process.
     */
    public static boolean isRightToLeft() {
        return rightToLeft;
    }

    /**
     * Treats a device as registered only when three things hold: a router is found for the id,
     * that router has a subscription, and a data cache exists for the same id. If any one is
     * missing, the result is false.
     */
    public static boolean isDeviceRegistered( String device_id ) {
        RouterManager routerManager = RouterManager.getInstance();
        Router router = routerManager.findRouter( device_id );
    	// The cache is fetched before the router checks are evaluated, so this lookup runs even
    	// when no router is found.
    	DataCache dataCache = SHGApplication.getDataCache(device_id);
    	return router != null && router.getSubscription() != null && dataCache != null;
    }
}
