/*
 * Holds one account's profile fields, each boxed so a value the data lacks stays null rather than
 * zero or false. Most fields have a getter and a setter; userKey and isFollowing have only
 * setters, so they can be written into this class but not read back from it.
 */
package com.weltaria.easypano.entity;

/**
 * The account that the server's Login and ViewProfile data describe. JsonResult.to fills it through
 * its setters, one for each key of that data, and SPUtil keeps it across restarts.
 */
public class User {

	/**
	 * An account that has not been filled in reads as null rather than 0.
	 */
	private Integer accountId;
	private String nickName;
	private String photo;
	private Integer panoCount;
	private Integer followingCount;
	private Integer followerCount;
	private String country;
	private String state;
	private String city;
	private String address;
	private String zipCode;
	private String mobile;
	private String intro;
	/**
	 * Double, so an unset position is null rather than 0.0.
	 */
	private Double gisX;
	private Double gisY;
	/**
	 * Only a setter exists; nothing in this class returns the key.
	 */
	private String userKey;
	/**
	 * Boxed, so an unknown follow state stays null; like userKey it has a setter but no getter.
	 */
	private Boolean isFollowing;

	public Integer getAccountId() {
		return accountId;
	}

	public void setAccountId(Integer accountId) {
		this.accountId = accountId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public Integer getPanoCount() {
		return panoCount;
	}

	public void setPanoCount(Integer panoCount) {
		this.panoCount = panoCount;
	}

	public Integer getFollowingCount() {
		return followingCount;
	}

	public void setFollowingCount(Integer followingCount) {
		this.followingCount = followingCount;
	}

	public Integer getFollowerCount() {
		return followerCount;
	}

	public void setFollowerCount(Integer followerCount) {
		this.followerCount = followerCount;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public Double getGisX() {
		return gisX;
	}

	public void setGisX(Double gisX) {
		this.gisX = gisX;
	}

	public Double getGisY() {
		return gisY;
	}

	public void setGisY(Double gisY) {
		this.gisY = gisY;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public void setIsFollowing(Boolean isFollowing) {
		this.isFollowing = isFollowing;
	}

}
