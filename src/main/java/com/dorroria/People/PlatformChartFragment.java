/*
 * Shows platform-use statistics for the current area: a pie chart of schools by state with
 * per-level counts on one pager page, and a list of child areas on the second. onViewCreated
 * builds the views and then calls doHttpRequest, which fetches data for the inherited areaCode,
 * sessionId and schoolType and hands a successful response to fillData. Tapping a list row appends
 * that child to areaName, stores the new area on the activity and requests again, so drilling down
 * reuses this one fragment. Tapping a level count stores that level's property key through
 * Constants.setParams and switches tabHost to tab 1.
 */
package com.dorroria.People;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.dorroria.entity.PlatformLevel;
import com.dorroria.http.HttpRestClient;
import com.dorroria.widget.PieChartView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformChartFragment extends BaseChartFragment {

    private PieChartView chartPie;
    /**
     * open, notOpen and notTb hold the text for each pie slice; strText holds the clickable
     * summary; the two chart labels head each pager page, show areaName and open the area popup.
     */
    private TextView open,notOpen,notTb,strText,topChartLabel,topChartLabel2;
    private TextView countryLev,provinceLev,cityLev,countyLev,schoolLev,companyLev;
    private TextView countryRate,provinceRate,cityRate,countyRate,schoolRate,companyRate;

    /**
     * Hidden while a request runs (onStart) and shown again in onFinish.
     */
    private View linearLayout;
    //ListView
    private ListView listView;
    /**
     * Replaced with a new instance on every successful response and on failure; the row click
     * handler reads from whichever instance is current.
     */
    private PlatformInfoAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        createDialog();
        // initView must run before doHttpRequest, because the request writes both chart labels and
        // its callbacks touch linearLayout and listView.
        initView();
        doHttpRequest();
    }

    @Override
    public void createDialog(){
        super.createDialog();
    }

    @Override
    public void onClick(View v) {
        // rightBtn goes to the base class, and the two chart labels open the area popup. Any other
        // click is treated as a level count whose index, 0 to 5, selects an entry of
        // platformLevelList, so that list must hold at least six entries in level order.
        if(v == rightBtn){
            super.onClick(v);
        }else if (v == topChartLabel || v == topChartLabel2){
            // The popup is initialised again before each showing and is anchored at the bottom of
            // the tapped label.
            initPopupWindow();
            popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        }else {
            String params = null;
            List<PlatformLevel> platformLevelList = propertyEntity.getPlatformLevelList();
            if(v == countryLev){
                params = platformLevelList.get(0).getPropertyKey();
            }else if(v == provinceLev){
                params = platformLevelList.get(1).getPropertyKey();
            }else if(v == cityLev){
                params = platformLevelList.get(2).getPropertyKey();
            }else if(v == countyLev){
                params = platformLevelList.get(3).getPropertyKey();
            }else if(v == schoolLev){
                params = platformLevelList.get(4).getPropertyKey();
            }else if(v == companyLev){
                params = platformLevelList.get(5).getPropertyKey();
            }
            // The chosen level key is stored in Constants before the switch to tab index 1.
            Constants.setParams(params);
            tabHost.setCurrentTab(1);
        }
    }

    /**
     * Builds two pages: the chart page from platform_chart_view and the list page from
     * fragment_list. Each page gets its own top view whose city_name label is kept in a field.
     */
    private void initView(){
        View platformView = createView(R.layout.platform_chart_view);
        linearLayout = platformView.findViewById(R.id.layout);
        FrameLayout topLayout = (FrameLayout) platformView.findViewById(R.id.frame);
        View topView = getTopView(0);
        topChartLabel = (TextView) topView.findViewById(R.id.city_name);
        topLayout.addView(topView);
        chartPie = (PieChartView) platformView.findViewById(R.id.pie_chart);
        open = (TextView) platformView.findViewById(R.id.opened);
        notOpen = (TextView) platformView.findViewById(R.id.not_open);
        notTb = (TextView) platformView.findViewById(R.id.not_tb);
        strText = (TextView) platformView.findViewById(R.id.str);
        countryLev = (TextView) platformView.findViewById(R.id.level_1);
        provinceLev = (TextView) platformView.findViewById(R.id.level_2);
        cityLev = (TextView) platformView.findViewById(R.id.level_3);
        countyLev = (TextView) platformView.findViewById(R.id.level_4);
        schoolLev = (TextView) platformView.findViewById(R.id.level_5);
        companyLev = (TextView) platformView.findViewById(R.id.level_6);

        // Each level count gets the base class's bottom line and this fragment as its click
        // listener, which routes taps into onClick.
        addViewBottomLine(countryLev);
        addViewBottomLine(provinceLev);
        addViewBottomLine(cityLev);
        addViewBottomLine(countyLev);
        addViewBottomLine(schoolLev);
        addViewBottomLine(companyLev);

        countryLev.setOnClickListener(this);
        provinceLev.setOnClickListener(this);
        cityLev.setOnClickListener(this);
        countyLev.setOnClickListener(this);
        schoolLev.setOnClickListener(this);
        companyLev.setOnClickListener(this);
        countryRate = (TextView) platformView.findViewById(R.id.level_1_rate);
        provinceRate = (TextView) platformView.findViewById(R.id.level_2_rate);
        cityRate = (TextView) platformView.findViewById(R.id.level_3_rate);
        countyRate = (TextView) platformView.findViewById(R.id.level_4_rate);
        schoolRate = (TextView) platformView.findViewById(R.id.level_5_rate);
        companyRate = (TextView) platformView.findViewById(R.id.level_6_rate);

        View secondView = createView(R.layout.fragment_list);
        listView = (ListView) secondView.findViewById(R.id.list);
        View listTopView = getTopView(1);
        topChartLabel2 = (TextView) listTopView.findViewById(R.id.city_name);
        // The header is added before any adapter is set, because older ListView versions reject
        // addHeaderView after setAdapter.
        listView.addHeaderView(listTopView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, so rows start at 1; position 3, for example, reads
                // adapter item 2.
                if(position >= 1){
                    // position is shifted by the list header
                    Map<String, String> data = adapter.getItem(position - 1);
                    areaCode = data.get("areaCode");
                    // areaName keeps the whole drill-down path, for example "A" becomes "A" +
                    // separator + "B".
                    areaName = areaName + separator + data.get("areaName");
                    activity.setAreaCode(areaCode);
                    activity.setAreaName(areaName);
                    doHttpRequest();
                }
            }
        });
        // Page order matters: the chart page is page 0 and the list page is page 1.
        pagerAdapter.addView(platformView);
        pagerAdapter.addView(secondView);
        setPagerAdapter(pagerAdapter);
        topChartLabel.setOnClickListener(this);
        topChartLabel2.setOnClickListener(this);
    }


    @Override
    public void doHttpRequest() {
        // Both labels show the area being requested before the response arrives.
        topChartLabel.setText(areaName);
        topChartLabel2.setText(areaName);

        HttpRestClient.getPlatformInfo(areaCode, sessionId, schoolType, new CommonChartJsonHandler(){
            @Override
            public void onSuccess(JSONObject response) {
                Log.d("PlatformChartFragment", response.toString());
                // A non-empty "result" field is treated as a refusal and leaves the views
                // unchanged. optString returns an empty string when the key is absent, so a
                // missing field lets the data through.
                String result = response.optString("result").trim();
                if (TextUtils.isEmpty(result)) {
                    fillData(response);
                }
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                super.onFailure(e, errorResponse);
                // An empty adapter replaces the list so rows from the previous area do not stay on
                // screen.
                adapter = new PlatformInfoAdapter();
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

    /**
     * Expects "pieData" with "pic" and "text" objects plus a "childList" array. The counts are
     * parsed with Integer.parseInt, so a missing object or a non-numeric count throws before any
     * view is updated.
     */
    protected void fillData(JSONObject response) {
        JSONObject pieJsonData = response.optJSONObject("pieData");

        JSONObject picObj = pieJsonData.optJSONObject("pic");
        JSONObject textObj = pieJsonData.optJSONObject("text");

        JSONArray childJsonArray = response.optJSONArray("childList");

        int total = Integer.parseInt(textObj.optString("totalSchool"));
        int openNum = Integer.parseInt(picObj.optString("isIntranet"));
        int notOpenNum = Integer.parseInt(picObj.optString("notIntranet"));
        int notTbNum = Integer.parseInt(picObj.optString("uninit"));


        String opened_rate = Constants.calculateRate(openNum, total);
        String not_open_rate = Constants.calculateRate(notOpenNum, total);
        // The third rate is not computed from notTbNum. It is derived by calculateLastRate from
        // the two rates already computed and the total.
        String not_tb_rate = Constants.calculateLastRate(new String[]{opened_rate, not_open_rate}, total);
        //pie chart
        chartPie.setData(new int[]{openNum, notOpenNum, notTbNum});
        chartPie.invalidate();
        //text view
        String openStr = createPieStr(R.string.yi_js, opened_rate, openNum, getString(R.string.unit_s));
        String notOpenStr = createPieStr(R.string.not_js, not_open_rate, notOpenNum, getString(R.string.unit_s));
        String notTbStr = createPieStr(R.string.not_tb, not_tb_rate, notTbNum, getString(R.string.unit_s));

        open.setText(openStr);
        notOpen.setText(notOpenStr);
        notTb.setText(notTbStr);

        // With total 120 and openNum 90, the text starts "共120所学校", and the span runs from index 1
        // to 1 + "120".length() = 4, so it covers exactly the digits of the total.
        String s = "共" + total + "所学校" + "\n" + openNum + "所学校已使用平台 " + Constants.calculateRate(openNum, total);
        SpannableString mSpanString = new SpannableString(s);
        mSpanString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                tabHost.setCurrentTab(1);// switch
            }
        }, 1, String.valueOf(total).length()+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        strText.setText(mSpanString);
        // LinkMovementMethod is needed for the ClickableSpan to receive taps.
        strText.setMovementMethod(LinkMovementMethod.getInstance());

        // optInt returns 0 for a missing level key, so absent levels show 0.
        int levTotal1 = textObj.optInt("platform.level.1");
        int levTotal2 = textObj.optInt("platform.level.2");
        int levTotal3 = textObj.optInt("platform.level.3");
        int levTotal4 = textObj.optInt("platform.level.4");
        int levTotal5 = textObj.optInt("platform.level.5");
        int levTotal6 = textObj.optInt("platform.level.6");

        countryLev.setText(levTotal1 + "");
        provinceLev.setText(levTotal2 + "");
        cityLev.setText(levTotal3 + "");
        countyLev.setText(levTotal4 + "");
        schoolLev.setText(levTotal5 + "");
        companyLev.setText(levTotal6 + "");

        // Level rates are taken against openNum, not the school total; for example 30 of 90 open
        // schools at level 1.
        countryRate.setText(Constants.calculateRate(levTotal1, openNum));
        provinceRate.setText(Constants.calculateRate(levTotal2, openNum));
        cityRate.setText(Constants.calculateRate(levTotal3, openNum));
        countyRate.setText(Constants.calculateRate(levTotal4, openNum));
        schoolRate.setText(Constants.calculateRate(levTotal5, openNum));
        companyRate.setText(Constants.calculateRate(levTotal6, openNum));

        //fill list
        adapter = new PlatformInfoAdapter();
        // Each child becomes a map of strings whose keys are read back by getView and by the row
        // click handler ("areaCode", "areaName").
        for(int i = 0; i < childJsonArray.length(); i++){
            JSONObject childJsonObject = childJsonArray.optJSONObject(i);
            Map<String, String> map = new HashMap<String, String>();
            map.put("areaName", childJsonObject.optString("areaName"));
            map.put("areaCode", childJsonObject.optString("areaCode"));
            map.put("isIntranet", childJsonObject.optString("isIntranet"));
            map.put("notIntranet", childJsonObject.optString("notIntranet"));
            map.put("uninit", childJsonObject.optString("uninit"));
            adapter.addItem(map);
        }
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Renders one child area per row: its order number, name, counts, open rate and a two-layer
     * bar built from the three counts in its map.
     */
    private class PlatformInfoAdapter extends BaseChartAdapter<Map<String, String>> {
        private class ViewHolder{
            TextView cityName;
            TextView order;
            TextView openRate;
            TextView totalNum;
            TextView openNum;
            TextView notOpenNum;
            TextView notTbNum;
            ImageView notTbBar;
            FrameLayout layout;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and reuse their ViewHolder from the tag afterwards, which
            // avoids repeated findViewById calls while scrolling.
            if(convertView == null){
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.platform_chart_list_item, null);
                assert convertView != null;
                holder = new ViewHolder();
                holder.cityName = (TextView) convertView.findViewById(R.id.name);
                holder.order = (TextView) convertView.findViewById(R.id.order);
                holder.openRate = (TextView) convertView.findViewById(R.id.open_rate);
                holder.totalNum = (TextView) convertView.findViewById(R.id.total);
                holder.openNum = (TextView) convertView.findViewById(R.id.open_num);
                holder.notOpenNum = (TextView) convertView.findViewById(R.id.not_open_num);
                holder.notTbNum = (TextView) convertView.findViewById(R.id.wt_num);
                holder.notTbBar = (ImageView) convertView.findViewById(R.id.not_tb_bar);
                holder.layout = (FrameLayout) convertView.findViewById(R.id.bar_container);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            Map<String, String> item = dataSource.get(position);
            holder.cityName.setText(item.get("areaName"));
            // The displayed order is 1-based; the header offset is handled by the ListView, not
            // here.
            holder.order.setText((position + 1) + "");

            int openNum = Integer.parseInt(item.get("isIntranet"));
            int notOpenNum = Integer.parseInt(item.get("notIntranet"));
            int notTbNum = Integer.parseInt(item.get("uninit"));
            // Each row's total is the sum of its three counts, independent of the area-wide total
            // used in fillData.
            int totalNum = openNum + notOpenNum + notTbNum;

            String openRate = Constants.calculateRate(openNum, totalNum);

            holder.openRate.setText(openRate);
            holder.totalNum.setText(totalNum + "");
            holder.openNum.setText(openNum + "");
            holder.notOpenNum.setText(notOpenNum + "");
            holder.notTbNum.setText(notTbNum + "");

            // Recycled rows still hold bars from their previous item, so these are cleared before
            // new bars are added.
            holder.layout.removeAllViews();

            // Two bars are stacked in the FrameLayout, and the later one is drawn on top. With
            // counts 30, 10 and 10 the total is 50, so the first bar spans 0.8 and the second 0.6,
            // leaving the not-open share visible between them.
            setBarWidth(holder.layout, R.drawable.school_uninstall_bar_bg, (float)(openNum + notOpenNum )/ totalNum);
            setBarWidth(holder.layout, R.drawable.school_installed_bar_bg, (float)openNum / totalNum);

            return convertView;
        }
    }
}
