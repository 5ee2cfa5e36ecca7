/*
 * Menu screen of function tiles, where each tile click starts one activity. The mode tile chooses
 * between two activities based on the device type stored in shared preferences. The tile labels
 * are registered with the base class, so they are re-texted when the app language changes.
 */
package com.telvitor.jutai_christmas.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.constans.Constants;
import com.telvitor.jutai_christmas.ui.BrightnessActivity;
import com.telvitor.jutai_christmas.ui.FlashActivity;
import com.telvitor.jutai_christmas.ui.ModeEightFunctionActivity;
import com.telvitor.jutai_christmas.ui.ModeTenFunctionActivity;
import com.telvitor.jutai_christmas.ui.MusicActivity;
import com.telvitor.jutai_christmas.ui.TimerActivity;
import com.telvitor.jutai_christmas.util.SharePreferencesUtil;

public class FunctionFragment extends BaseFragment implements View.OnClickListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null root, so layout_ attributes on the XML root element are not applied
		// from a parent.
		View view = inflater.inflate(R.layout.fragment_function, null);
		initView(view);
		return view;
	}

	private void initView(View view) {
		LinearLayout more = view.findViewById(R.id.lay_more);
		LinearLayout bright = view.findViewById(R.id.lay_bright);
		LinearLayout timer = view.findViewById(R.id.lay_timer);
		LinearLayout music = view.findViewById(R.id.lay_music);
		LinearLayout flash = view.findViewById(R.id.lay_flash);

		// All five tiles share this fragment as their listener, and onClick tells them apart by
		// view id.
		more.setOnClickListener(this);
		bright.setOnClickListener(this);
		timer.setOnClickListener(this);
		music.setOnClickListener(this);
		flash.setOnClickListener(this);

		// The keys are the string ids that BaseFragment re-reads for each label after a locale
		// change. findViewById infers TextView here, so each of these views must be a TextView.
		mLocaleViews.put(R.string.mode, view.findViewById(R.id.tv_mode));
		mLocaleViews.put(R.string.brightness, view.findViewById(R.id.tv_brightness));
		mLocaleViews.put(R.string.timer, view.findViewById(R.id.tv_timer));
		mLocaleViews.put(R.string.music, view.findViewById(R.id.tv_music));
		mLocaleViews.put(R.string.flash, view.findViewById(R.id.tv_flash));
	}

	@Override
	public void onClick(View v) {
		// Only the five tile ids are handled, and a click from any other view does nothing.
		switch (v.getId()) {
			case R.id.lay_more:
				// equals is called on the stored value. If it matches DEVICE_TYPE_EIGHT, the
				// eight-mode screen opens, and any other stored type opens the ten-mode screen.
				if (SharePreferencesUtil.getConnectDeviceType(getContext()).equals(Constants.DEVICE_TYPE_EIGHT))
					startActivity(new Intent(getActivity(), ModeEightFunctionActivity.class));
				else
					startActivity(new Intent(getActivity(), ModeTenFunctionActivity.class));
				break;
			case R.id.lay_bright:
				startActivity(new Intent(getActivity(), BrightnessActivity.class));
				break;
			case R.id.lay_timer:
				startActivity(new Intent(getActivity(), TimerActivity.class));
				break;
			case R.id.lay_music:
				startActivity(new Intent(getActivity(), MusicActivity.class));
				break;
			case R.id.lay_flash:
				startActivity(new Intent(getActivity(), FlashActivity.class));
				break;
		}
	}
}
