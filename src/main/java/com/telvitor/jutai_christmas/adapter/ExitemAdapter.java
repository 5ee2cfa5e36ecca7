/*
 * Builds an expandable list of light groups and ungrouped lights from GroupDB and LightDB, and
 * keeps each row's checked flag in step with the BLE mac list held by MainActivity.sTtcBle.
 * mGroups holds the top-level rows and mChildren holds, at the same index, the lights under each
 * row, so every add or remove touches both lists at the same position. Checked changes go through
 * the private setCheckedToExitem. It records each checked mac's device type in mDeviceTypeMap,
 * refuses to mix the eight and ten types, adds or removes the mac in the BLE list, and undoes a
 * check that pushes the list past MAX_CONNECTED_NUM. Public mutators write the database first,
 * then the lists, then call notifyDataSetChanged, and drawing a row also writes the current type
 * selection to SharePreferencesUtil.
 */
package com.telvitor.jutai_christmas.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.constans.Constants;
import com.telvitor.jutai_christmas.db.GroupDB;
import com.telvitor.jutai_christmas.db.LightDB;
import com.telvitor.jutai_christmas.dialog.TipsDialog;
import com.telvitor.jutai_christmas.entity.Exitem;
import com.telvitor.jutai_christmas.entity.Light;
import com.telvitor.jutai_christmas.ui.MainActivity;
import com.telvitor.jutai_christmas.util.SharePreferencesUtil;
import com.telvitor.jutai_christmas.util.Ulog;
import com.telvitor.jutai_christmas.util.Utoast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExitemAdapter extends BaseExpandableListAdapter {

    private final String TAG = "ExitemAdapter";
    /**
     * Top-level rows: group rows come first, at positions 0 to GroupDB.getCount()-1, and ungrouped
     * lights follow; addGroup and the exclusive-selection loops rely on that order.
     */
    List<Exitem> mGroups;
    /**
     * Parallel to mGroups: entry i is the child list of row i, and an ungrouped light row has an
     * empty list.
     */
    List<List<Exitem>> mChildren;
    private Context mContext;

    /**
     * Maps the mac of each checked item with a non-empty mac to its device type; the two-type
     * check and the stored connect type are both derived from it.
     */
    private Map<String, String> mDeviceTypeMap;

    /**
     * Returns the live map, so changes made by the caller affect the adapter's type checks.
     */
    public Map<String, String> getDeviceTypeMap() {
        return mDeviceTypeMap;
    }

    /**
     * mContext must be set before initDatasWithDB, because loading calls addGroup and the DB
     * helpers, which all use it; a passed-in map is used as is and shared with the caller.
     */
    public ExitemAdapter(ExpandableListView lv_group, Map<String, String> deviceTypeMap) {
        this.mContext = lv_group.getContext();

        if (deviceTypeMap == null) {
            mDeviceTypeMap = new ConcurrentHashMap<String, String>();
        } else {
            mDeviceTypeMap = deviceTypeMap;
        }

        initDatasWithDB();
    }

    /**
     * 兼容控制(包括分组)
     */
    public void addGroup(Exitem exitem) {
        // The group is expected to be saved in GroupDB already, so the count includes it; with 3
        // groups stored it goes to index 2, after the two older groups and before any ungrouped
        // light rows.
        if (exitem.isGroup()) {
            int count = GroupDB.getCount(mContext);
            int index = count - 1;
            mGroups.add(index, exitem);
            mChildren.add(index, new ArrayList<Exitem>());
        } else {//非组,但是location组是手机的灯
            // A non-group item named "location" is never added as a row; every other light is
            // appended at the end with an empty child list so the two lists stay aligned.
            if (!exitem.getName().equals("location")) {
                mGroups.add(exitem);
                mChildren.add(new ArrayList<Exitem>());
            }
        }
        updateChange();
    }

    /**
     * 批量添加
     */
    public void addGroup(List<Exitem> exitems) {
        // Each item goes through the single-item overload, so the list is notified once per item.
        for (Exitem exitem : exitems) {
            addGroup(exitem);
        }
    }

    /**
     * 获得所有组的组员
     */
    public List<List<Exitem>> getAllExitem() {
        // Returns the live list, not a copy; mutating it changes what the adapter shows.
        return mChildren;
    }

    /**
     * 获得所有的组
     */
    public List<Exitem> getAllGroup() {
        // Live list as well; generateGroupView's click handler reads it to count checked top-level
        // lights.
        return mGroups;
    }

    /**
     * 修改分组
     */
    public void updateLightGroupId(Light light, String group_id) {
        //先从原有分组中移除(集合移除)
        String gid = light.getGroupId();
        // Stays -1 when the light was a top-level row rather than a group member, which skips the
        // old-group resync below.
        int postion_group_old = -1;
        if (!TextUtils.isEmpty(gid)) {
            // The old group id is found among the top-level rows, so ints[0] is that group's
            // index.
            int[] ints = getPositionFromList(gid);
            postion_group_old = ints[0];
            // Matching is by mac; if no child matches, removeItem stays null and no child is
            // removed.
            List<Exitem> exitems = mChildren.get(postion_group_old);
            Exitem removeItem = null;
            for (Exitem innerItem : exitems) {
                if (innerItem.getMac().equals(light.getMac())) {
                    removeItem = innerItem;
                    break;
                }
            }
            mChildren.get(postion_group_old).remove(removeItem);
        } else {
            // Without a group id the light was its own top-level row, so that row and its child
            // list are dropped.
            removeFromGroups(light.getMac());
        }
        //数据库分组->添加到新的分组中
        light.setGroupId(group_id);
        // The database is updated before the in-memory move, so a reload from the DB would already
        // place the light in the new group.
        LightDB.updateGroupId(mContext, light);
        // The target group must be present in mGroups; otherwise ints[0] is -1 and the get below
        // throws.
        int[] ints = getPositionFromList(group_id);
        int postion_group_new = ints[0];
        //添加至新的分组
        Exitem exitem = Exitem.valueOf(light);
        // checked is true for any non-zero status, but only status 1 is copied onto the new item.
        boolean checked = (light.getStatus() == 0) ? false : true;
        if (light.getStatus() == 1) {//如果是连接状态，选中才有效
            exitem.setStatus(Exitem.STATUS_CONNECTED);
        }
        // Goes through the BLE-syncing overload, so a checked light's mac is added to the list and
        // counted against the limit.
        setCheckedToExitem(exitem, checked);
        mChildren.get(postion_group_new).add(exitem);
        //更新UI&状态
        if (postion_group_old != -1) {
            // The old group loses its checked flag once none of its remaining children is checked.
            boolean atLeastOneChecked = atLeastOneChildChecked(postion_group_old);
            if (!atLeastOneChecked) {
                setCheckedToExitem(mGroups.get(postion_group_old), false);
            }
        }
        // Recomputes the new group's checked flag and its exclusive selection from its children.
        if (checked) {
            updateGroupStatus(postion_group_new);
        }
        updateChange();
    }

    //从组中移除
    private void removeFromGroups(String light_mac) {
        // The child list is removed by index before the row itself, because indexOf must still
        // find the row to locate that index.
        for (Exitem group : mGroups) {
            if (group.getMac().equals(light_mac)) {
                mChildren.remove(mGroups.indexOf(group));
                mGroups.remove(group);
                break;
            }
        }
    }

    /**
     * 删除分组
     */
    public void deleteGroup(Exitem exitem, boolean isDeleteLight) {
        if (exitem.isGroup()) {//是组
            // Lights are looked up by the group's id, not by its position in the list.
            ArrayList<Light> lights = LightDB.queryByGroupId(mContext, exitem.getId());
            if (lights.size() > 0) {//该组中有灯
                if (isDeleteLight) {
                    // Deleted lights are also dropped from the type map and the BLE list so no
                    // stale mac stays selected.
                    LightDB.delete(mContext, lights);
                    for (Light light : lights) {
                        mDeviceTypeMap.remove(light.getMac());
                        MainActivity.sTtcBle.doList_removeMac(light.getMac());
                    }
                } else {
                    // The lights move to the default group in the DB; their existing items are
                    // found by mac and re-added as top-level rows, and the old child list is
                    // cleared below.
                    LightDB.updateGroupToDefault(mContext, lights);
                    List<Exitem> movedItems = new ArrayList<>();
                    for (Light light : lights) {
                        Exitem lightItem = getExitemByLightMac(light.getMac());
                        if (lightItem != null) movedItems.add(lightItem);
                    }
                    addGroup(movedItems);
                }
            }
            // The group record is deleted after its lights are handled, whichever branch ran.
            GroupDB.delete(mContext, exitem);
        }
        LightDB.delete(mContext, exitem.getMac());
        mDeviceTypeMap.remove(exitem.getMac());
        // The position is found by id after the re-added lights were appended at the end, so the
        // group's index is unchanged by that step.
        int[] tempPositons = getPositionFromList(exitem);
        int group_index = tempPositons[0];
        // The child list is cleared and removed together with the row to keep the two lists
        // aligned.
        mChildren.get(group_index).clear();
        mChildren.remove(group_index);
        mGroups.remove(exitem);
        updateChange();
        // After the removal, group_index names whatever row moved into that slot, or lies past the
        // end, where atLeastOneChildChecked returns false; in that case the removed item is
        // unchecked through setCheckedToExitem.
        boolean isChildChecked_all = atLeastOneChildChecked(group_index);//查看该位置的组下是否有灯选中，如果全部没有选中，取消选中
        if (!isChildChecked_all) {
            setCheckedToExitem(exitem, false);
        }
        updateChange();
    }

    /**
     * 更新分组名
     */
    public void updateName(Exitem exitem, String new_name) {
        // The name changes in memory first, then is persisted to the group table or the light
        // table, depending on the kind of item.
        exitem.setName(new_name);
        if (exitem.isGroup()) {//是组
            GroupDB.update(mContext, exitem);
        } else {//是灯
            LightDB.updateName(mContext, exitem.getMac(), new_name);
        }
        updateChange();
    }

    /**
     * Defaults to syncing the toggled child and the group flag with the BLE list.
     */
    public void changeChildrenStatus(int groupPosition, int childPosition) {
        changeChildrenStatus(groupPosition, childPosition, true);
    }

    public void deleteChild(Exitem exitem) {
        // The database row, type entry and BLE entry are removed before the item is located,
        // whether it is a row or a child.
        LightDB.delete(mContext, exitem.getMac());//delete db
        mDeviceTypeMap.remove(exitem.getMac());
        MainActivity.sTtcBle.doList_removeMac(exitem.getMac());//del from list

        // A second index of -1 means the id matched a top-level row.
        int[] tempPositions = getPositionFromList(exitem.getId());
        if (tempPositions[1] == -1) {//it's Group
            mChildren.remove(tempPositions[0]);
            mGroups.remove(exitem);
        } else {//it's normal Child
            mChildren.get(tempPositions[0]).remove(exitem);
            // The parent's flag is cleared once none of its remaining children is checked, and its
            // selection is resynced.
            boolean atLeastOneChecked = atLeastOneChildChecked(tempPositions[0]);
            if (!atLeastOneChecked) {//all child unChecked
                setCheckedToExitem(mGroups.get(tempPositions[0]), false);
                updateGroupStatus(tempPositions[0]);
            }
        }
        updateChange();
    }

    /**
     * Only one group may be selected: if the tapped child's group is unchecked, the children of
     * any checked group are unchecked and only the tapped group is checked, always with BLE sync.
     * Only group rows are visited, so top-level lights keep their state. syncBle applies only to
     * the child toggle and the final group flag.
     */
    public void changeChildrenStatus(int groupPosition, int childPosition, boolean syncBle) {
        Exitem groupItem = mGroups.get(groupPosition);
        if (!groupItem.isChecked()) {
            int groupCount = GroupDB.getCount(mContext);
            for (int ii = 0; ii < groupCount; ii++) {
                Exitem group = mGroups.get(ii);
                if (group.isChecked()) {   //当前原有组是所选中的,需要先将其全部取消
                    List<Exitem> groupChildren = mChildren.get(ii);
                    for (Exitem child : groupChildren) {
                        setCheckedToExitem(child, false, true);
                    }
                }
                if (ii == groupPosition) {//当前点击的组选中
                    setCheckedToExitem(mGroups.get(ii), true, true);    //选中该组并同步ble
                } else {
                    setCheckedToExitem(mGroups.get(ii), false, true);    //其他组取消选择
                }

            }
        }
        // The child flips, and the group flag then follows its children; for example, unchecking
        // the only checked child also unchecks the group.
        Exitem childItem = mChildren.get(groupPosition).get(childPosition);
        setCheckedToExitem(childItem, !childItem.isChecked(), syncBle);
        boolean atLeastOneChecked = atLeastOneChildChecked(groupPosition);
        if (!atLeastOneChecked) {//all child unChecked
            setCheckedToExitem(groupItem, false, syncBle);
        } else {
            setCheckedToExitem(groupItem, true, syncBle);
        }
        updateChange();
    }

    private void setCheckedToExitem(Exitem item, boolean ischecked, boolean blesync) {
        // A null item fails at once, before any state is touched.
        if (item == null)
            throw new NullPointerException();
        Ulog.e("===== exitem -- " + item.toString() + " \n---  checked -- " + ischecked + "  ======");
        // Items with an empty mac skip the type bookkeeping and only get their flag set.
        if (!item.getMac().isEmpty()) {
            String lightMac = item.getMac();
            Light light = LightDB.query(mContext, lightMac);
            // The check runs for both checking and unchecking; returning here leaves the flag, map
            // and BLE list unchanged. For example, with a ten-type mac in the map, touching an
            // eight-type light only shows the dialog.
            if ((light.getDeviceType().equals(Constants.DEVICE_TYPE_EIGHT) && mDeviceTypeMap.containsValue(Constants.DEVICE_TYPE_TEN)) ||
                    (light.getDeviceType().equals(Constants.DEVICE_TYPE_TEN) && mDeviceTypeMap.containsValue(Constants.DEVICE_TYPE_EIGHT))) {
                new TipsDialog(mContext, R.string.dialog_can_not_choose_two_type_device, false).show();
                return;
            }
            if (ischecked) {
                // The map only tracks checked macs, so it can say which device types are currently
                // selected.
                mDeviceTypeMap.put(lightMac, light.getDeviceType());
            } else {
                mDeviceTypeMap.remove(lightMac);
            }
            Ulog.i("======  mDeviceTypeMap --  " + mDeviceTypeMap.toString() + "  ======");
        }
        // The flag is set even when blesync is false; BLE calls need blesync, a non-empty mac and
        // an existing sTtcBle.
        item.setChecked(ischecked);
        if (ischecked) {
            if (MainActivity.sTtcBle != null && !TextUtils.isEmpty(item.getMac()) && blesync) {
                MainActivity.sTtcBle.doList_addMacToList(item.getMac(), true, true);//add to list
                Ulog.e("### add " + item.getMac());
            }
        } else {

            if (MainActivity.sTtcBle != null && !TextUtils.isEmpty(item.getMac()) && blesync) {
                Ulog.w("### remove " + item.getMac());
                // Unchecking with sync also marks the item disconnected before its mac leaves the
                // BLE list.
                item.setStatus(Exitem.STATUS_DISCONNECTED);
                MainActivity.sTtcBle.doList_removeMac(item.getMac());
            }
        }
        // At most 4 macs may be in the BLE list. If this change pushes the count to 5 or more, the
        // item is unchecked again and leaves the type map. Its mac is removed from the list when
        // blesync is true.
        if (MainActivity.sTtcBle != null) {
            // The count is read after this change, so a check that took the list past the limit is
            // rolled back here, even when blesync was false.
            int macCount = MainActivity.sTtcBle.doList_getAllMacsCount();
            Log.i(TAG, "### 选中数: " + macCount);
            if (macCount > Constants.MAX_CONNECTED_NUM) {
                Utoast.show(mContext, mContext.getString(R.string.lights_max_count, Constants.MAX_CONNECTED_NUM));
                item.setChecked(false);
                mDeviceTypeMap.remove(item.getMac());
                if (MainActivity.sTtcBle != null && blesync) {
                    Ulog.e("---------------->remove:::2-->" + item.getMac());
                    item.setStatus(Exitem.STATUS_DISCONNECTED);
                    MainActivity.sTtcBle.doList_removeMac(item.getMac());
                }
            }
        }

    }

    /**
     * Convenience overload that always syncs with the BLE list.
     */
    private void setCheckedToExitem(Exitem item, boolean ischecked) {
        setCheckedToExitem(item, ischecked, true);
    }

    /**
     * Finds the first row or child with this mac; for a child, the parent group's flag is then
     * recomputed, while a top-level row needs no resync.
     */
    public void setCheckedToExitem(String mac, boolean ischecked) {
        Exitem exitem = getExitemByLightMac(mac);
        if (exitem != null) {
            setCheckedToExitem(exitem, ischecked);
            int[] positions = getPositionFromList(exitem);
            if (positions[1] != -1) updateGroupStatus(positions[0]);  //同步所在组的选中状态
        }
    }

    /**
     * 将所有的设备状态设置为未连接
     */
    public void setAllDisconnected() {
        // Only connection status changes: top-level light rows and all children become
        // disconnected, group rows keep their status, and no checked flag or BLE entry is touched.
        for (Exitem exitem : mGroups) {
            if (!exitem.isGroup()) {
                exitem.setStatus(Exitem.STATUS_DISCONNECTED);
            }
        }
        for (List<Exitem> exItems : mChildren) {
            for (Exitem exitem : exItems) {
                exitem.setStatus(Exitem.STATUS_DISCONNECTED);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * An out-of-range position or an empty group yields false; the whole list is scanned even
     * after a match.
     */
    public boolean atLeastOneChildChecked(int groupPosition) {
        Ulog.e("mChildren --size:" + mChildren.size());
        if (groupPosition >= mChildren.size() || groupPosition < 0) {
            return false;
        }
        boolean isChecked = false;
        List<Exitem> list = mChildren.get(groupPosition);
        for (Exitem child : list) {
            if (child.isChecked()) {
                isChecked = true;
            }
        }
        return isChecked;
    }

    /**
     * An empty group yields true because no child fails the test, while an out-of-range position
     * yields false.
     */
    public boolean allChildChecked(int groupPosition) {
        Ulog.e("mChildren --size:" + mChildren.size());
        if (groupPosition >= mChildren.size() || groupPosition < 0) {
            return false;
        }
        List<Exitem> list = mChildren.get(groupPosition);
        for (Exitem child : list) {
            if (!child.isChecked()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Toggling child 0 twice leaves that child as it was. Each call recomputes the group's checked
     * flag from its children, so the net effect is a resync of the group row. A group with no
     * checked child is simply unchecked, so it never closes another open group.
     */
    private void updateGroupStatus(int groupPosition) {
        List<Exitem> list = mChildren.get(groupPosition);
        if (list.size() > 0 && atLeastOneChildChecked(groupPosition)) {
            // syncBle is false, so the child's mac is not added or removed by these calls; if the
            // group was unchecked, the first call still runs the exclusive reset of other groups
            // with BLE sync.
            changeChildrenStatus(groupPosition, 0, false);
            changeChildrenStatus(groupPosition, 0, false);
        } else {
            // This overload syncs with BLE, so unchecking a group row that has a mac also removes
            // that mac from the list.
            setCheckedToExitem(mGroups.get(groupPosition), false);
        }
    }

    /*
     * 更新UI
     */
    private void updateChange() {
        notifyDataSetChanged();
    }

    /**
     * A top-level light row toggles itself with BLE sync; a group row only shows a toast when it
     * is empty, and a group with lights changes nothing here, since its toggle button handles
     * selection.
     */
    public void changeGroupChildrenStatus(int groupPosition) {
        Exitem groupItem = mGroups.get(groupPosition);
        if (!groupItem.isGroup()) {//it's location
            setCheckedToExitem(groupItem, !groupItem.isChecked());
            updateChange();
        } else {//it's group
            List<Exitem> list = mChildren.get(groupPosition);
            if (list.size() <= 0) {
                Utoast.show(mContext, R.string.current_group_not_contain_lights);
                return;
            }
        }
    }

    /**
     * 根据id找到对应灯的位置
     */
    public int[] getPositionFromList(Exitem exitem) {
        // Delegates to the id search, so rows and children are matched by id and not by reference.
        return getPositionFromList(exitem.getId());
    }

    /**
     * 根据id找到对应灯的位置
     */
    public int[] getPositionFromList(String id) {

        // Rows are searched before children and the first match wins; for example, the third child
        // of row 1 gives {1, 2}, a row gives {index, -1}, and no match gives {-1, -1}.
        int[] tempPositions = new int[2];
        tempPositions[0] = -1;
        tempPositions[1] = -1;
        for (int ii = 0; ii < mGroups.size(); ii++) {
            if (mGroups.get(ii).getId().equals(id)) {
                tempPositions[0] = ii;
                tempPositions[1] = -1;//it's Group
                return tempPositions;
            }
        }
        for (int ii = 0; ii < mChildren.size(); ii++) {
            for (int jj = 0; jj < mChildren.get(ii).size(); jj++) {
                if (mChildren.get(ii).get(jj).getId().equals(id)) {
                    tempPositions[0] = ii;
                    tempPositions[1] = jj;//it's Child
                    return tempPositions;
                }
            }
        }
        return tempPositions;
    }

    /**
     * 根据mac地址获得对应的Exitem自身
     */
    public Exitem getExitemByLightMac(String mac) {
        // Same search order by mac as the id search; returns null when no row or child has this
        // mac.
        Exitem item = null;
        Exitem tempItem = null;
        for (int ii = 0; ii < mGroups.size(); ii++) {
            tempItem = mGroups.get(ii);
            if (tempItem.getMac().equals(mac)) {
                item = tempItem;
                return item;
            }
        }
        for (int ii = 0; ii < mChildren.size(); ii++) {
            for (int jj = 0; jj < mChildren.get(ii).size(); jj++) {
                tempItem = mChildren.get(ii).get(jj);
                if (tempItem.getMac().equals(mac)) {
                    item = tempItem;
                    return item;
                }
            }
        }

        return item;
    }

    /**
     * 从数据库初始化分组信息
     */
    private void initDatasWithDB() {
        // Each stored group gets a child list of its lights at the same index; ungrouped lights
        // then pass through addGroup, so any named "location" are left out.
        mGroups = GroupDB.queryAll(mContext);
        mChildren = new ArrayList<List<Exitem>>();
        for (int ii = 0; ii < mGroups.size(); ii++) {
            ArrayList<Light> lights = LightDB.queryByGroup(mContext, mGroups.get(ii));
            mChildren.add(Exitem.valueOf(lights));
        }
        ArrayList<Light> lightsTemp = LightDB.queryByNoGroup(mContext);
        for (int ii = 0; ii < lightsTemp.size(); ii++) {
            Exitem item = Exitem.valueOf(lightsTemp.get(ii));
            addGroup(item);
        }
        updateChange();
    }

    /**
     * A new view is inflated on every call, and drawing it also updates the stored type selection.
     */
    private View generateGroupView(final Exitem exitem, final int position) {
        View view = null;
        TextView tv = null;
        if (exitem.isGroup()) {//判断是组还是子项
            view = LayoutInflater.from(mContext).inflate(R.layout.item_lightgroup_group, null);
            tv = view.findViewById(R.id.item_group_tv_name);
            TextView tv_connection = view.findViewById(R.id.tv_connection_count);
            final ToggleButton group_tbtn = view.findViewById(R.id.item_group_tbtn);

            group_tbtn.setChecked(exitem.isChecked());
            tv_connection.setVisibility(View.VISIBLE);
            // The row position is found by id rather than taken from the position argument.
            final int[] positions = getPositionFromList(exitem);
            int connectedCount = 0;
            List<Exitem> children = mChildren.get(positions[0]);
            for (Exitem t : children) {
                if (t.isConnected()) {
                    connectedCount++;
                }
            }
            // Shows the total and connected child counts, for example "5-2" for five lights with
            // two connected.
            tv_connection.setText(mChildren.get(positions[0]).size() + "-" + connectedCount);
            group_tbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Ulog.e("===========点击组的选择框==========");
                    // Looked up again at click time, because rows may have shifted since the view
                    // was drawn.
                    final int[] positions = getPositionFromList(exitem);
                    List<Exitem> list = mChildren.get(positions[0]);
                    if (list.size() <= 0) {
                        Utoast.show(mContext, R.string.current_group_not_contain_lights);
                        updateChange();
                        return;
                    }
                    // Only checked top-level light rows count here; lights inside other groups are
                    // left out because that group is deselected when this one is checked.
                    List<Exitem> exitems = getAllGroup();
                    List<Exitem> checkedLights = new ArrayList<>();
                    for (Exitem row : exitems) {
                        if (row.isChecked() && !row.isGroup())
                            checkedLights.add(row);
                    }
                    // Checking the group: its lights plus the checked top-level lights may not
                    // exceed 4. For example, 3 lights plus 2 checked rows makes 5, which is
                    // rejected. Unchecking is always allowed.
                    if (!exitem.isChecked() && mChildren.get(positions[0]).size() + checkedLights.size() > Constants.MAX_CONNECTED_NUM) {
                        group_tbtn.setChecked(false);
                        Utoast.show(mContext, mContext.getString(R.string.lights_max_count, Constants.MAX_CONNECTED_NUM));
                        return;
                    }
                    // The new state is the reverse of the group's current flag.
                    boolean ischecked = !exitem.isChecked();
                    if (ischecked) {//如果当前点击不选中,不需要重置其他组
                        // Same exclusive selection as changeChildrenStatus: children of any
                        // checked group are unchecked, and only the tapped group is checked.
                        int groupCount = GroupDB.getCount(mContext);
                        for (int ii = 0; ii < groupCount; ii++) {
                            Exitem group = mGroups.get(ii);
                            if (group.isChecked()) {   //当前原有组是所选中的,需要先将其全部取消
                                List<Exitem> groupChildren = mChildren.get(ii);
                                for (Exitem child : groupChildren) {
                                    setCheckedToExitem(child, false);
                                }
                            }
                            if (ii == positions[0]) {//当前点击的组选中
                                setCheckedToExitem(mGroups.get(ii), true);    //选中该组
                            } else {
                                setCheckedToExitem(mGroups.get(ii), false);    //其他组取消选择
                            }
                        }
                    }
                    setCheckedToExitem(exitem, ischecked);
                    List<String> macs = new ArrayList<>();
                    List<Exitem> groupLights = mChildren.get(positions[0]);
                    for (Exitem child : groupLights) {
                        // Children are flagged without BLE sync and their macs collected, so
                        // checking adds them to the BLE list in one batch call.
                        setCheckedToExitem(child, ischecked, false);
                        macs.add(child.getMac());

                    }
                    if (ischecked) {
                        MainActivity.sTtcBle.doList_addMacsToList(macs, true);
                    } else {
                        // When unchecking, a second pass with BLE sync removes each child's mac
                        // from the list and marks it disconnected.
                        for (Exitem child : groupLights) {
                            setCheckedToExitem(child, false);
                        }
                    }
                    updateChange();
                }
            });

        } else {
            // Top-level light row; it is dimmed to 0.4 alpha when not connected.
            view = LayoutInflater.from(mContext).inflate(R.layout.item_lightgroup_child, null);
            tv = view.findViewById(R.id.item_child_tv_name);
            final ToggleButton child_tbtn = view.findViewById(R.id.item_child_tbtn);
            child_tbtn.setChecked(exitem.isChecked());
            if (exitem.isConnected()) {
                view.setAlpha(1.0f);
            } else {
                view.setAlpha(0.4f);

            }
        }


        tv.setText(exitem.getName());
        // Resource ids are used as tag keys: the first holds the row position, the second holds -1
        // for top-level rows and the child index in child views.
        view.setTag(R.id.tv_dialog_ok, position);
        view.setTag(R.id.tv_dialog_cancel, -1);

        // Both types checked sets the two-type flag; otherwise the single type present is stored,
        // with eight as the default when none is checked.
        boolean isChooseTwoTypeDevice = mDeviceTypeMap.containsValue(Constants.DEVICE_TYPE_EIGHT) && mDeviceTypeMap.containsValue(Constants.DEVICE_TYPE_TEN);
        SharePreferencesUtil.putIsTwoTypeDeviceChoose(mContext, isChooseTwoTypeDevice);
        if (!isChooseTwoTypeDevice) {
            //not two type device is choosed
            if (mDeviceTypeMap.containsValue(Constants.DEVICE_TYPE_EIGHT)) {
                SharePreferencesUtil.putConnectDeviceType(mContext, Constants.DEVICE_TYPE_EIGHT);
            } else if (mDeviceTypeMap.containsValue(Constants.DEVICE_TYPE_TEN)) {
                SharePreferencesUtil.putConnectDeviceType(mContext, Constants.DEVICE_TYPE_TEN);
            } else {
                SharePreferencesUtil.putConnectDeviceType(mContext, Constants.DEVICE_TYPE_EIGHT);
            }
            // The has-device flag is written only when the two types are not mixed; the child view
            // does not write it.
            SharePreferencesUtil.putHasDeviceChecked(mContext, !mDeviceTypeMap.isEmpty());
        }
        Ulog.e("=========刷新group=========  =======   isChooseTwoTypeDevice  --  " +
                isChooseTwoTypeDevice + "  === connectDeviceType -- " +
                SharePreferencesUtil.getConnectDeviceType(mContext) + "  ----  isHasDeviceChecked  -- " +
                SharePreferencesUtil.isHasDeviceChecked(mContext));
        return view;
    }

    /**
     * Builds a fresh child view on every call and stores the group and child positions under the
     * same tag keys used for rows.
     */
    private View generateChildView(final Exitem exitem, final int groupPosition, final int childPosition) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_lightgroup_group_child, null);
        TextView tv_child = view.findViewById(R.id.item_group_child_tv_name);
        tv_child.setText(exitem.getName());
        final ToggleButton child_tbtn = view.findViewById(R.id.item_group_child_tbtn);
        child_tbtn.setChecked(exitem.isChecked());

        view.setTag(R.id.tv_dialog_ok, groupPosition);
        view.setTag(R.id.tv_dialog_cancel, childPosition);

        if (exitem.isConnected()) {
            view.setAlpha(1.0f);
        } else {
            view.setAlpha(0.4f);

        }

        // Repeats the row view's type bookkeeping so drawing either kind of row keeps the stored
        // type current.
        boolean isChooseTwoTypeDevice = mDeviceTypeMap.containsValue(Constants.DEVICE_TYPE_EIGHT) && mDeviceTypeMap.containsValue(Constants.DEVICE_TYPE_TEN);
        SharePreferencesUtil.putIsTwoTypeDeviceChoose(mContext, isChooseTwoTypeDevice);
        if (!isChooseTwoTypeDevice) {
            //not two type device is choosed
            if (mDeviceTypeMap.containsValue(Constants.DEVICE_TYPE_EIGHT)) {
                SharePreferencesUtil.putConnectDeviceType(mContext, Constants.DEVICE_TYPE_EIGHT);
            } else if (mDeviceTypeMap.containsValue(Constants.DEVICE_TYPE_TEN)) {
                SharePreferencesUtil.putConnectDeviceType(mContext, Constants.DEVICE_TYPE_TEN);
            } else {
                SharePreferencesUtil.putConnectDeviceType(mContext, Constants.DEVICE_TYPE_EIGHT);
            }

        }
        Ulog.e("=========刷新child=========  =======   isChooseTwoTypeDevice  --  " +
                isChooseTwoTypeDevice + "  === connectDeviceType -- " +
                SharePreferencesUtil.getConnectDeviceType(mContext));
        return view;
    }


    /**
     * ExpandableListAdapter
     */
    @Override
    public int getGroupCount() {
        return mGroups.size();
    }


    @Override
    public int getChildrenCount(int groupPosition) {
        return mChildren.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mChildren.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which matches hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // A child id is its index within its group, so it is unique only within that group.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // convertView is ignored; every call builds a new row view.
        return generateGroupView(mGroups.get(groupPosition), groupPosition);
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Builds a new child view from the item at these positions; convertView is not reused.
        return generateChildView(mChildren.get(groupPosition).get(childPosition), groupPosition, childPosition);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void addChildren(int groupPosition, Exitem item) {
    }

}
