/*
 * Shows a paged list of panoramas whose source depends on the PANOLIST_TYPE extra: one account's
 * photos, all photos, the viewer's collects, or the rows the map screen stored under PANO_DATAS.
 * init picks a layout and column bindings, hands them to the inherited list setup and requests
 * page 0. loadListData works out which account to query and starts a PanosLoadTask, which calls
 * the pano service, turns each JSON child into a row map and posts the rows back through the
 * inherited handler. PanoListAdapter fills row views from those maps and tags each view with its
 * pano and account ids, which onItemClick reads to open PanoInfoActivity.
 */
package com.weltaria.easypano;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.weltaria.easypano.entity.User;
import com.weltaria.easypano.net.NetworkWeakAsyncTask;
import com.weltaria.easypano.service.IPanoService;
import com.weltaria.easypano.service.IResult;
import com.weltaria.easypano.service.JsonListResult;
import com.weltaria.easypano.service.JsonResult;
import com.weltaria.easypano.util.Constants;
import com.weltaria.easypano.view.DynamicAdapter;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * initList, listData, handler, updateListRunner, isLoadding, PAGE_SIZE, getCurUser, goLogin and
 * convertTime are not declared here and come from the ListActivity superclass.
 */
public class PanoListActivity extends ListActivity {
    @Inject
    private IPanoService panoService;
    /**
     * Set once in init and read by loadListData, the adapter and PanosLoadTask to choose the
     * layout, the service call and the row styling.
     */
    protected Integer listType;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    protected void init() {
        boolean autoLoadding = true;
        Bundle extras = getIntent().getExtras();
        // Bundle.getInt returns 0 when the key is absent, so a missing type matches whichever
        // constant equals 0, if any.
        listType = extras.getInt("PANOLIST_TYPE");
        // The plain photo list uses a layout without a title bar and gets no back button; every
        // other type gets both.
        if (listType == Constants.PANOLIST_PHOTO) {
            setContentView(R.layout.panos_notitle);
        } else {
            setContentView(R.layout.panos);
            if (listType == Constants.PANOLIST_MAPSEARCH) {
                // Map-search rows are all appended in one step from memory, so initList is told
                // not to load further pages automatically.
                autoLoadding = false;
            }
            initBack();
        }
        // Each key is bound to the view id at the same index, for example "CommentCount" to
        // R.id.pano_comment; the other map keys are used by the adapter and click handler instead.
        String[] from = new String[] { "CreateTime", "RecommendCount",
                "CommentCount", "Thumbnail" };
        int[] ids = new int[] { R.id.pano_time, R.id.pano_collect,
                R.id.pano_comment, R.id.pano };
        super.initList(R.id.pano_list, R.layout.pano_items, from, ids,
                autoLoadding);
        // The first page is index 0 with PAGE_SIZE rows.
        loadListData(PAGE_SIZE, 0);
    }

    protected void loadListData(Integer pageSize, Integer pageIndex) {
        Bundle extras = getIntent().getExtras();
        Integer accountId = extras == null ? null : extras
                .getInt("AccountID");
        // A user-photos list opened without an explicit account shows the signed-in user's own
        // photos, or sends the user to log in and loads nothing.
        if (listType == Constants.PANOLIST_USERPHOTOS && !extras.containsKey("AccountID")) {
            User curUser = getCurUser();
            if (curUser == null) {
                goLogin();
                return;
            }
            accountId = curUser.getAccountId();
        }
        Log.e("PanoList2", accountId.toString() + " " + listType);
        User curUser = getCurUser();
        // Parameter order is viewer account (null when signed out), listed account, page size,
        // page index; doTask unpacks them by these same indices.
        new PanosLoadTask(this).execute(curUser != null ? curUser.getAccountId()
                : null, accountId, pageSize, pageIndex);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // These tags are written in createViewFromResource each time a row is bound, so they
        // always match the row that was tapped.
        Integer panoId = (Integer) view.getTag(R.id.panoId);
        Integer accountId = (Integer) view.getTag(R.id.accountId);
        Intent intent = new Intent(this, PanoInfoActivity.class);
        intent.putExtra("PanoID", panoId);
        intent.putExtra("AccountID", accountId);
        startActivity(intent);
    }

    /**
     * Hook called by the base list so it builds rows with PanoListAdapter instead of a generic
     * DynamicAdapter.
     */
    protected DynamicAdapter createAdapter(Context ctx, List data, int itemId,
            String[] from, int[] ids) {
        return new PanoListAdapter(this, data, itemId, from, ids);
    }

    class PanoListAdapter extends DynamicAdapter {
        private LayoutInflater mInflater;

