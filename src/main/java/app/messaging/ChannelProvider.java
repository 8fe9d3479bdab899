/*
 * Contract that a channel can return to list channel names, report whether a type is enabled, and
 * supply per-channel settings.
 */
package app.messaging;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public interface ChannelProvider {

    public ArrayList<String> getChannelNames();

    public boolean isEnabled(Context ctx, String channelType);

    public HashMap<String, HashMap<String, String>> getChannelSettings(Context ctx);
}
