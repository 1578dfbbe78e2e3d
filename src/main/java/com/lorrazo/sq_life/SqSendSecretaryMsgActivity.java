/*
 * Sends a help message to a community committee. onCreate loads the committees of the current
 * community through a CommitteeDataEvent. handleCommand serves the page's command URLs: submit
 * checks the four input fields and posts them, and select_community lists committee names in a
 * dialog handled by a CommitteeSelectListener. The committees list and the committeeId field are
 * shared between these steps, and the submit sends whatever committeeId holds at that moment.
 */
package com.lorrazo.sq_life;

import android.app.Activity;
import android.os.Bundle;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.util.OrgStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqSendSecretaryMsgActivity extends Activity {

	/**
	 * Each map's committeename value is used as a dialog label, in list order.
	 */
	List<Map<String,Object>> committees = new ArrayList<Map<String, Object>>();
	/**
	 * Put into the post as committee_id; this class only reads it, so it stays null until other
	 * code sets it.
	 */
	String committeeId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_secretary_msg);
		CtActEnvHelper.createCtTagUI(this,null,urlExecEvent);
		
		CtUrlDataLoader cdl = new CtUrlDataLoader();
		cdl.setCtDataEvt(new CommitteeDataEvent(this));
		cdl.showProgress = true;
		cdl.custDataUrl = UserApp.getBaseUrl()
				+ "wisq_apidata.nx?api_act=region/committee&community_id="+ OrgStore.getCurSqId();
		cdl.init(this,1);
		cdl.loadData();
	}

    /**
     * Returns true when the URL was consumed, including when validation stops it, and false for
     * any URL with neither prefix.
     */
    public final boolean handleCommand(final String url) {
    	boolean handled = false;
    	if (url.startsWith("cmd://submit/")) {
    		//输入提交数据的内容
    		String csName = CtActEnvHelper.getCtViewValue(this,"et_name");
    		// Fields are checked in order: name, contact, title, content. The first blank one
    		// shows its toast and stops the check. Whitespace-only text counts as blank because of
    		// trim(), so a name of "  " trims to length 0 and is rejected.
    		if(csName.trim().length()==0)
    		{
    			UserApp.showShortToast("请填写您的名字");
    			handled = true;
    		}else {
    			String csPhone = CtActEnvHelper.getCtViewValue(this,"et_contact");
    			if(csPhone.trim().length()==0)
    			{
    				UserApp.showShortToast("请正确填写您的联系方式");
    				handled = true;
    			}else {
    				String csTitle = CtActEnvHelper.getCtViewValue(this,"et_msg_title");
    				if(csTitle.trim().length()==0)
    				{
    					UserApp.showShortToast("请填写求助主题");
    					handled = true;
    				}else {
    					String csContent = CtActEnvHelper.getCtViewValue(this,"et_msg_content");
    					if(csContent.trim().length()==0)
    					{
    						UserApp.showShortToast("请填写求助详细内容后发送");
    						handled = true;
    					}else {
    						//执行数据提交
    						CtUrlDataLoader cdl = new CtUrlDataLoader();
    						cdl.setCtDataEvt(new SecretaryMsgSendDataEvent(this));
    						cdl.showProgress = true;
    						cdl.custDataUrl = UserApp.getBaseUrl()
    								+ "wisq_apidata.nx?api_act=mail/send";
    						Map<String,Object> params = new HashMap<String, Object>();
    						// The fields are read again untrimmed, so the server receives the text
    						// as typed, surrounding spaces included.
    						csName = CtActEnvHelper.getCtViewValue(this,"et_name");
    						csPhone = CtActEnvHelper.getCtViewValue(this,"et_contact");
        					csTitle = CtActEnvHelper.getCtViewValue(this,"et_msg_title");
        					csContent = CtActEnvHelper.getCtViewValue(this,"et_msg_content");
        					
    						params.put("userId", UserApp.getInstance().getUserId());
    						params.put("committee_id", committeeId);
    						params.put("post_title", csTitle);
    						params.put("post_text", csContent);
    						params.put("post_phone", csPhone);
    						params.put("post_name", csName);
    						cdl.postParams = params;
    						cdl.init(this,1);
    						// The post is sent with refreshData, while the committee list in
    						// onCreate uses loadData.
    						cdl.refreshData();
    						handled = true;
    					}
    				}
    			}
			}
    	}else if (url.startsWith("cmd://select_community/")) {
    		//切换到其它社区居委会
    		String[] items = new String[committees.size()];
    		for(int i = 0;i < committees.size();i++)
    			items[i] = "" + committees.get(i).get("committeename");
    		// The labels keep the order of committees, so a dialog index lines up with the same
    		// index in that list.
    		UserApp.createAlertBuilder(this).setItems(items, new CommitteeSelectListener(this, items)).create().show();
    		handled = true;
    	}
    	return handled;
    }
    
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new SecretaryMsgUrlExecEvent(this);

	@Override
	protected void onResume() {
		UserApp.getInstance().onActResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		UserApp.getInstance().onActPause(this);
		super.onPause();
	}
}
