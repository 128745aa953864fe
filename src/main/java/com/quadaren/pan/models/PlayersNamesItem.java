/*
 * Plain player entry with a name, a face image id and an active flag. The no-argument form starts
 * inactive with FaceId -1 and Name null.
 */
package com.quadaren.pan.models;

public class PlayersNamesItem {

	public PlayersNamesItem() {
		Active = false;
		FaceId = -1;
	}
	public PlayersNamesItem(boolean active, int faceId, String name) {
		Active = active;
		FaceId = faceId;
		Name = name;
	}
	
    public String Name;
    public int FaceId;
    public boolean Active;
}
