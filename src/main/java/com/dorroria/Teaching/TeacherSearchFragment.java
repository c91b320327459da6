/*
 * Shows a teacher-training search form as the list's header row, above a paged list of schools
 * returned by the server. The search button copies the form's text into query fields shared with
 * the base class, resets to page 1 and calls doHttpRequest; pull-down refresh reruns the same
 * query from page 1. doHttpRequest posts the query with the current pageNo, and its success
 * handler clears the list for a new search or refresh, fills the statistics on page 1, appends the
 * returned schools and advances pageNo. The two date fields open a DatePickerDialog, and timeFlag
 * decides which field receives the picked "year-month".
 */
package com.dorroria.Teaching;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.dorroria.Constants;
import com.dorroria.base.BaseListAdapter;
import com.dorroria.base.BaseListFragment;
import com.dorroria.base.BaseViewHolder;
import com.dorroria.eduinfo.R;
import com.dorroria.http.HttpRestClient;
import com.dorroria.widget.wheel.PullDownView;
import com.loopj.android.http.RequestParams;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeacherSearchFragment extends BaseListFragment {

    /**
     * The text fields live in the header view; their contents reach the query only when the search
     * button is pressed.
     */
    private EditText schoolName, teaName, startTime, endTime;
    private TextView areaNameText;
    /**
     * 0 targets startTime and 1 targets endTime; each field's click listener sets it before
     * opening the dialog, and onDateSet reads it.
     */
    private int timeFlag;
    /**
     * mYear, mMonth and mDay start as today and then hold the last picked date, shared by both
     * fields, so the next dialog opens at that date.
     */
    private int mMonth;
    private int mDay;
    private int mYear;
    private View firstView;
    /**
     * Header views: three statistics lines and the "no result" label.
     */
    private TextView textView, textView2, textView3, noText;
    private TeacherSearchListAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new TeacherSearchListAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new onScrollListener());
        listView.setOnItemClickListener(new CommonItemClickListener(adapter));

        pullDownView.setUpdateHandle(new PullDownView.UpdateHandle() {
            @Override
            public void onUpdate() {
                // Refresh is ignored while a request is still running. Otherwise it restarts from
                // page 1 as PULL_DOWN_TYPE.
                if (hasFinished) {
                    pageNo = 1;
                    accessType = Constants.PULL_DOWN_TYPE;
                    doHttpRequest();
                }
            }
        });

        // Seeds the date pickers with the current date, with the month 0-based as Calendar returns
        // it.
        final Calendar calendar = Calendar.getInstance();
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);

        // Must run before doHttpRequest, which writes to areaNameText and the statistics views
        // that are only looked up here.
        initFirstView();

        doHttpRequest();
    }

    private void initFirstView() {
        // The header holds the whole search form, and the adapter returns this same view for row
        // 0.
        firstView = getFirstView(R.layout.teacher_search_list_header);

        areaNameText = (TextView) firstView.findViewById(R.id.city_name);
        // Tapping the area name opens the inherited popupWindow at the bottom of the screen.
        areaNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 初始化一个Popupwindow
                initPopupWindow();
                // 显示popupWindow在指定的位置
                popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
            }
        });
        View arrow = firstView.findViewById(R.id.arrow);
        arrow.setVisibility(View.INVISIBLE);

        schoolName = (EditText) firstView.findViewById(R.id.search_school_name);
        CheckBox directInSchool = (CheckBox) firstView.findViewById(R.id.checkbox);
        // Unlike the text fields, mIsDirect is read directly by doHttpRequest, so a change here
        // also applies to the next refresh or page load without pressing search.
        directInSchool.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    mIsDirect = "1";
                } else {
                    mIsDirect = "0";
                }
            }
        });
        teaName = (EditText) firstView.findViewById(R.id.teacher_name);
        startTime = (EditText) firstView.findViewById(R.id.start_time);
        endTime = (EditText) firstView.findViewById(R.id.end_time);
        startTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Set before the dialog opens so that onDateSet writes the date into the start
                // field.
                timeFlag = 0;
                //设置软键盘不弹出
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                onCreateDialog(0);
            }
        });
        endTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                timeFlag = 1;
                //设置软键盘不弹出
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                onCreateDialog(1);
            }
        });
        // Sets the input type to TYPE_NULL so the field can't be typed into. Returning false lets
        // the touch go on to the click listener that opens the picker.
        startTime.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                startTime.setInputType(InputType.TYPE_NULL);
                return false;
            }
        });
        endTime.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                endTime.setInputType(InputType.TYPE_NULL);
                return false;
            }
        });

        Button searchBtn = (Button) firstView.findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only here do the typed values become the query; refresh and later pages reuse
                // the last searched values even if the fields were edited since.
                mSchName = schoolName.getText().toString().trim();
                teacherName = teaName.getText().toString().trim();
                startT = startTime.getText().toString().trim();
                endT = endTime.getText().toString().trim();

                pageNo = 1;
                // NOT_PULL_TYPE makes a successful reply replace the list, and makes a failed one
                // clear the list and the statistics.
                accessType = Constants.NOT_PULL_TYPE;
                doHttpRequest();
            }
        });

        textView = (TextView) firstView.findViewById(R.id.textView);
        textView2 = (TextView) firstView.findViewById(R.id.textView2);
        textView3 = (TextView) firstView.findViewById(R.id.textView3);
        noText = (TextView) firstView.findViewById(R.id.no_result);
    }

    @Override
    public void doHttpRequest() {
        // The area label is refreshed from areaName on every request, so it matches the area being
        // queried.
        areaNameText.setText(areaName);

        RequestParams params = new RequestParams();
        params.put("areaCode", areaCode);
        params.put("sessionId", sessionId);
        params.put("querySchoolName", mSchName);
        params.put("queryTeacherName", teacherName);
        params.put("queryBeginTime", startT);
        params.put("queryEndTime", endT);
        params.put("isDirect", mIsDirect);
        // pageNo is sent as a string; after each non-empty reply it holds the next page to fetch.
        params.put("pageNo", "" + pageNo);
        HttpRestClient.getTeacherListInfo(params, new CommonJsonHandler(accessType) {
            @Override
            public void onSuccess(JSONObject object) {
                // An empty "result" is what marks success here; any other value leaves the list
                // and statistics as they were.
                String result = object.optString("result").trim();
                if (TextUtils.isEmpty(result)) {
                    // The search button and pull-to-refresh replace the list; any other
                    // accessType appends to it. This only happens when "result" is empty.
                    if (accessType == Constants.NOT_PULL_TYPE || accessType == Constants.PULL_DOWN_TYPE) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                    }

                    // The statistics cover the whole query, so they are only rewritten with the
                    // first page.
                    if (pageNo == 1) {
                        JSONObject sDataJson = object.optJSONObject("statisticalData");

                        // 根据查询条件进行查询结果的统计显示
                        String text = "符合条件的 共有 " + sDataJson.optString("schoolCnt") + " 所学校";
                        String tCnt = "覆盖教师 " + sDataJson.optString("teacherCnt") + " 人";
                        // Four training counts from statisticalData, shown over two lines:
                        // national and provincial counts, then city and county counts.
                        String guoQ = "国训 " + sDataJson.optString("guojiaTeacherCnt") + " 人 省训 " + sDataJson.optString("proviceTeacherCnt") + " 人\n市训 " + sDataJson.optString("cityTeacherCnt") + " 人 县训 " + sDataJson.optString("countyTeacherCnt") + " 人";

                        textView.setText(text);
                        textView2.setText(tCnt);
                        textView3.setText(guoQ);
                    }

                    JSONObject pageJson = object.optJSONObject("pageInfo");
                    // pageTotal and pageSize arrive as strings and are parsed; a non-numeric value
                    // throws NumberFormatException inside the handler.
                    setPageTotal(Integer.parseInt(pageJson.optString("pageTotal")));

                    int pageSize = Integer.parseInt(pageJson.optString("pageSize"));

                    JSONArray schoolJson = object.optJSONArray("schoolList");
                    // An empty schoolList shows the "no result" label and leaves pageNo and
                    // setPage unchanged.
                    if (schoolJson.length() == 0)
                        noText.setVisibility(View.VISIBLE);
                    else {
                        noText.setVisibility(View.GONE);

                        // The next page is the server's page plus one. For example, a reply for
                        // pageNo "2" sets pageNo to 3 for the next request.
                        pageNo = Integer.parseInt(pageJson.optString("pageNo")) + 1;
                        setPage(pageNo);

                        // Each school becomes a map of seven string keys, which getView reads back
                        // by name.
                        for (int i = 0; i < schoolJson.length(); i++) {
                            JSONObject childJson = schoolJson.optJSONObject(i);
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("schoolName", childJson.optString("schoolName"));
                            map.put("areaName", childJson.optString("areaName"));
                            map.put("deviceType", childJson.optString("deviceType"));
                            map.put("teacherCnt", childJson.optString("teacherCnt"));
                            map.put("live", childJson.optString("live"));
                            map.put("dateTime", childJson.optString("dateTime"));
                            map.put("schoolId", childJson.optString("schoolId"));
                            adapter.addItem(map);
                        }
                    }
                    // Selects position getCount() minus pageSize minus 1. For example, with 30
                    // rows and a page size of 10 this is 30 - 10 - 1 = 19, about one page above
                    // the end of the list.
                    listView.setSelection(adapter.getCount() - pageSize - 1);
                }
            }

            @Override
            public void onFailure(Throwable e, String s) {
                // The base handler runs first. After that, only a failed search-button request
                // clears the list and statistics; failed refreshes and page loads keep what is
                // shown.
                super.onFailure(e, s);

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
     * A single listener serves both dialogs, and timeFlag decides which field it writes.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {      //DataSet监听事件，所要做的事情写在这个方法中，它可以获取DatePicker中的控件
                    String sMonth;
                    mYear = year;
                    // mMonth stays 0-based, as DatePickerDialog expects
                    if (monthOfYear < 9) {
                        mMonth = monthOfYear;
                        sMonth = "0" + (mMonth + 1);
                    } else {
                        mMonth = monthOfYear;
                        sMonth = String.valueOf(mMonth + 1);
                    }
                    // The day is kept only so the next dialog opens at it; the field shows only
                    // year and month.
                    mDay = dayOfMonth;

                    if (timeFlag == 0) {
                        //给editView中设置值，以格式：“年-月”的格式显示
                        startTime.setText(String.valueOf(mYear) + "-" + sMonth);
                    } else {
                        endTime.setText(String.valueOf(mYear) + "-" + sMonth);
                    }

                    view.invalidate();
                }
            };

    /**
     * Both ids build and show the same dialog, seeded from the last picked or current date. Any
     * other id returns null without showing a dialog, and the callers ignore the returned value.
     */
    protected Dialog onCreateDialog(int id) {   //弹出DatePickerDialog对话框
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = new DatePickerDialog(
                        getActivity(),
                        mDateSetListener,
                        mYear, mMonth, mDay);
                dialog.show();
                break;
            case 1:
                dialog = new DatePickerDialog(
                        getActivity(),
                        mDateSetListener,
                        mYear, mMonth, mDay);
                dialog.show();
                break;
            default:
                break;
        }
        return dialog;
    }

    /**
     * Holds the row views of the training list item so that recycled rows skip findViewById.
     */
    class ViewHolder extends BaseViewHolder {
        TextView teaName;
        Button btn1;
        TextView txt;
        TextView trainLevel;
        TextView trainTime;
    }

    /**
     * Row 0 is the search header, and every later row shows the dataSource entry one index lower.
     */
    public class TeacherSearchListAdapter extends BaseListAdapter {
        public TeacherSearchListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The header row always returns firstView and ignores convertView, so the form and its
            // typed text stay in one view.
            if (position == 0) {
                convertView = firstView;
            } else {
                ViewHolder vh;
                // A new row is inflated only when there is no recycled view, and its holder is
                // stored as the view's tag for reuse.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.teacher_search_list_item2, null);
                    vh = new ViewHolder();

                    assert convertView != null;
                    vh.schoolName = (TextView) convertView.findViewById(R.id.name);
                    vh.order = (TextView) convertView.findViewById(R.id.order);
                    vh.areaName = (TextView) convertView.findViewById(R.id.area_name);
                    vh.teaName = (TextView) convertView.findViewById(R.id.t_name);
                    vh.btn1 = (Button) convertView.findViewById(R.id.btn1);

                    vh.txt = (TextView) convertView.findViewById(R.id.txt1);
                    vh.trainLevel = (TextView) convertView.findViewById(R.id.train_level);
                    vh.trainTime = (TextView) convertView.findViewById(R.id.train_time);
                    convertView.setTag(vh);
                } else
                    vh = (ViewHolder) convertView.getTag();
                // The row number equals the position because the header takes position 0, so the
                // first school shows 1.
                vh.order.setText("" + position);
                // Subtracting 1 skips the header: position 1 reads dataSource index 0.
                Map<String, String> map = dataSource.get(position - 1);
                assert map != null;
                vh.schoolName.setText(map.get("schoolName"));
                vh.areaName.setText(map.get("areaName"));
                // The teacher-name view shows the school's teacherCnt value.
                vh.teaName.setText(map.get("teacherCnt"));
                vh.trainLevel.setText(map.get("live"));
                vh.trainTime.setText(map.get("dateTime"));
                // deviceType is shown as text and also picks the button icon: four known values
                // each get their own drawable, and any other value gets the fallback icon.
                String type = map.get("deviceType");
                vh.txt.setText(type);
                if (type.equals("卫星"))
                    vh.btn1.setBackgroundResource(R.drawable.jxd_satellite_icon);
                else if (type.equals("网络"))
                    vh.btn1.setBackgroundResource(R.drawable.jxd_globe_icon);
                else if (type.equals("硬盘"))
                    vh.btn1.setBackgroundResource(R.drawable.jxd_hard_disk_icon);
                else if (type.equals("未配备"))
                    vh.btn1.setBackgroundResource(R.drawable.jxd_else_icon1);
                else vh.btn1.setBackgroundResource(R.drawable.jxd_else_icon);
            }
            return convertView;
        }
    }
}
