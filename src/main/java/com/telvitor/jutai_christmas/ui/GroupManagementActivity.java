/*
 * Shows lights and groups in an expandable list and lets the user check items. Checked items can
 * then be deleted after a confirmation, checked lights can be moved into a chosen group, and new
 * groups can be created. An InnerExitemAdapter holds the data; the activity reads the adapter's
 * lists when a button is tapped and calls it to add, delete or re-mark items. A TtcReceiver is
 * registered in onCreate after the adapter exists and unregistered in onDestroy. It updates the
 * connection and checked states from broadcasts. Any action that may change the data puts
 * REFRESH=true into the intent returned with RESULT_OK on back.
 */
package com.telvitor.jutai_christmas.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.adapter.InnerExitemAdapter;
import com.telvitor.jutai_christmas.app.MyApplication;
import com.telvitor.jutai_christmas.constans.Actions;
import com.telvitor.jutai_christmas.db.GroupDB;
import com.telvitor.jutai_christmas.dialog.ChooseGroupDialog;
import com.telvitor.jutai_christmas.dialog.ConfirmDialog;
import com.telvitor.jutai_christmas.dialog.LightGroupDialog;
import com.telvitor.jutai_christmas.entity.Exitem;
import com.telvitor.jutai_christmas.ttc.TtcDialog;
import com.telvitor.jutai_christmas.ttc.TtcReceiver;
import com.telvitor.jutai_christmas.util.Ulog;
import com.telvitor.jutai_christmas.util.Utoast;
import com.telvitor.jutai_christmas.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 组管理和灯组数量管理,把灯加入组
 */
