/*
 * Hosts two pages, music and voice, in a pager driven by a two-button radio group, keeping the
 * pager and the radio buttons in step. A local broadcast of Actions.FINISH_MUSIC_ACTIVITY closes
 * the screen; this activity both sends it from the return button and listens for it between
 * onCreate and onDestroy. Each page is a fragment created once by the inner adapter.
 */
package com.telvitor.jutai_christmas.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.constans.Actions;
import com.telvitor.jutai_christmas.fragment.MusicFragment;
import com.telvitor.jutai_christmas.fragment.VoiceFragment;
import com.telvitor.jutai_christmas.util.ViewUtil;
import com.telvitor.jutai_christmas.widget.NoScrollViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MusicActivity extends BaseActivity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener,ViewPager.OnPageChangeListener {
    private RadioGroup mRadioGroup;
    private NoScrollViewPager mViewPager;

    /**
     * Closes this activity when the FINISH_MUSIC_ACTIVITY action arrives; it is registered only
     * for that action.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Actions.FINISH_MUSIC_ACTIVITY.equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        // Registered here and removed in onDestroy, so it listens for the activity's whole life.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,new IntentFilter(Actions.FINISH_MUSIC_ACTIVITY));
        initView();
    }

    private void initView() {
        ViewUtil.clickEffectByAlpha(this ,findViewById(R.id.tv_return));
        mRadioGroup = findViewById(R.id.rg_music);
        mRadioGroup.setOnCheckedChangeListener(this);

        mViewPager = findViewById(R.id.view_pager_music);
        mViewPager.setOnPageChangeListener(this);
        // Page order in the adapter, music at 0 and voice at 1, must match the radio ids used in
        // onCheckedChanged and onPageSelected.
        mViewPager.setAdapter(new MusicPagerAdapter());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Instance state is deliberately not saved
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_return) {
            // Broadcasts the finish action to every local listener, including this activity's own
            // receiver, then calls finish again from a timer thread after 100 ms.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(Actions.FINISH_MUSIC_ACTIVITY));
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    finish();
                }
            },100);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A radio tap moves the pager with animation; when onPageSelected checks a radio, this
        // runs again but targets the page already shown.
        switch (checkedId){
            case R.id.radio_music:
                mViewPager.setCurrentItem(0,true);
                break;
            case R.id.radio_voice:
                mViewPager.setCurrentItem(1,true);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Reflects the shown page back onto the radio group; positions other than 0 and 1 leave it
        // unchanged.
        switch (position) {
            case 0:
                mRadioGroup.check(R.id.radio_music);
                break;
            case 1:
                mRadioGroup.check(R.id.radio_voice);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    /**
     * Keeps exactly two fragments for the pager's lifetime, music then voice.
     */
    private class MusicPagerAdapter extends FragmentStatePagerAdapter {

        List<Fragment> fragmentList = new ArrayList<>();
        /**
         * Both fragments are built once here, so getItem always hands back the same two instances.
         */
        MusicPagerAdapter() {
            super(getSupportFragmentManager());
            fragmentList.add(new MusicFragment());
            fragmentList.add(new VoiceFragment());
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored fragment for the position; positions beyond the list are out of
            // range.
            return fragmentList.get(position);
        }
    }
}
