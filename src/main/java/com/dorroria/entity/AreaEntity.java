/*
 * Turns a JSON array of area objects into a list of Area, one per element and in array order, each
 * filled by Area.parseJson.
 */
package com.dorroria.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AreaEntity implements Serializable  {
	private static final long serialVersionUID = -7060210544600464481L;
	
	private List<Area> areaList;
	
	public void parseJson(JSONArray jsonArray) {
		// A null array leaves areaList untouched, so getAreaList returns null if no array was ever
		// parsed; each non-null array replaces the old list.
		if(jsonArray != null) {
			areaList = new ArrayList<Area>();
			for(int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.optJSONObject(i);
				Area data = new Area();
				data.parseJson(object);
				areaList.add(data);
			}
		}
	}

	public List<Area> getAreaList() {
		return areaList;
	}
	
}
