/*
 * Shows a group picker that moves either one light, found by MAC, or a set of checked lights into
 * an existing group or a newly named one. Both show variants build the same list: every group from
 * GroupDB with a synthetic "create a new set" entry put at index 0, bound through a LouAdapter
 * whose rows reveal a name field only while that entry is checked. Row clicks go through
 * singleChecked, which keeps one row checked and drives enableDetermine. The confirm handler then
 * rejects mixing device types, creates the group when the first entry is chosen, and moves the
 * lights with updateLightGroupId on the caller's adapter. State is shared through static fields
 * that each show call overwrites, so they describe only the most recently shown dialog.
 */
package com.telvitor.jutai_christmas.dialog;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.adapter.ExitemAdapter;
import com.telvitor.jutai_christmas.adapter.InnerExitemAdapter;
import com.telvitor.jutai_christmas.adapter.LouAdapter;
import com.telvitor.jutai_christmas.adapter.LouHolder;
import com.telvitor.jutai_christmas.app.MyApplication;
import com.telvitor.jutai_christmas.constans.Constants;
import com.telvitor.jutai_christmas.db.GroupDB;
import com.telvitor.jutai_christmas.db.LightDB;
import com.telvitor.jutai_christmas.entity.Exitem;
import com.telvitor.jutai_christmas.entity.Light;
import com.telvitor.jutai_christmas.ttc.TtcDialog;
import com.telvitor.jutai_christmas.util.Ulog;
import com.telvitor.jutai_christmas.util.Utoast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChooseGroupDialog {
    /**
     * Label of the synthetic first row; assign compares each row name against it to decide which
     * row shows the name field.
     */
    private static String mStrCreateNewSet;
    /**
     * MAC to device type for the multi-light variant, rebuilt on each call, used only to learn
     * whether one or both types are present.
     */
    private static Map<String, String> mDeviceTypeMap;
    /**
     * True when the checked lights include both device types; the confirm handler then refuses any
     * group.
     */
    private static boolean mIsChooseTwoTypeDevice;
    /**
     * The device type that every light already in the target group must share.
     */
    private static String mChooseDeviceType;
    /**
     * Name field of row 0, captured when that row is clicked; the confirm handler reads it only
     * while the new entry is the checked one.
     */
    private static EditText etName;
    /**
     * Confirm button whose alpha and enabled state enableDetermine toggles; it stays null until a
     * show call finds it.
     */
    private static TextView sTvDetermine;
    /**
     * Single-light variant; status is applied to the light before it is moved, and the method
     * returns without showing anything when no stored light matches mac.
     */
    public static void show(Activity context, ExitemAdapter exitemAdapter, String mac, int status) {
        mStrCreateNewSet = MyApplication.getString(context, R.string.create_a_new_set);
        Light light =LightDB.query(context,mac);
        if (light == null) {
            return;
        }
        // Any type other than DEVICE_TYPE_EIGHT is treated as DEVICE_TYPE_TEN.
        if (light.getDeviceType().equals(Constants.DEVICE_TYPE_EIGHT)) {
            mChooseDeviceType =Constants.DEVICE_TYPE_EIGHT;
        } else {
            mChooseDeviceType=Constants.DEVICE_TYPE_TEN;
        }
        light.setStatus(status);
        TtcDialog ttcDialog = TtcDialog.newInstance(context, R.layout.dialog_choose_group, R.style.dialog_long_click)
                .setDimAmount(0.6f)
                .setCancelable(true);
        sTvDetermine = (TextView) ttcDialog.getView(R.id.tv_dialog_choose_group_determine);
        ListView lvGroup = ttcDialog.getDialog().findViewById(R.id.lv_choose_group);
        // Row binding: only a checked "create" row shows and focuses the EditText; every other row
        // hides it, which also matters when a recycled row view had shown the field before.
        final LouAdapter<Exitem> adapter = new LouAdapter<Exitem>(context, lvGroup, R.layout.dialog_choose_group_item) {
            @Override
            protected void assign(LouHolder holder, Exitem exitem) {
                holder.putText(R.id.tv_dialog_choose_group_item, exitem.getName());
                CheckBox cb = (CheckBox) holder.getView(R.id.cb_dialog_choose_group_item);
                cb.setChecked(exitem.isChecked());
                EditText et = (EditText) holder.getView(R.id.et_dialog_lightgroup_add_new);
                if (exitem.isChecked() && exitem.getName().equals(mStrCreateNewSet)) {
                    if (et.getVisibility() != View.VISIBLE) {
                        et.setVisibility(View.VISIBLE);
                    }
                    et.requestFocus();
                } else {
                    if (et.getVisibility() != View.GONE) {
                        et.setVisibility(View.GONE);
                    }
                }
            }
        };
        lvGroup.setAdapter(adapter);
        lvGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // singleChecked checks only the clicked row and sets a default confirm state; the
                // branches below then refine that state.
                singleChecked(adapter, position, false);
                // Row 0 is the create entry inserted below; confirm then follows whether the name
                // field holds any text.
                if (position == 0) {
                    etName = view.findViewById(R.id.et_dialog_lightgroup_add_new);
                    etName.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            enableDetermine(!TextUtils.isEmpty(s));
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                } else {
                    // Capacity check: the target group's current child count plus the one light
                    // must not exceed MAX_CONNECTED_NUM; with a limit of 4, a group of 3 passes (3
                    // + 1 = 4) and a group of 4 fails. The first element of the position info is
                    // used as the group index.
                    String groupId = adapter.getItem(position).getId();
                    int[] posInfo = exitemAdapter.getPositionFromList(groupId);
                    boolean canClick = exitemAdapter.getChildrenCount(posInfo[0]) + 1  <= Constants.MAX_CONNECTED_NUM;
                    enableDetermine(canClick);
                    if (!canClick) {
                        Utoast.toastOnMain(context, "4 lights is max count");
                    }
                }
            }
        });

        // Stored groups fill the list first; the create entry then goes to index 0 so that
        // position 0 always means a new group.
        List<Exitem> list = GroupDB.queryAll(context);
        adapter.initList(list);
        final Exitem newExitem = new Exitem(mStrCreateNewSet, "");
        adapter.getList().add(0, newExitem);
        adapter.notifyDataSetChanged();
        adapter.getCount();

        ttcDialog.putClickListenerToViewArray(new TtcDialog.DialogClickListener() {
            @Override
            public void click(View view) {
                // Only the determine view is registered below, so this branch handles every click
                // that arrives.
                if (view.getId() == R.id.tv_dialog_choose_group_determine) {
                    Ulog.e("======点击determine======");
                    // Id of the checked row, or null when none is checked; confirm stays disabled
                    // until a row is clicked.
                    String id = getCheckedItem(adapter);

                    // Any light already in the chosen group whose type differs from the moved
                    // light closes the picker and shows a tip; an empty group accepts either type.
                    List<Light> lights=LightDB.queryByGroupId(context,id);
                    if (lights.size()!=0){
                        for (Light light:lights){
                            if (!light.getDeviceType().equals(mChooseDeviceType)) {
                                ttcDialog.dismiss();
                                new TipsDialog(context, R.string.dialog_can_not_choose_two_type_device_into_group, false).show();
                                return;
                            }
                        }
                    }
                    // Create path: the trimmed name must be non-empty and unused; either failure
                    // shows a toast and leaves the picker open for another try.
                    if (newExitem.getId().equals(id) && etName != null) {
                        String strName = etName.getText().toString().trim();
                        if (strName.equals("")) {
                            Toast.makeText(context, R.string.group_name_can_not_be_null, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (GroupDB.isExisted(context, strName)) {
                            Toast.makeText(context, R.string.group_name_is_already_existing, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The name is set before inserting so the stored group and the adapter's
                        // new group both carry the typed name.
                        newExitem.setName(strName);
                        GroupDB.insert(context, newExitem);

                        exitemAdapter.addGroup(newExitem);
                        Light light = LightDB.query(context, mac);
                        if (light == null) {
                            return;
                        }
                        exitemAdapter.updateLightGroupId(light, id);
                        Utoast.show(context, R.string.update_group_successful);
                        ttcDialog.dismiss();
                    }
                    // The light is read again from the database and given the caller's status
                    // before updateLightGroupId moves it into the checked group.
                    Light light = LightDB.query(context, mac);
                    light.setStatus(status);
                    exitemAdapter.updateLightGroupId(light, id);
                    ttcDialog.dismiss();
                }
            }

            // Returns the id of the first checked row; singleChecked keeps at most one row
            // checked.
            private String getCheckedItem(LouAdapter<Exitem> adapter) {
                List<Exitem> list = adapter.getList();
                for (Exitem exitem : list) {
                    if (exitem.isChecked()) {
                        return exitem.getId();
                    }
                }
                return null;
            }
        }, false, R.id.tv_dialog_choose_group_determine);

        // Confirm starts disabled, so nothing can be submitted before a row is chosen.
        enableDetermine(false);// default
        ttcDialog.show();
    }

    /**
     * Multi-light variant: records each checked light's type in mDeviceTypeMap and returns without
     * showing anything if any MAC has no stored light.
     */
    public static void show(Activity context, InnerExitemAdapter exitemAdapter, List<Exitem> allCheckedExitem) {
        mStrCreateNewSet = MyApplication.getString(context, R.string.create_a_new_set);
        mDeviceTypeMap = new ConcurrentHashMap<>();
        for (Exitem exitem : allCheckedExitem) {
            Light light = LightDB.query(context, exitem.getMac());
            if (light == null) {
                return;
            }
            if (light.getDeviceType().equals(Constants.DEVICE_TYPE_EIGHT)) {
                mDeviceTypeMap.put(exitem.getMac(), Constants.DEVICE_TYPE_EIGHT);
            } else {
                mDeviceTypeMap.put(exitem.getMac(), Constants.DEVICE_TYPE_TEN);
            }
            light.setStatus(exitem.getStatus());
        }
        // Example: one EIGHT and one TEN light set the flag; three EIGHT lights clear it and pick
        // EIGHT; an empty selection leaves the map empty and falls through to TEN.
        if (mDeviceTypeMap.containsValue(Constants.DEVICE_TYPE_EIGHT) && mDeviceTypeMap.containsValue(Constants.DEVICE_TYPE_TEN)) {//both device types selected
            mIsChooseTwoTypeDevice = true;
        } else {
            mIsChooseTwoTypeDevice = false;
            if (mDeviceTypeMap.containsValue(Constants.DEVICE_TYPE_EIGHT)) {//all DEVICE_TYPE_EIGHT
                mChooseDeviceType = Constants.DEVICE_TYPE_EIGHT;
            } else {//all DEVICE_TYPE_TEN
                mChooseDeviceType = Constants.DEVICE_TYPE_TEN;
            }
        }
        TtcDialog ttcDialog = TtcDialog.newInstance(context, R.layout.dialog_choose_group, R.style.dialog_long_click)
                .setDimAmount(0.6f)
                .setCancelable(true);
        sTvDetermine = (TextView) ttcDialog.getView(R.id.tv_dialog_choose_group_determine);
        ListView lvGroup = ttcDialog.getDialog().findViewById(R.id.lv_choose_group);
        final LouAdapter<Exitem> adapter = new LouAdapter<Exitem>(context, lvGroup, R.layout.dialog_choose_group_item) {
            @Override
            protected void assign(LouHolder holder, Exitem exitem) {
                holder.putText(R.id.tv_dialog_choose_group_item, exitem.getName());
                CheckBox cb = (CheckBox) holder.getView(R.id.cb_dialog_choose_group_item);
                cb.setChecked(exitem.isChecked());
                EditText et = (EditText) holder.getView(R.id.et_dialog_lightgroup_add_new);
                if (exitem.isChecked() && exitem.getName().equals(mStrCreateNewSet)) {
                    if (et.getVisibility() != View.VISIBLE) {
                        et.setVisibility(View.VISIBLE);
                    }
                    et.requestFocus();
                } else {
                    if (et.getVisibility() != View.GONE) {
                        et.setVisibility(View.GONE);
                    }
                }
            }
        };
        lvGroup.setAdapter(adapter);
        lvGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                singleChecked(adapter, position, false);
                if (position == 0) {// "create a new set" entry
                    etName = view.findViewById(R.id.et_dialog_lightgroup_add_new);
                    etName.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            enableDetermine(!TextUtils.isEmpty(s));
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                } else {
                    String groupId = adapter.getItem(position).getId();
                    int[] posInfo = exitemAdapter.getPositionFromList(groupId);
                    // The capacity check counts all checked lights: a group of 2 plus 3 checked
                    // gives 5, refused with a limit of 4, and the refusal shows MaxLightsDialog.
                    boolean canClick = exitemAdapter.getChildrenCount(posInfo[0]) + allCheckedExitem.size() <= Constants.MAX_CONNECTED_NUM;
                    enableDetermine(canClick);
                    if (!canClick) {
                        new MaxLightsDialog(context).show();
                    }
                }
            }
        });

        List<Exitem> list = GroupDB.queryAll(context);
        adapter.initList(list);
        final Exitem newExitem = new Exitem(mStrCreateNewSet, "");
        adapter.getList().add(0, newExitem);
        adapter.notifyDataSetChanged();
        adapter.getCount();

        ttcDialog.putClickListenerToViewArray(new TtcDialog.DialogClickListener() {
            @Override
            public void click(View view) {
                if (view.getId() == R.id.tv_dialog_choose_group_determine) {
                    Ulog.e("======点击determine======");
                    String id = getCheckedItem(adapter);
                    // A mixed selection is refused whatever group was picked, closing the picker
                    // before the tip appears.
                    if (mIsChooseTwoTypeDevice) {
                        ttcDialog.dismiss();
                        new TipsDialog(context, R.string.dialog_can_not_choose_two_type_device_into_group, false).show();
                        return;
                    }
                    List<Light> lights = LightDB.queryByGroupId(context, id);
                    if (lights.size() != 0) {
                        for (Light light : lights) {
                            if (!light.getDeviceType().equals(mChooseDeviceType)) {
                                ttcDialog.dismiss();
                                new TipsDialog(context, R.string.dialog_can_not_choose_two_type_device_into_group, false).show();
                                return;
                            }
                        }
                    }
                    if (newExitem.getId().equals(id) && etName != null) {
                        String strName = etName.getText().toString().trim();
                        if (strName.equals("")) {
                            Toast.makeText(context, R.string.group_name_can_not_be_null, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (GroupDB.isExisted(context, strName)) {
                            Toast.makeText(context, R.string.group_name_is_already_existing, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        newExitem.setName(strName);
                        GroupDB.insert(context, newExitem);

                        exitemAdapter.addGroup(newExitem);

                        // Each checked light joins the new group; the loop returns at the first
                        // MAC with no stored light.
                        for (Exitem exitem : allCheckedExitem) {
                            Light light = LightDB.query(context, exitem.getMac());
                            if (light == null) {
                                return;
                            }
                            exitemAdapter.updateLightGroupId(light, id);
                        }
                        Utoast.show(context, R.string.update_group_successful);
                        ttcDialog.dismiss();
                    }
                    // Each checked light is read again, given its own item's status and moved into
                    // the checked group.
                    for (Exitem exitem : allCheckedExitem) {
                        Light light = LightDB.query(context, exitem.getMac());
                        if (exitem != null) {
                            light.setStatus(exitem.getStatus());
                        }
                        exitemAdapter.updateLightGroupId(light, id);
                    }
                    ttcDialog.dismiss();
                }
            }

            private String getCheckedItem(LouAdapter<Exitem> adapter) {
                List<Exitem> list = adapter.getList();
                for (Exitem exitem : list) {
                    if (exitem.isChecked()) {
                        return exitem.getId();
                    }
                }
                return null;
            }
        }, false, R.id.tv_dialog_choose_group_determine);

        enableDetermine(false);// default
        ttcDialog.show();
    }

    /**
     * Marks pos checked and clears every other row, so the list holds at most one checked item;
     * both callers here pass false for scrolling.
     */
    private static void singleChecked(LouAdapter<Exitem> adapter, int pos, boolean scrollToPosition) {
        List<Exitem> list = adapter.getList();
        for (int i = 0; i < list.size(); i++) {
            if (i == pos) {
                list.get(i).setChecked(true);
            } else {
                list.get(i).setChecked(false);
            }
        }
        if (scrollToPosition) {
            adapter.getBindListView().smoothScrollToPosition(pos);
        }
        adapter.notifyDataSetChanged();
        // Row 0 needs a typed name first, so confirm starts disabled there and enabled for any
        // existing group.
        if (pos == 0 && sTvDetermine != null) {// "create a new set" needs a name first
            enableDetermine(false);
        } else {
            enableDetermine(true);
        }
    }

    /**
     * Disabled means 0.6 alpha and no clicks; before any show call has found the button this does
     * nothing.
     */
    public static void enableDetermine(boolean enable) {
        if (sTvDetermine != null) {
            sTvDetermine.setAlpha(enable ? 1.0f : 0.6f);
            sTvDetermine.setEnabled(enable);
        }
    }
}
