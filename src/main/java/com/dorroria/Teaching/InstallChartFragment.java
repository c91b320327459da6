/*
 * Shows install statistics for the current area across two pager pages: a summary page with a
 * school-status pie chart, a device pie chart and per-status counts and rates, and a list page
 * ranking the area's child areas. On view creation both pages are built once and a request is sent
 * for the current areaCode. A successful response goes to fillData, which fills both charts, the
 * count labels and a fresh list adapter. Tapping a list row replaces areaCode with that child's
 * code, extends areaName, pushes both to the activity and requests again, so the same views are
 * refilled one level down.
 */
package com.dorroria.Teaching;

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
import com.dorroria.widget.PieChartView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstallChartFragment extends BaseChartFragment {

    /**
     * dataPieChart plots the installed, not-installed and notTbSchoolCnt school counts;
     * devicePieChart plots the four device counts using colors_4.
     */
    private PieChartView devicePieChart,dataPieChart;
    private View layout;
    private TextView topCityName,title;
    private TextView mTSchool,mYaSchool ,mWaSchool ,mWtSchool;
    private TextView mYaRate,mWaRate,mWtRate;
    private TextView wxText,diskText,netText,otherText;
    private TextView installedText,uninstalledText,unsignText;
    private  ListView listView;
    private InstallInfoAdapter adapter;

    /**
     * One color per device slice, matching the wx, disk, net, other order that fillData passes to
     * devicePieChart.setData; the school chart is given no colors here.
     */
    private String[] colors_4 = {"#E49F67","#84CCC9","#CCE198","#D2D2D2"};

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The views must exist before doHttpRequest, because the request writes areaName into
        // topCityName and title and its callbacks touch layout and listView.
        super.onViewCreated(view, savedInstanceState);
        initView();
        doHttpRequest();
    }

    /**
     * Builds page 0 from install_chart_view and page 1 from fragment_list and adds them to
     * pagerAdapter in that order, which the arrow handlers rely on: page 0's arrow moves to index
     * 1 and the header arrow returns to index 0.
     */
    private void initView(){
        View v = createView(R.layout.install_chart_view);
        layout = v.findViewById(R.id.layout);
        v.findViewById(R.id.arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(1);
            }
        });
        topCityName = (TextView)v.findViewById(R.id.city_name);
        topCityName.setOnClickListener(this);
        installedText = (TextView)v.findViewById(R.id.installed_school);
        uninstalledText = (TextView)v.findViewById(R.id.uninstall_school);
        unsignText = (TextView)v.findViewById(R.id.unsign_school);

        mTSchool = (TextView) v.findViewById(R.id.total_school);
        mYaSchool = (TextView) v.findViewById(R.id.installed_school_num);
        mWaSchool = (TextView) v.findViewById(R.id.uninstall_school_num);
        mWtSchool = (TextView) v.findViewById(R.id.unsign_school_num);
        // These four count views are the ones onClick treats as filters that switch to tab 1.
        mTSchool.setOnClickListener(this);
        mYaSchool.setOnClickListener(this);
        mWaSchool.setOnClickListener(this);
        mWtSchool.setOnClickListener(this);
        addViewBottomLine(mTSchool);
        addViewBottomLine(mYaSchool);
        addViewBottomLine(mWaSchool);
        addViewBottomLine(mWtSchool);

        mYaRate = (TextView) v.findViewById(R.id.installed_school_rate);
        mWaRate = (TextView) v.findViewById(R.id.uninstall_school_rate);
        mWtRate = (TextView) v.findViewById(R.id.unsign_school_rate);
        wxText = (TextView)v.findViewById(R.id.device_wx);
        diskText = (TextView)v.findViewById(R.id.device_disk);
        netText = (TextView)v.findViewById(R.id.device_net);
        otherText = (TextView)v.findViewById(R.id.device_other);
        dataPieChart = (PieChartView) v.findViewById(R.id.pie_chart);
        devicePieChart = (PieChartView) v.findViewById(R.id.pie_chart_view2);
        View secondView = createView(R.layout.fragment_list);
        listView = (ListView)secondView.findViewById(R.id.list);
        // The list header carries its own city label and arrow; title mirrors topCityName, since
        // doHttpRequest writes areaName into both and both open the popup.
        View titleView = createView(R.layout.content_header_view);
        title = (TextView)titleView.findViewById(R.id.city_name);
        title.setOnClickListener(this);
        titleView.findViewById(R.id.arrow).setSelected(true);
        titleView.findViewById(R.id.arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(0);
            }
        });
        listView.addHeaderView(titleView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                // Position 0 is the header added with addHeaderView, so list rows start at 1 and
                // the adapter index is position - 1. Every row from 1 on drills down.
                if (position >= 1) {
                    Map<String, String> map = adapter
                            .getItem(position - 1);
                    areaCode = map.get("areaCode");
                    // areaName grows by separator plus the child's name on each drill-down, so it
                    // holds the whole path: root A then child B gives A + separator + B, while
                    // areaCode is simply replaced.
                    areaName += separator + map.get("areaName");
                    activity.setAreaCode(areaCode);
                    activity.setAreaName(areaName);
                    doHttpRequest();
                }
            }
        });
        pagerAdapter.addView(v);
        pagerAdapter.addView(secondView);
        setPagerAdapter(pagerAdapter);
    }

    @Override
    public void onClick(View v){
        if( v == rightBtn){
           super.onClick(v);
        }else if( v == topCityName || v == title){
            // The popup is rebuilt by initPopupWindow before every show and anchored to whichever
            // label was tapped.
            initPopupWindow();
            popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        }else{
            // Each count passes its own value to Constants.setParams before the tab switch: an
            // empty string for the total, then 1, 0 and 2 for the three status counts.
            if( v == mTSchool){
                Constants.setParams("");
            }else if( v == mYaSchool){
                Constants.setParams("1");
            }else if( v == mWaSchool){
                Constants.setParams("0");
            }else if( v == mWtSchool){
                Constants.setParams("2");
            }
            tabHost.setCurrentTab(1);
        }
    }

    /**
     * Expects pieData, deviceDataPie and childList in the response, with counts sent as strings
     * and parsed by Integer.parseInt. The school total is read from schoolCnt rather than summed
     * from the three statuses.
     */
    protected void fillData(JSONObject jsonObject) {
        JSONObject pieDataJson = jsonObject.optJSONObject("pieData");
        JSONObject devicePieJson = jsonObject.optJSONObject("deviceDataPie");
        JSONArray jsonArray = jsonObject.optJSONArray("childList");
        int totalNum =Integer.parseInt(pieDataJson.optString("schoolCnt"));
        int installedNum = Integer.parseInt(pieDataJson.optString("isSetupSchoolCnt"));
        int unInstalledNum = Integer.parseInt(pieDataJson.optString("notSetupSchoolCnt"));
        int unSigndNum = Integer.parseInt(pieDataJson.optString("notTbSchoolCnt"));
        String installedRate = Constants.calculateRate(installedNum,totalNum);
        String unInstalledRate = Constants.calculateRate(unInstalledNum,totalNum);
        // The third rate is not computed with calculateRate; calculateLastRate receives the two
        // rates already computed plus the total, and the device other rate follows the same
        // pattern.
        String unSignRate = Constants.calculateLastRate(new String[]{installedRate,unInstalledRate},totalNum);
        dataPieChart.setData(new int[]{installedNum,unInstalledNum,unSigndNum});
        dataPieChart.invalidate();
        installedText.setText(createPieStr(R.string.install, installedRate, installedNum, getString(R.string.unit_s)));
        uninstalledText .setText(createPieStr(R.string.uninatall, unInstalledRate, unInstalledNum, getString(R.string.unit_s)));
        unsignText.setText(createPieStr(R.string.unsign, unSignRate, unSigndNum, getString(R.string.unit_s)));

        mTSchool.setText(totalNum + "");
        mYaSchool.setText(installedNum + "");
        mWaSchool.setText(unInstalledNum + "");
        mWtSchool.setText(unSigndNum + "");
        mYaRate.setText(installedRate);
        mWaRate.setText(unInstalledRate);
        mWtRate.setText(unSignRate);

        int wxNum = Integer.parseInt(devicePieJson.optString("deviceWxCnt"));
        int diskNum = Integer.parseInt(devicePieJson.optString("deviceDisCnt"));
        int netNum = Integer.parseInt(devicePieJson.optString("deviceInterCnt"));
        int otherNum = Integer.parseInt(devicePieJson.optString("deviceOtherCnt"));
        // The device total is the sum of its four counts: wx 5, disk 3, net 2, other 0 gives 10,
        // so wxRate comes from calculateRate(5, 10).
        int deviceNum = wxNum+diskNum+netNum+otherNum;
        String wxRate= Constants.calculateRate(wxNum,deviceNum);
        String diskRate =Constants.calculateRate(diskNum,deviceNum);
        String netRate =Constants.calculateRate(netNum,deviceNum);
        // The earlier rates are passed here in wx, net, disk order, not the wx, disk, net order
        // used for the labels and chart data.
        String otherRate = Constants.calculateLastRate(new String[]{wxRate,netRate,diskRate},deviceNum);
        wxText.setText(createPie2Str(R.string.wx, wxNum, wxRate, getString(R.string.unit_g)));
        diskText.setText(createPie2Str(R.string.disk, diskNum, diskRate, getString(R.string.unit_g)));
        netText.setText(createPie2Str(R.string.net, netNum, netRate, getString(R.string.unit_g)));
        otherText.setText(createPie2Str(R.string.other, otherNum, otherRate, getString(R.string.unit_g)));
        devicePieChart.setData(new int[]{wxNum,diskNum,netNum,otherNum});
        devicePieChart.setColors(colors_4);
        devicePieChart.invalidate();
        // A new adapter is built for each response, so after a drill-down the list holds only the
        // new area's children. Each row keeps its fields as strings in a map under the keys that
        // getView and the click handler read.
        adapter = new InstallInfoAdapter();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObj = jsonArray.optJSONObject(i);
            Map<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("areaCode", jsonObj.optString("areaCode"));
            dataMap.put("areaName", jsonObj.optString("areaName"));
            dataMap.put("schoolCnt", jsonObj.optString("schoolCnt"));
            dataMap.put("isSetupSchoolCnt", jsonObj.optString("isSetupSchoolCnt"));
            dataMap.put("notSetupSchoolCnt", jsonObj.optString("notSetupSchoolCnt"));
            dataMap.put("notTbSchoolCnt", jsonObj.optString("notTbSchoolCnt"));
            dataMap.put("nationalCode", jsonObj.optString("nationalCode"));
            adapter.addItem(dataMap);
        }
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void doHttpRequest() {
        // Labels are set before the request is sent, so the new areaName shows even if the request
        // then fails.
        topCityName.setText(areaName);
        title.setText(areaName);
        HttpRestClient.getInstallInfo(areaCode, sessionId, new CommonChartJsonHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // fillData runs only when the trimmed result field is empty; any other value
                // leaves every view as it was.
                String result = jsonObject.optString("result").trim();
                if (TextUtils.isEmpty(result)) {
                    fillData(jsonObject);
                }
            }
            @Override
            public void onFailure(Throwable e, String errorResponse) {
                super.onFailure(e,errorResponse);
                // On failure the list gets an empty adapter, so it no longer shows rows from an
                // earlier response, while the charts and counts keep their previous values.
                adapter = new InstallInfoAdapter();
                listView.setAdapter(adapter);
            }

            @Override
            public void onStart(){
                super.onStart();
                // The summary page content stays hidden while the request runs and is made visible
                // again in onFinish.
                layout.setVisibility(View.GONE);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                layout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Rows come from dataSource, filled through addItem in fillData. The position passed to
     * getView is the adapter index, which the ListView has already shifted past the header.
     */
    private class InstallInfoAdapter extends BaseChartAdapter<Map<String, String>> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is given; its child views are cached in
            // a ViewHolder stored as the tag, so recycled rows skip the lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.install_chart_list_item, null);
                holder = new ViewHolder();
                assert convertView != null;
                holder.cityName = (TextView) convertView
                        .findViewById(R.id.name);
                holder.order = (TextView) convertView
                        .findViewById(R.id.order);
                holder.installProgress = (TextView) convertView
                        .findViewById(R.id.install_progress);
                holder.installNum = (TextView) convertView
                        .findViewById(R.id.install_num);
                holder.notInstallNum = (TextView) convertView
                        .findViewById(R.id.not_install_num);
                holder.notTbNum = (TextView) convertView
                        .findViewById(R.id.not_tb_num);
                holder.notTbBar = (ImageView) convertView
                        .findViewById(R.id.not_tb_bar);
                holder.layout = (FrameLayout) convertView.findViewById(R.id.bar_container);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Map<String,String> map = dataSource.get(position);
            int installed = Integer.parseInt(map.get("isSetupSchoolCnt"));
            int notInstalled = Integer.parseInt(map.get("notSetupSchoolCnt"));
            int notTb = Integer.parseInt(map.get("notTbSchoolCnt"));
            // Unlike the summary page, the row total is the sum of the three status counts rather
            // than schoolCnt: 6 installed, 3 not installed and 1 notTb gives 10, so the rate comes
            // from calculateRate(6, 10).
            int total = installed+notInstalled+notTb;
            String installRate = Constants.calculateRate(installed,total);
            holder.cityName.setText(map.get("areaName"));
            // The rank is 1-based, so adapter index 0 displays 1.
            holder.order.setText(""+(position+1));
            holder.installProgress.setText(installRate);
            holder.installNum.setText(installed + "所");
            holder.notInstallNum.setText(notInstalled + "所");
            holder.notTbNum.setText(notTb + "所");
            // Recycled rows still hold the bars from their last use, so the container is emptied
            // before the two new bars are added.
            holder.layout.removeAllViews();
            // The longer bar, installed plus not installed, is added first and the installed bar
            // second, so in the FrameLayout the installed bar is drawn over it. With 6, 3 and 1
            // the fractions are 0.9 and 0.6, and the last 0.1 is left uncovered.
            setBarWidth(holder.layout, R.drawable.school_uninstall_bar_bg, (float)(installed+notInstalled)/total);
            setBarWidth(holder.layout, R.drawable.school_installed_bar_bg, (float)installed/total);
            return convertView;
        }

        class ViewHolder {
            TextView cityName;
            TextView order;
            TextView installProgress;
            TextView installNum;
            TextView notInstallNum;
            TextView notTbNum;
            ImageView notTbBar;
            FrameLayout layout;

        }
    }
}
