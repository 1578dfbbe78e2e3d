package com.lorrazo.sq_address;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_products.CommerceTestBase;
import com.lorrazo.sq_products.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The address book: list, add with its checks, delete after asking, and a refused edit. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookTest extends CommerceTestBase {

	/**
	 * Finds the list fragment by its container id; callers read its listLoader and headerAdapter.
	 */
	private MyAddressListFragment list(MyAddressActivity book) {
		return (MyAddressListFragment) book.findFragment(R.id.frg_wxlist);
	}

	private MyAddressActivity openBook(int count) throws Exception {
		logIn();
		MyAddressActivity book = open(host, "act://myAddress/");
		// count is the number of rows expected at start; every test here passes 1.
		waitFor(() -> list(book).listLoader.getDataList().size() == count);
		return book;
	}

	@Test
	public void addedAddressIsSavedAndListed() throws Exception {
		MyAddressActivity book = openBook(1);
		tap(book, "btn_add");
		ShadowActivity.IntentForResult add = shadowOf(book).getNextStartedActivityForResult();
		AddAddressActivity form = Robolectric.buildActivity(AddAddressActivity.class, add.intent).setup().get();
		CtActEnvHelper.setViewValue(form, "et_username", "李四");
		// Submitting with only a name must show the incomplete-form toast and leave the form open.
		tap(form, "button");
		assertEquals("您还有信息未填好", ShadowToast.getTextOfLatestToast());
		CtActEnvHelper.setViewValue(form, "et_phone", "13800000002");
		CtActEnvHelper.setViewValue(form, "et_detailAddr", "2栋202");
		CtActEnvHelper.setViewValue(form, "tv_myarea", "幸福小区");
		tap(form, "button");
		waitFor(form::isFinishing);
		assertEquals(2, rows("addresses").size());
		assertTrue(rows("addresses").get(1).containsValue("李四"));
		// The form's result intent is handed to the book through receiveResult, after which the
		// list must reload to two rows.
		shadowOf(book).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		waitFor(() -> list(book).listLoader.getDataList().size() == 2);
	}

	@Test
	public void deleteAsksFirst() throws Exception {
		MyAddressActivity book = openBook(1);
		// Builds the first row view from the header adapter so its delete button can be clicked
		// directly.
		View row = list(book).headerAdapter.getView(0, null, list(book).refreshLayout);
		row.findViewById(R.id.btn_del).performClick();
		AlertDialog ask = dialog("提示");
		assertNotNull(ask);
		assertEquals("确定要删除该地址？", String.valueOf(shadowOf(ask).getMessage()));
		// Only the dialog's positive button deletes; the table must then be empty.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows("addresses").isEmpty());
	}

	@Test
	public void editFromTheListIsSavedAndARefusedOneKeepsTheForm() throws Exception {
		MyAddressActivity book = openBook(1);
		list(book).headerAdapter.getView(0, null, list(book).refreshLayout).findViewById(R.id.btn_modify).performClick();
		ShadowActivity.IntentForResult edit = shadowOf(book).getNextStartedActivityForResult();
		AddAddressActivity form = Robolectric.buildActivity(AddAddressActivity.class, edit.intent).setup().get();
		assertEquals("张三", text(form, "et_username"));
		CtActEnvHelper.setViewValue(form, "et_phone", "13900000000");
		tap(form, "button");
		waitFor(form::isFinishing);
		assertTrue(rows("addresses").get(0).containsValue("13900000000"));

		// A second form built from the same edit intent; clearing the table before submitting
		// makes the save fail, and the form must show an error dialog and stay open.
		AddAddressActivity refused = Robolectric.buildActivity(AddAddressActivity.class, edit.intent).setup().get();
		rows("addresses").clear();
		tap(refused, "button");
		waitFor(() -> dialog("错误") != null);
		assertFalse(refused.isFinishing());
	}
}
