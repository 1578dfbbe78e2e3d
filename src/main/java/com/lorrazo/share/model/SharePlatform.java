package com.lorrazo.share.model;

/**
 * A place a share can go (WeChat, QQ, the system chooser, or a screen's own action), shown on the
 * share board by name and icon; two platforms are the same when their ids are.
 */
public class SharePlatform {
	private final String id;
	private final String name;
	private final int iconRes;

	public SharePlatform(String id, String name, int iconRes) {
		this.id = id;
		this.name = name;
		this.iconRes = iconRes;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getIconRes() {
		return iconRes;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SharePlatform && id != null && id.equals(((SharePlatform) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
