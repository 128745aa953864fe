package com.quadaren.pan.engine;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.quadaren.pan.ai.PanLogic;
import com.quadaren.pan.ai.mcts.MctsNode;
import com.quadaren.pan.arrangers.CardsFan;
import com.quadaren.pan.helpers.CardBitmapHelper;
import com.quadaren.pan.helpers.CardHelper;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.misc.preferences.custom.GameDifficultyPreference;
import com.quadaren.pan.models.CardBitmap;
import com.quadaren.pan.models.Deck24;
import com.quadaren.pan.models.MoveItem;
import com.quadaren.pan.models.PanSet;

import java.util.List;

// This class serves to handle a human or AI player. A player has a FAN of cards for rendering purposes
// and a data model for AI purpose.
//
// NOTE: player does NOT hold a list of Bitmaps cards. These cards are managed elsewhere. The Player (fan) holds
// a collection of references to those cards to be able to manage and arrange cards.
public class Player implements Parcelable {
    // players index as in all players.
    private int _allPlayersIndex = -1;
    // players index as in the game; negative while the player is not in game play.
    private int _gamePlayersIndex = -1;
    private CardsFan _fan;
    // the player's own cards, the table and the known cards of the opponents (used for AI purpose)
    private PanSet _panSet = new PanSet();

    // Public constructor
    public Player(CardsFan fan, int allPlayersIndex) {
        _fan = fan;
        _allPlayersIndex = allPlayersIndex;
    }

    public int getAllPlayersIndex() { return _allPlayersIndex; }

    /**
     * Adds one Deck24 per other player, so 4 players give 3 opponent decks; getLocalOppIndex
     * relies on this count being numberOfPlayers - 1.
     */
    public void setGamePlayersInfo(int gamePlayersIndex, int numberOfPlayers) {
        // update playersIndex as in GameEngine players.
        _gamePlayersIndex = gamePlayersIndex;

        // clear previous setup
        _panSet.Opponents.clear();
        _panSet.HumanIndicators.clear();

        // setup opponents in pansets
        for (int i = 1; i < numberOfPlayers; i++) {
            _panSet.Opponents.add(Deck24.newInstance());
            _panSet.HumanIndicators.add(new Boolean(false));
        }
    }

    /**
     * A negative game index means the player is not in game play.
     */
    public boolean isInGamePlay() { return _gamePlayersIndex >= 0; }

    public CardsFan getFan() {
        return _fan;
    }

///////////////////////////////////
// P L A Y E R    C A R D    M A N I P U L A T I N G    F U N C T I O N S
///////////////////////////////////

    public void addPlayerCard(CardBitmap cb, boolean includingFan) {
        // add this card to fan
        if (includingFan) {
            _fan.addToFan(cb);
        }

        _panSet.Player.add(cb.getCard());
    }

    /**
     * Throws if the card is missing from the PanSet; the fan is already updated before that check.
     */
    public void removePlayerCard(byte card, boolean includingFan) {
        // remove card from the fan
        if (includingFan) {
            int index = CardBitmapHelper.FindCardIndex(_fan.getCards(), card);
            _fan.removeFromFanAt(index);
        }

        // also update the main player card list (used in AI purpose...)
        boolean removed = false;
        for (int i = 0; i < _panSet.Player.size(); i++) {
            if (_panSet.Player.get(i) == card) {
                _panSet.Player.removeAt(i);
                removed = true;
                break;
            }
        }

        if (!removed) {
            // this is an error, we couldn't detect the card that has to be removed!
            Tools.LogAndThrowRuntimeException("NO CARD FOUND FOR REMOVAL IN PANSET FOR PLAYER! ");
        }
    }

    /**
     * This replaces the whole PanSet, so the table and all opponent knowledge are dropped too, not
     * only this player's cards.
     */
    public void clearCards() {
        _fan.clearFan();
        _panSet = new PanSet();
    }

    public void updateTable(List<CardBitmap> tableCards) {
        _panSet.Table = CardBitmapHelper.GetDeck24(tableCards);
    }

///////////////////////////////////
// O P P O N E N T    C A R D    K N O W L E D G E    F U N C T I O N S
///////////////////////////////////

