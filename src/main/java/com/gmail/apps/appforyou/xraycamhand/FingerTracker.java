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

    private org.opencv.core.Point templateTip;
    private org.opencv.core.Point templateKnuckle;
	private double templateLength;
	private double angle;
	
	public  org.opencv.core.Point knuckle;
	public  double fingerSpread;
	public  org.opencv.core.Point fingertip;

    private long lastUpdateMs;
    private long lastSampleMs;
    private org.opencv.core.Point smoothedPoint;
    private org.opencv.core.Point prevPoint;
    private boolean firstMove;
	
	// Time of first update
	private long startTimeMs;
	
	public FingerTracker(Context context) {
		templateTip = new org.opencv.core.Point(53.0, 2.0);
		templateKnuckle = new org.opencv.core.Point(53.0, 360.0);
		templateLength = GeometryUtils.distance(templateKnuckle, templateTip);
		angle = 0.0;
		knuckle = new org.opencv.core.Point(0.0, 0.0);
		fingerSpread = 0.0;
		fingertip  = new org.opencv.core.Point(0.0, 0.0);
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
		
		// Adjust templateLength to the screen density
		final double dp = context.getResources().getDisplayMetrics().density;
		// templateLength and both points are scaled together, so fingerSpread / templateLength keeps
		// the same ratio at any density.
		templateLength *= dp;
		GeometryUtils.scale(templateTip, dp);
		GeometryUtils.scale(templateKnuckle, dp);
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

    public void updateFinger(org.opencv.core.Point contourTip, org.opencv.core.Point palmKnuckle) {
        smoothTrajectory(contourTip, palmKnuckle);

        // startTimeMs is set only on the first update after construction or reset(), so the
        // fade-in in drawFinger starts there.
        if (firstMove) {
            // Hasn't begun yet
            startTimeMs = System.currentTimeMillis();
        }

		angle = GeometryUtils.angleDegrees(palmKnuckle, contourTip);
		knuckle.x = palmKnuckle.x;
		knuckle.y = palmKnuckle.y;
		fingerSpread = GeometryUtils.distance(palmKnuckle, contourTip);
		MotionMath.projectPoint(fingerSpread / templateLength, angle,
				templateKnuckle,
				knuckle,
				templateTip,
				fingertip);
        firstMove = false;
	}

    // Smooths the trajectory of incoming fingertip updates
    private void smoothTrajectory(org.opencv.core.Point contourTip, org.opencv.core.Point palmKnuckle) {
        // Exponential smoothing of the fingertip

        final long currentTimeMs = System.currentTimeMillis();
        // The first move skips smoothing and only seeds prevPoint and lastUpdateMs below. Jump
        // thresholds are a tenth of the spread; for example, a spread of 200 gives 20.
        if (!firstMove) {
            final double initialSpread = GeometryUtils.distance(palmKnuckle, contourTip);
            final double t_c = 0.3;
            final double alpha = MotionMath.timeScaledAlpha(t_c, currentTimeMs, lastUpdateMs);
            // A new sample is taken at most every 200 ms, and smoothedPoint changes only then.
            if ((currentTimeMs - lastSampleMs) > 200.0) {
                // New sample: skip the smoothing if the tip jumped by more
                // than a tenth of the finger length since the last sample
                if ((GeometryUtils.distance(contourTip, smoothedPoint) < 0.1 * initialSpread)
                        && (GeometryUtils.distance(contourTip, prevPoint) < 0.1 * initialSpread)) {
                    MotionMath.smoothTowards(prevPoint, contourTip, alpha);
                }
                lastSampleMs = currentTimeMs;
                GeometryUtils.copyInto(contourTip, smoothedPoint);
            } else {
                if (GeometryUtils.distance(contourTip, prevPoint) < 0.1 * initialSpread) {
                    // Iterate between samples
                    MotionMath.smoothTowards(prevPoint, contourTip, alpha);
                }
            }
        }
        // These run on every call, including the first move.
        lastUpdateMs = currentTimeMs;
        GeometryUtils.copyInto(contourTip, prevPoint);
    }
	
	public void drawFinger(Mat image, double scale, boolean skin) {
		
		final double elapsedMs = System.currentTimeMillis() - startTimeMs;
		// Alpha ramps from 0 to 1 over the first second; for example, 250 ms gives 0.25. Before
		// any update startTimeMs is 0, so alpha is 1.
		final double alpha = (elapsedMs >= 1000.0) ? 1.0 : (elapsedMs / 1000.0);
		MotionMath.drawTemplate(fingerSpread * scale / templateLength,
				templateKnuckle,
				new org.opencv.core.Point(knuckle.x * scale, knuckle.y * scale),
				angle,
				fingerTemplate,
				fingerMask,
				image,
				alpha,
                skin);
	}
}
