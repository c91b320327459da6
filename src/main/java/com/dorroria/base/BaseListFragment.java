/*
 * Base for fragments that show a paged list with pull-down refresh, a bottom load-more footer, and
 * a school-detail dialog that opens when a row is tapped. onViewCreated wires up the list and its
 * footer. onScrollListener calls the subclass's doHttpRequest for the next page when the list is
 * scrolled to the end, comparing the page and pageTotal values that subclasses report through
 * setPage and setPageTotal. CommonJsonHandler drives the shared loadDialog, the footer's
 * visibility and the hasFinished flag around each request, so a new page is requested only after
 * the previous request has finished. CommonItemClickListener rebuilds the dialog, fetches one
 * school's detail and fills the dialog's two tabs before showing it, while the addChildView
 * methods fill filter groups with one selectable label per property value.
 */
package com.dorroria.base;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dorroria.Constants;
import com.dorroria.eduinfo.R;
import com.dorroria.entity.DeviceType;
import com.dorroria.entity.Operator;
import com.dorroria.entity.PlatformLevel;
import com.dorroria.entity.SchoolNetBandwidth;
import com.dorroria.entity.SchoolType;
import com.dorroria.http.HttpRestClient;
import com.dorroria.widget.CommonViewGroup;
import com.dorroria.widget.wheel.PullDownView;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseListFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

    public ListView listView;
    public PullDownView pullDownView;
    public LayoutInflater mInflater;
    /**
     * Set to false by a request's onStart and back to true by its onFinish; the scroll listener
     * starts another page load only while it is true, so reaching the bottom twice does not issue
     * overlapping requests.
     */
    public boolean hasFinished;
    public View footerView;
    public TextView loadMoreText;
    public LinearLayout loadMoreBar;
    /**
     * Tab switch of the detail dialog; each createDialog call binds it anew.
     */
    private RadioGroup rg;
    /**
     * First tab content of the detail dialog and the default one; view2 is the second tab,
     * inflated up front but attached only when rb_2 is checked or the detail has no jxd object.
     */
    private View view1;
    private View view2;
    private Dialog dialog;
    private FrameLayout frameLayout;
    /**
     * The next page the subclass will request and the page count it reported; onScrollListener
     * compares the two to decide whether more data remains.
     */
    private int page;
    private int pageTotal;

    /**
     * Header fields of the detail dialog, found in the dialog's own layout rather than in a tab,
     * so they stay visible on both tabs.
     */
    private TextView schName;
    private TextView areaNameView;
    private TextView contact;
    private TextView phoneNumber;
    private TextView qq;
    private TextView schType;
    private TextView schAdr;
    private TextView classNum;
    private TextView teaNum;
    private TextView stuNum;
    private TextView lastTime;
    private TextView tbr;

    /**
     * Label shown in place of the tab switch when the detail carries only the second section.
     */
    private TextView only;

    /**
     * Fields inside view1, filled only when the detail response has a jxd object.
     */
    private TextView devType;
    private TextView isSetup;
    private TextView isReceive;
    private TextView useTeaNum;
    private TextView no;

    /**
     * Fields inside view2, filled from the response's tb object.
     */
    private TextView campusNet;
    private TextView classNum2;
    private TextView outBand;
    private TextView operator;
    private TextView jhNum;
    private TextView zsNum;
    private TextView jhNetNum;
    private TextView zsNetNum;
    private TextView platform;
    private TextView platUrl;
    private TextView schSpace;
    private TextView teaSpace;
    private TextView stuSpace;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so that the footer, the dialog and the filter rows can be inflated later, after
        // this method returns.
        mInflater = inflater;
        return inflater.inflate(R.layout.fragment_list_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Initial load state: NOT_PULL_TYPE makes CommonJsonHandler show loadDialog, unlike the
        // bottom-load types PULL_UP_TYPE and PULL_DOWN_TYPE.
        accessType = Constants.NOT_PULL_TYPE;
        // Starting at page 1 also matters to onFailure: a failed bottom load while pageNo is 1
        // hides the retry text instead of offering it.
        pageNo = 1;
        pullDownView = (PullDownView) view.findViewById(R.id.refresh_view);
        listView = (ListView) view.findViewById(R.id.listView);

        footerView = mInflater.inflate(R.layout.load_footer, null);
        assert footerView != null;
        loadMoreText = (TextView) footerView.findViewById(R.id.loadMoreText);
        loadMoreBar = (LinearLayout) footerView.findViewById(R.id.loadMoreBar);
        // The footer holds both the spinner bar and the retry text, and the rest of the class only
        // toggles their visibility; older ListView versions need a footer to be added before
        // setAdapter is called.
        listView.addFooterView(footerView);
    }

    /**
     * Builds a new detail dialog and rebinds every detail field and both tab views to it; it runs
     * on each row tap, so the fields always point at the latest dialog and are unset before the
     * first tap.
     */
    private void createDialog() {
        dialog = new Dialog(getActivity(), R.style.item_dialog);
        View view = mInflater.inflate(R.layout.dialog_layout, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The dialog takes 95% of the screen width and 80% of its height, so a 1080x1920 pixel
        // screen gives 1026x1536.
        lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.95);
        lp.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.8);
        dialogWindow.setAttributes(lp);
        assert view != null;
        // Touching outside the dialog does not close it, but tapping this root layout inside it
        // does.
        View layout = view.findViewById(R.id.layout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        rg = (RadioGroup) view.findViewById(R.id.rg);
        only = (TextView) view.findViewById(R.id.cr_santong);
        frameLayout = (FrameLayout) view.findViewById(R.id.frame);
        // Both tabs are inflated now so their fields can be looked up below; only view1 starts
        // inside the frame.
        view1 = mInflater.inflate(R.layout.dialog_jxd, null);
        view2 = mInflater.inflate(R.layout.dialog_santong, null);
        frameLayout.addView(view1);

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any button other than rb_2 falls back to the first tab, and removeAllViews runs
                // first, so the frame holds exactly one of the two views.
                int radioButtonId = group.getCheckedRadioButtonId();
                switch (radioButtonId) {
                    case R.id.rb_2:
                        frameLayout.removeAllViews();
                        frameLayout.addView(view2);
                        break;
                    default:
                        frameLayout.removeAllViews();
                        frameLayout.addView(view1);
                        break;
                }
            }
        });

        schName = (TextView) view.findViewById(R.id.school_name);
        areaNameView = (TextView) view.findViewById(R.id.area_name);
        contact = (TextView) view.findViewById(R.id.contact);
        phoneNumber = (TextView) view.findViewById(R.id.phone);
        qq = (TextView) view.findViewById(R.id.qq);
        schType = (TextView) view.findViewById(R.id.school_type);
        schAdr = (TextView) view.findViewById(R.id.school_add);
        classNum = (TextView) view.findViewById(R.id.class_num);
        teaNum = (TextView) view.findViewById(R.id.tea_num);
        stuNum = (TextView) view.findViewById(R.id.stu_num);
        lastTime = (TextView) view.findViewById(R.id.last_time);
        tbr = (TextView) view.findViewById(R.id.tbr);

        devType = (TextView) view1.findViewById(R.id.device_type);
        isSetup = (TextView) view1.findViewById(R.id.install);
        isReceive = (TextView) view1.findViewById(R.id.receive);
        useTeaNum = (TextView) view1.findViewById(R.id.tea_use);
        no = (TextView) view1.findViewById(R.id.no);

        // findViewById works on view2 while it is detached because it searches the inflated tree,
        // not the window.
        campusNet = (TextView) view2.findViewById(R.id.c_net);
        classNum2 = (TextView) view2.findViewById(R.id.class_num2);
        outBand = (TextView) view2.findViewById(R.id.out_band);
        operator = (TextView) view2.findViewById(R.id.operator);
        jhNum = (TextView) view2.findViewById(R.id.jh_num);
        zsNum = (TextView) view2.findViewById(R.id.zs_num);
        jhNetNum = (TextView) view2.findViewById(R.id.jh_net_num);
        zsNetNum = (TextView) view2.findViewById(R.id.zs_net_num);
        platform = (TextView) view2.findViewById(R.id.plat);
        platUrl = (TextView) view2.findViewById(R.id.plat_add);
        schSpace = (TextView) view2.findViewById(R.id.sch_room);
        teaSpace = (TextView) view2.findViewById(R.id.tea_room);
        stuSpace = (TextView) view2.findViewById(R.id.stu_room);
    }

    public View getFirstView(int layoutId) {
        // Inflated with no parent, so the layout's root layout params are dropped until the caller
        // attaches the view.
        return mInflater.inflate(layoutId, null);
    }

    /**
     * Adds n+1 labels for n device types: index 0 is a preselected 'all' label and index i shows
     * entry i-1, so three types yield ids 0 to 3. Tag 0 marks the group, because the other
     * addChildView groups reuse the same ids. Nothing is added when the group or the list is null.
     */
    public void addChildView(CommonViewGroup commonViewGroup) {
        List<DeviceType> list = propertyEntity.getDeviceTypeList();
        if (commonViewGroup != null && list != null) {
            for (int i = 0; i < list.size() + 1; i++) {
                TextView textView = getTextView(i);
                textView.setTag(0);
                if (i == 0) {
                    textView.setText(getString(R.string.all_txt));
                    textView.setSelected(true);
                } else {
                    textView.setText(list.get(i - 1).getPropertyValue());
                }
                commonViewGroup.addView(textView);
            }
        }
    }

    /**
     * Same scheme as addChildView, applied to school types and tagged 1.
     */
    public void addChildView2(CommonViewGroup commonViewGroup) {
        List<SchoolType> list = propertyEntity.getSchoolTypeList();
        if (commonViewGroup != null && list != null) {
            for (int i = 0; i < list.size() + 1; i++) {
                TextView textView = getTextView(i);
                textView.setTag(1);
                if (i == 0) {
                    textView.setText(getString(R.string.all_txt));
                    textView.setSelected(true);
                } else {
                    textView.setText(list.get(i - 1).getPropertyValue());
                }
                commonViewGroup.addView(textView);
            }
        }
    }

    /**
     * Same scheme as addChildView, applied to platform levels and tagged 2.
     */
    public void addChildView3(CommonViewGroup commonViewGroup) {
        List<PlatformLevel> list = propertyEntity.getPlatformLevelList();
        if (commonViewGroup != null && list != null) {
            for (int i = 0; i < list.size() + 1; i++) {
                TextView textView = getTextView(i);
                textView.setTag(2);
                if (i == 0) {
                    textView.setText(getString(R.string.all_txt));
                    textView.setSelected(true);
                } else {
                    textView.setText(list.get(i - 1).getPropertyValue());
                }
                commonViewGroup.addView(textView);
            }
        }
    }

    /**
     * Same scheme as addChildView, applied to network bandwidths and tagged 3.
     */
    public void addChildView4(CommonViewGroup commonViewGroup) {
        List<SchoolNetBandwidth> list = propertyEntity.getSchoolNetBandwidthList();
        if (commonViewGroup != null && list != null) {
            for (int i = 0; i < list.size() + 1; i++) {
                TextView textView = getTextView(i);
                textView.setTag(3);
                if (i == 0) {
                    textView.setText(getString(R.string.all_txt));
                    textView.setSelected(true);
                } else {
                    textView.setText(list.get(i - 1).getPropertyValue());
                }
                commonViewGroup.addView(textView);
            }
        }
    }

    /**
     * Same scheme as addChildView, applied to operators and tagged 4.
     */
    public void addChildView5(CommonViewGroup commonViewGroup) {
        List<Operator> list = propertyEntity.getOperatorList();
        if (commonViewGroup != null && list != null) {
            for (int i = 0; i < list.size() + 1; i++) {
                TextView textView = getTextView(i);
                textView.setTag(4);
                if (i == 0) {
                    textView.setText(getString(R.string.all_txt));
                    textView.setSelected(true);
                } else {
                    textView.setText(list.get(i - 1).getPropertyValue());
                }
                commonViewGroup.addView(textView);
            }
        }
    }

    /**
     * The id is the label's position inside its group, not a unique view id. Clicks go to this
     * fragment as a View.OnClickListener, so the handler needs both the tag and the id to know the
     * group and the choice.
     */
    public TextView getTextView(int id) {
        TextView tv = new TextView(getActivity());
        tv.setId(id);
        tv.setBackgroundResource(R.drawable.install_search_green_bg);
        tv.setOnClickListener(this);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTextColor(Color.BLACK);
        return tv;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Subclasses call these setters after each response; with page=3 and pageTotal=2, the next
     * stop at the bottom reports that all data is loaded instead of sending a request.
     */
    public void setPage(int page) {
        this.page = page;
    }

    public void setPageTotal(int pageTotal) {
        this.pageTotal = pageTotal;
    }

    // ~~~~~~~~~~~~~~~~~~~~~~~Inner
    // Class~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    public class onScrollListener implements AbsListView.OnScrollListener {

        /**
         * True while the last item, counted together with the footer, is on screen.
         */
        private boolean flag = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Acts only once scrolling stops at the bottom, so a fling through the end of the list
            // does not fire repeated loads.
            if (flag && scrollState == SCROLL_STATE_IDLE) {
                Log.d("BaseList", page + " "+pageTotal);
                // A pageTotal of 0 means there is nothing to page through, so the footer is hidden
                // without a message.
                if (pageTotal == 0) {
                    loadMoreText.setVisibility(View.GONE);
                    loadMoreBar.setVisibility(View.GONE);
                } else if (page > pageTotal) {
                    loadMoreText.setVisibility(View.GONE);
                    loadMoreBar.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "数据已加载完毕", Toast.LENGTH_SHORT).show();
                }else {
                    loadMoreText.setVisibility(View.GONE);
                    loadMoreBar.setVisibility(View.VISIBLE);
                    accessType = Constants.PULL_UP_TYPE;
                    // Skipped while a request is still running; the bar stays visible, and the
                    // next idle stop at the bottom tries again.
                    if (hasFinished) {
                        doHttpRequest();
                    }
                }

            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // For example, with items 18 and 19 visible out of 20, 18+2 equals 20, so the list
            // counts as at the bottom.
            flag = firstVisibleItem + visibleItemCount == totalItemCount;
        }
    }

    /**
     * Holds its own accessType, fixed when the handler is constructed, which shadows the
     * fragment's field; the callbacks read this copy, so changing the fragment's value does not
     * affect a request already in flight.
     */
    public class CommonJsonHandler extends JsonHttpResponseHandler {

        private int accessType;

        public CommonJsonHandler(int accessType) {
            this.accessType = accessType;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Cleared first so the scroll listener will not start another page while this request
            // runs.
            hasFinished = false;
            // PULL_UP_TYPE and PULL_DOWN_TYPE never block the screen; PULL_DOWN_TYPE also hides
            // the footer.
            if (accessType == Constants.PULL_UP_TYPE || accessType == Constants.PULL_DOWN_TYPE) {
                loadDialog.dismiss();
                if (accessType == Constants.PULL_DOWN_TYPE) {
                    loadMoreBar.setVisibility(View.GONE);
                    loadMoreText.setVisibility(View.GONE);
                }
            } else {
                loadDialog.show();
            }
        }

        @Override
        public void onSuccess(JSONObject jsonObject) {
            // Only logs the body; callers that need the data, such as the item click handler,
            // override this method.
            super.onSuccess(jsonObject);
            Log.d("TagList", jsonObject.toString());
        }

        @Override
        public void onFailure(Throwable throwable, String s) {
            super.onFailure(throwable, s);
            // The spinner bar is hidden whatever the request type.
            loadMoreBar.setVisibility(View.GONE);
            switch (accessType) {
                case Constants.PULL_UP_TYPE:// 底部刷新失败
                    // On page 1 no retry text is offered; on later pages the text becomes
                    // tappable, and tapping it swaps the text for the bar and calls doHttpRequest
                    // again.
                    if (pageNo == 1) {
                        loadMoreText.setVisibility(View.GONE);
                    } else {
                        loadMoreText.setVisibility(View.VISIBLE);
                    }
                    loadMoreText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadMoreText.setVisibility(View.GONE);
                            loadMoreBar.setVisibility(View.VISIBLE);
                            doHttpRequest();
                        }
                    });
                    break;
                default:
                    // Initial and pull-down failures only show a network toast.
                    Toast.makeText(getActivity(), "网络不给力，请检查你的网络配置", Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // onFinish runs after success or failure alike, so the dialog closes, hasFinished
            // returns to true and the pull-down header ends in either case.
            loadDialog.dismiss();
            hasFinished = true;

            pullDownView.endUpdate();
        }
    }

    public class CommonItemClickListener implements AdapterView.OnItemClickListener {

        /**
         * Supplies the row maps; each map returned by getItem must hold a schoolId key.
         */
        private BaseListAdapter adapter;

        public CommonItemClickListener(BaseListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Must run before rg and the detail fields are used below, because it is the step that
            // binds them.
            createDialog();
            Map<String, String> item = adapter.getItem(position);
            assert item != null;
            String schoolId = item.get("schoolId").trim();
            RadioButton rb0 = (RadioButton) rg.getChildAt(0);
            assert rb0 != null;
            // Checking the first button makes each new dialog start with its first tab selected.
            rb0.setChecked(true);
            // NOT_PULL_TYPE shows loadDialog until the detail response arrives.
            HttpRestClient.getSchoolDetailInfo(schoolId, sessionId, new CommonJsonHandler(Constants.NOT_PULL_TYPE) {
                // Replaces the base onSuccess, so the TagList log line is not written; onStart,
                // onFailure and onFinish still come from CommonJsonHandler.
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    Log.d("ItemClick", jsonObject.toString());
                    String result = jsonObject.optString("result").trim();
                    // A non-empty result field counts as no detail: nothing is filled and the
                    // dialog is never shown.
                    if (TextUtils.isEmpty(result)) {
                        schName.setText(jsonObject.optString("schoolName").trim());
                        areaNameView.setText(jsonObject.optString("areaName").trim());
                        contact.setText(jsonObject.optString("contractUser").trim());
                        phoneNumber.setText(jsonObject.optString("contractMobile").trim());
                        qq.setText(jsonObject.optString("qq").trim());
                        schType.setText(jsonObject.optString("schoolType").trim());
                        // The zip code is appended in parentheses, so an address A with zip code Z
                        // shows as A(Z).
                        schAdr.setText(jsonObject.optString("schoolAddress").trim() + "(" + jsonObject.optString("zipCode") + ")");
                        classNum.setText(jsonObject.optString("classNum").trim());
                        teaNum.setText(jsonObject.optString("teacherNum").trim());
                        stuNum.setText(jsonObject.optString("studentNum").trim());

                        // 处理 学点部分
                        JSONObject jxd = jsonObject.optJSONObject("jxd");
                        // Without a jxd object only view2 applies, so the tab switch is hidden and
                        // the only label is shown.
                        if (jxd == null) {
                            rg.setVisibility(View.GONE);
                            only.setVisibility(View.VISIBLE);
                            frameLayout.removeAllViews();
                            frameLayout.addView(view2);
                        } else {
                        	rg.setVisibility(View.VISIBLE);
                        	only.setVisibility(View.GONE);
                            frameLayout.removeAllViews();
                            frameLayout.addView(view1);
                            devType.setText(jxd.optString("deviceType").trim());
                            isSetup.setText(jxd.optString("isSetup").trim());
                            isReceive.setText(jxd.optString("isReceiveRes").trim());
                            useTeaNum.setText(jxd.optString("useResTeaCnt").trim());
                            JSONArray trainTeacher = jxd.optJSONArray("trainTeachers");
                            // The teacher rows are cleared before rebuilding, so the list shows
                            // only this response's teachers.
                            LinearLayout linearLayout = (LinearLayout) view1.findViewById(R.id.tea_train_info);
                            if (trainTeacher != null) {
                                no.setVisibility(View.GONE);
                                linearLayout.removeAllViews();
                                // Inflates one dialog_teacher_train row per array entry; an empty
                                // array leaves the list empty and the no label hidden.
                                for (int i = 0; i < trainTeacher.length(); i++) {
                                    JSONObject object = trainTeacher.optJSONObject(i);
                                    View inflate = mInflater.inflate(R.layout.dialog_teacher_train, null);
                                    assert inflate != null;
                                    TextView teaName = (TextView) inflate.findViewById(R.id.tea_name);
                                    teaName.setText(object.optString("teacherName").trim());
                                    TextView tLevel = (TextView) inflate.findViewById(R.id.t_level);
                                    tLevel.setText("培训级别:" + object.optString("trainLevel").trim());
                                    TextView tTime = (TextView) inflate.findViewById(R.id.t_time);
                                    tTime.setText("培训时间:" + object.optString("trainTime").trim());
                                    linearLayout.addView(inflate);
                                }
                            } else {
                                // A missing array shows the no label instead of any rows.
                                no.setVisibility(View.VISIBLE);
                                linearLayout.removeAllViews();
                            }
                        }

                        // 处理三通工程部分
                        JSONObject tb = jsonObject.optJSONObject("tb");
                        // The second-tab fields, as well as the header's lastTime and tbr fields,
                        // all come from tb.
                        campusNet.setText(tb.optString("isSchoolnet").trim());
                        classNum2.setText(tb.optString("classroomCnt").trim());
                        outBand.setText(tb.optString("bandwidth").trim());
                        operator.setText(tb.optString("operator").trim());
                        jhNum.setText(tb.optString("classroomJCnt").trim());
                        zsNum.setText(tb.optString("classroomZnt").trim());
                        jhNetNum.setText(tb.optString("classroomJNnt").trim());
                        zsNetNum.setText(tb.optString("classroomZNnt").trim());
                        platform.setText(tb.optString("usePlatform").trim());
                        String platformUrl = tb.optString("platformUrl").trim();
                        // An empty platform URL shows a fixed placeholder instead of a blank
                        // field.
                        if (TextUtils.isEmpty(platformUrl)) {
                            platformUrl = "未知";
                        }
                        platUrl.setText(platformUrl);
                        schSpace.setText(tb.optString("schoolSpaceCnt").trim());
                        teaSpace.setText(tb.optString("teacherSpaceCnt").trim());
                        stuSpace.setText(tb.optString("studentSpaceCnt").trim());
                        lastTime.setText(tb.optString("lastTbTime").trim());
                        tbr.setText(tb.optString("tbUser").trim());
                        // The dialog is shown only after every field is filled, so it never
                        // appears half empty.
                        dialog.show();
                    }
                }
            });
        }
    }
}