        public PanoListAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to) {
            super(context, data, resource, from, to, list);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        protected View createViewFromResource(int position, View convertView,
                ViewGroup parent, int resource) {
            View v;
            // Only a freshly inflated view gets the image tags and hidden counters; a recycled
            // view already carries them, because listType does not change.
            if (convertView == null) {
                v = mInflater.inflate(resource, parent, false);
                TextView text = (TextView) v.findViewById(R.id.pano_collect);
                TextView commentText = (TextView) v
                        .findViewById(R.id.pano_comment);
                ImageView panoImg = (ImageView) v.findViewById(R.id.pano);
                panoImg.setTag(R.id.imageBack, "list");
                panoImg.setTag(R.id.imageBackWidth, 250);
                panoImg.setTag(R.id.imageBackHeight, 100);
                if (listType == Constants.PANOLIST_MAPSEARCH) {
                    text.setVisibility(View.INVISIBLE);
                    commentText.setVisibility(View.INVISIBLE);
                }
            } else {
                v = convertView;
            }
            final Map dataMap = (Map) getItem(position);
            Integer panoId = (Integer) dataMap.get("PanoID");
            Integer accountId = (Integer) dataMap.get("AccountID");
            TextView recommendText = (TextView) v
                    .findViewById(R.id.pano_collect);
            // Map-search rows carry no IsRecommend entry, so the collect icon is only set for the
            // other list types.
            if (listType != Constants.PANOLIST_MAPSEARCH) {
                Boolean isRecommend = (Boolean) dataMap.get("IsRecommend");
                // The background is set on every bind, because a recycled view may still show the
                // previous row's collect state.
                if (isRecommend) {
                    recommendText.setBackgroundResource(R.drawable.collect_yes);
                } else {
                    recommendText.setBackgroundResource(R.drawable.collect_no);
                }
            }
            v.setTag(R.id.panoId, panoId);
            v.setTag(R.id.accountId, accountId);
            // Fills the from/ids columns after the type-specific styling above.
            bindView(position, v);
            return v;
        }
    }

    /**
     * Being a static nested class, it holds no implicit reference to the activity; the base class
     * passes the target into doTask.
     */
    static class PanosLoadTask extends
            NetworkWeakAsyncTask<Object, Void, Void, PanoListActivity> {
        public PanosLoadTask(PanoListActivity target) {
            super(target);
        }

        @Override
        protected Void doTask(PanoListActivity target, Object... params) {
            Integer accountId = (Integer) params[0];
            Integer relateAccountId = (Integer) params[1];
            Integer pageSize = (Integer) params[2];
            Integer pageIndex = (Integer) params[3];
            IResult result = null;
            // For user photos the service gets both the viewer and the listed account; photos and
            // collects get only the viewer's account.
            if (target.listType == Constants.PANOLIST_USERPHOTOS) {
                result = target.panoService.getPanosByAccount(accountId,
                        relateAccountId, pageSize, pageIndex, null, null);
            } else if (target.listType == Constants.PANOLIST_PHOTO) {
                result = target.panoService.getPanos(accountId, pageSize,
                        pageIndex, null, null);
            } else if (target.listType == Constants.PANOLIST_USERCOLLECTS) {
                result = target.panoService.getCollectPanos(accountId, pageSize,
                        pageIndex, null, null);
            } else if (target.listType == Constants.PANOLIST_MAPSEARCH) {
                // No service call is made for map search, so result stays null and the success and
                // error branches below are both skipped.
                List<Map<String, Object>> datas = (List<Map<String, Object>>) target
                        .getMemory("PANO_DATAS");
                target.listData.addAll(datas);
                target.handler.post(target.updateListRunner);
                target.isLoadding = false;
            }

            // Any other outcome, including a null result, leaves the list unchanged.
            if (result != null && result.isSuccess()) {
                updatePanos(target, result, pageIndex);
            } else if (result != null && result.isUserKeyError()) {
                target.goLogin();
            }
            return null;
        }

        /**
         * Copies each child into a HashMap keyed exactly as the adapter, the from array and
         * onItemClick read it, with CreateTime passed through convertTime.
         */
        private void updatePanos(PanoListActivity target, IResult result,
                Integer pageIndex) {
            JsonListResult dataList = (JsonListResult) result.getData();
            if (dataList == null) {
                return;
            }
            List<JsonResult> childs = dataList.getChilds();
            List datas = new ArrayList();
            for (JsonResult child : childs) {
                String authorName = child.getString("NickName");
                String createTime = child.getString("CreateTime");
                Integer recommendCount = child.getInt("RecommendCount");
                Integer accountID = child.getInt("AccountID");
                Integer commentCount = child.getInt("CommentCount");
                String thumbnail = child.getUrl("Thumbnail");
                Integer panoId = child.getInt("PanoID");

                createTime = target.convertTime(createTime);
                Boolean isRecommend = child.getBoolean("IsRecommend");
                Map<String, Object> perData = new HashMap<String, Object>();
                perData.put("CreateTime", createTime);
                perData.put("PanoID", panoId);
                perData.put("RecommendCount", recommendCount);
                perData.put("CommentCount", commentCount);
                perData.put("NickName", authorName);
                perData.put("AccountID", accountID);
                perData.put("Thumbnail", thumbnail);
                perData.put("IsRecommend", isRecommend);
                datas.add(perData);
            }
            // NotifyRunner receives the page index along with the rows; an empty child list still
            // posts an empty page.
            target.handler.post(new ListActivity.NotifyRunner(pageIndex, datas,
                    target));
            target.isLoadding = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each analytics pause is paired with the resume call in onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
