/*
 * Binds a list row's cover image from the item's video file name field. Names containing ".vidno"
 * get a remote thumbnail URL built from the part before the last ".vidno". They are sized to the
 * screen width minus 24dp and half that height. Any other item gets the local otherbg drawable at
 * match-parent width and wrap-content height.
 */
package com.lorrazo.sq_find.multi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_find.R;
import com.lorrazo.weixun.msgview.ListHelper;

import java.util.Map;

@SuppressLint("ResourceAsColor")
public class VideoCoverAdapter extends ListHelper {
	@SuppressLint("NewApi")
	@Override
	public void bindItem(Map<String, Object> dataItem, View aView) {
		ImageView imageView = (ImageView) aView.findViewById(R.id.voiceImg);
		String url = "";
		String videoid = DataUtils.toStr(dataItem.get("视频文件名"));
		if (videoid.contains(".vidno")) {
			url = "http://v.polyv.net/uc/video/getImage?vid="
					+ videoid.substring(0, videoid.lastIndexOf(".vidno"));
			ViewGroup.LayoutParams layoutParams = imageView
					.getLayoutParams();
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			// For example a 1080 px screen at density 3: 24dp is 72 px, so the width is 1008 and
			// the height 504, a fixed 2:1 box that FIT_XY fills.
			layoutParams.width = metrics.widthPixels - dpToPx(context, 24);
			layoutParams.height = layoutParams.width / 2;
			imageView.setLayoutParams(layoutParams);
			imageView.setAdjustViewBounds(true);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			CtWebImageLoader.loadImageUrlToView(context, imageView, url);
		} else {
			// The loader is called with no URL before the placeholder is set. The size is reset
			// because the video branch may have changed this view's layout params.
			CtWebImageLoader.loadImageUrlToView(context, imageView, null);
			imageView.setImageResource(R.drawable.otherbg);
			ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			imageView.setLayoutParams(layoutParams);
		}
	}

	public static int dpToPx(Context context, float dp) {
		// Rounds to the nearest pixel: 24dp at density 2.75 is 66.0, plus 0.5 gives 66.5, which
		// truncates to 66.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
