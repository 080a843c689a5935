/*
 * Picasso transformation that draws the source through a clamped shader as a rounded rectangle on
 * a new transparent bitmap of the same size, then recycles the source. The radius and margin given
 * to the constructor shape the rectangle and also make up the cache key.
 */
package co.com.quasato.videocallplg.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

/**
 * Rounds the picture's corners with the given radius, leaving a transparent margin around it.
 */
public class RoundCornerTransform implements Transformation {
    private final int radius;
    private final int margin;

    public RoundCornerTransform(int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        // The rectangle is inset by margin on every side. With margin 0 only the corner arcs are
        // transparent; a 40x30 source with margin 5 gives a rectangle from 5 to 35 across and 5 to
        // 25 down.
        canvas.drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin),
                radius, radius, paint);
        if (source != bitmap) {
            source.recycle();
        }
        return bitmap;
    }

    @Override
    public String key() {
        // Both parameters are in the key, so Picasso keeps differently rounded copies of the same
        // picture apart.
        return "rounded(radius=" + radius + ", margin=" + margin + ")";
    }
}
