/*
 * Adapter for a lesson's attachment list. Each row is built new or reused through a ViewHolder and
 * shows the entry's describe text, then branches on type. Video rows get a placeholder image and a
 * click that opens the path in the in-app web page; any other type with a non-empty path loads
 * that picture.
 */
package com.lorrazo.sq_find.culture;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_find.R;

import java.util.List;
import java.util.Map;

/**
 * The attachments of a lesson (REL_ATT: type "1" photo or "2" video, path, describe): a photo's
 * picture with its caption; a video row opens the video.
 */
public class CulturalRelatedAdapter extends BaseAdapter {
	private final Activity context;
	private final List<Map<String, Object>> items;

	public CulturalRelatedAdapter(Activity context, List<Map<String, Object>> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused through the ViewHolder stored in its tag.
		ViewHolder holder = convertView == null ? new ViewHolder(context, R.layout.act_sq_cultural_related_item)
				: (ViewHolder) convertView.getTag();
		final Map<String, Object> item = items.get(position);
		final String path = DataUtils.toStr(item.get("path"));
		ImageView image = (ImageView) holder.findView(R.id.image);
		TextView describe = (TextView) holder.findView(R.id.tv_content);
		describe.setText(DataUtils.toStr(item.get("describe")));
		// Clearing the click first stops a recycled video row from opening its old video once it
		// shows a photo.
		holder.getRootView().setOnClickListener(null);
		holder.getRootView().setClickable(false);
		if ("2".equals(DataUtils.toStr(item.get("type")))) {
			image.setImageResource(R.drawable.icon_default_eventlogo);
			holder.getRootView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The path is URL-encoded so it survives intact as the url parameter.
					UserApp.gotoUrlWithContext(context, "act://sqweb/?url=" + com.lorrazo.ba.app.NetUtil.urlEncode(path));
				}
			});
		} else if (path.length() > 0) {
			CtWebImageLoader.loadImageUrlToView(context, image, path);
		}
		return holder.getRootView();
	}
}
