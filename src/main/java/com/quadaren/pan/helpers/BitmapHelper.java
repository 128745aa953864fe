/*
 * Bitmap utilities for the views: decoding a resource at reduced memory cost, giving a bitmap's
 * corners relative to its centre, and rendering a view into a bitmap.
 */
package com.quadaren.pan.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

public class BitmapHelper {

    /**
     * Decodes the resource sampled down to about the requested size; with scaleExactly the result
     * is then scaled to exactly reqWidth x reqHeight.
     */
    public static Bitmap DecodeSampledBitmapFromResource(Context context, int resId, int reqWidth, int reqHeight,
                                                         boolean scaleExactly) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight, without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);

        int inSampleSize = 1;
        // Doubles the sample size while halving once more still stays at or above both requested
        // sizes; e.g. 1000x800 asked for 200x200 goes to 2 (500x400), then 4 (250x200), and stops
        // since 1000/8 = 125 is below 200. A zero or negative request keeps full size.
        while (reqWidth > 0 && reqHeight > 0
                && options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);

        // Sampling reaches only powers of two, so without this step the result can be larger than
        // requested; e.g. the 250x200 above becomes 200x200.
        if (scaleExactly && reqWidth > 0 && reqHeight > 0
                && (bitmap.getWidth() != reqWidth || bitmap.getHeight() != reqHeight)) {
            bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
        }
        return bitmap;
    }

    /**
     * The four corners of the bitmap around its centre, in perimeter order, as x,y pairs.
     */
    public static float[] GetCenteredBitmapPoints(Bitmap bitmap) {
        float halfW = bitmap.getWidth() / 2f;
        float halfH = bitmap.getHeight() / 2f;
        return new float[] {
            -halfW, -halfH,
             halfW, -halfH,
             halfW,  halfH,
            -halfW,  halfH
        };
    }

    /**
     * Draws an already laid out view into a new bitmap of its size.
     */
    public static Bitmap GetFromView(View view) {
        // The view must already have a non-zero size; createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
