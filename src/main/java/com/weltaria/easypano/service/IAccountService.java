/*
 * Contract for account operations that return server results: register, login, reading and editing
 * a profile, uploading a head image, the TopUploader list, follower and following lists, follow
 * toggling and user search.
 */
package com.weltaria.easypano.service;

import com.weltaria.easypano.net.FormFile;

import java.io.Serializable;
import java.util.Map;

/**
 * Being Serializable lets an implementation be passed wherever a Serializable is required.
 */
public interface IAccountService extends Serializable{

	public IResult register(Map account);
	
	public IResult login(String account,String password);

	public IResult getAccount(Integer doAccountId, Integer accountId);

	public IResult saveHeadImage(Integer doAccountId, FormFile head);

	public IResult updateAccount(Integer doAccountId, Map account);
	
	public IResult updateAccount(Integer doAccountId, Map account, FormFile head);

	public IResult getAccountsByUpload(Integer doAccountId, Integer pageSize, Integer pageIndex);

	public IResult getFollowers(Integer doAccountId, Integer byAccountId, Integer pageSize, Integer pageIndex);

	public IResult getFollowings(Integer doAccountId, Integer byAccountId, Integer pageSize, Integer pageIndex);

	/**
	 * In AccountService, f true follows and false unfollows.
	 */
	public IResult follow(Boolean f, Integer doAccountId, Integer byAccountId);

	public IResult search(String key, Integer doAccountId, Integer pageSize, Integer pageIndex);
	
}
