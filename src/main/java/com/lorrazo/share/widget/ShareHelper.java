/*
 * Builds a share from a bitmap, a string or a ShareContent and sends it through the Umeng social
 * SDK, or through the system share chooser. prepare must be called first: it stores the activity,
 * text and source, clears the results of any earlier share, and resolves the link, image, title,
 * share type and a file copy of the image. configurePlatforms then registers platform credentials
 * with PlatformConfig and keeps the ShareContent platform list and its popup in step with which
 * credentials exist. shareOn sends to one platform by building a ShareAction with web or video
 * media, or falls back to the chooser. On success the listener shows a toast, sends a broadcast
 * and records a share hit.
 */
package com.lorrazo.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.image.BitmapHelper;
import com.lorrazo.share.model.ShareConstants;
import com.lorrazo.share.model.ShareContent;
import com.lorrazo.share.model.SharePlatform;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;
import com.umeng.socialize.media.UMWeb;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 分享帮助类
 *   集成友盟分享接口
 */

public class ShareHelper {

    /**
     * Bitmaps produced in loadShareData are saved in this directory so the system chooser can
     * attach them as a file.
     */
    public static String shareImageDir = UserApp.getBaFilesDir() + "/bashareimg";
    public static String shareImageName = "shareimg";
    /**
     * This counter is shared by every instance and never reset, so each saved bitmap gets a new
     * file name for the life of the process: first shareimg.png, then shareimg_2.png, then
     * shareimg_3.png.
     */
    public static int imageCounter = 0;

    private String shareText = "";
    /**
     * This is what to share: a Bitmap, a String keyword, path or URL, or a ShareContent whose
     * fields also supply the URL, title, type, platform list and item id.
     */
    private Object shareSource;
    // 1: 网页, 2: 视频
    private int shareType = 1;
    /**
     * This link is shared as web or video media. When it is null, the QQ, QZONE and SINA methods
     * fall back to the system chooser, and the WEIXIN methods send only an image or text.
     */
    private String shareUrl;
    private UMImage shareImage;
    private String shareTitle;
    /**
     * This file URI is for the system chooser. It is set either from a local path source or from
     * the saved copy of an in-memory bitmap.
     */
    private Uri shareFileUri;

    private Activity activity;
    private UMShareListener listener;

    /**
     * This is non-null only when shareSource is a ShareContent; otherwise configurePlatforms does
     * nothing.
     */
    private ShareContent shareParams;

    /**
     * Must run before configurePlatforms, shareOn or any share method, since they all read the
     * fields it sets.
     */
    public void prepare(Activity activity, String shareText, Object shareSource) {
        this.activity = activity;
        this.shareText = shareText;
        this.shareSource = shareSource;

        // Every derived field is reset so a reused helper does not carry over the URL, image,
        // title, file or type of an earlier share.
        this.shareUrl = null;
        this.shareImage = null;
        this.shareTitle = null;
        this.shareParams = null;
        this.shareFileUri = null;
        this.shareType = 1;

        // One listener is built per prepare call and given to every ShareAction as its callback.
        listener = new UMShareListener() {
            @Override
            public void onResult(SHARE_MEDIA platform) {
                UserApp.showShortToast("分享成功");
                // The broadcast carries the code from platformCode, for example "3" for WEIXIN, so
                // receivers can tell which platform succeeded.
                UserApp.getInstance().sendBroadcast(new Intent("SHARE_SUCCESS").putExtra("platform", platformCode(platform)));
                // A hit is recorded only when the content carries an item id, so plain bitmap or
                // string sources never record one.
                if (shareParams != null && shareParams.getItemId() != null) recordShareHit(ShareHelper.this.activity, shareParams.getItemId());
            }
            @Override
            public void onError(SHARE_MEDIA platform, Throwable t) {
                UserApp.showShortToast("分享失败");
            }
            @Override
            public void onCancel(SHARE_MEDIA platform) {
                Toast.makeText(ShareHelper.this.activity, "分享取消", Toast.LENGTH_LONG).show();
            }
            @Override
            public void onStart(SHARE_MEDIA share_media) {}
        };

        loadShareData();
    }

