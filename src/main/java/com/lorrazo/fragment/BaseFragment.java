package com.lorrazo.fragment;

/** Base of the app's page fragments; a NettedFragment. */
public class BaseFragment extends NettedFragment {
}
