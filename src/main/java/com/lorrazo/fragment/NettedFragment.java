package com.lorrazo.fragment;

import android.support.v4.app.Fragment;

/** Base of the app's fragments. */
public class NettedFragment extends Fragment {

    /** A fragment of this fragment's layout, else one of the activity's. */
    public Fragment findFragment(int id) {
        Fragment f = getChildFragmentManager().findFragmentById(id);
        if (f == null && getFragmentManager() != null) f = getFragmentManager().findFragmentById(id);
        return f;
    }
}
