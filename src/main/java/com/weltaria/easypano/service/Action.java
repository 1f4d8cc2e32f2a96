package com.weltaria.easypano.service;

/**
 * Operation names posted to the server. The values are sent verbatim, so any change in a string
 * changes the request.
 */
public class Action {
	
	// 用户注册
	public static final String Register = "Register";
	
	// 会员登录
	public static final String Login = "Login";
	
	// 查看个人资料
	public static final String ViewProfile = "ViewProfile";
	
	// 全景详情
	public static final String PanoInfo = "PanoInfo";
	
	// 查看个人关联的全景列表
	public static final String PanoList = "PanoList";
	
	// 地图上查看全景列表
	public static final String MapPanoList = "MapPanoList";
	
	// 关注用户的全景图列表
	public static final String FollowingPanoList = "FollowingPanoList";
	
	// 首页最热全景列表
	public static final String TopPanoList = "TopPanoList";
	
	// 查看我收藏的全景列表
	public static final String CollectionList = "CollectionList";
	
	// 获取评论列表
	public static final String CommentList = "CommentList";
	
	// 获取账户关注(粉丝)列表
	public static final String FollowerList = "FollowerList";
	
	// 获取账户关注列表
	public static final String FollowingList = "FollowingList";
	
	// 首页拍客列表
	public static final String TopUploader = "TopUploader";
	
	// 收藏全景
	public static final String AddCollection = "AddCollection";
	
	// 取消收藏全景
	public static final String DelCollection = "DelCollection";
	
	// 赞全景
	public static final String Recommend = "Recommend";
	
	// 评论
	public static final String Comment = "Comment";
	
	// 关注用户
	public static final String Following = "Following";
	
	// 取消关注用户
	public static final String DelFollowing = "DelFollowing";
	
	// 更新用户资料
	public static final String EditProfile = "EditProfile";
	
	// 搜索用户
	public static final String SearchUser = "SearchUser";

	// 修改 头像
	public static final String EditPhoto = "EditPhoto";

	/**
	 * 上传全景图片
	 */
	public static final String UploadPano = "UploadPano";
	
}
