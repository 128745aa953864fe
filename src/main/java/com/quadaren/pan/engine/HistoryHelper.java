/*
 * Records each performed move as a compact string and finds repeating patterns in the recent
 * history. getMaxOccurrences, through getAllSequences, counts how many times the latest block of
 * moves repeats back to back at the end of the list. The history can also be dumped as text or
 * passed through a Parcel.
 */
package com.quadaren.pan.engine;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadaren.pan.helpers.CardHelper;
import com.quadaren.pan.models.MoveItem;

import java.util.ArrayList;
import java.util.List;

public class HistoryHelper implements Parcelable
{
    List<String> _list = new ArrayList<String>();
    /**
     * Writes the player index, then the move type ordinal, then the rank ordinal of each card,
     * with no separators. For example, player 2 with move type ordinal 0 and two cards of rank
     * ordinal 3 gives "2033".
     */
    public void addPerformedMove(int playerIndex, MoveItem move)
    {
        int i;

        String str = "";

        for(i = 0; i < move.Cards.size(); i++)
        {
            str += String.valueOf(CardHelper.GetRank(move.Cards.get(i)).ordinal());
        }

        _list.add(String.format("%d%d%s", playerIndex, move.MoveType.ordinal(), str));
    }

    public int getSize()
    {
        return _list.size();
    }

    public class SequenceDetails
    {
        int SequenceSize;
        int SequenceOccurrences;

        public SequenceDetails(int size, int occurrences)
        {
            SequenceSize = size;
            SequenceOccurrences = occurrences;
        }
    }

    /**
     * For each block size from 3 up to half the history, counts how many times the last size
     * entries repeat back to back going backwards. For example, for the history ABCABC at size 3,
     * the first block matches, the next check falls before index 0, and the count ends at 2. Sizes
     * whose count is at least 2 are recorded.
     */
    private List<SequenceDetails> getAllSequences()
    {
        List<SequenceDetails> seqList = new ArrayList<SequenceDetails>();

        int size;
        int occurrences, pos;
        for(size = 3; size <= (_list.size()/2); size++)
        {
            occurrences = 1;
            int index;
            boolean leaveLoop = false;
            while(true)
            {
                leaveLoop = false;
                for(pos = 0; pos < size; pos++)
                {
                    // Each earlier block, size*occurrences entries back, is compared with the
                    // newest block, not with the block just after it.
                    index = (_list.size() - 1) - (size*occurrences) - pos;

                    if(index < 0 || index >= _list.size())
                    {
                        leaveLoop = true;
                        break;
                    }

                    if(!_list.get((_list.size() - 1) - pos).equals(_list.get(index)))
                    {
                        leaveLoop = true;
                        break;
                    }
                }
                if(leaveLoop)
                    break;

                occurrences++;
            }

            if(occurrences >= 2)
            {
                seqList.add(new SequenceDetails(size, occurrences));
            }
        }

        return seqList;
    }

    /**
     * The highest repeat count among the recorded sequences at least sizeFrom long. Returns 0 when
     * none qualify.
     */
    public int getMaxOccurrences(int sizeFrom)
    {
        List<SequenceDetails> list = getAllSequences();
        int maxOcc = 0;

        for(int i = 0; i < list.size(); i++)
        {
            if(list.get(i).SequenceSize >= sizeFrom)
            {
                if(list.get(i).SequenceOccurrences > maxOcc)
                    maxOcc = list.get(i).SequenceOccurrences;
            }
        }
        return maxOcc;
    }

    public String getFullHistoryAsString()
    {
        String lineSeparator = System.getProperty("line.separator");
        StringBuilder sdBuilder = new StringBuilder();
        for(int i = 0; i < _list.size(); i++)
        {
            sdBuilder.append(_list.get(i) + lineSeparator);
        }
        return sdBuilder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringList(_list);
    }

    public static final Parcelable.Creator<HistoryHelper> CREATOR
            = new Parcelable.Creator<HistoryHelper>() {
        public HistoryHelper createFromParcel(Parcel in) {
            return new HistoryHelper(in);
        }

        public HistoryHelper[] newArray(int size) {
            return new HistoryHelper[size];
        }
    };

    public HistoryHelper(){}

    /**
     * _list is already created by its field initializer before this body runs, so readStringList
     * fills that list.
     */
    public HistoryHelper(Parcel in)
    {
        in.readStringList(_list);
    }
}
