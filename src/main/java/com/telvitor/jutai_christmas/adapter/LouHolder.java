package com.telvitor.jutai_christmas.adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Row holder for LouAdapter: finds each child view once and keeps it.
 */
public class LouHolder {
    private final View mConvertView;
    private final SparseArray<View> mViews = new SparseArray<>();

    public LouHolder(View convertView) {
        mConvertView = convertView;
        convertView.setTag(this);
    }

    public View getConvertView() {
        return mConvertView;
    }

    public View getView(int id) {
        View view = mViews.get(id);
        if (view == null) {
            view = mConvertView.findViewById(id);
            mViews.put(id, view);
        }
        return view;
    }

    public LouHolder putText(int id, String text) {
        ((TextView) getView(id)).setText(text);
        return this;
    }

    /**
     * Checked when status is 1. With clickable false the box only shows the state, and a tap
     * goes to the row.
     */
    public LouHolder putCb(int id, int status, boolean clickable) {
        CheckBox cb = (CheckBox) getView(id);
        cb.setChecked(status == 1);
        cb.setClickable(clickable);
        cb.setFocusable(clickable);
        return this;
    }
}
