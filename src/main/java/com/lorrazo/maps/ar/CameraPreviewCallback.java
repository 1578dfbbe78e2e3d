/*
 * Runs an Android camera preview through a SurfaceHolder's lifecycle. surfaceCreated opens the
 * camera into the shared field. surfaceChanged picks a preview size near 480x320, applies it,
 * binds the holder and starts the preview. surfaceDestroyed stops the preview and releases the
 * camera. The last two callbacks rely on the camera opened by the first.
 */
package com.lorrazo.maps.ar;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

public class CameraPreviewCallback implements SurfaceHolder.Callback {
	private Camera camera;

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Camera.Parameters cameraParameters = camera.getParameters();
		// The target is fixed at 480x320 (ratio 1.5); the surface's own width and height are not
		// used.
		Camera.Size size = chooseOptimalPreviewSize(cameraParameters.getSupportedPreviewSizes(), 480, 320);

		cameraParameters.setPreviewSize(size.width, size.height);
		camera.setParameters(cameraParameters);

		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e("CameraPreviewCallback", "Could not set preview display", e);
			// Returning here leaves the preview unstarted.
			return;
		}
		camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		camera = Camera.open();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		camera.stopPreview();
		camera.release();
	}

	private Camera.Size chooseOptimalPreviewSize(List<Camera.Size> sizes, int width, int height) {
		final double ASPECT_TOLERANCE = 0.05;
		double targetRatio = (double) width / height;
		if (sizes == null)
			return null;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		// Try to find a size with the target aspect ratio.
		int targetHeight = height;
		// First pass: among sizes within 0.05 of the target ratio, keep the one whose height is
		// nearest 320, and on a tie keep the earlier one. For 640x480, 720x480 and 480x320, the
		// last wins with a difference of 0.
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		// None matches the ratio; pick the size closest to the target height.
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}
}
