/*
 * Shows multimedia and networked classroom statistics for the selected area on two pager pages:
 * one with three pie charts and summary counts, and one with a list of child areas. onViewCreated
 * builds the dialog and the views, then requests data, so initView must run before doHttpRequest,
 * which writes to the labels and list that initView creates. Each successful response goes through
 * fillData. fillData derives pie slices and rates from pieData, fills the current-area counts from
 * currentAreaData, and rebuilds the list adapter from childList. Tapping a list row moves areaCode
 * and areaName down to that child, stores them on the activity and requests again.
 */
package com.dorroria.School;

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

public class MultipleMediaChartFragment extends BaseChartFragment {

    private ListView listView;

    /**
     * The first pie splits all classrooms into multimedia without network, multimedia with
     * network, and ordinary. The second and third pies each split one multimedia kind into
     * networked and not networked.
     */
    private PieChartView firstPie;
    private PieChartView secondPie;
    private PieChartView thirdPie;
    //饼状图上的字
    private TextView mediaWNetText;
    private TextView mediaNetText;
    private TextView commonText;

    /**
     * Summary figures taken from the pieData object of each response.
     */
    private TextView schoolNum;
    private TextView roomNum;
    private TextView mediaRoomNum;
    private TextView mediaRoomRate;
    private TextView netRoomNum;
    private TextView netRoomRate;

    private TextView jywText;
    private TextView jwwText;
    private TextView zwwText;
    private TextView zywText;

    private TextView zSchView;//直属学校数
    private TextView claView;//多媒体教室总数

    private TextView mClaView;//多媒体教室数
    private TextView mRateView;//多媒体教室占比
    private TextView nClaView;//网络教室数
    private TextView nRateView;//网络教室数占比

    /**
     * Area labels in the headers of the two pages. Both show areaName and open the popup window
     * when tapped.
     */
    private TextView topChartLabel;

    private TextView topChartLabel2;

    private MultiMediaInfoAdapter adapter;

    /**
     * Hidden while a request runs and shown again in onFinish, so half-filled numbers are not
     * visible.
     */
    private View linearLayout;

