/*
 * Drives three linked wheels for a province, city and county picker over a flat list of Area
 * entries whose codes nest: a province code has three characters, its cities' codes six and their
 * counties' nine. initAreaPicker finds the wheels in the given view, sorts the list into levels,
 * preselects from a starting code and registers listeners that rebuild the lower lists when an
 * upper wheel moves. The three lists are shared by the listeners, adapters and getters; before
 * initAreaPicker runs they are empty, so each getter returns null.
 */
package com.dorroria.widget.wheel;

import android.view.View;

import com.dorroria.eduinfo.R;
import com.dorroria.entity.Area;

import java.util.ArrayList;
import java.util.List;

public class WheelMain {

	private View view;
	private WheelView provinceView;
	private WheelView cityView;
	private WheelView countyView;
	private List<Area> proList;
	private List<Area> cityList;
	private List<Area> countyList;

	/**
	 * Constructor
	 */
	public WheelMain(View view) {
		this.view = view;
		proList = new ArrayList<Area>();
		cityList = new ArrayList<Area>();
		countyList = new ArrayList<Area>();
	}

	/**
	 * 初始化地区选择器
	 * 
	 * @param list
	 *            地区集合
	 * @param areaCode
	 *            初始地区代码
	 * @param globalCode
	 *            初始微地区代码
	 */
	public void initAreaPicker(final List<Area> list, String areaCode,
			String globalCode) {

		provinceView = (WheelView) view.findViewById(R.id.province);
		cityView = (WheelView) view.findViewById(R.id.city);
		countyView = (WheelView) view.findViewById(R.id.region);

		if (list != null) {
			List<Area> tempCityList = new ArrayList<Area>();
			List<Area> tempCountyList = new ArrayList<Area>();

			for (int i = 0; i < list.size(); i++) {
				Area tempArea = list.get(i);
				// An entry counts as a province when its own or its parent's code is "-1"; cities
				// are picked out by a three-character parent code and counties by a six-character
				// one.
				if (tempArea.getNodeCode().equals("-1")
						|| tempArea.getParentCode().equals("-1")) {
					proList.add(tempArea);
				}

				if (tempArea.getParentCode().length() == 3) {
					tempCityList.add(tempArea);
				}

				if (tempArea.getParentCode().length() == 6) {
					tempCountyList.add(tempArea);
				}

			}

			ArrayWheelAdapter proAdapter = new ArrayWheelAdapter(proList);
			provinceView.setAdapter(proAdapter);
			for (int i = 0; i < proList.size(); i++) {

				Area tempArea = proList.get(i);

				// A starting code of "-1" means no preselection; otherwise, e.g. for "123456789",
				// the province is "123", the city "123456" and the county the entry whose node
				// code equals the whole string.
				if (!areaCode.equals("-1")) {
					String proCode = areaCode.substring(0, 3);
					if (tempArea.getNodeCode().equals(proCode)) {
						provinceView.setCurrentItem(i);
						// A filler Area from createArea() is put first only when globalCode has
						// three characters or is "-1", matching the listeners, which treat index 0
						// as no choice.
						if (globalCode.length() == 3 || globalCode.equals("-1")) {
							cityList.clear();
							Area newArea = new Area();
							newArea.createArea();
							cityList.add(newArea);
						}

						for (Area tempArea2 : tempCityList) {
							if (tempArea2.getParentCode().equals(proCode)) {
								cityList.add(tempArea2);
							}
						}

						ArrayWheelAdapter cityAdapter = new ArrayWheelAdapter(
								cityList);
						cityView.setAdapter(cityAdapter);

					}
					if (areaCode.trim().length() == 3) {
						cityView.setCurrentItem(0);
					}

					if (areaCode.trim().length() == 6
							|| areaCode.trim().length() == 9) {
						// For a six- or nine-character code the city wheel moves to the entry
						// matching the first six characters, and the county list is filled from
						// the counties under that city.
						for (int j = 0; j < cityList.size(); j++) {

							Area tempArea3 = cityList.get(j);
							String cityCode = areaCode.substring(0, 6);
							if (tempArea3.getNodeCode().equals(cityCode)) {
								cityView.setCurrentItem(j);

								if (globalCode.length() == 3
										|| globalCode.length() == 6
										|| globalCode.equals("-1")) {
									countyList.clear();
									Area newArea = new Area();
									newArea.createArea();
									countyList.add(newArea);
								}

								for (Area tempArea4 : tempCountyList) {
									if (tempArea4.getParentCode().equals(
											cityCode)) {
										countyList.add(tempArea4);
									}
								}

								ArrayWheelAdapter countyAdapter = new ArrayWheelAdapter(
										countyList);
								countyView.setAdapter(countyAdapter);

							}

							if (areaCode.length() == 6) {
								countyView.setCurrentItem(0);
							}

							if (areaCode.length() == 9) {
								for (int k = 0; k < countyList.size(); k++) {
									Area countyArea = countyList.get(k);
									if (countyArea.getNodeCode().equals(
											areaCode)) {
										countyView.setCurrentItem(k);
									}
								}
							}
						}
					}
					// The matched province has filled the wheels; a later pass would add its
					// counties again.
					if (tempArea.getNodeCode().equals(proCode)) break;
				} else {
					tempCityList.clear();
					ArrayWheelAdapter cityAdapter = new ArrayWheelAdapter(
							cityList);
					cityView.setAdapter(cityAdapter);

					tempCountyList.clear();
					ArrayWheelAdapter countyAdapter = new ArrayWheelAdapter(
							countyList);
					countyView.setAdapter(countyAdapter);

				}
			}

		}

		// 添加change事件
		provinceView.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {

				// Position 0 of the province wheel empties both the cities and the counties; with
				// one or no province only the cities are emptied.
				cityList.clear();
				if (proList.size() > 1) {
					if (newValue > 0) {
						Area newArea = new Area();
						newArea.createArea();
						cityList.add(newArea);
						String proCode = proList.get(
								provinceView.getCurrentItem()).getNodeCode();
						for (Area tempArea : list) {
							if (tempArea.getParentCode().equals(proCode)) {
								cityList.add(tempArea);
							}
						}
					} else {
						countyList.clear();
						ArrayWheelAdapter countyAdapter = new ArrayWheelAdapter(
								countyList);
						countyView.setAdapter(countyAdapter);
					}
				}
				ArrayWheelAdapter cityAdapter = new ArrayWheelAdapter(cityList);
				cityView.setAdapter(cityAdapter);
				cityView.setCurrentItem(0);

			}
		});

		cityView.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				countyList.clear();
				// City position 0 leaves the counties empty; otherwise a filler comes first, so
				// real counties start at index 1.
				if (newValue > 0)
				{
					Area newArea = new Area();
					newArea.createArea();
					countyList.add(newArea);
					
					String cityCode = cityList.get(newValue).getNodeCode();
					for (Area tempArea : list) {
						if (tempArea.getParentCode().equals(cityCode)) {
							countyList.add(tempArea);
						}
					}
				}				
				ArrayWheelAdapter countyAdapter = new ArrayWheelAdapter(
						countyList);
				countyView.setAdapter(countyAdapter);
				countyView.setCurrentItem(0);

			}

		});

	}

	/**
	 * 获取当前选中的省一级，如果不存在为null
	 */
	public Area getProArea() {
		// Each getter maps the wheel's current position back into its shared list, so the list and
		// the wheel's adapter must stay in step.
		if (proList.size() > 0) {
			int proIndex = provinceView.getCurrentItem();
			return proList.get(proIndex);
		} else {
			return null;
		}
	}

	/**
	 * 获取当前选中的市一级，如果不存在为null
	 */
	public Area getCityArea() {
		if (cityList.size() > 0) {
			int cityIndex = cityView.getCurrentItem();
			return cityList.get(cityIndex);
		}

		else {
			return null;
		}
	}

	/**
	 * 获取当前选中的区/县一级，如果不存在为null
	 */
	public Area getCountyArea() {
		if (countyList.size() > 0) {
			int countyIndex = countyView.getCurrentItem();
			return countyList.get(countyIndex);
		} else {
			return null;
		}
	}

}
