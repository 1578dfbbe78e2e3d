package com.lorrazo.sq_business;

import com.lorrazo.fragment.list.CtListAdapter;
import com.lorrazo.sq_events.R;

/** Rows of the user's shops; a row opens its shop page. */
public class BusinessListAdapter extends CtListAdapter {

    public BusinessListAdapter() {
        itemLayoutId = R.layout.sq_business_item;
    }
}
