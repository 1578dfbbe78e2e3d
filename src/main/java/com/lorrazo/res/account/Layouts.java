package com.lorrazo.res.account;

import com.lorrazo.wisq_account.R;

/**
 * The account screens' layouts, as the generated R ids.
 */
public final class Layouts {
    public static final int an_search = R.layout.act_an_search;
    public static final int my_collection = R.layout.my_collection;
    public static final int my_comment = R.layout.my_comment;
    public static final int friend_read_info = R.layout.friend_read_info;
    public static final int book_item = R.layout.book_item;
}
