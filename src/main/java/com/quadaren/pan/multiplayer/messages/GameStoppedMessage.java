/*
 * Carries the reason a two-player game ended, plus the other player's name and address, and
 * converts to and from JSON through JsonHelper. getInfo turns the reason into a localized text
 * from the app's string resources. Only the two opponent reasons insert the player name into that
 * text.
 */
package com.quadaren.pan.multiplayer.messages;

import android.content.Context;

import com.quadaren.pan.R;
import com.quadaren.pan.misc.JsonHelper;

/**
 * Message used when a game between 2 users is stopped for various reasons.
 * 
 * getInfo() returns an UI message with info about the stop.
 * 
 */
public class GameStoppedMessage {
	
	public enum EReason { OpponentStopped, OpponentLost, ServerError, MyPlayerInactive } 
	
	public EReason Reason;
	public String PlayerName;
	public String PlayerAddress;

	public GameStoppedMessage(EReason reason, String playerName, String playerAddress) {
		Reason = reason;
		PlayerName = playerName;
		PlayerAddress = playerAddress;
	}
	
	/**
	 * Starts from an empty string, so a Reason that matches no case yields "". A null Reason makes
	 * the switch throw.
	 */
	public String getInfo(Context context) {
		String info = "";
		switch (Reason) { 
		case OpponentStopped:		
			// The resource string serves as the format pattern, and PlayerName fills its
			// placeholder.
			info = String.format(context.getResources().getString(R.string.uimessage_game_end_by_player), PlayerName); 
			break;
		case OpponentLost:
			info = String.format(context.getResources().getString(R.string.uimessage_connection_lost_to_player), PlayerName);
			break;
		case MyPlayerInactive:
			// This text and the ServerError text take no arguments, so PlayerName and
			// PlayerAddress go unused here.
			info = context.getResources().getString(R.string.uimessage_service_inactive);
			break;
		case ServerError:
			info = context.getResources().getString(R.string.uimessage_server_error);
			break;
		}
		return info;
	}

	public static String ToJson(EReason reason, String playerName, String playerAddress) { 
		return JsonHelper.ToJson(new GameStoppedMessage(reason, playerName, playerAddress));
	}
	public static GameStoppedMessage FromJson(String text) {
		return JsonHelper.FromJson(text, GameStoppedMessage.class);
	}
	
}
