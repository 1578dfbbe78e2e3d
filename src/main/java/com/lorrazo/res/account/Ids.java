/*
 * Holds the account screens' view ids as constants, each set to the id of the same name in the
 * generated R class of com.lorrazo.wisq_account, so those screens can use them through this
 * package.
 */
package com.lorrazo.res.account;

import com.lorrazo.wisq_account.R;

/**
 * The account screens' view ids, as the generated R ids.
 */
public final class Ids {
    /**
     * Each name matches its R id, so an id renamed or removed in a layout must be renamed or
     * removed here as well, or this class no longer compiles.
     */
    public static final int search_input = R.id.search_input;
    public static final int search_list = R.id.search_list;
    public static final int search_empty = R.id.search_empty;
    public static final int no_data = R.id.no_data;
    public static final int my_collection_list = R.id.my_collection_list;
    public static final int title_text = R.id.title_text;
    public static final int comment_fragment = R.id.comment_fragment;
    public static final int user_avatar = R.id.user_avatar;
    public static final int user_nickname = R.id.user_nickname;
    public static final int user_name = R.id.user_name;
    public static final int rank_list = R.id.rank_list;
    public static final int collection_list = R.id.collection_list;
    public static final int tab_view = R.id.tab_view;
    public static final int follow_button = R.id.follow_button;
    public static final int book_cover = R.id.book_cover;
    public static final int book_title = R.id.book_title;
    public static final int book_author = R.id.book_author;
    public static final int book_desc = R.id.book_desc;
}
