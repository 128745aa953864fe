/*
 * Groups the decks of one game state: the table, the local player, a list of opponents and a list
 * of Boolean human indicators. writeToParcel emits table, player, opponent count, each opponent,
 * then the indicator list, and the Parcel constructor reads them in that same order.
 * getPlayersArray builds a fixed four-slot array of decks taken from Deck24.acquire, and
 * writeToLog prints each deck as text.
 */
package com.quadaren.pan.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadaren.pan.misc.Tools;

import java.util.ArrayList;
import java.util.List;

public class PanSet implements Parcelable {

	public Deck24 Table;
	public Deck24 Player;
	public List<Deck24> Opponents;
	public List<Boolean> HumanIndicators;

	public PanSet() {
		super();
		Table = Deck24.newInstance();
		Player = Deck24.newInstance();
		Opponents = new ArrayList<Deck24>();
		HumanIndicators = new ArrayList<Boolean>();
	}
	public PanSet(Parcel p) {
		super();
		// These fresh Table and Player decks are overwritten by the parcel reads below. The two
		// lists, however, must exist before the loop and readList fill them.
		Table = Deck24.newInstance();
		Player = Deck24.newInstance();
		Opponents = new ArrayList<Deck24>();
		HumanIndicators = new ArrayList<Boolean>();
		Table = p.readParcelable(Deck24.class.getClassLoader());
		Player = p.readParcelable(Deck24.class.getClassLoader());
		int oppsCount = p.readInt();
		Opponents.clear();
		for (int i = 0; i < oppsCount; i++) {
			Deck24 opp = p.readParcelable(Deck24.class.getClassLoader());
			Opponents.add(opp);
		}
		// readList appends into the existing HumanIndicators list, which is why it was created
		// above.
		p.readList(HumanIndicators, Boolean.class.getClassLoader());
	}

	public Deck24[] getPlayersArray() {
		// Slot 0 gets Player's cards, unsorted. Slots 1 to 3 get the first three opponents' cards,
		// sorted. With one opponent, slots 2 and 3 hold empty acquired decks, and opponents past
		// the third are left out.
		Deck24[] res = new Deck24[4];
		res[0] = Deck24.acquire().add(Player);
		for (int i = 0; i < 3; i++) {
			if (i < Opponents.size())
				res[i + 1] = Deck24.acquire().add(Opponents.get(i)).sort();
			else
				res[i + 1] = Deck24.acquire();
		}
		return res;
	}
	public void writeToLog() {
		Tools.Log(String.format("Table:       %s", Table.toString()));
		Tools.Log(String.format("Owned:       %s", Player.toString()));
		for (int i = 0; i < Opponents.size(); i++) {
			Tools.Log(String.format("Opponent %d: %s", i + 1, Opponents.get(i).toString()));
		}		
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeParcelable(Table, 0);
		p.writeParcelable(Player, 0);
		// The count goes first so the reader knows how many opponent decks follow before the
		// indicator list.
		p.writeInt(Opponents.size());
		for (Deck24 opp : Opponents) {
			p.writeParcelable(opp, 0);	
		}
		p.writeList(HumanIndicators);
	}
    public static final Parcelable.Creator<PanSet> CREATOR = new Parcelable.Creator<PanSet>() {
		@Override
		public PanSet createFromParcel(Parcel p) {
			return new PanSet(p);
		}
		@Override
		public PanSet[] newArray(int size) {
			return new PanSet[size];
		}
	};
}
