/*
 * Contract for panorama queries and actions, each answered with an IResult. It covers lookup by
 * map area, panoramas of followed users, general and per-account lists with paging and sorting,
 * collected panoramas, a single panorama, collect toggling, recommending, and uploading a panorama
 * file.
 */
package com.weltaria.easypano.service;

import com.google.android.maps.GeoPoint;
import com.weltaria.easypano.net.FormFile;

import java.util.Map;

public interface IPanoService {

	/**
	 * The area is given by its top-left and bottom-right corners.
	 */
	public IResult getPanosByGis(Integer doAccountId,GeoPoint topleft, GeoPoint bottomright);
	
	public IResult getFollowingPanos(Integer doAccountId,Integer pageSize, Integer pageIndex, String sortField, String sortOrder);

	/**
	 * The overloads that take a Map receive their request parameters already prepared by the
	 * caller.
	 */
	public IResult getFollowingPanos(Map map);
	
	public IResult getPanos(Integer doAccountId,Integer pageSize, Integer pageIndex, String sortField, String sortOrder);
	
	public IResult getPanosByAccount(Integer doAccountId,Integer byAccountId,Integer pageSize, Integer pageIndex, String sortField, String sortOrder);

	public IResult getPanosByAccount(Map map);
	
	public IResult getCollectPanos(Integer doAccountId, Integer pageSize, Integer pageIndex, String sortField, String sortOrder);
	
	public IResult getPano(Integer doAccountId, Integer panoId);
	
	public IResult collectPano(Integer doAccountId,Integer panoId,boolean collect);
	
	public IResult recommendPano(Integer doAccountId,Integer byAccountId,Integer panoId);

	public IResult uploadPano(Map map, FormFile panoFile);
	
}
