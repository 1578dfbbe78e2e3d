package cn.selritro.aisq.main.info;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_life.LifeTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The community search and the shake screen, opened by their class URLs. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest extends LifeTestBase {

	@Test
	public void searchFindsCommunitiesByPartOfTheNameAndATapJoinsOne() throws Exception {
		logIn("13800000001");
		Activity search = open(host, "act://cn.selritro.aisq.main.info.SearchCommunityActivity/");
		// An empty name is rejected with a toast before any search runs.
		tap(search, "btn_search");
		assertEquals("请输入社区名称", ShadowToast.getTextOfLatestToast());
		CtActEnvHelper.setViewValue(search, "et_search", "无此名");
		// A name that matches nothing shows the bs view rather than the list.
		waitFor(() -> view(search, "bs").getVisibility() == View.VISIBLE);
		CtActEnvHelper.setViewValue(search, "et_search", "西园");
		ListView list = view(search, "searchlist");
		// Waits until the list is shown and holds exactly one match for the partial name.
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("西园社区居民委员会", ((TextView) row.findViewById(com.isq.view.R.id.textView)).getText().toString());
		list.performItemClick(row, 0, 0);
		waitFor(() -> dialog("加入社区") != null);
		dialog("加入社区").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(search::isFinishing);
		// The join appends a row to orgmembers, so the last row must carry organisation 2 and
		// member 1001 from the test data.
		Map<String, Object> joined = server.table("orgmembers").get(server.table("orgmembers").size() - 1);
		assertEquals("2", String.valueOf(joined.get("组织编号")));
		assertEquals("1001", String.valueOf(joined.get("成员编号")));
	}

	@Test
	public void aShakePastTheThresholdVibratesAndSwingsTheIcon() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is registered with the shadow SensorManager before the screen opens,
		// so the screen finds it when it starts listening.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		Activity shake = open(host, "act://cn.selritro.aisq.main.info.ShakeActivity/");
		assertEquals("摇一摇", ((TextView) view(shake, "middle_title")).getText().toString());
		Vibrator vibrator = (Vibrator) shake.getSystemService(Context.VIBRATOR_SERVICE);
		// A reading of gravity alone on the z axis stays below the shake threshold, so there is no
		// vibration and no animation.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.8f}).build());
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
		assertNull(view(shake, "iv_shake").getAnimation());
		// Large x and y readings cross the threshold, so the vibrator runs for 500 ms and the icon
		// gets an animation.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{20f, 15f, 9.8f}).build());
		assertEquals(500, shadowOf(vibrator).getMilliseconds());
		assertNotNull(view(shake, "iv_shake").getAnimation());
	}
}
