/*
 * Backs a song list view in which tapping a row toggles that song's added flag and keeps a
 * separate selection list in step. Rows are built from one layout and reused through a view holder
 * stored in the row tag. The adapter owns its song list, which callers replace or extend, and each
 * change redraws the rows. The selection holds the same Song objects the rows show, and callers
 * read it through getSelectedList.
 */
package com.telvitor.jutai_christmas.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.entity.Song;
import com.telvitor.jutai_christmas.util.MusicUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有音乐列表适配器
 */
public class AllMusicListAdapter extends BaseAdapter {
    /**
     * Final, so its contents are replaced in place, and getList hands out this live list.
     */
    private final ArrayList<Song> list = new ArrayList<>();
    private Context context;
    private ArrayList<Song> selectedList = new ArrayList<>();

    public AllMusicListAdapter(Activity context) {
        this.context = context;

    }

    /**
     * Copies the given songs in, so later changes to the caller's list do not show here, and the
     * selection list is left untouched.
     */
    public void setMusicList(ArrayList<Song> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    public ArrayList<Song> getSelectedList() {
        return selectedList;
    }

    /**
     * Skips nulls and songs already present by equals, so adding [a, null, a] to an empty list
     * leaves [a].
     */
    public void add(List<Song> list) {
        for (Song song : list) {
            if (song != null && !this.list.contains(song)) {
                this.list.add(song);
            }
        }
        notifyDataSetChanged();
    }

    public ArrayList<Song> getList() {
        return list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Song getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        // Only a new row inflates the layout and looks up its views, and a recycled row takes its
        // holder back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            view = View.inflate(context, R.layout.item_add_music_list, null);
            holder.song = view.findViewById(R.id.tv_song);
            holder.singer = view.findViewById(R.id.tv_singer);
            holder.duration = view.findViewById(R.id.tv_duration);
            holder.ivAdd = view.findViewById(R.id.iv_add);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        final Song song = list.get(position);
        holder.song.setText(song.getSong());
        holder.singer.setText(song.getSinger());
        holder.duration.setText(MusicUtil.formatTime(song.getDuration()));
        // The icon is set on every bind because a recycled row still shows the previous song's
        // icon.
        if (song.isAdd()) {
            holder.ivAdd.setImageResource(R.drawable.ic_ok_red);
        } else {
            holder.ivAdd.setImageResource(R.drawable.ic_ok_gray);
        }
        // The listener keeps this row's song and position, flips the flag and mirrors it in
        // selectedList, and the redraw updates the icon.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (song.isAdd()) {
                    list.get(position).setAdd(false);
                    selectedList.remove(song);
                } else {
                    list.get(position).setAdd(true);
                    selectedList.add(song);
                }
                notifyDataSetChanged();
            }
        });
        return view;
    }

    class ViewHolder {

        TextView song;
        TextView singer;
        TextView duration;
        ImageView ivAdd;
    }
}
