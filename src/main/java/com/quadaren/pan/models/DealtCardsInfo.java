/*
 * Plain data holder: the dealing player's index and address, plus the dealt cards.
 */
package com.quadaren.pan.models;

import java.util.List;

public class DealtCardsInfo
{
    public int DealingPlayerIndex;
    public String DealingPlayerAddress;

    public List<Deck24> Cards;
}
