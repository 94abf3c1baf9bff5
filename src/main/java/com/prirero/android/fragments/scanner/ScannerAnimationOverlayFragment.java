/*
 * Draws a scanner line that sweeps down the overlay and back up, repeating until it is stopped.
 * startScanningAnimation rebuilds the AnimatorSet from the overlay's current height, so the view
 * must be laid out first. Pause, resume and stop all act on whichever set was built last. Each
 * public method does nothing unless the fragment is visible; otherwise it posts its work to the
 * main looper, so the views are only touched on the UI thread. The shouldAnimate flag links
 * stopping to the end listener, which restarts the set after each pass only while the flag is
 * true.
 */
package com.prirero.android.fragments.scanner;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.prirero.android.R;
import com.prirero.android.helpers.ThemeHelper;

public class ScannerAnimationOverlayFragment extends Fragment {

    /**
     * Milliseconds per direction, so one down-and-up cycle takes 1600 ms.
     */
    public static final int SCANNER_ANIMATION_DURATION = 800;

    private View scannerLine;
    private View contentView;

    private AnimatorSet animatorSet;

    /**
     * Set true by start and false by stop, and read by the end listener to decide whether to loop
     * again.
     */
    private boolean shouldAnimate;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty set, so that pause, resume or stop called before the first start still have an
        // object to act on.
        animatorSet = new AnimatorSet();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_scanner_animation, container, false);
        scannerLine = contentView.findViewById(R.id.scannerLine);
        return contentView;
    }

    private void prepareAnimation() {
        final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

        // The height is read at call time. With a height of 600, the line's Y moves from 0 to 600
        // in 800 ms and then back to 0; a view not yet laid out gives 0, and the line does not
        // move.
        ValueAnimator startRenderingAnimator = ValueAnimator.ofInt(0, contentView.getHeight());
        startRenderingAnimator.addUpdateListener(valueAnimator -> {
            int animatedValue = (Integer) valueAnimator.getAnimatedValue();
            scannerLine.setY(animatedValue);
        });
        startRenderingAnimator.setInterpolator(interpolator);
        startRenderingAnimator.setDuration(SCANNER_ANIMATION_DURATION);

        ValueAnimator endRenderingAnimator = ValueAnimator.ofInt(contentView.getHeight(), 0);
        endRenderingAnimator.addUpdateListener(valueAnimator -> {
            int animatedValue = (Integer) valueAnimator.getAnimatedValue();
            scannerLine.setY(animatedValue);
        });
        endRenderingAnimator.setInterpolator(interpolator);
        endRenderingAnimator.setDuration(SCANNER_ANIMATION_DURATION);

        // Listeners are removed before end(), so ending the old set does not trigger its restart
        // listener and start it again.
        animatorSet.removeAllListeners();
        animatorSet.end();
        animatorSet = new AnimatorSet();
        animatorSet.playSequentially(startRenderingAnimator, endRenderingAnimator);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (shouldAnimate) {
                    // The animation here is the whole set, so the down-and-up sequence starts
                    // over.
                    animation.start();
                }
            }
        });
    }

    public void startScanningAnimation() {
        if (isVisible()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                scannerLine.setVisibility(View.VISIBLE);
                scannerLine.setY(0);

                shouldAnimate = true;
                prepareAnimation();
                animatorSet.start();
            });
        }
    }

    public void pauseScanningAnimation() {
        if (isVisible()) {
            new Handler(Looper.getMainLooper()).post(() -> animatorSet.pause());
        }
    }

    public void resumeScanningAnimation(boolean paintRed) {
        if (isVisible()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (paintRed) {
                    // Flashes the warning colour for 500 ms, then sets the line to a fixed light
                    // tint rather than restoring its previous tint.
                    scannerLine.getBackground().setTint(getResources().getColor(R.color.warning_color));
                    scannerLine.postDelayed(() -> {
                        scannerLine.getBackground().setTint(ThemeHelper.getInstance().parseColor("#DDFFFFFF"));
                    }, 500);
                }
                // Resumes immediately; it does not wait for the red tint to clear.
                animatorSet.resume();
            });
        }
    }

    public void stopScanningAnimation() {
        if (isVisible()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // The flag is cleared before end(), so the end listener sees false and does not
                // restart.
                shouldAnimate = false;
                animatorSet.end();
                scannerLine.setY(-10);
                scannerLine.setVisibility(View.INVISIBLE);
            });
        }
    }
}
