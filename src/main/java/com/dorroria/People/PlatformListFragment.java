/*
 * Shows a paged, filterable list of schools with their platform data. The header row holds the
 * area label, name and platform fields, school-type and platform-level chips, a direct-only
 * checkbox and the result counts; the rows below it come from a platform search request. Chip
 * clicks and the checkbox only update filter fields. The search button and pull-to-refresh call
 * doHttpRequest, which sends those fields with pageNo. Its success handler replaces or extends the
 * adapter's rows according to accessType and moves pageNo to the page after the one returned.
 */
package com.dorroria.People;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dorroria.Constants;
import com.dorroria.base.BaseListAdapter;
import com.dorroria.base.BaseListFragment;
import com.dorroria.base.BaseViewHolder;
import com.dorroria.eduinfo.R;
import com.dorroria.entity.PlatformLevel;
import com.dorroria.entity.SchoolType;
import com.dorroria.http.HttpRestClient;
import com.dorroria.widget.CommonViewGroup;
import com.dorroria.widget.wheel.PullDownView;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most filter and paging state, such as pageNo, accessType, platformLevel, mSchoolType, plat,
 * mSchName, mIsDirect and areaCode, is inherited from BaseListFragment. This class keeps only the
 * header widgets and the two selected chip indices.
 */
public class PlatformListFragment extends BaseListFragment {

    /**
     * Header view from getFirstView; the adapter returns it for list position 0, so data rows
     * start at position 1.
     */
    private View firstView;
    private TextView areaNameText;
    private EditText schNameView;
    private EditText platNameView;
    /**
     * Chip groups for school type and platform level. A chip's id is its child index, and onClick
     * maps that index to the matching property list entry.
     */
    private CommonViewGroup typeVg;
    private CommonViewGroup levelVg;
    /**
     * schNum and textView show the school and teacher/student counts taken from the first page of
     * a reply; noText shows when a reply has no rows.
     */
    private TextView schNum;
    private TextView textView;
    private TextView noText;


