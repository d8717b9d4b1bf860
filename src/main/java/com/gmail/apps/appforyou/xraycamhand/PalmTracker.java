/*
 * Fits a density-scaled palm template to a hand contour each frame and draws it. update takes a
 * center, angle and size estimate. alignToFingers nudges the angle and size so two template points
 * land on the contour, and smoothTracking blends the result with earlier frames. The template
 * points are then projected into the public points that HandTracker reads, such as knuckle0 to
 * knuckle3 and wristPoint. reset only marks the next update as a fresh start, which skips blending
 * and restarts the one-second fade-in that draw applies from startTime.
 */
package com.gmail.apps.appforyou.xraycamhand;

import android.content.Context;

import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;

public class PalmTracker
{
	/**
	 * firstCall is true until the first update after construction or reset; while it is set,
	 * smoothTracking does no blending and update records startTime.
	 */
	private boolean firstCall = true;
	private Mat palmImage = new Mat();
	private Mat palmMask = new Mat();
	/**
	 * previousScale is the size as passed to update, saved before alignToFingers changes it, so
	 * smoothTracking can compare the raw input with earlier frames.
	 */
	private double previousScale;
	/**
	 * prevScale, prevAngle and smoothedCenter change only on the slow path of smoothTracking, at
	 * most once per 200 ms; smoothedScale, smoothedAngle and prevCenter are refreshed on every
	 * update.
	 */
	private double prevScale;
	private double smoothedScale;
	private long startTime;
	private long lastUpdateTime;
	private long lastSlowUpdateTime;
	private Point center = new Point(0, 0);
	private Point prevCenter = new Point();
	private Point smoothedCenter = new Point();
	private double smoothedAngle;
	private double prevAngle;
	private Point palmAxis;

	// Template points of the palm image, scaled to screen density in the constructor
	private Point palmTopLeft = new Point(35, 30);
	private Point palmTopMid = new Point(114, 21);
	private Point palmTopRight = new Point(189, 18);
	private Point palmTopFar = new Point(271, 30);
	private Point palmBottomRight = new Point(265, 300);
	private Point palmBottomLeft = new Point(63, 311);
	private Point palmBottomMid = new Point(155, 405);
	private Point fingerBaseLeft = new Point(60, 370);
	private Point fingerBaseRight = new Point(245, 370);

	/**
	 * scale / referenceHeight converts template distances into contour distances, and palmSize is
	 * referenceWidth measured that way.
	 */
	public double referenceHeight = 218;
	public double referenceWidth = 400;
	public Point knuckle2 = new Point();
	public Point pinkyTip = new Point();
	public Point pinkyBase = new Point();
	public Point palmRootPoint = new Point();
	public Point thumbBase = new Point();
	public Point knuckle1 = new Point();
	public Point knuckle0 = new Point();
	public Point wristPoint = new Point();
	public Point fingerPointA = new Point();
	public Point fingerPointB = new Point();
	public Point smoothedPoint = new Point();
	public Point knuckle3 = new Point();
	public double palmSize;
	public double rotation = 0;
	public double scale = 0;

	public PalmTracker(Context context)
	{
		// loadImageWithMask fills palmImage and palmMask in place; draw hands both to
		// drawTemplate.
		MotionMath.loadImageWithMask(context.getResources(), R.drawable.palm, R.drawable.palm_mask, palmImage, palmMask);

		// Adjust template coordinates to screen density
		double density = context.getResources().getDisplayMetrics().density;
		referenceHeight *= density;
		referenceWidth *= density;
		GeometryUtils.scale(palmTopLeft, density);
		GeometryUtils.scale(palmTopMid, density);
		GeometryUtils.scale(palmTopRight, density);
		GeometryUtils.scale(palmTopFar, density);
		GeometryUtils.scale(palmBottomLeft, density);
		GeometryUtils.scale(palmBottomRight, density);
		GeometryUtils.scale(palmBottomMid, density);
		// palmAxis is taken after palmTopMid and palmTopRight are scaled, so it is in the same
		// density units as the other template points; it is the third argument of every
		// projectPoint call and of drawTemplate.
		palmAxis = GeometryUtils.midpoint(palmTopMid, palmTopRight);

		GeometryUtils.scale(fingerBaseLeft, density);
		GeometryUtils.scale(fingerBaseRight, density);

	}

