/*
 * Repair-report form on top of SqCommonSeekActivity. It supplies the layout, the title, the
 * community hint and a submit URL that carries the property id from the "wuyeid" extra and the
 * chosen category id. It handles two command URLs itself, the mailbox shortcut and the category
 * picker, and passes others to the superclass. The picker fetches categories, shows them in a
 * bottom menu and stores the chosen ID in sxTypeId, which getCustomDataUrl reads each time it
 * builds the URL.
 */
package com.lorrazo.sq_life.property;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.activity.BottomMenuDialog;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_life.common.SqCommonSeekActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqGjApplyPropertyActivity extends SqCommonSeekActivity {
	private ImageView mailboxView;
	/**
	 * Read from the intent; a missing extra is null and string concatenation writes it into the
	 * URL as the text "null".
	 */
	private String wuyeId;
	/**
	 * Stays null until a category is picked. The submit URL then carries an empty category id.
	 */
	private String sxTypeId;

	@Override
	public int getLayoutId() {
		return R.layout.act_sq_property;
	}

	/**
	 * The mailbox icon is shown here, and communityText is null-checked before its hint is set.
	 */
	@Override
	public void initExtra() {
		wuyeId = getIntent().getStringExtra("wuyeid");
		CtActEnvHelper.setViewValue(this, "middle_title", "报事报修");
		mailboxView = (ImageView) findViewById(R.id.mailbox);
		mailboxView.setVisibility(View.VISIBLE);
		communityDialogTitle = "请选择所在小区";
		if (communityText != null) {
			communityText.setHint(communityDialogTitle);
			communityText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public String getCustomDataUrl() {
		// For example, wuyeId "5" with no category picked gives
		// "...addparam_wuyeId=5&addparam_SXTypeId=".
		return UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=13282&addparam_wuyeId=" + wuyeId
				+"&addparam_SXTypeId="+(sxTypeId == null ? "" : sxTypeId);
	}

	@Override
	protected boolean handleCmdUrl(View view, String url) {
		if (url.startsWith("cmd://mailbox/")) {
			UserApp.gotoUrlFromContext(this, "act://mailbox/?mailboxType=2");
			return true;
		}else if(url.startsWith("cmd://choosebxsx/")){
			showPhotoPicker();
			return true;
		}
		return super.handleCmdUrl(view, url);
	}

	/**
	 * Loads the category list from cvtId 17924 with a progress indicator and cacheExpireTm set to
	 * 0, then offers the rows in a bottom menu keyed by "NAME".
	 */
	private void showPhotoPicker() {
		CtUrlDataLoader urlDataLoader = new CtUrlDataLoader();
		urlDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void afterFetchData() {
			}

			@Override
			public void onDataLoaded(CtDataLoader dataLoader) {
				// Returns silently without a dialog when the response lacks colNameList or has no
				// rows.
				if(!dataLoader.dataMap.containsKey("colNameList"))return;
				List<Map<String, Object>> items=DataUtils.getMapList(dataLoader.dataMap, null, "itemList","colNameList");
				if (items == null || items.size()<=0)return;
				// The listener indexes this final copy by the tapped position.
				final List<Map<String, Object>> itemArray=new ArrayList<Map<String, Object>>();
				itemArray.addAll(items);
				BottomMenuDialog dlg=new BottomMenuDialog(SqGjApplyPropertyActivity.this,itemArray,"NAME");
				dlg.setOnItemSelectedListener(new BottomMenuDialog.OnItemSelectedListener() {
					@Override
					public void onItemSelected(int pos) {
						// The "" + concatenation turns the values into strings, so a row without
						// an ID stores the text "null".
						sxTypeId=""+itemArray.get(pos).get("ID");
					    TextView sortView=(TextView)findViewById(R.id.tv_sort);
					    sortView.setText(""+itemArray.get(pos).get("NAME"));
					}
				});
				UserApp.showDialog(dlg);
			}

			@Override
			public void onDataError(String errMsg) {
				UserApp.showDialogMessage(SqGjApplyPropertyActivity.this, "错误", errMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showShortToast("获取数据操作中止");
			}
		});
		urlDataLoader.showProgress = true;
		urlDataLoader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/cvt.nx?cvtId=17924&isWM=1";
		urlDataLoader.cacheExpireTm = 0;
		urlDataLoader.init(this, 1);
		urlDataLoader.loadData();
	}


}
