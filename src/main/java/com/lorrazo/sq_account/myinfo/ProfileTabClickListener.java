package com.lorrazo.sq_account.myinfo;

import android.view.View;

/** The 收藏 tab of FriendReadInfoActivity: selected shows the user's books, else the ranking. */
class ProfileTabClickListener implements View.OnClickListener {
    private final FriendReadInfoActivity activity;

    ProfileTabClickListener(FriendReadInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.tabView.setSelected(!activity.tabView.isSelected());
        show(activity);
    }

    /** Shows the list the tab selects, or the empty view when that list has no rows. */
    static void show(FriendReadInfoActivity activity) {
        boolean books = activity.tabView.isSelected();
        activity.collectionListView.setVisibility(books ? View.VISIBLE : View.GONE);
        activity.rankListView.setVisibility(books ? View.GONE : View.VISIBLE);
        activity.countView.setVisibility((books ? activity.books : activity.rankings).isEmpty() ? View.VISIBLE : View.GONE);
    }
}
