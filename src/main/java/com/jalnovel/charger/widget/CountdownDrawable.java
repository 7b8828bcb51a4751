/*
 * Draws in three passes with one shared Paint: a filled circle in backgroundColor, a ringColor arc
 * running clockwise from the top over 360*progress degrees, and showNumber centred in textColor.
 * setProgress and setShowNumber change the state and invalidate so the next draw uses it. size
 * only serves as the intrinsic width and height; drawing follows the bounds.
 */
package com.jalnovel.charger.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A disc with a ring showing progress (1 full, 0 empty) and a number in the middle.
 */
public class CountdownDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();
    private final int size;
    private final int backgroundColor;
    private final int ringColor;
    private final int textColor;
    /**
     * Values outside 0..1 pass to drawArc unchanged.
     */
    private float progress = 1f;
    private int showNumber;

    public CountdownDrawable(int size, int backgroundColor, int ringColor, int showNumber, int textColor) {
        this.size = size;
        this.backgroundColor = backgroundColor;
        this.ringColor = ringColor;
        this.showNumber = showNumber;
        this.textColor = textColor;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidateSelf();
    }

    public void setShowNumber(int showNumber) {
        this.showNumber = showNumber;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The radius comes from the shorter side; the stroke is an eighth of it, so a 64 px radius
        // gives an 8 px ring.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        float stroke = radius / 8;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(ringColor);
        ringRect.set(bounds);
        // A stroke is centred on its path, so insetting by half its width keeps the ring's outer
        // edge inside the bounds.
        ringRect.inset(stroke / 2, stroke / 2);
        // -90 starts at the top; progress 0.25 sweeps 90 degrees, a quarter ring.
        canvas.drawArc(ringRect, -90, 360 * progress, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setTextSize(radius);
        paint.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // by half the glyph height and centres the number vertically.
        canvas.drawText(String.valueOf(showNumber), bounds.exactCenterX(),
                bounds.exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because the corners outside the disc are left transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
