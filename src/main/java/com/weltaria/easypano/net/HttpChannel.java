/*
 * Sends calls to the media server over HttpURLConnection and turns each reply into an HttpResult.
 * Every call except downLoad builds its address with address(), which joins server() and the
 * action, and its fields with fields(), which adds the shared static USERKEY_VALUE. The request
 * then goes to send(), which writes any body, rejects error statuses and reads the whole reply as
 * text. Failures come out as DataAccessException: EXCEPTION_IO for network errors,
 * EXCEPTION_SERVER for error statuses and EXCEPTION_UNSUPPORT_ENCODE for an unknown charset name.
 */
package com.weltaria.easypano.net;

import com.weltaria.easypano.service.HttpResult;
import com.weltaria.easypano.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calls the media server over HTTP. Each action goes to the server address plus "/" plus the
 * action; the reply is the envelope that HttpResult reads.
 */
public class HttpChannel implements IHttpChannel {

	/** Names a system property that, when set, replaces Constants.SERVER. */
	public static final String SERVER_PROPERTY = "easypano.server";

	/** Set after a login; sent with every call as "UserKey". */
	public static String USERKEY_VALUE;

	private static final String ENCODING = "UTF-8";
	/**
	 * Written after "--" before each part, and once with a trailing "--" to close the body. It is
	 * also named in the Content-Type header so the server can find the parts.
	 */
	private static final String BOUNDARY = "----EasyPanoFormBoundary";

	public HttpResult post(String url, Map<String, String> params) throws DataAccessException {
		return post(url, params, ENCODING);
	}

	public HttpResult post(String url, Map<String, String> params, String encoding) throws DataAccessException {
		byte[] body = encode(query(params, encoding), encoding);
		return send("POST", address(url), "application/x-www-form-urlencoded; charset=" + encoding, body);
	}

	/**
	 * Builds the multipart body in memory: one part for each field from fields(), then one
	 * octet-stream part for each file, then the closing boundary. Text parts are always UTF-8; an
	 * empty files array sends only the fields.
	 */
	public HttpResult post(String url, Map<String, String> params, FormFile[] files) throws DataAccessException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (Map.Entry<String, Object> e : fields(params).entrySet()) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes(ENCODING));
			}
			for (FormFile file : files) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + file.getFormName()
						+ "\"; filename=\"" + file.getFileName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(ENCODING));
				out.write(file.getData());
				out.write("\r\n".getBytes(ENCODING));
			}
			out.write(("--" + BOUNDARY + "--\r\n").getBytes(ENCODING));
			return send("POST", address(url), "multipart/form-data; boundary=" + BOUNDARY, out.toByteArray());
		} catch (IOException e) {
			throw new DataAccessException(DataAccessException.EXCEPTION_IO, e);
		}
	}

	public HttpResult get(String url, Map<String, String> params) throws DataAccessException {
		return get(url, params, ENCODING);
	}

	public HttpResult get(String url, Map<String, String> params, String encoding) throws DataAccessException {
		// For params {q: "a b"} and user key "k" the URL is server/action?q=a+b&UserKey=k; with no
		// fields and no key it still ends in "?".
		return send("GET", address(url) + "?" + query(params, encoding), null, null);
	}

	public InputStream downLoad(String url) {
		try {
			// Opens the URL as given, not through address(), and sets none of the timeouts that
			// send() sets.
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			return conn.getInputStream();
		} catch (IOException e) {
			// As IHttpChannel says, this failure carries no status code.
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	/** The server address: the system property when set, else Constants.SERVER. */
	public static String server() {
		// Read on every call, so setting the property at run time redirects the next request.
		return System.getProperty(SERVER_PROPERTY, Constants.SERVER);
	}

	private static String address(String action) {
		return server() + "/" + action;
	}

	// The fields to send: the caller's non-null values plus the user key when one is set.
	@SuppressWarnings("unchecked")
	private static Map<String, Object> fields(Map params) {
		// LinkedHashMap keeps the caller's order and adds UserKey last; a UserKey entry from the
		// caller keeps its place but takes the kept key's value.
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		if (params != null) {
			for (Map.Entry<String, Object> e : ((Map<String, Object>) params).entrySet()) {
				// Dropping null values also keeps query() from calling toString on null.
				if (e.getValue() != null) {
					fields.put(e.getKey(), e.getValue());
				}
			}
		}
		if (USERKEY_VALUE != null) {
			fields.put("UserKey", USERKEY_VALUE);
		}
		return fields;
	}

	private static String query(Map<String, String> params, String encoding) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, Object> e : fields(params).entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), encoding)).append('=')
						.append(URLEncoder.encode(e.getValue().toString(), encoding));
			}
		} catch (UnsupportedEncodingException e) {
			throw new DataAccessException(DataAccessException.EXCEPTION_UNSUPPORT_ENCODE, e);
		}
		return sb.toString();
	}

	private static byte[] encode(String text, String encoding) {
		try {
			return text.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			throw new DataAccessException(DataAccessException.EXCEPTION_UNSUPPORT_ENCODE, e);
		}
	}

	private static HttpResult send(String method, String url, String contentType, byte[] body) {
		try {
			// Spaces in the server address or the action become %20; the query has none, since
			// URLEncoder writes spaces as '+'.
			HttpURLConnection conn = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = conn.getResponseCode();
			// A status of 400 or more ends the call before the body is read. send declares no
			// exception, so DataAccessException is unchecked and passes the IOException catch
			// below.
			if (status >= 400) {
				throw new DataAccessException(DataAccessException.EXCEPTION_SERVER, "Http Server Error " + status);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buff = new byte[4096];
			for (int n; (n = in.read(buff)) != -1;) {
				text.write(buff, 0, n);
			}
			in.close();
			// The reply is decoded as UTF-8, whatever encoding the request used.
			return new HttpResult(text.toString(ENCODING));
		} catch (IOException e) {
			throw new DataAccessException(DataAccessException.EXCEPTION_IO, e);
		}
	}

}
