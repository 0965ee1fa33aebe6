/*
 * Lists the string array R.array.languages in the platform's one-line row layout; a row's position
 * is its index into that array.
 */
package com.daltalin.swipe.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.daltalin.swipe.R;

/**
 * The language dialog's eleven rows, each named in its own language, in the order
 * SettingFragment reads the positions.
 */
public class LanguageAdapter extends ArrayAdapter<String> {

    public LanguageAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1,
                context.getResources().getStringArray(R.array.languages));
    }
}