	public void release()
	{
		if (palmImage != null)
			palmImage.release();
		if (palmMask != null)
			palmMask.release();
		palmMask = null;
		palmImage = null;

	}

	public void update(List<Point> contour, Point offset, double rotation, double scale)
	{
		center.x = offset.x;
		center.y = offset.y;
		this.rotation = rotation;
		this.scale = scale;

		// alignToFingers works from the raw inputs and records previousScale, then smoothTracking
		// blends the adjusted values; only the blended scale and rotation feed palmSize and the
		// projected points.
		alignToFingers(contour);
		smoothTracking();

		// With density 1, a scale of 109 gives palmSize 109 / 218 · 400 = 200.
		palmSize = (this.scale / referenceHeight) * referenceWidth;
		double scaleFactor = this.scale / referenceHeight;
		MotionMath.projectPoint(scaleFactor, this.rotation, palmAxis, center, palmTopLeft, knuckle0);
		MotionMath.projectPoint(scaleFactor, this.rotation, palmAxis, center, palmTopMid, knuckle1);
		MotionMath.projectPoint(scaleFactor, this.rotation, palmAxis, center, palmTopRight, knuckle2);
		MotionMath.projectPoint(scaleFactor, this.rotation, palmAxis, center, palmTopFar, knuckle3);
		MotionMath.projectPoint(scaleFactor, this.rotation, palmAxis, center, palmBottomMid, wristPoint);
		MotionMath.projectPoint(scaleFactor, this.rotation, palmAxis, center, fingerBaseLeft, pinkyBase);
		MotionMath.projectPoint(scaleFactor, this.rotation, palmAxis, center, fingerBaseRight, pinkyTip);
		MotionMath.projectPoint(scaleFactor, this.rotation, palmAxis, center, palmBottomLeft, palmRootPoint);
		MotionMath.projectPoint(scaleFactor, this.rotation, palmAxis, center, palmBottomRight, thumbBase);
		// startTime is set only on the first update after construction or reset, so the fade-in in
		// draw starts when tracking starts, not on each frame.
		if (firstCall)
			startTime = System.currentTimeMillis();
		firstCall = false;

	}

	/**
	 * Rotation, scale and the smoothing history are kept, but the next smoothTracking overwrites
	 * the history without blending.
	 */
	public void reset()
	{
		firstCall = true;
	}

