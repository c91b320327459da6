/*
 * Shows campus connection statistics for one area and lets the user drill down into its child
 * areas. doHttpRequest fetches the area's data with the current areaCode, sessionId and
 * schoolType, and on success fillData pushes the JSON into three charts on a chart page and into
 * the rows of a list page. Tapping a list row stores the child area in the inherited areaCode and
 * areaName fields and in the activity, then requests again. Tapping a count sets a filter through
 * Constants.setParams and switches to tab 1. initView must run before doHttpRequest, because the
 * request writes to the labels and layout that initView looks up.
 */
package com.dorroria.School;

import android.os.Bundle;
import android.text.TextUtils;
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
import com.dorroria.widget.BarView;
import com.dorroria.widget.PieChartView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chart page with two pies, a bar view and a list page; area state, the pager and the popup come
 * from BaseChartFragment.
 */
public class CampusChartFragment extends BaseChartFragment {

    /**
     * Both labels show the current areaName, one on the chart page and one as the list header, and
     * a tap on either opens the area popup.
     */
    private TextView topChartLabel;
    private TextView topChartLabel2;

    // 第一个图表的控件列表
    private PieChartView      firstPie;
    private TextView          yjText;
    private TextView          wjText;
    private TextView          wtText;
    private TextView          downSchoolNum;
    private TextView          yjNum;
    private TextView          wjNum;
    private TextView          wtNum;
    private TextView          yjRate;
    private TextView          wjRate;
    private TextView          wtRate;

    // 第二个图表的控件列表
    private PieChartView      secondPie;
    private TextView          dx;
    private TextView          lt;
    private TextView          yd;
    private TextView          tt;
    private TextView          other;
    private BarView           barView;
    /**
     * One colour per operator slice, in the same order as the array passed to secondPie.setData:
     * dx, lt, yd, tt, other.
     */
    private String[]          colors_5        = { "#E49F67", "#84CCC9", "#CCE198",
            "#ED8BF6", "#D2D2D2"               };

    // 第二个列表的控件列表
    private ListView          listView;
    /**
     * The chart page's content, hidden while a request runs and shown again when it finishes.
     */
    private View              linearLayout;

    /**
     * Rebuilt by every fillData and every failed request; the list's item click reads rows from
     * whichever instance is current.
     */
    private CampusInfoAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The order matters: createDialog sets schoolType and initView looks up the views, and
        // doHttpRequest then uses both.
        createDialog();

        initView();

