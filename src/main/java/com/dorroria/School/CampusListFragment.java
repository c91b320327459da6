/*
 * Shows a paged list of campus search results under a header row holding filter selectors, a
 * school-name box and a direct-only checkbox. Filter choices live in inherited fields: onClick
 * sets them from taps on the selector groups, and the checkbox and search button set the rest.
 * doHttpRequest sends them with pageNo, and its success handler either replaces or extends the
 * adapter's rows. The adapter always shows the header view at position 0, so list position i
 * displays data row i-1. onViewCreated must build the header before it can preselect an intranet
 * choice and send the first request.
 */
package com.dorroria.School;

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
import com.dorroria.entity.SchoolNetBandwidth;
import com.dorroria.http.HttpRestClient;
import com.dorroria.widget.CommonViewGroup;
import com.dorroria.widget.wheel.PullDownView;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CampusListFragment extends BaseListFragment {

	/**
	 * Holds one string map per school; position 0 is reserved for the header.
	 */
	private CampusSearchAdapter adapter;

	/**
	 * Header view built once in initFirstView and returned by getView for position 0 instead of a
	 * recycled row.
	 */
	private View firstView;

	private EditText schName;
	
	private CommonViewGroup typeVg,intraVg,bandVg,operatorVg;
	
	private TextView areaNameText; 
	
	// view操作标志位
	private int currentId,currentId2,currentId3,currentId4;
	
	/**
	 * Two summary lines, filled only when page 1 arrives.
	 */
	private TextView textView1,textView2;

	/**
	 * Made visible when a response carries an empty result list, hidden otherwise.
	 */
	private TextView noText;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		adapter = new CampusSearchAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new onScrollListener());
        listView.setOnItemClickListener(new CommonItemClickListener(adapter));
        
        // A pull only refetches when the previous request has finished; it restarts at page 1 with
        // PULL_DOWN_TYPE so the success handler replaces the rows.
        pullDownView.setUpdateHandle(new PullDownView.UpdateHandle() {
			
			@Override
			public void onUpdate() {
				if(hasFinished){
					pageNo=1;
					accessType = Constants.PULL_DOWN_TYPE;
					doHttpRequest();
				}
			}
		});
        
        // Must come before the intranet block below, which reads children of intraVg created here.
        initFirstView();
        
        // 校园局域设置过滤条件
		mIntranet = Constants.getParams();
		// Maps the passed value to the child index that addView built: "all" to 0, "1" to 1, "0"
		// to 2, "2" to 3, the same mapping onClick case 2 uses in reverse.
		if(mIntranet == null){
			mIntranet = "all";
		}else{
			
			TextView textView = null;
			if (mIntranet.equals("1")) {
				textView = (TextView) intraVg.getChildAt(1);
			} else if (mIntranet.equals("0")) {
				textView = (TextView) intraVg.getChildAt(2);
			} else if (mIntranet.equals("2")) {
				textView = (TextView) intraVg.getChildAt(3);
			} else if(mIntranet.equals("all")){
				textView = (TextView) intraVg.getChildAt(0);
			}
			
			assert textView != null;
			// Marks only the matched child as selected and records its index in currentId2, so a
			// later tap on the same option is ignored by onClick.
			for (int i = 0; i < intraVg.getChildCount(); i++) {
				TextView view2 = (TextView) intraVg.getChildAt(i);
				assert view2 != null;
				if (view2 == textView) {
					view2.setSelected(true);					
					currentId2 = i;
				} else {
					view2.setSelected(false);
				}
			}
		}
		
		doHttpRequest();
        // Resets the shared value after the request so a later instance starts from "all" unless a
        // new value is set.
        Constants.setParams("all");
	}
	
	
	private void initFirstView(){
		
		// 当前view的id值
		currentId = 0;
		currentId2 = 0;
		currentId3 = 0;
		currentId4 =0;
		firstView = getFirstView(R.layout.campus_search_header);
		
		areaNameText = (TextView) firstView.findViewById(R.id.city_name);
		// Builds the inherited popup and shows it at the bottom, anchored to the tapped label.
		areaNameText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				initPopupWindow();	
				popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			}
		});
        
        firstView.findViewById(R.id.arrow).setVisibility(View.INVISIBLE);
        
        // 学校类型选择器
        typeVg = (CommonViewGroup) firstView.findViewById(R.id.vg_type);
        addChildView2(typeVg);
        
        //校园局域选择器
        intraVg = (CommonViewGroup) firstView.findViewById(R.id.intranet_vg);
        // addView tags each intranet option with 2, which routes its taps to case 2 of onClick.
        addView(intraVg);
        
        
        //带宽选择器
        bandVg = (CommonViewGroup) firstView.findViewById(R.id.band_vg);
        addChildView4(bandVg);
        
        //运营商选择器
        operatorVg = (CommonViewGroup) firstView.findViewById(R.id.operator_vg);
        addChildView5(operatorVg);
        
        //搜索
        Button searchBtn = (Button) firstView.findViewById(R.id.search_btn);
		// A search restarts at page 1 and uses NOT_PULL_TYPE, so success replaces the rows and
		// failure clears them; the name is read from schName at click time, which is why assigning
		// schName further down still works.
		searchBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				pageNo = 1;
				mSchName = schName.getText().toString().trim();
				accessType = Constants.NOT_PULL_TYPE;
				doHttpRequest();
			}
		});
        
        
		schName = (EditText) firstView.findViewById(R.id.search_school_name);
		
		CheckBox checkBox = (CheckBox) firstView.findViewById(R.id.checkbox);
		// Only stores "1" or "0"; the choice is sent with the next request.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					mIsDirect = "1";
				}else{
					mIsDirect ="0";
				}
				
			}
		});
		
		textView1 = (TextView) firstView.findViewById(R.id.textView);
		textView2 = (TextView) firstView.findViewById(R.id.textView2);
		
		noText = (TextView) firstView.findViewById(R.id.no_result);
	}

	/**
	 * Sends every current filter plus pageNo as a string, then reports through the handler created
	 * with the current accessType.
	 */
	@Override
	public void doHttpRequest() {
		
		// Refreshes the area label on each request from the inherited areaName.
		areaNameText.setText(areaName);
		RequestParams params = new RequestParams();
		params.put("areaCode", areaCode);
		params.put("sessionId", sessionId);
		params.put("schoolType", mSchoolType);
		params.put("intranet", mIntranet);
		params.put("bandwidth", mBandwidth);
		params.put("operator", mOperator);
		params.put("schoolName", mSchName);
		params.put("isDirect", mIsDirect);
		params.put("pageNo", pageNo+"");
		
		HttpRestClient.getCampusSearchInfo(params, new CommonJsonHandler(accessType){
			@Override
			public void onSuccess(JSONObject response) {
				// An empty "result" field is treated as success; any other value leaves the list
				// and labels unchanged.
				String result = response.optString("result").trim();
				if(TextUtils.isEmpty(result)){	
					// A search or pull refresh replaces the list. Other access types
					// append the new page to the rows already shown.
					if( CampusListFragment.this.accessType == Constants.NOT_PULL_TYPE || CampusListFragment.this.accessType ==Constants.PULL_DOWN_TYPE){
						 adapter.clear();
						 adapter.notifyDataSetChanged();
					}
					// Statistics are shown only for the first page; e.g. areaCnt 3 and schoolCnt
					// 12 give "符合条件的 共有3个地区 12所学校".
					if(pageNo == 1){	
						JSONObject statistics = response.optJSONObject("statisticalData");
						String s1 = "符合条件的"+" "+"共有" +statistics.optString("areaCnt")+"个地区"+" "+statistics.optString("schoolCnt")+"所学校";
						String s2 = "覆盖教师" +
								statistics.optString("teacherCnt")+" 人"+" "+"学生"+ 
								statistics.optString("studentCnt")+" 人";
						textView1.setText(s1);
						textView2.setText(s2);
					}
					
					JSONObject pageinfo = response.optJSONObject("pageInfo");
					// Page counts arrive as strings and are parsed before use.
					setPageTotal(Integer.parseInt(pageinfo.optString("pageTotal")));
					int pageSize = Integer.parseInt(pageinfo.optString("pageSize"));
					JSONArray schools = response.optJSONArray("resultList");
					// On an empty list pageNo is left as it was, so the next load asks for the
					// same page.
					if(schools.length() == 0 ){
						noText.setVisibility(View.VISIBLE);
					}else{
						noText.setVisibility(View.GONE);
						// Next page is the server's page plus one: if the server answers page 2,
						// the next load requests page 3.
						pageNo = Integer.parseInt(pageinfo.optString("pageNo")) +1;
						setPage(pageNo);
						for (int i = 0; i < schools.length(); i++) {
							JSONObject jsonObject = schools.optJSONObject(i);
							// Keys must match the ones getView reads back for each row.
							Map<String,String> map = new HashMap<String, String>();
							map.put("schoolName", jsonObject.optString("schoolName"));
							map.put("areaName", jsonObject.optString("areaName"));
							map.put("schoolType", jsonObject.optString("schoolType"));
							map.put("schoolnet", jsonObject.optString("schoolnet"));
							map.put("bandwidth", jsonObject.optString("bandwidth"));
							map.put("dx", jsonObject.optString("dx"));
							map.put("lt", jsonObject.optString("lt"));
							map.put("yd", jsonObject.optString("yd"));
							map.put("tt", jsonObject.optString("tt"));
							map.put("other", jsonObject.optString("other"));
							map.put("intranet", jsonObject.optString("intranet"));
							map.put("schoolId", jsonObject.optString("schoolId"));
							adapter.addItem(map);
						}
					}
					//加载更多定位
					listView.setSelection(adapter.getCount() - pageSize -1);
				}				
			}

			@Override
			public void onFailure(Throwable e, String msg) {
				super.onFailure(e, msg);
				// Only an explicit search clears rows and summaries on failure; pull and paging
				// failures keep what is shown.
				if(CampusListFragment.this.accessType == Constants.NOT_PULL_TYPE){
					adapter.clear();
					adapter.notifyDataSetChanged();
					textView1.setText("");
					textView2.setText("");
				}
			}
		});
	}
	
	/**
	 * Adds the network and operator fields to the holder's name, order and area fields.
	 */
	class ViewHolder extends BaseViewHolder{
		TextView type,isCNet,daikuan,isCiNet,isDX,isLT,isYD,isTT,isOther;
	}

	/**
	 * Draws the header at position 0 and school rows after it.
	 */
	class CampusSearchAdapter extends BaseListAdapter {

		public CampusSearchAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			
			View retview = null;
			// The header is returned as is and never used as a recycled row holder.
			if(i == 0){
				retview = firstView;
			}else{
				ViewHolder holder;
				if (view == null) {
					view = inflater.inflate(R.layout.campus_search_list_item, null);
					holder = new ViewHolder();
					assert view != null;
					holder.schoolName = (TextView) view.findViewById(R.id.name);
					holder.order = (TextView) view.findViewById(R.id.order);
					holder.areaName = (TextView) view.findViewById(R.id.area_name);
					holder.type =(TextView) view.findViewById(R.id.type);
					holder.isCNet =(TextView) view.findViewById(R.id.campus_net);
					holder.daikuan = (TextView) view.findViewById(R.id.bandwidth);
					holder.isDX =(TextView) view.findViewById(R.id.dx);
					holder.isLT =(TextView) view.findViewById(R.id.lt);
					holder.isYD =(TextView) view.findViewById(R.id.yd);
					holder.isTT =(TextView) view.findViewById(R.id.tt);
					holder.isOther =(TextView) view.findViewById(R.id.other);
					holder.isCiNet =(TextView) view.findViewById(R.id.city_net);
					view.setTag(holder);
				} else {
					holder = (ViewHolder)view.getTag();
				}
				// Row numbers start at 1 because position 0 is the header; position 3 shows "3"
				// and data row 2.
				holder.order.setText(""+i);
				Map<String, String> map = dataSource.get(i-1);
				if(map != null){
					holder.schoolName.setText(map.get("schoolName"));
					holder.areaName.setText(map.get("areaName"));
					holder.type.setText(map.get("schoolType"));
					holder.isCNet.setText(map.get("schoolnet"));
					holder.daikuan.setText(map.get("bandwidth"));
					holder.isDX.setText(map.get("dx"));
					holder.isLT.setText(map.get("lt"));
					holder.isYD.setText(map.get("yd"));
					holder.isTT.setText(map.get("tt"));
					holder.isOther.setText(map.get("other"));
					holder.isCiNet.setText(map.get("intranet"));
				}
				retview = view;
			}
			return retview;
		}
	}
	
	
	/**
	 * Builds the four intranet options and returns early if vg or the bandwidth list is null.
	 * Index 0 is "all" and starts selected; indices 1 to 3 are campus net, no campus net and
	 * unknown, matching the values onClick case 2 assigns.
	 */
	public void addView(CommonViewGroup vg){
		List<SchoolNetBandwidth> schoolNetBandwidthlist = propertyEntity.getSchoolNetBandwidthList();
		if(vg == null|| schoolNetBandwidthlist == null)
			return;
		for (int i = 0; i < 4; i++) {
			TextView t = getTextView(i);
			t.setTag(2);
			
			switch (i) {
			case 1:
				t.setText(getString(R.string.campus_net));
				break;
				
			case 2:
				t.setText(getString(R.string.no_campus_net));
				break;
				
			case 3:
				t.setText(getString(R.string.unknown));
				break;

			default:
				t.setText(getString(R.string.all_txt));
				t.setSelected(true);
				break;
			}
			
			vg.addView(t);
		}
	}
	
	/**
	 * Dispatches on the tapped view's tag to pick the selector group and compares its view ID with
	 * each child index. A re-tap of the current choice returns early. Index 0 means "all"; other
	 * indices look up entry i-1 in the matching property list, because child 0 has no list entry.
	 * E.g. tapping operator child 2 stores the key of operator list entry 1. No request is sent;
	 * the choice applies to the next search or pull.
	 */
	@Override
	public void onClick(View view) {
		super.onClick(view);
		if(view == rightBtn)return;
		
		int id = view.getId();
		// Every view reaching this line needs an Integer tag, or the cast fails.
		int tag = (Integer) view.getTag();
		switch (tag) {

		case 1:
			if (currentId == id)
				return;
			for (int i = 0; i < typeVg.getChildCount(); i++) {
				if (id == i) {
					typeVg.getChildAt(i).setSelected(true);
					currentId = id;
					if( i == 0){
						// School type uses an empty string for "all", while the other filters send
						// the literal "all".
						mSchoolType = "";
					}else{
						mSchoolType = propertyEntity.getSchoolTypeList().get(i-1).getPropertyKey();
					}
						
				} else {
					typeVg.getChildAt(i).setSelected(false);
				}
			}
			break;
		case 2:
			if (currentId2 == id)
				return;
			for (int i = 0; i < intraVg.getChildCount(); i++) {
				if (id == i) {
					intraVg.getChildAt(i).setSelected(true);
					currentId2 = id;
					if(i == 0){
						mIntranet = "all";
					}else if(i == 1){
						mIntranet = "1";
					}else if(i == 2){
						mIntranet = "0";
					}else{
						mIntranet = "2";
					}
				} else {
					intraVg.getChildAt(i).setSelected(false);
				}
			}
			break;
		case 3:
			if (currentId3 == id)
				return;
			for (int i = 0; i < bandVg.getChildCount(); i++) {
				if (id == i) {
					bandVg.getChildAt(i).setSelected(true);
					currentId3 = id;
					if(i == 0){
						mBandwidth = "all";
					}else{
						System.out.println("---->>"+ propertyEntity);
						mBandwidth = propertyEntity.getSchoolNetBandwidthList().get(i-1).getPropertyKey();
					}
				} else {
					bandVg.getChildAt(i).setSelected(false);
				}
			}
			break;
		case 4:
			if (currentId4 == id)
				return;
			for (int i = 0; i < operatorVg.getChildCount(); i++) { 
				if (id == i) {
					operatorVg.getChildAt(i).setSelected(true);
					currentId4 = id;
					if(i == 0){
						mOperator = "all";
					}else{
						mOperator = propertyEntity.getOperatorList().get(i-1).getPropertyKey();
					}
				} else {
					operatorVg.getChildAt(i).setSelected(false);
				}
			}
			break;
		default:
			break;
		}
	}
}
