/*
 * Settings screen whose buttons open the background and instructions screens, choose the app
 * language, and reset the password of connected lights. Each labelled view is registered under its
 * string resource in the inherited mLocaleViews map. A language pick calls
 * MainActivity.switchLanguage and then sends a local APP_LOCALE_CHANGED broadcast. A reset pairs
 * each connected Bluetooth device with its stored Light record and asks for confirmation with a
 * numbered list of names. It then sends the password message to each address in an AsyncTask,
 * stores the same password in LightDB, and shows a progress dialog while it runs.
 */
package com.telvitor.jutai_christmas.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.app.MyApplication;
import com.telvitor.jutai_christmas.constans.Actions;
import com.telvitor.jutai_christmas.constans.Language;
import com.telvitor.jutai_christmas.constans.Msg;
import com.telvitor.jutai_christmas.db.LightDB;
import com.telvitor.jutai_christmas.dialog.ConfirmDialog;
import com.telvitor.jutai_christmas.dialog.ProgressTipsDialog;
import com.telvitor.jutai_christmas.entity.Light;
import com.telvitor.jutai_christmas.ttc.TtcDialog;
import com.telvitor.jutai_christmas.ui.BgSetActivity;
import com.telvitor.jutai_christmas.ui.InstructionsActivity;
import com.telvitor.jutai_christmas.ui.MainActivity;
import com.telvitor.jutai_christmas.util.SharePreferencesUtil;
import com.telvitor.jutai_christmas.util.Utoast;
import com.telvitor.jutai_christmas.util.ViewUtil;
import com.telvitor.jutai_christmas.widget.LanguageSelectWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Host activity captured in onCreate, which the fragment lifecycle runs before onCreateView,
     * so it is set before any click; used for toasts, dialogs and database calls, including from
     * the AsyncTask callbacks.
     */
    private Activity mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    /**
     * Only the four buttons are passed, with this fragment, to ViewUtil.clickEffectWithBgByAlpha;
     * the title is only registered in mLocaleViews.
     */
    private void initView(View view) {
        TextView tvTitle = view.findViewById(R.id.setting_btn_setting);// 标题
        TextView btnBackground=view.findViewById(R.id.setting_btn_background);//首页背景设置
        TextView btnLanguage = view.findViewById(R.id.setting_btn_language);//语言设置
        TextView btnResetpsd = view.findViewById(R.id.setting_btn_resetpsd);//重置
        TextView btnInstructions = view.findViewById(R.id.setting_btn_instructions);//说明书
        ViewUtil.clickEffectWithBgByAlpha(this, btnBackground, btnResetpsd, btnInstructions, btnLanguage);

        // Keys are string resource ids, each mapped to the view that shows that text.
        mLocaleViews.put(R.string.main_tab_setting, tvTitle);
        mLocaleViews.put(R.string.background, btnBackground);
        mLocaleViews.put(R.string.language, btnLanguage);
        mLocaleViews.put(R.string.setting_btn_resetpsd, btnResetpsd);
        mLocaleViews.put(R.string.setting_btn_instructions, btnInstructions);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_btn_background:
                startActivity(new Intent(getActivity(), BgSetActivity.class));
                break;
            case R.id.setting_btn_instructions:
                startActivity(new Intent(getActivity(), InstructionsActivity.class));
                break;
            case R.id.setting_btn_language:
                //语言设置
                int language = SharePreferencesUtil.getValue(getActivity(),
                        Language.Key,
                        Language.English.ordinal());
                // The saved language ordinal, or English's ordinal when none is saved, preselects
                // that entry; the window is shown at the bottom, using the tapped view as anchor.
                new LanguageSelectWindow(getActivity(), mOnLanguageSelectListener)
                        .select(language).showAtLocation(v, Gravity.BOTTOM, 0, 0);
                break;
            case R.id.setting_btn_resetpsd:
                // Only currently connected devices are candidates; with none, a toast is shown and
                // nothing else happens.
                List<BluetoothDevice> devices = MainActivity.sTtcBle.getConnectedDevices();
                if (devices.size() <= 0) {
                    Utoast.show(mContext, R.string.no_device_connected);
                    return;
                }
                List<Light> lights = new ArrayList<>();
                // Devices with no stored Light record for their address are skipped, so with three
                // connected and one unknown, two are listed.
                for (BluetoothDevice device : devices) {
                    Light light = LightDB.query(mContext, device.getAddress());
                    if (light != null)
                        lights.add(light);
                }
                int count = lights.size();
                // Devices are connected, but none of them is known to the database.
                if (count <= 0) {
                    Utoast.show(mContext, R.string.operate_failed);
                    return;
                }
                // macs is filled in the same order as the displayed list, so entry i+1 in the
                // dialog names the light whose address is macs[i]; for lights named A and B the
                // message gets "\n1: A\n2: B" appended.
                final String[] macs = new String[count];
                String contents = MyApplication.getString(getActivity(),
                        R.string.reset_pwd_to_below_devices);
                StringBuilder sb = new StringBuilder(contents);
                for (int i = 0; i < count; i++) {
                    Light light = lights.get(i);
                    sb.append("\n" + (i + 1) + ": " + light.getCustomName());
                    macs[i] = light.getMac();
                }
                String tips = MyApplication.getString(getActivity(), R.string.tips);
                ConfirmDialog.show(mContext, tips, sb.toString(), new TtcDialog.DialogClickListener() {
                    @Override
                    public void click(View v) {
                        // Only the OK button starts the reset; any other click in the dialog does
                        // nothing here.
                        if (v.getId() == R.id.tv_dialog_ok) {
                            // The sends and 100 ms pauses run in doInBackground, off the UI
                            // thread; the progress dialog opens in onPreExecute and closes in
                            // onPostExecute after the result toast.
                            new AsyncTask<String, Void, Boolean>() {

                                @Override
                                protected void onPreExecute() {
                                    String resetting = MyApplication.getString(getActivity(),
                                            R.string.resetting);
                                    ProgressTipsDialog.showProgress(mContext, resetting);
                                    super.onPreExecute();
                                }

                                @Override
                                protected Boolean doInBackground(String... params) {
                                    return doResult(params);
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    if (result) {
                                        Utoast.show(mContext, R.string.reset_successful);
                                    } else {
                                        Utoast.show(mContext, R.string.reset_failed);
                                    }
                                    ProgressTipsDialog.hideProgress();
                                }
                            }.execute(macs);
                        }

                    }
                });
                break;
        }

    }

    /**
     * Runs on the AsyncTask worker thread. For each address it sends the password-set message,
     * then writes the same password to LightDB, then pauses 100 ms. Any exception ends the loop
     * and returns false, and devices already handled keep the new password.
     */
    private Boolean doResult(String[] macs) {
        try {
            for (String mac : macs) {
                MainActivity.sTtcBle.send(mac, Msg.password_set("123456"));
                LightDB.updatePassword(mContext, mac, "123456");
                Thread.sleep(100);
            }
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    //语言选择后的回调，修改应用的语言设置
    private final LanguageSelectWindow.OnLanguageSelectListener mOnLanguageSelectListener = new LanguageSelectWindow.OnLanguageSelectListener() {
        @Override
        public void onLanguageSelected(Language language) {
            // The cast requires this fragment to be hosted by MainActivity.
            MainActivity activity = (MainActivity) SettingFragment.this.getActivity();
            activity.switchLanguage(language, false);
            //发送广播，使界面刷新数据
            LocalBroadcastManager.getInstance(SettingFragment.this.getActivity()).sendBroadcast(new Intent(Actions.APP_LOCALE_CHANGED));
        }
    };

}
