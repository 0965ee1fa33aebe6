/*
 * Draws the wheel as two stacked circles: a sweep of hues, with a radial fade over it from white
 * at the center to transparent at the rim. Touches inside the circle become colours through
 * Color.HSVToColor. onSizeChanged must run before drawing or touch handling, since it sets the
 * center, radius and both shaders. onTouchEvent stores the touch as the marker, tells the listener
 * and redraws.
 */
package com.daltalin.swipe.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hue/saturation colour wheel. The hue follows the angle around the center (red at the right,
 * clockwise through yellow, green, cyan, blue and magenta) and the saturation follows the
 * distance from the center. The value is always 1.
 */
public class ColorPickView extends View {
    /**
     * Red at both ends closes the sweep, so the hues meet without a seam at 0/360 degrees.
     */
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED};

    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float centerX;
    private float centerY;
    /**
     * Zero until onSizeChanged runs; onTouchEvent ignores touches while it is not positive.
     */
    private float radius;
    /** Last picked point, or NaN before the first pick. */
    private float markerX = Float.NaN;
    private float markerY = Float.NaN;
    private OnColorChangedListener listener;

    public interface OnColorChangedListener {
        void onColorChange(int color);
    }

    public ColorPickView(Context context) {
        this(context, null);
    }

    public ColorPickView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        markerPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 2 dp scaled by density, so the ring looks alike on any screen; density 3
        // gives 6 px.
        markerPaint.setStrokeWidth(2 * density);
        markerPaint.setColor(Color.DKGRAY);
    }

    public void setOnColorChangedListener(OnColorChangedListener l) {
        listener = l;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        // Leaves an 8 dp margin and is never below 1 px. For example, a 300x200 px view at density
        // 2 gives 200 / 2 − 16 = 84 px.
        radius = Math.max(1f, Math.min(w, h) / 2f - 8 * getResources().getDisplayMetrics().density);
        // With null positions the seven colours spread evenly, 60 degrees apart, starting at the
        // positive x axis.
        wheelPaint.setShader(new SweepGradient(centerX, centerY, HUES, null));
        // Rebuilt here as well, since the fade's size depends on the radius.
        whitePaint.setShader(new RadialGradient(centerX, centerY, radius,
                Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, radius, wheelPaint);
        // Drawn over the hues so the center looks white; the colour reported is computed from HSV
        // below, not read from these pixels.
        canvas.drawCircle(centerX, centerY, radius, whitePaint);
        if (!Float.isNaN(markerX)) {
            // The marker ring is 6 dp in radius.
            canvas.drawCircle(markerX, markerY, 6 * getResources().getDisplayMetrics().density,
                    markerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Only down and move pick a colour; up, cancel and other actions get View's default
        // handling.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return super.onTouchEvent(event);
        }
        float dx = event.getX() - centerX;
        float dy = event.getY() - centerY;
        double distance = Math.sqrt(dx * dx + dy * dy);
        // A touch outside the circle is not taken, so the marker stays at the last point inside.
        // If a down is refused, the rest of that gesture may not reach this view.
        if (radius <= 0 || distance > radius) {
            return super.onTouchEvent(event);
        }
        // Screen y grows downwards, so atan2 runs clockwise like the SweepGradient.
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        // Maps atan2's −180..180 range onto 0..360. For example, a touch straight above the center
        // gives −90, stored as 270, between blue and magenta.
        if (hue < 0) {
            hue += 360f;
        }
        // Saturation grows linearly with distance: halfway to the rim gives 0.5 and the rim gives
        // 1; min guards against rounding past 1.
        float saturation = (float) Math.min(distance / radius, 1.0);
        // Example: a touch on the rim straight to the right gives hue 0 and saturation 1, pure red
        // 0xFFFF0000.
        int color = Color.HSVToColor(new float[]{hue, saturation, 1f});
        markerX = event.getX();
        markerY = event.getY();
        if (listener != null) {
            listener.onColorChange(color);
        }
        invalidate();
        // Returning true claims the gesture, so its later moves keep coming to this view.
        return true;
    }
}
