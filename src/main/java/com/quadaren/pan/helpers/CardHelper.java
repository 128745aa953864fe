/*
 * Encodes a card as one byte, rank index * 5 + suit index. Rank indexes run 1 (nine) to 6 (ace),
 * and suit indexes run 1 (heart) to 4 (spade). GetRank and GetSuit recover the parts by division
 * and remainder. Bytes outside that scheme decode to UNKNOWN, and the string helpers build short
 * labels from the decoded parts.
 */
package com.quadaren.pan.helpers;

public abstract class CardHelper {
    public enum ERank {
        L9,
        L10,
        Jack,
        Queen,
        King,
        Ace,
        UNKNOWN
    }

    public enum ESuit {
        Spade,
        Club,
        Diamond,
        Heart,
        UNKNOWN
    }

    private static final byte SUITS_NUMBER = 5;
    /**
     * 100 divided by 5 gives 20 with remainder 0, so both GetRank and GetSuit return UNKNOWN for
     * it.
     */
    public static final byte NO_CARD = (byte) (SUITS_NUMBER * 20);

    /**
     * Indexes are one above the enum ordinals, so index 0 is left for UNKNOWN.
     */
    public static byte GetIndex(ERank rank) {
        switch (rank) {
            case Ace:
                return 6;
            case King:
                return 5;
            case Queen:
                return 4;
            case Jack:
                return 3;
            case L10:
                return 2;
            case L9:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Example: 34 / 5 = 6, which is Ace; with GetSuit, 34 % 5 = 4, which is Spade.
     */
    public static ERank GetRank(byte card) {
        switch (card / SUITS_NUMBER) {
            case 1:
                return ERank.L9;
            case 2:
                return ERank.L10;
            case 3:
                return ERank.Jack;
            case 4:
                return ERank.Queen;
            case 5:
                return ERank.King;
            case 6:
                return ERank.Ace;
            default:
                return ERank.UNKNOWN;
        }
    }

    public static byte GetIndex(ESuit suit) {
        switch (suit) {
            case Spade:
                return 4;
            case Club:
                return 3;
            case Diamond:
                return 2;
            case Heart:
                return 1;
            default:
                return 0;
        }
    }

    public static ESuit GetSuit(byte card) {
        switch (card % SUITS_NUMBER) {
            case 4:
                return ESuit.Spade;
            case 3:
                return ESuit.Club;
            case 2:
                return ESuit.Diamond;
            case 1:
                return ESuit.Heart;
            default:
                return ESuit.UNKNOWN;
        }
    }

    /**
     * Inverse of GetRank/GetSuit: Ace and Spade give 6 * 5 + 4 = 34. An UNKNOWN part contributes
     * index 0.
     */
    public static byte GetCard(ERank rank, ESuit suit) {
        return (byte) (GetIndex(rank) * SUITS_NUMBER + GetIndex(suit));
    }

    private static String GetRankSymbol(byte card) {
        String text = "";
        switch (GetRank(card)) {
            case Ace:
                text += "A";
                break;
            case King:
                text += "K";
                break;
            case Queen:
                text += "Q";
                break;
            case Jack:
                text += "J";
                break;
            case L10:
                text += "T";
                break;
            case L9:
                text += "9";
                break;
            case UNKNOWN:
                text += "U";
                break;
        }
        return text;
    }

    public static String ToString(byte card) {
        String text = GetRankSymbol(card);
        // Adds the first letter of the suit name, so 34 gives "AS", and an unknown suit adds "U".
        text += GetSuit(card).toString().substring(0, 1);
        return text;
    }

    /**
     * Always two characters: the rank symbol, then "S" for a spade when spadesIndicator is set,
     * and a space otherwise.
     */
    public static String GetCardHash(byte card, boolean spadesIndicator) {
        String text = GetRankSymbol(card);

        if (spadesIndicator && GetSuit(card) == ESuit.Spade) {
            text += "S";
        } else {
            text += " ";
        }
        return text;
    }

}
