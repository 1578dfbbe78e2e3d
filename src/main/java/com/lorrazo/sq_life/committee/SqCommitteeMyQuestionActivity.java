package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.common.ui.XListView;
import com.lorrazo.sq_common.util.DateFormatter;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_life.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqCommitteeMyQuestionActivity extends Activity {
	private XListView questionList;
	private QuestionAdapter adapter;
	
	private String committeeId;
	/**
	 * Empty at start, while every built key begins with "UID=", so the first onResume always
	 * loads.
	 */
	private String lastKey = "";

	private List<Map<String, Object>> questions = new ArrayList<Map<String, Object>>();

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		public boolean doExecUrl(Activity activity, View v, String url) {
			return handleExecUrl(v, url);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_committee_question);
		CtActEnvHelper.createCtTagUI(this, null,urlExecEvent);
		
		committeeId = getIntent().getStringExtra("committeeid");
		
		initListView();
	}
	
	protected void showQuestions(Map<String, Object> dataMap) {
		// Refilled in place so the adapter made on the first load keeps reading the same list; a
		// missing or non-list itemList yields the empty state with its hint.
		questions.clear();
		if (dataMap.get("itemList") != null
				&& dataMap.get("itemList") instanceof List) {
			questions.addAll(DataUtils.toMapList(dataMap.get("itemList")));
		}
		if (questions.size() == 0) {
			questionList.setPullLoadEnable(true);
			questionList.setNoMoreData(true);
			questionList.setNoMoreDataHint("暂无问题信息");
		} else {
			questionList.setPullLoadEnable(false);
			questionList.setNoMoreData(false);
			questionList.setNoMoreDataHint("暂无问题信息");
		}
		
		if (adapter == null) {
			adapter = new QuestionAdapter(this, questions);
			questionList.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private void initListView(){
		questionList = (XListView) findViewById(R.id.lv_question);
		questionList.setPullLoadEnable(false);
		questionList.setPullRefreshEnable(false);
		
		questionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// QuestionAdapter gives each row its position as id, so id indexes questions; ids
				// outside the list are ignored.
				if (id < 0 || id >= questions.size()){
					return;
				}
				// The detail URL uses the fully qualified class name as the act target and the
				// row's "id" value as questionid.
				UserApp.gotoUrlFromContext(SqCommitteeMyQuestionActivity.this,
						"act://"+SqQuestionDetailActivity.class.getName()+"/?questionid="+ questions.get((int) id).get("id"));
			}
			
		});
	}
	
	public boolean handleExecUrl(View v, String url) {
		// Only the send_question command is consumed and returns true; it carries this screen's
		// committeeId to the send screen.
		if (url.startsWith("cmd://send_question/")) {
			UserApp.gotoUrlFromContext(this,
					"act://send_question/?checkLogin=4&committeeid="
							+ committeeId);
			return true;
		}

		return false;
	}

	private void loadQuestions() {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			public void onDataLoaded(CtDataLoader ldr) {
				showQuestions(ldr.dataMap);
			}

			public void onDataError(String err) {
				UserApp.showDialogMessage(SqCommitteeMyQuestionActivity.this, "错误", err);
			}

			public void onDataCanceled() {
				UserApp.showShortToast("获取数据操作中止");
			}

			public void afterFetchData() {
			}
		});

		loader.showProgress = true;
		// The request is filtered by both the user id and committeeId, so the list is per user and
		// per committee.
		loader.custDataUrl = UserApp.getCurrentBaseUrl() + "sqgj_committee.nx?api_act=question/lists&userId=" + UserApp.getInstance().getUserId()
				+"&committeeid="+committeeId;
		loader.cacheExpireTm = 0;
		loader.init(this, 1);
		loader.loadData();
	}
	@Override
	protected void onPause() {
		super.onPause();
		PageTrackHelper.onPagePause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PageTrackHelper.onPageResume(this);
		// Loads on first show and again after a question was sent (QUESTIONLIST_ counter).
		String key = "UID=" + UserApp.getInstance().getUserIdKey() + "&DTID="
				+ UserApp.getInstance().getDataUpdateCounter("QUESTIONLIST_" + UserApp.getInstance().getUserId());
		// The key joins the user id key and the counter, so a changed counter or a different
		// signed-in user both trigger a reload. For example, a counter going from 3 to 4 turns
		// DTID=3 into DTID=4.
		if (!key.equals(lastKey)) {
			lastKey = key;
			loadQuestions();
		}
	}
	
	class QuestionAdapter extends BaseAdapter {
		private List<Map<String, Object>> items = null;
		private Context context;

		public QuestionAdapter(final Context context,final List<Map<String, Object>> items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows; getView itself assumes a non-null list.
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return items != null ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Position doubles as the item id, which the click handler in initListView relies on.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;

			// New rows inflate act_sq_questionlist_item through a ViewHolder; recycled rows read
			// their holder back from the view tag.
			if (convertView == null) {
				holder = new ViewHolder(context, R.layout.act_sq_questionlist_item);
				view = holder.getRootView();
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			TextView title = (TextView) holder.findView(R.id.title);
			TextView postName = (TextView) holder.findView(R.id.post_name);
			TextView time = (TextView) holder.findView(R.id.time);
			
			Map<String, Object> item = items.get(position);

			title.setText(DataUtils.toStr(item.get("title")));
			postName.setText(DataUtils.toStr(item.get("post_name")));
			// create_time is in seconds; the formatter expects milliseconds
			time.setText(DateFormatter.formatMillisToMinute(String.valueOf(DataUtils.toLong(item.get("create_time"))*1000L)));
			
			return view;
		}
	}
}
