/*
 * Shared contract for entities that fill their own fields from a single JSON object through
 * parseJson.
 */
package com.dorroria.entity;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class BaseEntity implements Serializable {
	
	public abstract void parseJson(JSONObject object);

}
