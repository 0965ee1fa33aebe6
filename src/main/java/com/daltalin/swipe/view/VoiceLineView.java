/*
 * Draws a three-period sine wave across the width, centred vertically, whose height follows the
 * last volume. Each setVolume call stores the volume and advances a phase, so successive calls
 * slide the wave sideways. onDraw rebuilds the whole path from these two fields on every frame.
 */
package com.daltalin.swipe.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal wave line across the view whose amplitude follows the last volume. Each new volume
 * shifts the wave a little so it appears to move.
 */
public class VoiceLineView extends View {
    /** Largest amplitude as a fraction of the height. */
    private static final float MAX_AMPLITUDE = 0.45f;
    /** Smallest amplitude as a fraction of the height, so silence still shows a wave. */
    private static final float MIN_AMPLITUDE = 0.02f;
    /**
     * Number of full sine periods across the view's width.
     */
    private static final float WAVES = 3f;
    /**
     * Phase advance per setVolume call, in radians.
     */
    private static final float PHASE_STEP = 0.5f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int volume;
    private float phase;

    public VoiceLineView(Context context) {
        this(context, null);
    }

    public VoiceLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    public void setVoiceLineColor(int color) {
        paint.setColor(color);
        postInvalidate();
    }

    /** Volume on a roughly 0..100 scale (decibels); values outside are clamped when drawn. */
    public void setVolume(int volume) {
        this.volume = volume;
        // Wrapping back into one turn keeps the float small during long use and draws the same
        // wave.
        phase += PHASE_STEP;
        if (phase > 2 * Math.PI) {
            phase -= 2 * Math.PI;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Skips drawing before layout, which also keeps the division by width below away from
        // zero.
        if (width <= 0 || height <= 0) {
            return;
        }
        float level = Math.max(0f, Math.min(1f, volume / 100f));
        // For example, volume 50 on a 100 px tall view gives level 0.5 and amplitude 100 ×
        // max(0.02, 0.225) = 22.5 px. Volume 0 still gives 2 px.
        float amplitude = height * Math.max(MIN_AMPLITUDE, MAX_AMPLITUDE * level);
        float centerY = height / 2f;
        path.reset();
        // Samples every 2 px and joins the samples with straight segments: the first point starts
        // the path and the rest extend it. x reaches width exactly only when width is even.
        for (int x = 0; x <= width; x += 2) {
            double angle = 2 * Math.PI * WAVES * x / width + phase;
            float y = centerY + (float) (amplitude * Math.sin(angle));
            if (x == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, paint);
    }
}
