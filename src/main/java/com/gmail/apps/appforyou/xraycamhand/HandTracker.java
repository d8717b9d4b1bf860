package com.gmail.apps.appforyou.xraycamhand;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;

/**
 * Ties four finger trackers to the palm, root and outline trackers. process() fits them to one
 * frame's contour, and draw() renders only the parts that were found.
 */
public class HandTracker
{
	private FingerTracker[] fingers = new FingerTracker[4];
	public PalmTracker palm;
	public OutlineTracker outline;
	public RootTracker root;
	public boolean resetPending = true;
	public boolean outlineFound;
	public Mat mask;

	private static double baseSpacingScale = 3.0;
	private static double fingerLengthScale = 0.6;
	private Mat previousMask;
	private double smoothedLength = 0;
	private boolean rootFound;

	public HandTracker(Context context)
	{
		for (int i = 0; i < fingers.length; i++)
		{
			fingers[i] = new FingerTracker(context);
		}
		outline = new OutlineTracker(context);
		palm = new PalmTracker(context);
		root = new RootTracker(context);
	}

	public void release()
	{
		if (previousMask != null)
			previousMask.release();
		if (mask != null)
			mask.release();
		previousMask = null;
		mask = null;
		for (int i = 0; i < fingers.length; i++)
		{
			fingers[i].release();
		}
		outline.release();
		palm.release();
		root.release();
	}

	public boolean process(Point[] fingertips, Point[] fingerBases, List<Point> contour, ArrayList<CornerCandidate> corners)
	{
		double handAngle;
		double fingerAngle1 = GeometryUtils.angleDegrees(fingerBases[1], fingertips[1]);
		double fingerAngle2 = GeometryUtils.angleDegrees(fingerBases[2], fingertips[2]);
		// Both finger angles are taken relative to fingerAngle1 so that the three-way average
		// below does not split across the wrap point.
		fingerAngle2 = GeometryUtils.unwrapAngle(fingerAngle1, fingerAngle2);
		double deg1 = GeometryUtils.angleDegrees(fingerBases[0], fingerBases[3]);
		// The fingerBases[0]–fingerBases[3] direction runs across the hand, so both perpendiculars are
		// tried and the one closer to fingerAngle1 is kept.
		double deg2 = GeometryUtils.unwrapAngle(fingerAngle1, 90 + deg1);
		double deg3 = GeometryUtils.unwrapAngle(fingerAngle1, deg1 - 90);
		if (Math.abs(fingerAngle1 - deg2) < Math.abs(fingerAngle1 - deg3))
			deg1 = deg2;
		else
			deg1 = deg3;
		// Plain mean of three estimates. For example, 80, 90 and 100 give 90.
		handAngle = deg1 + (fingerAngle1 + fingerAngle2);
		handAngle = GeometryUtils.normalizeAngle(handAngle / 3);
		Point offset = GeometryUtils.midpoint(fingerBases[1], fingerBases[2]);
		// deg1 and deg2 are reused here as two length estimates: three times the base spacing, and
		// 0.6 times the mean finger length.
		deg1 = baseSpacingScale * GeometryUtils.distance(fingerBases[1], fingerBases[2]);
		deg2 = fingerLengthScale * (GeometryUtils.distance(fingertips[1], fingerBases[1]) + GeometryUtils.distance(fingertips[2], fingerBases[2])) / 2.0;
		// Blend the two length estimates, weighted by their distance from the last value
		deg3 = Math.abs(deg1 - smoothedLength);
		double deg4 = Math.abs(deg2 - smoothedLength);
		// Each estimate is weighted by the other's distance, so the one closer to smoothedLength
		// dominates. With old 100, deg1 110 and deg2 130, the weights are 10 and 30 and the result
		// is 130·0.25 + 110·0.75 = 115. If both equal smoothedLength, it stays as it is.
		if (deg3 + deg4 > 0)
			smoothedLength = deg2 * (deg3 / (deg3 + deg4)) + deg1 * (deg4 / (deg3 + deg4));
		palm.update(contour, offset, handAngle, smoothedLength);

		// The finger order matters: the orientation tests below compare neighbours 0–1, 1–2 and
		// 2–3.
		fingers[0].updateFinger(fingertips[0], palm.knuckle0);
		fingers[1].updateFinger(fingertips[1], palm.knuckle1);
		fingers[2].updateFinger(fingertips[2], palm.knuckle2);
		fingers[3].updateFinger(fingertips[3], palm.knuckle3);

		// Rejects the fit when the palm exceeds 1.5 times the longest finger spread, when
		// neighbouring fingers turn the wrong way, or when the hand angle is more than 40° from
		// finger 1. rootFound and outlineFound then keep their earlier values.
		if (palm.palmSize > maxFingerLength() * 1.5
				|| GeometryUtils.orientation(fingers[0].fingertip, fingers[0].knuckle, fingers[1].fingertip) > 0
				|| GeometryUtils.orientation(fingers[1].fingertip, fingers[1].knuckle, fingers[2].fingertip) > 0
				|| GeometryUtils.orientation(fingers[2].fingertip, fingers[2].knuckle, fingers[3].fingertip) > 0
				|| GeometryUtils.angleDifference(handAngle, fingerAngle1) > 40)
			return false;

		rootFound = root.detect(palm.knuckle0, palm.knuckle3, fingers[0].fingertip, fingers[3].fingertip, palm.palmSize, palm.referenceWidth,
				palm.rotation, palm.wristPoint, contour, corners);
		outlineFound = outline.update(contour, corners, fingers, palm.palmRootPoint, palm.thumbBase);
		return true;
	}

	/**
	 * Returns 0 when no finger has a positive spread.
	 */
	private double maxFingerLength()
	{
		double length = 0;
		for (int i = 0; i < fingers.length; i++)
		{
			if (fingers[i].fingerSpread > length)
				length = fingers[i].fingerSpread;
		}
		return length;
	}

	public void reset()
	{
		resetPending = true;
		for (int i = 0; i < fingers.length; i++)
		{
			fingers[i].reset();
		}
		palm.reset();
		root.reset();
		outline.reset();
	}

	public void draw(Mat whiteCanvas, double scale, boolean lsdMode)
	{
		for (FingerTracker finger : fingers)
		{
			finger.drawFinger(whiteCanvas, scale, lsdMode);
		}

		palm.draw(whiteCanvas, scale, lsdMode);

		if (outlineFound)
			outline.draw(whiteCanvas, scale, lsdMode);

		if (rootFound)
			root.draw(whiteCanvas, scale, lsdMode);
	}
}
