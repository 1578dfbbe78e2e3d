/*
 * Screen for editing one text field of an organization, chosen by the editType extra. onCreate
 * reads editType, orgId and an optional content extra from the Intent, shows editType as the title
 * and content in the editor, and closes itself if either of the first two is missing. saveContent
 * is static and reads orgId, editType and contentEdit from the activity it is given, so it needs
 * an activity whose onCreate has already filled them.
 */
package com.lorrazo.sq_message.contacts.group;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_message.AppResIds;

public class OrgEditActivity extends Activity {

	/**
	 * Both are set only in onCreate from Intent extras, and saveContent reads them from there.
	 */
	String editType;
	String orgId;
    private TextView typeLabel;
    private TextView submitView;
    EditText contentEdit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResIds.layout.org_edit);
        CtActEnvHelper.createCtTagUI(this, null, null);
        contentEdit = (EditText)findViewById(AppResIds.id.content_edit);
        typeLabel = (TextView)findViewById(AppResIds.id.titleView);
        submitView = (TextView)findViewById(AppResIds.id.submit_view);
        submitView.setOnClickListener(new SubmitClickListener(this));
        
        editType = getIntent().getStringExtra("editType");
        orgId = getIntent().getStringExtra("orgId");
        // If either extra is missing, the screen closes before the title or the editor is filled,
        // so editType is not left null on a screen that stays open.
        if(orgId==null||editType==null){
        	UserApp.showShortToast("edit error");
        	finish();
        	return;
        }
        typeLabel.setText(editType);
        String content = getIntent().getStringExtra("content");
        if(content!=null){
        	contentEdit.setText(content);
        }
        
	}

	// 提交编辑后的简介或公告
	static void saveContent(OrgEditActivity theCtx) {
		String url = UserApp.getServerUrl()+"ct/utf8cv.nx?dataType=json&itemId="+theCtx.orgId;
		// editType chooses the parameter name: "编辑简介" appends addparam_BRIEF and "编辑公告" appends
		// addparam_NOTICE. These strings must match exactly the ones OrgInfoActivity puts in the
		// Intent.
		if(theCtx.editType.equals("编辑简介")){
			url = url+"&cvId=10727&addparam_BRIEF=";
		}else if(theCtx.editType.equals("编辑公告")){
			url = url+"&cvId=10728&addparam_NOTICE=";
		}
		// The editor text is URL-encoded and appended last, so it becomes the value of the
		// addparam opened by the branch above.
		url = url+NetUtil.urlEncode(theCtx.contentEdit.getText().toString());
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.theCtx = theCtx;
		loader.custDataUrl = url;
		loader.setCtDataEvt(new EditSaveEvent(theCtx));
		loader.cacheExpireTm = 0;
		loader.showProgress = true;
		loader.loadData();
	}

}
