/*
 * Shared settings for the game: pile-take bounds read by the deck helpers, layout factors and
 * scales, animation durations per speed setting, reference sizes, in-app purchase values and
 * dialog tags and IDs. Nested classes group the values, and the small getters pick a horizontal or
 * a vertical value from one isHorizontal flag. All fields are final, so nothing here changes at
 * run time.
 */
package com.quadaren.pan.misc;

import com.quadaren.pan.R;

public class Constants {

    public static final float CARD_POPUP_WHEN_SELECTED_FACTOR = 0.25f;
    public static final float SELECTING_SLIDE_UPDOWN_TOLERANCE = 50;
    public static final int MAX_FPS = 50;
    public static final int MAX_LOSES = 3;
    /**
     * Upper bound on cards removed from the top of the pile in one take, read by
     * DeckHelper.GetHighestThree and RemoveHighestThree.
     */
    public static final int MAX_CARDS_TAKE_FROM_PILE = 3;
    /**
     * Lower bound on cards those take helpers keep on the pile; with the value 1 the bottom card
     * is never taken.
     */
    public static final int MIN_CARDS_LEFT_ON_PILE = 1;

    /**
     * Drawable IDs for the table background, one array per orientation, each holding a single
     * entry.
     */
    public static final int
        BACKGROUND_RESOURCES_V[] = {
            R.drawable.cards_table_v,
        },
        BACKGROUND_RESOURCES_H[] = {
            R.drawable.cards_table_h,
        };

    /**
     * Slide threshold fractions, with separate horizontal and vertical values for the pile side
     * and the fan side.
     */
    public static class SlideThreshold
    {
        private static final float PILE_SIDE_FACTOR_H = 0.6f;
        private static final float PILE_SIDE_FACTOR_V = 0.5f;
        public static float GetPileSideFactor( boolean isHorizontal ) {
            return isHorizontal ? PILE_SIDE_FACTOR_H : PILE_SIDE_FACTOR_V;
        }

        private static final float FAN_SIDE_FACTOR_H = 0.4f;
        private static final float FAN_SIDE_FACTOR_V = 0.2f;
        public static float GetFanSideFactor( boolean isHorizontal ) {
            return isHorizontal ? FAN_SIDE_FACTOR_H : FAN_SIDE_FACTOR_V;
        }

        /**
         * Reuses the horizontal fan value, so changing FAN_SIDE_FACTOR_H also changes this
         * threshold.
         */
        public static final float REARRANGE_FACTOR = FAN_SIDE_FACTOR_H;
    }

    /**
     * Table width and height factors per orientation, plus a horizontal shift for cards taken from
     * the table.
     */
    public static class TablePosition
    {
        public static final float HORIZONTAL_SHIFT_TAKEN_FROM_TABLE = 0.2f;

        private static final float VERTICAL_TABLE_WIDTH_FACTOR = 0.5f;
        private static final float HORIZONTAL_TABLE_WIDTH_FACTOR = 0.5f;
        public static float GetTableWidthFactor( boolean isHorizontal ) {
            return isHorizontal ? HORIZONTAL_TABLE_WIDTH_FACTOR : VERTICAL_TABLE_WIDTH_FACTOR;
        }

        private static final float VERTICAL_TABLE_HEIGHT_FACTOR = 0.40f;
        private static final float HORIZONTAL_TABLE_HEIGHT_FACTOR = 0.30f;
        public static float GetTableHeightFactor( boolean isHorizontal ) {
            return isHorizontal ? HORIZONTAL_TABLE_HEIGHT_FACTOR : VERTICAL_TABLE_HEIGHT_FACTOR;
        }
    }

    /**
     * Scale factors for the target pile, eye, table and fans; the flip values are signs, +1 or -1,
     * paired as visible and invisible or up and down.
     */
    public static class Position
    {
        public static final float TARGET_PILE_SCALE = 0.15f;
        public static final float EYE_SCALE_0 = 0.5f;
        public static final float EYE_SCALE_1 = 0.45f;
        public static final float TABLE_SCALE = 0.75f;
        public static final float FAN_PLAYER_SCALE = 1.0f;
        public static final float FAN_OPPONENT_SCALE = 0.5f;

        public static final float FAN_OPPONENT_FLIP_VISIBLE = 1.0f;
        public static final float FAN_OPPONENT_FLIP_INVISIBLE = -1.0f;
        public static final float FAN_PLAYER_FLIP = 1.0f;
        public static final float TABLE_FLIP_UP = 1.0f;
        public static final float TABLE_FLIP_DOWN = -1.0f;
    }

    /**
     * Slow and fast values for each animation step; the three-argument entries also set a turbo
     * value of 0.
     */
    public static class Speed
    {
        public static final SpeedOfObject
            DURATION_STANDARD = new SpeedOfObject(250.0f, 250.0f, 0.0f),
            DURATION_EYE = new SpeedOfObject(350.0f, 250.0f),
            DURATION_DEALING = new SpeedOfObject(250.0f, 200.0f),
            DELAY_DEALING = new SpeedOfObject(100.0f, 50.0f),
            DURATION_PLACING = new SpeedOfObject(500.0f, 300.0f, 0.0f),
            DELAY_PLACING = new SpeedOfObject(250.0f, 100.0f, 0.0f);
    }

