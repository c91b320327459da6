/*
 * Shows a paged installation survey of schools: a fixed header row holds the filters and
 * statistics, and school rows loaded from the server follow it. The filter widgets write into
 * inherited fields (mSetup, mReceive, mDeviceType, mSchName, mIsDirect). doHttpRequest sends those
 * fields with areaCode, sessionId and pageNo, and its callback fills the adapter and the
 * statistics text. pageNo and accessType are shared by the listeners and the callback: a search or
 * a pull-down resets pageNo to 1 and the response replaces the list, while other access types
 * append rows. onViewCreated must build the header before it applies the preset install option and
 * sends the first request.
 */
package com.dorroria.Teaching;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorroria.Constants;
import com.dorroria.base.BaseListAdapter;
import com.dorroria.base.BaseListFragment;
import com.dorroria.base.BaseViewHolder;
import com.dorroria.eduinfo.R;
import com.dorroria.http.HttpRestClient;
import com.dorroria.widget.CommonViewGroup;
import com.dorroria.widget.wheel.PullDownView;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 安装调查
 */
public class InstallListFragment extends BaseListFragment {

	private InstallSearchAdapter adapter;
	private TextView areaNameText;
	private CommonViewGroup vg;
	/**
	 * Index of the selected device-type child in vg. It starts at 0, so onClick ignores a click on
	 * that same child.
	 */
	private int currentId;
	private View firstView;
	private RadioGroup setupRg;
	private RadioGroup receiveRg;
	private EditText schoolName;
	private TextView textView; // 【统计信息】
	private TextView textView2; // 【统计数据】
	private TextView noText; // 无搜索结果时显示
	/**
	 * Taken from the last response's pageInfo and used only to work out the scroll position after
	 * rows are added.
	 */
	private int pageSize;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		adapter = new InstallSearchAdapter(getActivity());
		listView.setOnScrollListener(new onScrollListener());
		listView.setOnItemClickListener(new CommonItemClickListener(adapter));
		listView.setAdapter(adapter);
		pullDownView.setUpdateHandle(new PullDownView.UpdateHandle() {
			@Override
			public void onUpdate() {
				// The refresh is skipped while hasFinished is false. Otherwise it restarts at page
				// 1 as a pull-down, so onSuccess replaces the list.
				if (hasFinished) {
					pageNo = 1;
					accessType = Constants.PULL_DOWN_TYPE;
					doHttpRequest();
				}
			}
		});

		// 先初始化固定第一行视图
		initFirstView();
		// 根据传入的参数选中对应的安装选项(在doHttpRequest()之前)
		mSetup = Constants.getParams();
		// A null preset becomes "" and no button changes. "" checks child 0, "1" child 1, "0"
		// child 2 and "2" child 3; any other value checks nothing but stays in mSetup. Checking a
		// button fires onCheckedChanged, which sets mSetup again from the button id.
		if (mSetup == null)
			mSetup = "";
		else {
			if (mSetup.equals("")) {
				RadioButton radioButton1 = (RadioButton) setupRg.getChildAt(0);
				assert radioButton1 != null;
				radioButton1.setChecked(true);
			} else if (mSetup.equals("1")) {
				RadioButton radioButton2 = (RadioButton) setupRg.getChildAt(1);
				assert radioButton2 != null;
				radioButton2.setChecked(true);
			} else if (mSetup.equals("0")) {
				RadioButton radioButton3 = (RadioButton) setupRg.getChildAt(2);
				assert radioButton3 != null;
				radioButton3.setChecked(true);
			} else if (mSetup.equals("2")) {
				RadioButton radioButton4 = (RadioButton) setupRg.getChildAt(3);
				assert radioButton4 != null;
				radioButton4.setChecked(true);
			}

		}

