package com.quadaren.pan.multiplayer;

import com.quadaren.pan.multiplayer.messages.GameMessage;
import com.quadaren.pan.multiplayer.messages.OnlineMessage;

/**
 * Multiplayer service callback declaration
 */
public interface IMultiPlayerServiceCallback {

	/**
	 * Hosts updated
	 */
	 void hostsUpdated();

	/**
	 * New message trigger arrived
	 * @param triggerAddress Trigger sender address - user network address 
	 * @param trigger Trigger message
	 */
	void onMessagesTriggered(String triggerAddress, OnlineMessage trigger);

	/**
	 * Game message with a given sequence number arrived
	 * @param senderAddress Message sender address - user network address
	 * @param seqNumber Message sequence number
	 * @param message Game message
	 */
	void onGamesTriggered(final String senderAddress, final int seqNumber, final GameMessage message);
	
	/**
	 * Service error callback
	 * @param eType error type
	 * @param message error message
	 */
	void connectionError(MultiPlayerService.EErrorType eType, String message);
}
