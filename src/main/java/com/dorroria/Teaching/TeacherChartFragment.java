/*
 * Shows teacher-training statistics for the current area on two pager pages. The first page has a
 * pie chart of trained against untrained teachers and one of training by county, city, province
 * and national level, each with labels and clickable summary lines. The second page lists the
 * child areas. onViewCreated builds both pages and then requests data; doHttpRequest relabels the
 * area and fetches JSON, which fillData spreads over the charts, texts and a new list adapter.
 * Tapping a list row drills into that child area and requests again, using areaCode, areaName and
 * other state inherited from the base fragment.
 */
package com.dorroria.Teaching;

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

public class TeacherChartFragment extends BaseChartFragment {
	private PieChartView trainPie;// 教师培训占比
	private PieChartView levelPie;// 教师培训级别占比
	private TextView notTrainJs;// 未培训教师数
	private TextView cityTxt, countyTxt, provinceTxt, countryTxt;// 各级培训教师信息
	private TextView cityNum, countyNum, provinceNum, countryNum;
	private TextView cityRate, countyRate, provinceRate, countryRate;
	private TextView trainJs;//培训教师
	private TextView cityName;//当前地区名
	private TextView cityName2;//当前地区名

	private TextView textView, textView2;
	private ListView listView;
	private View linearLayout;
	
