/*
 * Adds two reply-driven controls to the base event body: a group-buy bar and a sign-up button.
 * bindData lets the base class bind first, then sets the bar's command tag and label, works out
 * whether the button shows, and hands over to SqWisqEventInfoActivity only when it does.
 */
package com.lorrazo.sq_events;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;

import java.util.List;
import java.util.Map;

/**
 * EventFragment with the group-buy button and the sign-up button of SqWisqEventInfoActivity: shown unless the event says
 * 不显示报名按钮, it has coupons or the user wrote it; its label comes from the host's
 * checkSignUpState().
 */
public class EventDetailFragment extends EventFragment {
	public TextView signUpButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		if (signUpButton == null)
			signUpButton = (TextView) v.findViewById(R.id.signUp);
		return v;
	}

	@Override
	public void bindData(Map<String, Object> map) {
		super.bindData(map);
		if (rootView == null)
			return;
		// Needed when super.onCreateView runs bindData on pending data, which happens before
		// onCreateView above looks the button up.
		if (signUpButton == null)
			signUpButton = (TextView) rootView.findViewById(R.id.signUp);
		List<Map<String, Object>> groupCoupons = DataUtils.getMapList(map, null, "团购券", "团购券");
		View groupLayout = rootView.findViewById(R.id.ll_gcoupon);
		if (groupCoupons != null && groupCoupons.size() > 0) {
			groupLayout.setVisibility(View.VISIBLE);
			TextView tvMoney = (TextView) rootView.findViewById(R.id.tv_money);
			// The author gets the group-buy detail command; anyone else gets the buy command,
			// labelled with the first coupon's 购买金额, so an amount of 30 reads 立即购买￥30.
			if (UserApp.getInstance().getUserId() == DataUtils.toInt(map.get("作者编号"))) {
				groupLayout.setTag("cmd://wx_groupdetail/");
				tvMoney.setText("查看团购详情");
			} else {
				groupLayout.setTag("cmd://wx_bug/");
				tvMoney.setText("立即购买￥" + DataUtils.toStr(groupCoupons.get(0).get("购买金额")));
			}
		} else {
			groupLayout.setVisibility(View.GONE);
		}
		List<Map<String, Object>> coupons = DataUtils.getMapList(map, null, "优惠券", "优惠券");
		// Any one of these hides the button: the flag is "1", there is a 优惠券 entry, there is a 团购券
		// entry, or the viewer is the author. A non-author viewing an event with no coupons and no
		// flag sees it.
		boolean show = !"1".equals(DataUtils.toStr(map.get("不显示报名按钮")))
				&& (coupons == null || coupons.size() == 0) && (groupCoupons == null || groupCoupons.size() == 0)
				&& UserApp.getInstance().getUserId() != DataUtils.toInt(map.get("作者编号"));
		signUpButton.setVisibility(show ? View.VISIBLE : View.GONE);
		if (show && hostActivity instanceof SqWisqEventInfoActivity)
			((SqWisqEventInfoActivity) hostActivity).checkSignUpState();
	}
}
