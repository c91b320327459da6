/*
 * One department-type property entry, filled by parseJson from the propertyKey, propertyValue and
 * groupKey keys, where a missing key becomes an empty string; PropertyEntity builds these from its
 * departmentTypeList array.
 */
package com.dorroria.entity;

import org.json.JSONObject;

public class DepartmentType extends BaseEntity {

	private String propertyKey;

	private String groupKey;

	private String propertyValue;

	@Override
	public void parseJson(JSONObject object) {
		this.propertyKey = object.optString("propertyKey");
		this.propertyValue = object.optString("propertyValue");
		this.groupKey = object.optString("groupKey");
	}

	public String getPropertyKey() {
		return propertyKey;
	}

	public String getGroupKey() {
		return groupKey;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

}
