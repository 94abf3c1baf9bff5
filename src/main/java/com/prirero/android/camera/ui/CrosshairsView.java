package com.prirero.android.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.prirero.android.helpers.DeviceHelper;

import java.util.concurrent.TimeUnit;

public class CrosshairsView extends View {
	private Paint mCubePaint;
	private Handler mResetColorHandler;
	private boolean mCubeSizeCalculated;
	/**
	 * Per instance; set on this view's first draw.
	 */
	private int mCrosshairsSize;

	private final int mDefaultCrosshairsColor = 0xFFFFFFFF;

	public CrosshairsView(Context context) {
		super(context);
		initialize();
	}

	public CrosshairsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public CrosshairsView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	private void initialize() {
		mCubePaint = new Paint();
		mCubePaint.setStyle(Paint.Style.STROKE);
		mCubePaint.setStrokeWidth(DeviceHelper.toDensity(5.0f));
		mCubePaint.setColor(mDefaultCrosshairsColor);

		// A Handler without a Looper argument binds to the creating thread's looper, so construct
		// this view on the UI thread.
		mResetColorHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (mCubePaint != null) {
					mCubePaint.setColor(mDefaultCrosshairsColor);
				}
				invalidate();
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);

		// Computed once, from the canvas height only. Later size changes keep the first dash
		// pattern.
		if (!mCubeSizeCalculated) {
			mCrosshairsSize = canvas.getHeight();
			mCubePaint.setPathEffect(getCrosshairsDashes(mCrosshairsSize));
			mCubeSizeCalculated = true;
		}
		canvas.drawRect(0, 0, mCrosshairsSize, mCrosshairsSize, mCubePaint);
	}

	private static DashPathEffect getCrosshairsDashes(int fullSize) {
		// Example: 400 gives gap 100 and dash 200. Each corner gets a bracket with 100 px arms,
		// and the middle half of every side stays open.
		int gap = fullSize / 4;
		int dash = gap * 2;

		return new DashPathEffect(new float[] {gap, fullSize - dash, dash, fullSize - dash, dash, fullSize - dash, dash, fullSize - dash}, 0);
	}

	/**
	 * Set view color
	 *
	 * @param color            FIll color
	 * @param durationSeconds  Duration to apply color
	 */
	public void colorize(Integer color, long durationSeconds) {
		// A null color throws on unboxing. An earlier pending reset is removed below, so it
		// cannot restore the default before this duration ends.
		mCubePaint.setColor(color);
		invalidate();
		/*
		 * 	Send message to restore default color after the given duration
		 */
		mResetColorHandler.removeMessages(0);
		mResetColorHandler.sendEmptyMessageDelayed(0, TimeUnit.SECONDS.toMillis(durationSeconds));
	}
}
