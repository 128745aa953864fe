/*
 * Plain holder pairing a player's address and game index with a MoveItem.
 */
package com.quadaren.pan.models;

public class MoveInfo {
	public String PlayerAddress;
	public int PlayerGameIndex;
	public MoveItem Move;
}