    // set the opponent 'human' property. If True, AI will not take decision over opponent move by thinking.
    public void setOpponentHuman(int opponentGameIndex, boolean isHuman) {
        // The game index is mapped to the local opponent list here.
        int localOppIndex = getLocalOppIndex(opponentGameIndex);

        _panSet.HumanIndicators.set(localOppIndex, isHuman);
    }

    // notification sent by the engine over a possible card drawn of an opponent
    public void addOpponentCard(int opponentGameIndex, byte card) {
        int localOppIndex = getLocalOppIndex(opponentGameIndex);

        _panSet.Opponents.get(localOppIndex).add(card);
    }

    // a card is removed from opponent deck hopefully because he played a card
    public void removeOpponentCard(int opponentGameIndex, byte card) {
        // remove dropped card from unknown opponent cards if found
        int localOppIndex = getLocalOppIndex(opponentGameIndex);

        Deck24 list = _panSet.Opponents.get(localOppIndex);

        // Matching order is exact card, then same rank, then an unknown-unknown card. indexRank
        // and indexUnkown keep the last such match seen before an exact match stops the loop.
        byte cardUnknown = CardHelper.GetCard(CardHelper.ERank.UNKNOWN, CardHelper.ESuit.UNKNOWN);

        // hopefully we find the card. if not, we have to remove a card with the same rank,
        // and if not available then an UNKNOWN-UNKNOWN card
        int indexUnkown = -1;
        int indexRank = -1;
        int indexCard = -1;

        for (int i = 0; i < list.size(); i++) {
            byte c = list.get(i);

            if (c == card) {
                indexCard = i;
                list.removeAt(i);
                break;
            } else if (CardHelper.GetRank(c) == CardHelper.GetRank(card)) {
                indexRank = i;
            } else if (c == cardUnknown) {
                indexUnkown = i;
            }
        }

        if (indexCard == -1) {
            if (indexRank >= 0) {
                // remove the card with the same rank
                list.removeAt(indexRank);
            } else {
                // remove an unknown-unknown
                list.removeAt(indexUnkown);
            }
        }
    }
    /**
     * Passing this player's own game index yields -1, so callers must pass another player's index.
     * Another example: main = 0, then 1 becomes 0 and 2 becomes 1.
     */
    private int getLocalOppIndex(int index) {
        // maps a game index to the index in the local opponents list, which starts right after
        // this player and wraps around;
        //   ie: main = 2, 3 opponents and opp: 1, 0, 3
        //   then: 1 becomes: opponent numbers (3) - main(2) + index(1) = 2
        //         0 becomes: 3 - 2 + 0 = 1
        //         3 means: 3 - 2 - 1 = 0
        int localOppIndex;
        if (index < _gamePlayersIndex) {
            localOppIndex = _panSet.Opponents.size() - _gamePlayersIndex + index;
        } else {
            localOppIndex = index - _gamePlayersIndex - 1;
        }

        return localOppIndex;
    }

///////////////////////////////////
// M O V E   C A L C U L A T I O N    F U N C T I O N S
///////////////////////////////////
    public interface PlayerCallback {
        void moveReceivedCallback(MoveItem move);
    }

    /**
     * humanIndex is a local opponent index, or -1 when there is none or more than one.
     */
    public class PlayerThinkingData {
        public PanSet panSet;
        public int playerMainIndex;
        public int humanIndex;
    }
    // PlayerThinking is a background task class to find out the best card that has to be dropped
    // if this player is a computerized player
    public class PlayerThinking extends AsyncTask<PlayerThinkingData, Void, MoveItem> {
        private PlayerCallback _callback = null;
        /**
         * Unboxed in doInBackground, so a null deepSearch would throw a NullPointerException
         * there.
         */
        private Boolean _deepSearch = false;

