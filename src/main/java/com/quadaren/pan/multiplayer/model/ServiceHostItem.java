/*
 * Plain record of one host on the network: its id, address, player name, version, settings text
 * and last update time.
 */
package com.quadaren.pan.multiplayer.model;

/**
 * This class keeps info about a host user on the network.
 * 
 */
public class ServiceHostItem {	
	
	
	public String Id = "";
	public String Address = "";
	public String PlayerName = "";
	/**
	 * -1 marks a version that was never set. The full constructor always replaces it.
	 */
	public int Version = -1;
	public boolean Selected = false;
	public boolean Connected = false;
		
	public String Settings = "";
	public long UpdatedAtMillis;
	
	public ServiceHostItem() {
		
	}
	
	public ServiceHostItem(String id, String address, String playerName, int version, String settings, long timeMillis) {
		Id = id;
		Address = address;
		PlayerName = playerName;
		Version = version;
		Settings = settings;
		UpdatedAtMillis = timeMillis;
		Selected = false;
		Connected = false;
	}	
	
}
