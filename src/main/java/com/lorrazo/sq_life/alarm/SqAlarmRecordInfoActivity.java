package com.lorrazo.sq_life.alarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_life.R;

import java.util.Map;

/**
 * One alarm record (extra itemId): where and when, its state and the handler's answer. A handled
 * record that is not rated yet can be rated (SqAlarmCommentActivity with tbId and objectId);
 * a rating reloads the record.
 */
public class SqAlarmRecordInfoActivity extends Activity {
	/**
	 * Set from the intent in onCreate before the first load; used both in the data URL and as the
	 * objectId extra for rating.
	 */
	private String itemId;

	/**
	 * The same listener is passed to both createCtTagUI calls, the empty bind and the data bind.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity activity, View view, String url) {
			if (url.startsWith("cmd://comment/")) {
				startActivityForResult(new Intent(SqAlarmRecordInfoActivity.this, SqAlarmCommentActivity.class)
						.putExtra("tbId", "1").putExtra("objectId", itemId), 1);
				return true;
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_alarm_info);
		// Binds once with no data so the title and commands are in place while the record loads.
		CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
		CtActEnvHelper.setViewValue(this, "middle_title", "报警详情");
		itemId = getIntent().getStringExtra("itemId");
		load();
	}

	private void load() {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			public void onDataLoaded(CtDataLoader ldr) {
				Map<String, Object> info = ldr.dataMap;
				if (info == null) return;
				// Only state "1" counts as handled; any other value, including a missing one,
				// shows 处理中.
				boolean handled = "1".equals(DataUtils.toStr(info.get("state")));
				info.put("state_text", handled ? "已处理" : "处理中");
				CtActEnvHelper.createCtTagUI(SqAlarmRecordInfoActivity.this, info, urlExecListener);
				// Reads the nested 评价列表 list; a single entry is enough to treat the record as
				// already rated.
				boolean rated = DataUtils.getMapList(info, null, "评价列表", "评价列表").size() > 0;
				// Both conditions must hold: an unhandled record or a rated one hides the button.
				findViewById(R.id.btn_comment).setVisibility(handled && !rated ? View.VISIBLE : View.GONE);
			}

			public void onDataError(String err) {
				UserApp.showDialogMessage(SqAlarmRecordInfoActivity.this, "错误", err);
			}

			public void onDataCanceled() {
				UserApp.showShortToast("获取数据操作中止");
			}

			public void afterFetchData() {
			}
		});
		loader.showProgress = true;
		loader.custDataUrl = UserApp.getServerUrl() + "emergencyInfo.nx?itemId=" + itemId;
		loader.cacheExpireTm = 0;
		loader.init(this, 1);
		loader.loadData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the rating screen; only a confirmed rating reloads, and a plain back
		// does nothing.
		if (requestCode == 1 && resultCode == RESULT_OK) load();
	}
}
