/*
 * Turns the loaded portrait drawable into a bitmap, makes a round copy with BitmapUtil, stores the
 * copy on the activity and shows it in the avatar view; the error, cancel and after-fetch
 * callbacks do nothing.
 */
package com.lorrazo.sq_account.myinfo;

import android.graphics.Bitmap;

import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;

/** The portrait of FriendReadInfoActivity's user, shown round once loaded. */
class AvatarLoadListener implements CtDataLoader.OnCtDataEvent {
    private final FriendReadInfoActivity activity;

    /** imageUrl is the portrait the loader was started with. */
    AvatarLoadListener(FriendReadInfoActivity activity, String imageUrl) {
        this.activity = activity;
    }

    @Override
    public void onDataLoaded(CtDataLoader loader) {
        CtWebImageLoader image = (CtWebImageLoader) loader;
        // With no drawable, whatever avatar was shown before stays.
        if (image.drawable == null) return;
        Bitmap bm = FriendReadInfoActivity.toBitmap(image.drawable);
        activity.avatarBitmap = BitmapUtil.toAvatarBitmap(bm);
        activity.avatarView.setImageBitmap(activity.avatarBitmap);
        // Only the intermediate bitmap is recycled; the shown bitmap is a separate one drawn by
        // toAvatarBitmap.
        bm.recycle();
    }

    @Override
    public void onDataError(String msg) {
    }

    @Override
    public void onDataCanceled() {
    }

    @Override
    public void afterFetchData() {
    }
}