		// The request is sent only after the preset is applied, so the first page is already
		// filtered by it.
		doHttpRequest();
		// 清空Constants中的参数标记
		Constants.setParams("");
	}

	private void initFirstView() {
		// Inflated without a parent; the adapter returns this same view for list position 0.
		firstView = mInflater.inflate(R.layout.install_search_header, null);
		assert firstView != null;
		areaNameText = (TextView) firstView.findViewById(R.id.city_name);
		areaNameText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initPopupWindow();
				popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			}
		});
		firstView.findViewById(R.id.arrow).setVisibility(View.INVISIBLE);

		// Set before addChildView(vg) so that the first device-type child counts as already
		// selected.
		currentId = 0;
		vg = (CommonViewGroup) firstView.findViewById(R.id.vg);
		addChildView(vg);
		// 【安装选项】
		setupRg = (RadioGroup) firstView.findViewById(R.id.install_group);
		// 【接收选项】
		receiveRg = (RadioGroup) firstView.findViewById(R.id.receive_group);
		// 单选按钮放在RadioGroup里面
		setupRg.setOnCheckedChangeListener(this);
		// Both groups report to this fragment's onCheckedChanged, which maps the checked id to a
		// filter code.
		receiveRg.setOnCheckedChangeListener(this);
		// 【学校名称】
		schoolName = (EditText) firstView.findViewById(R.id.search_school_name);
		// 【是否直管】
		CheckBox checkbox = (CheckBox) firstView.findViewById(R.id.checkbox);
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// This only stores the flag; it is sent with the next query.
				if (isChecked)
					mIsDirect = "1";
				else
					mIsDirect = "0";
			}
		});
		// 【查询】
		firstView.findViewById(R.id.search_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A new search always restarts at page 1 with NOT_PULL_TYPE, so onSuccess
						// replaces the list rather than appending.
						mSchName = schoolName.getText().toString().trim();
						pageNo = 1;
						accessType = Constants.NOT_PULL_TYPE;
						doHttpRequest();
					}
				});
		// 【统计信息】
		textView = (TextView) firstView.findViewById(R.id.textView);
		// 【统计数据】
		textView2 = (TextView) firstView.findViewById(R.id.textView2);
		// 【学校列表为空时显示该文字，也就是该地区没有搜索结果时】
		noText = (TextView) firstView.findViewById(R.id.no_result);
	}


	/**
	 * Position 0 is the shared header view, and position n ≥ 1 shows dataSource entry n - 1. Row
	 * views are reused through a ViewHolder kept in the view tag.
	 */
	private class InstallSearchAdapter extends BaseListAdapter {

		public InstallSearchAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (position == 0) { // 首位放固定的头部视图，后面的为列表项
				view = firstView;
			} else {
				ViewHolder mViewHolder;
				if (convertView == null) {
					mViewHolder = new ViewHolder();
					convertView = getItemView(R.layout.install_search_list_item);
					initItem(mViewHolder, convertView);
					convertView.setTag(mViewHolder);
				} else
					mViewHolder = (ViewHolder) convertView.getTag();

				// Shifted by one for the header. For example, position 3 reads entry 2 and shows
				// order "3".
				Map<String, String> map = dataSource.get(position - 1);
				if (map != null) {
					String deviceType = null, isSetup = null, isReceive = null;
					mViewHolder.order.setText(position + "");
					mViewHolder.schoolName.setText(map.get("schoolName"));
					mViewHolder.areaName.setText(map.get("areaName"));
					mViewHolder.teaNum.setText(map.get("teacherCnt"));
					mViewHolder.contact.setText(map.get("linkman"));

					deviceType = map.get("deviceType");
					isSetup = map.get("isSetup");
					// The key is spelled "isRevice" to match the map that onSuccess builds.
					isReceive = map.get("isRevice");

					// The text fields show the raw server strings. Icons are chosen by exact
					// string match, and any other value gets the fallback icon.
					mViewHolder.txt1.setText(deviceType);
					mViewHolder.txt2.setText(isSetup);
					mViewHolder.txt3.setText(isReceive);

					// 设置按钮状态
					// 设备类型按钮
					if (deviceType.equals("卫星")) {
						mViewHolder.btn1
								.setBackgroundResource(R.drawable.jxd_satellite_icon);
					} else if (deviceType.equals("网络")) {
						mViewHolder.btn1
								.setBackgroundResource(R.drawable.jxd_globe_icon);
					} else if (deviceType.equals("硬盘")) {
						mViewHolder.btn1
								.setBackgroundResource(R.drawable.jxd_hard_disk_icon);
					} else if (deviceType.equals("未配备")) {
						mViewHolder.btn1
								.setBackgroundResource(R.drawable.jxd_else_icon1);
					} else {
						mViewHolder.btn1
								.setBackgroundResource(R.drawable.jxd_else_icon);
					}
					// 接收状态按钮
					if (isReceive.equals("已接收")) {
						mViewHolder.btn3
								.setBackgroundResource(R.drawable.jxd_receive_icon_sel);
					} else if (isReceive.equals("未接收")) {
						mViewHolder.btn3
								.setBackgroundResource(R.drawable.jxd_receive_icon_nor);
					} else {
						mViewHolder.btn3
								.setBackgroundResource(R.drawable.jxd_unknown_icon);
					}
					// 安装状态按钮
					if (isSetup.equals("已安装")) {
						mViewHolder.btn2
								.setBackgroundResource(R.drawable.jxd_install_icon_sel);
					} else if (isSetup.equals("未安装")) {
						mViewHolder.btn2
								.setBackgroundResource(R.drawable.jxd_install_icon_nor);
					} else {
						mViewHolder.btn2
								.setBackgroundResource(R.drawable.jxd_fill_icon_nor);
					}
				}
				view = convertView;
			}
			return view;
		}

		/**
		 * The schoolName, order and areaName views that initItem sets are inherited from
		 * BaseViewHolder.
		 */
		class ViewHolder extends BaseViewHolder {
			Button btn1, btn2, btn3;
			TextView teaNum, contact, txt1, txt2, txt3;
		}

		/**
		 * Runs once per newly inflated row, so recycled rows skip the findViewById lookups.
		 */
		private void initItem(ViewHolder mViewHolder, View convertView) {
			mViewHolder.schoolName = (TextView) convertView
					.findViewById(R.id.name);
			mViewHolder.order = (TextView) convertView.findViewById(R.id.order);
			mViewHolder.areaName = (TextView) convertView
					.findViewById(R.id.area_name);
			mViewHolder.teaNum = (TextView) convertView.findViewById(R.id.t_num);
			mViewHolder.contact = (TextView) convertView.findViewById(R.id.contact);
			mViewHolder.btn1 = (Button) convertView.findViewById(R.id.btn1);
			mViewHolder.btn2 = (Button) convertView.findViewById(R.id.btn2);
			mViewHolder.btn3 = (Button) convertView.findViewById(R.id.btn3);
			mViewHolder.txt1 = (TextView) convertView.findViewById(R.id.txt1);
			mViewHolder.txt2 = (TextView) convertView.findViewById(R.id.txt2);
			mViewHolder.txt3 = (TextView) convertView.findViewById(R.id.txt3);
		}

	}

	@Override
	public void doHttpRequest() {
		// The area label is refreshed on every request, so it follows any change to areaName.
		areaNameText.setText(areaName);
		RequestParams params = new RequestParams();
		params.put("areaCode", areaCode);
		params.put("sessionId", sessionId);
		params.put("queryIsSetup", getmSetup());
		params.put("queryIsRevice", mReceive);
		params.put("queryDeviceType", mDeviceType);
		params.put("querySchoolName", mSchName);
		params.put("isDirect", mIsDirect);
		params.put("pageNo", pageNo + "");

		HttpRestClient.getInstallSearchInfo(params, new CommonJsonHandler(
				accessType) {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				Log.d("InstallList", jsonObject.toString());
				Log.d("InstallList", pageNo + "");
				String result = jsonObject.optString("result").trim();
				if (TextUtils.isEmpty(result)) {
					// A search or pull-down refresh replaces the list. Any other access
					// type appends the new rows to the ones already loaded.
					if (accessType == Constants.NOT_PULL_TYPE || accessType == Constants.PULL_DOWN_TYPE) {
						adapter.clear();
						adapter.notifyDataSetChanged();
					}
					// The statistics come only with the first page; later pages leave the header
					// text as it is.
					if (pageNo == 1) {
						JSONObject statisticalJsonObject = jsonObject
								.optJSONObject("statisticalData");
						String tvStr1 = "符合条件的 共有 "
								+ statisticalJsonObject.optString("schoolCnt")
								+ " 所学校";
						String tvStr2 = "覆盖教师 "
								+ statisticalJsonObject
										.optString("teacherCnt") + " 人 学生 "
								+ statisticalJsonObject.optString("studentCnt")
								+ " 人";
						textView.setText(tvStr1);
						textView2.setText(tvStr2);
					}

					JSONObject pageJsonObject = jsonObject
							.optJSONObject("pageInfo"); // 分页相关的信息
					// If pageTotal is missing, optString gives an empty string and
					// Integer.parseInt throws NumberFormatException.
					setPageTotal(Integer.parseInt(pageJsonObject
							.optString("pageTotal")));
					pageSize = Integer.parseInt(pageJsonObject
							.optString("pageSize"));

					JSONArray array = jsonObject.optJSONArray("schoolList");
					// With an empty list, the no-result text is shown and pageNo is not advanced.
					if (array.length() == 0) {
						noText.setVisibility(View.VISIBLE);
					} else {
						noText.setVisibility(View.GONE);
						// The next request asks for the server's page plus one. For example, a
						// reply with pageNo 2 sets pageNo to 3.
						pageNo = Integer.parseInt(pageJsonObject
								.optString("pageNo")) + 1;
						setPage(pageNo);
						for (int i = 0; i < array.length(); i++) {
							JSONObject jsonObject2 = array.optJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("areaName",
									jsonObject2.optString("areaName"));
							map.put("schoolName",
							jsonObject2.optString("schoolName"));
							map.put("deviceType",
									jsonObject2.optString("deviceType"));
							map.put("isSetup",
									jsonObject2.optString("isSetup"));
							map.put("isRevice",
									jsonObject2.optString("isRevice"));
							map.put("teacherCnt",
									jsonObject2.optString("teacherCnt"));
							map.put("linkman",
									jsonObject2.optString("linkman"));
							map.put("schoolId",
									jsonObject2.optString("schoolId"));
							adapter.addItem(map);
						}
					}
					// The count includes the header. For 1 header and 20 rows with pageSize 20,
					// this gives 21 - 20 - 1 = 0, the header. After a second page it gives 41 - 20
					// - 1 = 20, the last row of the earlier page.
					listView.setSelection(adapter.getCount() - pageSize - 1);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				// Only a failed search clears the rows and statistics; a failed pull-down or a
				// failed next-page load keeps what is shown.
				if (accessType == Constants.NOT_PULL_TYPE) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					textView.setText("");
					textView2.setText("");
				}
			}
		});
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		super.onCheckedChanged(group, checkedId);
		if (group == setupRg) {
			switch (group.getCheckedRadioButtonId()) {
			case R.id.install_rb:
				mSetup = "1";
				break;
			case R.id.uninstall_rb:
				mSetup = "0";
				break;
			case R.id.unknown_rb:
				mSetup = "2";
				break;
			default:
				mSetup = "";
				break;
			}
		}
		if (group == receiveRg) {
			switch (group.getCheckedRadioButtonId()) {
			case R.id.receive_rb:
				mReceive = "1";
				break;
			case R.id.not_receive_rb:
				mReceive = "0";
				break;
			case R.id.unknown_rb2:
				mReceive = "2";
				break;
			default:
				mReceive = "";
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Any click except rightBtn is treated as a device-type child. Its id is read as its index
		// in vg, and its tag must be an Integer.
		if (v != rightBtn) {
			int id = v.getId();
			int tag = (Integer) v.getTag();
			// Acts only when the tag is 0 and the clicked child is not the current one. It then
			// selects that child and deselects all the others.
			if (tag == 0 && currentId != id) {
				for (int i = 0; i < vg.getChildCount(); i++) {
					if (id == i) {
						vg.getChildAt(i).setSelected(true);
						currentId = id;
						if (i == 0) {
							mDeviceType = "";
						} else {
							// Child 0 has no entry in the device type list, so child i uses entry
							// i - 1. For example, clicking child 2 sends the property key of list
							// entry 1.
							mDeviceType = propertyEntity.getDeviceTypeList()
									.get(i - 1).getPropertyKey();
						}

					} else {
						vg.getChildAt(i).setSelected(false);
					}
				}
			}

		}

	}

}
