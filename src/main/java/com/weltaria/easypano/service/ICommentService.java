/*
 * Contract for listing a panorama's comments by page and posting a new comment.
 */
package com.weltaria.easypano.service;

public interface ICommentService {

	public IResult getComments(Integer doAccountId,Integer panoId,
			Integer pageSize, Integer pageIndex);

	public IResult addComment(Integer doAccountId, Integer byAccountId, Integer panoId,
			String detail);
	
}