    /**
     * Fills shareParams, shareUrl, shareImage, shareFileUri, shareTitle and shareType from
     * shareSource, in that order.
     */
    private void loadShareData() {

        if (shareSource instanceof ShareContent) {
            shareParams = (ShareContent) shareSource;
        }

        // The URL is looked up in the app resource, then the city setting, then the ShareContent's
        // own URL. Each later source is tried only when the earlier one gave null or empty.
        shareUrl = AppUrlManager.getAndroidResourceString(activity, "app_share_url");
        if (shareUrl==null || shareUrl.length() == 0) {
            shareUrl = UserApp.getInstance().getCityInfo("APP_SETTINGS.SHARE_URL");
            if ((shareUrl==null || shareUrl.length()==0) && shareParams!=null && shareParams.getShareUrl()!=null)
                shareUrl = shareParams.getShareUrl();
        }

        Bitmap bm = null;
        // A Bitmap or String source is used directly. Any other non-null source, including a
        // ShareContent, takes its image from shareParams instead.
        if (shareSource !=null) {
            if (shareSource instanceof Bitmap) {
                bm = (Bitmap) shareSource;
                shareImage = new UMImage(activity, bm);
            }
            else if (shareSource instanceof String) {
                String src = (String) shareSource;
                // Strings are matched in order: the screenshot keyword, the app icon keyword, an
                // absolute file path, then anything containing "://" as a remote image URL. Any
                // other string gives no image.
                if (src.equals(ShareConstants.IMAGE_CAPTURE)) {
                    bm = BitmapHelper.takeScreenshot(activity);
                    shareImage = new UMImage(activity, bm);
                }
                else if (src.equals(ShareConstants.IMAGE_APP_ICON)) {
                    bm = ((BitmapDrawable) activity.getApplicationInfo().loadIcon(activity.getPackageManager())).getBitmap();
                    shareImage = new UMImage(activity, bm);
                }
                else if (src.startsWith("/")) {
                    // A local file is shared as it is, so bm stays null and no copy is saved
                    // below. The decoded bitmap only serves as the SDK image.
                    shareFileUri = Uri.fromFile(new File(src));
                    shareImage = new UMImage(activity, BitmapFactory.decodeFile(src));
                }
                else if (src.contains("://")) {
                    // A remote image has no local file, so the system chooser can send only text
                    // for it.
                    shareImage = new UMImage(activity, src);
                }
            }
            else {
                // The ShareContent image follows the same string and bitmap rules as a direct
                // source above.
                if (shareParams != null && shareParams.getImage()!=null) {
                    Object imgObject = shareParams.getImage();
                    if (imgObject instanceof Bitmap) {
                        bm = (Bitmap) imgObject;
                        shareImage = new UMImage(activity, bm);
                    }
                    else if (imgObject instanceof String) {
                        String src = (String) imgObject;
                        if (src.equals(ShareConstants.IMAGE_CAPTURE)) {
                            bm = BitmapHelper.takeScreenshot(activity);
                            shareImage = new UMImage(activity, bm);
                        }
                        else if (src.equals(ShareConstants.IMAGE_APP_ICON)) {
                            bm = ((BitmapDrawable) activity.getApplicationInfo().loadIcon(activity.getPackageManager())).getBitmap();
                            shareImage = new UMImage(activity, bm);
                        }
                        else if (src.startsWith("/")) {
                            shareFileUri = Uri.fromFile(new File(src));
                            shareImage = new UMImage(activity, BitmapFactory.decodeFile(src));
                        }
                        else if (src.contains("://")) {
                            shareImage = new UMImage(activity, src);
                        }
                    }
                }
            }
        }

        if (shareParams!=null) {
            shareTitle = shareParams.getTitle();
        }

        // 图片另存为文件，供系统分享使用
        if (bm != null) {
            // Only in-memory bitmaps reach this point: the source bitmap, a screenshot or the app
            // icon. They are saved as PNG so the chooser has a file to attach.
            imageCounter ++;
            // For example, with imageCounter just raised to 1 the name is shareimg.png; raised to
            // 4 it is shareimg_4.png.
            String imageName = shareImageName + (imageCounter>1 ? "_"+Integer.toString(imageCounter) : "") + ".png";
            String imagePath = shareImageDir+"/"+imageName;
            BitmapHelper.saveBitmap(bm, shareImageDir, imageName);
            // The path is built from the same directory and name given to saveBitmap, and it
            // replaces any earlier shareFileUri.
            shareFileUri = Uri.fromFile(new File(imagePath));
        }

        if (shareParams != null) {
            // shareType stays at 1 (web) from prepare unless a ShareContent supplies another
            // value; 2 selects video.
            shareType = shareParams.getShareType();
        }
    }

