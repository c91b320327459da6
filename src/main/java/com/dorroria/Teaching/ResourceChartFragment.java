/*
 * Shows an area's resource-use statistics on two pager pages. The first page has a pie chart of
 * teachers who used resources against those who did not, plus two summary sentences. The second
 * page lists the area's child areas. initView builds both pages; doHttpRequest then fetches data
 * for the current areaCode, and fillData writes it into those views. Tapping a child row switches
 * to that area and requests again. Tapping the school count or the highlighted receive count
 * stores a shared value through Constants.setParams and switches the tab host to tab 1.
 */
package com.dorroria.Teaching;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorroria.Constants;
import com.dorroria.base.BaseChartAdapter;
import com.dorroria.base.BaseChartFragment;
import com.dorroria.eduinfo.R;
import com.dorroria.http.HttpRestClient;
import com.dorroria.widget.PieChartView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceChartFragment extends BaseChartFragment {

    /**
     * Area title in the first page's header. title is the matching title in the list page's
     * header, and both show areaName.
     */
    private TextView titleView;
    private TextView title;
    private TextView schoolNum, infoView, infoView2;
    private ListView listView;
    private ResourceInfoAdapter adapter;
    private TextView use, unuse;
    private PieChartView pieChart;
    /**
     * Summary block, hidden while a request is running and shown again when it finishes.
     */
    private View linearLayout;
    /**
     * Slice colours in the same order as the pie data in fillData: used first, unused second.
     */
    private String[] colors_2 = {"#DA5581", "#F1CD63"};

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run first, because doHttpRequest writes into the views it creates.
        initView();
        doHttpRequest();
    }

    @Override
    public void onClick(View view) {
        // The right button is handed to the base class. The school count clears the shared value
        // before switching tabs. Either area title opens the area picker popup at the bottom.
        if (view == rightBtn) {
            super.onClick(view);
        }
        else if (view == schoolNum) {
            Constants.setParams("");
            tabHost.setCurrentTab(1);
        }
        else if(view == titleView || view == title){
            initPopupWindow();
            popupWindow.showAtLocation(view,
                    Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Builds page 0 from resource_list_header and page 1 as a list with its own header. The arrow
     * on each page moves the pager to the other page.
     */
    private void initView() {
        View firstView = mInflater.inflate(R.layout.resource_list_header, null);
        assert firstView != null;
        linearLayout = firstView.findViewById(R.id.layout);
        titleView = (TextView) firstView.findViewById(R.id.city_name);
        titleView.setOnClickListener(this);
        firstView.findViewById(R.id.arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPager.setCurrentItem(1);
            }
        });
        pieChart = (PieChartView) firstView.findViewById(R.id.pie_chart);
        use = (TextView) firstView.findViewById(R.id.use);
        unuse = (TextView) firstView.findViewById(R.id.not_use);

        schoolNum = (TextView) firstView.findViewById(R.id.total_school_num);
        // Underlines the school count to mark it as tappable.
        schoolNum.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        schoolNum.setOnClickListener(this);
        infoView = (TextView) firstView.findViewById(R.id.info);
        infoView2 = (TextView) firstView.findViewById(R.id.school_info);

        View secondView = createView(R.layout.fragment_list);
        listView = (ListView) secondView.findViewById(R.id.list);
        View header = createView(R.layout.content_header_view);
        title = (TextView) header.findViewById(R.id.city_name);
        title.setOnClickListener(this);
        ImageView imageView = (ImageView) header.findViewById(R.id.arrow);
        // This arrow is shown as selected, so it looks different from the page 0 arrow.
        imageView.setSelected(true);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPager.setCurrentItem(0);
            }
        });
        listView.addHeaderView(header);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Position 0 is the header view, so adapter items sit one position lower. Position
                // 1 is the first child row.
                if (position >= 1) {
                    // The tapped child becomes the current area. Its name is appended to the path,
                    // so "A" then child "B" gives "A" + separator + "B". The activity keeps both
                    // values, and the request reloads both pages one level down.
                    Map<String, String> map = adapter.getItem(position - 1);
                    areaCode = map.get("areaCode");
                    areaName += separator + map.get("areaName");
                    activity.setAreaCode(areaCode);
                    activity.setAreaName(areaName);
                    doHttpRequest();
                }
            }
        });
        // The order of adding pages fixes their indices, 0 and 1, which the arrow listeners rely
        // on.
        pagerAdapter.addView(firstView);
        pagerAdapter.addView(secondView);
        setPagerAdapter(pagerAdapter);
    }

    @Override
    public void doHttpRequest() {
        // Titles are updated before the request, so they show the new area even if it fails.
        titleView.setText(areaName);
        title.setText(areaName);
        HttpRestClient.getResourceInfo(areaCode, sessionId, new CommonChartJsonHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.d("Resource", jsonObject.toString());
                String result = jsonObject.optString("result").trim();
                // optString returns "" when "result" is absent. So the data is filled only when no
                // result text comes back; otherwise the previous content stays.
                if (TextUtils.isEmpty(result)) {
                    fillData(jsonObject);
                }
            }
            @Override
            public void onFailure(Throwable returnValue, String statusResponse) {
                super.onFailure(returnValue, statusResponse);
                // On failure the list gets a new, empty adapter.
                adapter = new ResourceInfoAdapter();
                listView.setAdapter(adapter);
            }

            @Override
            public void onStart() {
                super.onStart();
                linearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                linearLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    protected void fillData(JSONObject jsonObject) {
        // All three keys are required, because opt returns null for a missing key and the calls
        // below would then throw.
        JSONObject titleObject = jsonObject.optJSONObject("currentAreaTitleData");
        JSONObject pieJson = jsonObject.optJSONObject("pieData");
        JSONArray childJson = jsonObject.optJSONArray("childList");

        int schoolCnt = titleObject.optInt("schoolCnt");
        schoolNum.setText(String.valueOf(schoolCnt));

        int teacherCnt = pieJson.optInt("teacherCnt");
        int useTeaCnt = pieJson.optInt("useResTeacherCnt");
        String useRate = Constants.calculateRate(useTeaCnt, teacherCnt);
        // The unused rate is derived from the used rate and the total, so both labels come from
        // one calculation.
        String notUseRate = Constants.calculateLastRate(new String[]{useRate}, teacherCnt);

        // Slices are used and unused teachers. For example, 120 teachers with 45 users gives {45,
        // 75}.
        pieChart.setData(new int[]{useTeaCnt, teacherCnt - useTeaCnt});
        pieChart.setColors(colors_2);
        pieChart.invalidate();
        use.setText(createPieStr(R.string.use, useRate, useTeaCnt, getString(R.string.unit_m)));
        unuse.setText(createPieStr(R.string.not_use, notUseRate, teacherCnt - useTeaCnt, getString(R.string.unit_m)));

        String isTbCnt = titleObject.optString("isTbCnt");
        String s = "已填报" + isTbCnt + "所 " + "共" + teacherCnt + "名教师";
        infoView.setText(s);

        String receiveCnt = titleObject.optString("isRecieveCnt");
        String covTeaCnt = titleObject.optString("coverTeacherCnt");
        String covStuCnt = titleObject.optString("coverStudentCnt");
        String average = titleObject.optString("avgSchoolTeacherUse");

        // Each count is inserted right next to a fixed character, and the highlight offsets below
        // are found by searching for those characters. This assumes the counts contain none of the
        // characters searched for.
        String all = "共有" + receiveCnt + "所学校接收到资源,覆盖教师"
                + covTeaCnt + "人 学生" + covStuCnt + "人,其中应用资源上课的教师" + useTeaCnt
                + "人 平均每校" + average + "个教师应用资源";

        int len1 = receiveCnt.length();
        int len2 = covTeaCnt.length();
        int len3 = covStuCnt.length();
        int len4 = String.valueOf(useTeaCnt).length();
        int len5 = average.length();

        int[] start = new int[4];
        // The first "师" ends "覆盖教师", so the teacher count starts one character later and runs len2
        // characters.
        start[0] = all.indexOf("师") + 1;
        start[1] = all.indexOf("生") + 1;
        // "的" is followed by the two characters "教师". Adding 3 skips all three and lands on the
        // digits of useTeaCnt.
        start[2] = all.indexOf("的") + 3;
        // The last "个" directly follows the average. If average is "3.5", the highlight runs from
        // that index minus 3 up to it.
        start[3] = all.lastIndexOf("个") - len5;

        int[] end = new int[4];
        end[0] = start[0] + len2;
        end[1] = start[1] + len3;
        end[2] = start[2] + len4;
        end[3] = all.lastIndexOf("个");
        int color = getResources().getColor(R.color.common_color);
        int[] color1 = new int[4];
        // All four highlighted numbers share one colour. Element i goes with start[i] and end[i].
        color1[0] = color1[1] = color1[2] = color1[3] = color;

        SpannableString spanStr = setTextColor(all, start, end, color1);
        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // The shared value "1" is what ResourceListFragment reads when its view is
                // created, to check its second receive radio button.
                Constants.setParams("1");
                tabHost.setCurrentTab(1);
            }
        };
        // Offset 2 skips the two characters "共有". If receiveCnt is "12", characters 2 to 4 cover
        // "12" and become clickable.
        spanStr.setSpan(clickSpan, 2, len1 + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        infoView2.setText(spanStr);
        // Without LinkMovementMethod, the TextView does not pass taps to the ClickableSpan.
        infoView2.setMovementMethod(LinkMovementMethod.getInstance());
        // A new adapter is built on each success, so rows never pile up from earlier areas. Counts
        // are stored as strings and parsed in getView.
        adapter = new ResourceInfoAdapter();
        for (int i = 0; i < childJson.length(); i++) {
            JSONObject object = childJson.optJSONObject(i);
            Map<String, String> map = new HashMap<String, String>();
            map.put("areaCode", object.optString("areaCode"));
            map.put("areaName", object.optString("areaName"));
            map.put("teacherCnt", object.optString("teacherCnt"));
            map.put("useResTeacherCnt", object.optString("useResTeacherCnt"));
            adapter.addItem(map);
        }
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Each child-area row shows its rank, name, use rate, teacher totals and a bar sized by the
     * share of teachers using resources.
     */
    private class ResourceInfoAdapter extends BaseChartAdapter<Map<String, String>> {
        class ViewHolder {
            TextView city_tv;
            TextView pos_tv;
            ImageView barBg;
            TextView rate;
            TextView teacherCnt;
            TextView useResCnt;
            FrameLayout layout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.resource_list_item, null);
                viewHolder = new ViewHolder();
                assert convertView != null;
                viewHolder.city_tv = (TextView) convertView.findViewById(R.id.name);
                viewHolder.pos_tv = (TextView) convertView.findViewById(R.id.order);
                viewHolder.barBg = (ImageView) convertView.findViewById(R.id.bar_bg);
                viewHolder.layout = (FrameLayout) convertView.findViewById(R.id.bar_container);
                viewHolder.rate = (TextView) convertView.findViewById(R.id.teacher_use_rate);
                viewHolder.teacherCnt = (TextView) convertView.findViewById(R.id.teacher_total_num);
                viewHolder.useResCnt = (TextView) convertView.findViewById(R.id.teacher_use_num);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Map<String, String> map = dataSource.get(position);
            viewHolder.city_tv.setText(map.get("areaName"));
            // Adapter positions start at 0, so the rank shown is one higher.
            viewHolder.pos_tv.setText("" + (position + 1));
            // The counts must be integer strings; an empty value makes parseInt throw.
            int teacherCnt = Integer.parseInt(map.get("teacherCnt"));
            int useResCnt = Integer.parseInt(map.get("useResTeacherCnt"));
            viewHolder.rate.setText(Constants.calculateRate(useResCnt, teacherCnt));
            viewHolder.teacherCnt.setText(teacherCnt + "名");
            viewHolder.useResCnt.setText("共" + useResCnt + "名");
            // A recycled row still holds its old bar, so the bar is removed before a new one is
            // added.
            viewHolder.layout.removeAllViews();
            // This is float division: 30 of 120 gives 0.25. A zero total yields NaN or Infinity
            // instead of an exception.
            setBarWidth(viewHolder.layout, R.drawable.resource_bar_red_bg, (float) useResCnt / teacherCnt);
            return convertView;
        }
    }

}
