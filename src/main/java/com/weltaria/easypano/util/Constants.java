/*
 * Holds string keys and small int codes as compile-time constants in a final class. Nothing is
 * computed at run time, and no method is defined.
 */
package com.weltaria.easypano.util;

public final class Constants {
    /**
     * Static final Strings are inlined into every class that reads them, so changing a value here
     * needs those classes recompiled.
     */
    public static final String SERVER = "http://media-server.example";
    public static final String namespace = "http://www.vendor.example";

    /**
     * Each key's value is exactly its own name, so AccountID is "AccountID". A change to a string
     * must be matched wherever that text is read back.
     */
    public static final String AccountID = "AccountID", CreateTime = "CreateTime",
            State = "State", NewFollowerCount = "NewFollowerCount",
            NewCommentCount = "NewCommentCount", Gender = "Gender",
            Country = "Country", City = "City", Address = "Address",
            ZipCode = "ZipCode", Mobile = "Mobile", ContactEmail = "ContactEmail",
            HowToKnow = "HowToKnow";

    public static final String PanoID = "PanoID", PanoName = "PanoName", NickName = "NickName",
            IsRecommend = "IsRecommend", PanoModel = "PanoModel", PanoPath = "PanoPath",
            PanoPathSmall = "PanoPathSmall", Photo = "Photo", CommentDetail = "CommentDetail",
            CommentCount = "CommentCount", CollectCount = "CollectCount",
            RecommendCount = "RecommendCount", ForwardCount = "ForwardCount",
            FromWhere = "FromWhere", IsFollowing = "IsFollowing", IsCollected = "IsCollected",
            Thumbnail = "Thumbnail", CommentID = "CommentID", Intro = "Intro",
            FollowingCount = "FollowingCount", PanoCount = "PanoCount",
            FollowerCount = "FollowerCount", PanoDetail = "PanoDetail", DATA_CACHE = "DATA_CACHE";

    // ///////////////////////////常量//////////////////////////////////////////

    public static final int PANOLIST_PHOTO = 0x00000001, PANOLIST_USERPHOTOS = 0x00000002,
            PANOLIST_USERCOLLECTS = 0x00000003, PANOLIST_MAPSEARCH = 0x00000004;

    // ///////////////////////////传参用//////////////////////////////////////////
    public static final String PANOBROWSER_HISTORY = "PANOBROWSER_HISTORY",
            PANO_DATAS = "PANO_DATAS", PANOLIST_TYPE = "PANOLIST_TYPE";

    /**
     * Like the keys above, the value equals the constant's own name.
     */
    public static final String EASYPANO_DATABASE_SP = "EASYPANO_DATABASE_SP";

}
