/*
 * Draws an AR overlay: a compass radar in the lower-left corner, a tilted grid of guide lines
 * across the centre, and a name-and-distance label for each later point within 45 degrees of the
 * heading. Element 0 of the point list is the reference point. updatePositions fills in distance,
 * bearing and clamped offsets for every later element relative to it. onDraw reads those values
 * along with the orientation array, which is held by reference, so values its owner changes appear
 * on the next draw.
 */
package com.lorrazo.maps.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.List;

public class PoiView extends View {
	private Paint paint;
	protected boolean attached = false;
	private List<ArPoi> poiList;
	private float[] orientation;
	private Path arrowPath = new Path();
	private final double earthRadius = 6378137.0; // meters.
	/**
	 * A square of half-side 60 centred on the origin, matching the radar's 60-pixel background
	 * circle.
	 */
	RectF  arcBounds;

	public PoiView(Context context, List<ArPoi> poiList, float[] orientation) {
		super(context);
		paint = new Paint();
		float r=60.0f;
		arcBounds=new RectF(-r,-r,r,r);
		arrowPath.moveTo(0.0f, -25.0f);
		arrowPath.lineTo(-10.0f, 30.0f);
		arrowPath.lineTo(0.0f, 25.0f);
		arrowPath.lineTo(10.0f, 30.0f);
		arrowPath.close();

		this.poiList = poiList;
		this.orientation = orientation;
		updatePositions();
	}

	/**
	 * Takes latitude before longitude, in degrees, and returns the great-circle distance in metres
	 * rounded to four decimals. A 0.001-degree latitude difference gives c ≈ 1.745e-5 rad, or
	 * about 111.3195 m.
	 */
	private double haversineDistance(double latitude1, double longitude1,
			double latitude2, double longitude2) {
		double dLat = (latitude1 - latitude2) * Math.PI / 180;
		double dLon = (longitude1 - longitude2) * Math.PI / 180;
		latitude2 = latitude2 * Math.PI / 180;
		latitude1 = latitude1 * Math.PI / 180;

		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.pow(Math.sin(dLon / 2), 2) * Math.cos(latitude1)
				* Math.cos(latitude2);
		double c = 2 * Math.asin(Math.sqrt(a));
		long distance = Math.round(earthRadius * c*10000);

		return distance/10000.0;
	}

	/**
	 * Takes longitude before latitude. The flat angle atan(|dLat/dLon|) is put in its quadrant
	 * counter-clockwise from east, then shifted by 180, wrapped and subtracted from 360. Traced
	 * through: due north gives 90, east 180, south 270 and west 360, and identical points also
	 * give 90.
	 */
	public double calcBearing(double longitude1, double latitude1, double longitude2, double latitude2) {
		double beta;
		double delta_c;
		beta = 90.0;
		delta_c=longitude2 - longitude1;
		// Longitude differences under 5e-12 degrees count as zero, which avoids dividing by a
		// near-zero value.
		if ((delta_c > 0.000000000005) || (delta_c < -0.000000000005))
		{
			beta=Math.atan(Math.abs((latitude2 - latitude1)/delta_c));
			beta=180*beta/Math.PI;
			if (latitude2 - latitude1 > 0 && delta_c < 0)
				beta=180.0-beta;
			else if (latitude2 - latitude1 <= 0 && delta_c < 0)
				beta=beta+180;
			else if (latitude2 - latitude1 < 0 && delta_c > 0)
				beta=360.0-beta;
		}
		else
		{
			if (latitude2 - latitude1 > 0)
				beta=90;
			else if (latitude2 - latitude1 < 0)
				beta=270;
		}
		beta=beta-180;
		if (beta>360)
			beta=beta-360;
		if (beta>180)
			beta=beta-360;
		if (beta<0)
			beta=beta+360;
		beta=360-beta;
		return beta;
	}


