package com.quadaren.pan.multiplayer.messages;

/**
 * Message with setup info (from a Client user to a Host user).
 * 
 * It is wrapped by a OnlineMessage with Type = SetupToHost
 * 
 */
public class SetupMessageToHost {	
	
	/**
	 * Requests a client sends to the host. ParseAndToString decodes these from a SetupToHost
	 * envelope.
	 */
	public enum EType {
		CanJoinQuery,
		Quit,
		RequestConfirmation
	}
	
	public EType Type;
	public String Data;
	
	private SetupMessageToHost() { }
	public SetupMessageToHost(EType type, String data) {
		Type = type;
		Data = data;
	}
}
