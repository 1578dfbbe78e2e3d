/*
 * Covers a shop's homepage as its creator sees it, signing a shop up from a saved draft, and the
 * sign-up form's own checks, each after logIn and against the shops, attachments and withdrawals
 * rows. In the draft test saveBusinessDraft must run before the form opens, because the form is
 * opened with draftKey=d1 and its title must come from that draft; after a successful sign-up the
 * draft must no longer load.
 */
package com.lorrazo.sq_business;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.sq_common.draft.DraftHelper;
import com.lorrazo.sq_events.R;
import com.lorrazo.sq_products.CommerceTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The shop page and signing up a shop from a draft. */
@RunWith(RobolectricTestRunner.class)
public class BusinessTest extends CommerceTestBase {

	@Test
	public void creatorSeesTheShopWithItsEventsAndWithdraws() throws Exception {
		logIn();
		// itemId 4001 selects the shop; its events list is expected to hold two rows.
		SqBusinessHomepageActivity shop = open(host, "act://sq_shopInfo/?itemId=4001");
		BusinessEventListFragment events = (BusinessEventListFragment) shop.findFragment(R.id.frg_wxlist);
		waitFor(() -> events.listLoader.getDataList().size() == 2);
		assertEquals("幸福超市", text(shop, "middle_title"));
		// The view at adapter position 1 holds the picture count and publish area; its "2张" count
		// matches the two pictures the picture grid later shows.
		View header = events.refreshLayout.getAdapter().getView(1, null, events.refreshLayout);
		assertEquals("2张", ((android.widget.TextView) header.findViewById(R.id.tv_picCount)).getText().toString());
		assertEquals(View.VISIBLE, header.findViewById(R.id.ll_publish).getVisibility());
		assertEquals(View.VISIBLE, shop.findViewById(R.id.iv_share).getVisibility());
		header.findViewById(R.id.tv_picCount).performClick();
		SqBusinessPicActivity pics = started(shop);
		assertEquals(2, ((android.widget.GridView) pics.findViewById(R.id.gv_pic)).getAdapter().getCount());
		// Row 0 of the header adapter must show the tv_mine marker for the logged-in creator.
		View mine = events.headerAdapter.getView(0, null, events.refreshLayout);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.tv_mine).getVisibility());

		tap(shop, "btn_tixian");
		AlertDialog ask = dialog("提现");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("申请成功");
		// The withdrawal request is recorded with bnid equal to the shop's itemId.
		assertEquals("4001", rows("withdrawals").get(0).get("bnid"));
	}

	@Test
	public void shopFromADraftIsUploadedAndSignedUp() throws Exception {
		logIn();
		List<Map<String, Object>> pics = new ArrayList<Map<String, Object>>();
		// Two temporary jpg files of three bytes each become the draft's pictures; the first path
		// is passed again as the cover argument.
		for (int i = 0; i < 2; i++) {
			File f = File.createTempFile("pic", ".jpg");
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write(new byte[]{1, 2, 3});
			}
			Map<String, Object> pic = new HashMap<String, Object>();
			pic.put("path", f.getAbsolutePath());
			pics.add(pic);
		}
		DraftHelper.saveBusinessDraft(host, "d1", "", "1", "幸福小区", "超市", "新店", "幸福小区2号", "39.9", "116.4",
				"09:00", "21:00", "010-1", "1", "0", "便民", pics, String.valueOf(pics.get(0).get("path")));
		// Attachment count before the upload; after sign-up it must be three higher, which matches
		// the two pictures and the cover.
		int attached = rows("attachments").size();
		SqPublishBusinessActivity form = open(host, "act://sq_publish_business/?draftKey=d1");
		assertEquals("新店", text(form, "et_title"));
		tap(form, "creat_plaza");
		waitFor(form::isFinishing);
		assertEquals("商家入驻成功", ShadowToast.getTextOfLatestToast());
		assertEquals(attached + 3, rows("attachments").size());
		Map<String, Object> shop = rows("shops").get(rows("shops").size() - 1);
		assertEquals("新店", shop.get("商家名称"));
		// Opening and closing times from the draft are joined with "~" into one field, so 09:00
		// and 21:00 give "09:00~21:00".
		assertEquals("09:00~21:00", shop.get("营业时间"));
		// loadDraft must return null once the sign-up has succeeded.
		assertNull(DraftHelper.loadDraft(host, "sq_business", "d1"));
		SqBusinessSettledActivity mine = open(host, "act://sq_myshopList/");
		MyBusinessListFragment list = (MyBusinessListFragment) mine.findFragment(R.id.frg_wxlist);
		waitFor(() -> list.listLoader.getDataList().size() == 2);
	}

	@Test
	public void signUpNeedsACoverAndTakesAtMostNinePictures() throws Exception {
		logIn();
		SqBusinessSettledActivity mine = open(host, "act://sq_myshopList/");
		MyBusinessListFragment list = (MyBusinessListFragment) mine.findFragment(R.id.frg_wxlist);
		waitFor(() -> list.listLoader.getDataList().size() == 1);
		android.widget.ListAdapter adapter = list.refreshLayout.getAdapter();
		// Scans rows from the last one back for a row whose first child is a TextView reading
		// "添加店铺", clicks that child and stops; rows of any other shape are skipped.
		for (int i = adapter.getCount() - 1; i >= 0; i--) {
			View row = adapter.getView(i, null, list.refreshLayout);
			if (row instanceof android.view.ViewGroup && ((android.view.ViewGroup) row).getChildAt(0) instanceof android.widget.TextView
					&& "添加店铺".contentEquals(((android.widget.TextView) ((android.view.ViewGroup) row).getChildAt(0)).getText())) {
				((android.view.ViewGroup) row).getChildAt(0).performClick();
				break;
			}
		}
		SqPublishBusinessActivity form = started(mine);
		tap(form, "creat_plaza");
		// Submitting with no cover is refused with a toast.
		assertEquals("商家封面不能为空", ShadowToast.getTextOfLatestToast());
		ArrayList<String> paths = new ArrayList<String>();
		// Ten picked paths, one over the limit of nine, are fed in through onActivityResult with
		// request code 10003 and the intent_selected_picture extra; the next add tap must then be
		// refused.
		for (int i = 0; i < 10; i++) paths.add(File.createTempFile("pic", ".jpg").getAbsolutePath());
		Intent picked = new Intent().putExtra("intent_selected_picture", paths);
		form.onActivityResult(10003, android.app.Activity.RESULT_OK, picked);
		tap(form, "btn_addpic");
		assertEquals("最多只能选择9张图", ShadowToast.getTextOfLatestToast());
	}
}
