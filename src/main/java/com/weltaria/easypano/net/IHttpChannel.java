/*
 * Contract for HTTP requests: POST and GET take a URL and a string parameter map, optionally an
 * encoding or upload files, return an HttpResult and fail with DataAccessException; downLoad
 * returns the response body as a stream.
 */
package com.weltaria.easypano.net;

import com.weltaria.easypano.service.HttpResult;

import java.io.InputStream;
import java.util.Map;

/**
 * 数据访问通道
 *
 */
public interface IHttpChannel {
	public HttpResult post(String url, Map<String, String> params) throws DataAccessException;

	public HttpResult post(String url, Map<String, String> params, FormFile[] files) throws DataAccessException;
	
	public HttpResult post(String url, Map<String, String> params, String encoding) throws DataAccessException;
	
	public HttpResult get(String url, Map<String, String> params) throws DataAccessException;
	
	public HttpResult get(String url, Map<String, String> params, String encoding) throws DataAccessException;
	
	/**
	 * Unlike the request methods, declares no checked exception.
	 */
	public InputStream downLoad(String url);
}
