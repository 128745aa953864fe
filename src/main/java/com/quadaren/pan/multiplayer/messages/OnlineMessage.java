/*
 * Wraps a setup message, stored as a JSON string in Data, and tags it with the outer Type and the
 * sender address. ParseAndToString decodes the outer message and then decodes Data as the inner
 * class that Type names. It builds a one-line text from both, such as "from:A
 * type:SetupToClient-JoinAccepted data:x".
 */
package com.quadaren.pan.multiplayer.messages;

import com.quadaren.pan.misc.JsonHelper;

/**
 * This class contains a generic message to exchange between 2 clients (between a host user and a client user).
 * 
 * It can host either a SetupMessageToHost or a SetupMessageToClient.
 * 
 */
public class OnlineMessage {
	
	public enum EType {
		SetupToHost,
		SetupToClient
	}
	
	public EType Type;
	public String AddressFrom;
	public String Data;
	
	
	private OnlineMessage() { }
	public OnlineMessage(EType type, String addressFrom, String data) {
		Type = type;
		AddressFrom = addressFrom;
		Data = data;
	}


	public static String ParseAndToString(String data) {
		return ParseAndToString(JsonHelper.FromJson(data, OnlineMessage.class));
	}
	/**
	 * A null Type throws at the switch. A Data string that does not match the inner class named by
	 * Type is not checked here.
	 */
	public static String ParseAndToString(OnlineMessage onlineMsg) {
		SetupMessageToHost setupMsgToHost;
		SetupMessageToClient setupMsgToClient;
		String dataText = "";
		// The outer Type alone decides whether Data is read as SetupMessageToClient or
		// SetupMessageToHost.
		switch(onlineMsg.Type) {
		case SetupToClient:
			setupMsgToClient = JsonHelper.FromJson(onlineMsg.Data, SetupMessageToClient.class);
			dataText = String.format("from:%s type:%s-%s data:%s",onlineMsg.AddressFrom, onlineMsg.Type.toString(), setupMsgToClient.Type.toString(), setupMsgToClient.Data);
			break;
		case SetupToHost:
			setupMsgToHost = JsonHelper.FromJson(onlineMsg.Data, SetupMessageToHost.class);
			dataText = String.format("from:%s type:%s-%s data:%s",onlineMsg.AddressFrom, onlineMsg.Type.toString(), setupMsgToHost.Type.toString(), setupMsgToHost.Data);
			break;
		}		
		return dataText;
	}	

}
