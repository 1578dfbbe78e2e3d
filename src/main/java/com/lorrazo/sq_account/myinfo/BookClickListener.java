package com.lorrazo.sq_account.myinfo;

import android.view.View;

import com.lorrazo.ba.app.UserApp;

/** A book row of FriendReadInfoActivity: opens the book by its id (act://book_info/). */
class BookClickListener implements View.OnClickListener {
    private final FriendReadInfoActivity.BookAdapter adapter;
    private final int bookId;

    BookClickListener(FriendReadInfoActivity.BookAdapter adapter, int bookId) {
        this.adapter = adapter;
        this.bookId = bookId;
    }

    @Override
    public void onClick(View v) {
        UserApp.gotoUrlWithContext(adapter.context, "act://book_info/?bookId=" + bookId);
    }
}
