/*
 * Holds incoming game messages in arrival order, with every access synchronized on the list.
 * Consumers call getFirstGameMessage, which returns null when the list is empty, and then
 * removeFirstGameMessage, which does nothing when it is empty.
 */
package com.quadaren.pan.multiplayer;

import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.multiplayer.messages.GameMessage;

import java.util.ArrayList;
import java.util.List;

public class GameMessagesQueue {
	private final List<GameMessage> _gameMessages = new ArrayList<GameMessage>();

	public void addGameMessage(GameMessage msg) {
		Tools.LogDebug("GameMessagesQueue addGameMessageTracked");
		synchronized(_gameMessages) {
			_gameMessages.add(msg);
		}
	}
	
	public GameMessage getFirstGameMessage() {
		synchronized(_gameMessages) {
			if(_gameMessages.size() > 0) {
				return _gameMessages.get(0);				
			}
			else {
				return null;
			}
		}
	}
	
	public void removeFirstGameMessage() {
		Tools.LogDebug("GameMessagesQueue removeFirstGameMessage");
		synchronized(_gameMessages) {
			if(_gameMessages.size() > 0) {
				_gameMessages.remove(0);				
			}	
		}
	}
	
	public void clear() {
		Tools.LogDebug("GameMessagesQueue clear");
		synchronized(_gameMessages) {
			_gameMessages.clear();
		}
	}
}
