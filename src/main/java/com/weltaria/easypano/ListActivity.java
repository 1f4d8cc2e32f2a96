/*
 * Base for activities that show a paged list backed by a list of row maps. initList finds the list
 * view, optionally adds a header whose click reloads page 1 and a scroll listener that loads the
 * next page, then builds the adapter over listData. Subclasses implement loadListData, deliver
 * rows by posting a NotifyRunner, and must clear isLoadding once a page arrives so later pages can
 * load. The header's progress view is shown on reload and hidden when data lands.
 */
package com.weltaria.easypano;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.weltaria.easypano.view.DynamicAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 主页的基础列表模块，实现分页控制
 */
public abstract class ListActivity extends CommonActivity implements AdapterView.OnItemClickListener {

	/**
	 * Rows requested per page by both the header reload and scroll paging.
	 */
	public static final int PAGE_SIZE = 15;

	protected ListView list;

	protected List<Map<String, Object>> listData;

	/**
	 * One-based page last requested; scroll paging increments it and the header resets it to 1.
	 */
	protected int page = 1;

	protected ListView getList() {
		return list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	final Runnable updateListRunner = new Runnable() {
		@Override
		public void run() {
			// addHeaderView wraps the adapter in a HeaderViewListAdapter, so the DynamicAdapter is
			// unwrapped before notifying.
			synchronized (list.getAdapter()) {
				if (list.getAdapter() instanceof HeaderViewListAdapter) {
					HeaderViewListAdapter hd = (HeaderViewListAdapter) list.getAdapter();
					((DynamicAdapter) hd.getWrappedAdapter()).notifyDataSetChanged();
				} else {
					((DynamicAdapter) list.getAdapter()).notifyDataSetChanged();
				}
				if (processBar != null) {
					processBar.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Clears rows and refreshes later through the handler; clear() below refreshes at once on the
	 * calling thread.
	 */
	public void clearWithHandler() {
		listData.clear();
		handler.post(updateListRunner);
	}

	public void clear() {
		listData.clear();
		updateListRunner.run();
	}

	/**
	 * 加载列表数据，懒加载的控制。
	 * 
	 * @param pageSize
	 *            分页的大小
	 * @param pageIndex
	 *            分页的页数
	 */
	protected abstract void loadListData(Integer pageSize, Integer pageIndex);

	protected View processBar = null;

	/**
	 * Set by the scroll listener before a page load; subclasses reset it when the page arrives.
	 */
	protected boolean isLoadding = false;

	/**
	 * Set once the list has been scrolled to its last row; checked when scrolling stops.
	 */
	protected boolean needRefresh = false;

	protected void initList(int listId, int itemId, String[] from, int[] to) {
		initList(listId, itemId, from, to, true);
	}

	/**
	 * Uses the listview_head layout as the header.
	 */
	protected void initList(int listId, int itemId, String[] from, int[] to, boolean autoLoadding) {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.listview_head, list, false);
		initList(listId, itemId, from, to, autoLoadding, view);
	}

	protected void initList(int listId, int itemId, String[] from, int[] to, boolean autoLoadding, int head) {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(head, list, false);
		initList(listId, itemId, from, to, autoLoadding, view);
	}

	/**
	 * 初始化列表
	 * 
	 * @param listId
	 *            列表ID
	 * @param itemId
	 *            item的布局id
	 * @param from
	 *            bindData中的字段名称
	 * @param to
	 *            from的字段到item布局视图id
	 * 
	 */
	protected void initList(int listId, int itemId, String[] from, int[] to, boolean autoLoadding, View headView) {
		this.list = (ListView) findViewById(listId);
		// Without autoLoadding there is no header and no scroll paging; the list shows only what
		// is loaded explicitly.
		if (autoLoadding) {
			if (headView != null) {
				processBar = headView.findViewById(R.id.progress);
				list.addHeaderView(headView);
				headView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reloading from page 1 makes NotifyRunner replace the current rows.
						page = 1;
						if (processBar != null) {
							processBar.setVisibility(View.VISIBLE);
						}
						loadListData(PAGE_SIZE, page);
					}
				});
			}
			list.setOnScrollListener(new ListScrollListener());
		}
		// listData must exist before the adapter is built, since the adapter and NotifyRunner
		// share this list.
		this.listData = initListData();
		DynamicAdapter adapter = createAdapter(this, listData, itemId, from, to);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	protected DynamicAdapter createAdapter(Context ctx, List data, int itemId, String[] froms, int[] tos) {
		return new DynamicAdapter(this, data, itemId, froms, tos, list);
	}

	protected List<Map<String, Object>> initListData() {
		return new ArrayList<Map<String, Object>>();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.e("onItemClick", this.toString() + " " + position);
	}

	class ListScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (needRefresh) {
				// Loads only once scrolling has stopped and no load is running: page goes from 1
				// to 2, for example, and is requested.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !isLoadding) {
					page++;
					isLoadding = true;
					loadListData(PAGE_SIZE, page);
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// True when the last row is visible and the list is not at its top, e.g. rows 10 to 14
			// visible of 15 total; a short list shown from row 0 never qualifies.
			if (firstVisibleItem + visibleItemCount >= totalItemCount && firstVisibleItem != 0) {
				needRefresh = true;
			}
		}
	}

	public static class NotifyRunner implements Runnable {

		private Integer pageIndex;

		private List data;

		/**
		 * Weak reference so a posted runner does not keep a finished activity alive; if it has
		 * been collected, the rows are dropped.
		 */
		private WeakReference<? extends ListActivity> la;

		public NotifyRunner(Integer pageIndex, List data, ListActivity la) {
			this.pageIndex = pageIndex;
			this.data = data;
			this.la = new WeakReference<>(la);
		}

		@Override
		public void run() {
			ListActivity la = this.la.get();
			if (la == null) {
				return;
			}
			// Page 0 or 1 replaces the rows; any later page appends, e.g. page 2 adds its 15 rows
			// after the first 15.
			if (pageIndex == 1 || pageIndex == 0) {
				la.listData.clear();
			}
			la.listData.addAll(data);
			if (la.list.getAdapter() instanceof HeaderViewListAdapter) {
				HeaderViewListAdapter hd = (HeaderViewListAdapter) la.list.getAdapter();
				((DynamicAdapter) hd.getWrappedAdapter()).notifyDataSetChanged();
			} else {
				((DynamicAdapter) la.list.getAdapter()).notifyDataSetChanged();
			}
			if (la.processBar != null) {
				la.processBar.setVisibility(View.GONE);
			}
		}

	}

}
