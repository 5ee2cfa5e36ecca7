/*
 * Backs an ExpandableListView of light groups and ungrouped lights with two parallel lists:
 * mGroups holds the top-level rows, and mChildren holds, at the same index, that row's child
 * lights (an empty list for an ungrouped light). The constructor loads both lists from GroupDB and
 * LightDB. Edits write to the database, then patch both lists in step and call
 * notifyDataSetChanged. Every check change goes through setCheckedToExitem, which mirrors it into
 * the MAC list of MainActivity.sTtcBle and undoes it when that list grows past
 * Constants.MAX_CONNECTED_NUM. Turning a group on first unchecks the other database groups and
 * their children.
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

public class ExitemAdapter2 extends BaseExpandableListAdapter {

	private Context mContext;
	private ExpandableListView mExLv;

	/**
	 * Both lists must keep the same size and matching indices, so every insert or removal touches
	 * both. Database groups fill the first GroupDB.getCount entries and ungrouped lights follow
	 * them, and several loops depend on that order.
	 */
	List<Exitem> mGroups;
	List<List<Exitem>> mChildren;

	// 添加设备组
	public void addGroup(Exitem item) {
		if (item.isGroup()) {
			// 保证默认组在后面
			int index = GroupDB.getCount(mContext) - 1;
			mGroups.add(index, item);
			mChildren.add(index, new ArrayList<Exitem>());
		} else {
			// A single light becomes a top-level row at the end, with an empty child list so both
			// lists stay aligned.
			mGroups.add(item);
			mChildren.add(new ArrayList<Exitem>());
		}
		updateChange();
	}

	// 添加设备组
	public void addGroup(List<Exitem> items) {
		for (Exitem group : items) {
			addGroup(group);
		}
	}

	// 删除组信息---同时删除组里面的children
	public void deleteGroup(Exitem group, boolean deleteLights) {
		if (group.isGroup()) {
			// When the lights are kept, they are moved to the default group in the database and
			// re-added as rows through the list overload of addGroup.
			ArrayList<Light> children = LightDB.queryByGroupId(mContext, group.getId());
			if (children.size() > 0) {
				if (deleteLights) {
					LightDB.delete(mContext, children);
				} else {
					LightDB.updateGroupToDefault(mContext, children);

					addGroup(Exitem.valueOf(children));
				}
			}

			GroupDB.delete(mContext, group);
		} else {
			LightDB.delete(mContext, group.getMac());
		}

		// The position is looked up only now, because addGroup above may have shifted rows.
		int groupPosition = getPositionFromList(group)[0];

		// Unchecking the group row also removes any MAC it has from the connection list.
		if (!atLeastOneChildChecked(groupPosition)) {
			// 组自己也要关闭
			setCheckedToExitem(group, false);
		}
		// The child list is removed at the group's index so that mChildren stays aligned with
		// mGroups.
		mChildren.get(groupPosition).clear();
		mChildren.remove(groupPosition);
		mGroups.remove(group);

		updateChange();
	}

	// 删除选中的孩子
	public void deleteChild(Exitem child) {
		// 删除设备信息，2.0和3.0已连接信息
		LightDB.delete(mContext, child.getMac());

		// A second index of -1 means the item is a top-level ungrouped light, so its row and its
		// empty child list are both dropped; otherwise it is removed from its group's children.
		int[] positions = getPositionFromList(child.getId());
		if (positions[1] == -1) {
			mChildren.remove(positions[0]);
			mGroups.remove(child);
		} else {
			mChildren.get(positions[0]).remove(child);
			// If no checked child remains, the removed light is turned off and the group's flag is
			// recomputed.
			if (!atLeastOneChildChecked(positions[0])) {
				// UI
				setCheckedToExitem(child, false);
				updateGroupStatus(positions[0]);
			}
		}
		updateChange();
	}

	private void updateGroupStatus(int groupPosition) {
		// Calling changeChildrenStatus twice flips the first child and then flips it back. Its
		// state ends unchanged, but the single-open-group rule and the group's checked flag are
		// re-applied. This needs at least one checked child; otherwise the group is just unchecked.
		if (mChildren.get(groupPosition).size() > 0 && atLeastOneChildChecked(groupPosition)) {// 全部是真值需要刷新
			changeChildrenStatus(groupPosition, 0);
			changeChildrenStatus(groupPosition, 0);
		} else {
			setCheckedToExitem(mGroups.get(groupPosition), false);
		}
	}

	public void updateName(Exitem listItem, String name) {
		// The name is set on the object first, so GroupDB.update stores the new name; lights are
		// updated by MAC instead.
		listItem.setName(name);
		if (listItem.isGroup()) {
			GroupDB.update(mContext, listItem);
		} else {
			LightDB.updateName(mContext, listItem.getMac(), name);
		}
		updateChange();
	}

	// 上层调用
	public void changeChildrenStatus(int position, int childPosition) {
		Exitem group = mGroups.get(position);
		if (!group.isChecked()) {// 点击的是未打开的
			// The loop bound comes from the database count, which relies on database groups
			// occupying the first indices.
			int count = GroupDB.getCount(mContext);
			for (int i = 0; i < count; i++) {
				Exitem g = mGroups.get(i);
				if (g.isChecked()) {// 已经打开了
					List<Exitem> children = mChildren.get(i);
					for (Exitem child : children) {
						setCheckedToExitem(child, false);
					}
				}
				if (i == position)// 如果是点击的再打开
				{
					setCheckedToExitem(mGroups.get(i), true);
				} else {
					setCheckedToExitem(mGroups.get(i), false);
				}
			}
		}

		Exitem child = mChildren.get(position).get(childPosition);
		setCheckedToExitem(child, !child.isChecked());

		// If this toggle left the group with no checked child, the group row is switched off.
		if (!atLeastOneChildChecked(position)) {
			setCheckedToExitem(group, false);
		}
		updateChange();
	}

	/**
	 * Sets the flag, then adds the item's MAC to the BLE list when checking or removes it when
	 * unchecking; items with an empty MAC only change the flag. After that the list size is
	 * checked against the cap.
	 */
	private void setCheckedToExitem(Exitem item, boolean value) {
		if (item == null) {
			throw new NullPointerException();
		}
		item.setChecked(value);

		Ulog.i("item----name:" + item.getName() + " value:" + value);

		/**
		 * 在这里处理连接问题
		 * 
		 */
		if (value) {
			if (MainActivity.sTtcBle != null && !TextUtils.isEmpty(item.getMac())) {
				MainActivity.sTtcBle.doList_addMacToList(item.getMac(), true, true);
				// 方便log看的
				Ulog.e("connect---------:" + item.getMac());
			}
		} else {
			if (MainActivity.sTtcBle != null && !TextUtils.isEmpty(item.getMac())) {
				MainActivity.sTtcBle.doList_removeMac(item.getMac());
				Ulog.e("disconnect---------:" + item.getMac());
			}
		}

		// 判断已连接几个
		if (MainActivity.sTtcBle != null) {
			int count = MainActivity.sTtcBle.doList_getAllMacsCount();
			List<String> macsBefore = MainActivity.sTtcBle.doList_getAllMacs();
			for (String mac : macsBefore) {
				Ulog.e("before-->running---------:" + mac);
			}

			// For example, if the list already holds MAX_CONNECTED_NUM MACs, adding one more
			// pushes the count over, so the item is unchecked again and its MAC removed.
			if (count > Constants.MAX_CONNECTED_NUM) {
				Utoast.show(mContext, "最多可连接4个设备");

				item.setChecked(false);

				if (MainActivity.sTtcBle != null) {
					MainActivity.sTtcBle.doList_removeMac(item.getMac());
				}

			} else {
				List<String> macsAfter = MainActivity.sTtcBle.doList_getAllMacs();
				for (String mac : macsAfter) {
					Ulog.e("after-->running---------:" + mac);
				}
			}
		}
	}

	/**
	 * Looks up a row by MAC. If it is a child, the group is re-derived, and that path refreshes
	 * the view; the top-level path does not call notifyDataSetChanged here.
	 */
	public void setCheckedToExitem(String mac, boolean value) {
		Exitem item = getExitemByLightMac(mac);
		if (item != null) {
			setCheckedToExitem(item, value);
			int[] positions = getPositionFromList(item);
			if (positions[1] != -1) updateGroupStatus(positions[0]);
		}
	}

	/**
	 * 判断是否存在组员开启
	 * 
	 * 
	 * @param position
	 *            孩子属于那一个组
	 * @return true 存在，false不存在
	 */
	private boolean atLeastOneChildChecked(int position) {
		// Scans every child. An empty group yields false.
		boolean status = false;
		List<Exitem> children = mChildren.get(position);
		for (Exitem child : children) {
			if (child.isChecked()) {
				status = true;
			}
		}
		return status;
	}

	private void updateChange() {
		notifyDataSetChanged();
	}

	/**
	 * 改变组成员的状态---设备直接切换，空组给出提示
	 * 
	 * 
	 * @param pos
	 *            列表的下标
	 */
	public void changeGroupChildrenStatus(int pos) {
		// A top-level light is toggled directly. A group row changes nothing here and only warns
		// when it has no lights.
		Exitem item = mGroups.get(pos);
		if (!item.isGroup()) {
			// /设备
			setCheckedToExitem(item, !item.isChecked());
			updateChange();
		} else {
			List<Exitem> group = mChildren.get(pos);
			if (group.size() <= 0) {
				Utoast.show(mContext, "当前组无设备");
			}
		}
	}

	/**
	 * 修改那个设备的组
	 * 
	 * 
	 * @param item
	 * @param newGroupId
	 */
	public void updateLightGroupId(Light item, String newGroupId) {
		// Moves a light to another group. It is removed from its old group's children by MAC, or
		// from the top-level rows when it had no group id. The database is then updated, and a new
		// row is built from the Light and added to the new group's children.
		String oldGroupId = item.getGroupId();
		int oldPos = -1;
		if (!TextUtils.isEmpty(oldGroupId)) {// 原存在组
			// The old group must be present in mGroups, or its position is -1 and the list access
			// throws.
			oldPos = getPositionFromList(oldGroupId)[0];
			List<Exitem> children = mChildren.get(oldPos);
			for (Exitem exitem : children) {
				if (exitem.getMac().equals(item.getMac())) {
					mChildren.get(oldPos).remove(exitem);

					break;
				}
			}
		} else {// 原先没有分组
			removeFromGroups(item.getMac());
		}

		// 修改信息，并在原先的组删除信息
		item.setGroupId(newGroupId);
		LightDB.updateGroupId(mContext, item);

		int newPos = getPositionFromList(newGroupId)[0];
		Exitem newItem = Exitem.valueOf(item);

		// Any nonzero status checks the new row, which also re-adds its MAC to the connection
		// list, but only status 1 marks it connected.
		boolean checked = item.getStatus() != 0;

		setCheckedToExitem(newItem, checked);
		if (item.getStatus() == 1) {
			newItem.setStatus(Exitem.STATUS_CONNECTED);
		}

		mChildren.get(newPos).add(newItem);

		// The old group is switched off if it lost its last checked child.
		if (oldPos != -1) {
			if (!atLeastOneChildChecked(oldPos)) {
				setCheckedToExitem(mGroups.get(oldPos), false);
			}
		}
		// The new group is re-evaluated only when the moved light is on.
		if (checked) {
			updateGroupStatus(newPos);
		}
		updateChange();
	}

	// 移除未分组的
	private void removeFromGroups(String mac) {
		for (Exitem exitem : mGroups) {
			if (exitem.getMac().equals(mac)) {
				// The index is taken before the group row is removed, so both lists lose the same
				// slot. The break ends the loop before the changed list is iterated again.
				mChildren.remove(mGroups.indexOf(exitem));
				mGroups.remove(exitem);
				break;
			}
		}
	}

	/**
	 * 根据ID，获取id的位置信息
	 * 
	 * 
	 * @param item
	 *            Exitem
	 * @return 返回 0003表示第0分组，第三个孩子。[0]表示第几个分组，[1]表示第几个孩子
	 */
	public int[] getPositionFromList(Exitem item) {
		return getPositionFromList(item.getId());
	}

	/**
	 * 根据ID，获取id的位置信息
	 * 
	 * 
	 * @param id
	 *            id
	 * @return 返回 0003表示第0分组，第三个孩子。[0]表示第几个分组，[1]表示第几个孩子
	 */
	public int[] getPositionFromList(String id) {

		// Top-level rows are searched first and return {row, -1}, then children return {group,
		// child}. For example, the second child of group 3 gives {3, 1}; an id that is not found
		// gives {-1, -1}.
		int[] result = { -1, -1 };
		for (int i = 0; i < mGroups.size(); i++) {
			Exitem group = mGroups.get(i);
			if (group.getId().equals(id)) {
				result[0] = i;
				result[1] = -1;
				return result;
			}
		}

		for (int i = 0; i < mChildren.size(); i++) {
			for (int j = 0; j < mChildren.get(i).size(); j++) {
				if (mChildren.get(i).get(j).getId().equals(id)) {
					result[0] = i;
					result[1] = j;
					return result;
				}
			}
		}

		return result;
	}

	/**
	 * Top-level rows are searched before children and the first MAC match wins; null means no
	 * match. Every row's getMac must be non-null for equals to be called on it.
	 */
	public Exitem getExitemByLightMac(String mac)
	{
		//组
		for (int i = 0; i < mGroups.size(); i++) {
			Exitem g = mGroups.get(i);
			if (g.getMac().equals(mac)) {
				return g;
			}
		}

		//孩子
		for (int i = 0; i < mChildren.size(); i++) {
			for (int j = 0; j < mChildren.get(i).size(); j++) {
				Exitem g = mChildren.get(i).get(j);
				if (g.getMac().equals(mac)) {
					return g;
				}
			}
		}
		return null;
	}
	
	public ExitemAdapter2(ExpandableListView exlv) {
		// The context is taken from the list view, and the data is loaded right away, so the
		// adapter is filled before it is attached.
		mContext = exlv.getContext();
		mExLv = exlv;

		initDatasWithDB();
	}

	private void initDatasWithDB() {
		mGroups = GroupDB.queryAll(mContext);
		mChildren = new ArrayList<List<Exitem>>();
		// One child list is built per database group, in the same order, keeping indices aligned.
		for (int i = 0; i < mGroups.size(); i++) {
			ArrayList<Light> list = LightDB.queryByGroup(mContext, mGroups.get(i));
			mChildren.add(Exitem.valueOf(list));
		}

		ArrayList<Light> noGroupList = LightDB.queryByNoGroup(mContext);
		for (int i = 0; i < noGroupList.size(); i++) {
			// Ungrouped lights are non-group items, so addGroup appends them after all groups.
			addGroup(Exitem.valueOf(noGroupList.get(i)));
		}
		updateChange();
	}
	
	private void initViewWithBleData()
	{
		MainActivity.sTtcBle.doList_getAllMacs();
		MainActivity.sTtcBle.doList_getNoConnectedMacs();
	}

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

	/**
	 * Ids are just positions and hasStableIds is false, so rows keep no identity across changes.
	 */
	@Override
	public long getGroupId(int groupPosition) {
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
		Exitem item = mGroups.get(groupPosition);
		// convertView is ignored, and a new view is inflated on every call.
		return generateGroupView(item, groupPosition);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		List<Exitem> items = mChildren.get(groupPosition);
		Exitem exitem = items.get(childPosition);
		return generateChildView(exitem, groupPosition, childPosition);

	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	// 生成分组View
	private View generateGroupView(final Exitem item, final int position) {
		View convertView;
		TextView nameView;
		if (item.isGroup()) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_lightgroup_group, null);
			nameView = convertView.findViewById(R.id.item_group_tv_name);

			// Only database groups get a click listener on their toggle. The toggle of a top-level
			// light is only set from its state.
			final ToggleButton tbtn = convertView.findViewById(R.id.item_group_tbtn);
			tbtn.setChecked(item.isChecked());
			tbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int[] positions = getPositionFromList(item);

					// For an empty group, the refresh redraws the toggle from the unchanged flag,
					// undoing the visual flip.
					if (mChildren.get(positions[0]).size() <= 0) {
						Utoast.show(mContext, "当前组无设备");
						updateChange();
						return;
					}

					boolean status = !item.isChecked();

					// Turning a group on uses the same walk as changeChildrenStatus to switch off
					// the other groups. Then the group and each of its children are set; the
					// connection cap may leave some children unchecked.
					if (status) {
						// 额外处理,如果此时已经有一组控制，那么就需要先关闭那一组
						int groupCount = GroupDB.getCount(mContext);
						for (int i = 0; i < groupCount; i++) {
							Exitem g = mGroups.get(i);
							if (g.isChecked()) {// 已经打开了
								List<Exitem> children = mChildren.get(i);
								for (Exitem child : children) {
									setCheckedToExitem(child, false);
								}
							}
							if (i == positions[0])// 如果是点击的再打开
							{
								setCheckedToExitem(mGroups.get(i), true);
							} else {
								setCheckedToExitem(mGroups.get(i), false);
							}
						}
					}

					// 改变状态
					setCheckedToExitem(item, status);
					List<Exitem> children = mChildren.get(positions[0]);
					for (Exitem exitem : children) {
						setCheckedToExitem(exitem, status);
					}

					updateChange();
				}
			});

		}
		else
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_lightgroup_child, null);
			nameView = convertView.findViewById(R.id.item_child_tv_name);
			ToggleButton tbtn = convertView.findViewById(R.id.item_child_tbtn);
			tbtn.setChecked(item.isChecked());
			// Top-level lights are dimmed when not connected, while group children are dimmed when
			// unchecked.
			convertView.setAlpha(item.isConnected() ? 1f : 0.4f);
		}
		
		nameView.setText(item.getName());
		// The tags store the row position, and -1 as the child slot marks a top-level row;
		// generateChildView stores the real child index there.
		convertView.setTag(R.id.tv_dialog_ok, position);
		convertView.setTag(R.id.tv_dialog_cancel, -1);
		return convertView;
	}

	private View generateChildView(Exitem item, int parentPosition, int position) {
		View convertView = LayoutInflater.from(mContext).inflate(R.layout.item_lightgroup_group_child, null);
		TextView nameView = convertView.findViewById(R.id.item_group_child_tv_name);
		nameView.setText(item.getName());

		ToggleButton tbtn = convertView.findViewById(R.id.item_group_child_tbtn);
		tbtn.setChecked(item.isChecked());

		convertView.setTag(R.id.tv_dialog_ok, parentPosition);
		convertView.setTag(R.id.tv_dialog_cancel, position);
		convertView.setAlpha(item.isChecked() ? 1f : 0.4f);

		return convertView;
	}

	public void addChildren(int groupPosition, Exitem childItem) {

	}
}
