/*
 * One school-type property entry: parseJson copies propertyKey, propertyValue, groupKey and the
 * extra gbType field, each an empty string when missing; PropertyEntity builds one per element of
 * its schoolTypeList array.
 */
package com.dorroria.entity;

import org.json.JSONObject;

public class SchoolType  extends BaseEntity {

	private String propertyKey;

	private String groupKey;

	private String propertyValue;
	
	private String gbType;

	@Override
	public void parseJson(JSONObject object) {
		this.propertyKey = object.optString("propertyKey");
		this.propertyValue = object.optString("propertyValue");
		this.gbType = object.optString("gbType");
		this.groupKey = object.optString("groupKey");
	}

	public String getGbType() {
		return gbType;
	}

	public String getGroupKey() {
		return groupKey;
	}

	public String getPropertyKey() {
		return propertyKey;
	}

	public String getPropertyValue() {
		return propertyValue;
	}
}
