/*
 * Runs a paged search of schools by resource reception. The header view holds the filters: a
 * reception radio group, a direct checkbox and a name field. They set mReceive, mIsDirect and
 * mSchName, which doHttpRequest sends with the area, session and pageNo. A search (NOT_PULL_TYPE)
 * or a pull-down (PULL_DOWN_TYPE) resets to page 1 and replaces the rows; any other access type
 * appends them. On creation it reads the shared value that ResourceChartFragment sets through
 * Constants to preselect a radio button, then clears it.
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
import com.dorroria.widget.wheel.PullDownView;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceListFragment extends BaseListFragment {
    /**
     * Summary lines filled from the first page of results. noText appears when a page returns no
     * schools.
     */
    private TextView textView, textView2, textView3, noText;
    private EditText schoolName;
    private TextView areaNameText;
    private RadioGroup receiveRg;
    /**
     * Header view holding the filters. The adapter also returns it as row 0.
     */
    private View firstView;
    private ResourceSearchAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new ResourceSearchAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new onScrollListener());
        listView.setOnItemClickListener(new CommonItemClickListener(adapter));
        pullDownView.setUpdateHandle(new PullDownView.UpdateHandle() {
            @Override
            public void onUpdate() {
                // A refresh is ignored while a request is still running. PULL_DOWN_TYPE makes a
                // successful response replace the list instead of appending.
                if (hasFinished) {
                    pageNo = 1;
                    accessType = Constants.PULL_DOWN_TYPE;
                    doHttpRequest();
                }
            }
        });
        initFirstView();
        // initFirstView must run first. Checking a button fires the group listener, which
        // recomputes mReceive from that button's id. A null value only becomes "", with no button
        // checked.
        mReceive = Constants.getParams();
        if (mReceive == null) {
            mReceive = "";
        } else if (mReceive.equals("")) {
            RadioButton radioButton = (RadioButton) receiveRg.getChildAt(0);
            assert radioButton != null;
            radioButton.setChecked(true);
        } else if (mReceive.equals("1")) {
            RadioButton radioButton = (RadioButton) receiveRg.getChildAt(1);
            assert radioButton != null;
            radioButton.setChecked(true);
        }
        doHttpRequest();
        // The shared value is cleared once used, so a later creation without a new value checks
        // the first button.
        Constants.setParams("");
    }

    private void initFirstView() {
        firstView = getFirstView(R.layout.resource_search_header);
        receiveRg = (RadioGroup) firstView.findViewById(R.id.receive_group);
        receiveRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int res) {
                // Maps the checked button to the value sent as queryIsRevice. When no button is
                // checked the id matches no case and the value becomes "". Changing it does not
                // start a request; it takes effect on the next one.
                switch (radioGroup.getCheckedRadioButtonId()) {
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
                }
            }
        });

        CheckBox checkBox = (CheckBox) firstView.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Sent as isDirect on the next request.
                if (b) {
                    mIsDirect = "1";
                } else {
                    mIsDirect = "0";
                }
            }
        });

        Button searchBtn = (Button) firstView.findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The school name is read only when Search is pressed. NOT_PULL_TYPE marks a new
                // search, which replaces the list.
                mSchName = schoolName.getText().toString().trim();
                pageNo = 1;
                accessType = Constants.NOT_PULL_TYPE;
                doHttpRequest();
            }
        });
        areaNameText = (TextView) firstView.findViewById(R.id.city_name);
        areaNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initPopupWindow();
                popupWindow.showAtLocation(view,
                        Gravity.BOTTOM, 0, 0);
            }
        });

        firstView.findViewById(R.id.arrow).setVisibility(View.INVISIBLE);
        schoolName = (EditText) firstView.findViewById(R.id.search_school_name);
        textView = (TextView) firstView.findViewById(R.id.textView);
        textView2 = (TextView) firstView.findViewById(R.id.textView2);
        textView3 = (TextView) firstView.findViewById(R.id.textView3);
        noText = (TextView) firstView.findViewById(R.id.no_result);
    }

    @Override
    public void doHttpRequest() {
        // Every request sends all current filter values, so a page fetched while scrolling keeps
        // the filters of the last search.
        areaNameText.setText(areaName);
        RequestParams params = new RequestParams();
        params.put("areaCode", areaCode);
        params.put("sessionId", sessionId);
        params.put("queryIsRevice", mReceive);
        params.put("querySchoolName", mSchName);
        params.put("isDirect", mIsDirect);
        params.put("pageNo", "" + pageNo);

        HttpRestClient.getResourceSearchInfo(params, new CommonJsonHandler(accessType) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.d("Resource", jsonObject.toString());
                String result = jsonObject.optString("result").trim();
                if (TextUtils.isEmpty(result)) {
                    // New searches and refreshes clear the list first. Any other access
                    // type appends the page to the existing rows.
                    if (accessType == Constants.NOT_PULL_TYPE || accessType == Constants.PULL_DOWN_TYPE) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                    }
                    // Summary statistics are read only from page 1; later pages leave them as they
                    // are.
                    if (pageNo == 1) {
                        JSONObject sDataJson = jsonObject.optJSONObject("statisticalData");
                        String schoolText = "符合条件的 共有 " + sDataJson.optString("schoolCnt") + " 所学校";
                        String coverText = "覆盖教师 " + sDataJson.optString("teacherCnt") + " 人 学生 " + sDataJson.optString("studentCnt") + " 人";
                        String useText = "应用资源教师 " + sDataJson.optString("useResTeacherCnt") + " 人 ";
                        textView.setText(schoolText);
                        textView2.setText(coverText);
                        textView3.setText(useText);
                    }

                    JSONObject pageJson = jsonObject.optJSONObject("pageInfo");
                    // pageSize and pageTotal must be integer strings, or parseInt throws.
                    int pageSize = Integer.parseInt(pageJson.optString("pageSize"));
                    setPageTotal(Integer.parseInt(pageJson.optString("pageTotal")));

                    JSONArray schoolJson = jsonObject.optJSONArray("schoolList");

                    if (schoolJson.length() == 0) {
                        noText.setVisibility(View.VISIBLE);
                    }
                    else {
                        noText.setVisibility(View.GONE);
                        // The next request asks for the page after the one returned: server page 3
                        // sets pageNo to 4. pageNo only advances when the page was not empty.
                        pageNo = Integer.parseInt(pageJson.optString("pageNo")) + 1;
                        setPage(pageNo);
                        for (int i = 0; i < schoolJson.length(); i++) {
                            JSONObject childJson = schoolJson.optJSONObject(i);
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("schoolName", childJson.optString("schoolName"));
                            map.put("areaName", childJson.optString("areaName"));
                            map.put("deviceType", childJson.optString("deviceType"));
                            map.put("teacherCnt", childJson.optString("teacherCnt"));
                            map.put("useResTeacherCnt", childJson.optString("useResTeacherCnt"));
                            map.put("schoolId", childJson.optString("schoolId"));
                            adapter.addItem(map);
                        }
                    }
                    // With 40 rows and a page size of 20, the selection moves to position 19.
                    listView.setSelection(adapter.getCount() - pageSize - 1);
                }
            }

            @Override
            public void onFailure(Throwable returnValue, String statusResponse) {
                super.onFailure(returnValue, statusResponse);
                // Only a failed new search clears the rows and summary; a failed refresh or page
                // load keeps what is shown.
                if (accessType == Constants.NOT_PULL_TYPE) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    textView.setText("");
                    textView2.setText("");
                    textView3.setText("");
                }
            }
        });
    }

    /**
     * Row 0 is always the filter header. Row p shows dataSource[p - 1] with p as its order number.
     */
    class ResourceSearchAdapter extends BaseListAdapter {
        public ResourceSearchAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (position == 0) {
                view = firstView;
            } else {
                ViewHolder viewHolder;
                if (convertView == null) {
                    view = inflater.inflate(R.layout.resource_search_list_item, null);
                    viewHolder = new ViewHolder();
                    viewHolder.schoolName = (TextView) view.findViewById(R.id.name);
                    viewHolder.order = (TextView) view.findViewById(R.id.order);
                    viewHolder.areaName = (TextView) view.findViewById(R.id.area_name);
                    viewHolder.teaNum = (TextView) view.findViewById(R.id.t_num);
                    viewHolder.teaUseNum = (TextView) view.findViewById(R.id.t_use_num);
                    viewHolder.btn1 = (Button) view.findViewById(R.id.btn1);
                    viewHolder.txt1 = (TextView) view.findViewById(R.id.txt1);
                    view.setTag(viewHolder);
                } else {
                    view = convertView;
                    viewHolder = (ViewHolder) view.getTag();
                }
                viewHolder.order.setText("" + position);
                Map<String, String> map = dataSource.get(position - 1);
                assert map != null;
                viewHolder.schoolName.setText(map.get("schoolName"));
                viewHolder.areaName.setText(map.get("areaName"));
                viewHolder.teaNum.setText(map.get("teacherCnt"));
                viewHolder.teaUseNum.setText(map.get("useResTeacherCnt"));
                String deviceType = map.get("deviceType");
                viewHolder.txt1.setText(deviceType);
                // deviceType cannot be null, because the rows are filled with optString. Each
                // known type picks its own icon, and any other value gets the generic one.
                if (deviceType.equals("卫星")) {
                    viewHolder.btn1.setBackgroundResource(R.drawable.jxd_satellite_icon);
                } else if (deviceType.equals("网络")) {
                    viewHolder.btn1.setBackgroundResource(R.drawable.jxd_globe_icon);
                } else if (deviceType.equals("硬盘")) {
                    viewHolder.btn1.setBackgroundResource(R.drawable.jxd_hard_disk_icon);
                } else if (deviceType.equals("未配备")) {
                    viewHolder.btn1.setBackgroundResource(R.drawable.jxd_else_icon1);
                } else {
                    viewHolder.btn1.setBackgroundResource(R.drawable.jxd_else_icon);
                }
            }
            return view;
        }
    }

    /**
     * schoolName, order and areaName, used in getView, come from BaseViewHolder; this class adds
     * the remaining views.
     */
    class ViewHolder extends BaseViewHolder {
        TextView txt1;
        TextView teaNum;
        TextView teaUseNum;
        Button btn1;
    }
}
