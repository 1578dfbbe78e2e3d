package com.lorrazo.sq_find.culture.publish;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_find.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits a lesson's name and brief (Bundle "dataMap" of SqCulturalInfoActivity's cvId 11339 reply,
 * with "Category" and "jurisdiction"), saved back to its record: cvId 11881 for instruction
 * lessons, 11340 otherwise (ModifyAndSave of its ID).
 */
public class SqModifyCulturalActivity extends Activity {
	private Map<String, Object> dataMap;
	private EditText nameEdit, briefEdit;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_cultural_modify);
		CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
			@Override
			public boolean doExecUrl(Activity act, View view, String url) {
				if (url.startsWith("cmd://return/")) {
					finish();
					return true;
				} else if (url.startsWith("cmd://publish/")) {
					save();
					return true;
				}
				return false;
			}
		});
		nameEdit = (EditText) findViewById(R.id.et_name);
		briefEdit = (EditText) findViewById(R.id.et_brief);
		dataMap = (Map<String, Object>) getIntent().getSerializableExtra("dataMap");
		// Without dataMap the fields start empty.
		if (dataMap != null) {
			nameEdit.setText(DataUtils.toStr(dataMap.get("课程名")));
			briefEdit.setText(DataUtils.toStr(dataMap.get("BRIEF")));
		}
	}

	private void save() {
		// Only the name is required; an empty brief is posted as an empty string.
		if (nameEdit.getText().length() == 0) {
			UserApp.showShortToast("标题不可以为空");
			return;
		}
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				UserApp.getInstance().incDataUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
				UserApp.showShortToast("修改成功");
				finish();
			}

			@Override
			public void onDataError(String errMsg) {
				UserApp.showDialogMessage(SqModifyCulturalActivity.this, "错误", errMsg);
			}

			@Override
			public void onDataCanceled() {
			}

			@Override
			public void afterFetchData() {
			}
		});
		// Any Category other than exactly Instruction, including no extra at all, uses 11340.
		String cvId = "Instruction".equals(getIntent().getStringExtra("Category")) ? "11881" : "11340";
		loader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&ctAction=ModifyAndSave&isWM=1&cvId="
				+ cvId + "&itemId=" + DataUtils.toStr(dataMap == null ? null : dataMap.get("ID"));
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("main.NAME", nameEdit.getText().toString());
		m.put("main.BRIEF", briefEdit.getText().toString());
		// Only these two columns go in the post body, under main. keys.
		loader.postParams = m;
		loader.showProgress = true;
		loader.cacheExpireTm = 0;
		loader.init(this, 1);
		loader.loadData();
	}
}
