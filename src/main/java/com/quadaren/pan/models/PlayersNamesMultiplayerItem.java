/*
 * Adds an address and a CPU flag to the player entry. The no-argument form gives an empty address
 * and IsCPU false on top of the base defaults of inactive, FaceId -1 and null Name.
 */
package com.quadaren.pan.models;

public class PlayersNamesMultiplayerItem extends PlayersNamesItem {

	public PlayersNamesMultiplayerItem() {
		super();
		Address = "";
		IsCPU = false;
	}
	public PlayersNamesMultiplayerItem(boolean active, int faceId, String name, String address, boolean isCPU) {
		super(active, faceId, name);
		Address = address;
		IsCPU = isCPU;
	}
	public String Address;
	public boolean IsCPU;
}
