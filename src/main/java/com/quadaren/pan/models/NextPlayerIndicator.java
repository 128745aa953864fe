/*
 * Names the next player by address and game index plus a turn direction. The defaults are an empty
 * address, index -1 and Clockwise true.
 */
package com.quadaren.pan.models;

public class NextPlayerIndicator {

	public NextPlayerIndicator() {
		PlayerAddress = "";
		PlayerGameIndex = -1;
		Clockwise = true;
	}
	
	public String PlayerAddress;
	public int PlayerGameIndex;
	public boolean Clockwise;
	
}
