/*
 * A move of type GET or PUT carries a Deck24 of cards, which can be printed or matched against
 * CardBitmap objects. The parcel form is the enum ordinal, then a 1/0 flag for whether Cards is
 * present, then the deck. The Parcel constructor reads these in that order, so Cards can come back
 * null.
 */
package com.quadaren.pan.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadaren.pan.helpers.CardBitmapHelper;

import java.util.List;

@SuppressWarnings("synthetic-access")
public class MoveItem implements Parcelable {

	public static enum EMoveType { GET, PUT };
	
	public EMoveType MoveType;
	public Deck24 Cards;
	
	
	public MoveItem(EMoveType moveType) {
		MoveType = moveType;
		Cards = Deck24.newInstance();		
	}
	
	public List<CardBitmap> asCardBitmapList(List<CardBitmap> allCards) {
		return CardBitmapHelper.ReplaceCardsWithBitmapCards(Cards, allCards);
	}
	
	@Override
	public String toString() {
		// Gives text such as "PUT [" plus the deck text plus "]". It needs Cards to be non-null,
		// and the Parcel constructor can leave Cards null.
		String res = MoveType.toString();
		res += " [";
		res += Cards.toString();
		res += "]";
		return res;
	}

	public MoveItem(Parcel p) {
		// This reads back the ordinal written by writeToParcel, so reordering the EMoveType
		// constants changes which type a parcel decodes to.
		MoveType = EMoveType.values()[p.readInt()];
		if (p.readInt() == 1)
			Cards = p.readParcelable(Deck24.class.getClassLoader());
		else
			Cards = null;		
	}
	@Override
	public int describeContents() {
		return 0;
	}	
	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeInt(MoveType.ordinal());
		// The flag lets a null deck round-trip, because the reader checks it before calling
		// readParcelable.
		if (Cards != null) {
			p.writeInt(1);
			p.writeParcelable(Cards, 0);
		} else {
			p.writeInt(0);
		}
	}
	public static final Parcelable.Creator<MoveItem> CREATOR = new Parcelable.Creator<MoveItem>() {

		@Override
		public MoveItem createFromParcel(Parcel p) {
			return new MoveItem(p);
		}

		@Override
		public MoveItem[] newArray(int size) {
			return new MoveItem[size];
		}
	};
}
