package app.messaging;

import android.content.Context;

import app.error2.ErrorInfo;

import java.util.HashMap;

/**
 * MessagingApi keys channels by getName() and looks them up as "GCM", "FCM", "BAIDU" and "LS".
 * Adding a second channel with the same name replaces the first.
 */
public interface MessagingChannel {

	/**
	 * This should return the uniquely identifiable Channel Name for this Channel.
	 * Channel Name should be all caps.
	 */
    public String getName();
	
	/**
	 * This method shall do anything necessary to initialise the channel. It is called
	 * once upon initialisation of a channel.
	 */
    public boolean init(Context ctx);
    
    /**
     * Registers this channel for the device.
     */
    public String register(Context ctx, HashMap<String, String> params);

    /**
     * For the registered device, validate the channel.
     */
    public boolean validate(Context ctx, String channelValue);

    public boolean checkAvailable(Context ctx);

    public boolean isConnected();

    public ErrorInfo getLastError();

    /**
     * This method shall return the version number of the channel. It has to match
     * the SDK version.
     */
    public String getVersion();

    /**
     * Returns an Optional Channel Provider for this particular Channel.
     */
    public ChannelProvider getChannelProvider();
}
