/*
 * Shows lights and light groups in an expandable list backed by ExitemAdapter, with a master slide
 * switch mirrored from MainActivity's on-state. A TtcReceiver registered in onCreate and
 * unregistered in onDestroy updates row statuses on connect, disconnect, cancel and Bluetooth-off
 * broadcasts. Long-pressing a row opens a bottom menu for renaming, deleting, changing the
 * password or regrouping. Each menu's single listener also handles the OK buttons of the
 * sub-dialogs it opens. Returning from group management with a refresh flag rebuilds the adapter
 * and reapplies connected state from the BLE link's connected devices.
 */
package com.telvitor.jutai_christmas.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.adapter.ExitemAdapter;
import com.telvitor.jutai_christmas.constans.Actions;
import com.telvitor.jutai_christmas.constans.Msg;
import com.telvitor.jutai_christmas.db.LightDB;
import com.telvitor.jutai_christmas.dialog.ChooseGroupDialog;
import com.telvitor.jutai_christmas.dialog.ConfirmDialog;
import com.telvitor.jutai_christmas.dialog.UpdateNameDialog;
import com.telvitor.jutai_christmas.entity.Exitem;
import com.telvitor.jutai_christmas.entity.Light;
import com.telvitor.jutai_christmas.ttc.TtcDialog;
import com.telvitor.jutai_christmas.ttc.TtcReceiver;
import com.telvitor.jutai_christmas.ui.GroupManagementActivity;
import com.telvitor.jutai_christmas.ui.MainActivity;
import com.telvitor.jutai_christmas.ui.ScanActivity;
import com.telvitor.jutai_christmas.util.ScreenUtil;
import com.telvitor.jutai_christmas.util.Ulog;
import com.telvitor.jutai_christmas.util.Utoast;
import com.telvitor.jutai_christmas.util.ViewUtil;
import com.telvitor.jutai_christmas.widget.SlideButton;

import java.util.List;
import java.util.Map;

