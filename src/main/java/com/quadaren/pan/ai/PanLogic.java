/*
 * Chooses the AI's move for a position and answers the rule questions of a turn: whether a human's
 * put is legal, which way play goes and who plays next. GetBestMove sorts the first hand, then
 * either asks NewbieLogic or walks the chain in GetSmartMove (Teacher, AlgorithmAnalyzer, then
 * MonteCarlo or MinMax), and wraps the result in a PUT or a GET move. The overloads that take a
 * player and its opponents build one players array with the player at game index 0. Decks, nodes
 * and move lists taken from pools are released by the method that took them once it is done with
 * them.
 */
package com.quadaren.pan.ai;

import com.quadaren.pan.ai.algorithm.AlgorithmAnalyzer;
import com.quadaren.pan.ai.mcts.MctsNode;
import com.quadaren.pan.ai.mcts.MonteCarlo;
import com.quadaren.pan.ai.mcts.MovesCached;
import com.quadaren.pan.ai.mcts.MovesProjection;
import com.quadaren.pan.ai.minimax.MinMaxWithAlphaBetaPruning;
import com.quadaren.pan.ai.newbie.NewbieLogic;
import com.quadaren.pan.ai.teacher.Teacher;
import com.quadaren.pan.helpers.CardHelper;
import com.quadaren.pan.helpers.DeckHelper;
import com.quadaren.pan.misc.PanTweaks;
import com.quadaren.pan.misc.preferences.custom.GameDifficultyPreference.EGameDifficulty;
import com.quadaren.pan.misc.preferences.custom.ReversingSpadesPreference.EReversingSpades;
import com.quadaren.pan.models.Deck24;
import com.quadaren.pan.models.MoveItem;
import com.quadaren.pan.models.PanSet;

/**
 * The rules of a turn and the entry to the AI levels. Game index 0 is the player whose view is
 * given, the others follow clockwise.
 */
public class PanLogic {

    /**
     * Every game opens with this card: an empty table accepts only it, and the player holding it
     * moves first.
     */
    private static final byte NINE_OF_HEARTS = CardHelper.GetCard(CardHelper.ERank.L9, CardHelper.ESuit.Heart);

    /**
     * An empty table is opened with the nine of hearts. NEWBIE plays through NewbieLogic. SMART
     * plays the teacher's recorded answer, else the rules of AlgorithmAnalyzer, else a search:
     * MonteCarlo while a single human holds cards, MinMax when none does. humanIndex is an index
     * into set.Opponents, or -1. A take comes back as GET with the cards taken.
     */
    public static MoveItem GetBestMove(PanSet set, EGameDifficulty difficulty, EReversingSpades reversingSpades, int humanIndex) {
        MoveItem move;
        // The opening move is forced, so no engine runs and no pooled deck is taken before
        // returning.
        if (set.Table.size() == 0) {
            move = new MoveItem(MoveItem.EMoveType.PUT);
            move.Cards.add(NINE_OF_HEARTS);
            return move;
        }

        // the engines read every hand sorted by rank
        Deck24[] players = set.getPlayersArray();
        players[0].sort();

        if (difficulty == EGameDifficulty.NEWBIE) {
            // A fresh set carries only the table (the same object, shared) and the sorted own
            // hand, so NewbieLogic gets nothing of the other hands.
            PanSet sortedSet = new PanSet();
            sortedSet.Table = set.Table;
            sortedSet.Player = players[0];
            move = NewbieLogic.GetNewbieMove(sortedSet);
        } else {
            Deck24 cards = GetSmartMove(set.Table, players, reversingSpades, humanIndex);
            if (cards.size() > 0) {
                move = new MoveItem(MoveItem.EMoveType.PUT);
                move.Cards.add(cards);
            } else {
                move = new MoveItem(MoveItem.EMoveType.GET);
                DeckHelper.GetHighestThree(set.Table, move.Cards);
            }
            // The deck from GetSmartMove is pooled; it goes back once its cards have been added to
            // the move.
            cards.release();
        }

        // The decks from getPlayersArray are released only here, after every engine has finished
        // reading them.
        for (int i = 0; i < players.length; i++)
            players[i].release();
        return move;
    }

