/*
 * Draws an animated focus marker around a touch point and removes it once the camera reports an
 * autofocus result. Callers build it through Animator, whose animate() runs the private
 * constructor. init() sizes and positions the view, and onAttachedToWindow creates the frame and
 * center images and starts both animations, so nothing shows until the view is added to a parent.
 * onAutoFocus tints the frame and removes the view, either after a short delay or when the frame
 * animation ends; isAnimating and shouldRemoveOnAnimationFinish pass that choice between the two
 * paths.
 */
package com.prirero.android.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;

import java.util.Random;

@SuppressLint("ViewConstructor")
public class FocusTarget extends RelativeLayout implements Camera.AutoFocusCallback {
	private static final int DEFAULT_ANIMATION_DURATION = 800;
	public static final float DEFAULT_TARGET_ALPHA = 1.0f;
	Random random = new Random();

	private final Point centerPoint;
	private int targetSize;
	private Interpolator animationInterpolator;
	private int animationDuration;
	private ViewGroup parent;
	private AppCompatImageView frameImage;
	private AppCompatImageView centerTarget;
	private boolean isAnimating;
	private boolean shouldRemoveOnAnimationFinish;

	/**
	 * Builder for the touch point and an optional duration; animationDuration stays 0 unless set,
	 * and init() then replaces it with the 800 ms default.
	 */
	public static class Animator {
		private final Context context;
		private final Point centerPoint;
		private int animationDuration;

		public Animator(Context context, Point centerPoint) {
			this.context = context;
			this.centerPoint = centerPoint;
		}

		public Animator setAnimationDuration(int duration) {
			this.animationDuration = duration;
			return this;
		}

		public FocusTarget animate() {
			return new FocusTarget(context, this);
		}
	}

	private FocusTarget(Context context, Animator animator) {
		super(context);

		this.centerPoint = animator.centerPoint;
		this.animationDuration = animator.animationDuration;

		init();
	}

