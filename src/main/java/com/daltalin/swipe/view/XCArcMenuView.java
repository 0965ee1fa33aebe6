/*
 * A ViewGroup whose first child is a corner button and whose other children fan out on a quarter
 * circle around it. onFinishInflate wires the click handlers once the children exist, then closes
 * the menu. setOpen is the single place that changes item visibility, clickability and the fade.
 * onLayout places the button first because the item positions are computed from its centre.
 */
package com.daltalin.swipe.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

/**
 * Arc menu. The first child is the center button, placed in the bottom-right corner; the other
 * children are the menu items, laid out on a quarter circle from straight left to straight up
 * around it. Tapping the button opens or closes the menu; tapping an item reports it and closes
 * the menu.
 */
public class XCArcMenuView extends ViewGroup {
    /**
     * Fade-in length in milliseconds.
     */
    private static final int FADE_DURATION = 200;

    /**
     * 8dp in pixels, kept between the button and the right and bottom edges, and also subtracted
     * from the arc radius.
     */
    private final int margin;
    /**
     * Read by the button's handler so that each tap flips the state.
     */
    private boolean open;
    private OnMenuItemClickListener listener;

    public interface OnMenuItemClickListener {
        /** pos is the item's index among the items, so the first item after the button is 0. */
        void onClick(View view, int pos);
    }

    public XCArcMenuView(Context context) {
        this(context, null);
    }

    public XCArcMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XCArcMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        margin = (int) (8 * getResources().getDisplayMetrics().density);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener l) {
        listener = l;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // With fewer than two children nothing is wired, so the button also gets no handler and
        // nothing is hidden.
        if (getChildCount() < 2) {
            return;
        }
        getChildAt(0).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setOpen(!open);
            }
        });
        for (int i = 1; i < getChildCount(); i++) {
            // Captured for each item, so the listener gets the index among the items, one less
            // than the child index.
            final int pos = i - 1;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(v, pos);
                    }
                    setOpen(false);
                }
            });
        }
        // The menu starts closed: items are invisible and ignore taps until the button is tapped.
        setOpen(false);
    }

    /** Shows or hides the items at once; opening also fades them in briefly. */
    private void setOpen(boolean open) {
        this.open = open;
        for (int i = 1; i < getChildCount(); i++) {
            View item = getChildAt(i);
            // Stops a fade left over from an earlier open so the new state shows at once.
            item.clearAnimation();
            item.setVisibility(open ? VISIBLE : INVISIBLE);
            // INVISIBLE items still occupy their place, so they are also made unclickable while
            // hidden.
            item.setClickable(open);
            if (open) {
                AlphaAnimation fade = new AlphaAnimation(0f, 1f);
                fade.setDuration(FADE_DURATION);
                item.startAnimation(fade);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // The group's own size comes from the default handling of the specs, not from its
        // children.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 0) {
            return;
        }
        int width = r - l;
        int height = b - t;
        View button = getChildAt(0);
        int bw = button.getMeasuredWidth();
        int bh = button.getMeasuredHeight();
        int bLeft = width - margin - bw;
        int bTop = height - margin - bh;
        button.layout(bLeft, bTop, bLeft + bw, bTop + bh);

        float centerX = bLeft + bw / 2f;
        float centerY = bTop + bh / 2f;
        int buttonSize = Math.max(bw, bh);
        // The radius is the smaller side minus the button size and margin, but at least 1.2 button
        // sizes. For example, a 300x400 view with a 60 px button and a 16 px margin gives max(224,
        // 72) = 224 px.
        float radius = Math.max(Math.min(width, height) - buttonSize - margin, buttonSize * 1.2f);
        int count = getChildCount() - 1;
        for (int i = 0; i < count; i++) {
            View item = getChildAt(i + 1);
            // Evenly spaced from 0 (straight left) to 90 degrees (straight up).
            double angle = count == 1 ? Math.PI / 4 : Math.PI / 2 * i / (count - 1);
            // Subtracting moves items left of and above the button centre, since screen y grows
            // downward.
            float x = centerX - (float) (radius * Math.cos(angle));
            float y = centerY - (float) (radius * Math.sin(angle));
            int iw = item.getMeasuredWidth();
            int ih = item.getMeasuredHeight();
            // Each item is centred on its arc point, rounded to whole pixels.
            int left = Math.round(x - iw / 2f);
            int top = Math.round(y - ih / 2f);
            item.layout(left, top, left + iw, top + ih);
        }
    }
}
