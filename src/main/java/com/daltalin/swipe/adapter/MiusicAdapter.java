/*
 * Binds a list of MusicMedia items to rows showing each title and artist in two checkable text
 * views, with at most one row marked. The selected index lives in one field: setSelection stores
 * it and asks the list to redraw, and getView then checks both text views on the matching row and
 * unchecks them elsewhere. Rows are inflated once and reused through a ViewHolder kept in the
 * view's tag.
 */
package com.daltalin.swipe.adapter;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.daltalin.swipe.R;
import com.daltalin.swipe.model.MusicMedia;

import java.util.ArrayList;

public class MiusicAdapter extends BaseAdapter {

    Context context;
    ArrayList<MusicMedia> musicMedias;

    public MiusicAdapter(Context context, ArrayList<MusicMedia> musicMedias) {
        this.context = context;
        this.musicMedias = musicMedias;
    }

    @Override
    public int getCount() {
        return musicMedias.size();
    }

    @Override
    public Object getItem(int position) {
        return musicMedias.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay with an item when the list changes.
        return position;
    }

    /**
     * -1 means no row is marked, since no position is negative.
     */
    int selection = -1;

    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {

            convertView = View.inflate(context, R.layout.item_miusic, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);

        }else{
            viewHolder = ((ViewHolder) convertView.getTag());
        }
        MusicMedia musicMedia= (MusicMedia) getItem(position);
        if(selection==position){
            viewHolder.mMusicName.setChecked(true);
            viewHolder.mMusicSinger.setChecked(true);
        }else{
            viewHolder.mMusicName.setChecked(false);
            viewHolder.mMusicSinger.setChecked(false);
        }
        viewHolder.mMusicName.setText(musicMedia.getTitle());
        viewHolder.mMusicSinger.setText(musicMedia.getArtist());

        return convertView;
    }

    public void setSelection(int position){
        this.selection=position;
        notifyDataSetChanged();
    }

   class ViewHolder{
       CheckedTextView mMusicName;
       CheckedTextView mMusicSinger;

       public ViewHolder(View view) {
           mMusicName = ((CheckedTextView) view.findViewById(R.id.mTVMiusicName));
           mMusicSinger = ((CheckedTextView) view.findViewById(R.id.mTVMiusicSinger));
       }
   }
}
