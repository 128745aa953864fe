/*
 * Fixed-capacity list of up to 24 byte card codes with an explicit size. Slots at and past size
 * hold 100, and the parcel code depends on this, because it writes the whole array and rebuilds
 * the size from the first 100 it finds. Instances come from a shared pool: acquire() reuses or
 * creates one, and release() clears it before returning it to the pool. The mutators check bounds
 * against size and report failures through Tools.LogAndThrowRuntimeException.
 */
package com.quadaren.pan.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadaren.pan.helpers.CardHelper;
import com.quadaren.pan.misc.PoolForPan;
import com.quadaren.pan.misc.Tools;

import java.util.Arrays;

public class Deck24 implements Parcelable
{
    private static final int DECK_MAX_SIZE = 24;
    /**
     * Capacity handed to the pool constructor.
     */
    private static final int DECK24_POOL_SIZE = 500000;

    private static PoolForPan<Deck24> _deck24Pool = null;

    public static PoolForPan<Deck24> getPool()
    {
        // The pool is built lazily on first use.
        if(_deck24Pool == null)
        {
            _deck24Pool = new PoolForPan<Deck24>(DECK24_POOL_SIZE)
            {
                @Override
                public Deck24 acquire()
                {
                    Deck24 deck24 = super.acquire();
                    // An empty pool still yields a deck, because a new one is created instead.
                    if(deck24 == null)
                    {
                        deck24 = new Deck24();
                    }
                    return deck24;
                }

                @Override
                public boolean release(Deck24 instance)
                {
                    // Clearing before pooling means every acquired deck starts with size 0.
                    instance.clear();
                    return super.release(instance);
                }
            };
        }
        return _deck24Pool;
    }

    public static Deck24 acquire()
    {
        return getPool().acquire();
    }

    public void release()
    {
        getPool().release(this);
    }

    //100 marks an empty slot
    private byte[] _cards = new byte[DECK_MAX_SIZE];
    private byte _size = 0;

    protected Deck24()
    {
        for(int i = 0; i < _cards.length; i++)
        {
            _cards[i]=100;
        }
    }

    public static Deck24 newInstance()
    {
        // Bypasses the pool and only bumps its count of new instances.
        getPool().mNumberNewInstance++;
        return new Deck24();
    }

    public Deck24 clear()
    {
        // Only the first size slots are reset, which is enough as long as the slots past size
        // already hold 100.
        if(_size > 0)
        {
            for(int i = 0; i < _size; i++) _cards[i] = 100;
            _size = 0;
        }
        return this;
    }

    public Deck24 add(byte card)
    {
        if(_size >= DECK_MAX_SIZE) Tools.LogAndThrowRuntimeException("DECK24 SIZE EXCEEDED (ADD)");

        _cards[_size] = card;
        _size++;
        return this;
    }

    public Deck24 insert(int index, byte card)
    {
        // An index equal to size is allowed and appends; the tail moves right by one, starting
        // from the end so no card is overwritten.
        if(index < 0 || index > _size) Tools.LogAndThrowRuntimeException("DECK24 INDEX EXCEEDED (INSERT)");

        for(int i = _size - 1; i >= index; i--) _cards[i + 1] = _cards[i];
        _cards[index] = card;
        _size++;
        return this;
    }

    public byte get(int index)
    {
        if(index < 0 || index >= _size) Tools.LogAndThrowRuntimeException("DECK24 INDEX EXCEEDED (GET)");
        return _cards[index];
    }

    public Deck24 removeAt(int index)
    {
        if(index < 0 || index >= _size) Tools.LogAndThrowRuntimeException("DECK24 INDEX EXCEEDED (REMOVEAT)");

        // Cards after the index shift left, and the vacated last slot is set back to 100 to keep
        // the empty-slot rule.
        for(int i = index; i < _size - 1; i++) _cards[i] = _cards[i + 1];
        _cards[_size - 1] = 100;
        _size--;
        return this;
    }

