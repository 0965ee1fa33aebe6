/*
 * Feeds a grid of light-mode names. Each cell is built in code rather than from a layout, and
 * every cell is redrawn whenever setSelection changes the one marked position.
 */
package com.daltalin.swipe.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.daltalin.swipe.R;
import com.daltalin.swipe.model.Tools;

/**
 * A grid cell per light mode, named from R.array.light_modes; the selected cell is marked white.
 */
public class LightOneAdapter extends ArrayAdapter<String> {
    /**
     * -1 marks no cell, since no grid position is negative.
     */
    int selection = -1;

    public LightOneAdapter(Context context) {
        // The resource is 0 because getView builds its own TextView; ArrayAdapter's own row
        // inflation is never used.
        super(context, 0, context.getResources().getStringArray(R.array.light_modes));
    }

    /**
     * Marks one cell; a position outside the grid marks none.
     */
    public void setSelection(int position) {
        this.selection = position;
        // Rebinding every visible cell is what moves the white mark off the old cell and onto the
        // new one.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        TextView cell = (TextView) convertView;
        if (cell == null) {
            cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            // Each cell is as wide as its column and Tools.dip2px(context, 64) pixels tall.
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Tools.dip2px(context, 64)));
        }
        cell.setText(getItem(position));
        boolean selected = position == selection;
        // Background and text colour are both set on every bind, because a recycled cell may still
        // carry the look of its previous position.
        cell.setBackgroundResource(selected ? R.drawable.shape_white : R.drawable.shape_gray);
        cell.setTextColor(context.getResources().getColor(selected ? R.color.white : R.color.gray));
        return cell;
    }
}
