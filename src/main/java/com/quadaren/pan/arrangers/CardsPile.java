/*
 * Keeps a pile of cards on the table as two index-aligned lists, one of card bitmaps and one of
 * their target positions, plus a rectangular area held as two polygons: one at the origin and one
 * moved to the pile's main position. Callers add cards with positions from calculateNextPosition,
 * then call preAnimateTimes and animateCards to send each stored position to its card.
 * updatePosition moves the whole pile and replays the layout. After unparcelling,
 * completeParcelableInit must be called so a helper can link the restored cards, built with a null
 * first argument, against the full card list.
 */
package com.quadaren.pan.arrangers;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.quadaren.pan.engine.animators.Transitions;
import com.quadaren.pan.helpers.CardBitmapHelper;
import com.quadaren.pan.misc.Constants;
import com.quadaren.pan.misc.Polygon;
import com.quadaren.pan.models.CardBitmap;
import com.quadaren.pan.models.CardBitmapPosition;
import com.quadaren.pan.models.Deck24;
import com.quadaren.pan.models.Model2D;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CardsPile implements Parcelable {

    /**
     * Anchor of the pile: updatePosition changes its x and y, and calculateNextPosition copies its
     * z, scale and flip into every new position and starts from its angle.
     */
    private CardBitmapPosition MAIN_POSITION = null;
    private RectF _area = null;
    /**
     * The zero polygon is the area's corners without any offset; the located polygon is the same
     * corners shifted by the main position's x and y.
     */
    private Polygon POLYGON_AREA_ZERO = null;
    private Polygon POLYGON_AREA_LOCATED = null;
    /**
     * _list and _positions must stay the same length, matched by index; addToPile and
     * removeLastFromPile change both, and animateCards depends on that.
     */
    private List<CardBitmap> _list;
    private List<CardBitmapPosition> _positions;

    public CardsPile(float initialAngle,
                     RectF cardsArea) {

        _list = new ArrayList<CardBitmap>();
        _positions = new ArrayList<CardBitmapPosition>();

        MAIN_POSITION = new CardBitmapPosition();
        MAIN_POSITION.x = 0f;
        MAIN_POSITION.y = 0f;
        MAIN_POSITION.a = initialAngle;
        MAIN_POSITION.z = 1f;
        MAIN_POSITION.scale = Constants.Position.TABLE_SCALE;
        MAIN_POSITION.flip = Constants.Position.TABLE_FLIP_UP;

        _area = cardsArea;
        updatePolygons();
    }

    public CardsPile(Parcel in) {
        _list = new ArrayList<CardBitmap>();
        _positions = new ArrayList<CardBitmapPosition>();

        // Fields are read in the same order writeToParcel writes them: main position, area, deck,
        // then the position list.
        MAIN_POSITION = in.readParcelable(CardBitmapPosition.class.getClassLoader());
        _area = in.readParcelable(RectF.class.getClassLoader());
        Deck24 cards = in.readParcelable(Deck24.class.getClassLoader());
        for (int i = 0; i < cards.size(); i++) {
            _list.add(new CardBitmap(null, cards.get(i)));
        }
        in.readList(_positions, CardBitmapPosition.class.getClassLoader());
        // The polygons are not written to the parcel, so they are rebuilt from the restored area
        // and main position.
        updatePolygons();
    }

    private void updatePolygons() {
        POLYGON_AREA_ZERO = createPolygonZero(_area);
        POLYGON_AREA_LOCATED = createPolygonLocated(POLYGON_AREA_ZERO, MAIN_POSITION.x, MAIN_POSITION.y);
    }

    private Polygon createPolygonZero(RectF area) {
        Polygon poly = new Polygon();
        poly.add(area.left, area.top);
        poly.add(area.right, area.top);
        poly.add(area.right, area.bottom);
        poly.add(area.left, area.bottom);
        return poly;
    }

    /**
     * Reads exactly four points in corner order, as createPolygonZero builds them.
     */
    private Polygon createPolygonLocated(Polygon polyZero, float posX, float posY) {

        List<PointF> points = polyZero.getPoints();
        Polygon poly = new Polygon();

        poly.add(posX + points.get(0).x, points.get(0).y + posY);
        poly.add(posX + points.get(1).x, points.get(1).y + posY);
        poly.add(posX + points.get(2).x, points.get(2).y + posY);
        poly.add(posX + points.get(3).x, points.get(3).y + posY);

        return poly;
    }

    public CardBitmapPosition getMainPosition() {
        return MAIN_POSITION;
    }

    public void updatePosition(float destX, float destY) {

        for (int i = 0; i < _positions.size(); i++) {

            CardBitmapPosition pos = _positions.get(i);
            // Keeps each card's offset from the pile, so this loop must run while MAIN_POSITION
            // still holds the old values; e.g. main (100,50), card (110,40), destination (200,80)
            // gives card (210,70).
            pos.x = destX - (MAIN_POSITION.x - pos.x);
            pos.y = destY - (MAIN_POSITION.y - pos.y);
        }

        POLYGON_AREA_LOCATED = createPolygonLocated(POLYGON_AREA_ZERO, destX, destY);
        MAIN_POSITION.x = destX;
        MAIN_POSITION.y = destY;

        // Unlocks z, sets zero duration and zero stagger, then replays every stored position with
        // the rearrange animation.
        setPileLockZ(false);
        preAnimateTimes(0f, 0f);
        animateCards(Transitions.EAnimation.TABLE_REARRANGE);
    }

    public void clearPile() {
        _positions.clear();
        _list.clear();
    }

    public void addToPile(CardBitmap cardBitmap, CardBitmapPosition dstPos) {

        // Stores a clone, so updatePosition later edits the pile's copy rather than the caller's
        // object.
        _positions.add(dstPos.clone());
        _list.add(cardBitmap);
    }

    public CardBitmap getFromPile(int index) {

        return _list.get(index);
    }

    public void removeLastFromPile() {

        // On an empty pile the index is -1, and the remove call throws.
        int indexLast = _list.size() - 1;
        _positions.remove(indexLast);
        _list.remove(indexLast);
    }

    public void setPileLockZ(boolean bLockZ) {
        for (int i = 0; i < _list.size(); i++)
            _list.get(i).setLockZ(bLockZ);
    }

    public CardBitmapPosition calculateNextPosition(int level, boolean upside) {

        PointF size = POLYGON_AREA_LOCATED.getSize();
        // Height step per level is 20% of the area height and the shift is one eighth of that.
        // Because level/3 is integer division, levels 0–2 share a y value. E.g. height 200 gives
        // disp 5, so level 7 sits 10 above main.
        float levelHeight = 0.20f * size.y;
        float disp = levelHeight / 8f;
        Random random = new Random();
        CardBitmapPosition pos = new CardBitmapPosition();
        // nextInt(5) gives 0..4, so the horizontal jitter is -10, -5, 0, 5 or 10, and it applies
        // only when upside is true.
        float dispRandHorizontal = -10f + (5f * random.nextInt(5));
        pos.x = MAIN_POSITION.x + ((upside) ? dispRandHorizontal : 0);
        pos.y = MAIN_POSITION.y - (level / 3) * disp;
        pos.z = MAIN_POSITION.z;
        // nextInt(41) gives 0..40, so the angle jitter runs from -10 to +10 in steps of 0.5.
        float dispRandAngle = -10f + (0.50f * random.nextInt(41));
        pos.a = MAIN_POSITION.a + ((upside) ? dispRandAngle : 0);
        pos.scale = MAIN_POSITION.scale;
        pos.flip = MAIN_POSITION.flip;
        return pos;
    }

    public void preAnimateTimes(float dealtCardDuration, float accumulativeTime) {
        for (int i = 0; i < _list.size(); i++) {

            CardBitmap cb = _list.get(i);
            // Card i starts its move after a delay of i times accumulativeTime.
            cb.updateTimes(dealtCardDuration, i * accumulativeTime);
        }
    }

    public void animateCards(Transitions.EAnimation animation) {
        for (int i = 0; i < _positions.size(); i++) {

            CardBitmapPosition pos = _positions.get(i);
            CardBitmap cb = _list.get(i);
            cb.updateDestPosition(pos.x, pos.y, pos.a);
            // Sets the animation type before moveUpdated; the overload below skips this step.
            Transitions.SetCardAnimation(cb, animation);
            cb.moveUpdated();
        }
    }

    public void animateCards() {
        for (int i = 0; i < _positions.size(); i++) {

            CardBitmapPosition pos = _positions.get(i);
            CardBitmap cb = _list.get(i);
            cb.updateDestPosition(pos.x, pos.y, pos.a);
            cb.moveUpdated();
        }
    }

    public boolean isAnyAnimating() {

        boolean bRet = false;
        // Stops at the first card in the ANIMATING state.
        for (CardBitmap cb : _list) {

            if (cb.getState() == Model2D.EState.ANIMATING) {
                bRet = true;
                break;
            }
        }
        return bRet;
    }


    public Polygon getPolygonZero() {
        return POLYGON_AREA_ZERO;
    }

    public Polygon getPolygonLocated() {
        return POLYGON_AREA_LOCATED;
    }

    public List<CardBitmap> getCards() {
        return _list;
    }

    public void completeParcelableInit(List<CardBitmap> allCards) {
        CardBitmapHelper.ReplaceBitmapCardsWithPointers(_list, allCards);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(MAIN_POSITION, 0);
        dest.writeParcelable(_area, 0);
        // Cards are written as a Deck24 built from the list; the bitmaps themselves are not
        // written.
        Deck24 cards = CardBitmapHelper.GetDeck24(_list);
        dest.writeParcelable(cards, 0);
        dest.writeList(_positions);
    }

    public static final Parcelable.Creator<CardsPile> CREATOR = new Parcelable.Creator<CardsPile>() {
        public CardsPile createFromParcel(Parcel in) {
            return new CardsPile(in);
        }

        public CardsPile[] newArray(int size) {
            return new CardsPile[size];
        }
    };
}
