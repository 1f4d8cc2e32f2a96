/*
 * Outcome of a server call: status checks, the server message and the parsed JSON data.
 */
package com.weltaria.easypano.service;

public interface IResult{

	public boolean isSuccess();
	
	public boolean isFail();
	
	public boolean isError();
	
	/**
	 * 判断用户是否发生"用户密钥错误"
	 */
	public boolean isUserKeyError();

	public String getMessage();
	
	public JsonResult getData();
	
}
