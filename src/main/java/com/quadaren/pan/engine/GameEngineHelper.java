/*
 * Static game steps for the card engine. GenerateDeck, RandomizeCards and DealCards build a
 * shuffled deck and split it round-robin among players. ApplyDealtCards turns the configurator's
 * initial deal setup into player hands and card bitmaps. ApplyPlayerMove carries the
 * configurator's last move over to the mover, the table pile and every other player's opponent
 * knowledge. IncludeDummyMultiPlayers pads a multiplayer name list to four seats.
 */
package com.quadaren.pan.engine;

import com.quadaren.pan.engine.gameconfigurator.IGameConfigurator;
import com.quadaren.pan.engine.gameconfigurator.SingleAndHostPlayerConfig;
import com.quadaren.pan.helpers.CardBitmapHelper;
import com.quadaren.pan.helpers.CardHelper;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.models.CardBitmap;
import com.quadaren.pan.models.CardBitmapPosition;
import com.quadaren.pan.models.Deck24;
import com.quadaren.pan.models.Model2D;
import com.quadaren.pan.models.MoveItem;
import com.quadaren.pan.models.PlayersNamesMultiplayerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GameEngineHelper
{
    /**
     * Returns true as soon as one card is in any state other than DOES_NOTHING. An empty list
     * returns false.
     */
    public static boolean IsAnyCardAnimating(List<CardBitmap> list)
    {
        boolean isAnyCardAnim = false;
        for(int i = 0; i < list.size(); i++)
        {
            if(list.get(i).getState() != Model2D.EState.DOES_NOTHING)
            {
                isAnyCardAnim = true;
                break;
            }
        }

        return isAnyCardAnim;
    }

    /**
     * Adds one card for every rank and suit pair, skipping the UNKNOWN values of both enums, in
     * enum declaration order.
     */
    public static Deck24 GenerateDeck()
    {
        Deck24 deck = Deck24.newInstance();
        for(CardHelper.ERank rank : CardHelper.ERank.values())
        {
            if(rank != CardHelper.ERank.UNKNOWN)
            {
                for(CardHelper.ESuit suit : CardHelper.ESuit.values())
                {
                    if(suit != CardHelper.ESuit.UNKNOWN)
                    {
                       deck.add(CardHelper.GetCard(rank, suit));
                    }
                }
            }
        }

        return deck;
    }

    /**
     * Shuffles in place with ten passes. Each pass draws cards at random indices out of the
     * working deck into a new deck, which gives a random permutation. The caller's deck receives
     * the final order through replace, so the reference it holds stays the same.
     */
    public static void RandomizeCards(Deck24 cards)
    {
        int j;
        Random random = new Random();
        int index;
        Deck24 workingDeck = Deck24.newInstance();
        workingDeck.replace(cards);
        Deck24 shuffledDeck = Deck24.newInstance();

        for(j=0; j<10; j++)
        {
            shuffledDeck.clear();
            while(workingDeck.size() > 0)
            {
                index = random.nextInt(workingDeck.size());
                shuffledDeck.add(workingDeck.get(index));
                workingDeck.removeAt(index);
            }
            workingDeck.replace(shuffledDeck);
        }

        cards.replace(workingDeck);
    }

    /**
     * Creates count empty hands and deals the whole shuffled deck one card at a time, starting
     * with the player after the dealer. For example, with count 4 and dealer 3, the first card
     * goes to player 0, then player 1, and so on, wrapping back around. The check rejects count 0,
     * because no dealerIndex can then be below count.
     */
    public static List<Deck24> DealCards(int count, int dealerIndex)
    {
        int j;

        if(count<0 || dealerIndex<0 || dealerIndex>=count)
        {
            Tools.LogAndThrowRuntimeException("INVALID DEAL CARDS PARAMETERS! [count: " + count + "], [index: " + dealerIndex + "]");
        }

        final List<Deck24> players = new ArrayList<Deck24>();

        int i;
        for(i = 0; i < count; i++)
            players.add(Deck24.newInstance());

        Deck24 deck = GenerateDeck();
        RandomizeCards(deck);

        j = (dealerIndex + 1) % players.size();
        for(i = 0; i < deck.size(); i++)
        {
            int player = (j++) % players.size();
            // In debug builds with sounds off, player 0 is held to two cards. Once player 0 has
            // two, its card goes to the next player, and the extra j++ shifts the order for the
            // rest of the deal.
            if(Tools.DEBUG && !Settings.getInstance().SoundsEnabled.getValue())
            {
                final int MAX_HUMAN_CARDS = 2;
                if (player == 0)
                {
                    if (players.get(player).size() >= MAX_HUMAN_CARDS)
                        player = (j++) % players.size();
                }
            }
            players.get(player).add(deck.get(i));
        }

        return players;
    }

    // Moves the cards from the table to the players according to the initial deal setup
    public static List<CardBitmap> ApplyDealtCards(GameEngine engine)
    {
        int j;

        // Positions are cloned before the pile is cleared, so the dealt cards can start from
        // exactly where the table cards were.
        List<CardBitmapPosition> backList = new ArrayList<CardBitmapPosition>();
        for (int i = 0; i < engine.getTable().getCards().size(); i++)
            backList.add(engine.getTable().getCards().get(i).getCurrentPosition().clone());

        engine.getTable().clearPile();
        for (int i=0; i<engine.getAllPlayers().size(); i++)
        {
            engine.getAllPlayers().get(i).clearCards();
            engine.getAllPlayers().get(i).setGamePlayersInfo(-1,0);
        }
        SingleAndHostPlayerConfig singleAndHostCfg = null;
        if(engine.getCfg() instanceof SingleAndHostPlayerConfig)
            singleAndHostCfg = (SingleAndHostPlayerConfig)engine.getCfg();
        // Each game player learns its own index and the player count. Under
        // SingleAndHostPlayerConfig, each player is also told which of the other seats are human.
        for (int i=0; i<engine.getCfg().getGamePlayersCount(); i++)
        {
            engine.getCfg().getGamePlayer(i).setGamePlayersInfo(i,engine.getCfg().getGamePlayersCount());
            if(singleAndHostCfg != null)
            {
                for (int o=0; o<engine.getCfg().getGamePlayersCount(); o++)
                {
                    if(o != i)
                    {
                        boolean isHuman = singleAndHostCfg.isHuman(o);
                        engine.getCfg().getGamePlayer(i).setOpponentHuman(o,isHuman);
                    }
                }
            }
        }

        // positions keeps a per-player cursor into that player's setup list. reqTotalCount is the
        // total number of cards to place, and the loop ends when it is reached.
        List<Integer> positions = new ArrayList<Integer>();
        int reqTotalCount = 0;
        for (int i = 0; i < engine.getCfg().getInitDealSetup().size(); i++)
        {
            positions.add(0);
            reqTotalCount += engine.getCfg().getInitDealSetup().get(i).size();
        }

        List<CardBitmap> newTable = new ArrayList<CardBitmap>();

        j = engine.getCfg().getDealingPlayerGameIndex();
        // Round-robin starting after the dealer. A player whose setup list is used up is skipped
        // without adding a card, so the other players keep receiving cards.
        while(newTable.size() < reqTotalCount)
        {
            j = j + 1;
            int playerIndex = j % engine.getCfg().getInitDealSetup().size();
            if (positions.get(playerIndex) < engine.getCfg().getInitDealSetup().get(playerIndex).size())
            {
                byte card = engine.getCfg().getInitDealSetup().get(playerIndex).get(positions.get(playerIndex));
                int cbIndex = CardBitmapHelper.FindCardIndex(engine.getAllCards(), card);
                CardBitmap cb = engine.getAllCards().get(cbIndex);
                // The first dealt card takes the last snapshot position, the next takes the one
                // before it, and so on. Because newTable inserts at the front, newTable[k] ends at
                // the k-th old table position when the old table held exactly reqTotalCount cards.
                CardBitmapPosition pos = backList.get(backList.size() - newTable.size() - 1);
                cb.setInitPosition(pos.x, pos.y, pos.a);
                cb.updateDestPosition(pos.x, pos.y, pos.a);
                engine.getCfg().getGamePlayer(playerIndex).addPlayerCard(cb,true);
                for (int o=0; o<engine.getCfg().getGamePlayersCount(); o++)
                {
                    if(o != playerIndex)
                    {
                        engine.getCfg().getGamePlayer(o).addOpponentCard(playerIndex,card);
                    }
                }

                newTable.add(0, cb);
                positions.set(playerIndex, positions.get(playerIndex) + 1);
            }
        }

        // Player 0 is the only one not sent the table state here.
        for (int o=0; o<engine.getCfg().getGamePlayersCount(); o++)
        {
            if(o != 0)
                engine.getCfg().getGamePlayer(o).updateTable(engine.getTable().getCards());
        }

        CardBitmapHelper.MoveToTheTop(engine.getAllCards(), newTable);

        return newTable;
    }

    /**
     * Applies cfg.getLastMove. The mover is the current game index, and index 0 counts as the
     * human. The history is recorded only when isHumanPlayerStillPlaying is false. After the move,
     * every player refreshes its view of the table, and the moved bitmaps are raised to the top of
     * the draw order.
     */
    public static void ApplyPlayerMove(GameEngine engine)
    {
        int i,o;
        IGameConfigurator cfg = engine.getCfg();
        MoveItem move = cfg.getLastMove();
        List<CardBitmap> beginMoveBitmapCards = move.asCardBitmapList(engine.getAllCards());

        if(!engine.getCfg().isHumanPlayerStillPlaying())
        {
            engine.getHistoryHelper().addPerformedMove(cfg.getCurrentGameIndex(), cfg.getLastMove());
        }

        int gPlayerSrc = cfg.getCurrentGameIndex();
        boolean isHuman = (gPlayerSrc == 0);
        switch(move.MoveType)
        {
            // PUT: each card leaves the mover's hand and is dropped from every other player's
            // knowledge of that opponent. Only a non-human mover's cards are added to the pile
            // here, at the next pile position.
            case PUT:
                for (i=0; i<beginMoveBitmapCards.size(); i++)
                {
                    byte card = beginMoveBitmapCards.get(i).getCard();
                    cfg.getGamePlayer(gPlayerSrc).removePlayerCard(card, (!isHuman));
                    if(gPlayerSrc != 0)
                    {
                        engine.getTable().addToPile(beginMoveBitmapCards.get(i),
                                engine.getTable().calculateNextPosition(
                                        engine.getTable().getCards().size(),true));
                    }
                    for (o=0; o<cfg.getGamePlayersCount(); o++)
                    {
                        if(o != gPlayerSrc)
                        {
                            cfg.getGamePlayer(o).removeOpponentCard(gPlayerSrc,beginMoveBitmapCards.get(i).getCard());
                        }
                    }
                }
                break;
            // GET: each card joins the mover's hand and is recorded by every other player as that
            // opponent's card. For a non-human mover, one card is taken off the pile per card
            // moved.
            case GET:
                for (i=0; i< beginMoveBitmapCards.size(); i++)
                {
                    cfg.getGamePlayer(gPlayerSrc).addPlayerCard(beginMoveBitmapCards.get(i),(!isHuman));
                    if(!isHuman)
                    {
                        engine.getTable().removeLastFromPile();
                    }
                    for (o=0; o<cfg.getGamePlayersCount(); o++)
                    {
                        if(o != gPlayerSrc)
                        {
                            cfg.getGamePlayer(o).addOpponentCard(gPlayerSrc,beginMoveBitmapCards.get(i).getCard());
                        }
                    }
                }
                break;
        }

        for (o=0; o<cfg.getGamePlayersCount(); o++)
            cfg.getGamePlayer(o).updateTable(engine.getTable().getCards());

        CardBitmapHelper.MoveToTheTop(engine.getAllCards(), beginMoveBitmapCards);
    }

    /**
     * Pads the list to four entries in place. [A,B] becomes [A,dummy,B,dummy] and [A,B,C] becomes
     * [A,B,dummy,C]. Four entries are left as they are, and any other size throws.
     */
    public static void IncludeDummyMultiPlayers(List<PlayersNamesMultiplayerItem> names)
    {
        switch (names.size())
        {
            case 2:
                names.add(1, generateDummyMultiPlayerName());
                names.add(generateDummyMultiPlayerName());
                break;

            case 3:
                names.add(2, generateDummyMultiPlayerName());
                break;

            case 4:
                break;

            default:
                Tools.LogAndThrowRuntimeException("GameEngineHelper - IncludeDummyPlayers: Incorrect number of " +
                        "selected clients - " + names.size());
                break;
        }
    }

    private static PlayersNamesMultiplayerItem generateDummyMultiPlayerName()
    {
        return new PlayersNamesMultiplayerItem(false,0,"dummy", "no address", true);
    }
}
