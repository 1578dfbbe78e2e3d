/*
 * Opens the generic CtActivity screen with the layout name act_enterinfo, which is put on the
 * intent before super.onCreate runs.
 */
package com.lorrazo.sq_account.myinfo;

import android.os.Bundle;

import com.lorrazo.ba.ctact.CtActivity;

public class EnterInfoActivity  extends CtActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("layout","act_enterinfo");
		super.onCreate(savedInstanceState);
    }
}
