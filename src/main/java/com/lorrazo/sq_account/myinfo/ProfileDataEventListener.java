/*
 * On load, replaces the activity's books and rankings with the reply's itemList and rankList map
 * lists. It then builds a new BookAdapter for each list and sets them on the two list views. Last,
 * it lets ProfileTabClickListener.show choose which list is visible. Errors show in a dialog, and
 * cancel does nothing.
 */
package com.lorrazo.sq_account.myinfo;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;

/** The books (itemList) and the ranking (rankList) of FriendReadInfoActivity's user, into its two lists. */
class ProfileDataEventListener implements CtDataLoader.OnCtDataEvent {
    private final FriendReadInfoActivity activity;

    ProfileDataEventListener(FriendReadInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDataLoaded(CtDataLoader loader) {
        // Cleared first, so a repeat load replaces the rows instead of appending to them.
        activity.books.clear();
        activity.books.addAll(DataUtils.getMapList(loader.dataMap, null, "itemList", "colNameList"));
        activity.rankings.clear();
        activity.rankings.addAll(DataUtils.getMapList(loader.dataMap, null, "rankList", "colNameList"));
        activity.collectionAdapter = activity.new BookAdapter(activity, activity.books);
        activity.rankAdapter = activity.new BookAdapter(activity, activity.rankings);
        activity.collectionListView.setAdapter(activity.collectionAdapter);
        activity.rankListView.setAdapter(activity.rankAdapter);
        // Runs after both lists are filled, so the empty view matches the new sizes.
        ProfileTabClickListener.show(activity);
    }

    @Override
    public void onDataError(String msg) {
        UserApp.showDialogMessage(activity, "错误", msg);
    }

    @Override
    public void onDataCanceled() {
    }

    @Override
    public void afterFetchData() {
    }
}
