/*
 * Drives the daren area's works screens under Robolectric against the server's tables: the works
 * grid fragment, a daren's page with its fans list and follow button, and the review screen with
 * its pending and rejected tabs. Each test builds or opens a screen and waits until its adapter
 * count reaches the value the server rows give. It then clicks views and checks the started
 * intents, the toasts and the server rows those clicks changed. A RecyclerView is measured and
 * laid out before view holders are requested, because an unlaid list has no holders to return.
 */
package com.lorrazo.sq_daren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.activity.CommCtPgListFragment;
import com.lorrazo.video.AliyunPlayerActivity;
import com.lorrazo.article.DarenArticleDetailActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

/** The works grid, a daren's page with its follow lists, and the review lists. */
@RunWith(RobolectricTestRunner.class)
public class DarenTest extends MediaTestSupport {

	/**
	 * Adds the grid for the given type into the content view of a fully set-up CtFragmentActivity
	 * with commitNow, so the fragment's view exists when this returns. Its rows load afterwards,
	 * so callers wait on the adapter count.
	 */
	private DarenListFragment showGrid(String type) throws Exception {
		CtFragmentActivity tab = Robolectric.buildActivity(CtFragmentActivity.class).setup().get();
		DarenListFragment f = DarenListFragment.newInstance(type);
		tab.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		return f;
	}

	/**
	 * Reads the fragment's own view field, not getView().
	 */
	private static RecyclerView list(DarenListFragment f) {
		return (RecyclerView) f.view.findViewById(R.id.recyclerview);
	}

	/**
	 * Returns -1 when no adapter is set yet, so a wait for a count of 0 cannot pass before the
	 * list has an adapter.
	 */
	private static int count(RecyclerView rv) {
		return rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
	}

	/**
	 * Appends one daren_works row with TYPE 1 and state 1, the state an approved work has after
	 * review in the last test. The LinkedHashMap keeps the keys in insertion order.
	 */
	private void addWork(String id) {
		Map<String, Object> w = new LinkedHashMap<String, Object>();
		w.put("ID", id);
		w.put("TYPE", "1");
		w.put("名称", "作品" + id);
		w.put("state", "1");
		server.table("daren_works").add(w);
	}

