package com.lorrazo.sq_common.draft;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.LocalDbHelper;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.util.ImageLoaderHelper;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqDraftsActivity extends Activity {
	private ListView listView;
	private List<Map<String, Object>> items;
	private DraftAdapter adapter;
	private String draftTableName; // 草稿箱所属表
	private LocalDbHelper draftStore;
	/**
	 * Stays 0 when the intent has no eventType extra; it is only used for the sq_event1 table,
	 * both to filter rows and, when it is 2, to route to the group-coupon editor.
	 */
	private int eventType; // 活动类型
	/**
	 * Stays 0 without a productType extra, and only filters the sq_goods table.
	 */
	private int productType; // 产品分类

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.act_publish_drafts);
		TextView tvMidTitle = (TextView) this.findViewById(R.id.middle_title);
		tvMidTitle.setText("草稿箱");

		// 获取表名
		draftTableName = this.getIntent().getStringExtra("draftTableName");
		if (this.getIntent().hasExtra("eventType"))
			eventType = this.getIntent().getIntExtra("eventType", 0);
		if (this.getIntent().hasExtra("productType"))
			productType = this.getIntent().getIntExtra("productType", 0);


		draftStore = new LocalDbHelper(SqDraftsActivity.this);
		listView = (ListView) findViewById(R.id.lv_drafts);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (items != null &&
						position < items.size()) {
					Map<String, Object> item = items.get(position);
					// Each table name maps to its own editor route, and every route passes keyId
					// as draftKey. The shared editors (cultural, multi, goods, daren) also get
					// draftTable so they know which table to load from. An unmatched name opens
					// nothing.
					if (draftTableName.equals("sq_event1")) {
						//活动
                        if(eventType == 2){
                            UserApp.gotoUrlWithContext(SqDraftsActivity.this, "act://sq_publish_groupcoupon/?draftKey=" +
                                    DataUtils.toStr(item.get("keyId")));
                        }else{
                            UserApp.gotoUrlWithContext(SqDraftsActivity.this, "act://sq_publish_events/?draftKey=" +
                                    DataUtils.toStr(item.get("keyId")));
                        }
					} else if (draftTableName.equals("sq_service")) {
						//便民
						UserApp.gotoUrlWithContext(SqDraftsActivity.this, "act://public_service/?draftKey=" +
								DataUtils.toStr(item.get("keyId")));
					} else if (draftTableName.equals("sq_cultural")
							|| draftTableName.equals("sq_instruction")) {
						//文化
						UserApp.gotoUrlWithContext(SqDraftsActivity.this, "act://public_cultural/?draftKey=" +
								DataUtils.toStr(item.get("keyId")) + "&draftTable="+ draftTableName);
					} else if (draftTableName.equals("sq_alarm")
							|| draftTableName.equals("sq_assist")
							|| draftTableName.equals("sq_fire")) {
						//警讯求助火灾
						UserApp.gotoUrlWithContext(SqDraftsActivity.this, "act://public_multi/?draftKey=" +
								DataUtils.toStr(item.get("keyId")) + "&draftTable="+ draftTableName);
					} else if (draftTableName.equals("sq_course")) {
						//培训
						UserApp.gotoUrlWithContext(SqDraftsActivity.this, "act://public_course/?draftKey=" +
								DataUtils.toStr(item.get("keyId")));
					} else if (draftTableName.equals("sq_business")) {
						//商家
						UserApp.gotoUrlWithContext(SqDraftsActivity.this, "act://sq_publish_business/?draftKey=" +
								DataUtils.toStr(item.get("keyId")));
					} else if (draftTableName.equals("sq_goods")) {
						//商品
						UserApp.gotoUrlWithContext(SqDraftsActivity.this, "act://sq_publish_goods/?draftKey=" +
								DataUtils.toStr(item.get("keyId")) + "&draftTable="+ draftTableName);
					} else if (draftTableName.equals("FireDraft")
							|| draftTableName.equals("AlarmDraft")
							|| draftTableName.equals("AssistDraft")) {
						//警讯求助火灾发布
						UserApp.gotoUrlWithContext(SqDraftsActivity.this, "act://public_multi/?draftKey=" +
								DataUtils.toStr(item.get("keyId")) + "&draftTable="+ draftTableName);
					} else if (draftTableName.equals("DarenDraft")) {
						//达人爆料
						UserApp.gotoUrlWithContext(SqDraftsActivity.this, "act://publsh_daren_article/?draftKey=" +
								DataUtils.toStr(item.get("keyId")) + "&draftTable="+draftTableName);
					}
					// Runs after every branch, matched or not, so this screen closes whether or
					// not an editor was launched.
					SqDraftsActivity.this.finish();
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				if (items != null &&
						position < items.size()) {
					UserApp.createAlertBuilder(SqDraftsActivity.this).setTitle("提示").setMessage("请问是否删除该草稿")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// position is read when the user confirms, so it relies on
									// items not having changed since the long press.
									final String keyId = DataUtils.toStr(items.get(position).get("keyId"));

									Map<String, Object> map = new HashMap<String, Object>();
									map.put("keyId", keyId);
									// The stored row is deleted by keyId first, then the same
									// entry is removed from items; because the adapter holds this
									// list, notifyDataSetChanged redraws the list without it.
									draftStore.deleteRecords(draftTableName, map);
									items.remove(position);
									adapter.notifyDataSetChanged();
								}
							}).setNegativeButton("取消", null).show();
				}
				// Returning true consumes the long press, so the ordinary item click does not also
				// open the draft.
				return true;
			}
		});
		loadDrafts();
		CtActEnvHelper.createCtTagUI(this, null, null);
	}

	/**
	 * 初始化草稿数据
	 */
	private void loadDrafts() {
		HashMap prm = new HashMap();
		// Newest drafts come first.
		prm.put("OrderBy", "updateTime desc");
		// Only events and goods are filtered by type; for example, eventType 2 gives the clause
		// eventType='2'. Other tables return every row.
		if (draftTableName.equals("sq_event1")) {
			prm.put("WhereClause", "eventType='" + String.valueOf(eventType) + "'");
		} else if (draftTableName.equals("sq_goods")) {
			prm.put("WhereClause", "productType='" + String.valueOf(productType) + "'");
		}

		items = draftStore.queryRecords(draftTableName, prm);
		// With no rows, no adapter is set, so the list stays empty and adapter remains null.
		if (items != null && items.size() > 0) {
			adapter = new DraftAdapter(this,items);
			listView.setAdapter(adapter);
		}
	}

	/**
	 * 草稿适配器
	 */
	private class DraftAdapter extends BaseAdapter {

		/**
		 * Same list instance as the activity's items, so removals made there are seen here.
		 */
		private List<Map<String, Object>> drafts = null;
		private Context context;

		public DraftAdapter(Context context,List<Map<String, Object>> drafts){
			this.context = context;
			this.drafts = drafts;
		}

		@Override
		public int getCount() {
			return drafts != null ? drafts.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return drafts != null ? drafts.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view;
			// New rows inflate act_publish_drafts_item through ViewHolder; recycled rows get their
			// holder back from the view's tag.
			if (convertView == null) {
				holder = new ViewHolder(context, R.layout.act_publish_drafts_item);
				view = holder.getRootView();
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			TextView tvTitle, tvTime;
			ImageView ivItemLogo;
			tvTitle = (TextView) holder.findView(R.id.tv_title);
			tvTime = (TextView) holder.findView(R.id.tv_date);
			ivItemLogo = (ImageView) holder.findView(R.id.iv_cover);
			Map<String, Object> data = drafts.get(position);
			tvTitle.setText(DataUtils.toStr(data.get("title")));
			tvTime.setText(DataUtils.toStr(data.get("updateTime")));
			String cover = DataUtils.toStr(data.get("cover"));
			// An empty cover falls back to the otherbg drawable, which also replaces any image
			// left on a recycled row.
			if (!cover.equals(""))
				ImageLoaderHelper.getInstance().displayImage(context, cover, ivItemLogo);
			else {
				ivItemLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.otherbg));
			}
			return view;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 关闭本地保存的草稿
		draftStore.close();
	}
}