	public void updatePositions() {
		if (poiList == null || poiList.size() == 0) {
			return;
		}
		double dis,bearing,dis0;
		// Starts at 1 because element 0 is the origin for every distance and bearing.
		for (int i = 1; i < poiList.size(); i++)
		{
			dis=haversineDistance(poiList.get(i).getLatitude(), poiList.get(i).getLongitude(), poiList.get(0).getLatitude(), poiList.get(0).getLongitude());
			poiList.get(i).setDistance(dis);

			bearing = calcBearing(poiList.get(0).getLongitude(), poiList.get(0).getLatitude(),  poiList.get(i).getLongitude(), poiList.get(i).getLatitude());
			poiList.get(i).setBearing(bearing);


			// The longitude difference is multiplied by 50000 and clamped to ±40: a 0.0005-degree
			// difference gives 25, and 0.001 gives 50, clamped to 40.
			dis0=(poiList.get(i).getLongitude() - poiList.get(0).getLongitude()) * 100000 /2;
			if (dis0 > 40) dis0=40;
			if (dis0 < -40) dis0=-40;
			poiList.get(i).setLngOffset(dis0);

			dis0=(poiList.get(i).getLatitude() - poiList.get(0).getLatitude()) * 100000 /2;
			if (dis0 > 40) dis0=40;
			if (dis0 < -40) dis0=-40;
			poiList.get(i).setLatOffset(dis0);
		}


	}

	public void drawPoiLabel(Canvas canvas, ArPoi poi) {
		Path labelPath = new Path();
		double x;
		double y;

		int canvasW=canvas.getWidth();

		int cx;

		cx=canvasW/2;

		//POI标签垂直方向是放在上面的
		int baseX = canvasW - (int) (Math.abs(orientation[2]) / 90 * canvasW * 2.0f / 3.0f - (double) cx - 50);
		// The point's angle relative to orientation[0], wrapped into [-180, 180]. For example,
		// bearing 100 with orientation[0] at 90 gives 10, and at five pixels per degree that puts
		// labelX at 50.
		y = poi.getBearing() - orientation[0];
		while (y > 180) y -= 360;
		while (y < -180) y += 360;

		//过滤当前视角外的POI
		if (Math.abs(y)>45)
			return;


		paint.setTextSize(24);
		paint.setStrokeWidth(1);

		float labelX = (int) (y * 5);

		// The label offset grows with distance: baseX scaled by distance/2000, plus 100.
		x = baseX * poi.getDistance() / 2000 + 100;

		float scale = (90 - Math.abs(orientation[2]))/20;

		// Scale values between -1 and 1 are replaced by 1.
		float labelY = -(int) x * (Math.abs(scale) < 1.0f ? 1.0f : scale);


		// Create label background.
		float labelHeigth = 80.0f;
		String labelText = poi.getName();
		float labelTextWidth = paint.measureText(labelText);
		float labelWidth = labelTextWidth + 40.0f;



		// The outline is a pointer tip at (labelX, labelY) rising 10 pixels to a box 80 high and
		// as wide as the text plus 40.
		labelPath.moveTo(labelX, labelY);
		labelPath.lineTo(labelX - 10, labelY - 10);
		labelPath.lineTo(labelX - (labelWidth / 2), labelY - 10);
		labelPath.lineTo(labelX - (labelWidth / 2), labelY - 10);
		labelPath.lineTo(labelX - (labelWidth / 2), labelY - labelHeigth);
		labelPath.lineTo(labelX + (labelWidth / 2), labelY - labelHeigth);
		labelPath.lineTo(labelX + (labelWidth / 2), labelY - 10);
		labelPath.lineTo(labelX + 10, labelY - 10);
		labelPath.close();

		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(labelPath, paint);

		// Draw red mark.
		paint.setColor(Color.RED);
		canvas.drawCircle(labelX - (labelWidth / 2) + 15, labelY - labelHeigth + 21, 8, paint);

		// Draw label text.
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(labelPath, paint);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(labelText, labelX - (labelWidth / 2) + 30, labelY - labelHeigth + 30, paint);
		paint.setTextSize(16);
		paint.setColor(Color.LTGRAY);
		canvas.drawText((int) poi.getDistance() + "m", labelX - (labelWidth / 2) + 30, labelY - labelHeigth + 56, paint);

	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (orientation==null)
			return;


		paint.setAntiAlias(true);

		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1.5f);

