/*
 * Builds request parameters for panorama operations and sends each one as a POST through a single
 * injected HTTP channel, returning the channel's HttpResult as the caller's IResult. Each typed
 * method turns its boxed numbers into strings under fixed keys, picks the Action for the server
 * operation, and posts once. The Map overloads skip that conversion and post the caller's map as
 * given. The injected channel is the only state, so once injection has filled it the methods can
 * be called in any order.
 */
package com.weltaria.easypano.service;

import com.google.android.maps.GeoPoint;
import com.google.inject.Inject;
import com.weltaria.easypano.net.FormFile;
import com.weltaria.easypano.net.IHttpChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * 全景相关服务
 * 
 * 
 */
public class PanoService implements IPanoService {
    /**
     * Filled by Guice injection. Every method dereferences it, so an instance built with new and
     * never injected fails with NullPointerException on the first call.
     */
    @Inject
    private IHttpChannel httpChannel;

    /*
     * (non-Javadoc)
     * 
     * @see com.weltaria.easypano.service.IPanoService#getFollowingPanos(java.lang
     * .Integer, java.lang.Integer, java.lang.Integer, java.lang.String,
     * java.lang.String)
     */
    @Override
    public IResult getFollowingPanos(Integer accountId, Integer pageSize, Integer pageIndex,
            String orderby, String orderbytype) {
        // Account, page size and page index are turned into strings with toString, so a null in
        // any of them throws NullPointerException before a request is sent.
        Map<String, String> params = new HashMap<String, String>();
        params.put("DoAccountID", accountId.toString());
        params.put("Pagesize", pageSize.toString());
        params.put("Pageindex", pageIndex.toString());
        // The channel leaves a null sort field or order out of the request.
        params.put("Orderby", orderby);
        params.put("Orderbytype", orderbytype);
        HttpResult result = httpChannel.post(Action.FollowingPanoList, params);
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.weltaria.easypano.service.IPanoService#getFollowingPanos(java.util.Map)
     */
    @Override
    public IResult getFollowingPanos(Map params) {
        // Nothing is added or converted here. The typed overload shows the keys this action is
        // sent with.
        HttpResult result = httpChannel.post(Action.FollowingPanoList, params);
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltaria.easypano.service.IPanoService#getPanosByAccount(java.lang.
     * Integer, java.lang.Integer, java.lang.Integer, java.lang.Integer,
     * java.lang.String, java.lang.String)
     */
    @Override
    public IResult getPanosByAccount(Integer accountId, Integer byAccountId, Integer pageSize,
            Integer pageIndex, String orderby, String orderbytype) {
        // The viewing account is optional and is left out when null. ByAccountID, page size and
        // page index are required, and a null in any of them throws NullPointerException.
        Map<String, String> params = new HashMap<String, String>();
        if (accountId != null)
            params.put("DoAccountID", accountId.toString());
        params.put("ByAccountID", byAccountId.toString());
        params.put("Pagesize", pageSize.toString());
        params.put("Pageindex", pageIndex.toString());
        params.put("Orderby", orderby);
        params.put("Orderbytype", orderbytype);
        HttpResult result = httpChannel.post(Action.PanoList, params);
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.weltaria.easypano.service.IPanoService#getPanosByAccount(java.util.Map)
     */
    @Override
    public IResult getPanosByAccount(Map params) {
        // Posts the caller's map to the account list action as it is. The typed overload shows the
        // keys it builds for this action.
        HttpResult result = httpChannel.post(Action.PanoList, params);
        return result;
    }

    @Override
    public IResult uploadPano(Map params, FormFile panoPic) {
        // The single picture is wrapped in a one-element array for the channel's file-taking
        // overload, and the map goes along without conversion.
        HttpResult result = httpChannel.post(Action.UploadPano, params,
                new FormFile[] { panoPic });
        return result;
    }

    @Override
    public IResult getPano(Integer accountId, Integer panoId) {
        // DoAccountID is sent only for a non-null account. panoId is required, and a null there
        // throws NullPointerException.
        Map<String, String> params = new HashMap<String, String>();
        if (accountId != null) {
            params.put("DoAccountID", accountId.toString());
        }
        params.put("PanoID", panoId.toString());
        HttpResult result = httpChannel.post(Action.PanoInfo, params);
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltaria.easypano.service.IPanoService#getPanos(java.lang.Integer,
     * java.lang.Integer, java.lang.Integer, java.lang.String, java.lang.String)
     */
    @Override
    public IResult getPanos(Integer accountId, Integer pageSize, Integer pageIndex, String orderby,
            String orderbytype) {
        Map<String, String> params = new HashMap<String, String>();
        if (accountId != null) {
            params.put("DoAccountID", accountId.toString());
        }
        params.put("Pagesize", pageSize.toString());
        params.put("Pageindex", pageIndex.toString());
        params.put("Orderby", orderby);
        params.put("Orderbytype", orderbytype);
        // Unlike getPanosByAccount, no target account is sent. The viewer is optional and the
        // paging values are required.
        HttpResult result = httpChannel.post(Action.TopPanoList, params);
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltaria.easypano.service.IPanoService#collectPano(java.lang.Integer
     * , java.lang.Integer, boolean)
     */
    @Override
    public IResult collectPano(Integer accountId, Integer panoId, boolean isCollect) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("DoAccountID", accountId.toString());
        // The key here is spelled PanoId, while getPano uses PanoID. Keys go out exactly as
        // written, so any change must match what each action reads.
        params.put("PanoId", panoId.toString());
        IResult result = null;
        // One flag picks between adding and removing the collection entry, and both requests carry
        // the same two parameters.
        if (isCollect)
            result = httpChannel.post(Action.AddCollection, params);
        else
            result = httpChannel.post(Action.DelCollection, params);
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltaria.easypano.service.IPanoService#recommendPano(java.lang.Integer
     * , java.lang.Integer, java.lang.Integer)
     */
    @Override
    public IResult recommendPano(Integer doAccountId, Integer byAccountId, Integer panoId) {
        // All three ids are required and are sent as decimal strings. A null throws
        // NullPointerException before posting.
        Map<String, String> params = new HashMap<String, String>();
        params.put("DoAccountID", doAccountId.toString());
        params.put("ByAccountID", byAccountId.toString());
        params.put("PanoId", panoId.toString());
        IResult result = httpChannel.post(Action.Recommend, params);
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltaria.easypano.service.IPanoService#getCollectPanos(java.lang.Integer
     * , java.lang.Integer, java.lang.Integer, java.lang.String, java.lang.String)
     */
    @Override
    public IResult getCollectPanos(Integer accountId, Integer pageSize, Integer pageIndex,
            String orderby, String orderbytype) {
        // Account, page size and page index are all required here, unlike getPanos, where the
        // account is optional.
        Map<String, String> params = new HashMap<String, String>();
        params.put("DoAccountID", accountId.toString());
        params.put("Pagesize", pageSize.toString());
        params.put("Pageindex", pageIndex.toString());
        params.put("Orderby", orderby);
        params.put("Orderbytype", orderbytype);
        HttpResult result = httpChannel.post(Action.CollectionList, params);
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.weltaria.easypano.service.IPanoService#getPanosByGis(java.lang.Integer,
     * com.google.android.maps.GeoPoint, com.google.android.maps.GeoPoint)
     */
    @Override
    public IResult getPanosByGis(Integer doAccountId, GeoPoint leftTop, GeoPoint rightBottom) {
        Map<String, String> params = new HashMap<String, String>();
        // The viewing account is optional. Both corners are required, and a null GeoPoint throws
        // NullPointerException.
        if (doAccountId != null)params.put("DoAccountID", doAccountId.toString());
        // GeoPoint stores microdegrees as ints, so dividing by 1E6 gives degrees: a longitude of
        // 116397000 becomes "116.397". X carries longitude and Y carries latitude for both
        // corners.
        params.put("TopLeftX", Double.toString(leftTop.getLongitudeE6() / 1E6));
        params.put("TopLeftY", Double.toString(leftTop.getLatitudeE6() / 1E6));
        params.put("DownRightX", Double.toString(rightBottom.getLongitudeE6() / 1E6));
        params.put("DownRightY", Double.toString(rightBottom.getLatitudeE6() / 1E6));
        HttpResult result = httpChannel.post(Action.MapPanoList, params);
        return result;
    }
}