        public PlayerThinking(PlayerCallback callback, Boolean deepSearch) {
            _callback = callback;
            _deepSearch = deepSearch;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected MoveItem doInBackground(PlayerThinkingData... data) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the callback is
            // not invoked.
            if (isCancelled()) {
                return null;
            }

            if (_deepSearch) {
                int oppsCount = 0;
                for (int i = 0; i < data[0].panSet.Opponents.size(); i++) {
                    if (data[0].panSet.Opponents.get(i).size() > 0) oppsCount++;
                }
            }

            GameDifficultyPreference.EGameDifficulty computerLevel = Settings.getInstance().GameDifficulty.getValue();

            long bestMoveInitiatedTime = Tools.GetCurrentTime();

            MoveItem move = PanLogic.GetBestMove(data[0].panSet,
                                                computerLevel,
                                                Settings.getInstance().ReversingSpades.getValue(),
                                                data[0].humanIndex);

            // if we are on SMART mode, a move has to take 500ms calculation to avoid having an idiotic
            // robot due to it calculates so fast!
            if (Settings.getInstance().GameDifficulty.getValue() == GameDifficultyPreference.EGameDifficulty.SMART) {
                // For example, a 120 ms search sleeps 380 ms more; 500 ms or longer adds no sleep.
                // An interrupted sleep returns the move early.
                long diffTime = Tools.GetCurrentTime() - bestMoveInitiatedTime;
                if (diffTime < 500) {
                    try { Thread.sleep(500 - diffTime); } catch (InterruptedException e) { e.printStackTrace(); }
                }
            }

            return move;
        }

        @Override
        protected void onPostExecute(MoveItem result) {
            // AsyncTask runs this on the UI thread, so the callback may touch the views.
            if (_callback != null) {
                _callback.moveReceivedCallback(result);
            }
        }
    }

    /**
     * The task reads the same PanSet object that the card functions modify, not a copy.
     */
    public PlayerThinking findBestMove(PlayerCallback callback, Boolean deepSearch) {
        // run the thinking procedure on another thread
        PlayerThinking pt = new PlayerThinking(callback, deepSearch);
        PlayerThinkingData tData = new PlayerThinkingData();
        tData.panSet = _panSet;
        tData.playerMainIndex = _allPlayersIndex;
        tData.humanIndex = -1;
        // HumanIndicators and Opponents are indexed together, so both lists must have the same
        // size. For example, [false, true, false] with opponent 1 holding cards gives humanIndex
        // 1.
        for (int h = 0; h < _panSet.HumanIndicators.size(); h++) {
            if (_panSet.HumanIndicators.get(h) && _panSet.Opponents.get(h).size() > 0) {
                if (tData.humanIndex != -1) {
                    // found more than one human opponent still holding cards, so no single
                    // human index is passed on
                    tData.humanIndex = -1;
                    break;
                }
                tData.humanIndex = h;
            }
        }
        pt.execute(tData);

        return pt;
    }

    /**
     * At most three opponents are passed on; any missing one is given a new Deck24, and any beyond
     * the third is ignored.
     */
    public void getMctsNode(MctsNode node) {
        node.setupNode(_panSet.Table,
                       _panSet.Player,
                       _panSet.Opponents.size() > 0 ? _panSet.Opponents.get(0) : Deck24.newInstance(),
                       _panSet.Opponents.size() > 1 ? _panSet.Opponents.get(1) : Deck24.newInstance(),
                       _panSet.Opponents.size() > 2 ? _panSet.Opponents.get(2) : Deck24.newInstance());
    }

///////////////////////////////////
// P A R C E L A B L E    I M P L E M E N T A T I O N
///////////////////////////////////
    public Player (Parcel in) {
        // Fields must be read in the same order writeToParcel writes them.
        _allPlayersIndex = in.readInt();
        _gamePlayersIndex = in.readInt();
        _fan = in.readParcelable(CardsFan.class.getClassLoader());
        _panSet = in.readParcelable(PanSet.class.getClassLoader());
    }

    /**
     * Call after createFromParcel so the fan restored from the parcel is linked to the shared card
     * list.
     */
    public void completeParcelableInit(List<CardBitmap> allCards, Context context, boolean isHuman) {
        _fan.completeParcelableInit(allCards, context, isHuman);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // The order here must match the Parcel constructor.
        out.writeInt(_allPlayersIndex);
        out.writeInt(_gamePlayersIndex);
        out.writeParcelable(_fan, 0);
        out.writeParcelable(_panSet, 0);
    }

    public static final Parcelable.Creator<Player> CREATOR = new Parcelable.Creator<Player>() {
        public Player createFromParcel(Parcel in) {
            return new Player(in);
        }

        public Player[] newArray(int size) {
            return new Player[size];
        }
    };
}
