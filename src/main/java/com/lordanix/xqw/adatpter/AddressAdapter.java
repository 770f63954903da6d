/*
 * Shows mailing addresses, one radio button per row, and keeps a single choice across rows in
 * static fields shared with PrizesSubmitOrdersActivity. The constructor replaces the static list
 * and resets the choice to -1, and setDatas appends rows and gives each new position an isSelected
 * entry. getView writes the address on one line and the name and phone on the next. It also
 * attaches a listener that, when a row is checked, unchecks the previously chosen row if it is on
 * screen and unchecks the activity's add-address checkbox. The listener then stores the new
 * position.
 */
package com.lordanix.xqw.adatpter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lordanix.entity.AddressInfo;
import com.lordanix.xqw.PrizesSubmitOrdersActivity;
import com.lordanix.xqw.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 邮寄地址适配器
 * 
 */

@SuppressLint({ "InflateParams", "UseSparseArrays" })
public class AddressAdapter extends BaseAdapter {

	// Static, so each new adapter replaces the list that every instance and getView read.
	public static List<AddressInfo> datas = new ArrayList<AddressInfo>(); // 邮寄地址信息
	// -1 means no row is chosen; otherwise it is a list position, which also serves as that row's
	// radio button view id.
	public static int selected = -1; // 选中项
	private Activity context;
	public static Map<Integer, Boolean> isSelected;

	public AddressAdapter(Activity context, List<AddressInfo> datas) {
		this.context = context;
		// The caller's list is kept by reference, so setDatas later appends into that same list.
		AddressAdapter.datas = datas;
		AddressAdapter.selected = -1;
		init();
	}

	// 初始化isSelected的数据
	private void init() {
		// One false entry per position from 0 to size-1; getView unboxes isSelected.get(position),
		// so every position shown needs an entry here.
		isSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < datas.size(); i++) {
			isSelected.put(i, false);
		}
	}

	public void setDatas(List<AddressInfo> datas) {
		AddressAdapter.datas.addAll(datas);
		// Starting at the current map size fills only the newly appended positions: with 3 old and
		// 2 new items, keys 3 and 4 are added.
		for (int i = isSelected.size(); i < AddressAdapter.datas.size(); i++) {
			isSelected.put(i, false);
		}
		notifyDataSetChanged();
	}

	public List<AddressInfo> getDatas() {
		return datas;
	}

	@Override
	public int getCount() {
		return datas != null && datas.size() > 0 ? datas.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return datas != null && datas.size() > 0 ? datas.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HolderAddress holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.integral_exchange_address_item, null);

			holder = new HolderAddress();
			holder.old_address_checkbox = (RadioButton) convertView
					.findViewById(R.id.old_address_checkbox);
			holder.old_address_textview = (TextView) convertView
					.findViewById(R.id.old_address_textview);
			convertView.setTag(holder);
		} else {
			holder = (HolderAddress) convertView.getTag();
		}

		AddressInfo model = (AddressInfo) datas.get(position);
		String address = model.getAddress();
		String realName = model.getRealName();
		String telphone = model.getTelphone();

		// "&" marks the line break and is turned into "\n" below, so the address ends up on the
		// first line and the name and phone on the second.
		String addressText = address + "&" + realName + "(收)  电话：" + telphone;
		if (addressText != null && addressText.length() > 0) {
			holder.old_address_textview.setText(addressText.replace("&", "\n"));
		} else {
			holder.old_address_textview.setText("");
		}

		// 将所有的项设置为未选中
		holder.old_address_checkbox.setChecked(isSelected.get(position));
		// Keeps the radio button from taking focus away from the row it sits in.
		holder.old_address_checkbox.setFocusable(false);

		// Activity加载时，为了可以看见以前选择的项
		holder.old_address_checkbox.setId(position);
		// The id set just before lets the listener find the old row's button with
		// findViewById(selected); the checked state here follows selected and replaces the
		// isSelected value applied above.
		holder.old_address_checkbox.setChecked(position == AddressAdapter.selected);
		holder.old_address_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Uncheck events are ignored, so only a newly checked row changes the selection.
				if (isChecked) {
					// 对于当前选中的，再去掉勾选时，这个changed也会改变的
					if (AddressAdapter.selected != -1) {
						// 根据要显示的这个getChildAt(int index) 相对于屏幕而不是相对于这个listview
						final int childId = AddressAdapter.selected
								- PrizesSubmitOrdersActivity.address_listView
										.getFirstVisiblePosition();
						// getChildAt counts only visible children: with selected 7 and first
						// visible position 5, child 2 is used; a negative index means the old row
						// is scrolled away and has no view to uncheck.
						if (childId >= 0) {
							View itemView = PrizesSubmitOrdersActivity.address_listView
									.getChildAt(childId);
							if (itemView != null) {
								final RadioButton rb = (RadioButton) itemView
										.findViewById(AddressAdapter.selected);
								if (rb != null) {
									rb.setChecked(false);
								}
							}
						}
					}
					// A chosen existing address and the add-new-address checkbox exclude each
					// other.
					if (PrizesSubmitOrdersActivity.add_address_checkbox
							.isChecked()) {
						PrizesSubmitOrdersActivity.add_address_checkbox
								.setChecked(false);
					}
					// The button's id is its row position, set in getView.
					AddressAdapter.selected = buttonView.getId();
				}
			}
		});

		return convertView;
	}

	public class HolderAddress {
		public RadioButton old_address_checkbox;
		public TextView old_address_textview;
	}
}
