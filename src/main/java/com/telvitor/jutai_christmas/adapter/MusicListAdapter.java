/*
 * Backs a ListView of songs and lets each row delete its song. getView binds a recycled row to a
 * Song and wires its delete icon, which removes the song from SongDB by title and from the shared
 * list. If the deleted song's path matches the stored current-music path, it also clears the
 * current-music preferences. The registered OnItemAddOrDeleteListener gets the new item count
 * after addSong and after each row delete, but not after clearSong or deleteSong called directly.
 * One flag switches row selection and every delete icon on or off together.
 */
package com.telvitor.jutai_christmas.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.constans.Constants;
import com.telvitor.jutai_christmas.db.SongDB;
import com.telvitor.jutai_christmas.entity.Song;
import com.telvitor.jutai_christmas.util.Logger;
import com.telvitor.jutai_christmas.util.SharePreferencesUtil;

import java.util.ArrayList;

/**
 * <p>
 * ClassName:MusicListAdapter
 * </p>
 * <p>
 * 音乐列表适配器
 * </p>
 */
public class MusicListAdapter extends BaseAdapter {
    /**
     * Log tag, used only when a row delete is reported to the listener.
     */
    private final String TAG = "MusicListAdapter";
    private Context context;
    /**
     * The constructor replaces this empty list with the caller's own list object, so changes here
     * and through getList act on that same list.
     */
    private ArrayList<Song> list = new ArrayList<Song>();
    private OnItemAddOrDeleteListener listener;
    /**
     * Single switch for every row: isEnabled returns it for any position, and getView copies it
     * onto each delete icon.
     */
    private boolean isAllItemEnable = true;

    public MusicListAdapter(Context context, ArrayList<Song> list) {
        this.context = context;
        this.list = list;
    }

    public ArrayList<Song> getList() {
        return list;
    }

    /**
     * 添加数据
     *
     * @param songs
     */
    public void addSong(ArrayList<Song> songs) {
        // Appends, redraws, then reports the new total, so the listener sees the size after the
        // add.
        list.addAll(songs);
        notifyDataSetChanged();
        if (listener != null) {
            listener.setCount(list.size());
        }
    }

    /**
     * 清除所有数据
     */
    public void clearSong() {
        // Empties the list and redraws without telling the listener, so any count it shows stays
        // at the old value.
        list.clear();
        notifyDataSetChanged();
    }

    /**
     * 根据position删除数据
     *
     * @param position 下标
     */
    public void deleteSong(int position) {
        // ArrayList.remove(int) throws IndexOutOfBoundsException for a position outside 0..size-1;
        // the listener is not told here either.
        list.remove(position);
        notifyDataSetChanged();
    }

    /**
     * 判断item是否可选择（所有item相同）
     *
     * @param position 下标
     * @return true 可选择
     */
    @Override
    public boolean isEnabled(int position) {
        // Ignores position, so all rows are selectable or none are.
        return this.isAllItemEnable;
    }

    /**
     * 设置所有item不可选择
     */
    public void disableAllItemChoser() {
        // The redraw makes getView run again and disable each visible delete icon.
        this.isAllItemEnable = false;
        notifyDataSetChanged();
    }

    /**
     * 设置所有item可以选择
     */
    public void enableItemChoser() {
        // The redraw re-enables each visible delete icon.
        this.isAllItemEnable = true;
        notifyDataSetChanged();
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
        // The id is just the position, so ids shift when an earlier row is deleted.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        // A null convertView means a fresh row: inflate it and cache its views in a ViewHolder
        // tag; otherwise reuse the holder from the recycled row.
        if (convertView == null) {
            holder = new ViewHolder();
            view = View.inflate(context, R.layout.item_music_list, null);
            holder.song = view.findViewById(R.id.tv_song);
            holder.singer = view.findViewById(R.id.tv_singer);
            holder.ivDel = view.findViewById(R.id.iv_del);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        final Song song = list.get(position);
        holder.song.setText(song.getSong());
        holder.singer.setText(song.getSinger());
        // A new listener is set on every bind, so a recycled icon always acts on this bind's song
        // and position.
        holder.ivDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the song's database row by its title, closes the database, then removes
                // the same position from the list.
                SongDB db = new SongDB(context);
                db.delete(song.getSong());
                db.close();
                MusicListAdapter.this.deleteSong(position);
                // "null" is the default when no current path is stored; if the deleted song is the
                // stored current one, its path, singer, duration and album entries are reset.
                String currMusicPath = SharePreferencesUtil.getValue(context, Constants.MUSIC_PATH, "null");
                if (song.getPath().equals(currMusicPath)) {
                    SharePreferencesUtil.putValue(context, Constants.MUSIC_PATH, "null");
                    SharePreferencesUtil.putValue(context, Constants.MUSIC_SINGER, "null");
                    SharePreferencesUtil.putValue(context, Constants.MUSIC_DURATION, 0);
                    SharePreferencesUtil.putValue(context, Constants.MUSIC_ALBUM, "null");
                }
                // The listener receives the size left after the removal, e.g. 3 songs minus one
                // gives setCount(2).
                if (listener != null) {
                    Logger.e(TAG, "ListAdapter --> delete " + position);
                    listener.setCount(list.size());
                }
            }
        });
        // Set on every bind because a recycled row keeps the enabled state from its previous use.
        if (!this.isAllItemEnable) {
            holder.ivDel.setEnabled(false);
        } else {
            holder.ivDel.setEnabled(true);
        }
        return view;
    }

    public void setOnItemDeleteListener(OnItemAddOrDeleteListener listener) {
        this.listener = listener;
    }

    /**
     * Callback that receives the list size after an add or a row delete.
     */
    public interface OnItemAddOrDeleteListener {
        void setCount(int count);
    }

    /**
     * Row views cached in the row's tag so reused rows skip findViewById.
     */
    class ViewHolder {
        TextView song;
        TextView singer;
        ImageView ivDel;
    }
}
