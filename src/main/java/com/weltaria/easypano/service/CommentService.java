/*
 * Builds and posts comment requests through the injected IHttpChannel: listing a panorama's
 * comments page by page, and adding one.
 */
package com.weltaria.easypano.service;

import com.google.inject.Inject;
import com.weltaria.easypano.net.IHttpChannel;

import java.util.HashMap;
import java.util.Map;

public class CommentService implements ICommentService {

	@Inject private IHttpChannel httpChannel;
	
	public IResult getComments(Integer doAccountId, Integer panoId, Integer pageSize, Integer pageIndex) {
		
		Map<String, String> map = new HashMap<String, String>();
		
		if(doAccountId != null){
			map.put("DoAccountID", doAccountId.toString());
		}
		
		map.put("PanoID", panoId.toString());
		// The paging keys here are PageSize and PageIndex, spelled differently from
		// AccountService's Pagesize and Pageindex; they go to the server as written.
		map.put("PageSize", pageSize.toString());
		map.put("PageIndex", pageIndex.toString());
		// SearchType is always all for this listing.
		map.put("SearchType", "all");
		HttpResult result = httpChannel.post(Action.CommentList, map);
		
		return result;
		
	}
	
	public IResult addComment(Integer doAccountId, Integer byAccountId, Integer panoId, String detail) {
		
		Map<String, String> map = new HashMap<String, String>();
		
		map.put("DoAccountID", doAccountId.toString());
		map.put("PanoID", panoId.toString());
		map.put("ByAccountID", byAccountId.toString());
		map.put("Detail", detail);
		HttpResult result = httpChannel.post(Action.Comment, map);
		
		return result;
		
	}

}
