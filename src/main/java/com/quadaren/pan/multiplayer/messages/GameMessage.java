package com.quadaren.pan.multiplayer.messages;

import com.quadaren.pan.misc.JsonHelper;

/**
 * This class represents a message to exchange between 2 user clients when playing the game.
 * 
 * It contains simple text only.
 * 
 */
public class GameMessage {
	
	public EType Type;
	public String Data;
	
	public enum EType {
		GAMESTART,
		TURNSTART,
		MOVE,
		REQUEST,
		TURNOVER
	}
	
	public GameMessage(EType type, String data) {
		Type = type;
		Data = data;
	}
	/**
	 * Wraps type and data in a temporary GameMessage only so it can be serialized to JSON.
	 */
	public static String ToJson(EType type, String data) { 
		return JsonHelper.ToJson(new GameMessage(type, data));
	}


	@Override
	public String toString() {
		 // Type must be set or this throws; a null Data prints as "null".
		 return String.format("type:%s data:%s", Type.toString(), Data);
	}	
	
}
