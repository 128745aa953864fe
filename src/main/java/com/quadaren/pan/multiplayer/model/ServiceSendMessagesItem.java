package com.quadaren.pan.multiplayer.model;

import com.quadaren.pan.multiplayer.messages.OnlineMessage;

/**
 * This class keeps data relative to a message that should be sent to a host/client.
 * 
 */
public class ServiceSendMessagesItem {	

	/**
	 * Picks the envelope kind for JsonData. JsonData is text that has already been serialized.
	 */
	public OnlineMessage.EType Type;
	public String JsonData;
	
	public ServiceSendMessagesItem(OnlineMessage.EType type, String jsonData) {
		Type = type;
		JsonData = jsonData;
	}
	
	
}
