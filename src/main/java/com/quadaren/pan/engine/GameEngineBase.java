/*
 * Computes where the user's seat and three opponents' seats sit around the drawing canvas, and
 * holds the canvas size and the touch and eye input processors for engine subclasses. The canvas
 * size fields feed isHorizontal, and calculatePlayersPositions takes the orientation flag as a
 * parameter. Each seat is one CardBitmapPosition built from fixed base distances passed through
 * Settings.getScaledToFit. Most of the seat points lie outside the visible canvas.
 */
package com.quadaren.pan.engine;

import android.content.Context;

import com.quadaren.pan.engine.input.EyeProcessor;
import com.quadaren.pan.engine.input.TouchProcessor;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.models.CardBitmapPosition;

public class GameEngineBase
{
    /**
     * Width and height both start at -1, so isHorizontal works on these values until they are
     * assigned.
     */
    protected int _canvasWidth = -1;
    protected int _canvasHeight = -1;

    protected TouchProcessor _touchProcessor = new TouchProcessor();
    protected EyeProcessor _eyeProcessor = new EyeProcessor();

    protected boolean isHorizontal() {
        return Tools.IsOrientationHorizontal(_canvasWidth, _canvasHeight);
    }

    /**
     * Returns one CardBitmapPosition per entry in the configured players list, with index 0 for
     * the user and 1 to 3 for the opponents, and fills only those four indices. The canvas size is
     * passed in rather than read from the fields, so callers can compute seats for any size.
     */
    protected CardBitmapPosition[] calculatePlayersPositions(float canvasWidth, float canvasHeight, boolean isOrientH, Context context)
    {
        final float RADIUS_USER_H = 2000f;
        final float RADIUS_USER_V = 3000f;
        final float RADIUS_OPPONENTS = 1000f;

        // The array length comes from the settings players list, but the branches below always
        // write indices 0 through 3.
        final int maxPlayersNumber = Settings.getInstance().PlayersNames.getValue().getAllPlayers().size();

        final int SHIFT_USER_V = 200;
        final int SHIFT_USER_H = 30;
        final int SHIFT_OPPONENTS = -50;

        CardBitmapPosition pos[] = new CardBitmapPosition[maxPlayersNumber];
        for(int i=0; i<pos.length; i++)
            pos[i] = new CardBitmapPosition();

        // Horizontal layout: the user sits centred below the bottom edge, one opponent sits past
        // the left of the bottom edge, and the other two sit above the top-left and top-right
        // corners.
        if(isOrientH)
        {
            //user
            pos[0].x = canvasWidth / 2.f;
            // The scaled user distance pushes the point below the canvas, and the scaled shift
            // pulls it back up slightly. The same scaled distance is stored in z.
            pos[0].y = canvasHeight + Settings.getInstance().getScaledToFit(RADIUS_USER_H) - Settings.getInstance().getScaledToFit(SHIFT_USER_H);
            pos[0].a = 270;
            pos[0].z = Settings.getInstance().getScaledToFit(RADIUS_USER_H);

            //opp1
            pos[1].x = 0 - Settings.getInstance().getScaledToFit(1.f * RADIUS_OPPONENTS);
            pos[1].y = canvasHeight + Settings.getInstance().getScaledToFit(0.1f * RADIUS_OPPONENTS);
            pos[1].a = 345;
            pos[1].z = Settings.getInstance().getScaledToFit(RADIUS_OPPONENTS);

            //opp2
            pos[2].x = 0 - Settings.getInstance().getScaledToFit(0.1f * RADIUS_OPPONENTS);
            pos[2].y =  0 - Settings.getInstance().getScaledToFit(1.f * RADIUS_OPPONENTS);
            pos[2].a = 75;
            pos[2].z = Settings.getInstance().getScaledToFit(RADIUS_OPPONENTS);

            //opp3
            pos[3].x = canvasWidth + Settings.getInstance().getScaledToFit(0.1f * RADIUS_OPPONENTS);
            pos[3].y =  0 - Settings.getInstance().getScaledToFit(1.f * RADIUS_OPPONENTS);
            pos[3].a = 105;
            pos[3].z = Settings.getInstance().getScaledToFit(RADIUS_OPPONENTS);
        }
        else
        {
            // user
            pos[0].x = canvasWidth;
            pos[0].y = canvasHeight + Settings.getInstance().getScaledToFit(RADIUS_USER_V) - Settings.getInstance().getScaledToFit(SHIFT_USER_V);
            pos[0].a = 270;
            pos[0].z = Settings.getInstance().getScaledToFit(RADIUS_USER_V);

            // opp1
            pos[1].x = 0-Settings.getInstance().getScaledToFit(RADIUS_OPPONENTS) + Settings.getInstance().getScaledToFit(SHIFT_OPPONENTS);
            pos[1].y = 0.4f * canvasHeight;
            pos[1].a = 0;
            pos[1].z = Settings.getInstance().getScaledToFit(RADIUS_OPPONENTS);

            // opp2
            pos[2].x = 0.5f * canvasWidth;
            pos[2].y = 0-Settings.getInstance().getScaledToFit(RADIUS_OPPONENTS) + Settings.getInstance().getScaledToFit(SHIFT_OPPONENTS);
            pos[2].a = 90;
            pos[2].z = Settings.getInstance().getScaledToFit(RADIUS_OPPONENTS);

            // opp3
            pos[3].x = Settings.getInstance().getScaledToFit(RADIUS_OPPONENTS) + canvasWidth - Settings.getInstance().getScaledToFit(SHIFT_OPPONENTS);
            pos[3].y = 0.4f * canvasHeight;
            pos[3].a = 180;
            pos[3].z = Settings.getInstance().getScaledToFit(RADIUS_OPPONENTS);
        }

        return pos;
    }
}
