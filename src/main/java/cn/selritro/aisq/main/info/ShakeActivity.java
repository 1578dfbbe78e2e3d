/*
 * A shake screen titled with the shake label. It builds the tag UI, gets the sensor and vibrator
 * services, and attaches a ShakeListener to a ShakeDetector created for this activity.
 * startShakeAnimation rocks the shake icon back and forth, and onDestroy stops the detector.
 */
package cn.selritro.aisq.main.info;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.isq.view.R;
import com.lorrazo.ba.ctact.CtActEnvHelper;

public class ShakeActivity extends Activity {
	SensorManager sensorManager = null;
	Vibrator vibrator;
	ShakeDetector shakeDetector;
	private ImageView shakeIcon;

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new ShakeUrlEvent(this);
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_shake);
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		CtActEnvHelper.setViewValue(this, "middle_title", "摇一摇");
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		shakeDetector = new ShakeDetector(this);
		shakeIcon = (ImageView) findViewById(R.id.iv_shake);
		shakeDetector.setOnShakeListener(new ShakeListener(this));
	}

	public final void startShakeAnimation() {
		// Pivots at the icon's horizontal centre and bottom edge. The pivot uses the measured
		// size, so it is only right after layout.
		RotateAnimation ra = new RotateAnimation(0, 45, shakeIcon.getWidth() / 2, shakeIcon.getHeight());
		ra.setDuration(1000);
		// With three repeats in REVERSE mode the one-second swing plays four times (0→45, 45→0,
		// 0→45, 45→0), so it lasts four seconds and ends upright.
		ra.setRepeatCount(3);
		ra.setRepeatMode(Animation.REVERSE);
		shakeIcon.startAnimation(ra);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Skips stopping when onCreate never reached the assignment.
		if (shakeDetector != null) {
            shakeDetector.stop();
        }
	}

	
}
