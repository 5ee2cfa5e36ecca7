/*
 * Shows a full-width popup that lists every Language value, with the current choice in orange and
 * the rest in blue. Callers set the highlighted row through select, which returns the window so
 * calls can be chained. Tapping a row closes the popup and then passes that Language to the
 * listener. The cancel text, or a finger lifted above the panel, also closes it but makes no
 * callback.
 */
package com.telvitor.jutai_christmas.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.constans.Language;
import com.telvitor.jutai_christmas.util.ScreenUtil;

public class LanguageSelectWindow extends PopupWindow implements
		AdapterView.OnItemClickListener {

	private OnLanguageSelectListener mOnLanguageSelectListener;
	private LanguageAdapter mLanguageAdapter = new LanguageAdapter();

	public interface OnLanguageSelectListener {
		void onLanguageSelected(Language language);
	}

	/**
	 * Takes a position in Language.values() order; notifyDataSetChanged redraws the rows so the
	 * highlight moves at once.
	 */
	public LanguageSelectWindow select(int selectedPos) {
		mLanguageAdapter.selectedPos = selectedPos;
		mLanguageAdapter.notifyDataSetChanged();
		return this;
	}

	public LanguageSelectWindow(Activity context,
			OnLanguageSelectListener listener) {
		super(context);
		mOnLanguageSelectListener = listener;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View root = inflater.inflate(R.layout.language_select_window,
				null);
		ListView listView = root.findViewById(R.id.language_list);
		listView.setAdapter(mLanguageAdapter);
		listView.setOnItemClickListener(this);

		root.findViewById(R.id.text_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

		setContentView(root);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable, so the popup takes input focus away from the activity window while it is
		// shown.
		setFocusable(true);
		setAnimationStyle(R.style.anim_bottom);
		setBackgroundDrawable(new ColorDrawable(0x60000000));

		// 点击弹出框上方的区域时关闭
		root.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Coordinates are relative to root, so a release anywhere in root above the
				// panel's top edge dismisses; returning true consumes every touch that reaches
				// root.
				int top = root.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < top) {
						dismiss();
					}
				}
				return true;
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The popup is dismissed before the listener runs, so the callback sees it already closed.
		dismiss();
		if (mOnLanguageSelectListener != null)
			mOnLanguageSelectListener.onLanguageSelected(mLanguageAdapter
					.getItem(position));
	}

	private class LanguageAdapter extends BaseAdapter {
		/**
		 * Starts at 0, so the first language is highlighted until select is called.
		 */
		int selectedPos = 0;
		final Language[] languageArray = Language.values();

		@Override
		public int getCount() {
			return languageArray.length;
		}

		@Override
		public Language getItem(int position) {
			return languageArray[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView;
			if (convertView == null) {
				final Context context = parent.getContext();
				int height = ScreenUtil.dp2Px(context, 44);
				textView = new TextView(context);
				textView.setGravity(Gravity.CENTER);
				textView.setTextColor(0xFF0F7EF4);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				textView.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, height));
				convertView = textView;
			} else {
				textView = (TextView) convertView;
			}
			// The color is set on every bind because a recycled row may still carry the highlight
			// from an earlier position.
			if (position == selectedPos) {
				textView.setTextColor(0xFFFF7E0F);
			} else {
				textView.setTextColor(0xFF0F7EF4);
			}
			// Row text is the enum's toString.
			textView.setText(getItem(position).toString());
			return convertView;
		}
	}
}
