package com.lorrazo.share.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrazo.common.R;
import com.lorrazo.share.model.CustomSharePlatform;
import com.lorrazo.share.model.ShareContent;
import com.lorrazo.share.model.SharePlatform;

/**
 * The share board at the bottom of the screen: one entry per platform of the content (after the
 * helper dropped those without keys), and 取消. Picking one shares there through the helper, or runs a
 * screen's own platform.
 */
public class ShareBoardPopup extends PopupWindow {
	private final Activity activity;
	private final ShareHelper helper;
	private final ShareContent content;
	private final LinearLayout list;

	public ShareBoardPopup(Activity activity, ShareHelper helper, ShareContent content) {
		super(LayoutInflater.from(activity).inflate(R.layout.share_board_popup, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.activity = activity;
		this.helper = helper;
		this.content = content;
		setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		setOutsideTouchable(true);
		list = (LinearLayout) getContentView().findViewById(R.id.share_platform_list);
		getContentView().findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		refreshPlatforms();
		helper.configurePlatforms(this);
	}

	/** Lists the content's platforms as they are now. */
	public void refreshPlatforms() {
		list.removeAllViews();
		for (final SharePlatform platform : content.getPlatforms()) {
			TextView item = (TextView) LayoutInflater.from(activity).inflate(R.layout.share_board_item, list, false);
			item.setText(platform.getName());
			if (platform.getIconRes() != 0)
				item.setCompoundDrawablesWithIntrinsicBounds(platform.getIconRes(), 0, 0, 0);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (platform instanceof CustomSharePlatform)
						((CustomSharePlatform) platform).share(activity, content, helper);
					else
						helper.shareOn(platform);
				}
			});
			list.addView(item);
		}
	}
}
