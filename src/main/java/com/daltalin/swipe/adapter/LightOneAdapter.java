package com.daltalin.swipe.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daltalin.swipe.R;
import com.daltalin.swipe.model.Tools;

/**
 * A grid cell per light mode, named from R.array.light_modes; the selected cell is marked white.
 */
public class LightOneAdapter extends BaseAdapter {
    Context context;
    String[] modes;
    int selection = -1;

    public LightOneAdapter(Context context) {
        this.context = context;
        this.modes = context.getResources().getStringArray(R.array.light_modes);
    }

    @Override
    public int getCount() {
        return modes.length;
    }

    @Override
    public Object getItem(int position) {
        return modes[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Marks one cell; a position outside the grid marks none.
     */
    public void setSelection(int position) {
        this.selection = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = (TextView) convertView;
        if (cell == null) {
            cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Tools.dip2px(context, 64)));
        }
        cell.setText(modes[position]);
        boolean selected = position == selection;
        cell.setBackgroundResource(selected ? R.drawable.shape_white : R.drawable.shape_gray);
        cell.setTextColor(context.getResources().getColor(selected ? R.color.white : R.color.gray));
        return cell;
    }
}
