/*
 * Wraps a JSON array as a list of JsonResult elements, wrapping nested arrays recursively. It
 * carries no JSONObject, so the inherited keyed getters return null.
 */
package com.weltaria.easypano.service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonListResult extends JsonResult {
	
	private List<JsonResult> childs;
	
	public JsonListResult(JSONArray data){
		childs = new ArrayList<JsonResult>();
		try{
			Object value;
			for(int i = 0, len = data.length(); i < len; i++){
				value = data.get(i);
				if(value instanceof JSONObject){
					childs.add(new JsonResult((JSONObject)value));
				} else if(value instanceof JSONArray){
					childs.add(new JsonListResult((JSONArray)value));
				} else {
					childs.add(new SimpleJsonResult(value));
				}
				
			}
		} catch(JSONException e) {
			// A read error stops the loop but keeps the elements read so far.
			e.printStackTrace();
		}
	}
	
	public JsonResult get(int i){
		return childs.get(i);
	}

	/**
	 * Returns the internal list itself, so changes to it change this result.
	 */
	public List<JsonResult> getChilds() {
		return childs;
	}

	/** The elements' texts in brackets, as a list has no object of its own to print. */
	public String toString() {
		return childs.toString();
	}
	
}
