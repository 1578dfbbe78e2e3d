/*
 * Maps the content's platforms to share targets when setShareData is called and lists them by name
 * in an AlertDialog. A tap on a list item, or a direct chooseFirstTarget or chooseSecondTarget
 * call, goes through choose. choose builds a ShareContent from the extra content and gives it,
 * with the text, to a new ShareHelper for that target. setShareData must come before show or
 * choose, because both read the activity and targets it sets.
 */
package com.lorrazo.share.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lorrazo.share.datatype.ShareExtraContent;
import com.lorrazo.share.model.ShareConstants;
import com.lorrazo.share.model.ShareContent;
import com.lorrazo.share.model.SharePlatform;
import com.lorrazo.share.widget.ShareHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The share choice for a ShareExtraContent: lists its platforms that have a target here (WeiXin,
 * QQQZone, Other = the system chooser) and shares the content there through the share helper, as
 * the share board does. LifeCircle and Huihua have no target in this program and are not listed.
 */
public class ShareDialog {
	private Activity activity;
	private String summary;
	private ShareExtraContent content;
	private String title;
	/**
	 * Rebuilt by each setShareData in the content's platform order; index i here is item i of the
	 * dialog list and the index choose receives.
	 */
	private final List<SharePlatform> targets = new ArrayList<SharePlatform>();
	private AlertDialog dialog;

	public void setShareData(Activity activity, String summary, ShareExtraContent content) {
		this.activity = activity;
		this.summary = summary;
		this.content = content;
		// Cleared so a second setShareData drops the earlier content's targets. Platforms with no
		// branch below add nothing, so content made only of such platforms leaves the list with no
		// items.
		targets.clear();
		for (ShareExtraContent.Platform p : content.getPlatforms()) {
			if (p == ShareExtraContent.Platform.WeiXin) targets.add(ShareConstants.PLATFORM_WEIXIN);
			else if (p == ShareExtraContent.Platform.QQQZone) targets.add(ShareConstants.PLATFORM_QQ);
			else if (p == ShareExtraContent.Platform.Other) targets.add(ShareConstants.PLATFORM_SYSTEM);
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void show() {
		String[] names = new String[targets.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = targets.get(i).getName();
		// A null title falls back to the built-in default; the negative button has no listener, so
		// it only closes the dialog.
		dialog = new AlertDialog.Builder(activity).setTitle(title == null ? "分享" : title)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						choose(which);
					}
				}).setNegativeButton("取消", null).create();
		dialog.show();
	}

	public void chooseFirstTarget() {
		choose(0);
	}

	public void chooseSecondTarget() {
		choose(1);
	}

	private void choose(int index) {
		// Out-of-range indexes do nothing, e.g. chooseSecondTarget with a single target.
		if (index >= targets.size()) return;
		// dialog is still null when choose runs without show.
		if (dialog != null) dialog.dismiss();
		ShareContent sc = new ShareContent();
		sc.setTitle(content.getTitle());
		sc.setUrl(content.getUrl());
		sc.setImage(content.getTag());
		// A null or empty summary falls back to the content's own text.
		String text = summary == null || summary.length() == 0 ? content.getContent() : summary;
		ShareHelper helper = new ShareHelper();
		helper.prepare(activity, text, sc);
		// configurePlatforms comes before shareOn, the same order the share board uses.
		helper.configurePlatforms(null);
		helper.shareOn(targets.get(index));
	}
}