    /**
     * Holds one animation value per speed setting.
     */
    public static class SpeedOfObject
    {
        public final float slowValue;
        public final float fastValue;
        public final float turboValue;
        public final float mpValue;

        /**
         * The two-argument form copies fast into both turbo and mp.
         */
        public SpeedOfObject( float slow, float fast )
        {
            slowValue = slow;
            fastValue = fast;
            turboValue = fast;
            mpValue = fast;
        }

        /**
         * mpValue takes the fast value in both constructors, so no entry sets it on its own.
         */
        public SpeedOfObject( float slow, float fast, float turbo )
        {
            slowValue = slow;
            fastValue = fast;
            turboValue = turbo;
            mpValue = fast;
        }
    }

    /**
     * Fixed reference dimensions for cards, indicators and each screen orientation.
     */
    public static class Development
    {
        public static final float CARD_WIDTH = 379;
        public static final float CARD_HEIGHT = 530;
        public static final float INDICATOR_WIDTH = 200;
        public static final float INDICATOR_HEIGHT = 85;
        public static final float SCREEN_SIZE_V_X = 1080;
        public static final float SCREEN_SIZE_V_Y = 1845;
        public static final float SCREEN_SIZE_H_X = 1920;
        public static final float SCREEN_SIZE_H_Y = 1005;
    }

    /**
     * In-app purchase identifier, test device IDs and the billing public key, the last read
     * through getBase64EncodedPublicKey.
     */
    public static class InApps
    {
        public static final String SKU_NOADS = "pan_no_ads_permanent";

        public static final String TEST_DEVICE_ID_NOTE3 = "TEST_DEVICE_ID_PLACEHOLDER_1";
        public static final String TEST_DEVICE_ID_XPZ = "TEST_DEVICE_ID_PLACEHOLDER_2";
        public static final String TEST_DEVICE_ID_XONE = "TEST_DEVICE_ID_PLACEHOLDER_3";

        private static final String BASE64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        public static String getBase64EncodedPublicKey()
        {
            return BASE64_ENCODED_PUBLIC_KEY;
        }

        /**
         * Compile-time switch for the test consumable, set to false.
         */
        public static final boolean ENABLE_TEST_CONSUMABLE = false;
    }

    /**
     * Each string tag equals its own field name, and the numeric IDs are all distinct, so each
     * dialog or activity can be told apart by ID.
     */
    public static class Ids
    {
        public static final String DIALOG_FRAGMENT_ID = "DIALOG_FRAGMENT_ID";

        public static final String EXIT_CONFIRMATION_DLG_FRAG_TAG = "EXIT_CONFIRMATION_DLG_FRAG_TAG";
        public static final String SMART_DIFFLEVEL_CONFIRMATION_DLG_FRAG_TAG = "SMART_DIFFLEVEL_CONFIRMATION_DLG_FRAG_TAG";
        public static final String SETTINGS_CHANGE_CONFIRMATION_DLG_FRAG_TAG = "SETTINGS_CHANGE_CONFIRMATION_DLG_FRAG_TAG";
        public static final String UIMESSAGE_ERROR_OCCURED_DLG_FRAG_TAG = "UIMESSAGE_ERROR_OCCURED_DLG_FRAG_TAG";
        public static final String UIMESSAGE_GAME_END_DLG_FRAG_TAG = "UIMESSAGE_GAME_END_DLG_FRAG_TAG";
        public static final String CONSUME_INAPP_DLG_FRAG_TAG = "CONSUME_INAPP_DLG_FRAG_TAG";
        public static final String MULTIPLAYER_STOP_CONFIRMATION_DLG_FRAG_TAG = "MULTIPLAYER_STOP_CONFIRMATION_DLG_FRAG_TAG";

        public static final int NEW_GAME_DLG_FRAG_ID
                = 101,
            EXIT_CONFIRMATION_DLG_FRAG_ID
                = 102,
            SETTINGS_CHANGE_CONFIRMATION_DLG_FRAG_ID
                = 103,
            SMART_DIFFLEVEL_CONFIRMATION_DLG_FRAG_ID
                = 104,
            PLAYERS_NAMES_DLG_FRAG_ID
                = 105,
            PLAYER_NAME_DLG_FRAG_ID
                = 106,
            SCOREBOARD_DLG_FRAG_ID
                = 110,
            RULES_DLG_FRAG_ID
                = 111,
            CONNECTIONS_DLG_FRAG_ID
                = 112,
            UIMESSAGE_GAME_END_DLG_FRAG_ID
                = 113,
            UIMESSAGE_ERROR_OCCURED_DLG_FRAG_ID
                = 114,
            MULTIPLAYER_STOP_CONFIRMATION_DLG_FRAG_ID
                = 115,
            WHATSNEW_DLG_FRAG_ID
                = 116,
            CONSUME_INAPP_DLG_FRAG_ID
                = 150,
            SETTINGS_ACTIVITY_ID
                = 201;
    }
}
