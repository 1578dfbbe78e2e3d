package com.lorrazo.sq_address;

import com.lorrazo.fragment.list.CtListAdapter;
import com.lorrazo.sq_products.R;

/** Address rows; the row, its edit and delete views carry the commands MyAddressActivity runs. */
public class AddressListAdapter extends CtListAdapter {

    public AddressListAdapter() {
        itemLayoutId = R.layout.sq_address_item;
    }
}