	public void alignToFingers(List<Point> points)
	{
		previousScale = scale;
		double scaleFactor = scale / referenceHeight;

		// The two points are projected with the rotation and scale from before any adjustment;
		// their midpoint pinkyPoint is the third argument of the first searches below.
		MotionMath.projectPoint(scaleFactor, rotation, palmAxis, center, fingerBaseLeft, pinkyBase);
		MotionMath.projectPoint(scaleFactor, rotation, palmAxis, center, fingerBaseRight, pinkyTip);
		Point pinkyPoint = GeometryUtils.midpoint(pinkyBase, pinkyTip);

		// Adjust rotation
		int indexBase = GeometryUtils.findIndexNear(points, pinkyBase, pinkyBase, pinkyPoint, 15);
		// Each side is searched with 15 and then 30; if only one side is found, the other is
		// searched again with 15, using the found contour point in place of pinkyPoint.
		if (indexBase == -1)
			indexBase = GeometryUtils.findIndexNear(points, pinkyBase, pinkyBase, pinkyPoint, 30);

		int indexTip = GeometryUtils.findIndexNear(points, pinkyTip, pinkyTip, pinkyPoint, 15);
		if (indexTip == -1)
			indexTip = GeometryUtils.findIndexNear(points, pinkyTip, pinkyTip, pinkyPoint, 30);

		if (indexBase == -1 && indexTip != -1)
			indexBase = GeometryUtils.findIndexNear(points, pinkyBase, pinkyBase, points.get(indexTip), 15);

		if (indexTip == -1 && indexBase != -1)
			indexTip = GeometryUtils.findIndexNear(points, pinkyTip, pinkyTip, points.get(indexBase), 15);

		if (indexBase != -1 && indexTip != -1)
		{
			Point pointA = points.get(indexBase);
			Point pointB = points.get(indexTip);
			// If the contour points are closer than 70% of the projected spacing, for example 50
			// against 80, nothing changes.
			if (GeometryUtils.distance(pointA, pointB) < 0.7 * GeometryUtils.distance(pinkyBase, pinkyTip))
			{
				return;
			}

			// Distances are crosswise: leftDist runs from pinkyTip to the point found near
			// pinkyBase, and rightDist the other way.
			double leftDist = GeometryUtils.distance(pinkyTip, pointA);
			double rightDist = GeometryUtils.distance(pinkyBase, pointB);
			double baseWidth = GeometryUtils.distance(pinkyTip, pinkyBase);
			double threshold = 0.05 * scale;

			double positionDiff = 0;
			double widthDiff = 0;
			int direction = 0;
			// With scale 100 the threshold is 5; with baseWidth 80, leftDist 70 and rightDist 90
			// give leftAdjust 15 and rightAdjust −5, and the first branch yields positionDiff 10,
			// widthDiff −10 and direction −1.
			double leftAdjust = baseWidth + threshold - leftDist;
			double rightAdjust = baseWidth + threshold - rightDist;

			if ((leftAdjust > 0 && rightAdjust > -leftAdjust) || (rightAdjust > 0 && leftAdjust > -rightAdjust))
			{
				positionDiff = Math.abs(leftDist - rightDist) / 2.0;
				widthDiff = -(leftAdjust + rightAdjust);
				direction = leftDist < rightDist ? -1 : 1;
			}
			else if (leftAdjust > 0)
			{
				positionDiff = leftAdjust;
				direction = -1;
			}
			else if (rightAdjust > 0)
			{
				positionDiff = rightAdjust;
				direction = 1;
			}

			// direction stays 0 when neither adjust value is positive, and then rotation and scale
			// are left alone.
			if (direction == 0)
				return;

			// A shift over half of scale is rejected outright; one between 0.4 and 0.5 of scale is
			// clamped to 0.4 · scale, and widthDiff is capped at ±0.10 · scale, so with scale 100
			// the example's −10 is kept.
			if (positionDiff > 0.5 * scale)
				return;

			if (positionDiff > 0.4 * scale)
				positionDiff = 0.4 * scale;

			if (Math.abs(widthDiff) > 0.10 * scale)
				widthDiff = 0.10 * scale * Math.signum(widthDiff);

			// Law of cosines with two sides of length palmSize, which is still the previous
			// frame's value here. With palmSize 200 and a shift of 20, the ratio is (80000 − 400)
			// / 80000 = 0.995, giving about 5.7°. Before the first palmSize is known, rotation
			// stays as it is.
			double squaredDistance = 2 * palmSize * palmSize;
			double angleRatio = (squaredDistance - positionDiff * positionDiff) / squaredDistance;
			// The ratio is at most 1, and the nudge toward zero keeps it just under 1, so even a
			// zero shift gives acos about 0.0081° instead of exactly 0.
			if (angleRatio > 0)
				angleRatio -= 1E-8;
			else
				angleRatio += 1E-8;

			double angleDelta = 180 * Math.acos(angleRatio) / Math.PI;

			if (palmSize > 0)
				rotation += angleDelta * Math.signum(direction);
			rotation = GeometryUtils.normalizeAngle(rotation);
			scale += widthDiff;

		}

	}

