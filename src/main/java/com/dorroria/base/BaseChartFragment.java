/*
 * Base for chart pages hosted in a ViewPager under a parent tab fragment, with a shared
 * school-type filter and a loading-aware HTTP handler. onViewCreated makes the pager adapter and
 * takes the tab host from the parent. createDialog builds the filter popup and resets the list of
 * header labels. Each getTopView call then adds its label to that list, so createDialog must run
 * first. Picking a filter entry relabels every header, stores the school-type key and calls
 * doHttpRequest. CommonChartJsonHandler shows loadDialog while a request runs and reveals the
 * pager when it ends.
 */
package com.dorroria.base;

import android.app.Dialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorroria.eduinfo.R;
import com.dorroria.eduinfo.SubFragment;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 首页图形界面封装Fragment
 * 
 */
public abstract class BaseChartFragment extends BaseFragment {
	/**
	 * Not assigned unless the parent fragment is a SubFragment, since onViewCreated casts
	 * getParentFragment to it.
	 */
	public FragmentTabHost tabHost;
	public MyViewPagerAdapter pagerAdapter;
	public ViewPager mPager;
	private Dialog chartDialog;
	private DialogAdapter adapter;
	/**
	 * Holds the filter label of every header made by getTopView, so one selection updates them
	 * all. It is null until createDialog runs.
	 */
	protected List<TextView> list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_chart_view, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		pagerAdapter = new MyViewPagerAdapter();
		// 初始化选项卡控件
		mPager = (ViewPager) view.findViewById(R.id.viewpager);
		// Clears any child views left in the pager before pages are supplied through the adapter.
		mPager.removeAllViews();
		SubFragment fragment =  (SubFragment) this.getParentFragment();
		tabHost = fragment.getmTabHost();
	}

	/**
	 * 创建学校类型选择弹出框
	 */
	public void createDialog() {
		chartDialog = new Dialog(getActivity(), R.style.chart_dialog);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_chart, null);
		chartDialog.setContentView(view);
		Window dialogWindow = chartDialog.getWindow();
		dialogWindow.setGravity(Gravity.TOP|Gravity.LEFT);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// The window is sized from the screen: on a 1080×1920 display it is 378 px wide and 1056
		// px tall.
		lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.35);
		lp.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.55);
		// Because gravity is TOP|LEFT, x and y are offsets from the screen's top-left corner.
		lp.x = (int)getResources().getDimension(R.dimen.dx);
		lp.y = (int)getResources().getDimension(R.dimen.dy);
		dialogWindow.setAttributes(lp);
		List<String> datas = new ArrayList<String>();
		// The entries are "全部" followed by one per school type, so with 3 types there are 4 rows.
		// If the type list is null, the dialog stays empty.
		if (propertyEntity.getSchoolTypeList() != null) {
			for (int i = 0; i < propertyEntity.getSchoolTypeList().size() + 1; i++) {
				if (i == 0) {
					datas.add("全部");
				} else {
					datas.add(propertyEntity.getSchoolTypeList().get(i - 1).getPropertyValue());
				}
			}
		}
		assert view != null;
		ListView dialogList = (ListView) view.findViewById(R.id.dialog_list);
		adapter = new DialogAdapter(datas);
		dialogList.setAdapter(adapter);
		dialogList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i,
					long id) {
				for (TextView textView : list) {
					textView.setText(String.valueOf(adapter.getItem(i)).trim());
				}
				// Row 0 is the extra first entry and clears the filter. Row i maps to type i-1, so
				// tapping row 2 selects the second type's key.
				if (i == 0) {
					schoolType = "";
				} else {
					schoolType = propertyEntity.getSchoolTypeList().get(i - 1).getPropertyKey();
				}
				chartDialog.cancel();
				doHttpRequest();
			}
		});
		// Recreated here, so any labels collected before this call are dropped. Calling
		// createDialog again detaches the earlier headers from the filter.
		list = new ArrayList<TextView>();
	}

	/**
	 * 创建View，在ViewPager中使用
	 * 
	 * @return
	 */
	public View createView(int layoutId) {
		return mInflater.inflate(layoutId, null);
	}

	/**
	 * 创建页面顶部视图，点击文字弹出选择框，点击箭头切换页面
	 * 
	 * @param page
	 *            当前页
	 * @return
	 */
	public View getTopView(final int page) {
		View topView = mInflater.inflate(R.layout.content_header_view_2, null);
		assert topView != null;
		TextView allText = (TextView) topView.findViewById(R.id.all_text);
		ImageView imageView = (ImageView) topView.findViewById(R.id.arrow);
		list.add(allText);
		allText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				chartDialog.show();
			}
		});
		// Only page 1 shows the arrow in its selected state. The arrow toggles between pages 0 and
		// 1, and on any other page it does nothing.
		if (page == 1) {
			imageView.setSelected(true);
		}
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (page == 0) {
					mPager.setCurrentItem(1);
				} else if (page == 1) {
					mPager.setCurrentItem(0);
				}
			}
		});
		return topView;
	}

	public void setPagerAdapter(MyViewPagerAdapter adapter) {
		mPager.setAdapter(adapter);
	}

	private String lineBreak = "\r\n";
	public char separator = '·';
	public String schoolType = "";

	/**
	 * loadDialog is created in BaseFragment.onViewCreated, so requests using this handler must
	 * start after the view exists.
	 */
	public class CommonChartJsonHandler extends JsonHttpResponseHandler {
		@Override
		public void onStart() {
			super.onStart();
			loadDialog.show();
		}

		@Override
		public void onSuccess(JSONObject jsonObject) {
			super.onSuccess(jsonObject);
			// The base handler only logs the response and does nothing else with it.
			Log.d("TagChart", jsonObject.toString());
		}

		@Override
		public void onFailure(Throwable throwable, String s) {
			super.onFailure(throwable, s);
			Toast.makeText(getActivity(), "网络不给力，请检查你的网络配置",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			loadDialog.dismiss();
			mPager.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置文字下划线
	 * 
	 * @param tv
	 */
	public void addViewBottomLine(TextView tv) {
		if (tv != null) {
			tv.getPaint().setFlags(tv.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
	}

	/**
	 * 饼图需要的Str(如：消耗142，占比24%，实用140，占比98%)
	 * 
	 * @param strId
	 *            需要的Id
	 * @param rate
	 *            百分比
	 * @param number
	 *            值
	 * @param unit
	 *            单位
	 * @return
	 */
	public String createPieStr(int strId, String rate, int number, String unit) {
		// For a label "Used", rate "24%", number 142 and unit "kg", this gives "Used
		// 24%\r\n142kg".
		return getResources().getString(strId) + " " + rate + lineBreak
				+ number + unit;
	}

	/**
	 * 饼图需要的Str(如：消耗142，占比24%，实用140，占比98%)
	 * 
	 * @param strId
	 *            需要的Id
	 * @param rate
	 *            百分比
	 * @param number
	 *            值
	 * @param unit
	 *            单位
	 * @return
	 */
	public String createPie2Str(int strId, int number, String rate, String unit) {
		// With the same inputs as createPieStr, this gives "Used\r\n142kg 24%", so the rate
		// follows the value instead of the label.
		return getResources().getString(strId) + lineBreak + number + unit
				+ " " + rate;
	}

	/**
	 * ViewPagerAdapter
	 * 
	 */
	public class MyViewPagerAdapter extends PagerAdapter {
		/**
		 * The page views themselves, indexed by position. Add them before setPagerAdapter, because
		 * nothing here calls notifyDataSetChanged.
		 */
		private List<View> mListViews;

		public MyViewPagerAdapter() {
			this.mListViews = new ArrayList<View>();
		}

		public void addView(View view) {
			this.mListViews.add(view);
		}

		public void addView(List<View> list) {
			for (View v : list) {
				this.mListViews.add(v);
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mListViews.get(position));
		}

		public Object instantiateItem(ViewGroup container, int position) {
			// The view itself is returned as the page key, which is why isViewFromObject compares
			// by identity.
			container.addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		public int getCount() {
			return this.mListViews.size();
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	public class DialogAdapter extends BaseAdapter {
		private List<String> list;

		public DialogAdapter(List<String> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int i) {
			return list.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View cView, ViewGroup viewGroup) {
			ViewHolder vh = null;
			View view = cView;
			// Rows are recycled: a new row keeps its holder in its tag, and a reused row reads the
			// holder back instead of searching again.
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_list_item, null);
				vh = new ViewHolder();
				assert view != null;
				vh.tView = (TextView) view.findViewById(R.id.textView);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			vh.tView.setText(list.get(i));
			return view;
		}

		class ViewHolder {
			TextView tView;
		}
	}
}