    /**
     * With a platform list, each requested group is configured and the popup list is updated.
     * Without a list, QQ credentials are registered only if a URL exists and WEIXIN credentials
     * are always registered, and no list is touched.
     */
    public void configurePlatforms(ShareBoardPopup popup) {
        if (shareParams == null) return;
        ArrayList<SharePlatform> platforms = shareParams.getPlatforms();
        if (platforms != null) {
            if (platforms.contains(ShareConstants.PLATFORM_WEIXIN) || platforms.contains(ShareConstants.PLATFORM_WEIXIN_CIRCLE)) {
                configureWeixin(popup);
            }
            if (platforms.contains(ShareConstants.PLATFORM_QQ) || platforms.contains(ShareConstants.PLATFORM_QZONE)) {
                configureQQZone(popup);
            }
            if (platforms.contains(ShareConstants.PLATFORM_SINA)) {
                configureSinaWeibo(popup);
            }
        }
        else {
            // Passing null means these methods only register credentials and never edit the list
            // or refresh a popup.
            if (shareUrl != null) configureQQZone(null);
            configureWeixin(null);
        }
    }

    /**
     * Each credential value is read from the app resources first and falls back to the city
     * settings on its own.
     */
    private void configureWeixin(ShareBoardPopup popup) {
        String wxAppId = AppUrlManager.getAndroidResourceString(activity, "app_share_id_weixin");
        String wxAppSecret = AppUrlManager.getAndroidResourceString(activity, "app_share_secret_weixin");
        if (wxAppId==null || wxAppId.length() == 0)
            wxAppId = UserApp.getInstance().getCityInfo("APP_SETTINGS.SHARE_ID_WEIXIN");
        if (wxAppSecret==null || wxAppSecret.length() == 0)
            wxAppSecret = UserApp.getInstance().getCityInfo("APP_SETTINGS.SHARE_SECRET_WEIXIN");
        // A missing id or secret hides both WEIXIN entries. Found values are registered with
        // PlatformConfig, and each entry is made present exactly once.
        if (wxAppId == null || wxAppId.length() <= 0 || wxAppSecret == null || wxAppSecret.length() <= 0) {
            if (popup != null) {
                shareParams.getPlatforms().remove(ShareConstants.PLATFORM_WEIXIN);
                shareParams.getPlatforms().remove(ShareConstants.PLATFORM_WEIXIN_CIRCLE);
                popup.refreshPlatforms();
            }
        }
        else {
            PlatformConfig.setWeixin(wxAppId, wxAppSecret);
            if (popup != null) {
                // The contains checks keep the list free of duplicates when configuration runs
                // again for the same content.
                if (!shareParams.getPlatforms().contains(ShareConstants.PLATFORM_WEIXIN)) shareParams.getPlatforms().add(ShareConstants.PLATFORM_WEIXIN);
                if (!shareParams.getPlatforms().contains(ShareConstants.PLATFORM_WEIXIN_CIRCLE)) shareParams.getPlatforms().add(ShareConstants.PLATFORM_WEIXIN_CIRCLE);
                popup.refreshPlatforms();
            }
        }
    }

    private void configureSinaWeibo(ShareBoardPopup popup) {
        String swAppId = AppUrlManager.getAndroidResourceString(activity, "app_share_id_sina");
        String swAppKey = AppUrlManager.getAndroidResourceString(activity, "app_share_key_sina");
        if (swAppId==null || swAppId.length() == 0)
            swAppId = UserApp.getInstance().getCityInfo("APP_SETTINGS.SHARE_ID_SINA");
        if (swAppKey==null || swAppKey.length() == 0)
            swAppKey = UserApp.getInstance().getCityInfo("APP_SETTINGS.SHARE_KEY_SINA");
        // SINA follows the WEIXIN rule: a missing id or key removes its entry; otherwise the
        // credentials are registered and the entry is added once.
        if (swAppId == null || swAppId.length() <= 0 || swAppKey == null || swAppKey.length() <= 0) {
            if (popup != null) {
                shareParams.getPlatforms().remove(ShareConstants.PLATFORM_SINA);
                popup.refreshPlatforms();
            }
        }
        else {
            PlatformConfig.setSinaWeibo(swAppId, swAppKey, "http://sns.whalecloud.com");
            if (popup != null) {
                if (!shareParams.getPlatforms().contains(ShareConstants.PLATFORM_SINA)) shareParams.getPlatforms().add(ShareConstants.PLATFORM_SINA);
                popup.refreshPlatforms();
            }
        }
    }