    /**
     * Returns a pooled deck; an empty one means taking from the table.
     */
    private static Deck24 GetSmartMove(Deck24 table, Deck24[] players, EReversingSpades reversingSpades, int humanIndex) {
        // Counted once and used twice: for the spades indicator and to choose the MinMax depth.
        int remainingPlayers = GetRemainingPlayersCount(players);
        // the same indicator Tools.LogTrAdd records the positions with
        boolean spadesIndicator = MovesProjection.ShouldProjectReversingMove(reversingSpades, remainingPlayers);

        // A recorded answer wins over any computed move; null means the position was not recorded.
        Deck24 cards = Teacher.getInstance().findMove(table, players, spadesIndicator);
        if (cards == null)
            cards = AlgorithmAnalyzer.FindBestMove(table, players, humanIndex);
        // Null from the analyzer means its rules gave no move, so a search decides.
        if (cards == null) {
            if (humanIndex >= 0) {
                cards = MonteCarlo.getInstance().findBestMove(table, players[0], players[1], players[2], players[3], humanIndex, new PanTweaks());
            } else {
                // MinMax writes into the deck it is given instead of returning one, so a pooled
                // deck is taken here for it.
                cards = Deck24.acquire();
                // More than two players holding cards use the shallow depth, two or fewer the deep
                // one; e.g. three remaining hands give MAX_LEVELS_SHALLOW_SEARCH.
                int levels = remainingPlayers > 2 ? MinMaxWithAlphaBetaPruning.MAX_LEVELS_SHALLOW_SEARCH : MinMaxWithAlphaBetaPruning.MAX_LEVELS_DEEP_SEARCH;
                new MinMaxWithAlphaBetaPruning(table, players, levels, reversingSpades, humanIndex).getBestMove(cards);
            }
        }
        return cards;
    }

    /**
     * A put of the human: with an empty table only the nine of hearts, otherwise a put of the size
     * and rank MovesProjection.GetPossibleMoves offers: one card not lower than the top, or a whole
     * rank (four cards, three nines).
     */
    public static boolean IsValidMove(PanSet set, MoveItem move) {
        if (set.Table.size() == 0)
            return move.Cards.size() == 1 && move.Cards.get(0) == NINE_OF_HEARTS;

        // A new deck holding the hand's cards, sorted, because the move generator reads sorted
        // hands; set.Player keeps its own order.
        Deck24 player = Deck24.newInstance().add(set.Player).sort();
        MovesCached moves = new MovesCached();
        MovesProjection.GetPossibleMoves(set.Table, player, false, moves);

        // the generator offers one card of each rank; any held card of that rank will do
        boolean valid = false;
        // e.g. a put of one queen matches a one-card queen candidate; a put of four kings matches
        // only a four-card king candidate, and only if every put card is a king in the hand.
        for (int i = 0; i < moves.SIZE && !valid; i++) {
            Deck24 cards = moves.MOVES[i].move;
            // Sizes must match first; an empty candidate (a take) is never a valid put.
            valid = cards.size() > 0 && cards.size() == move.Cards.size();
            for (int c = 0; c < move.Cards.size() && valid; c++)
                valid = CardHelper.GetRank(move.Cards.get(c)) == cards.getFirstRank() && player.indexOf(move.Cards.get(c)) >= 0;
        }
        // The pooled move list goes back before the answer is returned.
        moves.release();
        return valid;
    }

    /**
     * Clockwise unless a spade lies on top while reversing spades apply: ENABLED while more than
     * two players hold cards, ENABLED_WITH_2PL always. The opening (game index -1) is clockwise.
     */
    public static boolean IsNextPlayerClockwise(int gameIndex, Deck24 table, Deck24[] players, EReversingSpades reversingSpades) {
        boolean reversingSpadesEnabled = MovesProjection.ShouldProjectReversingMove(reversingSpades, GetRemainingPlayersCount(players));
        // A negative game index short-circuits, so the opening never consults the table.
        return gameIndex < 0 || MovesProjection.IsClockwiseMove(reversingSpadesEnabled, table);
    }

