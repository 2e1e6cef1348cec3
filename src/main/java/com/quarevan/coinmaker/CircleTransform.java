/*
 * Cuts the centred square out of a bitmap and paints it through a clamped shader as a filled
 * circle on a new transparent ARGB bitmap. The fixed key lets Picasso cache the result, since the
 * output depends only on the input.
 */
package com.quarevan.coinmaker;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops the profile picture to a circle: the centred square of the
 * source, with everything outside its inscribed circle left transparent.
 */
class CircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // A 300×200 source gives size 200, x 50 and y 0, so fifty columns are dropped on each
        // side.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap square = Bitmap.createBitmap(source, x, y, size, size);
        // The source is recycled only when the crop produced a new bitmap, because a crop covering
        // the whole source can return the source itself, which is still drawn from below.
        if (square != source) {
            source.recycle();
        }

        Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circle);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(square, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);

        // The square's pixels are already painted into circle, so it is freed and only circle
        // leaves this method.
        square.recycle();
        return circle;
    }

    @Override
    public String key() {
        return "circle";
    }
}
