/*
 * Organization profile screen. onCreate reads orgId and checkIsMember from the Intent, binds the
 * views of the org_info layout and attaches click listeners. onResume runs loadOrgInfo on the
 * first resume, plus a membership query when checkIsMember is set, and later reloads only when the
 * REFRESH_ORG_INFO stamp has changed. Each response goes to the event object handed to its
 * CtUrlDataLoader. handleEditCmd and shareOrg both dereference orgData, so it must hold a map
 * before either runs.
 */
package com.lorrazo.sq_message.contacts.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.share.datatype.ShareDefaults;
import com.lorrazo.share.datatype.ShareExtraContent;
import com.lorrazo.share.ui.ShareDialog;
import com.lorrazo.sq_common.helper.CtFragOpenHelper;
import com.lorrazo.sq_common.helper.DataRefreshHelper;
import com.lorrazo.sq_message.AppResIds;
import com.lorrazo.weixun.msgview.bbs.NoScrollGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OrgInfoActivity extends Activity {

    ImageView backIcon;
    LinearLayout actionLayout;
    TextView titleView;

    ImageView shareIcon;
    private View infoPanel;
    NoScrollGridView memberGrid;
    TextView memberCountView;
    private ImageView logoImage;
    private View headerView;

    View memberPanel;
    TextView nameView;
    TextView idView;
    TextView createTimeView;
    NoScrollGridView photoGrid;
    ImageView editIntroIcon;
    ImageView editBulletinIcon;
    private TextView introEditView;
    private TextView bulletinEditView;
    TextView memberListView;
	View orgMemberView; 
    ArrayList<Map<String,Object>> memberList = new ArrayList<Map<String,Object>>();
    ArrayList<Map<String,Object>> photoList = new ArrayList<Map<String,Object>>();
	OrgGridAdapter gridAdapter;
	OrgDataHelper orgDataHelper;
	String orgId = "";
	int memberCount = 0;
	/**
	 * Guards onResume so that the first load, and the membership check when requested, happen only
	 * on the first resume.
	 */
	boolean loaded = false;
	/**
	 * Gates both edit commands in handleEditCmd; while it is false, those commands are still
	 * reported as handled but do nothing.
	 */
	boolean isAdmin = false;
	boolean checkIsMember = false;
	String plazaActivityName = "com.lorrazo.lr_plaza.LrPlazaActivity";
	String qrcodeActivityName = "com.lorrazo.lr_plaza.QRcodeActivity";
	String orgRole,orgSummary="";
	Map<String,Object> orgData;
    String shareImage,shareTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResIds.layout.org_info);
		// Concatenating with "" turns an extra of any type into a String, and an absent orgId
		// becomes the text "null". getExtras() must not be null here.
		orgId = ""+getIntent().getExtras().get("orgId");
		checkIsMember = getIntent().getBooleanExtra("checkIsMember", false);
		
		// ctEvent is set by a field initializer, which runs before onCreate, so a non-null
		// listener is passed here.
		CtActEnvHelper.createCtTagUI(this, null, ctEvent);
		// The instance is ensured before initForAct, and onDestroy pairs the same ensureInstance
		// call with deinitForAct.
		CtFragOpenHelper.ensureInstance();
		CtFragOpenHelper.initForAct(this);
        photoGrid = (NoScrollGridView) findViewById(AppResIds.id.gridView);
        memberGrid = (NoScrollGridView) findViewById(AppResIds.id.memberGrid);
        titleView = (TextView) findViewById(AppResIds.id.titleView);
        backIcon = (ImageView) findViewById(AppResIds.id.backIcon);
        actionLayout = (LinearLayout) findViewById(AppResIds.id.actionLayout);
        
        titleView.setText(getIntent().getStringExtra("orgName"));
        infoPanel = findViewById(AppResIds.id.infoPanel);
        // These lookups search inside infoPanel rather than the whole window.
        headerView = infoPanel.findViewById(AppResIds.id.orgIconLayout);
        nameView = (TextView) infoPanel.findViewById(AppResIds.id.nameView);
        idView = (TextView)infoPanel.findViewById(AppResIds.id.creator_text);
        createTimeView = (TextView)infoPanel.findViewById(AppResIds.id.createTimeView);
        logoImage = (ImageView)infoPanel.findViewById(AppResIds.id.logoImage);
        editIntroIcon = (ImageView)infoPanel.findViewById(AppResIds.id.editIntroIcon);
        editBulletinIcon = (ImageView)infoPanel.findViewById(AppResIds.id.editBulletinIcon);
        memberCountView = (TextView)infoPanel.findViewById(AppResIds.id.memberCountView);
        
        shareIcon = (ImageView)findViewById(AppResIds.id.share_icon);
        
        orgMemberView = findViewById(AppResIds.id.member_view);

        introEditView = (TextView) findViewById(AppResIds.id.intro_edit_view);
        bulletinEditView = (TextView) findViewById(AppResIds.id.bulletin_edit_view);
        memberListView = (TextView)findViewById(AppResIds.id.more_member_view);
        memberPanel = (View)findViewById(AppResIds.id.memberPanel);

        orgMemberView.setOnClickListener(new OrgMemberClickListener(this));
        introEditView.setOnClickListener(new IntroEditClickListener(this));
        bulletinEditView.setOnClickListener(new BulletinEditClickListener(this));
        memberListView.setOnClickListener(new MemberListClickListener(this));
        memberGrid.setOnItemClickListener(new MemberItemClickListener(this));
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CtFragOpenHelper.ensureInstance();
        CtFragOpenHelper.deinitForAct(this);
    }

    protected final boolean handleEditCmd(String url) {
	    if (url.startsWith("cmd://edit_intro/")) {
            if (isAdmin) {
                Intent editIntent = new Intent();
                editIntent.setClass(OrgInfoActivity.this,
                        OrgEditActivity.class);
                editIntent.putExtra("editType", "编辑简介");
                editIntent.putExtra("orgId", orgId);
                // A missing 简介 value is passed as empty text, and
                // OrgEditActivity puts any non-null content into the editor.
                editIntent.putExtra("content", orgData.get("简介") == null ? "" : ""+
                        orgData.get("简介") );
                startActivity(editIntent);
            }
        } else if (url.startsWith("cmd://edit_bulletin/")) {
            if (isAdmin) {
                Intent editIntent = new Intent();
                editIntent.setClass(OrgInfoActivity.this,
                        OrgEditActivity.class);
                // The type string must equal the one OrgEditActivity.saveContent compares against,
                // or no field parameter is chosen there.
                editIntent.putExtra("editType", "编辑公告");
                editIntent.putExtra("orgId", orgId);
                editIntent.putExtra("content", orgData.get("公告") == null ? "" : ""+
                        orgData.get("公告") );
                startActivity(editIntent);
            }
        } else
	        return false;
	    return true;
    }
	/**
	 * A shareType of 1 or 2 preselects the first or second target after the dialog is shown; any
	 * other value only shows the dialog.
	 */
	public final void shareOrg(int shareType ){
		ShareExtraContent exCon = new ShareExtraContent();
		if(!"".equals(shareTitle)){
		    exCon.setTag((Object)shareImage);
		}else{
		    exCon.setTag((Object)ShareDefaults.DEFAULT_ICON);
		}
		// The share link is the current host URL plus orgId and is set as the title. The org name
		// taken from orgData becomes the content, and the "简介" text is passed as the summary.
		String url = UserApp.getInstance().getCurrentHostUrl() + "/ct/cv.nx?&m=1&cvId=10762&itemId="+orgId;
		exCon.setTitle(url);
		String fname = DataUtils.toStr(orgData.get("名称"));
		exCon.setContent(fname);
		String summary = DataUtils.toStr(orgData.get("简介"));
		ShareDialog shareDialog = new ShareDialog();
		shareDialog.setShareData(this, summary, exCon);
		shareDialog.show();
		if(shareType==1){
			shareDialog.chooseFirstTarget();
		}else if(shareType==2){
			shareDialog.chooseSecondTarget();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result to the application object so that its own result handling also runs
		// for this activity.
		UserApp.getInstance().onActivityResultDispatch(this,requestCode, resultCode, data);
	}

    /**
     * Stamp captured at the last load. onResume compares it with the current REFRESH_ORG_INFO
     * stamp to decide whether to reload.
     */
    private String refreshToken;

    @Override
	protected void onResume() {
		super.onResume();
		if(!loaded) {
			// loaded is set before the requests start, so a later resume takes the stamp-check
			// branch instead of repeating the first load.
			loaded = true;
			refreshToken = DataRefreshHelper.getRefreshStamp(new String[]{"REFRESH_ORG_INFO"});
			loadOrgInfo();
			CtUrlDataLoader loader;
			if(checkIsMember){
				loader = new CtUrlDataLoader();
				loader.theCtx = this;
				// Sends the current user id and orgId as addparam values; MemberCheckEvent
				// receives the response.
				loader.custDataUrl = UserApp.getServerUrl()+"ct/utf8cv.nx?dataType=json&cvId=10785&addparam_USRID="+UserApp.getInstance().getUserId()+"&addparam_ORGNID="+orgId;
				loader.setCtDataEvt(new MemberCheckEvent(this));
				loader.cacheExpireTm = 0;
				loader.showProgress = true;
				loader.loadData();
			}
		} else {
		    // The stamp is renewed before reloading, so the same change does not trigger a second
		    // reload on the next resume.
		    if(DataRefreshHelper.isRefreshNeeded(refreshToken, new String[]{"REFRESH_ORG_INFO"})) {
		        refreshToken = DataRefreshHelper.getRefreshStamp(new String[]{"REFRESH_ORG_INFO"});
	            loadOrgInfo();
		    }
		}
	}
	
	/**
	 * Also used for refreshes after the first load. The request is a GET keyed by orgId, and
	 * OrgInfoLoadEvent receives the response.
	 */
	final void loadOrgInfo() {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.theCtx = this;
		loader.custDataUrl = UserApp.getServerUrl()+"ct/utf8cv.nx?dataType=json&cvId=10725&itemId="+orgId;
		loader.setCtDataEvt(new OrgInfoLoadEvent(this));
		loader.cacheExpireTm = 0;
		loader.showProgress = true;
		loader.loadData();
	}

	// 以当前用户身份加入该组织
	static void joinOrg(OrgInfoActivity activity) {
		// Unlike the GET requests above, this request posts form parameters and sets its context
		// through init(activity, 1) rather than theCtx.
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new JoinOrgEvent(activity));
		loader.custDataUrl = UserApp.getServerUrl()+"ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=10722";
		Map<String,Object> params = new HashMap<String,Object>();
		// The org id and the current user's id and name are sent under main.-prefixed field names.
		params.put("main.组织编号", activity.orgId);
		params.put("main.成员编号", UserApp.getInstance().getUserId());
		params.put("main.成员名称", UserApp.getInstance().getUserName());
		loader.postParams = params;
		loader.cacheExpireTm = 0;
		loader.init(activity, 1);
		loader.loadData();
	}

    /**
     * Created at construction time, so it already exists when onCreate passes it to createCtTagUI.
     */
    protected CtActEnvHelper.OnCtViewUrlExecEvent ctEvent = new CtViewUrlExecListener(this);
}