    private void configureQQZone(ShareBoardPopup popup) {
        // A null URL removes both QQ entries. An empty URL removes them only when a popup is
        // given; with a null popup and an empty URL, the credential lookup below still runs.
        if (shareUrl==null || (shareUrl.length() == 0 && popup!=null)) {
            shareParams.getPlatforms().remove(ShareConstants.PLATFORM_QQ);
            shareParams.getPlatforms().remove(ShareConstants.PLATFORM_QZONE);
            if (popup != null) popup.refreshPlatforms();
            return;
        }
        String qqAppId = AppUrlManager.getAndroidResourceString(activity, "app_share_id_qq");
        String qqAppKey = AppUrlManager.getAndroidResourceString(activity, "app_share_key_qq");
        if (qqAppId==null || qqAppId.length() == 0)
            qqAppId = UserApp.getInstance().getCityInfo("APP_SETTINGS.SHARE_ID_QQ");
        if (qqAppKey==null || qqAppKey.length() == 0)
            qqAppKey = UserApp.getInstance().getCityInfo("APP_SETTINGS.SHARE_KEY_QQ");
        // Credentials are resolved as for WEIXIN; missing ones hide both QQ entries, and found
        // ones are registered and both entries added once.
        if (qqAppId == null || qqAppId.length() <= 0 || qqAppKey == null || qqAppKey.length() <= 0) {
            if (popup != null) {
                shareParams.getPlatforms().remove(ShareConstants.PLATFORM_QQ);
                shareParams.getPlatforms().remove(ShareConstants.PLATFORM_QZONE);
                popup.refreshPlatforms();
            }
        }
        else {
            PlatformConfig.setQQZone(qqAppId, qqAppKey);
            if (popup != null) {
                if (!shareParams.getPlatforms().contains(ShareConstants.PLATFORM_QQ)) shareParams.getPlatforms().add(ShareConstants.PLATFORM_QQ);
                if (!shareParams.getPlatforms().contains(ShareConstants.PLATFORM_QZONE)) shareParams.getPlatforms().add(ShareConstants.PLATFORM_QZONE);
                popup.refreshPlatforms();
            }
        }
    }

    /**
     * Without a URL, this sends the image if there is one, otherwise plain text. With a URL, it
     * sends web or video media titled with shareTitle or a fixed default, and the text serves as
     * both the description and the action text.
     */
    public void shareToWeixin() {
        ShareAction action = new ShareAction(activity);
        if (shareUrl==null) {
            if (shareImage != null) {
                action.withMedia(shareImage);
            }
            else {
                action.withText(shareText);
            }
        }
        else {
            if (shareType == 2) {
                UMVideo shareVideo = new UMVideo(shareUrl);
                if (shareTitle != null) shareVideo.setTitle(shareTitle);
                else shareVideo.setTitle("分享到微信");
                // The video thumb is set even when shareImage is null, while the web branch skips
                // a null image.
                shareVideo.setThumb(shareImage);
                shareVideo.setDescription(shareText);
                action.withMedia(shareVideo);
            }
            else {
                UMWeb shareWeb = new UMWeb(shareUrl);
                if (shareTitle != null) shareWeb.setTitle(shareTitle);
                else shareWeb.setTitle("分享到微信");
                if (shareImage != null) shareWeb.setThumb(shareImage);
                shareWeb.setDescription(shareText);
                action.withMedia(shareWeb);
            }
            action.withText(shareText);
        }
        // The listener from prepare reports the result, and setPlatform picks the target before
        // share() hands the action to the SDK.
        action.setCallback(listener);
        action.setPlatform(SHARE_MEDIA.WEIXIN);
        action.share();
    }

