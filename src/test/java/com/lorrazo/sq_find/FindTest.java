package com.lorrazo.sq_find;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtActivity;
import com.lorrazo.sq_find.culture.SqCulturalInfoActivity;
import com.lorrazo.sq_find.culture.pinlun.LessonInfoWxBbsActivity;
import com.lorrazo.sq_find.honor.SqHonorWallActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import server.StandInServer;
import server.StandInTest;

/** The Find jobs from the app's own URLs and screens, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FindTest extends StandInTest {

	private void logIn(String user) throws Exception {
		Activity login = open(host, "app://login/");
		CtActEnvHelper.setViewValue(login, "username", user);
		CtActEnvHelper.setViewValue(login, "password", "123456");
		view(login, "btn_login").performClick();
		waitFor(() -> UserApp.getInstance().isLoggedIn());
	}

	@Test
	public void lessonPageShowsTheLessonAndKeepsTheFavourite() throws Exception {
		logIn("13800000031");
		SqCulturalInfoActivity page = open(host, "act://culturalinfo/?Id=601&Title=x&noshow=true");
		waitFor(() -> "如何办理居住证".equals(((TextView) view(page, "lesson_name")).getText().toString()));
		assertEquals(View.VISIBLE, view(page, "layout_html_content").getVisibility());
		assertEquals(View.GONE, view(page, "btn_delete").getVisibility());
		View fav = view(page, "iv_hit");
		waitFor(() -> "cmd://wx_hit_fav/".equals(fav.getTag()));
		settle(); // the favourite state's own load answers first, so it can't undo the click's tag
		fav.performClick();
		waitFor(() -> "cmd://wx_hit_unfav/".equals(fav.getTag()));

		SqCulturalInfoActivity again = open(host, "act://culturalinfo/?Id=601&Title=x&noshow=true");
		waitFor(() -> "cmd://wx_hit_unfav/".equals(view(again, "iv_hit").getTag()));
		view(again, "btn_reply").performClick();
		Intent comments = shadowOf(again).getNextStartedActivity();
		assertEquals(LessonInfoWxBbsActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("701", comments.getStringExtra("WXID"));
	}

	@Test
	public void honourWallRanksReadingTimeWithTheOwnRowInRed() throws Exception {
		logIn("13800000031");
		SqHonorWallActivity wall = open(host, "act://" + SqHonorWallActivity.class.getName() + "/");
		ListView list = view(wall, "listview");
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		View first = list.getAdapter().getView(1, null, list);
		View own = list.getAdapter().getView(2, null, list);
		assertEquals("2小时30分钟", ((TextView) first.findViewById(R.id.read_time)).getText().toString());
		int red = wall.getResources().getColor(R.color.lr_red);
		assertNotEquals(red, ((TextView) first.findViewById(R.id.rank_pname)).getCurrentTextColor());
		assertEquals(red, ((TextView) own.findViewById(R.id.rank_pname)).getCurrentTextColor());
		assertEquals(View.GONE, view(wall, "nodata").getVisibility());
	}

	@Test
	public void honourWallWithoutARankingSaysNoData() throws Exception {
		SqHonorWallActivity wall = open(host, "act://" + SqHonorWallActivity.class.getName() + "/");
		waitFor(() -> view(wall, "nodata").getVisibility() == View.VISIBLE);
	}
}