    public int indexOf(byte card)
    {
        for(int i = 0; i < _size; i++)
        {
            if(_cards[i] == card)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Assumes the deck is ordered by rank ascending and stops as soon as it passes the wanted
     * rank; -1 means not found.
     */
    public int indexOfSortedDeck(CardHelper.ERank rank, CardHelper.ESuit suit)
    {
        int index = -1;

        //Low ranks are searched from the start, high ranks from the end
        if(rank.ordinal() < CardHelper.ERank.Queen.ordinal())
        {
            for(int i = 0; i < _size; i++)
            {
                CardHelper.ERank rankTemp = CardHelper.GetRank(_cards[i]);
                if(rankTemp == rank)
                {
                    if(CardHelper.GetSuit(_cards[i]) == suit)
                    {
                        index = i;
                        break;
                    }
                }
                else if(rankTemp.ordinal() > rank.ordinal())
                {
                    break;
                }
            }
        }
        else
        {
            for(int i = _size - 1; i >= 0; i--)
            {
                CardHelper.ERank rankTemp = CardHelper.GetRank(_cards[i]);
                if(rankTemp == rank)
                {
                    if(CardHelper.GetSuit(_cards[i]) == suit)
                    {
                        index = i;
                        break;
                    }
                }
                else if(rankTemp.ordinal() < rank.ordinal())
                {
                    break;
                }
            }
        }

        return index;
    }

    public Deck24 swap(int index1, int index2)
    {
        byte cardTemp = _cards[index1];
        _cards[index1] = _cards[index2];
        _cards[index2] = cardTemp;
        return this;
    }

    public byte size()
    {
        return _size;
    }

    public Deck24 add(Deck24 cards)
    {
        for(int i = 0; i < cards.size(); i++)
        {
            add(cards.get(i));
        }

        return this;
    }

    public Deck24 replace(Deck24 cards)
    {
        clear();
        add(cards);

        return this;
    }

    public Deck24 sort()
    {
        // Sorts all 24 slots by byte value, including the empty ones, not just the first size.
        Arrays.sort(_cards);
        return this;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < _size; i++)
        {
            if(i > 0) sb.append(" ");
            sb.append(CardHelper.ToString(_cards[i]));
        }
        return sb.toString();
    }

    //One quoted bit string per rank, one bit per suit
    public String toBitStrings()
    {
        // Six rows start as "0000"; each card sets the row for its rank index minus 1 and the
        // column 4 minus its suit index, and rows are printed from the last to the first.
        StringBuilder[] bits = new StringBuilder[6];
        for(int i = 0; i < bits.length; i++)
        {
            bits[i] = new StringBuilder();
            bits[i].append("0000");
        }
        for(int i = 0; i < _size; i++)
        {
            int r = CardHelper.GetIndex(CardHelper.GetRank(_cards[i])) - 1;
            int s = 4 - CardHelper.GetIndex(CardHelper.GetSuit(_cards[i]));
            bits[r].setCharAt(s, '1');
        }
        StringBuilder sb = new StringBuilder();
        for(int i = bits.length - 1; i >= 0; i--)
        {
            if(i < bits.length - 1) sb.append(", ");
            sb.append("\"" + bits[i] + "\"");
        }
        return sb.toString();
    }

    public CardHelper.ERank getRank(int index)
    {
        return CardHelper.GetRank(_cards[index]);
    }

    public CardHelper.ERank getFirstRank()
    {
        return CardHelper.GetRank(_cards[0]);
    }

    public CardHelper.ERank getLastRank()
    {
        return CardHelper.GetRank(_cards[_size - 1]);
    }

    public CardHelper.ESuit getSuit(int index)
    {
        return CardHelper.GetSuit(_cards[index]);
    }

    public byte getLastCard()
    {
        return _cards[_size - 1];
    }

    /**
     * Produces the same text as toString(), but reads through the bounds-checked get().
     */
    public static String GetCardsArrayString(Deck24 list)
    {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < list.size(); i++)
        {
            if(i > 0) sb.append(" ");
            sb.append(CardHelper.ToString(list.get(i)));
        }
        return sb.toString();
    }

    /**
     * Begin parcelable code
     * */
    public static final Parcelable.Creator<Deck24> CREATOR = new Parcelable.Creator<Deck24>()
    {
        @Override
        public Deck24 createFromParcel(Parcel in)
        {
            return new Deck24(in);
        }

        @Override
        public Deck24[] newArray(int size)
        {
            return new Deck24[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // All 24 slots are written, including the empty markers that the reading constructor uses
        // to find the size.
        out.writeByteArray(_cards);
    }

    public Deck24(Parcel in)
    {
        in.readByteArray(_cards);
        // The size is the index of the first 100, or 24 when no slot holds 100.
        _size = DECK_MAX_SIZE;
        for(int i = 0; i < _cards.length; i++)
        {
            if(_cards[i] == 100)
            {
                _size = (byte)i;
                break;
            }
        }
    }
    /**
     * End parcelable code
     * */

    public boolean validateDeck24()
    {
        // Checks the empty-slot rule that clear() and the parcel constructor rely on.
        for(int i = this._size; i < this._cards.length; i++)
        {
            if(this._cards[i] != 100)
            {
                return false;
            }
        }
        return true;
    }
}
