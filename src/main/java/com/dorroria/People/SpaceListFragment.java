/*
 * Shows a paged, searchable list of schools with summary counts, where a header row carries the
 * filter controls and the list rows are built from server JSON. Taps, typed text and the checkbox
 * only set the shared filter fields (mSchoolType, platformLevel, plat, mSchName, mIsDirect);
 * nothing is sent until doHttpRequest runs, on startup, on the search button or on
 * pull-to-refresh. Each response either replaces or extends the adapter's rows, depending on
 * accessType, and advances pageNo for the next scroll-driven load. The header view is returned as
 * list position 0, so data rows sit one position after their index in the adapter.
 */
package com.dorroria.People;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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

public class SpaceListFragment extends BaseListFragment {

	private PeopleSearchAdapter adapter;
	/**
	 * Inflated once in initFirstView and returned by the adapter for position 0, so it is reused
	 * rather than recycled.
	 */
	private View firstView;

	private CommonViewGroup vg;
	private CommonViewGroup vg2;
	/**
	 * Index of the selected child in vg; child view ids equal their indices, so this is compared
	 * directly with a clicked view's id.
	 */
	private int currentId;
	private int currentId2;

	private TextView areaNameText;
	private EditText platNameView;
	private EditText schNameView;

	private TextView labelView;
	/**
	 * Shown only when a successful response carries an empty resultList.
	 */
	private TextView noText;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		adapter = new PeopleSearchAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new onScrollListener());
		listView.setOnItemClickListener(new CommonItemClickListener(adapter));

		pullDownView.setUpdateHandle(new PullDownView.UpdateHandle() {
			@Override
			public void onUpdate() {
				// A pull-to-refresh is ignored while an earlier request is still running;
				// otherwise it restarts at page 1 as PULL_DOWN_TYPE.
				if (!hasFinished)
					return;
				pageNo = 1;
				accessType = Constants.PULL_DOWN_TYPE;
				doHttpRequest();
			}
		});
		// Must run before doHttpRequest, which writes to areaNameText created here.
		initFirstView();
		doHttpRequest();
	}

	private void initFirstView() {
		firstView = getFirstView(R.layout.space_search_header);
		areaNameText = (TextView) firstView.findViewById(R.id.city_name);
		areaNameText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				initPopupWindow();
				popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
			}
		});
		// The arrow stays in the layout but is hidden, so it keeps its space.
		firstView.findViewById(R.id.arrow).setVisibility(View.INVISIBLE);
		platNameView = (EditText) firstView.findViewById(R.id.search_level_name);
		schNameView = (EditText) firstView.findViewById(R.id.search_school_name);
		vg = (CommonViewGroup) firstView.findViewById(R.id.vg);
		vg2 = (CommonViewGroup) firstView.findViewById(R.id.vg2);
		addChildView2(vg);
		addChildView3(vg2);
		// Both groups start with child 0 recorded as selected, so tapping child 0 again is ignored
		// until another child has been chosen.
		currentId = 0;
		currentId2 = 0;

		Button searchBtn = (Button) firstView.findViewById(R.id.search_btn);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new search restarts at page 1 and takes its text filters from the fields only
				// at this moment; edits made afterwards wait for the next tap.
				pageNo = 1;
				plat = platNameView.getText().toString().trim();
				mSchName = schNameView.getText().toString().trim();
				accessType = Constants.NOT_PULL_TYPE;
				doHttpRequest();
			}
		});

		// Only sets the flag; the change is sent with the next request.
		CheckBox checkView = (CheckBox) firstView.findViewById(R.id.checkbox);
		checkView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mIsDirect = "1";
				} else {
					mIsDirect = "0";
				}
			}
		});
		labelView = (TextView) firstView.findViewById(R.id.label);
		noText = (TextView) firstView.findViewById(R.id.no_result);
	}

	@Override
	public void doHttpRequest() {
		// Refreshes the header label from areaName, which the area popup can change before a
		// request.
		areaNameText.setText(areaName);

		RequestParams params = new RequestParams();
		params.put("areaCode", areaCode);
		params.put("sessionId", sessionId);
		params.put("schoolType", mSchoolType);
		params.put("platformLevel", platformLevel);
		params.put("platform", plat);
		params.put("schoolName", mSchName);
		params.put("isDirect", mIsDirect);
		params.put("pageNo", "" + pageNo);
		HttpRestClient.getSpaceSearchInfo(params, new CommonJsonHandler(accessType) {
			@Override
			public void onSuccess(JSONObject response) {
				// An empty "result" is treated as success; any other value skips all handling and
				// leaves the list as it was.
				String result = response.optString("result").trim();
				if (TextUtils.isEmpty(result)) {
					// A new search or a refresh replaces the rows instead of appending to
					// them.
					if (accessType == Constants.NOT_PULL_TYPE || accessType == Constants.PULL_DOWN_TYPE) {
						adapter.clear();
						adapter.notifyDataSetChanged();
					}

					// pageNo here is still the page that was requested, because it is advanced
					// only further down, so the summary label is rebuilt only for first-page
					// loads.
					if (pageNo == 1) {
						adapter.clear();
						JSONObject sDataJson = response.optJSONObject("statisticalData");
						String s = "\u7b26\u5408\u6761\u4ef6\u7684" + sDataJson.optString("schoolCnt").trim() + "\u6240\u5b66\u6821\n" + "\u8986\u76d6\u6559\u5e08"
								+ sDataJson.optString("teacherCnt").trim() + "\u4eba\n\u5f00\u901a\u6559\u5e08\u7a7a\u95f4" + sDataJson.optString("teacherSpaceCnt").trim()
								+ "\u4e2a\n\u5b66\u751f" + sDataJson.optString("studentCnt").trim() + "\u4eba\n\u5f00\u901a\u5b66\u751f\u7a7a\u95f4"
								+ sDataJson.optString("studentSpaceCnt").trim() + "\u4e2a";
						labelView.setText(s);
					}

					JSONObject pageJson = response.optJSONObject("pageInfo");
					// pageTotal and pageSize arrive as strings and are parsed here; a non-numeric
					// value throws NumberFormatException.
					setPageTotal(Integer.parseInt(pageJson.optString("pageTotal")));
					int pageSize = Integer.parseInt(pageJson.optString("pageSize"));

					JSONArray resultJson = response.optJSONArray("resultList");
					if (resultJson.length() == 0) {
						noText.setVisibility(View.VISIBLE);
					} else {
						noText.setVisibility(View.GONE);
						// The next page is the server's reported page plus one, e.g. a response
						// for page 2 sets pageNo to 3; on an empty list pageNo stays unchanged.
						pageNo = Integer.parseInt(pageJson.optString("pageNo")) + 1;
						setPage(pageNo);
						for (int i = 0; i < resultJson.length(); i++) {
							JSONObject jsonObject = resultJson.optJSONObject(i);
							Map<String, String> itemMap = new HashMap<String, String>();
							itemMap.put("schoolName", jsonObject.optString("schoolName"));
							itemMap.put("areaName", jsonObject.optString("areaName"));
							itemMap.put("schoolType", jsonObject.optString("schoolType"));
							itemMap.put("teacherCnt", jsonObject.optString("teacherCnt"));
							itemMap.put("teacherSpaceCnt", jsonObject.optString("teacherSpaceCnt"));
							itemMap.put("studentCnt", jsonObject.optString("studentCnt"));
							itemMap.put("studentSpaceCnt", jsonObject.optString("studentSpaceCnt"));
							itemMap.put("platformUrl", jsonObject.optString("platformUrl"));
							itemMap.put("platformLevel", jsonObject.optString("platformLevel"));
							itemMap.put("schoolId", jsonObject.optString("schoolId"));
							adapter.addItem(itemMap);
						}
					}
					// Moves the list back about one page from the end, e.g. 30 rows with a
					// pageSize of 10 selects position 19.
					listView.setSelection(adapter.getCount() - pageSize - 1);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				// Only a button search wipes the rows and the summary on failure; a failed refresh
				// or page load keeps what is shown.
				if (accessType == Constants.NOT_PULL_TYPE) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					labelView.setText("");
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		// rightBtn is fully handled by the superclass; every other view routed here is expected to
		// carry an Integer tag, 1 for vg or 2 for vg2, and any other tag value matches no case.
		if (view == rightBtn)
			return;

		// child ids are their indices; the tag tells which group was clicked
		int id = view.getId();
		int tag = (Integer) view.getTag();
		switch (tag) {
		case 1:
			if (currentId != id) {
				for (int i = 0; i < vg.getChildCount(); i++) {
					if (id == i) {
						vg.getChildAt(i).setSelected(true);
						currentId = id;
						// Child 0 is the "any" choice, an empty school type; child i maps to entry
						// i - 1 of the school type list.
						if (i == 0) {
							mSchoolType = "";
						} else {
							mSchoolType = propertyEntity.getSchoolTypeList().get(i - 1).getPropertyKey();
						}
					} else {
						vg.getChildAt(i).setSelected(false);
					}
				}
			}
			break;
		case 2:
			if (currentId2 != id) {
				for (int i = 0; i < vg2.getChildCount(); i++) {
					if (id == i) {
						vg2.getChildAt(i).setSelected(true);
						currentId2 = id;
						// As in the vg branch, child 0 stands for every level, sending "all", and
						// child i maps to entry i - 1 of the platform level list.
						if (i == 0) {
							platformLevel = "all";
						} else {
							platformLevel = propertyEntity.getPlatformLevelList().get(i - 1).getPropertyKey();
						}
					} else {
						vg2.getChildAt(i).setSelected(false);
					}
				}
			}
			break;

		}
	}

	/**
	 * Serves firstView at position 0 and the school rows after it, read from dataSource one index
	 * lower.
	 */
	class PeopleSearchAdapter extends BaseListAdapter {

		public PeopleSearchAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0) {
				return firstView;
			}
			ViewHolder holder;
			if (convertView == null) {
				View view = inflater.inflate(R.layout.people_search_list_item, null);
				holder = new ViewHolder();
				holder.schoolName = (TextView) view.findViewById(R.id.name);
				holder.order = (TextView) view.findViewById(R.id.order);
				holder.areaName = (TextView) view.findViewById(R.id.area_name);
				holder.type = (TextView) view.findViewById(R.id.type);
				holder.tea = (TextView) view.findViewById(R.id.tea_num_space);
				holder.stu = (TextView) view.findViewById(R.id.stu_num_space);
				holder.level = (TextView) view.findViewById(R.id.level);
				holder.ym = (TextView) view.findViewById(R.id.ym);
				view.setTag(holder);
				convertView = view;
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The shown order number is the list position, so the first school row reads 1.
			holder.order.setText("" + (position));
			// Offset by one because position 0 is the header.
			Map<String, String> itemMap = dataSource.get(position - 1);
			if (itemMap != null) {
				holder.schoolName.setText(itemMap.get("schoolName"));
				holder.areaName.setText(itemMap.get("areaName"));
				holder.type.setText(itemMap.get("schoolType"));
				// Teacher and space counts are shown together as "count/space count", e.g.
				// "40/12".
				holder.tea.setText(itemMap.get("teacherCnt") + "/" + itemMap.get("teacherSpaceCnt"));
				holder.stu.setText(itemMap.get("studentCnt") + "/" + itemMap.get("studentSpaceCnt"));
				holder.level.setText(itemMap.get("platformLevel"));
				holder.ym.setText(itemMap.get("platformUrl"));
			}
			return convertView;
		}
	}

	/**
	 * Adds the count, level, URL and type views to the fields inherited from BaseViewHolder, such
	 * as schoolName, areaName and order used above.
	 */
	class ViewHolder extends BaseViewHolder {
		TextView tea;
		TextView stu;
		TextView level;
		TextView ym;
		TextView type;
	}

}
