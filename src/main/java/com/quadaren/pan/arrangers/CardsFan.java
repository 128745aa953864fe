/*
 * Lays out a hand of card bitmaps as a fan along a circle and draws a player-name badge beside it.
 * Card slots are computed lazily from the center, radius, main angle and one of two layouts. They
 * are cached in _positions and dropped whenever the cards or geometry change, and animateFan then
 * hands each slot to its card as an animation target. rearrangeFan moves a dragged block of cards
 * within the list using those cached slots, so the fan must have been animated since its last
 * change. The name badge is inflated into a bitmap by setupPlayerName, placed by a matrix built in
 * update and drawn by render; after unparcelling, completeParcelableInit must run to reattach real
 * card bitmaps and rebuild the badge.
 */
package com.quadaren.pan.arrangers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadaren.pan.R;
import com.quadaren.pan.engine.animators.Transitions;
import com.quadaren.pan.helpers.BitmapHelper;
import com.quadaren.pan.helpers.CardBitmapHelper;
import com.quadaren.pan.misc.Constants;
import com.quadaren.pan.misc.Geometry;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.models.CardBitmap;
import com.quadaren.pan.models.CardBitmapPosition;
import com.quadaren.pan.models.Deck24;
import com.quadaren.pan.models.IModel;
import com.quadaren.pan.models.PlayersNames;
import com.quadaren.pan.models.Scores;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements IModel through update and render, and Parcelable so that a fan's layout, card order
 * and name details can be saved and restored.
 */
public class CardsFan implements IModel, Parcelable {

    // ********************************************************************************************
    // types and constants

    private static enum EType {
        /**
         * UNDEFINED is the initial state; with it calculatePositions leaves _positions null, so a
         * layout type has to be chosen before animateFan is called.
         */
        UNDEFINED,
        CENTERED_WITH_STEP,
        BETWEEN_ANGLES
    }

    // ********************************************************************************************
    // fields

    private EType _type = EType.UNDEFINED;
    /**
     * Direction of the fan's middle in degrees, kept between 0 and 360 by setMainAngle, which both
     * the constructor and updatePosition go through.
     */
    private float FAN_MAIN_ANGLE = 270;
    private PointF CENTER_POINT = new PointF();
    private float RADIUS = 500;
    /**
     * Set from the constructor argument and written to and read from parcels along with the rest
     * of the geometry.
     */
    private float REARRANGE_DURATION = 250;

    /**
     * The four layout parameters stay at -1 until the matching setType call supplies them, and
     * only the pair for the current _type is read.
     */
    private float TYPE_CENTERED_MAXFANANGLE = -1;
    private float TYPE_CENTERED_MAXANGLESTEP = -1;
    private float TYPE_BETWEEN_SECONDANGLE = -1;
    private float TYPE_BETWEEN_MAXANGLESTEP = -1;

    /**
     * Cards in fan order; index i here matches index i in _positions.
     */
    private List<CardBitmap> _list = new ArrayList<CardBitmap>();
    /**
     * One cached slot per card, or null when it must be recomputed; every change to the cards or
     * the geometry sets it to null, and animateFan refills it.
     */
    private List<CardBitmapPosition> _positions = null;
    /**
     * Angular step between neighbouring cards from the last calculatePositions; it is set to 270
     * whenever the slots are dropped and stays so until they are recomputed.
     */
    private float _angle = 0;

    private String _nameText = "";
    /**
     * -1 means no name badge, and completeParcelableInit uses this value to decide whether to
     * rebuild the badge.
     */
    private int _nameFaceId = -1;
    private float _nameCardWidth = -1;
    private float _nameCardHeight = -1;
    private boolean _nameIsMainPlayer = false;
    private boolean _nameIsHorizontal = false;
    /**
     * Badge bitmap, paint and placement matrix; a null matrix with a non-null bitmap makes update
     * rebuild the placement.
     */
    private Bitmap _nameViewBitmap = null;
    private Paint _nameViewPaint = null;
    private Matrix _nameViewMatrix = null;

    // ********************************************************************************************
    // implementation

    public CardsFan(float rearrangeDuration)
    {
        setMainAngle(270);
        CENTER_POINT.set(0, 0);
        // Replaces the 500 from the field initializer.
        RADIUS = 100;
        REARRANGE_DURATION = rearrangeDuration;
    }

