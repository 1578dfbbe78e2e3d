/*
 * Member grid for one organization. onCreate reads orgId, createId and an optional noJoin from the
 * Intent extras. It shows the add icon only to the creator, and the invite button only when noJoin
 * is false and the viewer is not the creator, then attaches the listeners. onResume loads the
 * member list on the first resume and again whenever the REFRESH_ORG_INFO stamp changes.
 * loadMemberInfo and addContact send per-member requests whose responses go to MemberInfoEvent and
 * AddContactEvent. selectedPos holds the chosen grid position, and -1 means none.
 */
package com.lorrazo.sq_message.contacts.group;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.helper.CtFragOpenHelper;
import com.lorrazo.sq_common.helper.DataRefreshHelper;
import com.lorrazo.sq_message.AppResIds;
import com.lorrazo.weixun.msgview.bbs.NoScrollGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OrgMemberListActivity extends Activity {

    TextView titleView;
    NoScrollGridView memberGrid;
    String orgId = "";
    boolean loaded = false;
    boolean isCreator = false;
    List<Map<String, Object>> memberList = new ArrayList<Map<String, Object>>();
    OrgGridAdapter memberAdapter;
    String qrcodeActivityName = "com.lorrazo.lr_plaza.QRcodeActivity";
    int selectedPos = -1;
    private Button inviteButton;
    private TextView countLabel;
    private TextView addButtonLabel;
    /**
     * Compared with the current user id to decide which controls only the creator sees.
     * Bundle.getInt returns 0 when createId is absent.
     */
    private int createUserId = 0;
    boolean noJoin = false;
    boolean refreshing = false;
    ImageView addIcon;

    // 清除当前选中的成员
    static void resetSelection(OrgMemberListActivity activity) {
        activity.selectedPos = -1;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResIds.layout.org_member_list);
        CtActEnvHelper.createCtTagUI(this, null, ctEvent);
        CtFragOpenHelper.ensureInstance();
        CtFragOpenHelper.initForAct(this);
        orgId = getIntent().getExtras().getString("orgId");
        createUserId = getIntent().getExtras().getInt("createId");
        // noJoin keeps its false default unless the extra is present.
        if(getIntent().getExtras().containsKey("noJoin"))
        	noJoin = getIntent().getExtras().getBoolean("noJoin");
        memberGrid = (NoScrollGridView) findViewById(AppResIds.id.gridView);
        titleView = (TextView) findViewById(AppResIds.id.titleView);
        titleView.setText(getIntent().getStringExtra("orgName"));
        inviteButton=(Button) findViewById(AppResIds.id.inviteButton);
        countLabel = (TextView)findViewById(AppResIds.id.creator_text);
        addButtonLabel = (TextView)findViewById(AppResIds.id.add_button_label);
        addIcon = (ImageView)findViewById(AppResIds.id.add_icon);
        // For example, when createId equals the current user's id, the add icon is shown and the
        // invite button is hidden. Otherwise the icon is hidden, and the invite button is shown
        // unless noJoin is true.
        if(createUserId == UserApp.getInstance().getUserId())
        	addIcon.setVisibility(View.VISIBLE);
        else
        	addIcon.setVisibility(View.GONE);
        if(noJoin || createUserId == UserApp.getInstance().getUserId())
        	inviteButton.setVisibility(View.GONE);
        else
        	inviteButton.setVisibility(View.VISIBLE);
        memberGrid.setOnItemClickListener(new MemberListItemClickListener(this));
        memberGrid.setOnItemLongClickListener(new MemberItemLongClickListener(this));
        addButtonLabel.setOnClickListener(new AddButtonClickListener(this));
        inviteButton.setOnClickListener(new InviteClickListener(this));
        addIcon.setOnClickListener(new AddIconClickListener(this));

	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CtFragOpenHelper.ensureInstance();
        CtFragOpenHelper.deinitForAct(this);
    }

    // 将该成员添加为联系人
    static void addContact(OrgMemberListActivity activity, int resId) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new AddContactEvent(activity));
        loader.custDataUrl = UserApp.getServerUrl()+"ctuser.nx?action=newContacts&userId="+UserApp.getInstance().getUserId()+"&resId="+resId+"&resType=1&contactId=";
        loader.needVerifyCode = true;
        loader.cacheExpireTm = 0;
        loader.init(activity, 1);
        loader.loadData();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
        if(!loaded) {
			loaded = true;
			refreshToken = DataRefreshHelper.getRefreshStamp(new String[]{"REFRESH_ORG_INFO"});
			loadMemberList();
		} else {
            if(DataRefreshHelper.isRefreshNeeded(refreshToken, new String[]{"REFRESH_ORG_INFO"})) {
                refreshToken = DataRefreshHelper.getRefreshStamp(new String[]{"REFRESH_ORG_INFO"});
                loadMemberList();
            }
        }
	}
	
	/**
	 * Stamp of the last list load, compared in onResume against the current REFRESH_ORG_INFO
	 * stamp.
	 */
	private String refreshToken;

	/**
	 * userId is sent as addparam_USERID together with orgId. It is also handed to MemberInfoEvent,
	 * so the callback receives the id the request was made for.
	 */
	protected final void loadMemberInfo(int userId) {
		 CtUrlDataLoader loader = new CtUrlDataLoader();
		 loader.theCtx = this;
		 loader.custDataUrl = UserApp.getServerUrl()+"ct/utf8cv.nx?dataType=json&cvId=11061&itemId=1&addparam_ORGID="+orgId+"&addparam_USERID=" + userId;
		 loader.setCtDataEvt(new MemberInfoEvent(this, userId));
		 loader.cacheExpireTm = 0;
		 loader.showProgress = true;
		 loader.loadData();
	}
	
	/**
	 * Loads the whole list with orgId as addparam_OID; MemberListLoadEvent receives the result.
	 */
	private void loadMemberList(){
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.theCtx = this;
        loader.custDataUrl = UserApp.getServerUrl()+"ct/cvt.nx?isWM=1&cvtId=10575&addparam_OID="+orgId;
        loader.setCtDataEvt(new MemberListLoadEvent(this));
        loader.cacheExpireTm = 0;
        loader.showProgress = true;
        loader.loadData();
    }
	
	/**
	 * A plain prefix test for the same two commands that OrgInfoActivity.handleEditCmd acts on. It
	 * does not check admin rights.
	 */
	protected final static boolean isEditCmd(String url) {
	    return (url.startsWith("cmd://edit_intro/") || url.startsWith("cmd://edit_bulletin/"));
	}

	/**
	 * Initialized at construction, before onCreate hands it to createCtTagUI.
	 */
	protected CtActEnvHelper.OnCtViewUrlExecEvent ctEvent = new MemberListCtEvent(this);
}
