package com.lorrazo.common.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlParserIntf;
import com.lorrazo.common.image.BitmapHelper;
import com.lorrazo.share.datatype.ShareExtraContent;
import com.lorrazo.share.ui.ShareDialog;

import java.io.File;
import java.io.IOException;

public class ShareHelper {
	/**
	 * Generated bitmaps are saved here; isPrivateAppFile lets paths inside it through.
	 */
	public static String shareImageDir = UserApp.getBaFilesDir()+"/bashareimg";
	public static String shareImagePrefix = "shareimg";
	/**
	 * Raised for each saved bitmap to give distinct names: shareimg.png, then shareimg_2.png, then
	 * shareimg_3.png.
	 */
	public static int shareImageCounter = 0;
	public static void share(Context context, String typesrc, String title, String msg, Object image) {
		// 内容为空时用标题判断是否有可分享的内容
		String shareText = msg;
		// For example, msg "  " with title "News" shares "News"; if both are blank, a toast is
		// shown.
		if (shareText == null || shareText.trim().length() == 0)
			shareText = title;
		if (shareText == null || shareText.trim().length() == 0) {
			UserApp.showShortToast(UserApp.getStringResourceOrDefault("ba_share_no_data_to_share", "没有可分享的内容"));
			return;
		}
		// A true result from UserApp.shareInfo ends the call before any intent is built.
		if (UserApp.getInstance().shareInfo(context, typesrc, shareText, image))
			return;
		if (title == null || title.length() == 0)
			title = UserApp.getStringResourceOrDefault("ba_msg_share", "分享");
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText); 
		
		// Images are attached unless this setting is exactly "0"; it defaults to "1".
		String enableShareImages = UserApp.getInstance().getCityInfoOrDefault("APP_SETTINGS.ENABLE_SHARE_IMAGES", "1");
		Uri shareImage = null;
		if (image != null && !"0".equals(enableShareImages)) {
			Bitmap bmp = null;
			if (image instanceof Bitmap) {
				bmp = (Bitmap)image;
			} else if (image instanceof String) {
				String imageid = (String)image;
				// Without an Activity context, SCREENSHOT and APP_ICON fall to the else branch and
				// are treated as file paths.
				if ("SCREENSHOT".equals(imageid) && context instanceof Activity) {
					bmp = BitmapHelper.takeScreenshot((Activity)context);
				} else if ("APP_ICON".equals(imageid) && context instanceof Activity) {
					bmp = BitmapHelper.getAppIcon((Context)(Activity)context);
				} else {
					shareImage = Uri.fromFile(new File((String)image));
				}
			} 
			if (bmp != null) {
				shareImageCounter ++;
				String countstr = shareImageCounter > 1 ? "_"+Integer.toString(shareImageCounter) : "";
				String fileName = shareImagePrefix+countstr+".png";
				String filePath = shareImageDir + "/" + fileName;
				BitmapHelper.saveBitmap(bmp, shareImageDir, fileName); 
				shareImage = Uri.fromFile(new File(filePath));
			}
		}
		if (shareImage != null) {
			// The file URI is rewrapped as a FileProvider content URI with read permission granted
			// to the receiver, and the type becomes image/png.
			shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.lorrazo.sq_common.fileProvider", new File(shareImage.getPath())));
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.setType("image/png");
		}
		
		context.startActivity(Intent.createChooser(shareIntent, UserApp.getStringResourceOrDefault("ba_share_choose_share_way", "请选择分享方式")));
	}
	/** Offers the content's platforms in a share dialog titled title; msg is the text shared. */
	public static void showShare(Activity activity, String typesrc, String title, String msg, ShareExtraContent content) {
		ShareDialog dialog = new ShareDialog();
		dialog.setShareData(activity, msg, content);
		dialog.setTitle(title);
		dialog.show();
	}
	/**
	 * Reads title, typpe, image and msg from the url query; typpe defaults to "share".
	 */
	public static class ShareUrlParser implements AppUrlParserIntf {

		@Override
		public String getParserName() {
			return "AppShareUrlParser";
		}

		@Override
		public String getDescribe() {
			return "用于分享信息，可以自动截屏";
		}

		@Override
		public String getSampleUrl() {
			return "app://share/?msg=分享信息&image=SCREENSHOT";
		}

		@Override
		public String getUrlProtocol() {
			return "app://share/";
		}

		@Override
		public boolean isMyUrl(String urlsrc) {
			if (urlsrc.startsWith(getUrlProtocol()))
				return true;
			return false;
		}

		@Override
		public boolean gotoUrl(Context context, String urlsrc) {
			if (!isMyUrl(urlsrc)) 
				return false;
			String title = NetUtil.getUrlParam(urlsrc, "title");
			String typesrc = NetUtil.getUrlParam(urlsrc, "typpe");
			if (typesrc == null || typesrc.length() == 0)
				typesrc = "share";
			String image = NetUtil.getUrlParam(urlsrc, "image");
			// SCREENSHOT and APP_ICON pass; any other path inside the app's data directory is
			// dropped, and the text is still shared.
			if (image != null && image.length() > 0
					&& !"SCREENSHOT".equals(image) && !"APP_ICON".equals(image)
					&& isPrivateAppFile(context, image))
				image = null;
			ShareHelper.share(context, typesrc, 
					title, 
					NetUtil.getUrlParam(urlsrc, "msg"), 
					image);
			return true;
		}

		/**
		 * Compares canonical paths, so ../ segments and symlinks are resolved first. Paths under
		 * shareImageDir give false, paths equal to or under the data directory give true, and a
		 * null data directory gives false.
		 */
		private static boolean isPrivateAppFile(Context context, String path) {
			try {
				String canon = new File(path).getCanonicalPath();
				String shareDir = new File(shareImageDir).getCanonicalPath();
				if (canon.startsWith(shareDir + File.separator))
					return false;
				String dataDir = context.getApplicationInfo().dataDir;
				if (dataDir == null)
					return false;
				String base = new File(dataDir).getCanonicalPath();
				return canon.equals(base) || canon.startsWith(base + File.separator);
			} catch (IOException e) {
				return true;
			}
		}
	}
}