    // ********************************************************************************************
    // private

    private void setMainAngle(float angle)
    {
        // Java's % keeps the sign of the dividend, so negative angles need the extra 360: -90
        // stays -90 and then becomes 270, while 450 gives 90.
        FAN_MAIN_ANGLE = angle % 360;
        if (FAN_MAIN_ANGLE < 0)
            FAN_MAIN_ANGLE += 360;
    }

    private float getMainAngle()
    {
        return FAN_MAIN_ANGLE;
    }

    // ********************************************************************************************
    // public

    public void setTypeCenteredWithStep(float maxAngleStep, float angleFanMax)
    {
        // Symmetric layout: the span angleFanMax is shared among the cards, with no more than
        // maxAngleStep between neighbours.
        _type = EType.CENTERED_WITH_STEP;
        TYPE_CENTERED_MAXANGLESTEP = maxAngleStep;
        TYPE_CENTERED_MAXFANANGLE = angleFanMax;
    }

    public void setTypeBetweenAngles(float maxAngleStep, float tillAngle)
    {
        // One-sided layout: cards run from the main angle toward tillAngle, with the step being
        // their angle difference divided by the card count, capped at maxAngleStep.
        _type = EType.BETWEEN_ANGLES;
        TYPE_BETWEEN_MAXANGLESTEP = maxAngleStep;
        TYPE_BETWEEN_SECONDANGLE = tillAngle;
    }

    public void updatePosition(float mainAngle, float x, float y, float radius, boolean human, boolean isHumanStillPlaying, boolean horizontal)
    {
        // Dropping the cache makes the animateFan call below recompute every slot from the new
        // angle, center and radius.
        _positions = null;
        setMainAngle(mainAngle);
        CENTER_POINT.set(x, y);
        RADIUS = radius;

        setFanLockZ(false);
        // Zeroes each card's duration and stagger before the animation is chosen.
        preAnimateTimes(0,0);
        // A human fan gets the player rearrange animation; an opponent fan gets the invisible
        // variant while the human is still playing, unless Tools.DEBUG is on, and the visible one
        // otherwise.
        animateFan(human ? Transitions.EAnimation.PLAYER_FAN_REARRANGE : (isHumanStillPlaying && !Tools.DEBUG ? Transitions.EAnimation.OPPONENT_FAN_REARRANGE_INVISIBLE : Transitions.EAnimation.OPPONENT_FAN_REARRANGE_VISIBLE));

        _nameIsHorizontal = horizontal;
        // Clearing the matrix makes the next update place the name badge for the new geometry.
        _nameViewMatrix = null;
    }

    public PointF getCenterPoint()
    {
        // Returns the field itself, so a caller changing the point moves the fan center.
        return CENTER_POINT;
    }

    public List<CardBitmap> getCards()
    {
        // Returns the live list; changes made through it do not clear _positions, unlike addToFan
        // and removeFromFanAt.
        return _list;
    }

    public void clearFan()
    {
        // Each list change here drops the cached slots, so the next animateFan lays out the new
        // card count.
        _positions = null;
        _angle = 270;
        _list.clear();
    }

    public void addToFan(int index, CardBitmap cardBitmap)
    {
        _positions = null;
        _angle = 270;
        _list.add(index, cardBitmap);
    }

    public void addToFan(CardBitmap cardBitmap)
    {
        _positions = null;
        _angle = 270;
        _list.add(cardBitmap);
    }

    public void removeFromFanAt(int index)
    {
        _positions = null;
        _angle = 270;
        _list.remove(index);
    }

    public void setFanLockZ(boolean value)
    {
        for (int i=0; i<_list.size(); i++)
            _list.get(i).setLockZ(value);
    }

    // ********************************************************************************************
    // animation, positioning & rearrange

    private void calculatePositions()
    {
        // Both layouts first derive the step from the card count and then place the cards;
        // UNDEFINED produces no positions.
        switch (_type)
        {
            case CENTERED_WITH_STEP:
                _angle = calculateAngle(TYPE_CENTERED_MAXFANANGLE, TYPE_CENTERED_MAXANGLESTEP);
                _positions = calculatePositionsCenteredWithStep(_angle);
                break;
            case BETWEEN_ANGLES:
                _angle = calculateAngle(getMainAngle(), TYPE_BETWEEN_SECONDANGLE, TYPE_BETWEEN_MAXANGLESTEP);
                _positions = calculatePositionsBetweenAngles(_angle, getMainAngle());
                break;
            default:
                _angle = 270;
                _positions = null;
                break;
        }
    }

