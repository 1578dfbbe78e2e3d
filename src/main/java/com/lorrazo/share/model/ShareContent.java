package com.lorrazo.share.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a screen offers to share: title, text, link, image (URL, Bitmap or resource), the shared
 * item's id, extra parameters for the share page, and the request code and app config the share
 * screen is started with.
 */
public class ShareContent {
	private String title;
	private String content;
	private String url;
	private Object image;
	private String itemId;
	private Map<String, String> shareParams = new HashMap<String, String>();
	private int requestCode;
	private String configValue;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Object getImage() {
		return image;
	}

	public void setImage(Object image) {
		this.image = image;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public Map<String, String> getShareParams() {
		return shareParams;
	}

	public void setShareParams(Map<String, String> shareParams) {
		this.shareParams = shareParams;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	public String getConfigValue() {
		return configValue;
	}

	public void setConfigValue(String configValue) {
		this.configValue = configValue;
	}

	private int shareType;
	private boolean shareEnabled = true;
	private ArrayList<SharePlatform> platforms = new ArrayList<SharePlatform>(ShareConstants.DEFAULT_PLATFORMS);
	private SharePlatform sharePlatform;

	public void setImageBitmap(Bitmap bitmap) {
		this.image = bitmap;
	}

	/** Each value goes into the share parameters as text. */
	public void setExtraParams(Map<String, Object> params) {
		for (Map.Entry<String, Object> e : params.entrySet())
			shareParams.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
	}

	public int getShareType() {
		return shareType;
	}

	public void setShareType(int shareType) {
		this.shareType = shareType;
	}

	public boolean isShareEnabled() {
		return shareEnabled;
	}

	public void setShareEnabled(boolean shareEnabled) {
		this.shareEnabled = shareEnabled;
	}

	/** A copy of the given list, which the share board may edit in place. */
	public void setPlatforms(List<SharePlatform> list) {
		platforms = new ArrayList<SharePlatform>(list);
	}

	public ArrayList<SharePlatform> getPlatforms() {
		return platforms;
	}

	public void addCustomPlatform(CustomSharePlatform platform) {
		platforms.add(platform);
	}

	/** The link the share points to (set by setUrl). */
	public String getShareUrl() {
		return url;
	}

	/** A content with its own platform is shared there without the share board. */
	public boolean isDirectShare() {
		return sharePlatform != null;
	}

	public SharePlatform getSharePlatform() {
		return sharePlatform;
	}
}