		int w = canvas.getWidth();
		int h = canvas.getHeight();
		int cx = w/2;
		int cy = h/2;

		//绘制雷达
		canvas.save();
		canvas.translate(80, h-80);

		// 绘制雷达背景
		paint.setColor(Color.rgb(35, 35, 35));
		canvas.drawCircle(0f, 0f, 60f,paint);

		paint.setColor(Color.rgb(39, 65, 126));
		// Drawn before the heading rotation, so this 90-degree wedge from 135 to 225 degrees stays
		// fixed on screen while the rings, letters and dots turn.
		canvas.drawArc(arcBounds, 135, 90, true, paint);


		//雷达以绝对方向为0方向
		canvas.rotate(-orientation[0]);

		// 绘制方向格网
		int colorValue = 200;
		paint.setColor(Color.argb(50, colorValue, colorValue, colorValue));
		paint.setStyle(Paint.Style.STROKE);
		for (int i=1;i<=4;i++)
		{
			canvas.drawCircle(0f, 0f, i*15,paint);
		}

		paint.setColor(Color.RED);
		//红色指针为北
		paint.setTextSize(18);
		canvas.drawText("北",-9, -40, paint);
		paint.setColor(Color.GRAY);
		canvas.drawText("南",-9, 52, paint);
		canvas.drawText("西", -56, 5, paint);
		canvas.drawText("东", 36, 5, paint);

		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(0, -32, 3, paint);
		canvas.drawCircle(0, 32, 3, paint);
		canvas.drawCircle(-32, 0, 3, paint);
		canvas.drawCircle(32, 0, 3, paint);

		//正北为0度
		canvas.rotate(-90);


		colorValue = 220;
		paint.setColor(Color.rgb(colorValue, 100, 99));

		// 绘制点位
		for (int i = 1; i < poiList.size(); i++) {
			// Each dot uses the point's stored radar coordinates, in the frame turned by the
			// heading and then by a further -90 degrees.
			canvas.drawCircle((float)poiList.get(i).getRadarX(), (float)poiList.get(i).getRadarY(), 4,paint);
		}

		canvas.restore();

		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(2.5f);



		canvas.save();
		canvas.translate(cx, cy);

		canvas.rotate(-orientation[1]);


		double sx;
		int rNum=15;
		sx = Math.abs(orientation[2]) / 90 * w * 2.0f / 3.0f - (double) cx - 50;
		double sy;

		// Fourteen vertical lines with gaps of 1.5·2^i (3, 6, 12 … pixels), so they spread out
		// quickly to the right.
		for (int i=1;i<rNum;i++)
		{
			canvas.drawLine((float)sx, -h, (float)sx, h * 2 , paint);
			sx += Math.pow(2,i) *1.5;
		}

		sy = Math.abs(orientation[2]) / 90 * w * 2.0f / 3.0f - (double) cx - 50;
		sx = sy;
		float sf=20;

		// Row spacing depends on how far |orientation[2]| is from 90. Each pair of lines is
		// mirrored above and below the centre and fans out twentyfold over a run of 2h.
		double step = Math.abs(90.0 - Math.abs(orientation[2]));
		sy = step;
		String ts= sy + " , ";
		for (int i=2;i<30;i++)
		{
			canvas.drawLine((float)sx, (float)sy, (float)sx + h * 2, (float)sy * sf, paint);
			canvas.drawLine((float)sx, -(float)sy, (float)sx + h * 2, -(float)sy * sf, paint);

			sy = sy + step + 10;
			ts += sy + " , ";
		}

		canvas.restore();

		// This is not wrapped in save/restore. Labels are drawn in this frame, with the origin at
		// the middle of the right edge, turned -90 degrees.
		canvas.translate(w, cy);
		canvas.rotate(-90);

		for (int i = 1; i < poiList.size(); i++) {
			drawPoiLabel(canvas, poiList.get(i));
		}


	}

	@Override
	protected void onAttachedToWindow() {
		attached = true;
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		attached = false;
		super.onDetachedFromWindow();
	}
}