public class LightGroupFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Request code that onActivityResult matches to recognise the group management screen's
	 * result.
	 */
	private static final int REQUEST_GROUP = 1;
	private TtcReceiver mTtcReceiver;
	private ExpandableListView mExListView;
	private ExitemAdapter mExitemAdapter;
	private SlideButton mStnLightgroup;
	/**
	 * The host activity, captured in onCreate, serves as the context for dialogs, toasts and
	 * database calls.
	 */
	private Activity mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		
		// The receiver is registered once per fragment instance, not once per view. The matching
		// unregist is in onDestroy.
		registReceiver();
	}

	@Override
	public void onStart() {
		// Resyncs the switch from MainActivity every time the fragment starts. onHiddenChanged
		// covers show/hide switches, which do not restart the fragment.
		doEnter();
		super.onStart();
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
			doEnter();
		}
		super.onHiddenChanged(hidden);
	}

	private void doEnter() {
		boolean isOn = MainActivity.isOn();
		mStnLightgroup.resetCheckStatusWithoutListener(isOn);
	}

	private void registReceiver() {
		mTtcReceiver = new TtcReceiver(mContext, new TtcReceiver.TtcReceiverListener() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Ulog.e("onReceive");
				// Dispatches on the action string. The filter from makeFilter limits which actions
				// arrive, and any action without a case is ignored.
				switch(intent.getAction()){
				case Actions.ACTION_UPDATE_LIGHT_AND_GROUP:
					Ulog.e("ACTION_UPDATE_LIGHT_AND_GROUP");
					mExitemAdapter.notifyDataSetChanged();
					break;
				case Actions.ACTION_CONNECTED:
					Ulog.e("ACTION_CONNECTED");
					// The extra carries the light's MAC. Only a row found by that MAC is marked
					// connected and redrawn, and an unknown MAC is ignored.
					String mac_connected = intent.getStringExtra(Actions.EXTRA_CONNECTED);
					Exitem exitem = mExitemAdapter.getExitemByLightMac(mac_connected );
					if(exitem !=null){
						exitem.setStatus(Exitem.STATUS_CONNECTED);
						mExitemAdapter.notifyDataSetChanged();
					}
					break;
				case Actions.ACTION_DISCONNECTED:
					Ulog.e("ACTION_DISCONNECTED");
					String mac_disconnected = intent.getStringExtra(Actions.EXTRA_DISCONNECTED);
					// A null lookup skips the update, so disconnects for lights not in the list
					// are ignored.
					if(mExitemAdapter.getExitemByLightMac(mac_disconnected) !=null){
						mExitemAdapter.getExitemByLightMac(mac_disconnected).setStatus(Exitem.STATUS_DISCONNECTED);
						mExitemAdapter.notifyDataSetChanged();
					}
					break;
				case Actions.ACTION_CANCELED:
					Ulog.e("ACTION_CANCELED");
					String mac_canceled = intent.getStringExtra(Actions.EXTRA_CANCELED);
					// Unchecks the row for the canceled MAC, then redraws the list.
					mExitemAdapter.setCheckedToExitem(mac_canceled,false);
					mExitemAdapter.notifyDataSetChanged();
					break;
				case Actions.BLUETOOTH_OFF://蓝牙关闭后,所有灯变为未连接
					mExitemAdapter.setAllDisconnected();
					break;
				}
			}

			@Override
			public IntentFilter makeFilter() {
				IntentFilter filter = new IntentFilter();
				filter.addAction(Actions.ACTION_UPDATE_LIGHT_AND_GROUP);
				filter.addAction(Actions.ACTION_CONNECTED);
				filter.addAction(Actions.ACTION_DISCONNECTED);
				filter.addAction(Actions.ACTION_CANCELED);
				filter.addAction(Actions.BLUETOOTH_OFF);
				return filter;
			}
		});
		// From here on, broadcasts matching makeFilter reach onReceive until unregist in
		// onDestroy.
		mTtcReceiver.regist();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated against the container without attaching, so the root's layout params are
		// resolved for that parent.
		View view = inflater.inflate(R.layout.fragment_lightgroup, container, false);
		initView(view);
		return view;
	}

	@Override
	public void onDestroy() {
		mTtcReceiver.unregist();
		super.onDestroy();
	}

	private void initView(View view) {
		mStnLightgroup = view.findViewById(R.id.lightgroup_sbtn);
		mStnLightgroup.setOnCheckedChangeListener(new SlideButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChange(SlideButton view, boolean isChecked, boolean receiveListener) {
				// A toggle by the user is written to MainActivity, and doEnter reads it back the
				// next time the fragment is shown.
				MainActivity.setOn(isChecked);
			}
		});
		mExListView = view.findViewById(R.id.lightgroup_exlv);
		// The second argument is the device-type map. It is null on first creation, and
		// onActivityResult may pass a real map when it rebuilds the adapter.
		mExListView.setAdapter(mExitemAdapter = new ExitemAdapter(mExListView, null));
		initExListView();
		
		TextView tvAddLightGroup = view.findViewById(R.id.lightgroup_addlightgroup);
		ViewUtil.clickEffectWithBgByAlpha(this,tvAddLightGroup);
		ViewUtil.clickEffectByAlpha(this,view.findViewById(R.id.lightgroup_scan));
		// Both labels are registered with the base class for re-texting on a locale change.
		// Because the map holds TextViews, the scan view must be a TextView.
		mLocaleViews.put(R.string.btn_lightgroup,tvAddLightGroup);
		mLocaleViews.put(R.string.screen_scan, view.findViewById(R.id.lightgroup_scan));
	}

	private void initExListView() {
		// Null removes the default expand/collapse arrow.
		mExListView.setGroupIndicator(null);
		mExListView.setChildDivider(new ColorDrawable(getResources().getColor(R.color.main_sep)));
		mExListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				Ulog.e("onGroupClick----" + groupPosition);

				// Returning false lets the list still expand or collapse the group after the
				// adapter has changed the group's children's status.
				mExitemAdapter.changeGroupChildrenStatus(groupPosition);
				return false;
			}
		});
		mExListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				Ulog.e("onChildClick----" + groupPosition + "   --" + childPosition);

				// The child's status is toggled in the adapter, and returning false keeps the
				// default child click handling.
				mExitemAdapter.changeChildrenStatus(groupPosition,childPosition);
				return false;
			}
		});
		mExListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Row views carry their group and child positions as tags
				int groupPosition = (int) view.getTag(R.id.tv_dialog_ok);
				int childPosition = (int) view.getTag(R.id.tv_dialog_cancel);
				Ulog.e("onItemLongClick-->position----" + position);
				Ulog.e("onItemLongClick----" + groupPosition + "   --" + childPosition);
				// A child position of -1 marks a top-level row. A top-level row can be a real
				// group or a standalone light, and a standalone light gets the light menu.
				if (childPosition==-1) {
					final Exitem group = (Exitem) mExitemAdapter.getGroup(groupPosition);
					if (group.isGroup()) {
						// The child count decides later whether the delete confirmation is told
						// that the group has children.
						longClickToGroup(group, mExitemAdapter.getChildrenCount(groupPosition));
					} else {
						longClickToChild(group);
					}
				} else {
					longClickToChild((Exitem) mExitemAdapter.getChild(groupPosition, childPosition));
				}
				// Returning true consumes the long press, so it is not handled further as a click.
				return true;
			}

			private void longClickToChild(final Exitem item) {
				// This one listener is passed as this into the rename and confirm dialogs, so its
				// switch also receives their OK buttons.
				TtcDialog.DialogClickListener listener = new TtcDialog.DialogClickListener() {
						@Override
						public void click(View clickView) {
							switch (clickView.getId()) {
								case R.id.tv_dialog_long_click_child_update_name:
									UpdateNameDialog.show(mContext,getString(R.string.update_light_name),item,this);
									break;
								case R.id.tv_dialog_long_click_child_delete:
									ConfirmDialog.show(mContext,getString(R.string.tips),getString(R.string.delete_light_format, item.getName()),this);
									break;
								case R.id.tv_dialog_ok:
									// The true argument deletes a group entry together with its
									// children.
									if (item.isGroup())
										mExitemAdapter.deleteGroup(item,true);
									else
										mExitemAdapter.deleteChild(item);

									// After the local delete, the MAC is also removed from the BLE
									// link's list.
									MainActivity.sTtcBle.doList_removeMac(item.getMac());
									break;
								case R.id.tv_dialog_update_name_ok:
									// The rename dialog returns the entered text as a tag on its
									// OK button.
									String name = (String) clickView.getTag(R.id.et_dialog_update_name);
									mExitemAdapter.updateName(item, name);
									break;
								case R.id.tv_dialog_long_click_child_update_password:
									updatePassword(item.getMac());
									break;
								case R.id.tv_dialog_long_click_child_changegroup:
									ChooseGroupDialog.show(mContext,mExitemAdapter,item.getMac(),item.getStatus());
									break;
							}
						}
					};
				// The menu is a bottom sheet as wide as the screen over a 0.6 dim. The password
				// entry is visible only while the light is connected.
				TtcDialog.newInstance(mContext,R.layout.dialog_long_click_child,R.style.dialog_long_click)
						.setWindowAnimation(R.style.anim_bottom)
						.setDimAmount(0.6f)
						.setCancelable(true)
						.setPositionAndAlpha(Gravity.BOTTOM, 0, 0, 1.0f)
						.setWH(ScreenUtil.getScreenWidth(mContext), WindowManager.LayoutParams.MATCH_PARENT)
						.putText(R.id.tv_dialog_long_click_child_title, getString(R.string.light_format, item.getName()))
						.putClickListenerToViewArray(listener, R.id.tv_dialog_long_click_child_update_name
												,R.id.tv_dialog_long_click_child_delete
												,R.id.tv_dialog_long_click_child_update_password
												,R.id.tv_dialog_long_click_child_changegroup)
						.setVisible(R.id.tv_dialog_long_click_child_update_password,item.isConnected())
						.show();
				}

			private void longClickToGroup(final Exitem item, int childrenCount) {
				TtcDialog.DialogClickListener listener = new TtcDialog.DialogClickListener() {
						@Override
						public void click(View clickView) {
							switch (clickView.getId()) {
								case R.id.tv_dialog_long_click_group_update_name:
									UpdateNameDialog.show(mContext,getString(R.string.update_group_name),item,this);
									break;
								case R.id.tv_dialog_long_click_group_delete:
									// The last argument is true only when the group has children.
									// The confirm dialog's answer comes back as a Boolean tag on
									// its OK button and decides whether the children are deleted
									// with the group.
									ConfirmDialog.show(mContext,getString(R.string.tips),getString(R.string.delete_group_format, item.getName()),this,childrenCount>0);
									break;
								case R.id.tv_dialog_ok:
									boolean isDeleteChild = (boolean) clickView.getTag(R.id.tv_dialog_ok);
									mExitemAdapter.deleteGroup(item,isDeleteChild);
									break;
								case R.id.tv_dialog_update_name_ok:
									String name = (String) clickView.getTag(R.id.et_dialog_update_name);
									mExitemAdapter.updateName(item, name);
									break;
							}
						}
					};
					// The group menu offers only rename and delete, so only those two views get
					// the listener.
					TtcDialog.newInstance(mContext,R.layout.dialog_long_click_group,R.style.dialog_long_click)
					.setWindowAnimation(R.style.anim_bottom)
					.setDimAmount(0.6f)
					.setCancelable(true)
					.setPositionAndAlpha(Gravity.BOTTOM, 0, 0, 1.0f)
					.setWH(ScreenUtil.getScreenWidth(mContext), WindowManager.LayoutParams.MATCH_PARENT)
					.putText(R.id.tv_dialog_long_click_title, getString(R.string.group_format, item.getName()))
					.putClickListenerToViewArray(listener, R.id.tv_dialog_long_click_group_update_name
													  ,R.id.tv_dialog_long_click_group_delete)
					.show();
				}
			});
		}

	private void updatePassword(final String mac) {
		// The dialog is not cancelable, so it closes only through the cancel button or a
		// successful update.
		final TtcDialog updatePasswordDialog = TtcDialog.newInstance(mContext,R.layout.dialog_update_password,R.style.dialog_input_password)
				.setDimAmount(0.3f)
				.setCancelable(false);
		final EditText etPast = (EditText) updatePasswordDialog.getView(R.id.et_password_past);
		final EditText etOne = (EditText) updatePasswordDialog.getView(R.id.et_password_one);
		final EditText etTwo = (EditText) updatePasswordDialog.getView(R.id.et_password_two);
		etPast.setText(null);
		etOne.setText(null);
		etTwo.setText(null);
		updatePasswordDialog
			.putClickListenerToViewArray(new TtcDialog.DialogClickListener() {
					@Override
					public void click(View clickView) {
					switch (clickView.getId()) {
						case R.id.tv_dialog_update_password_cancel:
							updatePasswordDialog.dismiss();
							break;
						case R.id.tv_dialog_update_password_ok://修改密码并存入数据库
							// The stored password is read from the local database by MAC. If no
							// light is stored, the OK press does nothing and the dialog stays
							// open.
							Light light = LightDB.query(mContext, mac);
							if (light!=null) {
								doPassword(light.getPassword(), etPast.getText().toString()
															  , etOne.getText().toString()
															  ,etTwo.getText().toString());
							}
							break;
					}
				}

				protected void doPassword(String password,String past, String one,String two) {
					// The checks run in order: the old password must match the stored one, the new
					// one must have at least 6 characters, and both new entries must be equal. The
					// first failure shows a toast and keeps the dialog open. For example, with
					// stored "123456", old "123456" and new "12345", the length check rejects it.
					if (!password.equals(past)) {
						Utoast.show(mContext,R.string.password_original_error);
						return ;
					}
					if (one.length()<6) {
						Utoast.show(mContext,R.string.password_is_less_than_6_number);
						return ;
					}
					if (!one.equals(two)) {
						Utoast.show(mContext,R.string.password_differ_error);
						return ;
					}
					Ulog.i("new password set");
					// The password is first sent to the light over BLE, then saved in the
					// database, and only then does the dialog close.
					byte[] data = Msg.password_set(""+one);
					MainActivity.sTtcBle.send(mac, data);
					LightDB.updatePassword(mContext, mac, one);
					updatePasswordDialog.dismiss();
					Utoast.show(mContext,R.string.updated);
				}
			}, false, R.id.tv_dialog_update_password_ok, R.id.tv_dialog_update_password_cancel)
			.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lightgroup_addlightgroup:
			Intent intent = new Intent(getActivity(), GroupManagementActivity.class);
			// The result returns through onActivityResult with REQUEST_GROUP.
			startActivityForResult(intent, REQUEST_GROUP);
			break;
		case R.id.lightgroup_scan:// 扫描
			// The scan screen is given the current adapter.
			ScanActivity.startMe(getActivity(),mExitemAdapter);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK is ignored, so data is read only on success.
		if (resultCode != Activity.RESULT_OK)
			return;
		switch (requestCode) {
		case REQUEST_GROUP:
			boolean needRefresh = data.getBooleanExtra("REFRESH", false);
			if (!needRefresh) {
				return;
			}
			// The device-type map carries over from the old adapter only while at least one device
			// is connected. Otherwise the new adapter gets null.
			Map map = null;
			if(MainActivity.sTtcBle.getConnectedDevices().size()>0)
				map = mExitemAdapter.getDeviceTypeMap();
			// The new adapter reloads the list, which drops the old rows' statuses, so the loops
			// below restore them.
			mExListView.setAdapter(mExitemAdapter = new ExitemAdapter(mExListView,map));
			// 更改适配器后，用新的数据源再遍历一次，改状态
			for (BluetoothDevice device : MainActivity.sTtcBle.getConnectedDevices()) {
				// For each connected device, every row in every list whose MAC matches is marked
				// connected and checked.
				for(List<Exitem> listEx : mExitemAdapter.getAllExitem()){
					for (Exitem ex : listEx) {
						if (device.getAddress().equals(ex.getMac())) {
							ex.setStatus(Exitem.STATUS_CONNECTED);
							ex.setChecked(true);
						}
					}
				}
				//组状态改变
				int childrenGroupPosition = 0;
				for (Exitem group : mExitemAdapter.getAllGroup()) {
					if (group.isGroup()) {
						//如果子设备中至少有一个连接上了,则组改为已连接状态
						if (mExitemAdapter.atLeastOneChildChecked(childrenGroupPosition++)) {
							group.setStatus(Exitem.STATUS_CONNECTED);
							group.setChecked(true);
							mExListView.expandGroup(childrenGroupPosition - 1);
						}
					} else {
						// A standalone top-level light is matched by its MAC directly.
						if(device.getAddress().equals(group.getMac()))
						{
							group.setStatus(Exitem.STATUS_CONNECTED);
							group.setChecked(true);
						}
					}
				}
			}
			// The list is redrawn once, after all connected devices have been applied.
			mExitemAdapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
