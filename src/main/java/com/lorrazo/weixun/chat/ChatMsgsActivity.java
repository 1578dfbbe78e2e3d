/*
 * Shows one chat's messages and sends new ones. onCreate ties msgs to the list through a
 * SimpleAdapter and calls load. load replaces the contents of msgs with the rows the server
 * returns and scrolls to the end. send posts the typed text; on success it clears the box and
 * calls load again, so a sent message appears only once the server returns it. Both requests go
 * through newLoader, which runs the given step only when resultCode is "0" and otherwise shows an
 * error dialog.
 */
package com.lorrazo.weixun.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.weixun.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A chat's messages (route showChatMsgs: chatId, title, groupId), read from
 * ctweixun.nx?action=chatMsgs; a text is sent with ctweixun.nx?action=sendChatMsg and the list is
 * read again, so it shows.
 */
public class ChatMsgsActivity extends CtFragmentActivity {
	private String chatId;
	/**
	 * The adapter holds this same list object, so it is refilled in place with clear and addAll
	 * and is not reassigned.
	 */
	private final List<Map<String, Object>> msgs = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;
	private ListView msgList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_chatmsgs);
		chatId = getIntent().getStringExtra("chatId");
		if (getIntent().getStringExtra("title") != null)
			CtActEnvHelper.setViewValue(this, "middle_title", getIntent().getStringExtra("title"));
		msgList = (ListView) findViewById(R.id.lv_msgs);
		adapter = new SimpleAdapter(this, msgs, R.layout.chat_msg_item, new String[]{"发送人", "内容"},
				new int[]{R.id.tv_name, R.id.tv_content});
		// The adapter is attached before load runs, because load's callback notifies it.
		msgList.setAdapter(adapter);
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		load();
	}

	private void load() {
		CtUrlDataLoader loader = newLoader(new Loaded() {
			@Override
			public void run(CtDataLoader data) {
				msgs.clear();
				msgs.addAll(DataUtils.getMapList(data.dataMap, null, "itemList", "colNameList"));
				adapter.notifyDataSetChanged();
				// Scrolls to the newest row: with 20 messages this selects index 19.
				msgList.setSelection(msgs.size() - 1);
			}
		});
		// chatId from the intent is appended to the URL as it is.
		loader.custDataUrl = UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=chatMsgs&chatId=" + chatId;
		loader.init(this, 1);
		loader.loadData();
	}

	private void send() {
		final EditText input = (EditText) findViewById(R.id.et_msg);
		String text = input.getText().toString().trim();
		// The text is trimmed first, so a box holding only spaces counts as empty and no request
		// is sent.
		if (text.length() == 0) {
			UserApp.showShortToast(this, "内容不可以为空");
			return;
		}
		CtUrlDataLoader loader = newLoader(new Loaded() {
			@Override
			public void run(CtDataLoader data) {
				input.setText("");
				load();
			}
		});
		loader.custDataUrl = UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=sendChatMsg";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("chatId", chatId);
		params.put("content", text);
		loader.postParams = params;
		loader.init(this, 1);
		loader.loadData();
	}

	private interface Loaded {
		void run(CtDataLoader data);
	}

	/**
	 * Returns a loader with its events already set; the caller still sets the URL and any post
	 * data, then calls init and loadData.
	 */
	private CtUrlDataLoader newLoader(final Loaded onLoaded) {
		final CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.cacheExpireTm = 0;
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader data) {
				if ("0".equals(data.resultCode)) onLoaded.run(data);
				else UserApp.showDialogMessage(ChatMsgsActivity.this, "错误", DataUtils.toStr(data.dataMap.get("errorMsg")));
			}

			@Override
			public void onDataError(String msg) {
				UserApp.showDialogMessage(ChatMsgsActivity.this, "错误", msg);
			}

			@Override
			public void onDataCanceled() {
			}

			@Override
			public void afterFetchData() {
			}
		});
		return loader;
	}
}
