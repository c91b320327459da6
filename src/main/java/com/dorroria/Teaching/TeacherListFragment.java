/*
 * Shows a paged list of schools with their teacher-training counts, filtered by area, device type,
 * school name and a direct-only flag. A header view built once in initFirstView holds the filter
 * controls and the summary texts, and the adapter returns it as list position 0. The filter
 * controls only store values in inherited fields; doHttpRequest sends those fields with the
 * current pageNo. The success handler clears or appends rows depending on accessType, and it moves
 * pageNo to the page after the one the server returned. Searching and pull-down refresh both
 * restart at page 1.
 */
package com.dorroria.Teaching;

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

public class TeacherListFragment extends BaseListFragment {

    private TeacherSearchAdapter adapter;
    private View firstView;
    private Button searchBtn;
    private CheckBox checkBox;
    private CommonViewGroup vg;
    /**
     * Index in vg of the selected device-type child. It starts at 0, so a click on child 0 is
     * ignored until another child has been selected.
     */
    private int currentId;

    private TextView areaNameText;
    private EditText schoolName;

    private TextView textView;
    private TextView textView2;
    private TextView textView3;
    private TextView noText;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter must be set before the first request, because the success handler adds rows
        // to it.
        adapter = new TeacherSearchAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new onScrollListener());
        listView.setOnItemClickListener(new CommonItemClickListener(adapter));

        // A pull-down is ignored while a request is still running (hasFinished false); otherwise
        // it reloads from page 1 and the success handler replaces the rows.
        pullDownView.setUpdateHandle(new PullDownView.UpdateHandle() {
            @Override
            public void onUpdate() {
                if (hasFinished) {
                    pageNo = 1;
                    accessType = Constants.PULL_DOWN_TYPE;
                    doHttpRequest();
                }
            }
        });

        // This must run before doHttpRequest: the request writes areaNameText at once, and the
        // response handlers write the summary TextViews and noText.
        initFirstView();
        doHttpRequest();
    }

    /**
     * Inflates the list header and wires its filter controls. Only the search button and a
     * pull-down start a request; the other controls just change the values the next request sends.
     */
    private void initFirstView() {
        firstView = getFirstView(R.layout.teacher_search_header);
        firstView.findViewById(R.id.arrow).setVisibility(View.INVISIBLE);

        vg = (CommonViewGroup) firstView.findViewById(R.id.vg);
        addChildView(vg);

        checkBox = (CheckBox) firstView.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is sent as the string "1" or "0" in the isDirect parameter.
                if (isChecked) {
                    mIsDirect = "1";
                } else {
                    mIsDirect = "0";
                }
            }
        });

        searchBtn = (Button) firstView.findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The school name is read only here, so text typed without pressing search is not
                // used by later pull-down or paging requests. Those requests resend the last
                // searched name.
                mSchName = schoolName.getText().toString().trim();
                // A new search starts again at page 1 with NOT_PULL_TYPE, so the success handler
                // clears the old rows.
                pageNo = 1;
                accessType = Constants.NOT_PULL_TYPE;
                doHttpRequest();
            }
        });

        areaNameText = (TextView) firstView.findViewById(R.id.city_name);
        areaNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is rebuilt on every tap before it is shown at the bottom of the
                // screen.
                initPopupWindow();
                popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
            }
        });

        schoolName = (EditText) firstView.findViewById(R.id.search_school_name);

        textView = (TextView) firstView.findViewById(R.id.textView);
        textView2 = (TextView) firstView.findViewById(R.id.textView2);
        textView3 = (TextView) firstView.findViewById(R.id.textView3);
        noText = (TextView) firstView.findViewById(R.id.no_result);
    }

    @Override
    public void doHttpRequest() {

        // The label is refreshed from areaName on each request, so it matches the area whose
        // areaCode is sent.
        areaNameText.setText(areaName);

        RequestParams params = new RequestParams();
        params.put("areaCode", areaCode);
        params.put("sessionId", sessionId);
        params.put("queryDeviceType", mDeviceType);
        params.put("querySchoolName", mSchName);
        params.put("isDirect", mIsDirect);
        // pageNo is sent as a decimal string, e.g. 3 becomes "3".
        params.put("pageNo", pageNo + "");
        HttpRestClient.getTeacherSearchInfo(params,
                new CommonJsonHandler(accessType) {

                    @Override
                    public void onSuccess(JSONObject json) {
                        // An empty "result" means success. A non-empty result skips all handling,
                        // so the list and page counter stay as they were.
                        String result = json.optString("result").trim();
                        if (TextUtils.isEmpty(result)) {
                            // A search or pull-down refresh replaces the list, while any
                            // other access type appends to it.
                            if (TeacherListFragment.this.accessType == Constants.NOT_PULL_TYPE || TeacherListFragment.this.accessType == Constants.PULL_DOWN_TYPE) {
                                adapter.clear();
                                adapter.notifyDataSetChanged();
                            }
                            // The summary texts are filled only for the first page. Later pages
                            // leave the totals from page 1 on screen.
                            if (TeacherListFragment.this.pageNo == 1) {
                                JSONObject sDataJson = json.optJSONObject("statisticalData");
                                assert sDataJson != null;
                                String s1 = "符合条件的 共有 " + sDataJson.optString("schoolCnt") + " 所学校";
                                String s2 = "覆盖教师 " + sDataJson.optString("teacherCnt") + " 人";
                                String s3 = "国训 " + sDataJson.optString("guojiaTeacherCnt") + " 人 " +
                                        "省训 " + sDataJson.optString("proviceTeacherCnt") + " 人 " +
                                        "市训 " + sDataJson.optString("cityTeacherCnt") + " 人 " +
                                        "县训 " + sDataJson.optString("countyTeacherCnt") + " 人";

                                textView.setText(s1);
                                textView2.setText(s2);
                                textView3.setText(s3);
                            }


                            JSONObject pageJson = json.optJSONObject("pageInfo");
                            // pageTotal, pageSize and pageNo arrive as strings. A missing key
                            // gives "" from optString, and Integer.parseInt then throws
                            // NumberFormatException.
                            setPageTotal(Integer.parseInt(pageJson.optString("pageTotal")));
                            int pageSize = Integer.parseInt(pageJson.optString("pageSize"));
                            JSONArray schoolJson = json.optJSONArray("schoolList");
                            // With no schools, the "no result" text is shown and pageNo is not
                            // advanced, so the next request asks for the same page again.
                            if (schoolJson.length() == 0) {
                                noText.setVisibility(View.VISIBLE);
                            } else {
                                noText.setVisibility(View.GONE);
                                // The next page is one past the page the server reports: server
                                // pageNo "2" makes the field 3.
                                TeacherListFragment.this.pageNo = Integer.parseInt(pageJson.optString("pageNo")) + 1;
                                setPage(TeacherListFragment.this.pageNo);
                                for (int i = 0; i < schoolJson.length(); i++) {
                                    JSONObject childJson = schoolJson.optJSONObject(i);
                                    // Each school becomes a map of strings, and getView reads it
                                    // back by these same keys.
                                    Map<String, String> map = new HashMap<>();
                                    map.put("schoolName", childJson.optString("schoolName"));
                                    map.put("areaName", childJson.optString("areaName"));
                                    map.put("deviceType", childJson.optString("deviceType"));
                                    map.put("teacherCnt", childJson.optString("teacherCnt"));
                                    map.put("guojiaTeacherCnt", childJson.optString("guojiaTeacherCnt"));
                                    map.put("proviceTeacherCnt", childJson.optString("proviceTeacherCnt"));
                                    map.put("cityTeacherCnt", childJson.optString("cityTeacherCnt"));
                                    map.put("countyTeacherCnt", childJson.optString("countyTeacherCnt"));
                                    map.put("schoolId", childJson.optString("schoolId"));
                                    adapter.addItem(map);
                                }
                            }
                            // Scrolls so the newly added page comes into view: with getCount 41
                            // and pageSize 20 this selects position 20.
                            listView.setSelection(adapter.getCount() - pageSize - 1);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);

                        // Only a failed search wipes the rows and the summary. After a failed
                        // pull-down or page load, the rows already shown stay.
                        if (TeacherListFragment.this.accessType == Constants.NOT_PULL_TYPE) {
                            adapter.clear();
                            adapter.notifyDataSetChanged();
                            textView.setText("");
                            textView2.setText("");
                            textView3.setText("");
                        }
                    }
                }
        );

    }

    /**
     * Handles clicks on the device-type children of vg. Each child's id is its index, and a tag of
     * 0 marks it as a device-type choice. Any clicked view other than rightBtn must carry an
     * Integer tag, or the cast throws.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v != rightBtn) {
            int id = v.getId();
            int tag = (Integer) v.getTag();
            if (tag == 0) {
                if (currentId != id) {
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        // Exactly one child is selected: the clicked one is marked and every other
                        // one is cleared.
                        if (id == i) {
                            vg.getChildAt(i).setSelected(true);
                            currentId = id;

                            // Child 0 means all device types, sent as an empty string. Child i
                            // maps to deviceTypeList entry i - 1, so child 2 takes the key of
                            // entry 1.
                            if (i == 0) {
                                mDeviceType = "";
                            } else {
                                // The choice is only stored; it is applied when the next search or
                                // refresh runs.
                                mDeviceType = propertyEntity.getDeviceTypeList().get(i - 1).getPropertyKey();
                            }
                        } else {
                            vg.getChildAt(i).setSelected(false);
                        }
                    }
                }
            }
        }
    }


    /**
     * Row adapter whose position 0 is the shared header view. Position p shows dataSource entry p
     * - 1.
     */
    public class TeacherSearchAdapter extends BaseListAdapter {

        public TeacherSearchAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The header is returned as-is and never recycled through the ViewHolder path.
            if (position == 0) {
                return firstView;
            }
            ViewHolder holder;
            if (convertView == null) {
                // Inflated without a parent; the holder is kept in the view's tag so recycled rows
                // skip the findViewById lookups.
                convertView = inflater.inflate(R.layout.teacher_search_list_item, null);
                holder = new ViewHolder();
                holder.schoolName = (TextView) convertView.findViewById(R.id.name);
                holder.order = (TextView) convertView.findViewById(R.id.order);
                holder.areaName = (TextView) convertView.findViewById(R.id.area_name);
                holder.teaNum = (TextView) convertView.findViewById(R.id.t_num);
                holder.btn1 = (Button) convertView.findViewById(R.id.btn1);
                holder.txt = (TextView) convertView.findViewById(R.id.txt1);
                holder.txt1 = (TextView) convertView.findViewById(R.id.g_tea_num);
                holder.txt2 = (TextView) convertView.findViewById(R.id.p_tea_num);
                holder.txt3 = (TextView) convertView.findViewById(R.id.s_tea_num);
                holder.txt4 = (TextView) convertView.findViewById(R.id.x_tea_num);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The order number equals the list position, so the first school shows "1".
            holder.order.setText(position + "");
            Map<String, String> map = dataSource.get(position - 1);
            assert map != null;
            holder.schoolName.setText(map.get("schoolName"));
            holder.areaName.setText(map.get("areaName"));
            holder.teaNum.setText(map.get("teacherCnt"));
            holder.txt1.setText(map.get("guojiaTeacherCnt"));
            holder.txt2.setText(map.get("proviceTeacherCnt"));
            holder.txt3.setText(map.get("cityTeacherCnt"));
            holder.txt4.setText(map.get("countyTeacherCnt"));
            // Values come from optString, which stores "" for a missing key, so deviceType holds a
            // string that equals can be called on.
            String deviceType = map.get("deviceType");
            holder.txt.setText(deviceType);
            // The four known device labels each get their own icon; any other label, including an
            // empty one, falls back to jxd_else_icon.
            if (deviceType.equals("卫星")) {
                holder.btn1.setBackgroundResource(R.drawable.jxd_satellite_icon);
            } else if (deviceType.equals("网络")) {
                holder.btn1.setBackgroundResource(R.drawable.jxd_globe_icon);
            } else if (deviceType.equals("硬盘")) {
                holder.btn1.setBackgroundResource(R.drawable.jxd_hard_disk_icon);
            } else if (deviceType.equals("未配备")) {
                holder.btn1.setBackgroundResource(R.drawable.jxd_else_icon1);
            } else {
                holder.btn1.setBackgroundResource(R.drawable.jxd_else_icon);
            }

            return convertView;
        }

    }

    /**
     * Adds the row's device-type label, icon button and the total and per-level teacher counts to
     * the fields BaseViewHolder provides.
     */
    class ViewHolder extends BaseViewHolder {
        TextView txt;
        TextView teaNum;
        TextView txt1;
        TextView txt2;
        TextView txt3;
        TextView txt4;
        Button btn1;
    }

}
