package com.dorroria.entity;

import org.json.JSONObject;

public abstract class BaseEntity {
	
	public abstract void parseJson(JSONObject object);

}
