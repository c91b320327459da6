/*
 * Lists schools with their multimedia classroom counts in a paged, pull-to-refresh list whose
 * first row is a search header holding a school-name box, a "direct" checkbox, school-type tabs
 * and summary statistics. onViewCreated wires the adapter and refresh handler, builds the header,
 * then issues the first request. doHttpRequest sends the current filters and page number. Its
 * handler replaces or extends the rows, fills the statistics on page 1 and advances pageNo for the
 * next load. The header sits at adapter position 0, so every data row is offset by one from
 * dataSource.
 */
package com.dorroria.School;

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

public class MultipleMediaListFragment extends BaseListFragment{
    /**
     * Index of the selected school-type tab inside vg, compared with the clicked view's id in
     * onClick; it starts at 0, the "all" tab.
     */
    private int currentId;
    private CommonViewGroup vg;
    private EditText schName;
    private TextView textView1,textView2,textView3,noText;
    private MediaSearchAdapter adapter;
    private TextView areaNameText;
    /**
     * Header view built once in initFirstView and returned by the adapter for position 0 instead
     * of a recycled row.
     */
    private View firstView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter=new MediaSearchAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new onScrollListener());
        listView.setOnItemClickListener(new CommonItemClickListener(adapter));
        // Refreshes only when hasFinished is set, so a pull during a running request is ignored;
        // PULL_DOWN_TYPE makes onSuccess clear the old rows before adding page 1.
        pullDownView.setUpdateHandle(new PullDownView.UpdateHandle() {
            @Override
            public void onUpdate() {
                if (hasFinished) {
                    pageNo=1;
                    accessType=Constants.PULL_DOWN_TYPE;
                    doHttpRequest();
                }
            }
        });
        // Must run before doHttpRequest, which writes areaNameText, and before its handler writes
        // the header text views; all of these are looked up here.
        initFirstView();
        doHttpRequest();
    }

    private void initFirstView(){
        firstView = getFirstView(R.layout.campus_media_search_header);
        areaNameText=(TextView)firstView.findViewById(R.id.city_name);
        areaNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is prepared on every tap through the inherited initPopupWindow and
                // then shown at the bottom of the screen.
                initPopupWindow();
                popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
            }
        });
        firstView.findViewById(R.id.arrow).setVisibility(View.INVISIBLE);

		vg= (CommonViewGroup) firstView.findViewById(R.id.vg);
		// Fills vg with the type tabs; currentId 0 matches the first tab, which onClick treats as
		// "all".
		addChildView2(vg);
		currentId=0;

        Button searchBtn=(Button)firstView.findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
            // A new search restarts at page 1 with the trimmed name; NOT_PULL_TYPE makes the
            // handler replace the list and makes a failure clear it. schName is assigned below,
            // but this listener runs only on a later click.
            pageNo=1;
            mSchName=schName.getText().toString().trim();
                accessType=Constants.NOT_PULL_TYPE;
            doHttpRequest();
			}
		});
        schName = (EditText)firstView.findViewById(R.id.search_school_name);
        CheckBox checkBox = (CheckBox)firstView.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Only stores "1" or "0"; the value is sent with the next request, not applied to
                // the current list.
                if(isChecked){
                    mIsDirect = "1";
                }else{
                    mIsDirect = "0";
                }
            }
        });
        textView1 = (TextView)firstView.findViewById(R.id.textView);
        textView2 = (TextView)firstView.findViewById(R.id.textView2);
        textView3 = (TextView)firstView.findViewById(R.id.textView3);
        noText = (TextView)firstView.findViewById(R.id.no_result);
    }

    class MediaSearchAdapter extends BaseListAdapter{
        public MediaSearchAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // the first row is the search header
            if(position==0){
                return firstView;
            }
            // Standard holder reuse: a new row is inflated and tagged only when no recycled view
            // is given.
            ViewHolder vh=null;
            if(convertView==null){
                convertView=inflater.inflate(R.layout.campus_media_search_list_item, null);
                vh=new ViewHolder();
                assert convertView != null;
                vh.schoolName=(TextView)convertView.findViewById(R.id.name);
                vh.order=(TextView)convertView.findViewById(R.id.order);
                vh.areaName=(TextView)convertView.findViewById(R.id.area_name);
                vh.type=(TextView)convertView.findViewById(R.id.type);
                vh.classNum=(TextView)convertView.findViewById(R.id.class_num);
                vh.jhNum=(TextView)convertView.findViewById(R.id.jh);
                vh.zsNum=(TextView)convertView.findViewById(R.id.zs);
                vh.isTb=(TextView)convertView.findViewById(R.id.is_tb);
                convertView.setTag(vh);
            }else{
               vh=(ViewHolder) convertView.getTag();
            }
            // Because the header takes position 0, position is the 1-based rank and dataSource is
            // read at position-1; position 1 shows "1" with dataSource item 0.
            vh.order.setText(""+position);
            Map<String,String> map=dataSource.get(position-1);
            if(map!=null){
                vh.schoolName.setText(map.get("schoolName"));
                vh.areaName.setText(map.get("areaName"));
                vh.type.setText(map.get("schoolType"));
                vh.classNum.setText(map.get("stClassroomCnt"));
                vh.jhNum.setText(map.get("stClassroomMCnt"));
                vh.zsNum.setText(map.get("stClassroomZCnt"));
                // Rows built in onSuccess always store isTB through optString, so the key is
                // present; "1" shows 是 and anything else shows 否.
                if(map.get("isTB").equals("1")){
                    vh.isTb.setText("是");
                }else{
                    vh.isTb.setText("否");
                }
            }
            return convertView;
        }
    }

    /**
     * Adds the count, type and flag fields; the other holder fields used by getView are not
     * declared here, so they come from BaseViewHolder.
     */
    class ViewHolder extends BaseViewHolder{
        TextView classNum,jhNum,zsNum,isTb,type;						
    }

    @Override
    public void doHttpRequest() {
        // The header's area label is refreshed from areaName on every request, so an area picked
        // in the popup shows once the next load starts.
        areaNameText.setText(areaName);
        RequestParams params=new RequestParams();
        params.put("areaCode",areaCode);
        params.put("sessionId", sessionId);
        params.put("querySchoolType", mSchoolType);
        params.put("schoolName", mSchName);
        params.put("isDirect", mIsDirect);
        // pageNo is 1 after a search or refresh, otherwise the next page set by the previous
        // success.
        params.put("pageNo", pageNo+"");
        HttpRestClient.getMultipleMediaSearchInfo(params, new CommonJsonHandler(accessType){
			@Override
			public void onSuccess(JSONObject response) {
				Log.d("Multiple", response.toString());
                Log.d("Multiple", pageNo+"");
				// Only an empty or blank "result" counts as success; any other value leaves the
				// rows and header unchanged.
				String result = response.optString("result").trim();
                if (TextUtils.isEmpty(result)) {
                    // This reads the fragment's accessType, not the handler's. A search or
                    // pull refresh drops the old rows so the new page replaces the list rather
                    // than extending it.
                    if(MultipleMediaListFragment.this.accessType==Constants.NOT_PULL_TYPE||MultipleMediaListFragment.this.accessType==Constants.PULL_DOWN_TYPE){
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                    }
                    // Summary statistics describe the whole query, so they are rebuilt only for
                    // the first page. parseInt throws NumberFormatException on a non-numeric
                    // value, so these counts must arrive as integer strings.
                    if (pageNo == 1) {
                        JSONObject sDataJson = response.optJSONObject("statisticalData");
                        int total = Integer.parseInt(sDataJson.optString("classRoomCnt"));
                        int jCnt = Integer.parseInt(sDataJson.optString("classRoomMCnt"));
                        int zCnt = Integer.parseInt(sDataJson.optString("classRoomZCnt"));
                        String str1 = "符合条件的  " + sDataJson.optString("schoolCnt") + "所学校";
                        String str2 = "覆盖教师 " + sDataJson.optString("teacherCnt") + " 人,学生 " + sDataJson.optString("studentCnt") + " 人";
                        // Each rate comes from Constants.calculateRate with the part count first
                        // and classRoomCnt as the total.
                        String str3 = "共有教室 " + sDataJson.optString("classRoomCnt") + " 间"
                                    +"\r\n其中具有交互功能的多媒体教室 "+sDataJson.optString("classRoomMCnt")+" 间 占 "
                                        + Constants.calculateRate(jCnt, total)
                                    +"\r\n其中具有展示功能的多媒体教室 "+sDataJson.optString("classRoomZCnt")+" 间 占 "
                                        + Constants.calculateRate(zCnt, total);
                        textView1.setText(str1);
                        textView2.setText(str2);
                        textView3.setText(str3);
                    }

                    JSONObject pageJson = response.optJSONObject("pageInfo");
                    Log.d("Multiple", pageJson.toString());
					// Stores the server's page count, which the inherited paging logic can use to
					// decide whether more pages remain.
					setPageTotal(Integer.parseInt(pageJson.optString("pageTotal")));
                    int pageSize = Integer.parseInt(pageJson.optString("pageSize"));
                    JSONArray resultJson = response.optJSONArray("schoolList");
                    // An empty page shows the no-result text and leaves pageNo as it was, so the
                    // same page is requested next time.
                    if(resultJson.length()==0){
                    	noText.setVisibility(View.VISIBLE);
                    } else {
                    	noText.setVisibility(View.GONE);
                        // The next page follows the server's reported page; a response for page 3
                        // sets pageNo to 4.
                        pageNo = Integer.parseInt(pageJson.optString("pageNo"))+1;
                        setPage(pageNo);
                        for(int i=0;i<resultJson.length();i++){
                            JSONObject jsonObject=resultJson.optJSONObject(i);
                            Map<String,String> map=new HashMap<String, String>();
                            map.put("schoolName",jsonObject.optString("schoolName"));
                            map.put("areaName",jsonObject.optString("areaName"));
                            map.put("schoolType",jsonObject.optString("schoolType"));
                            map.put("stClassroomCnt",jsonObject.optString("stClassroomCnt"));
                            map.put("stClassroomMCnt",jsonObject.optString("stClassroomMCnt"));
                            map.put("stClassroomZCnt",jsonObject.optString("stClassroomZCnt"));
                            map.put("isTB",jsonObject.optString("isTB"));
                            // schoolId is kept in the row map although getView does not display
                            // it.
                            map.put("schoolId",jsonObject.optString("schoolId"));
                            adapter.addItem(map);
                        }
                    }
                    // Moves the selection back one page plus one row from the end of the adapter;
                    // with getCount() of 41 and a pageSize of 20 it selects position 20.
                    listView.setSelection(adapter.getCount()-pageSize-1);
				}
			}

            @Override
            public void onFailure(Throwable e, String response) {
                super.onFailure(e, response);
                if (MultipleMediaListFragment.this.accessType == Constants.NOT_PULL_TYPE) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    textView1.setText("");
                    textView2.setText("");
                    textView3.setText("");
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v==rightBtn){
            return;
        }

            int id = v.getId();
            int tag = (Integer) v.getTag();
            // Tag 1 marks a school-type tab, whose view id equals its child index in vg; clicking
            // the selected tab again does nothing.
            if (tag == 1) {
                if (currentId != id) {
                    // Selects the clicked child and deselects the rest. Index 0 means "all", and
                    // index i maps to school type list entry i-1, so tab 2 uses entry 1's key.
                    // This method itself issues no request, so the new type takes effect on the
                    // next search or refresh.
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        if (id == i) {
                            vg.getChildAt(i).setSelected(true);
                            currentId = id;
                            if(i==0){
                                mSchoolType="all";
                            }else{
                                mSchoolType=propertyEntity.getSchoolTypeList().get(i-1).getPropertyKey();
                            }
                        } else {
                            vg.getChildAt(i).setSelected(false);
                        }
                    }
                }
            }
    }
}