public class GroupManagementActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The result intent. It is created empty in onCreate, gains REFRESH=true when the data may
     * change, and is handed back in onBackPressed.
     */
    private Intent mIntent;
    private Activity mContext = this;
    private TextView mBtnMove;
    private TtcReceiver mTtcReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_management);
        mIntent = new Intent();
        // initView has to run first, because it creates mExitemAdapter, which every receiver case
        // below uses.
        initView();
        registReceiver();
    }

    private void registReceiver() {
        mTtcReceiver = new TtcReceiver(mContext, new TtcReceiver.TtcReceiverListener() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Ulog.e("onReceive");
                String action = intent.getAction();
                switch (action) {
                    case Actions.ACTION_UPDATE_LIGHT_AND_GROUP:
                        Ulog.e("ACTION_UPDATE_LIGHT_AND_GROUP");
                        mExitemAdapter.notifyDataSetChanged();
                        break;
                    case Actions.ACTION_CONNECTED:
                        Ulog.e("ACTION_CONNECTED");
                        // Looks up the item by the MAC carried in the broadcast. A MAC the adapter
                        // does not know leaves the list unchanged.
                        String connectedMac = intent.getStringExtra(Actions.EXTRA_CONNECTED);
                        Exitem connectedExitem = mExitemAdapter.getExitemByLightMac(connectedMac);
                        if (connectedExitem != null) {
                            connectedExitem.setStatus(Exitem.STATUS_CONNECTED);
                            mExitemAdapter.notifyDataSetChanged();
                        }
                        break;
                    case Actions.ACTION_DISCONNECTED:
                        Ulog.e("ACTION_DISCONNECTED");
                        String disConnectedMac = intent.getStringExtra(Actions.EXTRA_DISCONNECTED);
                        // Same rule as the connected case. The lookup is done twice, once to test
                        // for null and once to update the status.
                        if (mExitemAdapter.getExitemByLightMac(disConnectedMac) != null) {
                            mExitemAdapter.getExitemByLightMac(disConnectedMac).setStatus(Exitem.STATUS_DISCONNECTED);
                            mExitemAdapter.notifyDataSetChanged();
                        }
                        break;
                    case Actions.ACTION_CANCELED:
                        Ulog.e("ACTION_CANCELED");
                        String canceledMac = intent.getStringExtra(Actions.EXTRA_CANCELED);
                        // The light whose MAC was canceled gets its checked mark removed, and the
                        // list is redrawn.
                        mExitemAdapter.setCheckedToExitem(canceledMac, false);
                        mExitemAdapter.notifyDataSetChanged();
                        break;
                    case Actions.BLUETOOTH_OFF:
                        mExitemAdapter.setAllDisconnected();
                        break;
                }
            }

            @Override
            public IntentFilter makeFilter() {
                // These actions have to match the switch cases above. An action listed in only one
                // of the two is either never received or ignored.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Actions.ACTION_UPDATE_LIGHT_AND_GROUP);
                intentFilter.addAction(Actions.ACTION_CONNECTED);
                intentFilter.addAction(Actions.ACTION_DISCONNECTED);
                intentFilter.addAction(Actions.ACTION_CANCELED);
                intentFilter.addAction(Actions.BLUETOOTH_OFF);
                return intentFilter;
            }
        });
        mTtcReceiver.regist();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, pairing the regist call made in onCreate.
        mTtcReceiver.unregist();
        super.onDestroy();
    }

    private ExpandableListView mExListView;
    private InnerExitemAdapter mExitemAdapter;

    private void initView() {
        ViewUtil.clickEffectByAlpha(this, findViewById(R.id.tv_return));
        mBtnMove = findViewById(R.id.btn_move);
        ViewUtil.clickEffectWithBgByAlpha(this, findViewById(R.id.btn_new),
                findViewById(R.id.btn_delete));
        mExListView = findViewById(R.id.group_exlv);

        mExListView.setAdapter(mExitemAdapter = new InnerExitemAdapter(mExListView));
        // The adapter switches the move button through this listener. setMoveGray greys the button
        // and removes its click listener. setMoveNormal restores the yellow background and applies
        // the click effect. initView gives the move button no click effect of its own, so it gets
        // one only through setMoveNormal.
        mExitemAdapter.setOnMaxLightListener(new InnerExitemAdapter.OnMaxLightListener() {
            @Override
            public void setMoveGray() {
                mBtnMove.setBackground(ContextCompat.getDrawable
                        (GroupManagementActivity.this, R.drawable.btn_g));
                mBtnMove.setOnClickListener(null);
            }

            @Override
            public void setMoveNormal() {
                mBtnMove.setBackground(ContextCompat.getDrawable
                        (GroupManagementActivity.this, R.drawable.btn_y));
                ViewUtil.clickEffectWithBgByAlpha(GroupManagementActivity.this, mBtnMove);
            }
        });
        initExListView();
    }

    @Override
    public void onClick(View v) {
        //获取所有灯和组列表
        final List<List<Exitem>> lightList = mExitemAdapter.getAllExitem();
        final List<Exitem> groupList = mExitemAdapter.getAllGroup();
        switch (v.getId()) {
            case R.id.tv_return:
                onBackPressed();
                break;
            case R.id.btn_new: //创建一个组
                // When the user confirms, the new group is inserted into the database first, then
                // added to the adapter, then a toast is shown. A cancel changes nothing.
                new LightGroupDialog(mContext, new LightGroupDialog.OnDialogDisMissListener() {
                    @Override
                    public void onDialogDisMiss(boolean confirm, Exitem exitem) {
                        if (confirm) {
                            //往数据库添加一个新组
                            GroupDB.insert(mContext, exitem);
                            mExitemAdapter.addGroup(exitem);
                            Utoast.show(mContext, R.string.add_group_successful);
                        }
                    }
                }).show();
                // REFRESH is set as soon as the dialog opens, without waiting for the user's
                // choice. A cancelled dialog therefore still reports a refresh.
                mIntent.putExtra("REFRESH", true);
                break;
            case R.id.btn_delete: // 删除以选定的组
                boolean isDelete = false;
                // The break leaves only the inner loop, so the scan carries on, but the flag stays
                // true. One checked item in either list is enough to allow a delete.
                for (int i = 0; i < lightList.size(); i++) {
                    for (int j = 0; j < lightList.get(i).size(); j++) {
                        if (lightList.get(i).get(j).isChecked()) {
                            isDelete = true;
                            break;
                        }
                    }
                }
                for (int i = 0; i < groupList.size(); i++) {
                    if (groupList.get(i).isChecked()) {
                        isDelete = true;
                        break;
                    }
                }
                if (isDelete) {
                    // REFRESH is set before the user confirms the delete.
                    mIntent.putExtra("REFRESH", true);
                    String tips = MyApplication.getString(mContext, R.string.tips);
                    String message = MyApplication.getString(mContext, R.string.make_sure_to_delete);
                    ConfirmDialog.show(mContext, tips, message, new TtcDialog.DialogClickListener() {
                        @Override
                        public void click(View view) {
                            int id = view.getId();
                            if (id == R.id.tv_dialog_ok) {
                                if (lightList.size() > 0) {
                                    // Both lists are walked from their ends. If the deletes remove
                                    // entries from these same lists, the indices not yet visited
                                    // stay valid.
                                    for (int i = lightList.size() - 1; i >= 0; i--) {
                                        for (int j = lightList.get(i).size() - 1; j >= 0; j--) {
                                            if (lightList.get(i).get(j).isChecked()) {
                                                mExitemAdapter.deleteChild(lightList.get(i).get(j));
                                            }
                                        }
                                    }
                                }
                                if (groupList.size() > 0) {
                                    for (int i = groupList.size() - 1; i >= 0; i--) {
                                        if (groupList.get(i).isChecked()) {
                                            // The top-level list can hold both groups and single
                                            // lights. A checked group goes to deleteGroup with
                                            // true, and a checked light goes to deleteChild.
                                            if (groupList.get(i).isGroup()) {
                                                Log.e("删除一个", "删除一个Group...");
                                                mExitemAdapter.deleteGroup(groupList.get(i), true);
                                            } else {
                                                Log.e("删除一个", "删除一个Child...");
                                                mExitemAdapter.deleteChild(groupList.get(i));
                                            }
                                        }
                                    }
                                }
                                // The list is redrawn once, after all deletions are done.
                                mExitemAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
                break;
            case R.id.btn_move: // 把选中的灯移动到某个组
                boolean isMove = false;
                for (int i = 0; i < lightList.size(); i++) {
                    for (int j = 0; j < lightList.get(i).size(); j++) {
                        if (lightList.get(i).get(j).isChecked()) {
                            isMove = true;
                            break;
                        }
                    }
                }
                for (int i = 0; i < groupList.size(); i++) {
                    if (groupList.get(i).isChecked()) {
                        isMove = true;
                        break;
                    }
                }
                if (isMove) {
                    mIntent.putExtra("REFRESH", true);
                    List<Exitem> moveList = new ArrayList<>();
                    for (int i = 0; i < lightList.size(); i++) {
                        for (int j = 0; j < lightList.get(i).size(); j++) {
                            // Only checked items that are not groups are added to moveList.
                            // Checked groups are left out.
                            if (lightList.get(i).get(j).isChecked() && (!lightList.get(i).get(j).isGroup())) {
                                moveList.add(lightList.get(i).get(j));
                            }
                        }
                    }
                    for (int i = 0; i < groupList.size(); i++) {
                        if (groupList.get(i).isChecked() && (!groupList.get(i).isGroup())) {
                            moveList.add(groupList.get(i));
                        }
                    }
                    // The dialog receives the adapter together with the selected lights so it can
                    // apply the move.
                    ChooseGroupDialog.show(mContext, mExitemAdapter, moveList);
                }
                break;
        }
    }

    /**
     * 初始化exListView，设置点击监听
     */
    private void initExListView() {
        //关闭组的指示器
        mExListView.setGroupIndicator(null);
        mExListView.setChildDivider(new ColorDrawable(getResources().getColor(R.color.main_sep)));
        //给组item设置点击事件监听
        mExListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                Ulog.e("onGroupClick----" + groupPosition);
                mExitemAdapter.changeGroupChildrenStatus(groupPosition);
                // Returning false keeps the list's default expand and collapse after the adapter
                // has updated the status.
                return false;
            }
        });
        mExListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                Ulog.e("onChildClick----" + groupPosition + "   --" + childPosition);
                mExitemAdapter.changeChildrenStatus(groupPosition, childPosition);
                // Returning false leaves the click to the list's default handling as well.
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // setResult has to come before super.onBackPressed, which finishes the activity. The
        // return button also routes here, so it delivers the result too.
        setResult(RESULT_OK, mIntent);
        super.onBackPressed();
    }

}
