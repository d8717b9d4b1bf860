package com.gmail.apps.appforyou.xraycamhand;

import android.content.Context;

import org.opencv.core.Mat;

public class FingerTracker {

	/**
	 * Static and shared: release() on any instance clears them for all, and the next constructor
	 * reloads them when null or when width() is 0.
	 */
	private static Mat fingerTemplate;
	private static Mat fingerMask;

    private org.opencv.core.Point lowerHsv;
    private org.opencv.core.Point upperHsv;
	private double baseDistance;
	private double angle;
	
	public  org.opencv.core.Point fingerTip;
	public  double fingerSpread;
	public  org.opencv.core.Point fingerOffset;

    private long lastUpdateMs;
    private long lastSampleMs;
    private org.opencv.core.Point smoothedPoint;
    private org.opencv.core.Point prevPoint;
    private boolean firstMove;
	
	// Time of first update
	private long startTimeMs;
	
	public FingerTracker(Context context) {
		lowerHsv = new org.opencv.core.Point(53.0, 2.0);
		upperHsv = new org.opencv.core.Point(53.0, 360.0);
		baseDistance = GeometryUtils.distance(upperHsv, lowerHsv);
		angle = 0.0;
		fingerTip = new org.opencv.core.Point(0.0, 0.0);
		fingerSpread = 0.0;
		fingerOffset  = new org.opencv.core.Point(0.0, 0.0);
        lastUpdateMs = 0;
        lastSampleMs = 0;
        prevPoint = new org.opencv.core.Point();
        firstMove = true;
        smoothedPoint = new org.opencv.core.Point();

		if ((fingerTemplate == null)
				|| (fingerTemplate.width() == 0)) {
			fingerTemplate = new Mat();
			fingerMask = new Mat();
			MotionMath.loadImageWithMask(context.getResources(), R.drawable.finger, R.drawable.finger_mask,
					fingerTemplate, fingerMask);
		}
		
		// Adjust baseDistance to the screen density
		final double dp = context.getResources().getDisplayMetrics().density;
		// baseDistance and both points are scaled together, so fingerSpread / baseDistance keeps
		// the same ratio at any density.
		baseDistance *= dp;
		GeometryUtils.scale(lowerHsv, dp);
		GeometryUtils.scale(upperHsv, dp);
	}
	
	/**
	 * Release cached mats
	 */
	public void release() {
		if (fingerTemplate != null) {
			fingerTemplate.release();
		}
		if (fingerMask != null) {
			fingerMask.release();
		}
		fingerTemplate = null;
		fingerMask = null;
	}
	
	/**
	 * Tell the class to start animating at the current update
	 */
	public void reset() {
		firstMove = true;
	}

    public void updateFinger(org.opencv.core.Point fingerBase, org.opencv.core.Point fingerDirection) {
        smoothTrajectory(fingerBase, fingerDirection);

        // startTimeMs is set only on the first update after construction or reset(), so the
        // fade-in in drawFinger starts there.
        if (firstMove) {
            // Hasn't begun yet
            startTimeMs = System.currentTimeMillis();
        }

		angle = GeometryUtils.angleDegrees(fingerDirection, fingerBase);
		fingerTip.x = fingerDirection.x;
		fingerTip.y = fingerDirection.y;
		fingerSpread = GeometryUtils.distance(fingerDirection, fingerBase);
		MotionMath.projectPoint(fingerSpread / baseDistance, angle,
				upperHsv,
				fingerTip,
				lowerHsv,
				fingerOffset);
        firstMove = false;
	}

    // Smooths the trajectory of incoming finger base updates
    private void smoothTrajectory(org.opencv.core.Point fingerBase, org.opencv.core.Point fingerMove) {
        // Exponential smoothing of the finger base

        final long currentTimeMs = System.currentTimeMillis();
        // The first move skips smoothing and only seeds prevPoint and lastUpdateMs below. Jump
        // thresholds are a tenth of the spread; for example, a spread of 200 gives 20.
        if (!firstMove) {
            final double initialSpread = GeometryUtils.distance(fingerMove, fingerBase);
            final double t_c = 0.3;
            final double alpha = MotionMath.timeScaledAlpha(t_c, currentTimeMs, lastUpdateMs);
            // A new sample is taken at most every 200 ms, and smoothedPoint changes only then.
            if ((currentTimeMs - lastSampleMs) > 200.0) {
                // New sample: skip the smoothing if the base jumped by more
                // than a tenth of the finger length since the last sample
                if ((GeometryUtils.distance(fingerBase, smoothedPoint) < 0.1 * initialSpread)
                        && (GeometryUtils.distance(fingerBase, prevPoint) < 0.1 * initialSpread)) {
                    MotionMath.smoothTowards(prevPoint, fingerBase, alpha);
                }
                lastSampleMs = currentTimeMs;
                GeometryUtils.copyInto(fingerBase, smoothedPoint);
            } else {
                if (GeometryUtils.distance(fingerBase, prevPoint) < 0.1 * initialSpread) {
                    // Iterate between samples
                    MotionMath.smoothTowards(prevPoint, fingerBase, alpha);
                }
            }
        }
        // These run on every call, including the first move.
        lastUpdateMs = currentTimeMs;
        GeometryUtils.copyInto(fingerBase, prevPoint);
    }
	
	public void drawFinger(Mat image, double scale, boolean skin) {
		
		final double elapsedMs = System.currentTimeMillis() - startTimeMs;
		// Alpha ramps from 0 to 1 over the first second; for example, 250 ms gives 0.25. Before
		// any update startTimeMs is 0, so alpha is 1.
		final double alpha = (elapsedMs >= 1000.0) ? 1.0 : (elapsedMs / 1000.0);
		MotionMath.drawTemplate(fingerSpread * scale / baseDistance,
				upperHsv,
				new org.opencv.core.Point(fingerTip.x * scale, fingerTip.y * scale),
				angle,
				fingerTemplate,
				fingerMask,
				image,
				alpha,
                skin);
	}
}
