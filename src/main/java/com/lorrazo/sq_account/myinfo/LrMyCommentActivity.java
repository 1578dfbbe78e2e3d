/*
 * A message screen that hosts a CommentFragment. onResume builds a key from the current user id
 * and that user's MYCOMMENT_ data-update counter. It refreshes the fragment only when this key
 * differs from the last one, so coming back to the screen reloads only after the user or the
 * counter has changed. onResume and onPause report the activity to UserApp.
 */
package com.lorrazo.sq_account.myinfo;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.res.account.Ids;
import com.lorrazo.res.account.Layouts;

@SuppressLint("ResourceAsColor")
public class LrMyCommentActivity extends CtFragmentActivity
{
	/**
	 * Starts empty, and comParams always begins with "UID=", so the first onResume always
	 * refreshes.
	 */
	private String lastParams = "";
	public CommentFragment commentFragment;

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CommentUrlExecListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(Layouts.my_comment);
		TextView tv_Middle = (TextView)this.findViewById(Ids.title_text);
		tv_Middle.setText("消息");
		CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
	}

	@Override
	protected void onResume()
	{
		UserApp.getInstance().onActResume(this);
		super.onResume();
		String comParams = "UID=" + UserApp.getInstance().getUserId() + "&DTID=" + UserApp.getInstance().getDataUpdateCounter("MYCOMMENT_" + UserApp.getInstance().getUserId());
		if (!lastParams.equals(comParams))
		{
			this.lastParams = comParams;
			// The fragment is looked up again each time the key changes, then given type=1 before
			// refresh(true).
			commentFragment = (CommentFragment) findFragment(Ids.comment_fragment);
			commentFragment.setParams("type=1");
			commentFragment.refresh(true);
		}
	}

	@Override
	protected void onPause() {
		UserApp.getInstance().onActPause(this);
		super.onPause();
	}
}
