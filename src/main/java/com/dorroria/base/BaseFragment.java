/*
 * Shared base for tab fragments hosted by MainActivity. onCreate copies the session, area tree and
 * property data from the host, and onViewCreated creates the loading dialog, reads the current
 * area and resets the filter fields. It also hooks the activity's action bar right button to an
 * area picker. Confirming the picker writes the chosen area back to the activity, resets paging
 * and calls the subclass's doHttpRequest. It also offers helpers for coloured text spans and
 * proportional bar images.
 */
package com.dorroria.base;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.dorroria.Constants;
import com.dorroria.Controller;
import com.dorroria.eduinfo.MainActivity;
import com.dorroria.eduinfo.R;
import com.dorroria.entity.Area;
import com.dorroria.entity.AreaEntity;
import com.dorroria.entity.PropertyEntity;
import com.dorroria.widget.wheel.WheelMain;

import java.util.List;

/**
 * Things common to each tab.
 * 
 */
public abstract class BaseFragment extends Fragment implements
		OnClickListener {
	public String sessionId;
	public LayoutInflater mInflater;
	public PopupWindow popupWindow;
	public Dialog loadDialog;
	
	public String mSetup;
	public String mReceive;
	/**
	 * 设备型号
	 */
	public String mDeviceType;
	/**
	 * 网联方式
	 */
	public String mIntranet;
	/**
	 * 宽带运营商
	 */
	public String mOperator;
	/**
	 * 平台建设方
	 */
	public String platformLevel;
	/**
	 * 宽带带宽
	 */
	public String mBandwidth;
	public String mSchName;
	public String mIsDirect;
	/**
	 * 联系人
	 */
	public String teacherName;
	public String startT;
	public String endT;
	public String mSchoolType;
	public String plat;
	public MainActivity activity;

	private WheelMain wheelMain;
	/**
	 * Copied from the activity when the view is created and written back to it when the picker is
	 * confirmed, so the tabs share one area.
	 */
	public String areaCode;
	public String areaName;
	/**
	 * Set by the area picker, together with pageNo, just before doHttpRequest runs.
	 */
	public int accessType;
	public int pageNo;
	private AreaEntity areaEntity;
	public PropertyEntity propertyEntity;
	public Button rightBtn;
	public final char separator = '·';

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Throws ClassCastException if the fragment is attached to any activity other than
		// MainActivity.
		activity = (MainActivity) getActivity();
		areaEntity = activity.getAreaEntity();
		propertyEntity = activity.getPropertyEntity();
		mInflater = LayoutInflater.from(activity);
		sessionId = activity.getSessionId();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		loadDialog = new Controller(activity).createLoadDialog();
		areaCode = activity.getAreaCode();
		areaName = activity.getAreaName();
		rightBtn = (Button) activity.findViewById(R.id.actionbar_right);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(this);
		// Runs on every view creation, so filters return to their defaults whenever the view is
		// rebuilt. Several fields use "all" rather than an empty string as their unfiltered value.
		initParams();
	}

	/**
	 * 初始化参数
	 */
	private void initParams() {
		mSetup = "";
		mReceive = "";
	    mDeviceType = "";
		mSchName = "";
		mIsDirect = "0";
		teacherName = "";
		startT = "";
		endT = "";
		mSchoolType = "";
		mIntranet = "all";
		mOperator = "all";
		mBandwidth = "all";
		platformLevel = "all";
		plat = "";
	}

	@Override
	public void onClick(View view) {
		if (view == rightBtn) {
			// A new popup and wheel are built on every tap, so the picker always opens on the
			// activity's current area.
			initPopupWindow();
			popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
		}
	}

	/**
	 * 提供实时更新方法
	 */
	public abstract void doHttpRequest();

	/**
	 * 创建地区选择弹出窗
	 */
	public void initPopupWindow() {
		View popView = mInflater.inflate(R.layout.activity_popupwindow_bottom, null);
		assert popView != null;
		popupWindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popView.findViewById(R.id.cancel).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						popupWindow.dismiss();
					}
				});
		Button okBtn = (Button) popView.findViewById(R.id.ok);
		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Area proArea = wheelMain.getProArea();
				Area cityArea = wheelMain.getCityArea();
				Area countyArea = wheelMain.getCountyArea();
				assert (proArea != null);
				assert (countyArea != null);
				// The code comes from the deepest level with a non-empty code. For province P,
				// city C and an empty county code, the code is C's and the name is "P·C". The
				// county is only checked when the city is present.
				areaCode = proArea.getNodeCode();
				areaName = proArea.getNodeName();
				if (cityArea != null && !cityArea.getNodeCode().equals("")) {
					areaCode = cityArea.getNodeCode();
					areaName += separator + cityArea.getNodeName();
					if (!countyArea.getNodeCode().equals("")) {
						areaCode = countyArea.getNodeCode();
						areaName += separator + countyArea.getNodeName();
					}
				}
				if (loadDialog != null) {
					loadDialog.show();
				}
				activity.setAreaCode(areaCode);
				activity.setAreaName(areaName);
				// The request restarts at page 1 with the non-pull access type, so results load
				// fresh for the new area.
				pageNo = 1;
				accessType = Constants.NOT_PULL_TYPE;
				doHttpRequest();
				popupWindow.dismiss();
			}
		});
		List<Area> areaList = areaEntity.getAreaList();
		View view = popView.findViewById(R.id.wheel);
        wheelMain = new WheelMain(view);
        Log.d("BaseFragment",activity.getAreaCode());
        // The wheel is pre-selected from both area codes the activity holds.
        wheelMain.initAreaPicker(areaList, activity.getAreaCode(),activity.getNewsAreaCode());
	}

	/**
	 * 设置textView中的文字的颜色 如"在线数0"
	 * 
	 * @param str
	 * @param start
	 * @param stop
	 * @param colors
	 * @return
	 */
	public SpannableString setTextColor(String str, int[] start, int[] stop,
			int[] colors) {
		SpannableString spanStr = new SpannableString(str);
		// The three arrays are parallel and colors sets the count, so start and stop must be at
		// least as long. For "Online 12", start {7}, stop {9} and one colour tint only "12". With
		// EXCLUSIVE_EXCLUSIVE, text inserted at a span's edges is not coloured.
		for (int i = 0; i < colors.length; i++) {
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(colors[i]);
			spanStr.setSpan(colorSpan, start[i], stop[i],
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spanStr;
	}

	/**
	 * 获取设备接入状况的获取入网状态
	 * 
	 * @return
	 */
	public String getmSetup() {
		return mSetup;
	}

	/**
	 * 设置条形图图片、宽度
	 * 
	 * @param layout
	 *            第几层
	 * 
	 * @param rate
	 *            比率
	 */
	public void setBarWidth(FrameLayout layout, int id, float rate) {
		ImageView imageView = new ImageView(getActivity());
		imageView.setBackgroundResource(id);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT);
	    float width = getResources().getDimension(R.dimen.bar_width);
	    // Width scales the bar_width dimension by rate: rate 0.5 with a 200 px dimension gives 100
	    // px. Each call adds one more image on top of the layout's earlier children.
	    flp.width = (int)(rate * width);
		imageView.setLayoutParams(flp);
		layout.addView(imageView);
	}
}
