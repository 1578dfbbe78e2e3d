package com.lorrazo.sq_daren;

import com.lorrazo.fragment.NettedFragment;

/**
 * The works tab of a daren's page: the works grid (staggered, no banner) limited to the works
 * created by that daren (cvtId 17743 with addparam_darenid).
 */
public class DarenUserFragmentFactory {
    public static NettedFragment newInstance(String darenId) {
        DarenListFragment fragment = DarenListFragment.newInstance("0");
        fragment.getArguments().putString("darenId", darenId);
        return fragment;
    }
}