    private PeopleSearchAdapter adapter;
    /**
     * Child index of the selected school-type chip; onClick ignores clicks on the chip at this
     * index.
     */
    private int currentId;
    /**
     * Child index of the selected platform-level chip, set either by a preset level or by onClick.
     */
    private int currentId2;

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
                // hasFinished stops a pull-to-refresh from starting while a request is still open.
                // Refresh reloads page 1, and PULL_DOWN_TYPE makes a successful reply replace the
                // list instead of adding to it.
                if (hasFinished) {
                    pageNo = 1;
                    accessType = Constants.PULL_DOWN_TYPE;
                    doHttpRequest();
                }
            }
        });
        initFirstView();

        // A level key left in Constants preselects that level. The key matching list entry k
        // selects chip k+1, because chip 0 is "all"; for example, a key equal to the third entry's
        // key selects levelVg child 3.
        platformLevel = Constants.getParams();
        if(null == platformLevel){
            platformLevel = "all";
        }else{
            TextView textView = null;
            List<PlatformLevel> list = propertyEntity.getPlatformLevelList();
            if(platformLevel.equals(list.get(0).getPropertyKey())){
                textView = (TextView) levelVg.getChildAt(1);
            }else if(platformLevel.equals(list.get(1).getPropertyKey())){
                textView = (TextView) levelVg.getChildAt(2);
            }else if(platformLevel.equals(list.get(2).getPropertyKey())){
                textView = (TextView) levelVg.getChildAt(3);
            }else if(platformLevel.equals(list.get(3).getPropertyKey())){
                textView = (TextView) levelVg.getChildAt(4);
            }else if(platformLevel.equals(list.get(4).getPropertyKey())){
                textView = (TextView) levelVg.getChildAt(5);
            }else if(platformLevel.equals(list.get(5).getPropertyKey())){
                textView = (TextView) levelVg.getChildAt(6);
            }else if(platformLevel.equals("all")){
                textView = (TextView) levelVg.getChildAt(0);
            }
            // Marks only the matched chip as selected and records its index, so a later click on
            // that same chip changes nothing.
            for(int i = 0; i < levelVg.getChildCount(); i++){
                TextView v = (TextView) levelVg.getChildAt(i);
                assert v != null;
                if(v == textView){
                    v.setSelected(true);
                    currentId2 = i;
                }else{
                    v.setSelected(false);
                }
            }

        }

        // The first request is sent only after initFirstView, because doHttpRequest writes to
        // areaNameText and the count views. Constants is then set to "all", so a later creation of
        // this fragment matches the "all" chip instead of repeating the preset.
        doHttpRequest();
        //Resume the initialization status
        Constants.setParams("all");
    }

    private void initFirstView() {
        firstView = getFirstView(R.layout.platform_search_header);
        areaNameText = (TextView) firstView.findViewById(R.id.city_name);
        areaNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built on each tap and then shown at the bottom of the screen.
                initPopupWindow();
                popupWindow.showAtLocation(v,Gravity.BOTTOM,0,0);
            }
        });
        firstView.findViewById(R.id.arrow).setVisibility(View.INVISIBLE);
        schNameView = (EditText) firstView.findViewById(R.id.search_school_name);
        platNameView = (EditText) firstView.findViewById(R.id.search_level_name);

        typeVg = (CommonViewGroup) firstView.findViewById(R.id.vg);
        levelVg = (CommonViewGroup) firstView.findViewById(R.id.vg2);
        addChildView2(typeVg);
        addChildView3(levelVg);

        // Both indices start at 0, the "all" chip that starts selected; a preset level in
        // onViewCreated moves currentId2 to its chip.
        currentId = 0;
        currentId2 = 0;

        View btn = firstView.findViewById(R.id.search_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new search always starts again at page 1 with the trimmed field text.
                // NOT_PULL_TYPE makes success replace the list and failure clear the counts.
                pageNo = 1;
                plat = platNameView.getText().toString().trim();
                mSchName = schNameView.getText().toString().trim();
                accessType = Constants.NOT_PULL_TYPE;

                doHttpRequest();
            }
        });

        // The checkbox only sets mIsDirect to "1" or "0"; the value is sent with the next request.
        CheckBox cb = (CheckBox) firstView.findViewById(R.id.checkbox);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    mIsDirect = "1";
                } else {
                    mIsDirect = "0";
                }
            }
        });

        schNum = (TextView) firstView.findViewById(R.id.fit_school_num);
        textView = (TextView) firstView.findViewById(R.id.text);
        noText = (TextView) firstView.findViewById(R.id.no_result);
    }

    @Override
    public void doHttpRequest() {
        // Each request rewrites the area label and sends the current filter fields as they stand,
        // so chip and checkbox changes take effect only when a request is sent.
        areaNameText.setText(areaName);
        RequestParams params = new RequestParams();
        params.put("areaCode", areaCode);
        params.put("sessionId",sessionId);
        params.put("schoolType",mSchoolType);
        params.put("platformLevel",platformLevel);
        params.put("platform",plat);
        params.put("schoolName",mSchName);
        params.put("isDirect",mIsDirect);

        params.put("pageNo", "" + pageNo);
        // The handler gets the accessType of this call, while the callbacks below read the
        // fragment's accessType when the reply arrives.
        HttpRestClient.getPlatformSearchInfo(params, new CommonJsonHandler(accessType) {
            @Override
            public void onSuccess(JSONObject object) {
                String result = object.optString("result").trim();
                // An empty "result" string marks success; any other value leaves the rows and
                // counts as they were.
                if (TextUtils.isEmpty(result)) {
                    // Search and refresh replace the rows; any other accessType appends this page
                    // to the rows already shown.
                    if (PlatformListFragment.this.accessType == Constants.NOT_PULL_TYPE || PlatformListFragment.this.accessType == Constants.PULL_DOWN_TYPE) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                    }
                    JSONObject pageJson = object.optJSONObject("pageInfo");
                    // pageTotal and pageSize arrive as strings and must be numeric, because
                    // Integer.parseInt throws NumberFormatException on anything else.
                    setPageTotal(Integer.parseInt(pageJson.optString("pageTotal")));
                    int pageSize = Integer.parseInt(pageJson.optString("pageSize"));

                    // pageNo is still the page that was requested at this point, so the summary
                    // counts are set only from the first page.
                    if (pageNo == 1) {
                        JSONObject sDataJson = object.optJSONObject("statisticalData");

                        String schoolText = "符合条件的"+sDataJson.optString("schoolCnt").trim()+"所学校";
                        schNum.setText(schoolText);
                        String teacherText = "覆盖教师"+sDataJson.optString("teacherCnt")+" 人 学生"+sDataJson.optString("studentCnt") + " 人";
                        textView.setText(teacherText);
                    }

                    JSONArray resultJson = object.optJSONArray("resultList");
                    // An empty list shows the no-result text and leaves pageNo unchanged.
                    if (resultJson.length() == 0) {
                        noText.setVisibility(View.VISIBLE);
                    } else {
                        noText.setVisibility(View.GONE);
                        // The next page to request is one past the page the server reports; for
                        // example, a reply for page 2 sets pageNo to 3.
                        pageNo = (Integer.parseInt(pageJson.optString("pageNo")) + 1);
                        setPage(pageNo);
                        for (int i = 0; i < resultJson.length(); i++) {
                            JSONObject jsonObject = resultJson.optJSONObject(i);
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("schoolName", jsonObject.optString("schoolName"));
                            map.put("areaName", jsonObject.optString("areaName"));
                            map.put("schoolType", jsonObject.optString("schoolType"));
                            map.put("teacherCnt", jsonObject.optString("teacherCnt"));
                            map.put("teacherSpaceCnt", jsonObject.optString("teacherSpaceCnt"));
                            map.put("studentCnt", jsonObject.optString("studentCnt"));
                            map.put("studentSpaceCnt", jsonObject.optString("studentSpaceCnt"));
                            map.put("platformUrl", jsonObject.optString("platformUrl"));
                            map.put("platformLevel", jsonObject.optString("platformLevel"));
                            map.put("schoolId", jsonObject.optString("schoolId"));
                            adapter.addItem(map);
                        }
                    }
                    // Scrolls to just before the rows of the latest page. With getCount() at 21
                    // and pageSize at 10, position 10 is selected.
                    listView.setSelection(adapter.getCount() - pageSize - 1);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);

                // Only a failed search clears the rows and counts; a failed refresh or page load
                // keeps what is already shown.
                if(PlatformListFragment.this.accessType == Constants.NOT_PULL_TYPE){
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    schNum.setText("");
                    textView.setText("");
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Any other view reaching this point must carry an Integer tag, 1 for a type chip and 2
        // for a level chip, and an id equal to its child index. A view with no tag fails when the
        // tag is unboxed.
        if (view != rightBtn) {
            int id = view.getId();
            int tag = (Integer) view.getTag();
            switch (tag) {
                case 1:
                    // Chip 0 clears mSchoolType, and chip k uses school-type entry k-1. Nothing is
                    // requested until the search button is pressed.
                    if (currentId != id) {
                        for (int i = 0; i < typeVg.getChildCount(); i++) {
                            if (id == i) {
                                typeVg.getChildAt(i).setSelected(true);
                                currentId = id;
                                if (i == 0) {
                                    mSchoolType = "";
                                } else {
                                    List<SchoolType> list = propertyEntity.getSchoolTypeList();
                                    mSchoolType = list.get(i - 1).getPropertyKey();
                                }

                            } else {
                                typeVg.getChildAt(i).setSelected(false);
                            }
                        }
                    }
                    break;
                case 2:
                    // Chip 0 sets the level to "all", and chip k uses level entry k-1; for
                    // example, id 2 takes the second entry's key.
                    if (currentId2 != id) {
                        for (int i = 0; i < levelVg.getChildCount(); i++) {
                            if (id == i) {
                                levelVg.getChildAt(i).setSelected(true);
                                currentId2 = id;
                                if (i == 0) {
                                    platformLevel = "all";
                                } else {
                                    List<PlatformLevel> list =propertyEntity.getPlatformLevelList();
                                    platformLevel = list.get(i - 1).getPropertyKey();
                                }

                            } else {
                                levelVg.getChildAt(i).setSelected(false);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Adapter that returns the header view for position 0; position i shows dataSource entry i-1,
     * with i as its order number.
     */
    class PeopleSearchAdapter extends BaseListAdapter {
        public PeopleSearchAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (i == 0) {
                return firstView;
            } else {
                ViewHolder holder;
                // Rows are inflated once and keep their ViewHolder in the view tag, so a recycled
                // row only needs its texts set again.
                if (view == null) {
                    view = inflater.inflate(R.layout.people_search_list_item, null);
                    holder = new ViewHolder();
                    assert view != null;
                    holder.schoolName = (TextView) view.findViewById(R.id.name);
                    holder.order = (TextView) view.findViewById(R.id.order);
                    holder.areaName = (TextView) view.findViewById(R.id.area_name);
                    holder.type = (TextView) view.findViewById(R.id.type);
                    holder.tea = (TextView) view.findViewById(R.id.tea_num_space);
                    holder.stu = (TextView) view.findViewById(R.id.stu_num_space);
                    holder.level = (TextView) view.findViewById(R.id.level);
                    holder.ym = (TextView) view.findViewById(R.id.ym);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                // The header takes position 0, so the first data row shows order 1.
                holder.order.setText("" + i);
                Map<String, String> dataItem = dataSource.get(i - 1);

                if (dataItem != null) {
                    holder.schoolName.setText(dataItem.get("schoolName"));
                    holder.areaName.setText(dataItem.get("areaName"));
                    holder.type.setText(dataItem.get("schoolType"));
                    holder.tea.setText(dataItem.get("teacherCnt") + "/" + dataItem.get("teacherSpaceCnt"));
                    holder.stu.setText(dataItem.get("studentCnt") + "/" + dataItem.get("studentSpaceCnt"));
                    holder.level.setText(dataItem.get("platformLevel"));
                    holder.ym.setText(dataItem.get("platformUrl"));
                }
            }
            return view;
        }
    }

    /**
     * Adds the row's type, count, level and address fields; schoolName, order and areaName come
     * from BaseViewHolder.
     */
    class ViewHolder extends BaseViewHolder {
        TextView type;
        TextView tea;
        TextView stu;
        TextView level;
        TextView ym;
    }

}
