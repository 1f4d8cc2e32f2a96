/*
 * Sends account requests to the server. Each method packs its arguments into a string map with the
 * key names the server expects, posts it under one Action name through the injected IHttpChannel,
 * and returns the HttpResult as an IResult. DoAccountID is left out when it is null. The other
 * Integer arguments are converted with toString, so they must be non-null. Keys are sent exactly
 * as written, so ByAccountID and ByAccountId, or Pagesize and PageSize, are not interchangeable.
 */
package com.weltaria.easypano.service;

import android.util.Log;

import com.google.inject.Inject;
import com.weltaria.easypano.net.FormFile;
import com.weltaria.easypano.net.IHttpChannel;

import java.util.HashMap;
import java.util.Map;

public class AccountService implements IAccountService {
	
	/**
	 * Set by Guice field injection; it is null if the object is built without the injector.
	 */
	@Inject private IHttpChannel httpChannel;
	
	/**
	 * Posts the caller's map unchanged. The result log prints the response data text through
	 * HttpResult.toString.
	 */
	public IResult register(Map account){
		// only the field names are logged, never the values
		Log.i("register"," "+(account != null ? account.keySet() : null));
		HttpResult result = httpChannel.post(Action.Register, account);
		Log.i("register result:",result.toString());
		return  result;
	}
	
	public IResult login(String account, String password) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("account", account);
		map.put("password", password);
		HttpResult result = httpChannel.post(Action.Login, map);
		return result;
	}
	
	/**
	 * Here the viewed account goes under ByAccountID with a capital D, while the follow and list
	 * methods use ByAccountId.
	 */
	public IResult getAccount(Integer doAccountId, Integer accountId) {
		Map<String, String> map = new HashMap<String, String>();
		if(doAccountId != null){
			map.put("DoAccountID", doAccountId.toString());
		}
		map.put("ByAccountID", accountId.toString());
		HttpResult result = httpChannel.post(Action.ViewProfile, map);
		return result;
	}
	
	/**
	 * The image goes as the single file of the EditPhoto post, with DoAccountID as the only form
	 * field.
	 */
	public IResult saveHeadImage(Integer doAccountId, FormFile head) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("DoAccountID", doAccountId.toString());
		HttpResult result = httpChannel.post(Action.EditPhoto, map, new FormFile[]{head});
		return result;
	}
	
	/**
	 * Adds DoAccountID to the caller's own map, so the map passed in is changed and keeps that
	 * entry afterwards.
	 */
	public IResult updateAccount(Integer doAccountId, Map account) {
		account.put("DoAccountID", doAccountId.toString());
		HttpResult result = httpChannel.post(Action.EditProfile, account);
		return result;
	}
	
	public IResult updateAccount(Integer doAccountId, Map account, FormFile head) {
		account.put("DoAccountID", doAccountId.toString());
		HttpResult result = httpChannel.post(Action.EditProfile, account, new FormFile[]{head});
		return result;
	}

	public IResult getAccountsByUpload(Integer doAccountId, Integer pageSize,
			Integer pageIndex) {
		
		Map<String, String> map = new HashMap<String, String>();
		
		if(doAccountId != null){
			map.put("DoAccountID", doAccountId.toString());
		}
		
		map.put("Pagesize", pageSize.toString());
		map.put("Pageindex", pageIndex.toString());
		
		HttpResult result = httpChannel.post(Action.TopUploader, map);
		
		return result;
		
	}

	/**
	 * Builds the same request as getFollowings; only the Action differs, FollowerList here.
	 */
	public IResult getFollowers(Integer doAccountId, Integer byAccountId, Integer pageSize, Integer pageIndex) {
		Map<String, String> map = new HashMap<String, String>();
		if(doAccountId != null){
			map.put("DoAccountID", doAccountId.toString());
		}
		map.put("Pagesize", pageSize.toString());
		map.put("Pageindex", pageIndex.toString());
		map.put("ByAccountId", byAccountId.toString());
		HttpResult result = httpChannel.post(Action.FollowerList, map);
		return result;
	}

	public IResult getFollowings(Integer doAccountId, Integer byAccountId, Integer pageSize, Integer pageIndex) {
		Map<String, String> map = new HashMap<String, String>();
		if(doAccountId != null){
			map.put("DoAccountID", doAccountId.toString());
		}
		map.put("Pagesize", pageSize.toString());
		map.put("Pageindex", pageIndex.toString());
		map.put("ByAccountId", byAccountId.toString());
		HttpResult result = httpChannel.post(Action.FollowingList, map);
		return result;
	}

	/**
	 * f true sends Following and false sends DelFollowing; a null f throws NullPointerException on
	 * unboxing.
	 */
	public IResult follow(Boolean f, Integer doAccountId, Integer byAccountId) {
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("DoAccountID", doAccountId.toString());
		map.put("ByAccountId", byAccountId.toString());
		String oper = Action.Following;
		if(!f){
			oper = Action.DelFollowing;
		}
		HttpResult result = httpChannel.post(oper, map);
		return result;
		
	}

	public IResult search(String key, Integer doAccountId, Integer pageSize, Integer pageIndex) {
		
		Map<String, String> map = new HashMap<String, String>();
		
		if(doAccountId != null){
			map.put("DoAccountID", doAccountId.toString());
		}
		
		map.put("Pagesize", pageSize.toString());
		map.put("Pageindex", pageIndex.toString());
		map.put("Key", key);
		
		HttpResult result = httpChannel.post(Action.SearchUser, map);
		
		return result;
		
	}
	
}
