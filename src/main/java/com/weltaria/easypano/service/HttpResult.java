package com.weltaria.easypano.service;

import android.util.Log;

import com.weltaria.easypano.net.DataAccessException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the server envelope of RetState, Msg and Data.
 */
public class HttpResult implements IResult {
	
	public static final int FAIL = 0;
	public static final int SUCCESS = 1;
	public static final int ERROR = 2;
	/**
	 * 3-用户密钥错误
	 */
	public static final int ERROR_USERKEY = 3 ;  
	
	private int retState;
	private String message;
	private JsonResult result;
	private Object bean;
	
	/**
	 * RetState, Msg or Data missing, or malformed JSON, gives DataAccessException EXCEPTION_JSON.
	 * A Data object becomes a JsonResult and an array becomes a JsonListResult. JSON null or a
	 * primitive leaves the data null.
	 */
	public HttpResult(String text) throws DataAccessException {
		try {
			JSONObject json = new JSONObject(text);
			retState = json.getInt("RetState");
			message = json.getString("Msg");
			Log.i("HttpResult data",json.get("Data").toString());
			Object data = json.get("Data");
			// JSON null arrives as a non-null object whose text is "null", so both checks are
			// needed.
			if(data != null && !data.toString().equals("null")){
				if(data instanceof JSONObject){
					result = new JsonResult((JSONObject) data);
				} else if(data instanceof JSONArray){
					result = new JsonListResult((JSONArray) data);
				}
			}
			// ERROR always throws EXCEPTION_SERVER, so callers only ever get FAIL, SUCCESS,
			// ERROR_USERKEY or an unknown code.
			if(retState == ERROR){
				throw new DataAccessException(DataAccessException.EXCEPTION_SERVER, "Http Server Error");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
		}
	}

	public boolean isSuccess() {
		return retState == SUCCESS;
	}
	
	public boolean isFail() {
		return retState == FAIL;
	}
	
	public boolean isError() {
		return retState == ERROR;
	}
	
	/**
	 * 判断用户是否发生"用户密钥错误"
	 */
	public boolean isUserKeyError(){
		return retState == ERROR_USERKEY;
	}
	

	public String getMessage() {
		return message;
	}

	public String toString(){
		return result != null ? result.toString() : "null"; 
	}

	public JsonResult getData() {
		return result;
	}
	
	
}