	@Test
	public void gridShowsApprovedWorksUnderTheBannerAndCardsOpenByType() throws Exception {
		// For type 6, the server rows give four positions, laid out by a GridLayoutManager.
		DarenListFragment f = showGrid("6");
		RecyclerView rv = list(f);
		waitFor(() -> count(rv) == 4);
		assertTrue(rv.getLayoutManager() instanceof android.support.v7.widget.GridLayoutManager);
		// Laying the list out over 1080x4000 gives positions 2 and 3 view holders; without this
		// pass, findViewHolderForAdapterPosition returns null.
		rv.measure(0, 0);
		rv.layout(0, 0, 1080, 4000);
		// Position 2 is an article card. Its title, number and like count come from the server
		// row, and a click starts the article detail with the work id under the extra Id.
		RecyclerView.ViewHolder article = rv.findViewHolderForAdapterPosition(2);
		assertEquals("垃圾分类小妙招", ((TextView) article.itemView.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("No.002", ((TextView) article.itemView.findViewById(R.id.tv_numberno)).getText().toString());
		assertEquals("5", ((TextView) article.itemView.findViewById(R.id.tv_zancount)).getText().toString());
		article.itemView.findViewById(R.id.rootView).performClick();
		Intent i = shadowOf(f.getActivity()).getNextStartedActivity();
		assertEquals(DarenArticleDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("5002", i.getStringExtra("Id"));
		// Position 3 is a video card. It starts the player instead, with the id under a different
		// extra key, itemId.
		rv.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.rootView).performClick();
		i = shadowOf(f.getActivity()).getNextStartedActivity();
		assertEquals(AliyunPlayerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("5001", i.getStringExtra("itemId"));
	}

	@Test
	public void gridReloadsOnlyWhenItsKeyChangesAndPagesToTheEnd() throws Exception {
		// Twenty extra type-1 works make the first load a full page of 20. One load-more then
		// brings the list to 23, and paging ends.
		for (int n = 0; n < 20; n++) addWork(String.valueOf(6000 + n));
		DarenListFragment f = showGrid("1");
		RecyclerView rv = list(f);
		SmartRefreshLayout refresh = (SmartRefreshLayout) f.view.findViewById(R.id.refreshLayout);
		waitFor(() -> count(rv) == 20);
		assertTrue(rv.getLayoutManager() instanceof android.support.v7.widget.StaggeredGridLayoutManager);
		assertFalse(refresh.isLoadmoreFinished());
		// autoLoadmore returns true while more can load and false once isLoadmoreFinished is set,
		// as the checks on each side show.
		assertTrue(refresh.autoLoadmore());
		waitFor(() -> count(rv) == 23);
		assertTrue(refresh.isLoadmoreFinished());
		assertFalse(refresh.autoLoadmore());

		// With the key unchanged, refreshData must not reload even though a new work exists. The
		// looper is idled, a short sleep leaves time for a background answer, and the looper is
		// idled again before checking that the count is still 23.
		addWork("7000");
		f.refreshData();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(23, count(rv));
		// Bumping the ZANCOUNT update counter changes the grid's key. The next refreshData
		// therefore reloads from page one: 20 rows, with paging open again.
		UserApp.getInstance().incDataUpdateCounter("ZANCOUNT");
		f.refreshData();
		waitFor(() -> count(rv) == 20 && !refresh.isLoadmoreFinished());
		// A pull-to-refresh also has to start and then finish.
		assertTrue(refresh.autoRefresh());
		waitFor(() -> !refresh.isRefreshing());
	}

	@Test
	public void darenPageShowsHerWorksRefusesSelfFollowAndTogglesFollows() throws Exception {
		// This user owns the page opened next. Her follow button is hidden, and performClick still
		// reaches it, so the refusal toast can be checked.
		logIn("13800000001");
		Activity own = open(host, "act://darenPager/?darenId=1001");
		Button follow = (Button) view(own, "btn_attent");
		assertEquals(View.GONE, follow.getVisibility());
		// The fans label reading 粉丝 1 shows the page's counts have loaded.
		waitFor(() -> "粉丝 1".equals(((TextView) view(own, "tv_fans")).getText().toString()));
		follow.performClick();
		assertEquals("自己不可以关注自己哦", ShadowToast.getTextOfLatestToast());
		// The page's first support fragment is her works list, which shows two works.
		DarenListFragment works = (DarenListFragment) ((android.support.v4.app.FragmentActivity) own).getSupportFragmentManager().getFragments().get(0);
		waitFor(() -> count(list(works)) == 2);

		// The fans label opens the follower list. Its single row offers 关注, and the click turns it
		// into 已关注 and leaves exactly one daren_follows row for darenid 1002.
		tap(own, "tv_fans");
		Activity fans = start(shadowOf(own).getNextStartedActivity());
		CommCtPgListFragment lf = (CommCtPgListFragment) ((CtFragmentActivity) fans).findFragment(R.id.frg_wxlist);
		waitFor(() -> lf.headerAdapter.getCount() == 1);
		View row = lf.headerAdapter.getView(0, null, lf.listView);
		Button b = (Button) row.findViewById(R.id.btn);
		assertEquals("关注", b.getText().toString());
		b.performClick();
		waitFor(() -> "已关注".equals(b.getText().toString()));
		assertEquals(1, server.table("daren_follows").stream().filter(r -> "1002".equals(r.get("darenid"))).count());

		// Daren 1002's page shows the follow button already reading the follow just made.
		// Unfollowing and following again must still end with a single follow row, not a
		// duplicate.
		Activity other = open(host, "act://darenPager/?darenId=1002");
		Button otherFollow = (Button) view(other, "btn_attent");
		assertEquals(View.VISIBLE, otherFollow.getVisibility());
		waitFor(() -> "已关注".equals(otherFollow.getText().toString()));
		otherFollow.performClick();
		waitFor(() -> "+关注".equals(otherFollow.getText().toString()));
		otherFollow.performClick();
		waitFor(() -> "已关注".equals(otherFollow.getText().toString()));
		assertEquals(1, server.table("daren_follows").stream().filter(r -> "1002".equals(r.get("darenid"))).count());
	}

	@Test
	public void reviewerApprovesAVideoAndRejectsAnArticleWithAReason() throws Exception {
		// This is a reviewer account. pageType 0 opens the video review and 1 the article review,
		// each with a 待审核 tab and a 未通过 tab.
		logIn("13800000003");
		Activity exam = start(new Intent(host, DarenVideoExamActivity.class).putExtra("pageType", "0"));
		TabLayout tabs = (TabLayout) view(exam, "tablayout");
		assertEquals("待审核", tabs.getTabAt(0).getText().toString());
		assertEquals("未通过", tabs.getTabAt(1).getText().toString());
		RecyclerView videos = list(exam, 0);
		waitFor(() -> count(videos) == 1);
		// Approving the only pending video empties the list and sets work 5004's state to 1.
		auditFirst(videos, 0);
		waitFor(() -> count(videos) == 0);
		assertEquals("1", work("5004").get("state"));

		Activity articles = start(new Intent(host, DarenVideoExamActivity.class).putExtra("pageType", "1"));
		ViewPager pages = (ViewPager) view(articles, "viewpager");
		RecyclerView pending = list(articles, 0);
		waitFor(() -> count(pending) == 1);
		// The rejected tab is visited first so that its fragment and list exist, and it is empty
		// before the rejection.
		pages.setCurrentItem(1);
		RecyclerView rejected = list(articles, 1);
		waitFor(() -> count(rejected) == 0);
		pages.setCurrentItem(0);
		// Choosing 审核不通过 starts a reason picker for a result. Sending back RESULT_OK with sbId and
		// sbName completes the rejection: work 5005 gets state 2, and the reason name is stored in
		// 审核结果.
		auditFirst(pending, 1);
		shadowOf(articles).receiveResult(shadowOf(articles).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("sbId", "1").putExtra("sbName", "内容不完整"));
		waitFor(() -> count(pending) == 0);
		assertEquals("2", work("5005").get("state"));
		assertEquals("内容不完整", work("5005").get("审核结果"));
		// The rejected article now appears on the 未通过 tab.
		pages.setCurrentItem(1);
		waitFor(() -> count(rejected) == 1);
	}

	/**
	 * Assumes the fragment manager lists the pager's fragments in tab order.
	 */
	private static RecyclerView list(Activity exam, int tab) {
		android.support.v4.app.Fragment f = ((android.support.v4.app.FragmentActivity) exam).getSupportFragmentManager().getFragments().get(tab);
		return (RecyclerView) f.getView().findViewById(R.id.recyclerview);
	}

	/** Taps the first row's audit button and picks the choice (0 审核通过, 1 审核不通过). */
	private static void auditFirst(RecyclerView rv, int choice) {
		// This is the same layout pass as in the grid test, so that position 0 has a view holder.
		rv.measure(0, 0);
		rv.layout(0, 0, 1080, 4000);
		TextView audit = (TextView) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_shenghe);
		assertEquals("审核", audit.getText().toString());
		audit.performClick();
		// The latest dialog is taken to be the audit choice list. The main looper is idled so that
		// the click's posted work runs before the caller waits.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * findFirst().get() throws when no row has this ID, which fails the test rather than yielding
	 * null.
	 */
	private Map<String, Object> work(String id) {
		return server.table("daren_works").stream().filter(r -> id.equals(r.get("ID"))).findFirst().get();
	}
}
