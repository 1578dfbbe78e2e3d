/*
 * Drives the contacts list and the organisation page through app URLs after logging in, and checks
 * what the screens show and which activity each tap starts. Every test logs in through the login
 * form first. It then waits for list or grid adapters to fill, because the screens load their rows
 * asynchronously. List positions are offset by the header count, so the first data row sits just
 * after the headers. The organisation tests all use org 701, whose member grid holds two entries
 * before anyone joins.
 */
package com.lorrazo.sq_message;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.lr_plaza.QRcodeActivity;
import com.lorrazo.sq_message.contacts.group.OrgInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import server.StandInTest;

/** The contacts screen (通讯录) from the me tab's entry and an organisation's page, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends StandInTest {

	/**
	 * Fills the login form by view name through CtActEnvHelper with the shared password, taps the
	 * login button and blocks until UserApp reports a session; each test calls it before opening
	 * any screen.
	 */
	private void login(String user) throws Exception {
		Activity login = open(host, "app://login/");
		CtActEnvHelper.setViewValue(login, "username", user);
		CtActEnvHelper.setViewValue(login, "password", "123456");
		login.findViewById(com.lorrazo.wisq_account.R.id.btn_login).performClick();
		waitFor(() -> UserApp.getInstance().isLoggedIn());
	}

	@Test
	public void myContactsAreListedByLetterAndARowOpensTheContact() throws Exception {
		login("13800000001");
		Activity contacts = open(host, "act://com.lorrazo.sq_message.contacts.PhoneContactsListActivity/?checkLogin=4");
		final ListView list = (ListView) contacts.findViewById(R.id.phone_contacts_fragment);
		final int first = list.getHeaderViewsCount();
		// Waits until exactly three data rows remain after headers and footers are subtracted from
		// the adapter count; comparing with 3 proves the whole contact list for this account has
		// loaded, not just that the adapter exists.
		waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 3);
		// Adapter items are maps keyed by column, so positions first and first + 2, the first and
		// third contacts, are read through their NICKNAME entry.
		assertEquals("李四", ((Map<?, ?>) list.getAdapter().getItem(first)).get("NICKNAME"));
		assertEquals("赵六", ((Map<?, ?>) list.getAdapter().getItem(first + 2)).get("NICKNAME"));
		// Passing a null convertView inflates a fresh row bound to the first contact, which lets
		// the test read its letter header and click it without laying out the list.
		View row = list.getAdapter().getView(first, null, list);
		TextView letter = (TextView) row.findViewById(R.id.contact_letter);
		// The first row of a letter group shows that letter, and the first contact sorts under L.
		assertEquals(View.VISIBLE, letter.getVisibility());
		assertEquals("L", letter.getText().toString());

		// The click starts the contact's info screen; the test reads the started intent instead of
		// running it, and the id extra is the contact's ID as a string.
		row.performClick();
		Intent opened = shadowOf(contacts).getNextStartedActivity();
		assertEquals("com.lorrazo.sq_message.contacts.ContactInfoActivity", opened.getComponent().getClassName());
		assertEquals("1002", opened.getStringExtra("id"));
	}

	@Test
	public void theCreatorEditsTheIntroAndTheOrganisationPageShowsIt() throws Exception {
		login("13800000001");
		// Goes through the URL router and then builds the started intent with a controller, so ctl
		// can pause and resume the same page later in the test.
		UserApp.gotoUrlWithContext(host, "act://com.lorrazo.sq_message.contacts.group.OrgInfoActivity/?orgId=701&orgName=协会");
		ActivityController<OrgInfoActivity> ctl = Robolectric.buildActivity(OrgInfoActivity.class, shadowOf(host).getNextStartedActivity()).setup();
		final OrgInfoActivity org = (OrgInfoActivity) ctl.get();
		final TextView intro = (TextView) org.findViewById(R.id.intro_edit_view);
		// The page shows the intro behind a 简介： prefix, and the wait also marks the end of its
		// loading.
		waitFor(() -> "简介：社区志愿服务".equals(intro.getText().toString()));
		assertEquals("阳光志愿者协会", ((TextView) org.findViewById(R.id.nameView)).getText().toString());
		assertEquals(2, ((GridView) org.findViewById(R.id.memberGrid)).getAdapter().getCount());
		// The edit icon is visible for account 13800000001 on org 701; the non-member test expects
		// it GONE for another account.
		assertEquals(View.VISIBLE, org.findViewById(R.id.editIntroIcon).getVisibility());

		intro.performClick();
		// The edit screen opens with the bare intro, without the prefix the page adds.
		Activity edit = started(org);
		assertEquals("社区志愿服务", ((TextView) edit.findViewById(R.id.content_edit)).getText().toString());
		((TextView) edit.findViewById(R.id.content_edit)).setText("每月义诊");
		edit.findViewById(R.id.submit_view).performClick();
		waitFor(edit::isFinishing);
		// The page is paused and resumed so it can fetch the changed intro, which the final wait
		// expects to see.
		ctl.pause().resume();
		waitFor(() -> "简介：每月义诊".equals(intro.getText().toString()));
	}

	@Test
	public void theCreatorsAddIconShowsTheOrganisationsQrCode() throws Exception {
		login("13800000001");
		Activity org = open(host, "act://com.lorrazo.sq_message.contacts.group.OrgInfoActivity/?orgId=701");
		// An adapter on the member grid marks the page as loaded before its buttons are used.
		waitFor(() -> ((GridView) org.findViewById(R.id.memberGrid)).getAdapter() != null);
		org.findViewById(R.id.more_member_view).performClick();
		Activity members = started(org);
		// The add icon on the member screen opens QRcodeActivity; its image is filled
		// asynchronously, so the wait passes only once the drawable is a bitmap 200 pixels wide.
		members.findViewById(R.id.add_icon).performClick();
		Activity qr = started(members);
		assertEquals(QRcodeActivity.class, qr.getClass());
		ImageView code = (ImageView) qr.findViewById(R.id.qr_image);
		waitFor(() -> code.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) code.getDrawable()).getBitmap().getWidth() == 200);
	}

	@Test
	public void aNonMemberIsAskedToJoinAndJoins() throws Exception {
		login("13800000002");
		// With checkIsMember set, the page asks this non-member to join through a dialog titled
		// 加入组织.
		Activity org = open(host, "act://com.lorrazo.sq_message.contacts.group.OrgInfoActivity/?orgId=701&checkIsMember=(Boolean)true");
		waitFor(() -> dialog("加入组织") != null);
		assertEquals(View.GONE, org.findViewById(R.id.editIntroIcon).getVisibility());
		dialog("加入组织").getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		final GridView members = (GridView) org.findViewById(R.id.memberGrid);
		// Confirming the join adds this account, so the member grid grows from two entries to
		// three.
		waitFor(() -> members.getAdapter().getCount() == 3);
	}

	@Test
	public void aMemberOfTheOrganisationIsAddedToMyContacts() throws Exception {
		login("13800000002");
		Activity org = open(host, "act://com.lorrazo.sq_message.contacts.group.OrgInfoActivity/?orgId=701");
		waitFor(() -> ((GridView) org.findViewById(R.id.memberGrid)).getAdapter() != null);
		org.findViewById(R.id.more_member_view).performClick();
		Activity members = started(org);
		final GridView grid = (GridView) members.findViewById(R.id.gridView);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		// Calls the long-click listener directly with a null view; position 1 is the second
		// member, and the confirmation dialog that follows is titled with that member's name.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
		dialog("王五").getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// settle lets the add request complete before the toast is read.
		settle();
		assertEquals("已添加为联系人", ShadowToast.getTextOfLatestToast());

		Activity contacts = open(host, "act://com.lorrazo.sq_message.contacts.PhoneContactsListActivity/?checkLogin=4");
		final ListView list = (ListView) contacts.findViewById(R.id.phone_contacts_fragment);
		// This account now has two contacts, so exactly two data rows are awaited.
		waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
		// the new contact has no pinyin letter (PY): it is listed under # after the lettered ones
		assertEquals("王五", ((Map<?, ?>) list.getAdapter().getItem(list.getHeaderViewsCount() + 1)).get("NICKNAME"));
	}
}
