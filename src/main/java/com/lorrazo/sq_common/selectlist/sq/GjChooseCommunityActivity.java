package com.lorrazo.sq_common.selectlist.sq;

/**
 * The community choice of the guanjia build (SqCommonLibLoader's choose_community there): the
 * same screen as ChooseCommunityActivity.
 */
public class GjChooseCommunityActivity extends ChooseCommunityActivity {
}
