/*
 * Inflates a popup layout with a title, a subtitle and two optional buttons, and offers setters
 * over those views. Each view is looked up by id and may be missing, so the setters check for
 * null. Until setLeftButton or setRightButton installs its own listener, both buttons forward
 * clicks to clickListener through a shared dispatcher.
 */
package com.lorrazo.maps.nmap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lorrazo.maps.R;

public class PoiPopup {
	protected String title;

	protected String subTitle;
	protected View titleView;
	protected View subTitleView;
	protected View leftButton;
	protected View rightButton;

	protected View rootView;
	protected Context context;
	protected View.OnClickListener clickListener;
	/**
	 * Set by the owning overlay and compared by reference to tell which POI the popup is showing.
	 */
	public Object poi;

	public PoiPopup(Context context) {
		super();
		this.context = context;
		inflateLayout(R.layout.poi_popup);
	}

	public PoiPopup(Context context, int layoutId) {
		super();
		this.context = context;
		inflateLayout(layoutId);
	}

    protected void inflateLayout(int layoutId) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent. rootView is the view that callers place on the map.
		rootView = inflater.inflate(layoutId, null);
        titleView = rootView.findViewById(R.id.tv_poi_title);
        subTitleView = rootView.findViewById(R.id.tv_poi_subtitle);
        leftButton = rootView.findViewById(R.id.imgbtn_left);
        rightButton = rootView.findViewById(R.id.imgbtn_right);
        View.OnClickListener dispatcher = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// clickListener is read at click time, so a listener set after inflation still
				// receives the button clicks.
				if (clickListener != null) {
					clickListener.onClick(v);
				}
			}
		};
        if (leftButton != null)
            leftButton.setOnClickListener(dispatcher);
        if (rightButton != null)
            rightButton.setOnClickListener(dispatcher);
	}
	public String getTitle() {
		return title;
	}

	/**
	 * Makes the title view visible; the view must be a TextView.
	 */
	public void setTitle(String title) {
		this.title = title;
		if (titleView != null) {
			titleView.setVisibility(View.VISIBLE);
			((TextView)titleView).setText(title);
		}
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
		if (subTitleView != null) {
			subTitleView.setVisibility(View.VISIBLE);
			((TextView)subTitleView).setText(subTitle);
		}
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
        if (rootView != null) {
            // When the layout has layout_poi_popup, clicks anywhere on the bubble go to the
            // listener. Otherwise only the title receives them.
            View bubbleView = rootView.findViewById(R.id.layout_poi_popup);
            if (bubbleView != null)
                bubbleView.setOnClickListener(clickListener);
            else if (titleView != null)
                titleView.setOnClickListener(clickListener);
        }
	}

	public View getRootView() {
		return rootView;
	}

	public void setLeftButton(boolean show, int resid, View.OnClickListener listener) {
        if (leftButton != null) {
            leftButton.setVisibility(show ? View.VISIBLE : View.GONE);
            // The divider next to the button follows the button's visibility. This lookup is not
            // null-checked, so a layout with imgbtn_left must also contain img_div1.
            rootView.findViewById(R.id.img_div1).setVisibility(show ? View.VISIBLE : View.GONE);
            // A resid of 0 keeps the layout's background. A null listener keeps the current one,
            // which starts out as the dispatcher.
            if (resid > 0) leftButton.setBackgroundResource(resid);
            if (listener != null) {
                leftButton.setOnClickListener(listener);
            }
        }
	}

	public void setRightButton(boolean show, int resid, View.OnClickListener listener) {
        if (rightButton != null) {
            rightButton.setVisibility(show ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.img_div2).setVisibility(show ? View.VISIBLE : View.GONE);
            if (resid > 0) rightButton.setBackgroundResource(resid);
            if (listener != null) {
                rightButton.setOnClickListener(listener);
            }
        }
	}
}
