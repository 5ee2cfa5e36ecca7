/*
 * Base fragment that lets subclasses register TextViews under string resource ids, then re-texts
 * all of them whenever a locale-changed broadcast arrives. The local receiver is registered in
 * onCreate and unregistered in onDestroy, so a subclass that overrides either must call super.
 */
package com.telvitor.jutai_christmas.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.widget.TextView;

import com.telvitor.jutai_christmas.app.MyApplication;
import com.telvitor.jutai_christmas.constans.Actions;

public class BaseFragment extends Fragment {
	/**
	 * Built from the runtime class, so each subclass logs under its own simple name.
	 */
	protected final String TAG = getClass().getSimpleName();
	/**
	 * Keyed by string resource id. A second put with the same id replaces the earlier view.
	 */
	protected final SparseArray<TextView> mLocaleViews = new SparseArray<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the in-process LocalBroadcastManager and listens only for the locale-changed
		// action. It is paired with the unregister in onDestroy.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver,new IntentFilter(Actions.APP_LOCALE_CHANGED));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
	}

	// Re-applies the localized text of every registered view when the app language changes
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(Actions.APP_LOCALE_CHANGED.equals(intent.getAction())){
				for(int i=0;i<mLocaleViews.size();i++){
					int key = mLocaleViews.keyAt(i);
					TextView tv = mLocaleViews.get(key);
					// Each view gets the string for its own key, read through
					// MyApplication.getString for the host activity.
					tv.setText(MyApplication.getString(getActivity(),key));
				}
			}
		}
	};
}
