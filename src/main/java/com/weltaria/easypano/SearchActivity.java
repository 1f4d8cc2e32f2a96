/*
 * Searches people by the typed text and shows them in a paged list, each row opening that user's
 * profile. The search button and the base list's paging both go through loadListData, which
 * ignores blank input and starts PeoplesLoadTask with the text, page size and page index. The task
 * turns each result into a map keyed like the from array in onCreate, posts a NotifyRunner with
 * the rows for that page, and clears isLoadding. PeopleAdapter stores each row's AccountID as a
 * view tag so onItemClick can read it from the clicked view.
 */
package com.weltaria.easypano;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.inject.Inject;
import com.weltaria.easypano.entity.User;
import com.weltaria.easypano.net.NetworkWeakAsyncTask;
import com.weltaria.easypano.service.IAccountService;
import com.weltaria.easypano.service.IResult;
import com.weltaria.easypano.service.JsonListResult;
import com.weltaria.easypano.service.JsonResult;
import com.weltaria.easypano.view.DynamicAdapter;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class SearchActivity extends ListActivity{
	@Inject
	private IAccountService accountService;
	@InjectView(R.id.search_text)
	private EditText searchText;
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.search);
    	Button searchBtn = (Button)findViewById(R.id.search_btn);
    	searchBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Every new search requests page 1 with PAGE_SIZE items.
				loadListData(PAGE_SIZE,1);
			}
		});
    	// Each key in from is bound to the view id at the same position in to, e.g. PanoCount to
    	// R.id.photos and Photo to R.id.head.
    	String[] from = new String[]{"PanoCount","FollowerCount","FollowingCount", "NickName","Photo"};
        int[] to = new int[]{R.id.photos,R.id.followers, R.id.following, R.id.nickname, R.id.head};
        super.initList(R.id.people_list, R.layout.people_items, from, to, true, null);
    }
	@Override
	protected DynamicAdapter createAdapter(Context ctx, List list,int itemId,String[] from,int[] to) {
		return new PeopleAdapter(this, list, itemId, from,to);
	}
	
	/**
	 * An inner class because it passes the activity's list to the base adapter.
	 */
	class PeopleAdapter extends DynamicAdapter
	{
		private LayoutInflater       mInflater;
        public PeopleAdapter(Context context, List<? extends Map<String, ?>> data,
                int resource, String[] from, int[] to) {
            super(context, data, resource, from, to, SearchActivity.this.list);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        protected View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
            View v;
            // Rows are reused when possible; the tag is rewritten on every call so a reused row
            // never keeps the previous user's AccountID.
            if (convertView == null) {
                v = mInflater.inflate(resource, parent, false);
            } else {
                v = convertView;
            }
			Integer accountId = (Integer)((Map<String,Object>)getItem(position)).get("AccountID");
            v.setTag(R.id.accountId, accountId); 
            ImageView iv = (ImageView)v.findViewById(R.id.head);
            // The head view is tagged with nophoto under defaultImage before bindView fills the
            // row.
            iv.setTag(R.id.defaultImage, R.drawable.nophoto);
            bindView(position, v);
            return v;
        }
	}
	@Override
	protected void loadListData(Integer pageSize,Integer pageIndex) {
		String s = searchText.getText().toString();
		// Blank or whitespace-only text starts no request, which also makes paging requests for an
		// empty query do nothing.
		if(s==null || s.trim().length()==0)
		{
			return;
		}
		new PeoplesLoadTask(this).execute(s,pageSize,pageIndex);
	}
	   static class PeoplesLoadTask extends NetworkWeakAsyncTask<Object, Void, Void, SearchActivity>
		{
			public PeoplesLoadTask(SearchActivity target)
			{
				super(target);
			}

			@Override
			protected Void doTask(SearchActivity target, Object... arg) {
				User user = target.getCurUser();
		        
		        
				String s = (String)arg[0];
				// The searcher's own account id is sent when a user is cached, otherwise null.
				IResult result = target.accountService.search(s,user==null?null:user.getAccountId(), (Integer)arg[1], (Integer)arg[2]);
				// A null result shows ConnectFail; a failed one shows the server's message.
				if(result==null || !result.isSuccess())
				{
					target.toast(result==null?target.getResources().getString(R.string.ConnectFail):result.getMessage());
				}
				else
				{
					JsonListResult jlResult = (JsonListResult)result.getData();
	    		
					if(jlResult!=null )
					{
	    		
						List<JsonResult> itemResults = jlResult.getChilds();
	    				List<Map<String,Object>> itemData=new ArrayList<Map<String,Object>>();
	    				if(itemResults!=null && itemResults.size()>0)
	    				{	
	    					Map<String,Object> itemDataTmp;				
							for(JsonResult jsonResult:itemResults)
							{
								String nickName = jsonResult.getString("NickName");
								Integer FollowingCount=jsonResult.getInt("FollowingCount");
								Integer FollowerCount=jsonResult.getInt("FollowerCount");
								Integer PanoCount=jsonResult.getInt("PanoCount");
			    				String userPhoto = jsonResult.getUrl("Photo");
			    				Integer accountId=jsonResult.getInt("AccountID");
			    				
			    				itemDataTmp = new HashMap<String, Object>();
								itemDataTmp.put("NickName", nickName);
								itemDataTmp.put("FollowerCount", FollowerCount);
								itemDataTmp.put("FollowingCount", FollowingCount);
								itemDataTmp.put("PanoCount", PanoCount);
								itemDataTmp.put("AccountID", accountId);
								// Users without a photo URL get the drawable id R.drawable.head
								// instead of a URL string, so the Photo value can be either type.
								if(userPhoto!=null)
								{
									itemDataTmp.put("Photo", userPhoto);
								}
								else
								{
									itemDataTmp.put("Photo", R.drawable.head);
								}
								
								itemData.add(itemDataTmp);
			    
							}
	    					// arg[2] is the page index passed to NotifyRunner with this page's
	    					// rows. isLoadding is cleared only on this path, so an empty page, a
	    					// failed request or a null list leaves it unchanged.
	    					target.handler.post(new NotifyRunner((Integer)arg[2], itemData, target));
	    					target.isLoadding=false;
	    				}
	    				else
						{
							target.toast(target.getResources().getString(R.string.SearchNoResult));
						}
					}
				}
				return null;
			}

		}
	   
	@Override
	protected List<Map<String, Object>> initListData() {
		return new ArrayList<Map<String,Object>>();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads the tag set in createViewFromResource and opens that user's profile.
		Integer accountId=(Integer)view.getTag(R.id.accountId);
		Intent intent=new Intent(this,UserInfoActivity.class);
		intent.putExtra("AccountID", accountId);
		startActivity(intent);
	}
		@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