	private void smoothTracking()
	{
		long currentTime = System.currentTimeMillis();
		if (!firstCall)
		{
			// The blend weight comes from timeScaledAlpha with 0.2 and the time since the previous
			// update.
			double smoothingFactor = MotionMath.timeScaledAlpha(0.2, currentTime, lastUpdateTime);

			// lastSlowUpdateTime starts at 0, so the second update after construction takes this
			// path; prevScale is still 0 then, the scale test fails, and scale is not blended on
			// that pass.
			if (currentTime - lastSlowUpdateTime > 200)
			{
				double scaleThreshold = 0.10 * Math.max(previousScale, prevScale);
				double scaleDifference = Math.abs(previousScale - prevScale);
				// Only small changes are blended: with previousScale 100 and smoothedScale 105 the
				// gap 5 is under 10.5 and scale is blended, but at 120 the gap 20 exceeds 12 and
				// the new value is kept as is.
				if (scaleDifference < scaleThreshold && Math.abs(previousScale - smoothedScale) < 0.10 * Math.max(previousScale, smoothedScale))
					scale = MotionMath.lerp(smoothedScale, scale, smoothingFactor);
				double angleDiff = GeometryUtils.angleDifference(prevAngle, rotation);
				if (angleDiff < 10 && GeometryUtils.angleDifference(smoothedAngle, rotation) < 10)
					rotation = MotionMath.lerpAngle(smoothedAngle, rotation, smoothingFactor);
				// The center tests use scale after it may have been blended above; a center more
				// than 10% of scale away is left unsmoothed.
				if (GeometryUtils.distance(smoothedCenter, center) < 0.10 * scale && GeometryUtils.distance(prevCenter, center) < 0.10 * scale)
					MotionMath.smoothTowards(prevCenter, center, smoothingFactor);
				lastSlowUpdateTime = currentTime;
				prevScale = scale;
				prevAngle = rotation;
				GeometryUtils.copyInto(center, smoothedCenter);
			}
			else
			{
				if (Math.abs(previousScale - smoothedScale) < 0.10 * Math.max(previousScale, smoothedScale))
					scale = MotionMath.lerp(smoothedScale, scale, smoothingFactor);
				if (GeometryUtils.angleDifference(smoothedAngle, rotation) < 10)
					rotation = MotionMath.lerpAngle(smoothedAngle, rotation, smoothingFactor);
				double distanceThreshold = 0.10 * scale;
				double distance = GeometryUtils.distance(prevCenter, center);
				if (distance < distanceThreshold)
					MotionMath.smoothTowards(prevCenter, center, smoothingFactor);
			}
		}
		// These run on every call, including the first after reset, so that call seeds the history
		// the next call blends against.
		lastUpdateTime = currentTime;
		smoothedScale = scale;
		smoothedAngle = rotation;
		GeometryUtils.copyInto(center, prevCenter);
	}

	public void draw(Mat humanImage, double scale, boolean lsdMode)
	{
		long currentTime = System.currentTimeMillis();
		// factor rises from 0 to 1 over the first second after startTime, 0.25 at 250 ms, and
		// stays 1 afterwards.
		double diff = currentTime - startTime;
		double factor = 1.0;
		if (diff < 1000.0)
			factor = diff / 1000.0;
		// The scale parameter, which hides the field, maps small-frame coordinates to the drawn
		// frame; with it at 4 and a tracked size of 109, imageScale is 4 · 109 / 218 = 2.
		double imageScale = scale * this.scale / referenceHeight;
		Point scaledCenter = new Point(center.x * scale, center.y * scale);
		MotionMath.drawTemplate(imageScale, palmAxis, scaledCenter, rotation, palmImage, palmMask, humanImage, factor, lsdMode);

	}
}
