/*
 * Parses one JSON object holding seven arrays of property entries into seven typed lists.
 * parseJson first replaces every list with an empty one, then calls createList once per JSON key.
 * createList walks that key's array and, by matching the key string, builds the matching entry
 * type and appends it to its list. The getters read the lists afterwards.
 */
package com.dorroria.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PropertyEntity implements Serializable  {
	private static final long serialVersionUID = -7060210544600464482L;
	
	private List<DepartmentType> departmentTypeList;
	
	private List<DeviceType> deviceTypeList;
	
	private List<IntranetBandwidth> intranetBandwidthList;
	
	private List<Operator> operatorList;
	
	private List<PlatformLevel> platformLevelList;
	
	private List<SchoolNetBandwidth> schoolNetBandwidthList;
	
	private List<SchoolType> schoolTypeList;
	

	/**
	 * Every list is recreated before filling, so createList can append without a null check, and a
	 * second parseJson call starts from empty lists instead of adding to the old ones; until
	 * parseJson runs, every getter returns null.
	 */
	public void parseJson(JSONObject object) {
		this.departmentTypeList = new ArrayList<DepartmentType>();
		this.deviceTypeList = new ArrayList<DeviceType>();
		this.intranetBandwidthList = new ArrayList<IntranetBandwidth>();
		this.operatorList = new ArrayList<Operator>();
		this.platformLevelList = new ArrayList<PlatformLevel>();
		this.schoolNetBandwidthList = new ArrayList<SchoolNetBandwidth>();
		this.schoolTypeList = new ArrayList<SchoolType>();
		
		// Each key is filled on its own, so the order of these calls does not change the result; a
		// key absent from the object leaves its list empty rather than null.
		createList(object, "departmentTypeList");
		createList(object, "intranetBandwidthList");
		createList(object, "deviceTypeList");
		createList(object, "operatorList");
		// The key read here is schoolnetBandwidthList, and it has to equal the string tested in
		// createList for entries to reach schoolNetBandwidthList.
		createList(object, "schoolnetBandwidthList");
		createList(object, "platformLevelList");
		createList(object, "schoolTypeList");
	}
	
	private void createList(JSONObject object , String value) {
		JSONArray jsonArray = object.optJSONArray(value);
		if(jsonArray != null) {
			for(int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				// Only one of the seven string tests can match the key, so each array element
				// becomes exactly one entry; for example a departmentTypeList array of 3 objects
				// yields 3 DepartmentType items and leaves every other list unchanged.
				if("departmentTypeList".equals(value)) {
					DepartmentType depart = new DepartmentType();
					depart.parseJson(jsonObject);
					this.departmentTypeList.add(depart);
				}
				if("intranetBandwidthList".equals(value)) {
					IntranetBandwidth band = new IntranetBandwidth();
					band.parseJson(jsonObject);
					this.intranetBandwidthList.add(band);
				}
				if("deviceTypeList".equals(value)) {
					DeviceType deviceType = new DeviceType();
					deviceType.parseJson(jsonObject);
					this.deviceTypeList.add(deviceType);
				}
				if("operatorList".equals(value)) {
					Operator operator = new Operator();
					operator.parseJson(jsonObject);
					this.operatorList.add(operator);
				}
				if("schoolnetBandwidthList".equals(value)) {
					SchoolNetBandwidth band = new SchoolNetBandwidth();
					band.parseJson(jsonObject);
					this.schoolNetBandwidthList.add(band);
				}
				if("platformLevelList".equals(value)) {
					PlatformLevel level = new PlatformLevel();
					level.parseJson(jsonObject);
					this.platformLevelList.add(level);
				}
				if("schoolTypeList".equals(value)) {
					SchoolType schoolType = new SchoolType();
					schoolType.parseJson(jsonObject);
					this.schoolTypeList.add(schoolType);
				}
			}
		}
	}

	public List<SchoolType> getSchoolTypeList() {
		return schoolTypeList;
	}

	public List<DepartmentType> getDepartmentTypeList() {
		return departmentTypeList;
	}

	public List<DeviceType> getDeviceTypeList() {
		return deviceTypeList;
	}

	public List<IntranetBandwidth> getIntranetBandwidthList() {
		return intranetBandwidthList;
	}

	public List<Operator> getOperatorList() {
		return operatorList;
	}

	public List<PlatformLevel> getPlatformLevelList() {
		return platformLevelList;
	}

	public List<SchoolNetBandwidth> getSchoolNetBandwidthList() {
		return schoolNetBandwidthList;
	}

	

	
}
