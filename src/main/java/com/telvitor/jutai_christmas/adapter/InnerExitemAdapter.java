/*
 * Backs an ExpandableListView of light groups and ungrouped lights with two parallel in-memory
 * lists loaded from GroupDB and LightDB, with stored groups first and ungrouped lights after them
 * as top-level rows. Adding, renaming, regrouping and deleting change the database and these lists
 * together, and some deletions also drop the light's mac from MainActivity.sTtcBle. Checking is
 * exclusive per group: selecting into one group clears other checked groups, and a group stays
 * checked only while all its children are. Most edits end in updateChange, which counts checked
 * lights, tells the optional OnMaxLightListener whether that count exceeds
 * Constants.MAX_CONNECTED_NUM, and redraws the list.
 */
package com.telvitor.jutai_christmas.adapter;

import android.content.Context;
import android.text.TextUtils;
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
import com.telvitor.jutai_christmas.entity.Exitem;
import com.telvitor.jutai_christmas.entity.Light;
import com.telvitor.jutai_christmas.ui.MainActivity;
import com.telvitor.jutai_christmas.util.Ulog;
import com.telvitor.jutai_christmas.util.Utoast;

import java.util.ArrayList;
import java.util.List;

public class InnerExitemAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    /**
     * Parallel lists: mChildren.get(i) holds the lights under row i of mGroups, and an ungrouped
     * light row has an empty list, so every insert or removal must touch both at the same index.
     */
    List<Exitem> mGroups;
    List<List<Exitem>> mChildren;

    /**
     * Stays null until setOnMaxLightListener is called, and updateChange skips the callbacks while
     * it is null.
     */
    private OnMaxLightListener mListener;

    /**
     * 添加节点项
     * @param item 添加Group
     */
    public void addGroup(Exitem item) {
        if (item.isGroup()) {//添加组项
            // Assumes the new group is already stored, so with three groups in GroupDB it goes to
            // index 2, after the older groups and before any ungrouped light rows.
            int groupIndex = GroupDB.getCount(mContext) - 1;//按数据库中组的数量确定插入位置
            mGroups.add(groupIndex, item);
            mChildren.add(groupIndex, new ArrayList<Exitem>());//添加一个组，就得同步添加一个子列表
        } else {//添加子项(不是默认的location,就添加)
            // Ungrouped lights named "location" are not listed; any other light is appended as a
            // top-level row with an empty child list, keeping the two lists the same size.
            if (!item.getName().equals("location")){
                item.setStatus(
                        MainActivity.sTtcBle.isConnected(item.getMac()) ? Exitem.STATUS_CONNECTED : Exitem.STATUS_DISCONNECTED
                );//看是否已连接，进行设置
                mGroups.add(item);
                mChildren.add(new ArrayList<Exitem>());//子项不存在，直接添加个空list到childList
            }
        }
        updateChange();
    }

    /**
     * 断开所有连接
     */
    public void setAllDisconnected(){
        // Group rows carry no connection state, so only light rows and children are reset; this
        // calls notifyDataSetChanged directly because checked counts are unchanged.
        for(Exitem group:mGroups){
            if (!group.isGroup()){
                group.setStatus(Exitem.STATUS_DISCONNECTED);
            }
        }
        for(List<Exitem> childs:mChildren){
            for(Exitem child :childs){
                child.setStatus(Exitem.STATUS_DISCONNECTED);
            }
        }
        notifyDataSetChanged();
    }
    /**
     * 调用addGroup(Exitem item)
     * @param items 将数据库得到的灯创建新增到列表中
     */
    public void addGroup(List<Exitem> items) {
        for (Exitem item : items) {
            addGroup(item);
        }
    }

    /**
     * 得到所有对应ExpandListView的孩子数据(Exitem)
     * @return 所有孩子列表
     */
    public List<List<Exitem>> getAllExitem() {
        // The live list is returned, so a caller's changes show in the adapter after its next
        // refresh.
        return mChildren;
    }

    /**
     * *得到所有组列表（包括组和灯))
     *
     * @return *组列表（包括组和灯)
     */
    public List<Exitem> getAllGroup() {
        return mGroups;
    }

    /**
     * 删除对应组及相关子项灯全部（根据enableDeleteAll）,删除对应组及相关子项
     *
     * @param exitem
     * @param enableDeleteAll
     */
    public void deleteGroup(Exitem exitem, boolean enableDeleteAll) {
        // A group's lights are either removed from the database and the BLE list, or moved to the
        // default group and shown again as ungrouped rows.
        if (exitem.isGroup()) {
            ArrayList<Light> lights = LightDB.queryByGroupId(mContext, exitem.getId());
            if (lights.size() > 0) {//组下有灯
                if (enableDeleteAll) {
                    LightDB.delete(mContext,lights);
                    for(Light light: lights){
                        MainActivity.sTtcBle.doList_removeMac(light.getMac());
                    }
                } else {
                    LightDB.updateGroupToDefault(mContext,lights);//修改GroupId为默认
                    List<Exitem> list = new ArrayList<>();
                    for(Light light : lights){
                        Exitem lightItem = getExitemByLightMac(light.getMac());
                        if(lightItem != null){
                            list.add(lightItem);//获取满足条件对应的light添加进临时列表
                        }
                    }
                    // The same Exitem objects are re-added as top-level rows before the group's
                    // child list is cleared below, so they remain in the adapter.
                    addGroup(list);
                }
            }
            GroupDB.delete(mContext,exitem);//删除对应组

        }
        LightDB.delete(mContext,exitem.getMac());
        // getPositionFromList finds the row by id; the child list is removed at that index before
        // the row itself is removed, keeping the lists parallel.
        int[] posArr = getPositionFromList(exitem);
        int groupIndex = posArr[0];
        mChildren.get(groupIndex).clear();
        mChildren.remove(groupIndex);
        mGroups.remove(exitem);
        updateChange();
        // After the removal, groupIndex addresses whichever row moved into the freed slot.
        if (!atLeastOneChildChecked(groupIndex)) {
            setCheckedToExitem(exitem, false);
        }
        updateChange();
    }

    /**
     * 删除所有子项 ,将数据库相关内容也删除
     * @param lights
     */
    public void deleteChild(List<Exitem> lights){
        for(Exitem light : lights){
            LightDB.delete(mContext,light.getMac());
            // Each item must still be listed, since an id that is not found gives {-1,-1} and a
            // list call with index -1 throws; unlike the single-item overload, the BLE list is not
            // changed here.
            int[] posArr = getPositionFromList(light.getId());
            // A child index of -1 means a top-level light row, which owns an entry in both lists;
            // otherwise only the child list loses the item.
            if (posArr[1] == -1) {
                mChildren.remove(posArr[0]);
                mGroups.remove(light);
            } else {
                mChildren.get(posArr[0]).remove(light);
            }
            updateChange();
        }
    }

    /**
     * 删除指定子项
     * @param exitem
     */
    public void deleteChild(Exitem exitem){
        LightDB.delete(mContext,exitem.getMac());
        MainActivity.sTtcBle.doList_removeMac(exitem.getMac());
        int[] posArr = getPositionFromList(exitem.getId());
        if (posArr[1] == -1) {
            mChildren.remove(posArr[0]);
            mGroups.remove(exitem);
        } else {
            mChildren.get(posArr[0]).remove(exitem);
        }
        updateChange();

    }

    /**
     * Toggling the first child twice leaves it as it was while running changeChildrenStatus's
     * group logic: other checked groups and their children are cleared, and this group ends
     * checked only if all its children are. Example: children A and B both checked, group
     * unchecked: the first call checks the group, unchecks A, then unchecks the group; the second
     * checks the group, rechecks A, and the group stays checked.
     */
    private void updateGroupStatus(int groupIndex) {
        List<Exitem> list = mChildren.get(groupIndex);
        if (list.size() > 0) {//组下有项
            changeChildrenStatus(groupIndex, 0, false);//切换两次，首个子项状态不变，只刷新组状态
            changeChildrenStatus(groupIndex, 0, false);
        } else {
            Exitem group = mGroups.get(groupIndex);
            setCheckedToExitem(group, false);
        }
    }

    /**
     * Groups are saved through GroupDB by the whole item, lights through LightDB by their mac.
     */
    public void updateName(final Exitem exitem, String name) {
        exitem.setName(name);
        if (exitem.isGroup()) {
            GroupDB.update(mContext,exitem);//组更新
        } else {
            LightDB.updateName(mContext,exitem.getMac(), name);//子项更新
        }
        updateChange();
    }

    //由子项触发操作，影响组项以及其他子列表状态
    public void changeChildrenStatus(int groupPosition, int childPosition) {
        changeChildrenStatus(groupPosition, childPosition, true);
    }

    //由子项触发操作，影响组项以及其他子列表状态
    public void changeChildrenStatus(int groupPosition, int childPosition, boolean enableNotify) {
        Exitem group = mGroups.get(groupPosition);
        if (!group.isChecked()) {//初始图片未状态（未选中）
            // Only the first getCount rows are groups, so ungrouped light rows are never changed
            // by this loop.
            int count = GroupDB.getCount(mContext);
            for (int i = 0; i < count; i++) {//遍历组
                Exitem g = mGroups.get(i);
                if (g.isChecked()) {//已经选中状态，将子项置未状态（未选中）
                    for (Exitem child : mChildren.get(i)) {
                        setCheckedToExitem(child, false, true);
                    }
                }
                if (i == groupPosition) {//遍历到当前组条目位置，将group置为选中
                    setCheckedToExitem(mGroups.get(i), true, true);
                } else {//不是当前组条目，将group置为未选中
                    setCheckedToExitem(mGroups.get(i), false, true);
                }
            }
        }
        Exitem light = mChildren.get(groupPosition).get(childPosition);//找到当前点击条目
        setCheckedToExitem(light, !light.isChecked(),enableNotify);//点击条目状态取反
        if (!allChildChecked(groupPosition)) {//子项列表中有未选中
            setCheckedToExitem(group,false,enableNotify);//父条目置位未选中
        }
        updateChange();
    }

    private void setCheckedToExitem(Exitem exitem, boolean isChecked){
        setCheckedToExitem(exitem,isChecked,true);
    }
    /**
     * 给指定组项或子项设置状态
     * @param exitem 条目
     * @param isChecked 是否触发
     * @param enableNotify 当前未使用
     */
    private void setCheckedToExitem(Exitem exitem, boolean isChecked,boolean enableNotify){
        // Rejects null before setChecked so a missing item fails here; the enableNotify flag has
        // no effect.
        if(exitem == null){
            throw new NullPointerException();
        }
        exitem.setChecked(isChecked);
    }

    /**
     * 设置对应点击子项状态
     * @param mac Mac地址

     */
    public void setCheckedToExitem(String mac,boolean isChecked){
        // Looks the light up by mac in both top-level rows and children.
        Exitem exitem = getExitemByLightMac(mac);
        if (exitem != null) {
            setCheckedToExitem(exitem, isChecked);
            int[] arr = getPositionFromList(exitem);
            int groupIndex = arr[0];
            // Only a child belongs to a group, so only then is the group's checked state
            // recomputed.
            if (arr[1] != -1) updateGroupStatus(groupIndex);
        }
    }

    //列表中至少有一项check
    private boolean atLeastOneChildChecked(int groupIndex) {
        // An index outside mChildren returns false instead of throwing.
        boolean result = false;
        Ulog.e("mChildren --size:" + mChildren.size());
        if (groupIndex < mChildren.size() && groupIndex >= 0) {
            for (Exitem child : mChildren.get(groupIndex)) {
                if (child.isChecked()) {
                    result = true;
                }
            }
        }
        return result;
    }

    //列表中至全部项check
    private boolean allChildChecked(int groupIndex) {
        // An empty child list returns true, and an index outside mChildren returns false.
        boolean result = false;
        Ulog.e("mChildren --size:" + mChildren.size());
        if (groupIndex < mChildren.size() && groupIndex >= 0) {
            for (Exitem child : mChildren.get(groupIndex)) {
                if (!child.isChecked()) {//没有check的不符合
                    return false;
                }
            }
            return true;
        }
        return result;
    }

    private void updateChange() {
        // Top-level light rows count when checked, and every checked child counts; group rows are
        // not counted. Example: two checked ungrouped lights plus three checked children give 5.
        int lightCount = 0;
        for (Exitem group : mGroups) {
            if (!group.isGroup()){
                if (group.isChecked()){
                    lightCount++;
                }
            }
        }
        for (List<Exitem> child : mChildren) {
            for (Exitem item : child) {
                if (item.isChecked()) {
                    lightCount++;
                }
            }
        }
        if(lightCount > Constants.MAX_CONNECTED_NUM){//最多4盏灯
            if(mListener != null ){
                mListener.setMoveGray();
            }
        }else{
            if(mListener != null ){
                mListener.setMoveNormal();
            }
        }

        notifyDataSetChanged();
    }

    public void changeGroupChildrenStatus(int groupPosition) {
        // A light row just flips its own checked flag; a group row with no children only shows a
        // toast, and a group with children is left to its toggle button's listener.
        Exitem exitem = mGroups.get(groupPosition);
        if (!exitem.isGroup()) {
            setCheckedToExitem(exitem, !exitem.isChecked());
            updateChange();
        } else if (mChildren.get(groupPosition).size() <= 0) {
            Utoast.show(mContext, R.string.current_group_not_contain_lights);
        }
    }

    public void updateLightGroupId(Light light, String newGroupId) {
        // Moves a light into newGroupId: it is taken out of its old group's children or off the
        // top level, saved with the new id, and added to the new group as a fresh Exitem built
        // from the Light.
        int indexOfOldGroup = -1;//未分组
        String oldGroupId = light.getGroupId();
        if (!TextUtils.isEmpty(oldGroupId)) {//原来有分组
            indexOfOldGroup = getPositionFromList(oldGroupId)[0];
            List<Exitem> childList = mChildren.get(indexOfOldGroup);
            for (Exitem item : childList) {
                if (item.getMac().equals(light.getMac())) {
                    // Stopping right after remove avoids the ConcurrentModificationException the
                    // for-each loop would throw on its next step.
                    childList.remove(item);
                    break;
                }
            }
        } else {
            removeFromGroups(light.getMac());
        }
        light.setGroupId(newGroupId);
        LightDB.updateGroupId(mContext, light);
        // newGroupId must match a listed row, since a miss yields index -1 and the get below
        // throws.
        int indexOfNewGroup = getPositionFromList(newGroupId)[0];
        //创建对应更改的组所对应的灯
        Exitem lightItem = Exitem.valueOf(light);
        // Any nonzero status means checked, and only status 1 marks it connected; the removed
        // Exitem's state is not carried over.
        boolean isChecked = light.getStatus() != 0;//状态为0时不选中
        if (light.getStatus() == 1) {
            lightItem.setStatus(Exitem.STATUS_CONNECTED);
        }
        setCheckedToExitem(lightItem, isChecked);
        mChildren.get(indexOfNewGroup).add(lightItem);
        // The old group is unchecked once none of its remaining children is checked.
        if (indexOfOldGroup != -1) {
            if (!atLeastOneChildChecked(indexOfOldGroup)) {
                Exitem exitem = mGroups.get(indexOfOldGroup);
                setCheckedToExitem(exitem, false);
            }
        }
        if (isChecked) {
            // A checked light may complete or conflict with the new group's selection, so that
            // group's state is recomputed.
            updateGroupStatus(indexOfNewGroup);
        }
        updateChange();
    }
    //从组列表中删除指定mac的项
    private void removeFromGroups(String mac) {
        // Removes only the first top-level row with this mac, and break ends the loop so the
        // modified list is not iterated again.
        for (Exitem item : mGroups) {
            if (item.getMac().equals(mac)) {
                // The child list is removed by the row's index before the row goes, so both lists
                // shift together.
                mChildren.remove(mGroups.indexOf(item));
                mGroups.remove(item);
                break;
            }
        }
    }

    public int[] getPositionFromList(Exitem exitem) {
        return getPositionFromList(exitem.getId());
    }

    /**
     * @param id MacId
     * @return 返回组和子项位置信息
     */
    public int[] getPositionFromList(String id) {
        // Returns {row, -1} for a top-level match and {row, child} for a child, searching rows
        // first; for example the second child of row 1 gives {1, 1}, and no match leaves {-1, -1}.
        int[] arr = {-1, -1};//第一个组的位置，第二个子项的位置
        for (int i = 0; i < mGroups.size(); i++) {
            if (mGroups.get(i).getId().equals(id)) {
                arr[0] = i;
                arr[1] = -1;
                return arr;
            }
        }
        for (int i = 0; i < mChildren.size(); i++) {
            for (int j = 0; j < mChildren.get(i).size(); j++) {
                if (mChildren.get(i).get(j).getId().equals(id)) {
                    arr[0] = i;
                    arr[1] = j;
                    return arr;
                }
            }
        }
        return arr;
    }

    public Exitem getExitemByLightMac(String mac) {
        // Searches the same order as getPositionFromList and returns null when no row or child has
        // this mac.
        for (int i = 0; i < mGroups.size(); i++) {
            Exitem exitem = mGroups.get(i);
            if (exitem.getMac().equals(mac)) {
                return exitem;
            }
        }
        for (int i = 0; i < mChildren.size(); i++) {
            for (int j = 0; j < mChildren.get(i).size(); j++) {
                Exitem exitem = mChildren.get(i).get(j);
                if (exitem.getMac().equals(mac)) {
                    return exitem;
                }
            }
        }
        return null;
    }

    /*
    *从数据库加载组与灯数据
    * */
    private void initDatasWithDB() {
        // Stored groups fill the first rows, each paired with its lights, which keep the states
        // Exitem.valueOf gives them.
        mGroups = GroupDB.queryAll(mContext);//存储对应组下的项
        mChildren = new ArrayList<>();//存储组与项对应关系
        for (int i = 0; i < mGroups.size(); i++) {
            ArrayList<Light> lights = LightDB.queryByGroup(mContext, mGroups.get(i));//按照Group遍历查找Light存入lights
            mChildren.add(Exitem.valueOf(lights));//按Group存储，D定义将查找得到信息存入子项中
        }
        // Ungrouped lights go through addGroup, so each gets its connection status from sTtcBle
        // and is appended after the groups.
        ArrayList<Light> lights = LightDB.queryByNoGroup(mContext);//得到不分组灯,创建Group，添加到子项
        for (int i = 0; i < lights.size(); i++) {
            addGroup(Exitem.valueOf(lights.get(i)));
        }
        updateChange();
    }

    /**
     * 获取组视图
     *
     * @param groupPosition
     * @return
     */
    private View generateGroupView(Exitem exitem,final int groupPosition) {
        TextView tvName = null;
        View rootView = null;
        // A new view is inflated on every call and convertView is ignored, so every redraw
        // reflects the current Exitem state.
        if (exitem.isGroup()) {
            rootView = LayoutInflater.from(mContext).inflate(R.layout.item_lightgroup_group, null);
            tvName = rootView.findViewById(R.id.item_group_tv_name);
            final ToggleButton tBtn = rootView.findViewById(R.id.item_group_tbtn);
            tBtn.setChecked(exitem.isChecked());

            tBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row index is looked up when clicked rather than taken from
                    // groupPosition, because rows may have moved since the view was built.
                    int[] arr = getPositionFromList(exitem);
                    int groupIndex = arr[0];
                    boolean isChecked = !exitem.isChecked();

                    // Turning a group on first clears every other stored group and its children,
                    // so only one group is selected at a time.
                    if (isChecked) {

                        int count = GroupDB.getCount(mContext);
                        for (int i = 0; i < count; i++) {
                            Exitem g = mGroups.get(i);
                            if (g.isChecked()) {//已经选中状态，将子项置未状态（未选中）
                                for (Exitem child : mChildren.get(i)) {
                                    setCheckedToExitem(child, false);
                                }
                            }
                            if (i == groupIndex) {
                                setCheckedToExitem(mGroups.get(i), true);
                            } else {//不是当前组条目
                                setCheckedToExitem(mGroups.get(i), false);
                            }
                        }
                    }
                    setCheckedToExitem(exitem,isChecked);//改变当前组项目状态




                    List<String> list = new ArrayList<String>();
                    
                    // All children follow the group's new checked value.
                    for (Exitem child : mChildren.get(groupIndex)) {//改变当前组下的灯的状态
                        setCheckedToExitem(child, isChecked,false);
                        list.add(child.getMac());
                        
                    }
                    if (!isChecked) {//改变当前组下的灯的状态
                        for (Exitem child : mChildren.get(groupIndex)) {
                            setCheckedToExitem(child, isChecked);
                        }
                    }
                    updateChange();
                }
            });
        } else {//为子项创建内容
            rootView = LayoutInflater.from(mContext).inflate(R.layout.item_lightgroup_child, null);
            tvName = rootView.findViewById(R.id.item_child_tv_name);
            final ToggleButton tBtn = rootView.findViewById(R.id.item_child_tbtn);
            tBtn.setChecked(exitem.isChecked());
            // Disconnected lights are drawn at 0.4 alpha, connected ones fully opaque.
            rootView.setAlpha(exitem.isConnected()?1.0f:0.4f);

        }
        tvName.setText(exitem.getName());
        // The row keeps its group position under one tag key and -1 under the other, so a
        // top-level row can be told apart from a child.
        rootView.setTag(R.id.tv_dialog_ok, groupPosition);
        rootView.setTag(R.id.tv_dialog_cancel, -1);//不为子项设置孩子位置
        return rootView;
    }

    /**
     * 为组创建子view
     *
     * @param childPosition
     * @return
     */
    private View generateChildView(Exitem exitem, int groupPosition, int childPosition) {
        // A child row stores both positions as tags and is dimmed like a light row when
        // disconnected.
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.item_lightgroup_group_child, null);
        TextView tvName = rootView.findViewById(R.id.item_group_child_tv_name);
        tvName.setText(exitem.getName());
        ToggleButton tBtn = rootView.findViewById(R.id.item_group_child_tbtn);
        tBtn.setChecked(exitem.isChecked());
        rootView.setTag(R.id.tv_dialog_ok, groupPosition);
        rootView.setTag(R.id.tv_dialog_cancel, childPosition);
        rootView.setAlpha(exitem.isConnected()?1.0f:0.4f);

        return rootView;
    }

    /**
     * The lists are loaded here, before any listener can be set, so the initial updateChange calls
     * skip the callbacks.
     */
    public InnerExitemAdapter(ExpandableListView expandableListView) {
        mContext = expandableListView.getContext();
        initDatasWithDB();
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Ungrouped light rows have empty lists, so they show no children.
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
        // Ids are just positions and change when rows move, which matches hasStableIds returning
        // false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Exitem group = mGroups.get(groupPosition);
        return generateGroupView(group, groupPosition);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Exitem child = mChildren.get(groupPosition).get(childPosition);
        return generateChildView(child, groupPosition, childPosition);

    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void addChildren(int groupPosition, Exitem child) {

    }

    public void setOnMaxLightListener(OnMaxLightListener listener) {
        mListener = listener;
    }

    /**
     * updateChange calls setMoveGray when the checked light count exceeds
     * Constants.MAX_CONNECTED_NUM and setMoveNormal otherwise, on every such refresh.
     */
    public interface OnMaxLightListener {
        void setMoveGray();
        void setMoveNormal();
    }
}
