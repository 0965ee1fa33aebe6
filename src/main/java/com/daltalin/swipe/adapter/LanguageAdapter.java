package com.daltalin.swipe.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daltalin.swipe.R;

/**
 * The language dialog's eleven rows, each named in its own language, in the order
 * SettingFragment reads the positions.
 */
public class LanguageAdapter extends BaseAdapter {
    Context context;
    String[] languages;

    public LanguageAdapter(Context context) {
        this.context = context;
        this.languages = context.getResources().getStringArray(R.array.languages);
    }

    @Override
    public int getCount() {
        return languages.length;
    }

    @Override
    public Object getItem(int position) {
        return languages[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, android.R.layout.simple_list_item_1, null);
        }
        ((TextView) convertView).setText(languages[position]);
        return convertView;
    }
}
