/*
 * Replays stored moves for exact game states as a lazily created singleton whose list is filled
 * once by TeacherLoader through add. findMove hashes the current table, hands and spades flag with
 * PanLogic.GenerateStateHash and returns the move of the first stored item with an equal hash, or
 * null. The static converters rebuild decks from the hash strings by taking cards one by one out
 * of a source deck, so each card can be used once.
 */
package com.quadaren.pan.ai.teacher;

import com.quadaren.pan.ai.PanLogic;
import com.quadaren.pan.engine.GameEngineHelper;
import com.quadaren.pan.helpers.CardHelper;
import com.quadaren.pan.helpers.DeckHelper;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.models.Deck24;

import java.util.ArrayList;
import java.util.List;

public class Teacher {

    /**
     * Created on the first getInstance call, not before.
     */
    private static Teacher _instance = null;
    /**
     * Checked in insertion order; with duplicate hashes only the first entry is ever matched.
     */
    private List<TeacherItem> _list = new ArrayList<>();

    public static Teacher getInstance()
    {
        if (_instance == null)
            _instance = new Teacher();
        return _instance;
    }

    public List<TeacherItem> getList() {
        return _list;
    }

    private Teacher()
    {
        TeacherLoader.LoadItems(this);
    }

    public Deck24 findMove(Deck24 table, Deck24[] players, boolean spadesIndicator) {
        // The hash must be built exactly as the stored strings were, or no item matches.
        String stateHash = PanLogic.GenerateStateHash(new StringBuilder(), table, players, spadesIndicator);

        for (int i = 0; i < _list.size(); i++)
        {
            if (_list.get(i).hashedState.equals(stateHash)) {
                TeacherItem item = _list.get(i);
                // The move is decoded from a pooled copy of the player's hand, so players[0]
                // itself loses no cards, and the copy is released afterwards.
                Deck24 sourceCards = Deck24.acquire().add(players[0]);
                Deck24 cards = ConvertCardsHashToDeck24(sourceCards, item.move);
                sourceCards.release();
                Tools.Log("TEACHER ************************ TEACHER MOVE ***********************");
                Tools.Log(String.format("TEACHER * TABLE:  %s", table.toString()));
                Tools.Log(String.format("TEACHER * PLAYER: %s", players[0].toString()));
                Tools.Log(String.format("TEACHER * OPP1:   %s", players[1].toString()));
                Tools.Log(String.format("TEACHER * OPP2:   %s", players[2].toString()));
                Tools.Log(String.format("TEACHER * OPP3:   %s", players[3].toString()));
                Tools.Log(String.format("TEACHER * MOVE:   %s", cards.toString()));
                return cards;
            }
        }

        return null;
    }

    public static TeacherDecks ConvertFromStateHash(TeacherItem item)
    {
        // All parts draw from this single full deck, so a card named by the table cannot also land
        // in a hand.
        Deck24 fullDeck = GameEngineHelper.GenerateDeck();
        TeacherDecks td = new TeacherDecks();
        td.players = new Deck24[4];

        // Colon-separated parts are the table, then players 0 to 3; missing trailing parts leave
        // those entries unset.
        String[] items = item.hashedState.split(":");
        if (items.length > 0) td.table = ConvertCardsHashToDeck24(fullDeck, items[0]);
        if (items.length > 1) td.players[0] = ConvertCardsHashToDeck24(fullDeck, items[1]);
        if (items.length > 2) td.players[1] = ConvertCardsHashToDeck24(fullDeck, items[2]);
        if (items.length > 3) td.players[2] = ConvertCardsHashToDeck24(fullDeck, items[3]);
        if (items.length > 4) td.players[3] = ConvertCardsHashToDeck24(fullDeck, items[4]);
        // Players 2 and 3 get empty pooled decks when their parts are absent.
        if (td.players[2] == null) td.players[2] = Deck24.acquire();
        if (td.players[3] == null) td.players[3] = Deck24.acquire();

        // The move is drawn from a copy of player 0's hand, as in findMove.
        Deck24 playerTemp = Deck24.acquire().add(td.players[0]);
        td.move = ConvertCardsHashToDeck24(playerTemp, item.move);
        playerTemp.release();

        return td;
    }

    /**
     * Reads the string in pairs of characters, using only the first of each pair as the rank and
     * ignoring a trailing odd character. Each found card is removed from source, which is
     * therefore changed. An unknown rank letter falls back to Ace.
     */
    public static Deck24 ConvertCardsHashToDeck24(Deck24 source, String hashedCards)
    {
        Deck24 cards = Deck24.acquire();

        int index;

        for (index = 0; index < hashedCards.length() / 2; index++)
        {
            final int index2 = index * 2;
            CardHelper.ERank rank = CardHelper.ERank.Ace;
            switch (hashedCards.charAt(index2)) {
                case 'A':
                    rank = CardHelper.ERank.Ace;
                    break;
                case 'Q':
                    rank = CardHelper.ERank.Queen;
                    break;
                case 'K':
                    rank = CardHelper.ERank.King;
                    break;
                case 'J':
                    rank = CardHelper.ERank.Jack;
                    break;
                case 'T':
                    rank = CardHelper.ERank.L10;
                    break;
                case '9':
                    rank = CardHelper.ERank.L9;
                    // the nine of hearts is taken first when the source still holds it
                    int index9H = source.indexOfSortedDeck(rank, CardHelper.ESuit.Heart);
                    if (index9H >= 0) {
                        cards.add(source.get(index9H));
                        source.removeAt(index9H);
                        continue;
                    }
                    break;
            }
            int indexRank = DeckHelper.GetFirstIndexRank(source, rank);
            if (indexRank >= 0) {
                cards.add(source.get(indexRank));
                source.removeAt(indexRank);
            } else {
                // A rank no longer present in source aborts the whole decode.
                Tools.LogAndThrowRuntimeException("TEACHER: CARD DOES NOT EXIST IN SOURCE");
            }
        }

        return cards;
    }

    /**
     * Appends without checking for an existing equal hash.
     */
    public void add(String hashedState, String move) {
        TeacherItem teacherItem = new TeacherItem();
        teacherItem.hashedState = hashedState;
        teacherItem.move = move;
        _list.add(teacherItem);
    }

}
