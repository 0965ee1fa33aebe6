/*
 * Draws a ring centred in the view, sized from the smaller side on every frame: a full faint
 * circle, then an arc whose sweep is progress/max clamped to 0..1. Each setter only stores its
 * value and requests a redraw. setProgress posts the redraw, so it can be called off the UI
 * thread; the other setters invalidate directly.
 */
package com.daltalin.swipe.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring with a faint background and an arc from the top, clockwise, covering progress/max of the
 * circle in the progress colour.
 */
public class RoundProgressBar extends View {
    /**
     * The alpha byte makes the track translucent whatever the progress colour is.
     */
    private static final int BACKGROUND_COLOR = 0x33FFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float roundWidth;
    private int progress;
    private int max = 100;
    private int progressColor = Color.WHITE;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The default stroke is 5dp in pixels, for example 10 px at density 2.
        roundWidth = 5 * getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
    }

    /** Ring stroke width in pixels. */
    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }

    /** Values of 0 or less are ignored. */
    public void setMax(int max) {
        if (max <= 0) {
            return;
        }
        this.max = max;
        invalidate();
    }

    public void setCricleProgressColor(int color) {
        this.progressColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval's edge, so an inset of half its width keeps the ring
        // inside the square. For example, a 200x100 view with a 10 px stroke gets the oval
        // (55,5)-(145,95).
        float half = roundWidth / 2f;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f + half;
        float top = (getHeight() - size) / 2f + half;
        oval.set(left, top, left + size - roundWidth, top + size - roundWidth);
        paint.setStrokeWidth(roundWidth);

        paint.setColor(BACKGROUND_COLOR);
        canvas.drawArc(oval, 0, 360, false, paint);

        // Float division avoids truncation. The clamp draws no arc for negative progress and a
        // full circle above max; max is never zero because setMax rejects it.
        float fraction = Math.max(0f, Math.min(1f, progress / (float) max));
        paint.setColor(progressColor);
        // Starting at -90 degrees puts the sweep's origin at the top, and a positive sweep runs
        // clockwise.
        canvas.drawArc(oval, -90, 360 * fraction, false, paint);
    }
}
