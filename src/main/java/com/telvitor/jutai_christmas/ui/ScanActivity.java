/*
 * Scans for Bluetooth LE lights whose trimmed names match either of two Constants names. It lists
 * the ones whose MAC is not yet stored in LightDB, and lets the user check some of them and store
 * them as a group. onResume and a pull on the list both call startScan. startScan checks Bluetooth
 * and, on Android 6.0 and later, location permission and location services before it starts
 * LeScanner with mOnLeScanListener. The listener only posts messages, and MyHandler turns them
 * into list and header changes on the thread that created the activity. isStopScan, set by the
 * start and stop callbacks, makes results after a stop get dropped.
 */
package com.telvitor.jutai_christmas.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ble.ble.scan.LeScanResult;
import com.ble.ble.scan.LeScanner;
import com.ble.ble.scan.OnLeScanListener;
import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.adapter.ExitemAdapter;
import com.telvitor.jutai_christmas.adapter.LouAdapter;
import com.telvitor.jutai_christmas.adapter.LouHolder;
import com.telvitor.jutai_christmas.constans.Actions;
import com.telvitor.jutai_christmas.constans.Constants;
import com.telvitor.jutai_christmas.db.LightDB;
import com.telvitor.jutai_christmas.dialog.JAlertDialog;
import com.telvitor.jutai_christmas.dialog.ProgressTipsDialog;
import com.telvitor.jutai_christmas.entity.Exitem;
import com.telvitor.jutai_christmas.entity.Light;
import com.telvitor.jutai_christmas.ttc.TtcReceiver;
import com.telvitor.jutai_christmas.util.Ulog;
import com.telvitor.jutai_christmas.util.Utoast;
import com.telvitor.jutai_christmas.util.ViewUtil;
import com.telvitor.jutai_christmas.widget.PullToRefreshView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ScanActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Set by startMe before the activity launches. The group built from the saved lights is added
     * to this adapter, and each startMe call replaces it. It is null when the screen comes back
     * without startMe, as after the process was recreated; the lights are then only stored.
     */
    private static ExitemAdapter sExitemAdapter;

    private Activity mContext;
    /**
     * Holds the found lights shown in the list; a light's status 1 means checked and 0 means
     * unchecked.
     */
    private LouAdapter<Light> mLightAdapter;

    private final List<String> mAddedList = new ArrayList<>();
    /**
     * MAC addresses of lights already stored in LightDB; onLeScan skips any device whose address
     * is in this list.
     */
    private ArrayList<String> mDbLights;
    private PullToRefreshView mPullToRefreshView;
    /**
     * Written by onScanStart (false) and onScanStop (true); while true, onLeScan and the
     * MSG_SCAN_DEVICE case both drop results.
     */
    private boolean isStopScan = false;

    /**
     * Message codes posted by mOnLeScanListener and dispatched in MyHandler.handleMessage.
     */
    private static final int MSG_SCAN_STARTED = 1;
    private static final int MSG_SCAN_DEVICE = 2;
    private static final int MSG_SCAN_STOPPED = 3;
    /**
     * MyHandler holds only a weak reference, so a message handled after the activity is gone does
     * nothing instead of touching dead views.
     */
    private Handler mHandler = new MyHandler(new WeakReference<>(this));

    /**
     * The callbacks never touch views; they post to mHandler so list and header updates run in
     * handleMessage.
     */
    private final OnLeScanListener mOnLeScanListener = new OnLeScanListener()
    {
        @Override
        public void onScanStart()
        {
            Ulog.e("=========onScanStart()========");
            isStopScan = false;
            mHandler.sendEmptyMessage(MSG_SCAN_STARTED);
        }

        @Override
        public void onScanFailed(int errorCode)
        {

        }

        @Override
        public void onLeScan(LeScanResult result)
        {
            final BluetoothDevice device = result.getDevice();
            // getName can be null for devices that advertise no name, hence the null test before
            // trimming.
            final String deviceName = device.getName();

            //停止扫描
            if (isStopScan)
            {
                Ulog.e("==========isStopScan==========" + isStopScan);
                return;
            }


            // Case and surrounding spaces are ignored, so either of the two device names matches
            // however it is padded or capitalised.
            if (deviceName != null && (
                    deviceName.trim().equalsIgnoreCase(Constants.DEVICE_NAME)
                    || deviceName.trim().equalsIgnoreCase(Constants.DOUBLE_COLOR_DEVICE_NAME)))
            {
                // Lights already stored in LightDB are not offered again. mDbLights is loaded in
                // onCreate and reloaded by scanStartEvent.
                if (!mDbLights.contains(device.getAddress()))
                {
                    Ulog.e("========添加到item========");
                    Message message = new Message();
                    message.what = MSG_SCAN_DEVICE;
                    // The stored name is the trimmed one, so later lookups see it without padding.
                    message.obj = new Light(device.getAddress(), device.getName().trim());
                    mHandler.sendMessage(message);
                }
            }
        }

        @Override
        public void onScanStop()
        {
            Ulog.e("==========onScanStop==========");
            isStopScan = true;
            mHandler.sendEmptyMessage(MSG_SCAN_STOPPED);
        }
    };

    /**
     * Stores the adapter in the static field before launching, since the new activity has no other
     * way to reach it.
     */
    public static void startMe(Activity context, ExitemAdapter exitemAdapter)
    {
        sExitemAdapter = exitemAdapter;
        Intent intent = new Intent(context, ScanActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_scan);
        // Loaded here too, so results that come in before MSG_SCAN_STARTED is handled are
        // filtered against the stored lights.
        mDbLights = LightDB.queryAllMac(mContext);
        initView();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Scanning stops whenever the screen is hidden; onResume starts it again.
        LeScanner.stopScan();
    }


    private void initView()
    {
        PullToRefreshView pullToRefreshView = findViewById(R.id.scan_lv);
        mPullToRefreshView = pullToRefreshView;
        initLv(pullToRefreshView);

        TextView tvReturn = findViewById(R.id.tv_return);
        tvReturn.setText("<" + getString(R.string.return_back));
        View tvAddToGroup = findViewById(R.id.tv_scan_add_to_group);
        ViewUtil.clickEffectByAlpha(this, tvReturn, tvAddToGroup);

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.tv_return:
                finish();
                break;
            case R.id.tv_scan_add_to_group:

                addCheckedLightToDefaultGroup();
                break;

            default:
                break;
        }
    }


    /**
     * Passes the checked lights to an AsyncTask so the LightDB insert runs off the main thread; an
     * empty selection only shows a toast.
     */
    private void addCheckedLightToDefaultGroup()
    {
        ArrayList<Light> checkedLight = getCheckedLight();
        if (checkedLight.size() <= 0)
        {
            Utoast.show(mContext, R.string.please_select_devices);
            return;
        }

        new AsyncTask<ArrayList<Light>, Void, Boolean>()
        {
            @Override
            protected void onPreExecute()
            {
                ProgressTipsDialog.showProgress(mContext, "Adding...");
            }

            @Override
            protected Boolean doInBackground(ArrayList<Light>... params)
            {
                // Only this insert's result decides between the success and failure branches.
                return LightDB.insert(mContext, params[0]);
            }

            @Override
            protected void onPostExecute(Boolean inserted)
            {
                if (inserted)
                {
                    LeScanner.stopScan();
                    Ulog.e("==========LeScanner.stopScan()==========");
                    ArrayList<Light> lights = getCheckedLight();
                    // The stored lights leave the list, and MSG_SCAN_DEVICE cannot bring them back
                    // because the next scan start reloads mDbLights.
                    mLightAdapter.deleteList(lights);
                    List<Exitem> group = Exitem.valueOf(lights);
                    // When the screen was opened without startMe, the lights are stored but no
                    // group is added on screen.
                    if (sExitemAdapter != null) sExitemAdapter.addGroup(group);
                    TtcReceiver.send(mContext, Actions.ACTION_UPDATE_LIGHT_AND_GROUP);
                    Utoast.show(mContext, R.string.add_successful);
                } else
                {
                    Utoast.show(mContext, R.string.add_failed);
                }

                // Runs in both branches, so the progress dialog never stays open.
                ProgressTipsDialog.hideProgress();
            }
        }.execute(getCheckedLight());
    }

    /**
     * Returns a new list of the adapter's lights with status 1, in list order; an empty list means
     * nothing is checked.
     */
    private ArrayList<Light> getCheckedLight()
    {
        ArrayList<Light> lights = mLightAdapter.getList();
        ArrayList<Light> checkedLight = new ArrayList<>();
        for (Light light : lights)
        {
            if (light.getStatus() == 1)
            {
                checkedLight.add(light);
            }
        }

        return checkedLight;
    }

    /**
     * Sets up the adapter, the tap-to-toggle handling and the pull header; releasing a pull starts
     * a new scan through loadData.
     */
    private void initLv(final PullToRefreshView lvScan)
    {
        mLightAdapter = new LouAdapter<Light>(this, lvScan, R.layout.item_scan)
        {
            @Override
            protected void assign(LouHolder holder, Light item)
            {
                holder.putText(R.id.tv_scan_light_name, item.getRealName())
                        .putText(R.id.tv_scan_light_mac, item.getMac())
                        .putCb(R.id.cb_scan_status, item.getStatus(), false);
            }

            @Override
            protected boolean contain(Light light)
            {
                // Two lights count as the same when their MAC strings are equal, which is an
                // exact, case-sensitive match.
                for (Light listed : getList())
                {
                    if (listed.getMac().equals(light.getMac()))
                    {
                        return true;
                    }
                }

                return false;
            }
        };
        lvScan.setAdapter(mLightAdapter);

        lvScan.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Tapping a position that holds no Light returns without changes.
                Light light = (Light) lvScan.getItemAtPosition(position);
                if (light == null)
                {
                    return;
                }

                // toggle checked (1) / unchecked (0)
                int status = light.getStatus() == 0 ? 1 : 0;
                // Any status other than 0 becomes 0, so only 0 turns into checked.
                light.setStatus(status);
                // The checkbox is drawn from status in assign, so the list must be refreshed after
                // the toggle to show it.
                mLightAdapter.updateChange();
            }
        });


        lvScan.setHeadView(R.layout.activity_scan_pull_to_refresh);
        lvScan.setOnChangeStatusListener(new PullToRefreshView.OnChangeStatusListener()
        {
            @Override
            public void changeStatus(int status, int oldStatus)
            {
                // The header views are looked up again on every status change rather than kept in
                // fields.
                TextView tvPrompt = lvScan.getHeadView().findViewById(R.id.tv_scan_pull_to_refresh);
                ProgressBar pb = lvScan.getHeadView().findViewById(R.id.pb_scan_progress);

                // The progress bar is shown only in RUNNING and hidden in DONE; PULL and RELEASE
                // change only the text.
                switch (status)
                {
                    case PullToRefreshView.STATUS_PULL:
                        tvPrompt.setText(R.string.pull_to_scan);
                        break;
                    case PullToRefreshView.STATUS_RELEASE:
                        tvPrompt.setText(R.string.release_to_refresh);
                        break;
                    case PullToRefreshView.STATUS_RUNNING:
                        tvPrompt.setText(R.string.scanning);
                        pb.setVisibility(View.VISIBLE);
                        break;
                    case PullToRefreshView.STATUS_DONE:
                        tvPrompt.setText(R.string.completed);
                        pb.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void loadData()
            {

                // A released pull goes through the same Bluetooth and location checks as onResume.
                startScan();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every return to the screen, including after the Bluetooth request or a settings
        // screen, so the checks are repeated then.
        startScan();

    }

    /**
     * Called for each MSG_SCAN_STARTED and resets the list so that only checked lights remain. For
     * example, with A checked and B unchecked, only A stays; B returns only if the new scan finds
     * it again and its MAC is not in LightDB.
     */
    private void scanStartEvent()
    {
        // Reloading here keeps lights stored in this session out of the next round of results.
        mDbLights = LightDB.queryAllMac(mContext);

        scanIng();

        //初始化显示列表，只保留已勾选的灯
        ArrayList<Light> lights = new ArrayList<>();
        ArrayList<Light> adapterList = mLightAdapter.getList();
        for (Light light : adapterList)
        {
            if (light.getStatus() == 1)
            {
                lights.add(light);
            }
        }

        mLightAdapter.initList(lights);
    }


    private void startScan()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled())
        {
            LeScanner.requestEnableBluetooth(this);
            // No scan starts on this call; scanEnd resets the header, and the next onResume or
            // pull tries again.
            scanEnd();
            return;
        }

        // On Android 6.0 and later, BLE scans need both the location permission and location
        // services turned on to report devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!LeScanner.hasFineLocationPermission(this))
            {
                scanEnd();
                // OK opens the app's settings page to grant the permission; Cancel closes this
                // screen.
                new JAlertDialog(this, R.string.scan_tips_no_location_permission, R.string.to_grant_permission, new JAlertDialog.OnListener()
                {
                    @Override
                    public void ok(JAlertDialog dialog)
                    {
                        LeScanner.startAppDetailsActivity(ScanActivity.this);
                    }

                    @Override
                    public void cancel(JAlertDialog dialog)
                    {
                        finish();
                    }
                }).show();
                return;
            }

            if (!LeScanner.isLocationEnabled(this))
            {
                scanEnd();
                // OK asks to turn location services on; Cancel closes this screen.
                new JAlertDialog(this, R.string.scan_tips_location_service_disabled, R.string.to_enable, new JAlertDialog.OnListener()
                {
                    @Override
                    public void ok(JAlertDialog dialog)
                    {
                        LeScanner.requestEnableLocation(ScanActivity.this);
                    }

                    @Override
                    public void cancel(JAlertDialog dialog)
                    {
                        finish();
                    }
                }).show();
                return;
            }
        }

        LeScanner.startScan(this.mOnLeScanListener);
    }


    /**
     * Puts the pull header into its running state; it is called from scanStartEvent when the scan
     * reports that it has started.
     */
    public void scanIng()
    {
        mPullToRefreshView.initRunning();
    }

    /**
     * Called on MSG_SCAN_STOPPED and on each early return in startScan, so the header never stays
     * in the running state.
     */
    public void scanEnd()
    {
        mPullToRefreshView.recover(true);
    }



    /**
     * Static so that it keeps no implicit reference to the activity; it reaches the activity only
     * through the WeakReference.
     */
    private static class MyHandler extends Handler
    {
        WeakReference<ScanActivity> reference;

        MyHandler(WeakReference<ScanActivity> reference)
        {
            this.reference = reference;
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            ScanActivity activity = reference.get();
            if (activity == null)
            {
                return;
            }

            switch (msg.what)
            {
                case MSG_SCAN_STARTED:
                    activity.scanStartEvent();
                    break;
                case MSG_SCAN_DEVICE:
                    // A result queued just before the stop callback arrives here after isStopScan
                    // is set and is dropped.
                    if (activity.isStopScan)
                    {
                        return; //停止了就不更新item了
                    }
                    activity.mLightAdapter.addItem((Light) msg.obj);
                    break;
                case MSG_SCAN_STOPPED:
                    activity.scanEnd();
                    break;
            }
        }
    }
}
