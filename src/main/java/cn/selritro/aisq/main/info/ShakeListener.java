package cn.selritro.aisq.main.info;

/**
 * What a shake does on ShakeActivity: the phone vibrates and the shake icon swings.
 */
class ShakeListener implements cn.selritro.aisq.main.ShakeListener.OnShakeListener {
	private final ShakeActivity activity;

	ShakeListener(ShakeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onShake() {
		if (activity.vibrator != null) activity.vibrator.vibrate(500);
		activity.startShakeAnimation();
	}
}