    private List<CardBitmapPosition> calculatePositionsCenteredWithStep(float angleStep)
    {
        List<CardBitmapPosition> positions = new ArrayList<CardBitmapPosition>();

        // Starts half the total spread before the main angle so the fan is symmetric: with step 10
        // and 5 cards the offsets are -20, -10, 0, 10, 20, which around 270 gives 250 to 290.
        float initAngle = -(angleStep / 2) * (_list.size() - 1);
        for (int i=0; i<_list.size(); i++)
        {
            float angleDeg = initAngle + (i * angleStep);
            PointF point = Geometry.GetCircumferencePoint(CENTER_POINT, RADIUS, getMainAngle() + angleDeg);

            CardBitmapPosition pos = new CardBitmapPosition();
            pos.x = point.x;
            pos.y = point.y;
            // % 360 keeps the sign here, so a main angle near 0 can yield negative card angles.
            pos.a = (getMainAngle() + angleDeg) % 360;
            positions.add(pos);
        }

        return positions;
    }

    private float calculateAngle(float firstAngle, float secondAngle, float maxAngleStep)
    {
        // The difference from Geometry.GetMinAngleDifference between the two angles becomes the
        // total span divided by the card count.
        return calculateAngle((float)Geometry.GetMinAngleDifference(firstAngle, secondAngle), maxAngleStep);
    }

    private float calculateAngle(float totalAngle, float maxAngleStep)
    {
        // Even share of the span per card, then capped: a 60 degree span with 5 cards gives 12,
        // cut to 10 if maxAngleStep is 10. An empty list divides by zero, but then no slot uses
        // the step.
        float angleStep = Math.abs(totalAngle) / _list.size();

        if (angleStep >= maxAngleStep)
            angleStep = maxAngleStep;

        return angleStep;
    }

    // positions are stepped down from angleStart; every position after the first is inserted at the front
    private List<CardBitmapPosition> calculatePositionsBetweenAngles(float angleStep, float angleStart)
    {
        List<CardBitmapPosition> positions = new ArrayList<CardBitmapPosition>();

        for (int i=0; i<_list.size(); i++)
        {
            // Steps downward from angleStart; with start 90, step 10 and three cards the angles
            // 90, 80, 70 end up stored as 70, 80, 90, so the last card sits at the main angle and
            // angles rise with index.
            float angleDeg = angleStart - (i * angleStep);
            PointF point = Geometry.GetCircumferencePoint(CENTER_POINT, RADIUS, angleDeg);

            CardBitmapPosition pos = new CardBitmapPosition();
            pos.x = point.x;
            pos.y = point.y;
            pos.a = angleDeg % 360;
            if (i == 0)
                positions.add(pos);
            else
                positions.add(0, pos);
        }

        return positions;
    }

    public void preAnimateTimes(float duration, float delay)
    {
        for (int i = 0; i < _list.size(); i++)
        {
            CardBitmap cb = _list.get(i);
            // Staggers cards by index: a delay of 50 gives card 0 none, card 1 50 and card 2 100.
            cb.updateTimes(duration, i * delay);
        }
    }

    public void animateFan(Transitions.EAnimation anim)
    {
        animateFan(anim, -1, -1);
    }

    public void animateFan(Transitions.EAnimation anim, int skipCardIndexL, int skipCardIndexR)
    {
        // Requires a layout type, since for UNDEFINED calculatePositions leaves _positions null.
        if (_positions == null)
            calculatePositions();

        for (int i=0; i<_positions.size(); i++)
        {
            // Cards whose index lies within skipCardIndexL..skipCardIndexR inclusive keep their
            // current target; with -1 and -1 every index is above the right bound, so none is
            // skipped.
            if ( (i < skipCardIndexL) || (i > skipCardIndexR) )
            {
                CardBitmapPosition pos = _positions.get(i);
                CardBitmap cb = _list.get(i);
                cb.updateDestPosition(pos.x, pos.y, pos.a);
                Transitions.SetCardAnimation(cb, anim);
                cb.moveUpdated();
            }
        }
    }

