/*
 * Checks PanLogic on hand-built positions: which puts are legal, who moves next, how a position is
 * hashed for the Teacher, and that every difficulty level returns a legal move. Positions are
 * written as short strings of rank and suit letters, with the table listed from bottom to top. d
 * turns each string into a Deck24, and set groups a table, the player's hand and the opponents'
 * hands into a PanSet. assertLegal is the shared check: a put must pass IsValidMove, and a take
 * must be exactly the table's top three cards. The last test plays dealt hands move by move and
 * applies each chosen move to the hands and the table itself.
 */
package com.quadaren.pan.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quadaren.pan.ai.teacher.Teacher;
import com.quadaren.pan.ai.teacher.TeacherDecks;
import com.quadaren.pan.ai.teacher.TeacherItem;
import com.quadaren.pan.engine.GameEngineHelper;
import com.quadaren.pan.helpers.CardHelper;
import com.quadaren.pan.helpers.CardHelper.ERank;
import com.quadaren.pan.helpers.DeckHelper;
import com.quadaren.pan.misc.preferences.custom.GameDifficultyPreference.EGameDifficulty;
import com.quadaren.pan.misc.preferences.custom.ReversingSpadesPreference.EReversingSpades;
import com.quadaren.pan.models.Deck24;
import com.quadaren.pan.models.MoveItem;
import com.quadaren.pan.models.PanSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PanLogicTest {

    /** "9H TD KS": rank 9 T J Q K A, suit H D C S. */
    private static Deck24 d(String cards) {
        Deck24 deck = Deck24.newInstance();
        for (String c : cards.split(" ")) {
            // An empty string splits into one empty token, which is skipped, so d("") is an empty
            // deck. The leading space in each lookup string makes every letter map one below its
            // position: for "TD", 'T' sits at index 2 and gives ERank.values()[1], and 'D' sits at
            // index 3 of " SCDH" and gives ESuit.values()[2]. An unknown letter gives -2 and
            // throws ArrayIndexOutOfBoundsException.
            if (!c.isEmpty())
                deck.add(CardHelper.GetCard(ERank.values()[" 9TJQKA".indexOf(c.charAt(0)) - 1],
                        CardHelper.ESuit.values()[" SCDH".indexOf(c.charAt(1)) - 1]));
        }
        return deck;
    }

    private static PanSet set(String table, String player, String... opponents) {
        PanSet set = new PanSet();
        set.Table = d(table);
        set.Player = d(player);
        for (String o : opponents)
            set.Opponents.add(d(o));
        return set;
    }

    private static boolean valid(String table, String player, String cards) {
        // Only PUT moves are checked this way, on a set that has a table and a player but no
        // opponents.
        MoveItem move = new MoveItem(MoveItem.EMoveType.PUT);
        move.Cards = d(cards);
        return PanLogic.IsValidMove(set(table, player), move);
    }

    /** A put the rules allow, or a take of the top three cards (never the bottom one). */
    private static void assertLegal(PanSet set, MoveItem move) {
        // For a take, the table must hold more than one card, and the move must list exactly what
        // GetHighestThree puts in top; the two are compared by their string form, so the order
        // counts.
        if (move.MoveType == MoveItem.EMoveType.PUT) {
            assertTrue(set.Table + " / " + set.Player + " -> " + move, PanLogic.IsValidMove(set, move));
        } else {
            Deck24 top = Deck24.newInstance();
            DeckHelper.GetHighestThree(set.Table, top);
            assertTrue(set.Table + " -> " + move, set.Table.size() > 1);
            assertEquals(top.toString(), move.Cards.toString());
        }
    }

    @Test
    public void putsCoverTheTopWithOneCardOrAWholeRank() {
        // On an empty table only the nine of hearts may open; another nine may not, and neither
        // may all four nines together.
        assertTrue(valid("", "TD 9H", "9H"));
        assertFalse(valid("", "9H 9D", "9D"));
        assertFalse(valid("", "9H 9D 9C 9S", "9H 9D 9C 9S"));

        // On a jack the player may put a card of equal or higher rank from the hand: JS and KH
        // pass, TD is too low, and AH is not in the hand.
        assertTrue(valid("9H JC", "TD JS KH", "JS"));
        assertTrue(valid("9H JC", "TD JS KH", "KH"));
        assertFalse(valid("9H JC", "TD JS KH", "TD"));
        assertFalse(valid("9H JC", "TD JS KH", "AH"));

        // Four of a kind may go down together when their rank is at least the top card's; a
        // partial set, or four kings on an ace, fails.
        assertTrue(valid("9H TC", "KH 9S KD KC KS", "KS KH KD KC"));
        assertFalse(valid("9H TC", "KH KD KC 9S", "KH KD"));
        assertFalse(valid("9H AC", "KH KD KC KS", "KH KD KC KS"));
        // The three other nines may follow the nine of hearts only when all three are put; two of
        // them fail.
        assertTrue(valid("9H", "9D TD 9C 9S", "9D 9C 9S"));
        assertFalse(valid("9H", "9D 9C TD", "9D 9C"));
    }

    @Test
    public void bothLevelsTakeTheTopThreeWhenNothingCovers() {
        for (EGameDifficulty level : EGameDifficulty.values()) {
            // No card in the hand covers the ace on top, so each level takes QS KD AS, the top
            // three cards.
            MoveItem move = PanLogic.GetBestMove(set("9H TD QS KD AS", "JD 9S", "KH"), level, EReversingSpades.DISABLED, -1);
            assertEquals(MoveItem.EMoveType.GET, move.MoveType);
            assertEquals("QS KD AS", move.Cards.toString());

            // With two cards on the table only the ace can be taken, because the nine of hearts at
            // the bottom stays.
            move = PanLogic.GetBestMove(set("9H AS", "JD 9S", "KH"), level, EReversingSpades.DISABLED, 0);
            assertEquals("GET [AS]", move.toString());
        }
    }

    @Test
    public void theNineOfHeartsOpensTheTurn() {
        Deck24[] players = {d("TD"), d("JD"), d("QS 9H"), d("KD")};
        // Index -1 with an empty table means no one has moved yet, so the turn opens at the holder
        // of the nine of hearts, seat 2.
        assertTrue(PanLogic.IsNextPlayerClockwise(-1, d(""), players, EReversingSpades.ENABLED_WITH_2PL));
        assertEquals(2, PanLogic.GetNextPlayerIndex(-1, d(""), players, true));
        // Every level must open with the nine of hearts when the player holds it.
        for (EGameDifficulty level : EGameDifficulty.values())
            assertEquals("PUT [9H]", PanLogic.GetBestMove(set("", "QS 9H", "KD", "TD", "JD"), level, EReversingSpades.DISABLED, 1).toString());
    }

    private static int next(int index, Deck24 table, Deck24[] players, EReversingSpades reversingSpades) {
        // The direction is asked for first, then the seat in that direction from index.
        boolean clockwise = PanLogic.IsNextPlayerClockwise(index, table, players, reversingSpades);
        return PanLogic.GetNextPlayerIndex(index, table, players, clockwise);
    }

    @Test
    public void nextPlayerSkipsEmptyHandsAndASpadeOnTopReverses() {
        Deck24 heart = d("9H JH");
        Deck24 spade = d("9H JS");
        Deck24[] three = {d("TD"), d(""), d("QS"), d("KD")};
        // Seat 1 holds no cards, so going clockwise from seat 0 the turn skips to seat 2, and from
        // seat 3 it wraps round to seat 0.
        assertEquals(2, next(0, heart, three, EReversingSpades.ENABLED));
        assertEquals(0, next(3, heart, three, EReversingSpades.ENABLED_WITH_2PL));
        // A spade on top reverses the direction only when the setting allows it: with DISABLED
        // seat 0 passes to seat 2, with ENABLED to seat 3, and from seat 2 the turn runs back past
        // the empty seat 1 to seat 0.
        assertEquals(2, next(0, spade, three, EReversingSpades.DISABLED));
        assertEquals(3, next(0, spade, three, EReversingSpades.ENABLED));
        assertEquals(0, next(2, spade, three, EReversingSpades.ENABLED_WITH_2PL));

        // with two players holding cards only ENABLED_WITH_2PL still reverses
        Deck24[] two = {d("TD"), d(""), d("QS"), d("")};
        assertTrue(PanLogic.IsNextPlayerClockwise(0, spade, two, EReversingSpades.ENABLED));
        assertFalse(PanLogic.IsNextPlayerClockwise(0, spade, two, EReversingSpades.ENABLED_WITH_2PL));
        // With only two holders, either direction lands on the other one, here seat 2.
        assertEquals(2, next(0, spade, two, EReversingSpades.ENABLED_WITH_2PL));

        // the player-and-opponents form, as MinMax asks it
        Deck24[] opponents = {d(""), d("QS"), d("KD")};
        // In this form index 0 is the player and the opponents fill seats 1 to 3, so going back
        // from the player reaches the last opponent, seat 3.
        assertFalse(PanLogic.IsNextPlayerClockwise(0, spade, d("TD"), opponents, EReversingSpades.ENABLED));
        assertEquals(3, PanLogic.GetNextPlayerIndex(0, spade, d("TD"), opponents, false));

        // one player left holding cards: the turn is over
        assertEquals(-1, next(0, heart, new Deck24[] {d(""), d(""), d("QS"), d("")}, EReversingSpades.DISABLED));
    }

    @Test
    public void stateHashClearsTheBuilderAndReadsBackThroughTheTeacher() {
        // Starting the builder with "stale" shows that GenerateStateHash clears it before writing.
        StringBuilder sb = new StringBuilder("stale");
        Deck24[] players = {d("JD QS"), d("KS"), d(""), d("AH")};
        String hash = PanLogic.GenerateStateHash(sb, d("9H TS"), players, true);
        // The expected strings show the format: one rank letter per card, a suit letter only for
        // spades and a space for any other suit, and ':' between the table and each hand, so the
        // empty third hand gives '::'. With the last argument false, every suit becomes a space.
        assertEquals("9 TS:J QS:KS::A ", hash);
        assertEquals("9 T :J Q :K ::A ", PanLogic.GenerateStateHash(sb, d("9H TS"), players, false));

        TeacherItem item = new TeacherItem();
        item.hashedState = hash;
        item.move = "QS";
        // ConvertFromStateHash reads ranks back from the hash and the move, so the decks are
        // compared by rank alone.
        TeacherDecks decks = Teacher.ConvertFromStateHash(item);
        assertTrue(DeckHelper.CompareAllCards(decks.table, ERank.L9, ERank.L10));
        assertTrue(DeckHelper.CompareAllCards(decks.players[0], ERank.Jack, ERank.Queen));
        assertTrue(DeckHelper.CompareAllCards(decks.players[3], ERank.Ace));
        assertEquals(0, decks.players[2].size());
        assertTrue(DeckHelper.CompareAllCards(decks.move, ERank.Queen));
    }

    @Test
    public void smartPlaysWhatTheTeacherRecordedForAPosition() {
        PanSet set = set("9H TD QD", "AD QS KC", "KH", "JC JS");
        Deck24[] players = set.getPlayersArray();
        // The hand is sorted before hashing, and the hash is built without suits, so the recorded
        // key lists ranks only.
        players[0].sort();
        // "K " is a recorded move of one king with no suit letter; SMART must find this entry and
        // play KC, the only king in its hand.
        Teacher.getInstance().add(PanLogic.GenerateStateHash(new StringBuilder(), set.Table, players, false), "K ");
        assertEquals("PUT [KC]", PanLogic.GetBestMove(set, EGameDifficulty.SMART, EReversingSpades.DISABLED, -1).toString());
    }

    @Test
    public void smartPlaysLegallyInPositionsThatItsRulesSingleOut() {
        // the blocking card must also cover the ace on top
        PanSet set = set("9H 9C AC AS", "QS AH TD TS JH JD TC 9S JC QH QD KC QC KH KS JS KD AD", "9D", "TH");
        assertLegal(set, PanLogic.GetBestMove(set, EGameDifficulty.SMART, EReversingSpades.DISABLED, 1));
        // the first opponent is out: the opponent before the human is the second one
        set = set("9H KC", "TD JH KS AH", "", "QD TH", "9S");
        assertLegal(set, PanLogic.GetBestMove(set, EGameDifficulty.SMART, EReversingSpades.DISABLED, 2));
        // the opponent holds 10, Q, A under a queen, and every other queen lies on the table
        set = set("9H QD QH QC", "9S 9D 9C TH TD TS JH JD JC JS KH KD KC KS AH AD AS", "TC QS AC");
        assertLegal(set, PanLogic.GetBestMove(set, EGameDifficulty.SMART, EReversingSpades.ENABLED, -1));
    }

    @Test
    public void eachLevelPlaysLegallyOnDealtPositions() {
        for (int count = 2; count <= 4; count++) {
            // DealCards gives one deck per player, for 2, 3 and 4 players in turn.
            List<Deck24> dealt = GameEngineHelper.DealCards(count, count - 1);
            Deck24[] hands = dealt.toArray(new Deck24[0]);
            Deck24 table = Deck24.newInstance();
            int index = -1;
            // At most 30 moves per deal are checked, which bounds any run in which the hand keeps
            // going round.
            for (int step = 0; step < 30; step++) {
                boolean clockwise = PanLogic.IsNextPlayerClockwise(index, table, hands, EReversingSpades.ENABLED);
                index = PanLogic.GetNextPlayerIndex(index, table, hands, clockwise);
                // An index below 0 means only one holder is left and the turn is over.
                if (index < 0)
                    break;
                // the view of the player to move: its opponents clockwise after it; seat 0 is the human
                PanSet set = new PanSet();
                // Every deck in set is a copy, so nothing GetBestMove does can change the table or
                // the hands before the move is applied below.
                set.Table = Deck24.newInstance().add(table);
                set.Player = Deck24.newInstance().add(hands[index]);
                for (int o = 1; o < count; o++)
                    set.Opponents.add(Deck24.newInstance().add(hands[(index + o) % count]));
                // Seat 0 is the human, and seen from seat index the opponents run from index + 1
                // onward, so the human is opponent count - index - 1. With 4 players and index 1
                // the opponents are seats 2, 3 and 0, and the human is opponent 2. The value is -1
                // when the mover is the human or the human holds no cards.
                int humanIndex = index > 0 && hands[0].size() > 0 ? count - index - 1 : -1;

                MoveItem move = null;
                // Every level is asked about the same position, and the last level's move is the
                // one played on.
                for (EGameDifficulty level : EGameDifficulty.values()) {
                    move = PanLogic.GetBestMove(set, level, EReversingSpades.ENABLED, humanIndex);
                    assertLegal(set, move);
                }
                // Cards move one at a time; removeAt needs a position, so each card is first found
                // with indexOf.
                for (int c = 0; c < move.Cards.size(); c++) {
                    byte card = move.Cards.get(c);
                    if (move.MoveType == MoveItem.EMoveType.PUT) {
                        table.add(card);
                        hands[index].removeAt(hands[index].indexOf(card));
                    } else {
                        hands[index].add(card);
                        table.removeAt(table.indexOf(card));
                    }
                }
            }
        }
    }
}
