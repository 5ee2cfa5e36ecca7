/*
 * Keeps an in-memory list of items behind a ListView and shows each item in a row inflated from
 * one layout. The mutators (initList, addItem, deleteList) change mList and then call
 * notifyDataSetChanged, so the bound list redraws. getView inflates a row only when the ListView
 * has no recycled one. It then calls the subclass's assign to fill the row from the item.
 */
package com.telvitor.jutai_christmas.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over one row layout. Subclasses fill a row in assign.
 */
public abstract class LouAdapter<T> extends BaseAdapter {
    /**
     * Owned and never replaced, so the reference getList hands out stays valid across initList and
     * deleteList.
     */
    private final ArrayList<T> mList = new ArrayList<>();
    private final LayoutInflater mInflater;
    private final ListView mListView;
    private final int mLayoutRes;

    public LouAdapter(Context context, ListView listView, int layoutRes) {
        mInflater = LayoutInflater.from(context);
        mListView = listView;
        mLayoutRes = layoutRes;
    }

    protected abstract void assign(LouHolder holder, T item);

    /**
     * Whether the list already holds item; addItem skips such items.
     */
    protected boolean contain(T item) {
        return mList.contains(item);
    }

    public ListView getBindListView() {
        return mListView;
    }

    /**
     * The adapter's own list: changes show after notifyDataSetChanged.
     */
    public ArrayList<T> getList() {
        return mList;
    }

    /**
     * Replaces the rows with a copy of list.
     */
    public void initList(List<T> list) {
        mList.clear();
        // A null list leaves the adapter empty rather than throwing.
        if (list != null) mList.addAll(list);
        notifyDataSetChanged();
    }

    public void addItem(T item) {
        // Duplicates are judged by the item's equals, so two Song objects with the same path count
        // as one.
        if (item == null || contain(item)) return;
        mList.add(item);
        notifyDataSetChanged();
    }

    public void deleteList(List<T> list) {
        // removeAll uses equals as well and drops every matching element, not just the first.
        mList.removeAll(list);
        notifyDataSetChanged();
    }

    public void updateChange() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so a row's id changes when items before it are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LouHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(mLayoutRes, parent, false);
            // LouHolder's constructor stores itself as the view's tag, which the recycled branch
            // below reads back.
            holder = new LouHolder(convertView);
        } else {
            holder = (LouHolder) convertView.getTag();
        }
        // assign runs for reused rows too, so it must set every child view, or the row keeps the
        // previous item's values.
        assign(holder, getItem(position));
        return convertView;
    }
}
