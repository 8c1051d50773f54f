package com.pelrivex.waktusolat.lab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

/**
 * The main screen's clock face: hour and minute hands for the current time over the view's
 * background, turning the other way after doAntiClockWise().
 */
public class AnalogClock extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean antiClockWise = false;

	public AnalogClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.DKGRAY);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void doAntiClockWise() {
		antiClockWise = true;
		invalidate();
	}

	public void doClockWise() {
		antiClockWise = false;
		invalidate();
	}

	/** The angle of a hand in degrees from twelve o'clock, in the clock's turning direction. */
	private float handAngle(float turnFraction) {
		float angle = turnFraction * 360f;
		// Negating the angle mirrors the hand about the vertical line through twelve.
		return antiClockWise ? -angle : angle;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A redraw is queued a minute ahead, and each onDraw queues the next one. While the view
		// is attached, the hands move once a minute.
		postInvalidateDelayed(60000);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		Calendar now = Calendar.getInstance();
		float minutes = now.get(Calendar.MINUTE) + now.get(Calendar.SECOND) / 60f;
		// Calendar.HOUR runs from 0 to 11, so hours / 12 is the fraction of a full turn. At 3:30,
		// hours is 3.5 and the hand sits at 105 degrees.
		float hours = now.get(Calendar.HOUR) + minutes / 60f;
		drawHand(canvas, cx, cy, radius * 0.5f, handAngle(hours / 12f), radius / 12f);
		drawHand(canvas, cx, cy, radius * 0.8f, handAngle(minutes / 60f), radius / 20f);
		canvas.drawCircle(cx, cy, radius / 15f, paint);
		postInvalidateDelayed(60000);
	}

	private void drawHand(Canvas canvas, float cx, float cy, float length, float degrees, float width) {
		double rad = Math.toRadians(degrees);
		paint.setStrokeWidth(width);
		// Screen y grows downward, so the cosine is subtracted: 0 degrees points to twelve and 90
		// degrees points to three.
		canvas.drawLine(cx, cy, cx + (float) (length * Math.sin(rad)), cy - (float) (length * Math.cos(rad)), paint);
	}
}