    /**
     * Moves the block indexL..indexR by as many slots as its dragged edge angles have passed and
     * returns that offset, negative toward lower indices. Relies on _positions from an earlier
     * animateFan and on slot angles rising with index.
     */
    public int rearrangeFan(int indexL, float angleL, int indexR, float angleR)
    {
        int num;

        // first, we find how much does we need to rearrange

        if (angleL < _positions.get(indexL).a)
        {
            // Moving left: num ends at the lowest slot whose angle still exceeds angleL. For block
            // 2..3 with angleL below the angles of slots 2 and 1 but not slot 0, num becomes 1 and
            // the offset -1.
            num = -1;
            for (int i=indexL-1; i>=0; i--)
            {
                CardBitmapPosition pos = _positions.get(i);
                if (angleL < pos.a)
                    num = i;
                else
                    break;
            }
            // If no slot on that side was passed, num falls back to indexL and the offset becomes
            // 0.
            if (num == -1)
                num = indexL;
            num -= indexL;
        }
        else
        {
            // Otherwise the right edge angleR is checked the same way against slots after indexR,
            // giving a zero or positive offset.
            num = -1;
            for (int i=indexR+1; i<_positions.size(); i++)
            {
                CardBitmapPosition pos = _positions.get(i);
                if (angleR > pos.a)
                    num = i;
                else
                    break;
            }
            if (num == -1)
                num = indexR;
            num -= indexR;
        }

        if (num != 0)
        {
            // if we need to rearrage, then first we pick up the selected cards to a separate list
            // and then rearrange them acctually on the _list

            List<CardBitmap> selectedList = new ArrayList<CardBitmap>();

            // Removing from the high index down keeps the lower indices valid, and inserting each
            // card at the front keeps the block's original order.
            for (int i=indexR; i>=indexL; i--)
            {
                selectedList.add(0, _list.get(i));
                _list.remove(i);
            }

            // Displaced cards get the standard duration from the game speed setting and no
            // stagger.
            preAnimateTimes(Settings.getInstance().GameSpeed.getAnimationSpeedValue(Constants.Speed.DURATION_STANDARD), 0);
            for (int i=0; i<selectedList.size(); i++)
            {
                // List A B C D E with block 2..3 and num -1 becomes A B E; then C goes to 1 and D
                // to 2, giving A C D B E.
                _list.add(i + indexL + num, selectedList.get(i));
            }

            // and finally animate the fan with the calculated num and return it
            animateFan(Transitions.EAnimation.PLAYER_FAN_REARRANGE, indexL + num, indexR + num);
        }

        // The animateFan call above skipped the moved block at its new indices, so only displaced
        // cards got new targets; _positions stays valid because the card count is unchanged.
        return num;
    }

    public CardBitmapPosition getFanPosition(int index)
    {
        // Valid only while _positions is computed, that is, after animateFan and before the next
        // change that clears it.
        return _positions.get(index);
    }

    public float getAngle()
    {
        return _angle;
    }

    public float getRadius()
    {
        return RADIUS;
    }

    // ********************************************************************************************
    // name view