	private TeacherInfoAdapter adapter;
	/**
	 * Slice colors for the train pie, in the same order as its data array: trained first,
	 * untrained second.
	 */
	private String[] colors_2 = { "#DA5581", "#F1CD63" };
	/**
	 * Slice colors for the level pie, in data order: county, city, province, national.
	 */
	private String[] colors_4 = { "#E49F67", "#84CCC9", "#CCE198", "#D2D2D2" };

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
		// initView must run first, because doHttpRequest writes to cityName, cityName2 and
		// listView.
		doHttpRequest();
	}

	@Override
	public void onClick(View v) {
		// rightBtn goes to the base handling; a tap on either area-name label rebuilds the popup
		// and shows it at the bottom of the screen.
		if(v== rightBtn){
			super.onClick(v);
		}else if(v == cityName || v == cityName2){
			initPopupWindow();
			popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		}
	}


	private void initView() {
		View view = createView(R.layout.teacher_chart_view);
		linearLayout = view.findViewById(R.id.layout);
		cityName = (TextView) view.findViewById(R.id.city_name);
		// Page indexes follow the addView order below: this arrow opens the list page (1), and the
		// header arrow returns to the chart page (0).
		view.findViewById(R.id.arrow).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(1);
			}
		});
		trainPie = (PieChartView) view.findViewById(R.id.pie_chart_train);
		trainJs = (TextView) view.findViewById(R.id.teacher_train);
		notTrainJs = (TextView) view.findViewById(R.id.teacher_not_train);
		textView = (TextView) view.findViewById(R.id.textView);
		textView2 = (TextView) view.findViewById(R.id.textView2);

		levelPie = (PieChartView) view.findViewById(R.id.pie_chart_level);
		countyTxt = (TextView) view.findViewById(R.id.county_txt);
		cityTxt = (TextView) view.findViewById(R.id.city_txt);
		provinceTxt = (TextView) view.findViewById(R.id.province_txt);
		countryTxt = (TextView) view.findViewById(R.id.country_txt);
		//人数
		countyNum = (TextView) view.findViewById(R.id.county_num);
		cityNum = (TextView) view.findViewById(R.id.city_num);
		provinceNum = (TextView) view.findViewById(R.id.province_num);
		countryNum = (TextView) view.findViewById(R.id.country_num);
		//百分比
		countyRate = (TextView) view.findViewById(R.id.county_rate);
		cityRate = (TextView) view.findViewById(R.id.city_rate);
		provinceRate = (TextView) view.findViewById(R.id.province_rate);
		countryRate = (TextView) view.findViewById(R.id.country_rate);

		View contentView = createView(R.layout.fragment_list);
		listView = (ListView) contentView.findViewById(R.id.list);
		View headerView = createView(R.layout.content_header_view);
		cityName2 = (TextView)headerView.findViewById(R.id.city_name);
		ImageView arrow = (ImageView) headerView.findViewById(R.id.arrow);
		arrow.setSelected(true);
		arrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(0);
			}
		});
		
		cityName.setOnClickListener(this);
		cityName2.setOnClickListener(this);
		
		// The header takes list position 0, so row positions in the click listener are offset by
		// one from adapter indexes.
		listView.addHeaderView(headerView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the header and is ignored; a tap at position 3 reads adapter item
				// 2.
				if (position >= 1) {
					final Map<String, String> clickItem = adapter
							.getItem(position - 1);
					areaCode = clickItem.get("areaCode");
					// areaName grows as a path: drilling from "A" into "B" gives "A" + separator +
					// "B", and each further tap appends again.
					areaName += separator+clickItem.get("areaName");
					activity.setAreaCode(areaCode);
					activity.setAreaName(areaName);
					doHttpRequest();
				}
			}
		});

		pagerAdapter.addView(view);
		pagerAdapter.addView(contentView);
		setPagerAdapter(pagerAdapter);
	}

	@Override
	public void doHttpRequest(){
		// Labels change before the request, so they show the new area even when the request fails.
		cityName.setText(areaName);
		cityName2.setText(areaName);
		HttpRestClient.getTeacherInfo(areaCode, sessionId,
				new CommonChartJsonHandler() {
					@Override
					public void onSuccess(JSONObject json) {
						Log.d("Teacher", json.toString());
						// A non-blank "result" means an error, and the screen keeps its old data;
						// a missing key reads as "" and counts as success.
						String error = json.optString("result").trim();
						if (TextUtils.isEmpty(error)) {
							fillData(json);
						}
					}

					@Override
					public void onFailure(Throwable throwable, String content) {
						super.onFailure(throwable, content);
						// On failure an empty adapter clears the previous rows, while the chart
						// page keeps its last values.
						adapter = new TeacherInfoAdapter();
						listView.setAdapter(adapter);
					}
					
					@Override
					public void onStart() {
						super.onStart();
						// Chart content stays hidden while the request runs, and onFinish makes it
						// visible again.
						linearLayout.setVisibility(View.GONE);
					}
					
					@Override
					public void onFinish() {
						super.onFinish();
						linearLayout.setVisibility(View.VISIBLE);
					}
				});
	}

	protected void fillData(JSONObject json) {
		JSONObject teacherTrainObj = json
				.optJSONObject("TeacherTrainingRatePieData");
		JSONObject teacherLevelObj = json
				.optJSONObject("teacherTrainingLevelPieData");
		JSONArray jsArray = json.optJSONArray("childList");

		// Counts arrive as strings; Integer.parseInt throws NumberFormatException on an empty or
		// non-numeric value.
		String schoolCount = teacherTrainObj.optString("schoolCnt");
		int teacherCnt = Integer.parseInt(teacherTrainObj
				.optString("teacherCnt"));
		int teacherTrainCnt = Integer.parseInt(teacherTrainObj
				.optString("teacherTrainCnt"));// 培训
		int noTeacherTrainCnt = Integer.parseInt(teacherTrainObj
				.optString("teacherNoTrainCnt"));
		
		String rate = Constants.calculateRate(teacherTrainCnt, teacherCnt);
		trainPie.setData(new int[] { teacherTrainCnt, noTeacherTrainCnt });
		trainPie.setColors(colors_2);
		trainPie.invalidate();
		
		// The untrained rate is derived from the trained rate string and the total, not from
		// noTeacherTrainCnt.
		String notTrainRate = Constants.calculateLastRate(new String[]{rate}, teacherCnt);
		String counter = "已培训 " + rate
				+ "\r\n" + teacherTrainCnt + "人";
		String noTrainCounter = "未培训 " + notTrainRate
				+ "\r\n" + noTeacherTrainCnt + "人";
		trainJs.setText(counter);
		notTrainJs.setText(noTrainCounter);

		// 下面是学校总数的textview
		String text = getResources().getString(R.string.total_school) + " "
				+ schoolCount + "所 " + "共教师" + teacherCnt + "人";// 下面是学校总数的数目
		String text2 = getResources().getString(R.string.teacher_train) + " "
				+ teacherTrainCnt + "人 " + "占教师总数的" + rate;

		SpannableString sp = new SpannableString(text);
		ClickableSpan click = new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				tabHost.setCurrentTab(1);
			}
		};
		// The span starts at index 7, where schoolCount begins only when R.string.total_school is
		// six characters long. With schoolCount "125" it covers indexes 7 to 10. A tap switches
		// tabHost to tab 1.
		sp.setSpan(click, 7, schoolCount.length() + 7,
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		textView.setText(sp);
		// Without LinkMovementMethod the ClickableSpan gets no taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		sp = new SpannableString(text2);
		ClickableSpan click2 = new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				tabHost.setCurrentTab(2);
			}
		};
		// Uses the same index-7 rule for R.string.teacher_train and the trained count; a tap opens
		// tab 2.
		sp.setSpan(click2, 7,
				String.valueOf(teacherTrainCnt).length() + 7,
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		textView2.setText(sp);
		textView2.setMovementMethod(LinkMovementMethod.getInstance());

		// Level counts use the server's key spellings, including "proviceTeacherCnt".
		int guojia = Integer.parseInt(teacherLevelObj
				.optString("guojiaTeacherCnt"));
		int province = Integer.parseInt(teacherLevelObj
				.optString("proviceTeacherCnt"));
		int city = Integer.parseInt(teacherLevelObj
				.optString("cityTeacherCnt"));
		int county = Integer.parseInt(teacherLevelObj
				.optString("countyTeacherCnt"));
		
		// The four level counts are summed, and this sum, not teacherCnt, is the denominator of
		// every level rate.
		int sumCount = county + city + province + guojia;
		
		levelPie.setData(new int[] { county, city, province, guojia });
		levelPie.setColors(colors_4);
		levelPie.invalidate();

		String county_rate = Constants.calculateRate(county, sumCount);
		String pro_rate = Constants.calculateRate(province, sumCount);
		String city_rate = Constants.calculateRate(city, sumCount);
		
		// The national rate is derived from the other three rate strings, in the order county,
		// province, city, rather than computed from guojia directly.
		String country_rate = Constants.calculateLastRate(
				new String[]{county_rate, pro_rate, city_rate}, sumCount);

		// Each label shows the level name and rate, then a line break and the count with the
		// unit_r suffix.
		String county_txt = "县级 "
				+ county_rate
				+ "\r\n" + county
				+ getString(R.string.unit_r);
		String city_txt = "市级 "
				+ city_rate
				+ "\r\n" + city
				+ getString(R.string.unit_r);
		String province_txt = "省级 "
				+ pro_rate
				+ "\r\n" + province
				+ getString(R.string.unit_r);
		String country_txt = "国家级 "
				+ country_rate
				+ "\r\n" + guojia
				+ getString(R.string.unit_r);
		
		countyTxt.setText(county_txt);
		cityTxt.setText(city_txt);
		provinceTxt.setText(province_txt);
		countryTxt.setText(country_txt);
		
		//人数
		countyNum.setText(county +"");
		cityNum.setText(city +"");
		provinceNum.setText(province +"");
		countryNum.setText(guojia+"");
		//百分比
		countyRate.setText(county_rate);
		cityRate.setText(city_rate);
		provinceRate.setText(pro_rate);
		countryRate.setText(country_rate);

		// A fresh adapter is built on each fill, with rows in childList order. Every value is kept
		// as the raw string from optString, so a missing key shows as an empty string.
		adapter = new TeacherInfoAdapter();
		for(int i=0; i<jsArray.length(); i++){
			JSONObject j = jsArray.optJSONObject(i);
			Map<String, String> item = new HashMap<String, String>();
			item.put("areaCode", j.optString("areaCode"));
			item.put("areaName", j.optString("areaName"));
			item.put("teacherCnt", j.optString("teacherCnt"));
			
			item.put("proviceLevelTeacherCnt", j.optString("proviceLevelTeacherCnt"));
			item.put("countyLevelTeacherCnt", j.optString("countyLevelTeacherCnt"));
			item.put("cityLevelTeacherCnt", j.optString("cityLevelTeacherCnt"));
			item.put("nationalLevelTeacherCnt", j.optString("nationalLevelTeacherCnt"));
			
			adapter.addItem(item);
		}
		
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	
	
	/**
	 * Binds child-area rows from the inherited dataSource into teacher_chart_list_item and caches
	 * the row's TextViews in a ViewHolder.
	 */
	private class TeacherInfoAdapter extends BaseChartAdapter<Map<String, String>>{
		class ViewHolder{
			TextView cityName;
			TextView cityNum;
			TextView order;
			
			TextView teacherNum;
			
			TextView provinceNum;
			TextView countyNum;
			TextView countryNum;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A layout is inflated only when no recycled view is given; the holder kept as the
			// view's tag lets recycled rows skip findViewById.
			if(convertView ==null){
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.teacher_chart_list_item, null);
				holder = new ViewHolder();
				holder.cityName = (TextView)convertView.findViewById(R.id.name);
				holder.order = (TextView)convertView.findViewById(R.id.order);
				holder.teacherNum = (TextView)convertView.findViewById(R.id.teacher_total_num);
				holder.provinceNum = (TextView)convertView.findViewById(R.id.province_num);
				holder.countyNum = (TextView)convertView.findViewById(R.id.county_num);
				holder.countryNum = (TextView)convertView.findViewById(R.id.country_num);
				holder.cityNum = (TextView)convertView.findViewById(R.id.city_num);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			Map<String, String> item = dataSource.get(position);
			holder.cityName.setText(item.get("areaName"));
			// Positions here are adapter indexes without the header, so the first child area shows
			// order 1.
			holder.order.setText(""+(position + 1));//序号从1开始
			
			holder.teacherNum.setText(item.get("teacherCnt"));
			holder.provinceNum.setText(item.get("proviceLevelTeacherCnt"));
			holder.countyNum.setText(item.get("countyLevelTeacherCnt"));
			holder.countryNum.setText(item.get("nationalLevelTeacherCnt"));
			holder.cityNum.setText(item.get("cityLevelTeacherCnt"));
			return convertView;
		}
	}

}
