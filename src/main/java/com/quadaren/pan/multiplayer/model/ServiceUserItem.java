/*
 * Tracks one user in a session and whether its connection is still alive. gotResponse stores the
 * time of the latest response and clears the pending-request flag. On the host side,
 * isConnectionToClientStillAlive queues an IsAliveRequest once recheckDelay passes with no
 * response. It reports the client lost if noResponseDelay more then passes unanswered.
 * isConnectionToHostStillAlive only compares the last response time with noResponseDelay. The
 * caller passes in every time value as server milliseconds.
 */
package com.quadaren.pan.multiplayer.model;

import com.quadaren.pan.misc.JsonHelper;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.multiplayer.IServerConnections;
import com.quadaren.pan.multiplayer.MultiPlayerServiceHelper;
import com.quadaren.pan.multiplayer.messages.OnlineMessage;
import com.quadaren.pan.multiplayer.messages.SetupMessageToClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Class holding info about a user in a multiplayer session.
 * 
 * The class handles the user connection status.
 * 
 * 
 */
public class ServiceUserItem {

	public String Address = "";
	public String PlayerName = "";	
	public boolean IsCPU = false;
	public boolean Selected = false;	
	public boolean Connected = false;
	
	private final Object _messagesLocker = new Object();
	private final List<ServiceSendMessagesItem> _messages = new ArrayList<ServiceSendMessagesItem>();
	/**
	 * True while no IsAliveRequest is waiting for an answer.
	 */
	private boolean _isLastMessageConfirmed = true;
	/**
	 * Seeded with the construction time so that a new user is not judged silent at once.
	 */
	private long _lastResponseAt = 0;
	
	public ServiceUserItem(String address, String playerName, boolean isCPU, long nowServerMillis) { 
		Address = address;
		PlayerName = playerName;
		IsCPU = isCPU;
		Selected = false;
		Connected = false;
		_isLastMessageConfirmed = true;
		_lastResponseAt = nowServerMillis;
	}
		
	public void gotResponse(IServerConnections serverConnections, long nowServerMillis) {
		synchronized(_messagesLocker) {
			_lastResponseAt = nowServerMillis;
			_isLastMessageConfirmed = true;
		}
	}
	/**
	 * Example with recheckDelay 10000, noResponseDelay 5000 and the last response at 0. At 10001 a
	 * request is queued and true is returned. With no answer, the method returns false from 15001
	 * on.
	 */
	public boolean isConnectionToClientStillAlive(IServerConnections serverConnections, long recheckDelay, long noResponseDelay, long nowServerMillis) {	
		boolean result = true;
		if (_isLastMessageConfirmed) {
			if (_lastResponseAt + recheckDelay < nowServerMillis) {
				// recheck using an IsAlive request
				Tools.LogDebug(String.format("[ServiceUserItem] isConnectionToClientStillAlive - %s - IsAliveRequest (last response %ds ago)", PlayerName, (nowServerMillis-_lastResponseAt)/1000));
				// Cleared before queueing, so later calls wait out the response window instead of
				// sending another request.
				_isLastMessageConfirmed = false;
				MultiPlayerServiceHelper.AddMessagesRecordAsync(
					serverConnections, 
					Address, 
					OnlineMessage.EType.SetupToClient, 
					JsonHelper.ToJson(new SetupMessageToClient(SetupMessageToClient.EType.IsAliveRequest, "")));
			}
		} else {
			if (_lastResponseAt + recheckDelay + noResponseDelay < nowServerMillis) {
				// no response received from the client
				Tools.LogDebug(String.format("[ServiceUserItem] isConnectionToClientStillAlive - %s - FALSE (last response %ds ago)", PlayerName, (nowServerMillis-_lastResponseAt)/1000));
				// Keeps returning false on each call until gotResponse sets the flag back.
				result = false;				
			}
		}
		return result;
	}
	public boolean isConnectionToHostStillAlive(long noResponseDelay, long nowServerMillis) {
		boolean result = true;
		// Only the elapsed time counts here. No request is sent and the confirmation flag is not
		// read.
		if (_lastResponseAt + noResponseDelay < nowServerMillis) {
			// no response received from the host
			Tools.LogDebug(String.format("[ServiceUserItem] isConnectionToHostStillAlive [%s] FALSE", PlayerName));
			result = false;				
		}
		return result;
	}	
}
