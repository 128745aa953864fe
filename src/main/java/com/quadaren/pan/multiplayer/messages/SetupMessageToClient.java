package com.quadaren.pan.multiplayer.messages;

/**
 * Message with setup info (from a Host user to a Client user).
 * 
 * It is wrapped by a OnlineMessage with Type = SetupToClient
 * 
 */
public class SetupMessageToClient {	
	
	public enum EType {
		JoinAccepted,
		JoinRejected,
		HostStartsGame,
		HostClosed,
		/**
		 * Sent by ServiceUserItem.isConnectionToClientStillAlive once a client has been silent
		 * longer than the recheck delay.
		 */
		IsAliveRequest
	}
	
	public EType Type;
	public String Data;
	
	private SetupMessageToClient() { }
	public SetupMessageToClient(EType type, String data) {
		Type = type;
		Data = data;
	}
}