    /**
     * The same, for a player (game index 0) and its opponents (game indexes 1 and up).
     */
    public static boolean IsNextPlayerClockwise(int gameIndex, Deck24 table, Deck24 player, Deck24[] opponents, EReversingSpades reversingSpades) {
        return IsNextPlayerClockwise(gameIndex, table, GetGamePlayers(player, opponents), reversingSpades);
    }

    /**
     * From game index -1 the holder of the nine of hearts opens; otherwise the next player holding
     * cards in the given direction. -1 once fewer than two players hold cards: the turn is over.
     */
    public static int GetNextPlayerIndex(int gameIndex, Deck24 table, Deck24[] players, boolean clockwise) {
        // Checked first, so even the opening gets -1 when fewer than two hands hold cards.
        if (GetRemainingPlayersCount(players) < 2)
            return -1;

        if (gameIndex < 0) {
            // Seats are searched from 0; if no seat holds the nine the result is -1.
            for (int i = 0; i < players.length; i++)
                if (players[i].indexOf(NINE_OF_HEARTS) >= 0)
                    return i;
            return -1;
        }

        // MovesProjection walks the four seats of a node; seats past players.length stay empty
        MctsNode node = MctsNode.aquire();
        for (int i = 0; i < players.length; i++)
            node.players[i].add(players[i]);
        int nextIndex = MovesProjection.GetNextPlayerIndex(gameIndex, node, clockwise);
        // The node is returned to its pool before the index leaves the method.
        node.release();
        return nextIndex;
    }

    /**
     * The same, for a player (game index 0) and its opponents (game indexes 1 and up).
     */
    public static int GetNextPlayerIndex(int gameIndex, Deck24 table, Deck24 player, Deck24[] opponents, boolean clockwise) {
        return GetNextPlayerIndex(gameIndex, table, GetGamePlayers(player, opponents), clockwise);
    }

    /**
     * The indexes of the decks holding cards, in ascending order.
     */
    public static int[] GetActiveIndexes(Deck24[] decks) {
        // Sized by the same count of non-empty decks, so the loop fills it exactly; e.g. deck
        // sizes 5, 0, 3, 0 give [0, 2].
        int[] indexes = new int[GetRemainingPlayersCount(decks)];
        int count = 0;
        for (int i = 0; i < decks.length; i++)
            if (decks[i].size() > 0)
                indexes[count++] = i;
        return indexes;
    }

    public static int GetRemainingPlayersCount(Deck24[] players) {
        return DeckHelper.GetRemainingDecksCount(players);
    }

    /**
     * Clears sb, then writes the table and each player, two characters a card
     * (CardHelper.GetCardHash), separated by colons: the form Teacher.ConvertFromStateHash reads.
     */
    public static String GenerateStateHash(StringBuilder sb, Deck24 table, Deck24[] players, boolean spadesIndicator) {
        // Clearing lets one builder be reused across calls without leftover text.
        sb.setLength(0);
        AppendCardsHash(sb, table, spadesIndicator);
        // Every player is preceded by a colon, so four players always give five fields,
        // table:p0:p1:p2:p3; an empty table or hand leaves two colons side by side.
        for (int i = 0; i < players.length; i++) {
            sb.append(':');
            AppendCardsHash(sb, players[i], spadesIndicator);
        }
        return sb.toString();
    }

    private static void AppendCardsHash(StringBuilder sb, Deck24 cards, boolean spadesIndicator) {
        for (int i = 0; i < cards.size(); i++)
            sb.append(CardHelper.GetCardHash(cards.get(i), spadesIndicator));
    }

    private static Deck24[] GetGamePlayers(Deck24 player, Deck24[] opponents) {
        // The player takes game index 0 and opponent i becomes i + 1; e.g. three opponents give a
        // four-seat array.
        Deck24[] players = new Deck24[opponents.length + 1];
        players[0] = player;
        for (int i = 0; i < opponents.length; i++)
            players[i + 1] = opponents[i];
        return players;
    }
}
