/*
 * Keeps the score for a multi-turn game as two lists: the loser of each turn in order, and a
 * running loss total per player index. Together they decide whether the game is over and build the
 * Scores shown to the user, including faces, names and totals. Both lists are written to and read
 * from a Parcel in the same order.
 */
package com.quadaren.pan.engine;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadaren.pan.engine.states.GameStateManager;
import com.quadaren.pan.misc.Constants;
import com.quadaren.pan.models.PlayersNamesItem;
import com.quadaren.pan.models.Scores;

import java.util.ArrayList;
import java.util.List;

public class GameScores implements Parcelable
{
    private List<Integer> _scores = null;
    private List<Integer> _totals = null;

    public GameScores(int gamePlayersCount)
    {
        _scores = new ArrayList<Integer>();
        _totals = new ArrayList<Integer>();
        for (int i = 0; i < gamePlayersCount; i++)
        {
            _totals.add(0);
        }
    }

    /**
     * Records the turn loser and adds one to that player's total. The index must be below the
     * player count given to the constructor.
     */
    public void addTurnLooser(int playerGameIndex)
    {
        _scores.add(playerGameIndex);
        _totals.set(playerGameIndex,_totals.get(playerGameIndex) + 1);
    }

    /**
     * Finds the highest total, keeping the first index on ties because of the strict comparison.
     * For example, totals [2,5,1,5] pick index 1. Returns -1 while that highest total is below
     * Constants.MAX_LOSES. Needs at least one player.
     */
    public int getFinalLooserGameIndex()
    {
        int maxTotal = _totals.get(0);
        int finalLooserGameIndex = 0;
        for (int i = 1; i < _totals.size(); i++)
        {
            if(_totals.get(i) > maxTotal)
            {
                maxTotal = _totals.get(i);
                finalLooserGameIndex = i;
            }
        }

        if(maxTotal < Constants.MAX_LOSES)
            finalLooserGameIndex = -1;

        return finalLooserGameIndex;
    }

    /**
     * The lowest total across all players. More than one player can share it.
     */
    public int getBestTotalScore()
    {
        int minTotal = _totals.get(0);
        for (int i = 1; i < _totals.size(); i++)
        {
            if(_totals.get(i) < minTotal)
            {
                minTotal = _totals.get(i);
            }
        }

        return minTotal;
    }

    /**
     * TURN_ENDING with a final loser gives GameOver. TURN_ENDING without one gives TurnOver. Any
     * other state gives ByUser. HumanWon is true only at GameOver when player 0 shares the lowest
     * total. pnList needs an entry for each player index.
     */
    public Scores getScores(GameStateManager.EState gameState, List<PlayersNamesItem> pnList)
    {
        Scores sc = new Scores();
        int finalLooserGameIndex = getFinalLooserGameIndex();
        int bestTotalScore = getBestTotalScore();

        if(gameState == GameStateManager.EState.TURN_ENDING)
        {
            if(finalLooserGameIndex >= 0)
            {
                sc.Mode = Scores.EMode.GameOver;
                sc.Looser = finalLooserGameIndex;
                sc.HumanWon = (_totals.get(0) == bestTotalScore);
            }
            else
            {
                sc.Mode = Scores.EMode.TurnOver;
                sc.Looser = -1;
                sc.HumanWon = false;
            }
        }
        else
        {
            sc.Mode = Scores.EMode.ByUser;
            sc.Looser = -1;
            sc.HumanWon = false;
        }

        for(int i=0; i<_totals.size(); i++)
        {
            Scores.EFace face = Scores.EFace.Happy;
            if(sc.Mode != Scores.EMode.ByUser)
            {
                // At GameOver every player tied for the lowest total gets a crown, and the final
                // loser gets a sad face unless they are also tied for lowest.
                if (finalLooserGameIndex >= 0)
                {
                    if (_totals.get(i) == bestTotalScore)
                        face = Scores.EFace.Crown;
                    else if (i == finalLooserGameIndex)
                        face = Scores.EFace.Sad;
                }
                else
                {
                    // At TurnOver only the most recent turn loser is sad. This reads the last
                    // entry of _scores, so at least one turn loser must have been recorded.
                    if (i == _scores.get(_scores.size()-1))
                        face = Scores.EFace.Sad;
                }
            }
            sc.FacesList.add(face);
            sc.FaceColorsList.add(pnList.get(i).FaceId);
            sc.Names.add(pnList.get(i).Name);
        }

        for (int i=0; i<_scores.size(); i++)
        {
            sc.NegativePointsList.add(_scores.get(i));
        }
        for (int i=0; i<_totals.size(); i++)
        {
            sc.Totals.add(_totals.get(i));
        }

        return sc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeList(_scores);
        out.writeList(_totals);
    }

    public static final Parcelable.Creator<GameScores> CREATOR
            = new Parcelable.Creator<GameScores>() {
        public GameScores createFromParcel(Parcel in) {
            return new GameScores(in);
        }

        public GameScores[] newArray(int size) {
            return new GameScores[size];
        }
    };

    /**
     * Reads the lists in the same order writeToParcel wrote them: turn losers first, then totals.
     */
    public GameScores(Parcel in)
    {
        _scores = new ArrayList<Integer>();
        in.readList(_scores, Integer.class.getClassLoader());
        _totals = new ArrayList<Integer>();
        in.readList(_totals, Integer.class.getClassLoader());
    }
}
