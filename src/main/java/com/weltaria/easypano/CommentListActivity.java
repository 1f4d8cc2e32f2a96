/*
 * Shows the comments of one panorama as a paged list built on the ListActivity base. Each page is
 * requested through loadListData, which starts a background task. The task asks the comment
 * service for that page, turns each JSON record into a map keyed by the list's column names, and
 * posts the rows to the UI thread through the shared handler. The adapter also tags each row view
 * with its comment id.
 */
package com.weltaria.easypano;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.weltaria.easypano.entity.User;
import com.weltaria.easypano.net.NetworkWeakAsyncTask;
import com.weltaria.easypano.service.ICommentService;
import com.weltaria.easypano.service.IResult;
import com.weltaria.easypano.service.JsonListResult;
import com.weltaria.easypano.service.JsonResult;
import com.weltaria.easypano.view.DynamicAdapter;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentListActivity extends ListActivity {
	@Inject
	private ICommentService commentService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	protected void init() {

		this.setContentView(R.layout.comments);

		this.initBack();

		// from and to pair by position: CreateTime fills comment_time, CommentDetail fills
		// comment_detail, and NickName fills nickname. The row maps built in doTask must use these
		// same keys.
		String[] from = new String[] { "CreateTime", "CommentDetail", "NickName" };
		int[] to = new int[] { R.id.comment_time, R.id.comment_detail, R.id.nickname };
		super.initList(R.id.comment_list, R.layout.comments_item, from, to, true, null);

		// First page: PAGE_SIZE items at page index 0.
		loadListData(PAGE_SIZE, 0);

	}

	@Override
	protected void loadListData(Integer pageSize, Integer pageIndex) {

		Bundle bundle = this.getIntent().getExtras();
		// Without extras nothing is loaded. With extras but no PanoID entry, getInt yields 0 and
		// panorama 0 is requested.
		if (bundle != null) {

			Integer pno = bundle.getInt("PanoID");

			new CommentsLoadTask(this).execute(pno, pageSize, pageIndex);
		}
	}

	static class CommentsLoadTask extends NetworkWeakAsyncTask<Object, Void, Void, CommentListActivity> {

		public CommentsLoadTask(CommentListActivity context) {
			super(context);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Void doTask(CommentListActivity target, Object... params) {

			Integer pno = (Integer) params[0];
			Integer pageSize = (Integer) params[1];
			Integer pageIndex = (Integer) params[2];
			
			User user = target.getCurUser();

			// With nobody signed in, the request goes out with a null account id instead of
			// failing.
			IResult result = target.commentService.getComments(user == null ? null : user.getAccountId(), pno, pageSize, pageIndex);

			if (result.isSuccess()) {
				JsonListResult jlr = (JsonListResult) result.getData();
				if (jlr != null) {
					List<JsonResult> jparr = jlr.getChilds();
					List<Map<String, ?>> mapList = new ArrayList<Map<String, ?>>();

					for (JsonResult jp : jparr) {

						Integer commentID = jp.getInt("CommnentID");
						Integer accountID = jp.getInt("AccountID");
						String nickName = jp.getString("NickName");
						String commentDetail = jp.getString("CommentDetail");
						String createTime = jp.getString("CreateTime");

						// Times are converted here on the worker thread, before the rows reach the
						// adapter.
						createTime = target.convertTime(createTime);
						
						Map<String, Object> data = new HashMap<String, Object>();
						data.put("CommentID", commentID);
						data.put("AccountID", accountID);
						data.put("NickName", nickName);
						data.put("CommentDetail", commentDetail);
						data.put("CreateTime", createTime);

						mapList.add(data);

					}
					
					// The rows and their page index go to the UI thread through the handler.
					// isLoadding is cleared only on this path, where the service succeeded and
					// returned data.
					target.handler.post(new NotifyRunner(pageIndex, mapList, target));
					
					target.isLoadding = false;
				}

			}

			return null;
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	protected DynamicAdapter createAdapter(Context context, List data, int resource, String[] from, int[] to) {
		return new CommentListAdapter(this, data, resource, from, to);
	}

	class CommentListAdapter extends DynamicAdapter {

		private LayoutInflater mInflater;

		public CommentListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to, list);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
			// Rows are recycled when convertView is given. The commentId tag is set on every call,
			// so a recycled view carries the id of its current item.
			View v;
			if (convertView == null) {
				v = mInflater.inflate(resource, parent, false);
			} else {
				v = convertView;
			}

			Map<String, ?> m = (Map<String, ?>) getItem(position);
			Integer commentId = (Integer) m.get("CommentID");

			v.setTag(R.id.commentId, commentId);

			bindView(position, v);
			return v;
		}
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
