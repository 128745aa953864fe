/*
 * Keeps an ordered list of player entries and filters it to the active ones, either as entries or
 * as their positions in the full list. It maps a face image index and a Scores.EFace value to a
 * drawable resource id. It also converts the list to and from Pair lists keyed by position,
 * copying Name, FaceId and Active into new PlayersNamesItem objects in each direction.
 */
package com.quadaren.pan.models;

import android.support.v4.util.Pair;

import com.quadaren.pan.R;

import java.util.ArrayList;
import java.util.List;

public class PlayersNames {

	public PlayersNames() {
		List = new ArrayList<PlayersNamesItem>();
	}
	
	protected List<PlayersNamesItem> List;

	/**
	 * Returns the live list, not a copy, so adding to it changes this object.
	 * FromDragItemArrayList relies on that.
	 */
	public List<PlayersNamesItem> getAllPlayers() {
		return List;
	}
	public List<PlayersNamesItem> getActivePlayers() {
		List<PlayersNamesItem> res = new ArrayList<PlayersNamesItem>();
		for (int i = 0; i < List.size(); i++) {
			if (List.get(i).Active)
				res.add(List.get(i));
		}
		return res;
	}
	/**
	 * The indexes refer to getAllPlayers. For example, Active flags false, true, true give [1, 2].
	 */
	public List<Integer> getActiveIndexes() {
		List<Integer> ind = new ArrayList<Integer>();
		for (int i = 0; i < List.size(); i++) {
			if (List.get(i).Active) {
				ind.add(i);
			}
		}
		return ind;
	}
	
	/**
	 * Each EFace has four images for imgIndex 0 to 3. Any other index leaves the result at -1.
	 */
	public static int GetFaceResIdSmile(int imgIndex, Scores.EFace face) {
		int faceResId = -1;
		switch (face) {
		case Happy:
			switch (imgIndex) {
			case 0:
				faceResId = R.drawable.face_0;
				break;
			case 1:
				faceResId = R.drawable.face_1;
				break;
			case 2:
				faceResId = R.drawable.face_2;
				break;
			case 3:
				faceResId = R.drawable.face_3;
				break;
			}			
			break;
		case Sad:
			switch (imgIndex) {
			case 0:
				faceResId = R.drawable.face_loser_0;
				break;
			case 1:
				faceResId = R.drawable.face_loser_1;
				break;
			case 2:
				faceResId = R.drawable.face_loser_2;
				break;
			case 3:
				faceResId = R.drawable.face_loser_3;
				break;
			}			
			break;
		case Crown:
			switch (imgIndex) {
			case 0:
				faceResId = R.drawable.face_winner_0;
				break;
			case 1:
				faceResId = R.drawable.face_winner_1;
				break;
			case 2:
				faceResId = R.drawable.face_winner_2;
				break;
			case 3:
				faceResId = R.drawable.face_winner_3;
				break;
		}			
			break;
		}
		return faceResId;
	}

	
	/**
	 * Each key is the item's position as a long, so the third player gets key 2. The copies are
	 * plain PlayersNamesItem objects, so fields of subclasses such as Address and IsCPU are not
	 * carried over.
	 */
	public static ArrayList<Pair<Long, PlayersNamesItem>> ToDragItemArrayList(PlayersNames pn) {
		ArrayList<Pair<Long, PlayersNamesItem>> res = new ArrayList<Pair<Long, PlayersNamesItem>>();
		List<PlayersNamesItem> l = pn.getAllPlayers();
		for (int i = 0; i < l.size(); i++) {
			PlayersNamesItem item = new PlayersNamesItem();
			item.Active = l.get(i).Active;
			item.FaceId = l.get(i).FaceId;
			item.Name = l.get(i).Name;
			Pair<Long, PlayersNamesItem> p = new Pair<Long, PlayersNamesItem>((long)i, item);
			res.add(p);
		}
		return res;
	}
	/**
	 * The Pair keys are ignored and the list order is kept, so a reordered list becomes the new
	 * player order.
	 */
	public static PlayersNames FromDragItemArrayList(ArrayList<Pair<Long, PlayersNamesItem>> pn) {
		PlayersNames res = new PlayersNames();
		for (int i = 0; i < pn.size(); i++) {
			PlayersNamesItem item = new PlayersNamesItem();
			item.Active = pn.get(i).second.Active;
			item.FaceId = pn.get(i).second.FaceId;
			item.Name = pn.get(i).second.Name;
			res.getAllPlayers().add(item);
		}
		return res;
	}
}
