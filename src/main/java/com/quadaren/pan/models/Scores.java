/*
 * Holds per-player score data as separate lists for faces, names, face colors, negative points and
 * totals. It also holds the mode, whether a human won and the Looser index. A new object has empty
 * lists, mode ByUser, HumanWon false and Looser -1.
 */
package com.quadaren.pan.models;

import java.util.ArrayList;
import java.util.List;

public class Scores {

	public static enum EFace { Happy, Sad, Crown }
	public static enum EMode { ByUser, TurnOver, GameOver }
	
	public List<EFace> FacesList; 
	public List<String> Names; 
	public List<Integer> FaceColorsList;
	public List<Integer> NegativePointsList;
	public List<Integer> Totals;
	public EMode Mode;
	public boolean HumanWon;
	public int Looser;
	
	public Scores() {
		FacesList = new ArrayList<EFace>();
		Names = new ArrayList<String>();
		FaceColorsList = new ArrayList<Integer>();
		NegativePointsList = new ArrayList<Integer>(); 
		Totals = new ArrayList<Integer>();
		Mode = EMode.ByUser;
		HumanWon = false;
		Looser = -1;
	}
	
}
