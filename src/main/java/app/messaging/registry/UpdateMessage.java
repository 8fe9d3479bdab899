/*
 * Holds one update message as public fields with accessors. The serializer that loads the message
 * JSON fills it, and UpdateMessageSender then overwrites the channel id and body before
 * serializing it back.
 */
package app.messaging.registry;

public class UpdateMessage {
	public String messageId;
	public String messageType;
	/**
	 * There is no setter for payload, so only direct access to the public field can change it.
	 */
	public String payload;
    public String channelId;
    public String appId;
    public String deviceToken;
    public String deviceId;
    public String messageTitle;
    public String messageBody;
	
	public void setMessageId(String messageId)
	{
		this.messageId = messageId;
	}
	
	/**
	 * UpdateMessageSender reads the message id as the transaction id for the status post.
	 */
	public String getMessageId()
	{
		return messageId;
	}
	
	public void setMessageType(String messageType)
	{
		this.messageType = messageType;
	}
	
	public String getMessageType()
	{
		return messageType;
	}
	
	public String getPayload()
	{
		return payload;
	}

	public void setDeviceId(String deviceId)
	{
		this.deviceId=deviceId;
	}
	
	public String getDeviceId(){
		return deviceId;
	}
	
	public void setChannelId(String channelId)
	{
		this.channelId = channelId;
	}
	
	public String getChannelId()
	{
		return channelId;
	}
	
	public void setAppId(String appId)
	{
		this.appId=appId;
	}
	
	public String getAppId()
	{
		return appId;
	}
	
	public void setDeviceToken(String deviceToken)
	{
		this.deviceToken=deviceToken;
	}
	
	public String getDeviceToken()
	{
		return deviceToken;
	}

	public void setMessageTitle(String messageTitle)
	{
		this.messageTitle=messageTitle;
	}

	public String getMessageTitle()
	{
        return messageTitle;
    }

	public void setMessageBody(String messageBody)
	{
		this.messageBody=messageBody;
	}

	public String getMessageBody()
	{
        return messageBody;
    }
}