    /**
     * Colors for the two-slice second and third pies. The first pie gets no setColors call in this
     * class.
     */
    private String[] colors_2 = {"#DA5581", "#F1CD63"};

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: initView creates every view that doHttpRequest and its handler touch.
        createDialog();
        initView();
        doHttpRequest();
    }

    public void createDialog() {
        super.createDialog();
    }

    /**
     * rightBtn goes to the base class and the two area labels open the popup at the bottom. Any
     * other clicked view switches tabHost to tab index 1; in this class that means the four
     * underlined count fields.
     */
    public void onClick(View v) {
        if (v == rightBtn) super.onClick(v);
        else if (v == topChartLabel || v == topChartLabel2) {
            initPopupWindow();
            popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        } else {
            tabHost.setCurrentTab(1);
        }
    }

    private void initView() {
        // 第一个view
        View view = createView(R.layout.campus_media_chart_view);
        // Kept so the request callbacks can hide and show this part of the first page.
        linearLayout = view.findViewById(R.id.layout);

        FrameLayout top = (FrameLayout) view.findViewById(R.id.frame);

        // Each page gets its own header from getTopView, indexed 0 and 1. Both labels are updated
        // together in doHttpRequest.
        View topView = getTopView(0);
        topChartLabel = (TextView) topView.findViewById(R.id.city_name);
        top.addView(topView);

        firstPie = (PieChartView) view.findViewById(R.id.pie_chart);
        secondPie = (PieChartView) view.findViewById(R.id.pie_chart_2);
        thirdPie = (PieChartView) view.findViewById(R.id.pie_chart_3);

        mediaWNetText = (TextView) view.findViewById(R.id.ww_txt);
        mediaNetText = (TextView) view.findViewById(R.id.yw_txt);
        commonText = (TextView) view.findViewById(R.id.pt_txt);

        schoolNum = (TextView) view.findViewById(R.id.total_school);
        roomNum = (TextView) view.findViewById(R.id.total_room);
        // Underlined because these counts are clickable; the same applies to zSchView and claView
        // below.
        addViewBottomLine(schoolNum);
        addViewBottomLine(roomNum);

        schoolNum.setOnClickListener(this);
        roomNum.setOnClickListener(this);
        mediaRoomNum = (TextView) view.findViewById(R.id.media_num);
        netRoomNum = (TextView) view.findViewById(R.id.net_room_num);

        mediaRoomRate = (TextView) view.findViewById(R.id.media_room_rate);
        netRoomRate = (TextView) view.findViewById(R.id.net_room_rate);

        jywText = (TextView) view.findViewById(R.id.jyw);
        jwwText = (TextView) view.findViewById(R.id.jww);

        zwwText = (TextView) view.findViewById(R.id.zww);
        zywText = (TextView) view.findViewById(R.id.zyw);

        zSchView = (TextView) view.findViewById(R.id.direct_school);
        claView = (TextView) view.findViewById(R.id.class_num);

        zSchView.setOnClickListener(this);
        claView.setOnClickListener(this);
        addViewBottomLine(zSchView);
        addViewBottomLine(claView);

        mClaView = (TextView) view.findViewById(R.id.m_num);
        mRateView = (TextView) view.findViewById(R.id.media_rate);
        nClaView = (TextView) view.findViewById(R.id.net_num);
        nRateView = (TextView) view.findViewById(R.id.net_num_rate);

        //第二个view
        View view2 = createView(R.layout.fragment_list);
        listView = (ListView) view2.findViewById(R.id.list);
        View listTopView = getTopView(1);
        topChartLabel2 = (TextView) listTopView.findViewById(R.id.city_name);
        // The header is added before any adapter is set, which older Android versions require of
        // addHeaderView.
        listView.addHeaderView(listTopView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header view added just above, so a list position is one ahead
                // of its adapter index; the header row at position 0 does nothing when tapped.
                if (position >= 1) {
                    Map<String, String> map = adapter.getItem(position - 1);
                    areaCode = map.get("areaCode");
                    // areaName grows into a path, so tapping child "B" while on "A" gives "A",
                    // then separator, then "B". Each further drill-down appends another level.
                    areaName += separator + map.get("areaName");

                    // The activity is told the new area so it keeps the same area as this
                    // fragment.
                    activity.setAreaCode(areaCode);
                    activity.setAreaName(areaName);

                    doHttpRequest();
                }
            }
        });

        // Page order sets the pager index: the charts page is first and the list page is second.
        pagerAdapter.addView(view);
        pagerAdapter.addView(view2);
        setPagerAdapter(pagerAdapter);

        topChartLabel.setOnClickListener(this);
        topChartLabel2.setOnClickListener(this);
    }

    public void doHttpRequest() {
        // Labels change to the new area before the response arrives, so they update even if the
        // request fails.
        topChartLabel.setText(areaName);
        topChartLabel2.setText(areaName);
        HttpRestClient.getMultipleMediaInfo(areaCode, sessionId, schoolType
                , new CommonChartJsonHandler() {
            public void onSuccess(JSONObject response) {
                Log.d("MultiPle", response.toString());
                // optString returns an empty string when "result" is absent. Trimming makes a
                // whitespace-only value count as empty too, and only then is the data filled. Any
                // other result leaves the previous display as it was.
                String result = response.optString("result").trim();
                if (TextUtils.isEmpty(result)) fillData(response);
            }

            public void onFailure(Throwable e, String errorResponse) {
                super.onFailure(e, errorResponse);
                // An empty adapter clears the rows of the previous area from the list.
                adapter = new MultiMediaInfoAdapter();
                listView.setAdapter(adapter);
            }

            public void onStart() {
                super.onStart();
                linearLayout.setVisibility(View.GONE);
            }

            public void onFinish() {
                super.onFinish();
                linearLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Builds every number on both pages from one response. Pie values come from pieData, the
     * second row of counts from currentAreaData, and list rows from childList.
     */
    protected void fillData(JSONObject response) {
        JSONObject pieJson = response.optJSONObject("pieData");
        JSONArray childJson = response.optJSONArray("childList");
        int schoolCnt = pieJson.optInt("schoolCnt");

        int roomCnt = pieJson.optInt("stClassroomCnt");
        int roomMCnt = pieJson.optInt("stClassroomMCnt");
        int roomMnCnt = pieJson.optInt("stClassroomMnCnt");
        int roomZCnt = pieJson.optInt("stClassroomZMCnt");
        int roomZMnCnt = pieJson.optInt("stClassroomZMnCnt");

        // Example: total 100, M 30, ZM 20, Mn 10, ZMn 5 gives mediaRoom 50, commonRoom 50,
        // mediaNetRoom 15 and mediaWNetRoom 35. The first pie is then [35, 15, 50].
        int mediaRoom = roomMCnt + roomZCnt;
        int commonRoom = roomCnt - mediaRoom;

        int mediaNetRoom = roomMnCnt + roomZMnCnt;
        int mediaWNetRoom = mediaRoom - mediaNetRoom;
        firstPie.setData(new int[]{mediaWNetRoom, mediaNetRoom, commonRoom});
        firstPie.invalidate();

        String ww_rate = Constants.calculateRate(mediaWNetRoom, roomCnt);
        String yw_rate = Constants.calculateRate(mediaNetRoom, roomCnt);
        // The ordinary-room rate is not computed from commonRoom. calculateLastRate derives it
        // from the two rate strings above and the total.
        String com_rate = Constants.calculateLastRate(new String[]{ww_rate, yw_rate}, roomCnt);

        String ww_str = createPieStr(R.string.media_ww_txt, ww_rate, mediaWNetRoom, getString(R.string.unit_s));
        String yw_str = createPieStr(R.string.media_yw_txt, yw_rate, mediaNetRoom, getString(R.string.unit_s));
        String com_str = createPieStr(R.string.media_pt_txt, com_rate, commonRoom, getString(R.string.unit_s));

        mediaWNetText.setText(ww_str);
        mediaNetText.setText(yw_str);
        commonText.setText(com_str);

        schoolNum.setText(String.valueOf(schoolCnt));
        roomNum.setText(String.valueOf(roomCnt));
        mediaRoomNum.setText(mediaRoom + "");
        mediaRoomRate.setText(Constants.calculateRate(mediaRoom, roomCnt));
        netRoomNum.setText(mediaNetRoom + "");
        netRoomRate.setText(Constants.calculateRate(mediaNetRoom, roomCnt));

        // Slices are networked and the remainder. With M 30 and Mn 10 the second pie gets [10,
        // 20].
        secondPie.setData(new int[]{roomMnCnt, roomMCnt - roomMnCnt});
        secondPie.setColors(colors_2);
        thirdPie.setData(new int[]{roomZMnCnt, roomZCnt - roomZMnCnt});
        thirdPie.setColors(colors_2);
        secondPie.invalidate();
        thirdPie.invalidate();

        // rate_2 for the non-networked part is derived from rate_1 in the same way as com_rate
        // above.
        String rate_1 = Constants.calculateRate(roomMnCnt, roomMCnt);
        String rate_2 = Constants.calculateLastRate(new String[]{rate_1}, roomMCnt);
        String jyw_str = getResources().getString(R.string.yw) + "\r\n" + roomMnCnt + "个 " + rate_1;
        String jww_str = getResources().getString(R.string.ww) + "\r\n" + (roomMCnt - roomMnCnt) + "个 " + rate_2;
        jywText.setText(jyw_str);
        jwwText.setText(jww_str);

        String rate_3 = Constants.calculateRate(roomZMnCnt, roomZCnt);
        String rate_4 = Constants.calculateLastRate(new String[]{rate_3}, roomZCnt);
        String zyw_str = getResources().getString(R.string.yw) + "\r\n" + roomZMnCnt + "个 " + rate_3;
        String zww_str = getResources().getString(R.string.ww) + "\r\n" + (roomZCnt - roomZMnCnt) + "个 " + rate_4;
        zywText.setText(zyw_str);
        zwwText.setText(zww_str);

        // Same key names as pieData, but these counts feed the second row of views. Multimedia
        // here is M plus ZM, and networked is Mn plus ZMn.
        JSONObject currentJson = response.optJSONObject("currentAreaData");

        zSchView.setText(currentJson.optString("schoolCnt"));
        int stCnt = currentJson.optInt("stClassroomCnt");
        claView.setText(String.valueOf(stCnt));
        int mCnt = currentJson.optInt("stClassroomMCnt");
        int zCnt = currentJson.optInt("stClassroomZMCnt");
        int mnCnt = currentJson.optInt("stClassroomMnCnt");
        int znCnt = currentJson.optInt("stClassroomZMnCnt");
        mClaView.setText(String.valueOf(mCnt + zCnt));
        nClaView.setText(String.valueOf(mnCnt + znCnt));
        mRateView.setText(Constants.calculateRate(mCnt + zCnt, stCnt));
        nRateView.setText(Constants.calculateRate(mnCnt + znCnt, stCnt));

        // A new adapter is built for each response, so rows never carry over from a previous area.
        // Every field is stored as a string and parsed again in getView.
        adapter = new MultiMediaInfoAdapter();
        for (int i = 0; i < childJson.length(); i++) {
            JSONObject json = childJson.optJSONObject(i);
            Map<String, String> map = new HashMap<String, String>();
            map.put("areaCode", json.optString("areaCode"));
            map.put("areaName", json.optString("areaName"));
            map.put("schoolCnt", json.optString("schoolCnt"));
            map.put("tbSchoolCnt", json.optString("tbSchoolCnt"));
            map.put("stClassroomCnt", json.optString("stClassroomCnt"));
            map.put("stClassroomMCnt", json.optString("stClassroomMCnt"));
            map.put("stClassroomZCnt", json.optString("stClassroomZCnt"));
            map.put("stClassroomNCnt", json.optString("stClassroomNCnt"));
            adapter.addItem(map);
        }
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private class MultiMediaInfoAdapter extends BaseChartAdapter<Map<String, String>> {

        /**
         * Reuses each row's views through ViewHolder: a row is inflated and its holder tagged only
         * when convertView is null, and later calls read the holder back from the tag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.campus_media_chart_list_item, null);
                holder = new ViewHolder();
                assert convertView != null;
                holder.cityName = (TextView) convertView.findViewById(R.id.name);
                holder.order = (TextView) convertView.findViewById(R.id.order);
                holder.jhRate = (TextView) convertView.findViewById(R.id.jh_rate);
                holder.schoolNum = (TextView) convertView.findViewById(R.id.school_num);
                holder.tbNum = (TextView) convertView.findViewById(R.id.yt_num);
                holder.roomNum = (TextView) convertView.findViewById(R.id.classroom_num);
                holder.jhNum = (TextView) convertView.findViewById(R.id.jh);
                holder.zsNum = (TextView) convertView.findViewById(R.id.zs);
                holder.wdmNum = (TextView) convertView.findViewById(R.id.wdm);
                holder.wdmBar = (ImageView) convertView.findViewById(R.id.wdm_bar);
                holder.layout = (FrameLayout) convertView.findViewById(R.id.bar_container);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The position here is an adapter index. The list header shifts positions only in the
            // click listener, not here.
            Map<String, String> item = dataSource.get(position);
            holder.cityName.setText(item.get("areaName"));
            // Rank is shown starting at 1.
            holder.order.setText(position + 1 + "");
            holder.schoolNum.setText(item.get("schoolCnt"));
            holder.tbNum.setText(item.get("tbSchoolCnt"));
            // The counts are parsed as integers because they feed the rate and the bar ratios.
            int room = Integer.parseInt(item.get("stClassroomCnt"));
            int jh = Integer.parseInt(item.get("stClassroomMCnt"));
            int zs = Integer.parseInt(item.get("stClassroomZCnt"));
            int wdm = Integer.parseInt(item.get("stClassroomNCnt"));
            holder.roomNum.setText(room + "");
            holder.jhNum.setText(jh + "");
            holder.zsNum.setText(zs + "");
            holder.wdmNum.setText(wdm + "");
            holder.jhRate.setText(Constants.calculateRate(jh, room));
            // A recycled row still holds the bars of the item it showed before, so they are
            // cleared before new ones are set.
            holder.layout.removeAllViews();
            // The first bar uses (jh + zs) / room and the second uses jh / room. For example, room
            // 40, jh 10 and zs 10 give 0.5 and 0.25. In a FrameLayout later children draw over
            // earlier ones.
            setBarWidth(holder.layout, R.drawable.school_uninstall_bar_bg, (float) (jh + zs) / (float) room);
            setBarWidth(holder.layout, R.drawable.school_installed_bar_bg, (float) jh / (float) room);
            return convertView;
        }

        class ViewHolder {
            TextView cityName;
            TextView order;
            TextView jhRate;
            TextView schoolNum;
            TextView tbNum;
            TextView roomNum;
            TextView jhNum;
            TextView zsNum;
            TextView wdmNum;

            ImageView wdmBar;
            FrameLayout layout;
        }
    }
}
