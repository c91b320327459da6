/*
 * Shows counts by intranet status for one area: three pie charts with labelled rates (schools,
 * teachers, students) on one pager page, and one row per child area on a second page. On creation
 * the fragment builds both pages and then requests the current area's data. A response whose
 * "result" is blank fills the pies and replaces the list adapter. Tapping a list row makes that
 * child area current, adds its name to the area path and requests again. The area code, area name
 * and list adapter are shared between the request callbacks and the row click handler.
 */
package com.dorroria.People;

import android.os.Bundle;
import android.text.TextUtils;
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

public class SpaceChartFragment extends BaseChartFragment
{

    /**
     * Title label on the chart page; topChartLabel2 is the same label in the list header. Both
     * show areaName and both open the popup when tapped.
     */
    private TextView topChartLabel;
    private TextView topChartLabel2;
    private PieChartView schPie;
    private PieChartView teaPie;
    private PieChartView stuPie;
    private TextView schKt;
    private TextView schWk;
    private TextView schWl;
    private TextView stuKt;
    private TextView stuWk;
    private TextView stuWl;
    private TextView teaKt;
    private TextView teaWk;
    private TextView teaWl;
    private ListView listView;
    /**
     * Replaced with a new instance on each response or failure; the row click handler reads this
     * field, so it always indexes the rows currently shown.
     */
    private SpaceInfoAdapter adapter;
    /**
     * Hidden while a request is in flight and shown again when it finishes.
     */
    private View linearLayout;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // initView must run before doHttpRequest, because the request writes to the labels and
        // toggles linearLayout, which stay null until initView assigns them.
        super.onViewCreated(view, savedInstanceState);
        createDialog();
        initView();
        doHttpRequest();
    }

    @Override
    public void onClick(View view)
    {
        // The base class handles the right button; taps on either title label build the popup
        // again and show it at the bottom of the tapped label's window.
        if(view == rightBtn)
            super.onClick(view);
        else if(view == topChartLabel || view == topChartLabel2)
        {
            initPopupWindow();
            popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    public void createDialog()
    {
        super.createDialog();
    }

    @Override
    public void doHttpRequest()
    {
        // Both labels get the name before the request starts, so the path changes at once after a
        // drill-down, even if the request later fails.
        topChartLabel.setText(areaName);
        topChartLabel2.setText(areaName);
        HttpRestClient.getSpaceInfo(areaCode, sessionId, schoolType, new CommonChartJsonHandler() {

            @Override
            public void onSuccess(JSONObject jsonObject)
            {
                Log.d("SpaceChartFragment", jsonObject.toString());
                // optString yields "" when the key is absent, so data is filled only when "result"
                // is missing or blank; any other text leaves the old charts and rows in place.
                String result = jsonObject.optString("result").trim();
                if (TextUtils.isEmpty(result))
                    fillData(jsonObject);

            }

            @Override
            public void onFailure(Throwable throwable, String s)
            {
                super.onFailure(throwable, s);
                // An adapter with no items is installed, so the list shows no rows after a failed
                // request.
                adapter = new SpaceInfoAdapter();
                listView.setAdapter(adapter);
            }

            @Override
            public void onStart()
            {
                super.onStart();
                linearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onFinish()
            {
                super.onFinish();
                linearLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 填充数据
     *
     * @param jsonObject
     */
    protected void fillData(JSONObject jsonObject)
    {
        // Expects "pieData" to hold objects "1", "2" and "3" for the school, teacher and student
        // pies, and a "childList" array; each pie reads the same three keys.
        JSONObject pieData = jsonObject.optJSONObject("pieData");
        JSONObject jsonObject1 = pieData.optJSONObject("1");
        JSONObject jsonObject2 = pieData.optJSONObject("2");
        JSONObject jsonObject3 = pieData.optJSONObject("3");
        JSONArray childList = jsonObject.optJSONArray("childList");

        int isKtNum = jsonObject1.optInt("isIntranet");
        int noWkNum = jsonObject1.optInt("notIntranet");
        int unLrNum = jsonObject1.optInt("uninit");
        // Example: isIntranet 6, notIntranet 3, uninit 1 gives allNum 10. The first two rates come
        // from (6, 10) and (3, 10), and the third label's rate is passed those two rate strings
        // and the total.
        int allNum = isKtNum + noWkNum + unLrNum;

        schPie.setData(new int[]{isKtNum, noWkNum, unLrNum});
        schPie.invalidate();

        String per1 = Constants.calculateRate(isKtNum, allNum);
        String per2 = Constants.calculateRate(noWkNum, allNum);
        String per3 = Constants.calculateLastRate(new String[]{per1, per2}, allNum);

        schKt.setText(createPieStr(R.string.opened, per1, isKtNum, getString(R.string.unit_s)));
        schWk.setText(createPieStr(R.string.not_open, per2, noWkNum, getString(R.string.unit_s)));
        schWl.setText(createPieStr(R.string.wlr, per3, unLrNum, getString(R.string.unit_s)));

        isKtNum = jsonObject2.optInt("isIntranet");
        noWkNum = jsonObject2.optInt("notIntranet");
        unLrNum = jsonObject2.optInt("uninit");
        allNum = isKtNum + noWkNum + unLrNum;
        teaPie.setData(new int[]{isKtNum, noWkNum, unLrNum});
        teaPie.invalidate();
        per1 = Constants.calculateRate(isKtNum, allNum);
        per2 = Constants.calculateRate(noWkNum, allNum);
        per3 = Constants.calculateLastRate(new String[]{per1, per2}, allNum);
        teaKt.setText(createPieStr(R.string.opened, per1, isKtNum, getString(R.string.unit_s)));
        teaWk.setText(createPieStr(R.string.not_open, per2, noWkNum, getString(R.string.unit_s)));
        teaWl.setText(createPieStr(R.string.wlr, per3, unLrNum, getString(R.string.unit_s)));

        isKtNum = jsonObject3.optInt("isIntranet");
        noWkNum = jsonObject3.optInt("notIntranet");
        unLrNum = jsonObject3.optInt("uninit");
        allNum = isKtNum + noWkNum + unLrNum;
        stuPie.setData(new int[]{isKtNum, noWkNum, unLrNum});
        stuPie.invalidate();
        per1 = Constants.calculateRate(isKtNum, allNum);
        per2 = Constants.calculateRate(noWkNum, allNum);
        per3 = Constants.calculateLastRate(new String[]{per1, per2}, allNum);
        stuKt.setText(createPieStr(R.string.opened, per1, isKtNum, getString(R.string.unit_s)));
        stuWk.setText(createPieStr(R.string.not_open, per2, noWkNum, getString(R.string.unit_s)));
        stuWl.setText(createPieStr(R.string.wlr, per3, unLrNum, getString(R.string.unit_s)));

        // A fresh adapter is built on every fill, so rows from an earlier area are dropped instead
        // of added to.
        adapter = new SpaceInfoAdapter();
        JSONObject object;

        // Each child entry is copied as string values into its own map; getView parses the nine
        // count fields back to ints.
        for (int i = 0; i < childList.length(); i++)
        {
            object = childList.optJSONObject(i);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("areaName", object.optString("areaName"));
            map.put("areaCode", object.optString("areaCode"));
            map.put("isSchool", object.optString("isSchool"));
            map.put("noSchool", object.optString("noSchool"));
            map.put("unSchool", object.optString("unSchool"));
            map.put("isTeacher", object.optString("isTeacher"));
            map.put("noTeacher", object.optString("noTeacher"));
            map.put("unTeacher", object.optString("unTeacher"));
            map.put("isStudent", object.optString("isStudent"));
            map.put("noStudent", object.optString("noStudent"));
            map.put("unStudent", object.optString("unStudent"));
            adapter.addItem(map);
        }
        listView.setAdapter(adapter);

    }

    private void initView()
    {
        // The chart page is added to the pager first and the list page second, so index 0 is the
        // charts and index 1 is the list.
        View view = createView(R.layout.space_chart_view);
        linearLayout = view.findViewById(R.id.layout);
        FrameLayout frame = (FrameLayout) view.findViewById(R.id.frame);
        View child = getTopView(0);
        topChartLabel = (TextView) child.findViewById(R.id.city_name);
        frame.addView(child);
        schPie = (PieChartView) view.findViewById(R.id.pie_chart_1);
        teaPie = (PieChartView) view.findViewById(R.id.pie_chart_2);
        stuPie = (PieChartView) view.findViewById(R.id.pie_chart_3);
        schKt = (TextView) view.findViewById(R.id.opened_1);
        schWk = (TextView) view.findViewById(R.id.not_open_1);
        schWl = (TextView) view.findViewById(R.id.not_lr_1);
        teaKt = (TextView) view.findViewById(R.id.opened_2);
        teaWk = (TextView) view.findViewById(R.id.not_open_2);
        teaWl = (TextView) view.findViewById(R.id.not_lr_2);
        stuKt = (TextView) view.findViewById(R.id.opened_3);
        stuWk = (TextView) view.findViewById(R.id.not_open_3);
        stuWl = (TextView) view.findViewById(R.id.not_lr_3);

        View view1 = createView(R.layout.fragment_list);
        listView = (ListView) view1.findViewById(R.id.list);
        View header = getTopView(1);
        topChartLabel2 = (TextView) header.findViewById(R.id.city_name);
        // The header takes list position 0, which is why the click handler subtracts one to index
        // the adapter.
        listView.addHeaderView(header);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // position 0 is the header view
                if (i >= 1)
                {
                    Map<String, String> map = adapter.getItem(i - 1);
                    areaCode = map.get("areaCode");
                    // The path grows on each drill-down. Example: current name "A" and tapped row
                    // "B" give "A", the separator, then "B". The activity gets the new code and
                    // name before the request runs again for the child area.
                    areaName = areaName + separator + map.get("areaName");
                    activity.setAreaCode(areaCode);
                    activity.setAreaName(areaName);
                    doHttpRequest();
                }
            }
        });

        pagerAdapter.addView(view);
        pagerAdapter.addView(view1);

        setPagerAdapter(pagerAdapter);

        // The labels can only be listened to here, after initView has assigned them.
        topChartLabel.setOnClickListener(this);
        topChartLabel2.setOnClickListener(this);
    }


    /**
     * Adapter for the child-area rows. Each row shows a 1-based order number, three install rates
     * and three two-part bars.
     */
    private class SpaceInfoAdapter extends BaseChartAdapter<Map<String, String>>
    {

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated and its views are looked up once, then
            // cached in the tag; a reused row gets its holder back from the tag.
            if (view == null)
            {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.space_chart_list_item, null);
                holder = new ViewHolder();
                assert view != null;
                holder.areaName = (TextView) view.findViewById(R.id.name);
                holder.order = (TextView) view.findViewById(R.id.order);
                holder.schRate = (TextView) view.findViewById(R.id.sch_rate);
                holder.teaRate = (TextView) view.findViewById(R.id.tea_rate);
                holder.stuRate = (TextView) view.findViewById(R.id.stu_rate);
                holder.schBarBg = (ImageView) view.findViewById(R.id.not_lr_bar_1);
                holder.layout = (FrameLayout) view.findViewById(R.id.bar_container);
                holder.teaBarBg = (ImageView) view.findViewById(R.id.not_lr_bar_2);
                holder.layout2 = (FrameLayout) view.findViewById(R.id.bar_container_2);
                holder.stuBarBg = (ImageView) view.findViewById(R.id.not_lr_bar_3);
                holder.layout3 = (FrameLayout) view.findViewById(R.id.bar_container_3);
                view.setTag(holder);
            } else
            {
                holder = (ViewHolder) view.getTag();
            }

            Map<String, String> map = dataSource.get(i);
            holder.areaName.setText(map.get("areaName"));
            // The order column shows the 1-based row number.
            holder.order.setText((i + 1) + "");

            // Every count string must parse as a decimal int, or parseInt throws. Each total is
            // the sum of its three counts.
            int schoolInstalled = Integer.parseInt(map.get("isSchool"));
            int schoolUninstall = Integer.parseInt(map.get("noSchool"));
            int schoolTotal = schoolInstalled + schoolUninstall + Integer.parseInt(map.get("unSchool"));
            int teacherInstalled = Integer.parseInt(map.get("isTeacher"));
            int teacherUninstall = Integer.parseInt(map.get("noTeacher"));
            int teacherTotal = teacherInstalled + teacherUninstall + Integer.parseInt(map.get("unTeacher"));
            int studentInstalled = Integer.parseInt(map.get("isStudent"));
            int studentUninstall = Integer.parseInt(map.get("noStudent"));
            int studentTotal = studentInstalled + studentUninstall + Integer.parseInt(map.get("unStudent"));

            // Each rate column is the installed count over the group total; the uninstall and
            // third counts appear only in the bars.
            holder.schRate.setText(Constants.calculateRate(schoolInstalled, schoolTotal));
            holder.teaRate.setText(Constants.calculateRate(teacherInstalled, teacherTotal));
            holder.stuRate.setText(Constants.calculateRate(studentInstalled, studentTotal));

            // Each bar container gets two calls: first the installed-plus-uninstall share, then
            // the installed share alone. Example: 6 installed, 3 uninstall, 1 other gives 0.9 and
            // then 0.6. With non-negative counts the second fraction is never larger than the
            // first.
            setBarWidth(holder.layout, R.drawable.school_uninstall_bar_bg, (float) (schoolInstalled + schoolUninstall) / schoolTotal);
            setBarWidth(holder.layout, R.drawable.school_installed_bar_bg, (float) schoolInstalled / schoolTotal);
            setBarWidth(holder.layout2, R.drawable.school_uninstall_bar_bg, (float) (teacherInstalled + teacherUninstall) / teacherTotal);
            setBarWidth(holder.layout2, R.drawable.school_installed_bar_bg, (float) teacherInstalled / teacherTotal);
            setBarWidth(holder.layout3, R.drawable.school_uninstall_bar_bg, (float) (studentInstalled + studentUninstall) / studentTotal);
            setBarWidth(holder.layout3, R.drawable.school_installed_bar_bg, (float) studentInstalled / studentTotal);

            return view;
        }

        /**
         * Holds one row's view references so a recycled row does not need findViewById again;
         * layout, layout2 and layout3 are the school, teacher and student bar containers.
         */
        class ViewHolder
        {
            TextView areaName;
            TextView order;
            TextView schRate;
            ImageView schBarBg;
            FrameLayout layout;
            TextView teaRate;
            ImageView teaBarBg;
            FrameLayout layout2;
            TextView stuRate;
            ImageView stuBarBg;
            FrameLayout layout3;
        }

    }
}