	private void init() {
		// targetSize is still 0 here because nothing assigns it before init(), so the size always
		// comes from getDefaultTargetSize().
		if (targetSize == 0) {
			targetSize = getDefaultTargetSize();
		}

		// Setup view
		setLayoutParams(new RelativeLayout.LayoutParams(targetSize, targetSize));
		// Measuring makes getMeasuredWidth/Height readable; subtracting half of each puts the
		// view's center, not its top-left corner, on centerPoint.
		measure(0, 0);
		setX(centerPoint.x - getMeasuredWidth() / 2);
		setY(centerPoint.y - getMeasuredHeight() / 2);
		setAlpha(DEFAULT_TARGET_ALPHA);

		// Defaults
		if (animationInterpolator == null) {
			// Overshoot with tension 3 makes the rotation and shrink pass their end values and
			// spring back.
			animationInterpolator = new OvershootInterpolator(3f);
		}

		if (animationDuration == 0) {
			animationDuration = DEFAULT_ANIMATION_DURATION;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Make sure we can render objects outside of the frame size
		parent = (ViewGroup) getParent();
		// The parent is kept for removeFromParentView; turning off clipping on the parent and on
		// this view lets the overshooting, rotating images draw past the view bounds.
		if (parent != null) {
			parent.setClipChildren(false);
			parent.setClipToPadding(false);
		}
		setClipChildren(false);
		setClipToPadding(false);

		// Setup frame
		frameImage = new AppCompatImageView(getContext());
		LayoutParams frameParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		frameParams.addRule(CENTER_IN_PARENT);
		frameImage.setLayoutParams(frameParams);
		frameImage.setImageResource(R.drawable.vector_camera_frame);
		frameImage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		addView(frameImage);
		// Setup center
		centerTarget = new AppCompatImageView(getContext());
		frameParams.addRule(CENTER_IN_PARENT);
		centerTarget.setLayoutParams(frameParams);
		centerTarget.setImageResource(R.drawable.vector_camera_target);
		centerTarget.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		addView(centerTarget);

		// Both animations start together on attach, but only the frame's set updates isAnimating,
		// so removal timing follows the frame alone.
		animateFrame();
		animateCenterTarget();
	}

	/**
	 * Spins the frame from 45° with a random sign back to 0 while shrinking it to 70% around its
	 * center; fill-after holds the end state.
	 */
	private void animateFrame() {
		// Rotate AND shrink at once
		RotateAnimation rotateAnimation = new RotateAnimation(
				random.nextBoolean() ? -45 : 45,
				0,
				RotateAnimation.RELATIVE_TO_SELF,
				0.5f,
				RotateAnimation.RELATIVE_TO_SELF,
				0.5f
		);
		rotateAnimation.setInterpolator(animationInterpolator);
		rotateAnimation.setDuration(animationDuration);

		ScaleAnimation scaleAnimation = new ScaleAnimation(
				1, 0.7f,
				1, 0.7f,
				ScaleAnimation.RELATIVE_TO_SELF,
				0.5f,
				ScaleAnimation.RELATIVE_TO_SELF,
				0.5f
		);
		scaleAnimation.setDuration(animationDuration);
		scaleAnimation.setInterpolator(animationInterpolator);

		AnimationSet set = new AnimationSet(false);
		set.addAnimation(rotateAnimation);
		set.addAnimation(scaleAnimation);
		set.setFillEnabled(true);
		set.setFillAfter(true);
		// If an autofocus result arrived mid-animation, the view leaves 100 ms after the frame
		// settles, and the flag is cleared.
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				isAnimating = true;
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				isAnimating = false;
				if (shouldRemoveOnAnimationFinish) {
					removeFromParentView(100);
					shouldRemoveOnAnimationFinish = false;
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// not used
			}
		});
		frameImage.startAnimation(set);
	}

	/**
	 * The center grows from 15% to 35% of the view, turns from ±15° to 0 and fades in. The fade
	 * lasts a third of the duration, e.g. 800 / 3 = 266 ms. The set does not share interpolators,
	 * so only the rotation overshoots.
	 */
	private void animateCenterTarget() {
		RotateAnimation rotateAnimation = new RotateAnimation(
				random.nextBoolean() ? -15 : 15,
				0,
				RotateAnimation.RELATIVE_TO_SELF,
				0.5f,
				RotateAnimation.RELATIVE_TO_SELF,
				0.5f
		);
		rotateAnimation.setInterpolator(animationInterpolator);
		rotateAnimation.setDuration(animationDuration);

		ScaleAnimation scaleAnimation = new ScaleAnimation(
				.15f, .35f,
				.15f, .35f,
				ScaleAnimation.RELATIVE_TO_SELF,
				0.5f,
				ScaleAnimation.RELATIVE_TO_SELF,
				0.5f
		);
		scaleAnimation.setDuration(animationDuration);

		AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
		alphaAnimation.setDuration(animationDuration / 3);

		AnimationSet set = new AnimationSet(false);
		set.addAnimation(alphaAnimation);
		set.addAnimation(rotateAnimation);
		set.addAnimation(scaleAnimation);
		set.setFillAfter(true);
		set.setFillEnabled(true);
		centerTarget.startAnimation(set);
	}

	/**
	 * Takes the smaller display side and uses 25% of it on tablets, 33.3% otherwise; e.g. a
	 * 1080×1920 phone gives 1080 × 33.3 / 100 = 359.64, truncated to 359 px.
	 */
	public int getDefaultTargetSize() {
		// Get smaller side of viewport and use it's size in percents to base recognition frame size on
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		width = width < height ? width : height;
		return (int) ((float) width * (PrireRoApplication.getInstance().isTablet() ? 25 : 33.3f) / 100f);
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// frameImage is created only on attach. The frame takes one of two tints depending on
		// success. When idle, removal waits 250 ms so the tint is seen; otherwise the frame
		// animation's end listener removes the view.
		frameImage.setColorFilter(Color.parseColor(success ? "#00E50B" : "#FF7200"), PorterDuff.Mode.SRC_ATOP);
		if (!isAnimating) {
			removeFromParentView(250);
		} else {
			shouldRemoveOnAnimationFinish = true;
		}
	}

	/**
	 * parent is set only on attach, so a never-attached view is not removed.
	 */
	private void removeFromParentView(int delay) {
		postDelayed(() -> {
			if (parent != null) {
				parent.removeView(FocusTarget.this);
			}
		}, delay);
	}
}
