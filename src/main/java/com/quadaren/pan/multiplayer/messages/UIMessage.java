package com.quadaren.pan.multiplayer.messages;

/**
 * This class holds information to be displayed to the user on the UI after an update.
 * 
 */
public class UIMessage {
	
	public enum EType {
		StatusChanged,
		RoleChanged,
		HostsUpdated,
		ClientsUpdated
	}
	
	/**
	 * How Data should be read depends on Type.
	 */
	public EType Type;
	public String Data;
	
	private UIMessage() { }
	public UIMessage(EType type, String data) {
		Type = type;
		Data = data;
	}
}
