/*
 * One area-tree node, filled from a JSON object by parseJson or set to a fixed placeholder by
 * createArea; the getters only read the five fields.
 */
package com.dorroria.entity;

import java.io.Serializable;

import org.json.JSONObject;

public class Area implements Serializable {
	
	private String aId;
	
	private String nodeName;
	
	private String nodeCode;
	
	private String  parentCode;
	
	private String  nationalCode;
	
	public void parseJson(JSONObject object) {
		// optString returns an empty string, not null, for a missing key, so every getter returns
		// a non-null value after parsing.
		this.aId = object.optString("aid");
		this.nodeName = object.optString("nodeName");
		this.nodeCode = object.optString("nodeCode");
		this.parentCode = object.optString("parentCode");
		this.nationalCode = object.optString("nationalCode");
	}
	
	/**
	 * Builds a placeholder node with every code empty and the fixed name "不限"; a later parseJson
	 * call overwrites all five fields.
	 */
	public void createArea() {
		this.aId = "";
		this.nodeName = "不限";
		this.nodeCode = "";
		this.parentCode = "";
		this.nationalCode = "";
	}

	public String getNationalCode() {
		return nationalCode;
	}

	public String getaId() {
		return aId;
	}

	public String getNodeName() {
		return nodeName;
	}


	public String getNodeCode() {
		return nodeCode;
	}


	public String getParentCode() {
		return parentCode;
	}




}
