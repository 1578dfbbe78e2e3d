/*
 * Hosts a ChooseCommunityFragment for picking a community and configures it after the tag UI is
 * built. The fragment gets a type=1 extra parameter, the shared URL handler, pull-refresh and
 * paging turned off, and an immediate first load. The myOrg view is shown only when the user is
 * logged in and chooseType is 0. When a screen started with request code 10010 returns RESULT_OK,
 * this activity passes RESULT_OK on to its caller and closes.
 */
package cn.selritro.aisq.main.info;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.isq.view.R;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragmentActivity;

public class ChooseCommunityActivity extends CtFragmentActivity {
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CommunityUrlEvent(this);
	private int chooseType=0;
	protected ChooseCommunityFragment fragment;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_choose_community);
		// A missing or non-numeric extra falls back to the default 0 given here.
		chooseType = DataUtils.toInt(getIntent().getStringExtra("chooseType"),0);
		if(UserApp.getInstance().isLoggedIn()&&chooseType==0){
			findViewById(R.id.myOrg).setVisibility(View.VISIBLE);
			
		}else{
			findViewById(R.id.myOrg).setVisibility(View.GONE);
			
		}
		// Writes the parsed value back as a string, so later readers of this intent get the same
		// type that was used here.
		getIntent().putExtra("chooseType", chooseType+"");
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		// Requires the layout to contain a ChooseCommunityFragment with id frg, or the cast fails.
		fragment = (ChooseCommunityFragment) findFragment(R.id.frg);
		fragment.setExtraParams("type=1");
		fragment.onUrlExecEvent = urlExecEvent;
		fragment.listView.setPullRefreshEnable(false);
		fragment.listView.setPullLoadEnable(false);
		fragment.autoLoad = true;
		fragment.loadData(false);
		// Assigned only after loadData has been called.
		fragment.chooseType=chooseType;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with any other request code or result code are ignored.
		if(requestCode==10010&&resultCode==RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
	}

	
	
}
