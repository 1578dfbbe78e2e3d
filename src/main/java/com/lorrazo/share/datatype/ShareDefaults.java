package com.lorrazo.share.datatype;

import com.lorrazo.share.model.ShareConstants;

/**
 * The image a share carries when its screen has none: the app's icon.
 */
public final class ShareDefaults {
	public static final String DEFAULT_ICON = ShareConstants.IMAGE_APP_ICON;

	private ShareDefaults() {
	}
}