    public void setupPlayerName(Context context, int faceId, String name, float cardWidth, float cardHeight, boolean isMainPlayer)
    {
        // Resetting first means a null context leaves every name field cleared, including
        // _nameFaceId at -1.
        resetPlayerNameDetails();

        if (context != null)
        {
            _nameFaceId = faceId;
            _nameText = name;
            _nameCardWidth = cardWidth;
            _nameCardHeight = cardHeight;
            _nameIsMainPlayer = isMainPlayer;

            // create view hierarchy, to be drawn into a Bitmap
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.fan_player_name, null);

            // load right image and name
            ImageView ivFace = (ImageView)view.findViewById(R.id.fan_player_name_face);
            TextView tvName = (TextView)view.findViewById(R.id.fan_player_name_text);

            int faceSize = (int)context.getResources().getDimension(R.dimen.fan_name_face_size);
            // Decodes the Happy face image for faceId at the size given by the face dimension
            // resource.
            Bitmap bmpFace = BitmapHelper.DecodeSampledBitmapFromResource(context, PlayersNames.GetFaceResIdSmile(faceId, Scores.EFace.Happy), faceSize, faceSize, true);
            ivFace.setImageBitmap(bmpFace);
            tvName.setText(name);

            // UNSPECIFIED specs let the layout take its natural size, and laying it out at the
            // origin is needed before it can be drawn into a bitmap.
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

            // The matrix stays null here, so the next update computes where to draw the new
            // bitmap.
            _nameViewBitmap = BitmapHelper.GetFromView(view);
        }
    }

    private void resetPlayerNameDetails()
    {
        _nameText = "";
        _nameFaceId = -1;
        _nameCardWidth = -1;
        _nameCardHeight = -1;
        _nameIsMainPlayer = false;
        _nameViewBitmap = null;
        _nameViewPaint = null;
        _nameViewMatrix = null;
    }

    @Override
    public void update(float elapsedTimeMsec)
    {
        // Runs only after a new bitmap or a geometry change; later frames reuse the matrix.
        if ( (_nameViewBitmap != null) && (_nameViewMatrix == null) )
        {
            _nameViewPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            Paint.Align align = Paint.Align.CENTER;
            // The badge sits beyond the card ring by half a card height plus 30.
            float radiusExtention = _nameCardHeight/2 + 30;
            float shiftX = 0;
            float angleBitmap;

            // angleBitmap sets both the direction of the sideways shift and the rotation,
            // (angleBitmap + 90) % 360: main 90 gives angleBitmap 270 and main 270 keeps 270, so
            // in both cases the badge is drawn unrotated.
            if (_type == EType.CENTERED_WITH_STEP)
            {
                // from 180 to 0 degrees show above
                if ( (getMainAngle() > 0) && (getMainAngle() < 180) )
                {
                    angleBitmap = getMainAngle() + 180;
                }
                // for suth, show under
                else
                {
                    angleBitmap = getMainAngle();
                    // unless it is the player, and we show the fan horizontally
                    if (_nameIsMainPlayer && _nameIsHorizontal)
                    {
                        align = Paint.Align.LEFT;
                        shiftX = _nameCardWidth * 0.25f;
                    }
                }
            }
            else
            {
                // align text to the right, so it won't go under the right card
                align = Paint.Align.RIGHT;
                // show to the left
                angleBitmap = getMainAngle();
                // always add small amount to X
                shiftX = -(_nameCardWidth * 0.05f);
            }

            // calculate point to show text ...
            PointF viewPoint = Geometry.GetCircumferencePoint(CENTER_POINT, RADIUS + radiusExtention, getMainAngle());
            // .. and point of view left, center or right (right to left), depending on align
            float postTranslateX = 0;
            // Shifts the badge along the tangent by half its width, so the aligned edge rather
            // than the center lands on viewPoint, before shiftX is added.
            switch (align)
            {
                case LEFT:
                    postTranslateX = _nameViewBitmap.getWidth() / 2f;
                    break;
                case CENTER:
                    postTranslateX = 0;
                    break;
                case RIGHT:
                    postTranslateX = -_nameViewBitmap.getWidth() / 2f;
                    break;
            }
            // now we can move the point to show the view
            PointF destPoint = Geometry.MovePoint(viewPoint, angleBitmap + 90, postTranslateX + shiftX);

            // and create the transformation matrix
            _nameViewMatrix = new Matrix();
            // Centering first makes the rotation turn the bitmap about its own middle;
            // getWidth()/2 is integer division, so odd sizes round down.
            _nameViewMatrix.postTranslate(-(_nameViewBitmap.getWidth()/2), -(_nameViewBitmap.getHeight()/2));    // put bitmap center in zero
            _nameViewMatrix.postRotate((angleBitmap + 90) % 360);                                              // rotate
            _nameViewMatrix.postTranslate(destPoint.x, destPoint.y);                                             // and show the bitmap in the right position
        }
    }

    @Override
    public void render(Canvas canvas)
    {
        // Expects update to have run since setupPlayerName so that the matrix is built.
        if (_nameViewBitmap != null)
            canvas.drawBitmap(_nameViewBitmap, _nameViewMatrix, _nameViewPaint);
    }

    /**
     * Must follow unparcelling, since the restored cards carry no bitmaps and the badge bitmap is
     * not parcelled. With no saved face, the null-context call only resets the name fields;
     * otherwise the badge is rebuilt, with isHuman replacing the saved main-player flag.
     */
    public void completeParcelableInit(List<CardBitmap> allCards, Context context, boolean isHuman)
    {
        // we have just readFromParcel all CardBitmaps (now without bitmaps) of the fan
        // and allCards are all cards in the game (with legitimate bitmaps)
        // now we match all cards from the fan with their respective cards in the game (from allCards)
        CardBitmapHelper.ReplaceBitmapCardsWithPointers(_list, allCards);

        // also, now context is available to us, so lets setupPlayerName() again...
        if (_nameFaceId == -1)
            setupPlayerName(null, _nameFaceId, _nameText, _nameCardWidth, _nameCardHeight, false);
        else
            setupPlayerName(context, _nameFaceId, _nameText, _nameCardWidth, _nameCardHeight, isHuman);
    }

    // ********************************************************************************************
    // Parcelable

    public static final Parcelable.Creator<CardsFan> CREATOR = new Parcelable.Creator<CardsFan>() {
        public CardsFan createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which must read the fields in exactly the order
            // writeToParcel writes them.
            return new CardsFan(in);
        }

        public CardsFan[] newArray(int size) {
            return new CardsFan[size];
        }
    };

    public CardsFan(Parcel in)
    {
        // The layout type travels as its ordinal, so reordering EType would change what saved fans
        // restore to.
        _type = EType.values()[in.readInt()];
        FAN_MAIN_ANGLE = in.readFloat();
        CENTER_POINT = in.readParcelable(PointF.class.getClassLoader());
        RADIUS = in.readFloat();
        REARRANGE_DURATION = in.readFloat();
        TYPE_CENTERED_MAXFANANGLE = in.readFloat();
        TYPE_CENTERED_MAXANGLESTEP = in.readFloat();
        TYPE_BETWEEN_SECONDANGLE = in.readFloat();
        TYPE_BETWEEN_MAXANGLESTEP = in.readFloat();
        // _positions is not restored and stays null, so the next animateFan recomputes the slots.
        _angle = in.readFloat();

        // we re-create _list from the deck
        Deck24 cards = in.readParcelable(Deck24.class.getClassLoader());
        // Each saved card becomes a CardBitmap without a bitmap, keeping the fan order.
        for (int i=0; i<cards.size(); i++)
            _list.add( new CardBitmap(null, cards.get(i)));

        // name related
        _nameText = in.readString();
        _nameFaceId = in.readInt();
        _nameCardWidth = in.readFloat();
        _nameCardHeight = in.readFloat();

        boolean[] boolArray = new boolean[2];
        // The two flags come packed in one array, whose size must match the one written in
        // writeToParcel.
        in.readBooleanArray(boolArray);
        _nameIsMainPlayer = boolArray[0];
        _nameIsHorizontal = boolArray[1];
    }

    @Override
    public int describeContents() {
        // 0 because nothing written needs special handling such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(_type.ordinal());
        out.writeFloat(FAN_MAIN_ANGLE);
        // PointF is written as a Parcelable, matching the readParcelable in the Parcel
        // constructor.
        out.writeParcelable(CENTER_POINT, 0);
        out.writeFloat(RADIUS);
        out.writeFloat(REARRANGE_DURATION);
        out.writeFloat(TYPE_CENTERED_MAXFANANGLE);
        out.writeFloat(TYPE_CENTERED_MAXANGLESTEP);
        out.writeFloat(TYPE_BETWEEN_SECONDANGLE);
        out.writeFloat(TYPE_BETWEEN_MAXANGLESTEP);
        out.writeFloat(_angle);

        // we write _list to the deck
        Deck24 cards = CardBitmapHelper.GetDeck24(_list);
        // Only the card identities go out, as a Deck24; bitmaps, slots, paint and matrix are
        // rebuilt after restore.
        out.writeParcelable(cards, 0);

        // name related
        out.writeString(_nameText);
        out.writeInt(_nameFaceId);
        out.writeFloat(_nameCardWidth);
        out.writeFloat(_nameCardHeight);
        out.writeBooleanArray(new boolean[]{_nameIsMainPlayer, _nameIsHorizontal});
    }
}