    /**
     * Same flow as shareToWeixin, but it targets WEIXIN_CIRCLE and uses a different default title.
     */
    public void shareToWeixinCircle() {
        ShareAction action = new ShareAction(activity);
        if (shareUrl==null) {
            if (shareImage != null) {
                action.withMedia(shareImage);
            }
            else {
                action.withText(shareText);
            }
        }
        else {
            if (shareType == 2) {
                UMVideo shareVideo = new UMVideo(shareUrl);
                if (shareTitle != null) shareVideo.setTitle(shareTitle);
                else shareVideo.setTitle("分享到朋友圈");
                shareVideo.setThumb(shareImage);
                shareVideo.setDescription(shareText);
                action.withMedia(shareVideo);
            }
            else {
                UMWeb shareWeb = new UMWeb(shareUrl);
                if (shareTitle != null) shareWeb.setTitle(shareTitle);
                else shareWeb.setTitle("分享到朋友圈");
                if (shareImage != null) shareWeb.setThumb(shareImage);
                shareWeb.setDescription(shareText);
                action.withMedia(shareWeb);
            }
            action.withText(shareText);
        }
        action.setCallback(listener);
        action.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE);
        action.share();
    }

    /**
     * Unlike the WEIXIN methods, a missing URL sends nothing through the SDK; it shows a toast and
     * opens the system chooser.
     */
    public void shareToQQ() {
        if (shareUrl==null) {
            UserApp.showShortToast("没有分享链接，使用默认分享功能");
            shareWithChooser();
        }
        else {
            ShareAction action = new ShareAction(activity);
            // The text is set before the media here, while the WEIXIN methods set it after the
            // media and only when a URL exists.
            action.withText(shareText);
            if (shareType == 2) {
                UMVideo shareVideo = new UMVideo(shareUrl);
                if (shareTitle != null) shareVideo.setTitle(shareTitle);
                else shareVideo.setTitle("分享到QQ");
                shareVideo.setThumb(shareImage);
                shareVideo.setDescription(shareText);
                action.withMedia(shareVideo);
            }
            else {
                UMWeb shareWeb = new UMWeb(shareUrl);
                if (shareTitle != null) shareWeb.setTitle(shareTitle);
                else shareWeb.setTitle("分享到QQ");
                if (shareImage != null) shareWeb.setThumb(shareImage);
                shareWeb.setDescription(shareText);
                action.withMedia(shareWeb);
            }
            action.setCallback(listener);
            action.setPlatform(SHARE_MEDIA.QQ);
            action.share();
        }
    }

    /**
     * Same flow as shareToQQ, targeting QZONE.
     */
    public void shareToQZone() {
        if (shareUrl==null) {
            UserApp.showShortToast("没有分享链接，使用默认分享功能");
            shareWithChooser();
        }
        else {
            ShareAction action = new ShareAction(activity);
            action.withText(shareText);
            if (shareType == 2) {
                UMVideo shareVideo = new UMVideo(shareUrl);
                if (shareTitle != null) shareVideo.setTitle(shareTitle);
                else shareVideo.setTitle("分享到QQ空间");
                shareVideo.setThumb(shareImage);
                shareVideo.setDescription(shareText);
                action.withMedia(shareVideo);
            }
            else {
                UMWeb shareWeb = new UMWeb(shareUrl);
                if (shareTitle != null) shareWeb.setTitle(shareTitle);
                else shareWeb.setTitle("分享到QQ空间");
                if (shareImage != null) shareWeb.setThumb(shareImage);
                shareWeb.setDescription(shareText);
                action.withMedia(shareWeb);
            }
            action.setCallback(listener);
            action.setPlatform(SHARE_MEDIA.QZONE);
            action.share();
        }
    }

    /**
     * Same flow as shareToQQ, targeting SINA; it is reached only through shareOn.
     */
    private void shareToSinaWeibo() {
        if (shareUrl==null) {
            UserApp.showShortToast("没有分享链接，使用默认分享功能");
            shareWithChooser();
        }
        else {
            ShareAction action = new ShareAction(activity);
            action.withText(shareText);
            if (shareType == 2) {
                UMVideo shareVideo = new UMVideo(shareUrl);
                if (shareTitle != null) shareVideo.setTitle(shareTitle);
                else shareVideo.setTitle("分享到微博");
                shareVideo.setThumb(shareImage);
                shareVideo.setDescription(shareText);
                action.withMedia(shareVideo);
            }
            else {
                UMWeb shareWeb = new UMWeb(shareUrl);
                if (shareTitle != null) shareWeb.setTitle(shareTitle);
                else shareWeb.setTitle("分享到微博");
                if (shareImage != null) shareWeb.setThumb(shareImage);
                shareWeb.setDescription(shareText);
                action.withMedia(shareWeb);
            }
            action.setCallback(listener);
            action.setPlatform(SHARE_MEDIA.SINA);
            action.share();
        }
    }

    /**
     * Sends through the platform's ACTION_SEND chooser instead of the SDK and its listener, so no
     * success broadcast or hit record follows.
     */
    public void shareWithChooser() {
        // The default subject is kept in shareTitle, so any later SDK share from this helper also
        // uses it as its title.
        if (shareTitle==null || shareTitle.length()==0) {
            shareTitle = "分享";
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        if (shareFileUri != null) {
            // The file URI is turned back into a path and wrapped in a content URI from the
            // FileProvider with this authority, which must match a provider declared for the app.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "com.lorrazo.sq_common.fileProvider", new File(shareFileUri.getPath())));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/*");
        }
        activity.startActivity(Intent.createChooser(intent, "请选择分享方式"));
    }

    /**
     * Posts a share hit for the item to the current base URL without a progress display; the
     * success callback calls it.
     */
    private void recordShareHit(Context context, String itemId) {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.custDataUrl = UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=hit";
        Map<String, Object> postParams = new HashMap<String, Object>();
        postParams.put("userId", DataUtils.toStr(UserApp.getInstance().getUserId()));
        // Device fields and app fields are each joined with "::" separators.
        postParams.put("devInfo", UserApp.getInstance().getPlatformName() + "::" + UserApp.getInstance().getDeviceId2() + "::" + UserApp.getInstance().getDeviceModel());
        postParams.put("appInfo", UserApp.getAppType() + "::" + UserApp.getAppPackage() + "::" + UserApp.getAppVersion());
        postParams.put("itemId", itemId);
        postParams.put("hitType", "3");
        postParams.put("hitTypeName", "分享");
        // The current time in milliseconds, sent as a string.
        postParams.put("tk", Long.toString(System.currentTimeMillis()));
        dataLoader.postParams = postParams;
        dataLoader.showProgress = false;
        dataLoader.init(context, 1);
        dataLoader.refreshData();
    }

    /**
     * Maps SDK platforms to the codes put in the SHARE_SUCCESS broadcast: QQ is 1, QZONE 2, WEIXIN
     * 3, WEIXIN_CIRCLE 4 and SINA 7.
     */
    private String platformCode(SHARE_MEDIA platform) {
        if (platform == SHARE_MEDIA.QQ) return "1";
        else if (platform == SHARE_MEDIA.QZONE) return "2";
        else if (platform == SHARE_MEDIA.WEIXIN) return "3";
        else if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) return "4";
        else if (platform == SHARE_MEDIA.SINA) return "7";
        // Any other platform gets 999.
        return "999";
    }

    /**
     * Sends to the platform chosen in the share board by calling its share method; a null or
     * unmatched platform does nothing.
     */
    public void shareOn(SharePlatform platform) {
        if (platform == null) return;
        if (platform.equals(ShareConstants.PLATFORM_WEIXIN)) {
            shareToWeixin();
        }
        else if (platform.equals(ShareConstants.PLATFORM_WEIXIN_CIRCLE)) {
            shareToWeixinCircle();
        }
        else if (platform.equals(ShareConstants.PLATFORM_QQ)) {
            shareToQQ();
        }
        else if (platform.equals(ShareConstants.PLATFORM_QZONE)) {
            shareToQZone();
        }
        else if (platform.equals(ShareConstants.PLATFORM_SINA)) {
            shareToSinaWeibo();
        }
        else if (platform.equals(ShareConstants.PLATFORM_SYSTEM)) {
            shareWithChooser();
        }
    }
}