        doHttpRequest();

    }

    @Override
    public void createDialog() {
        super.createDialog();

        // Cleared after super so that every request made by this fragment sends an empty school
        // type.
        schoolType = "";
    }

    @Override
    public void onClick(View view) {
        // Only the right button falls through to the base class handler.
        if (view == rightBtn) {
            super.onClick(view);

        } else if (view == topChartLabel || view == topChartLabel2) {//弹出地区选择框
            initPopupWindow();
            // The popup is set up on each tap before it is shown at the bottom of the tapped
            // label.
            popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);

        } else {
            // Each count view records its filter value before the tab switch; any other view
            // reaching this branch switches tabs without changing the param.
            if (view == yjNum) {//点击“已接入”
                Constants.setParams("1");

            } else if (view == wjNum) {//点击“未接入”
                Constants.setParams("0");

            } else if (view == wtNum) {//点击“未填报”
                Constants.setParams("2");

            } else if (view == downSchoolNum) {//点击“学校数目”
                Constants.setParams("all");

            }

            // 切换到另一个图表
            tabHost.setCurrentTab(1);
        }
    }

    /**
     * Reads currentAreaData, the three pieData parts and childList from one response and fills
     * every widget in one pass. The optJSONObject and optJSONArray results are used without null
     * checks, so the response is expected to carry every one of these keys.
     */
    protected void fillData(final JSONObject data) {
        JSONObject currentJson = data.optJSONObject("currentAreaData");
        JSONObject firstPieJson = data.optJSONObject("pieData")
                .optJSONObject("intranetStat");
        JSONObject secondPieJson = data.optJSONObject("pieData").optJSONObject(
                "operators");
        JSONArray bandWidthJson = data.optJSONObject("pieData").optJSONArray(
                "bandwidths");
        JSONArray childJson = data.optJSONArray("childList");

        /******************************** 学校整体情况图表数据 ***************************************/
        int downSchoolCnt = currentJson.optInt("downSchoolCnt");
        downSchoolNum.setText(String.valueOf(downSchoolCnt));

        int yjCnt = firstPieJson.optInt("isIntranet");
        int wjCnt = firstPieJson.optInt("notIntranet");
        int wtCnt = firstPieJson.optInt("uninit");
        // The yj and wj rates divide by downSchoolCnt from currentAreaData, not by the sum of the
        // three pie counts.
        String yj_rate = Constants.calculateRate(yjCnt, downSchoolCnt);
        String wj_rate = Constants.calculateRate(wjCnt, downSchoolCnt);
        // The wt rate is passed the two rate strings already computed and the total, not wtCnt.
        String wt_rate = Constants.calculateLastRate(new String[] { yj_rate,
                wj_rate }, downSchoolCnt);

        firstPie.setData(new int[] { yjCnt, wjCnt, wtCnt });
        firstPie.invalidate();

        // Each legend line shows the name and rate, then the count on a second line; for example,
        // yjCnt 9 ends with "9所".
        String lineBreak = "\r\n";
        String yj_str = getString(R.string.yi_js) + " " + yj_rate + lineBreak
                + yjCnt + "所";
        String wj_str = getString(R.string.not_js) + " " + wj_rate + lineBreak
                + wjCnt + "所";
        String wt_str = getString(R.string.not_tb) + " " + wt_rate + lineBreak
                + wtCnt + "所";
        yjText.setText(yj_str);
        wjText.setText(wj_str);
        wtText.setText(wt_str);
        yjNum.setText(String.valueOf(yjCnt));
        wjNum.setText(String.valueOf(wjCnt));
        wtNum.setText(String.valueOf(wtCnt));
        yjRate.setText(yj_rate);
        wjRate.setText(wj_rate);
        wtRate.setText(wt_rate);

        /******************************** 运营商的图表数据 ***************************************/
        int dxNum = secondPieJson.optInt("dx");
        int ltNum = secondPieJson.optInt("lt");
        int ydNum = secondPieJson.optInt("yd");
        int ttNum = secondPieJson.optInt("tt");
        int otherNum = secondPieJson.optInt("other");
        // Unlike the first pie, the operator rates use the sum of the five counts as the
        // denominator; for counts 2, 3, 1, 4, 0 each rate is taken against 10.
        int operatorsNum = dxNum + ltNum + ydNum + ttNum + otherNum;
        secondPie
                .setData(new int[] { dxNum, ltNum, ydNum, ttNum, otherNum });
        secondPie.setColors(colors_5);
        secondPie.invalidate();

        String dx_rate = Constants.calculateRate(dxNum, operatorsNum);
        String lt_rate = Constants.calculateRate(ltNum, operatorsNum);
        String yd_rate = Constants.calculateRate(ydNum, operatorsNum);
        String tt_rate = Constants.calculateRate(ttNum, operatorsNum);
        // The last slice's rate is derived from the four earlier rate strings rather than from
        // otherNum.
        String other_rate = Constants.calculateLastRate(new String[] {
                dx_rate, lt_rate, yd_rate, tt_rate }, operatorsNum);

        // Each operator legend combines its name resource, count, rate and the unit string.
        String dx_str = createPie2Str(R.string.dx, dxNum, dx_rate,
                getString(R.string.unit_s));
        String lt_str = createPie2Str(R.string.lt, ltNum, lt_rate,
                getString(R.string.unit_s));
        String yd_str = createPie2Str(R.string.yd, ydNum, yd_rate,
                getString(R.string.unit_s));
        String tt_str = createPie2Str(R.string.tt, ttNum, tt_rate,
                getString(R.string.unit_s));
        String other_str = createPie2Str(R.string.other, otherNum,
                other_rate, getString(R.string.unit_s));
        dx.setText(dx_str);
        lt.setText(lt_str);
        yd.setText(yd_str);
        tt.setText(tt_str);
        other.setText(other_str);

        /******************************** 带宽的图表数据 ***************************************/
        int[] values = new int[bandWidthJson.length()];
        int i = 0;
        // Copies the bandwidth array into ints for the bar view; optInt yields 0 for any entry
        // that is not a number.
        for (i = 0; i < bandWidthJson.length(); i++) {
            values[i] = bandWidthJson.optInt(i);
        }
        barView.setData(values);
        barView.invalidate();

        /******************************** 学校列表数据 ***************************************/
        adapter = new CampusInfoAdapter();
        // Each child area becomes a map of string values; the adapter later parses the three count
        // fields as ints.
        for (i = 0; i < childJson.length(); i++) {
            JSONObject listJson = childJson.optJSONObject(i);
            Map<String, String> map = new HashMap<String, String>();
            map.put("areaCode", listJson.optString("areaCode"));
            map.put("areaName", listJson.optString("areaName"));
            map.put("isIntranet", listJson.optString("isIntranet"));
            map.put("notIntranet", listJson.optString("notIntranet"));
            map.put("uninit", listJson.optString("uninit"));
            map.put("bandwidth", listJson.optString("bandwidth"));
            adapter.addItem(map);
        }
        // Setting the new adapter replaces any rows left over from the area shown before.
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * ********************************************* 页面操作分割线
     * ********************************************
     */

    private void initView() {
        /******************************* 第一个图表 *****************************************/
        View view = createView(R.layout.campus_chart_view);
        linearLayout = view.findViewById(R.id.layout);
        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.frame);
        // Header 0 holds the city label on the chart page and is placed inside its frame.
        View scrollerTextView = getTopView(0);
        topChartLabel = (TextView) scrollerTextView
                .findViewById(R.id.city_name);
        frameLayout.addView(scrollerTextView);
        // 以下初始化校园互联的控件列表
        firstPie = (PieChartView) view.findViewById(R.id.pie_chart);
        yjText = (TextView) view.findViewById(R.id.yj_campus_txt);
        wjText = (TextView) view.findViewById(R.id.wj_campus_txt);
        wtText = (TextView) view.findViewById(R.id.wtb_campus_txt);
        downSchoolNum = (TextView) view.findViewById(R.id.total_campus);
        yjNum = (TextView) view.findViewById(R.id.yj_campus_num);
        wjNum = (TextView) view.findViewById(R.id.wj_campus_num);
        wtNum = (TextView) view.findViewById(R.id.wtb_campus_num);
        addViewBottomLine(downSchoolNum);
        addViewBottomLine(yjNum);
        addViewBottomLine(wjNum);
        addViewBottomLine(wtNum);
        downSchoolNum.setOnClickListener(this);
        yjNum.setOnClickListener(this);
        wjNum.setOnClickListener(this);
        wtNum.setOnClickListener(this);
        yjRate = (TextView) view.findViewById(R.id.yj_campus_rate);
        wjRate = (TextView) view.findViewById(R.id.wj_campus_rate);
        wtRate = (TextView) view.findViewById(R.id.wtb_campus_rate);
        // 初始化运营商分布的控件列表
        secondPie = (PieChartView) view.findViewById(R.id.pie_chart_2);
        dx = (TextView) view.findViewById(R.id.dx);
        lt = (TextView) view.findViewById(R.id.lt);
        yd = (TextView) view.findViewById(R.id.yd);
        tt = (TextView) view.findViewById(R.id.tt);
        other = (TextView) view.findViewById(R.id.other);
        // 初始化带宽分布的控件列表
        barView = (BarView) view.findViewById(R.id.bar);

        /******************************* 第二个图表 *****************************************/
        View listView2 = createView(R.layout.fragment_list);
        listView = (ListView) listView2.findViewById(R.id.list);
        // Header 1 is a separate instance with its own city label and becomes the list's header
        // row.
        View scrollerTextView2 = getTopView(1);
        topChartLabel2 = (TextView) scrollerTextView2
                .findViewById(R.id.city_name);

        topChartLabel.setOnClickListener(this);
        topChartLabel2.setOnClickListener(this);

        // The header takes position 0 in the list, which offsets every adapter index by one in the
        // click handler below.
        listView.addHeaderView(scrollerTextView2);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The list has a header view at position 0, so an adapter item sits at position -
                // 1, and every row from 1 on opens a child area.
                if(position >= 1) {
                    Map<String, String> map = adapter
                            .getItem(position - 1);
                    areaCode = map.get("areaCode");
                    // areaName grows into a path, so drilling from area A into child B gives A,
                    // then separator, then B, and the activity receives that full string.
                    areaName = areaName + separator + map.get("areaName");
                    activity.setAreaCode(areaCode);
                    activity.setAreaName(areaName);
                    // Reloads charts and list for the chosen child area.
                    doHttpRequest();
                }
            }
        });

        // The chart page is added first and the list page second, which sets their order in the
        // pager.
        pagerAdapter.addView(view);
        pagerAdapter.addView(listView2);
        setPagerAdapter(pagerAdapter);
    }

    @Override
    public void doHttpRequest() {
        // The labels are updated before the request, so they show the new area even if the request
        // fails.
        topChartLabel.setText(areaName);
        topChartLabel2.setText(areaName);

        HttpRestClient.getCampusInfo(areaCode, sessionId, schoolType,
                new CommonChartJsonHandler() {

                    @Override
                    public void onSuccess(JSONObject data) {
                        // The fill only runs when "result" is blank; a response carrying any
                        // non-blank result leaves the previous data on screen.
                        String result = data.optString("result").trim();
                        if (TextUtils.isEmpty(result)) {
                            fillData(data);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);

                        // On failure an empty adapter clears the list, so rows from the previous
                        // area are not shown under the new label.
                        adapter = new CampusInfoAdapter();
                        listView.setAdapter(adapter);

                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        // The chart content stays hidden from the start of the request until
                        // onFinish.
                        linearLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        linearLayout.setVisibility(View.VISIBLE);
                    }

                });
    }

    /**
     * Binds each child area map to a row with a rank, connection counts, a rate, the bandwidth and
     * a stacked bar.
     */
    private class CampusInfoAdapter extends BaseChartAdapter<Map<String, String>> {

        /**
         * Holds the holder bound most recently, since getView overwrites it on every call; getVh
         * returns that last one.
         */
        ViewHolder vh;

        public ViewHolder getVh() {
            return vh;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated and its views are looked up once, then cached in the tag for
            // reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.campus_chart_list_item, null);
                vh = new ViewHolder();
                assert convertView != null;
                vh.cityName = (TextView) convertView.findViewById(R.id.name);
                vh.order = (TextView) convertView.findViewById(R.id.order);
                vh.jsRate = (TextView) convertView.findViewById(R.id.js_rate);
                vh.bandWidth = (TextView) convertView
                        .findViewById(R.id.band_width);
                vh.yjNum = (TextView) convertView.findViewById(R.id.yj_num);
                vh.wjNum = (TextView) convertView.findViewById(R.id.wj_num);
                vh.wtNum = (TextView) convertView.findViewById(R.id.wt_num);
                vh.layout = (FrameLayout) convertView
                        .findViewById(R.id.bar_container);
                vh.wtBar = (ImageView) convertView.findViewById(R.id.not_tb_bar);
                convertView.setTag(vh);
            } else {
                // A recycled row reuses its cached holder, so no findViewById calls are repeated.
                vh = (ViewHolder) convertView.getTag();
            }

            Map<String, String> map = dataSource.get(position);

            vh.cityName.setText(map.get("areaName"));
            // The rank is position plus one, so the first row shows "1".
            vh.order.setText((position + 1) + "");
            int isIntranet = Integer.parseInt(map.get("isIntranet"));
            int notIntranet = Integer.parseInt(map.get("notIntranet"));
            int uninit = Integer.parseInt(map.get("uninit"));
            // The row's rate uses the sum of the three counts as the denominator, unlike the chart
            // page's downSchoolCnt.
            int total = isIntranet + notIntranet + uninit;
            vh.jsRate.setText(Constants.calculateRate(isIntranet, total));
            vh.bandWidth.setText(map.get("bandwidth"));
            vh.yjNum.setText(isIntranet + "");
            vh.wjNum.setText(notIntranet + "");
            vh.wtNum.setText(uninit + "");
            vh.layout.removeAllViews();
            // The bars take fractions of the total. With 6, 3 and 1 the total is 10, the first
            // call gets 0.9 (6 + 3) and the second gets 0.6. The layout is emptied first so that
            // recycled rows don't keep earlier bars.
            setBarWidth(vh.layout, R.drawable.school_uninstall_bar_bg,
                    ((float) (isIntranet + notIntranet)) / ((float) total));
            setBarWidth(vh.layout, R.drawable.school_installed_bar_bg,
                    ((float) isIntranet) / ((float) total));
            return convertView;
        }

        class ViewHolder {
            TextView cityName;
            TextView order;
            TextView bandWidth;
            TextView yjNum;
            TextView wjNum;
            TextView wtNum;
            TextView jsRate;
            FrameLayout layout;
            ImageView wtBar;

        }
    }

}
