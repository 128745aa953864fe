/*
 * Process-wide singleton of flags and last-seen settings, such as turbo state, pause state and the
 * action to run on resume, saved and restored through Parcelable. writeToParcel packs five
 * booleans into one array, then the player-count string, three enum ordinals and an int. The
 * Parcel constructor reads them back in that exact order. A restored object becomes the singleton
 * only once it is passed to completeParcelableInit.
 */
package com.quadaren.pan.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadaren.pan.misc.preferences.custom.GameDifficultyPreference;
import com.quadaren.pan.misc.preferences.custom.ReversingSpadesPreference;

public class FlagStates implements Parcelable
{

    private static FlagStates _instance = null;

    public static FlagStates getInstance()
    {
        if(_instance == null)
        {
            _instance = new FlagStates();
        }
        return _instance;
    }

    /**
     * After this, the next getInstance() builds a fresh instance with the field defaults.
     */
    public static void uninitialize()
    {
        if(_instance != null)
        {
            _instance = null;
        }
    }

    private FlagStates()
    {
    }

    public boolean ProcessSettingsClosed = false;
    public String LastSettingPlayersNumber = "";
    public GameDifficultyPreference.EGameDifficulty LastSettingGameDifficulty = GameDifficultyPreference.EGameDifficulty.NEWBIE;
    public ReversingSpadesPreference.EReversingSpades LastSettingReversingSpades = ReversingSpadesPreference.EReversingSpades.DISABLED;
    public boolean LastSettingContinueWithoutPlayer = false;
    public int TurboButtonsVisible = 0;
    public boolean TurboActivated = false;
    public boolean WasPaused = false;
    public EResumedProcess ProcessOnResume = EResumedProcess.Nothing;
    public boolean GameReadyCallbackUsed = false;

    /**
     * Begin parcelable code
     * */
    public static final Parcelable.Creator<FlagStates> CREATOR = new Parcelable.Creator<FlagStates>()
    {
        @Override
        public FlagStates createFromParcel(Parcel in)
        {
            return new FlagStates(in);
        }

        @Override
        public FlagStates[] newArray(int size)
        {
            return new FlagStates[size];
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
        // The array order here must match the indexes read in the Parcel constructor.
        out.writeBooleanArray(new boolean[]{
                ProcessSettingsClosed,
                LastSettingContinueWithoutPlayer,
                WasPaused,
                TurboActivated,
                GameReadyCallbackUsed});

        out.writeString(LastSettingPlayersNumber);
        // Enums are stored as ordinals, so reordering their constants changes what a saved parcel
        // restores to.
        out.writeInt(LastSettingGameDifficulty.ordinal());
        out.writeInt(LastSettingReversingSpades.ordinal());
        out.writeInt(TurboButtonsVisible);
        out.writeInt(ProcessOnResume.ordinal());
    }

    public static void completeParcelableInit(FlagStates flags)
    {
        // Replaces the singleton with a restored instance; the Parcel constructor alone does not
        // install it.
        _instance = flags;
    }

    public FlagStates(Parcel in)
    {
        //Parcelable: restore values here
        boolean[] bArray = new boolean[5];
        in.readBooleanArray(bArray);

        ProcessSettingsClosed = bArray[0];
        LastSettingContinueWithoutPlayer = bArray[1];
        WasPaused = bArray[2];
        TurboActivated = bArray[3];
        GameReadyCallbackUsed = bArray[4];

        LastSettingPlayersNumber = in.readString();
        LastSettingGameDifficulty = GameDifficultyPreference.EGameDifficulty.values()[in.readInt()];
        LastSettingReversingSpades = ReversingSpadesPreference.EReversingSpades.values()[in.readInt()];
        TurboButtonsVisible = in.readInt();
        ProcessOnResume = EResumedProcess.values()[in.readInt()];
    }
    /**
     * End parcelable code
     * */

    //Process to run when the game is resumed
    public enum EResumedProcess
    {
        Nothing,
        ShowScoreboard,
        CloseGame,
    }
}
