/*
 * Defines the connection layer used for multiplayer: initialization as an Observable of strings,
 * host or client setup and teardown, the host list and its order, server time, the user's address,
 * and records for messages and numbered game messages.
 */
package com.quadaren.pan.multiplayer;

import com.quadaren.pan.multiplayer.messages.GameMessage;
import com.quadaren.pan.multiplayer.messages.OnlineMessage;
import com.quadaren.pan.multiplayer.model.ServiceHostItem;

import io.reactivex.Observable;

import java.util.List;

public interface IServerConnections {

	Observable<String> initialize();
	void setup(boolean host, boolean force, String address);
	void tearDown(boolean async);
	void applyHostsOrder(List<String> addresses);
	List<ServiceHostItem> getHosts();
	long getNowServerMillis();
	String getUserAddress();

	void addMessagesRecord(String addressTo, OnlineMessage message);
	void addGamesRecord(List<String> hosts, String hostId, int seqNumber, GameMessage message);
}
