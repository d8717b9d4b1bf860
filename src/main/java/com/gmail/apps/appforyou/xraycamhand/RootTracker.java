/*
 * Fits a second density-scaled template to the hand contour, anchored at the palm's wristPoint,
 * and draws it. detect probes the contour at points shifted from the outer knuckles, and findMatch
 * looks for an edge point on each side. detect accepts the pair only when the two directions agree
 * with each other and with the hand angle. adjustRoot then fits the template width and position to
 * the contour, and smoothTracking blends the angle over time. A failed detect or reset sets
 * firstFrame, so the next valid frame starts without blending and restarts the fade-in in draw.
 */
package com.gmail.apps.appforyou.xraycamhand;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;

public class RootTracker
{
	/**
	 * rootLength / referenceLength converts template distances to contour distances; rootTop is
	 * the third argument of projectPoint and drawTemplate.
	 */
	private double referenceLength = 188;
	private Point rootTop = new Point(115, 40);
	private Point rootLeft = new Point(15, 90);
	private Point rootRight = new Point(208, 90);
	private Point rootOffset = new Point(0, 0);
	private Point leftTip = new Point();
	private Point rightTip = new Point();
	/**
	 * firstFrame stays true until a detect succeeds and becomes true again after any failed detect
	 * or reset; while it is set, adjustRoot and smoothTracking apply their results unblended and
	 * detect records startTime.
	 */
	private boolean firstFrame = true;
	private long startTime;
	private long lastSmoothTime;
	/**
	 * smoothedOffsetA and smoothedOffsetB hold the shift and width change adjustRoot last applied,
	 * and are the first arguments of its lerp calls on the next frame.
	 */
	private double smoothedOffsetA;
	private double smoothedOffsetB;
	public Point rootEnd = new Point();
	public Point rootStart = new Point();
	public Point rootLeftOut = new Point();
	public Point rootRightOut = new Point();
	private double rootAngle = 0;
	private double rootLength = 0;
	/**
	 * prevAngle and lastUpdateTime change only on the slow path of smoothTracking, at most once
	 * per 200 ms; lastAngle and lastSmoothTime change on every smoothTracking call.
	 */
	private double prevAngle;
	private long lastUpdateTime;
	private double lastAngle;
	private Mat rootImage = new Mat();
	private Mat rootMask = new Mat();

	public RootTracker(Context context)
	{
		MotionMath.loadImageWithMask(context.getResources(), R.drawable.root, R.drawable.root_mask, rootImage, rootMask);
		double density = context.getResources().getDisplayMetrics().density;
		referenceLength *= density;
		GeometryUtils.scale(rootTop, density);
		GeometryUtils.scale(rootLeft, density);
		GeometryUtils.scale(rootRight, density);
	}

	public void release()
	{
		if (rootImage != null)
			rootImage.release();
		if (rootMask != null)
			rootMask.release();
		rootMask = null;
		rootImage = null;
	}

	public void reset()
	{
		firstFrame = true;
	}

	public boolean detect(Point firstKnuckle, Point lastKnuckle, Point firstFingertip, Point lastFingertip, double palmSize, double palmWidth, double angle, Point wristPoint,
			List<Point> shapePoints, ArrayList<CornerCandidate> candidates)
	{
		Point offset = new Point();
		offset.x = 0;
		// The probe points are the inputs shifted by 0.9·palmSize along the rotated hand angle.
		offset.y = -palmSize * 0.9;
		offset = GeometryUtils.rotate(offset, angle);
		// With palmSize 200 the unrotated offset is (0, −180); subtracting the rotated offset
		// gives probeCenter from the knuckle midpoint and one probe from each outer knuckle.
		Point mid = GeometryUtils.midpoint(firstKnuckle, lastKnuckle);
		Point probeCenter = new Point();
		probeCenter.x = mid.x - offset.x;
		probeCenter.y = mid.y - offset.y;

		Point tempPoint = new Point();

		tempPoint.x = firstKnuckle.x - offset.x;
		tempPoint.y = firstKnuckle.y - offset.y;
		int leftHandIndex = GeometryUtils.findIndexNear(shapePoints, tempPoint, tempPoint, probeCenter, 15);
		// Each side tries radius 15, then 30, then falls back to nearestIndex.
		if (leftHandIndex == -1)
			leftHandIndex = GeometryUtils.findIndexNear(shapePoints, tempPoint, tempPoint, probeCenter, 30);
		if (leftHandIndex == -1)
			leftHandIndex = GeometryUtils.nearestIndex(shapePoints, tempPoint);

		tempPoint.x = lastKnuckle.x - offset.x;
		tempPoint.y = lastKnuckle.y - offset.y;
		int rightHandIndex = GeometryUtils.findIndexNear(shapePoints, tempPoint, tempPoint, probeCenter, 15);
		if (rightHandIndex == -1)
			rightHandIndex = GeometryUtils.findIndexNear(shapePoints, tempPoint, tempPoint, probeCenter, 30);
		if (rightHandIndex == -1)
			rightHandIndex = GeometryUtils.nearestIndex(shapePoints, tempPoint);

		Point adjBase = shapePoints.get(leftHandIndex).clone();
		Point adjTip = shapePoints.get(rightHandIndex).clone();

		// If the two contour points are less than half as far apart as the knuckles, for example
		// 40 against 100, the frame is rejected and firstFrame is set.
		if (GeometryUtils.distance(adjBase, adjTip) < 0.5 * GeometryUtils.distance(firstKnuckle, lastKnuckle))
		{
			firstFrame = true;
			return false;
		}

		Point selectedCandidate = findMatch(candidates, shapePoints, leftHandIndex, firstKnuckle, firstFingertip);
		Point selectedCandidate2 = findMatch(candidates, shapePoints, rightHandIndex, lastKnuckle, lastFingertip);

		rootAngle = 0;
		int existingCount = 0;
		double tempAngle = 0;
		double tempAngle2 = 0;

		// The second direction is unwrapped against the first so that angles on either side of the
		// wrap average correctly.
		if (selectedCandidate != null)
		{
			tempAngle = GeometryUtils.angleDegrees(selectedCandidate, adjBase);
			rootAngle += tempAngle;
			existingCount++;
		}

		if (selectedCandidate2 != null)
		{
			tempAngle2 = GeometryUtils.angleDegrees(selectedCandidate2, adjTip);
			if (selectedCandidate != null)
				tempAngle2 = GeometryUtils.unwrapAngle(tempAngle, tempAngle2);
			rootAngle += tempAngle2;
			existingCount++;
		}

		boolean isRootValid = false;
		// Both sides must match. With side angles 80 and 100 the mean is 90; against a hand angle
		// of 70 the gap of 20 is under 65, and the sides differ by 20, under 35, so the root is
		// accepted.
		if (existingCount > 1)
		{
			rootAngle /= existingCount;
			isRootValid = GeometryUtils.angleDifference(rootAngle, angle) < 65;
			if (isRootValid && existingCount > 1)
			{
				isRootValid = GeometryUtils.angleDifference(tempAngle, tempAngle2) < 35;
			}
		}

		if (isRootValid)
		{
			rootAngle = GeometryUtils.normalizeAngle(rootAngle);
			// rootOffset is now the same Point object as wristPoint, not a copy.
			rootOffset = wristPoint;
			// For example, with density 1, palmSize 200 and palmWidth 400, the result is 188 ·
			// 200 / 400 = 94.
			rootLength = referenceLength * palmSize / palmWidth;

			// adjustRoot runs before smoothTracking because it reads lastSmoothTime as left by the
			// previous frame, which smoothTracking then overwrites.
			adjustRoot(shapePoints);
			smoothTracking();
			if (firstFrame)
				startTime = System.currentTimeMillis();

		}

		// firstFrame changes only here, after adjustRoot and smoothTracking have seen the previous
		// frame's value.
		firstFrame = !isRootValid;
		return isRootValid;
	}

	// Fits the template's left and right tips to the contour and shifts the root accordingly
	private void adjustRoot(List<Point> shapePoints)
	{
		double scaleFactor = rootLength / referenceLength;
		MotionMath.projectPoint(scaleFactor, rootAngle, rootTop, rootOffset, rootLeft, leftTip);
		MotionMath.projectPoint(scaleFactor, rootAngle, rootTop, rootOffset, rootRight, rightTip);
		Point centerPoint = GeometryUtils.midpoint(rightTip, leftTip);
		// The contour is searched near each projected tip with radius 30 and then 60, retried from
		// the other side's contour point, and finally resolved with nearestIndex.
		int leftHandIndex = GeometryUtils.findIndexNear(shapePoints, leftTip, leftTip, centerPoint, 30);
		if (leftHandIndex == -1)
			leftHandIndex = GeometryUtils.findIndexNear(shapePoints, leftTip, leftTip, centerPoint, 60);
		int rightHandIndex = GeometryUtils.findIndexNear(shapePoints, rightTip, rightTip, centerPoint, 30);
		if (rightHandIndex == -1)
			rightHandIndex = GeometryUtils.findIndexNear(shapePoints, rightTip, rightTip, centerPoint, 60);

		if (leftHandIndex == -1 && rightHandIndex != -1)
			leftHandIndex = GeometryUtils.findIndexNear(shapePoints, leftTip, leftTip, shapePoints.get(rightHandIndex), 30);
		if (rightHandIndex == -1 && leftHandIndex != -1)
			rightHandIndex = GeometryUtils.findIndexNear(shapePoints, rightTip, rightTip, shapePoints.get(leftHandIndex), 30);

		leftHandIndex = leftHandIndex == -1 ? GeometryUtils.nearestIndex(shapePoints, leftTip) : leftHandIndex;
		rightHandIndex = rightHandIndex == -1 ? GeometryUtils.nearestIndex(shapePoints, rightTip) : rightHandIndex;
		Point leftPoint = shapePoints.get(leftHandIndex);
		Point rightPoint = shapePoints.get(rightHandIndex);
		// If the matched points are closer than 70% of rootLength, under 65.8 when rootLength is
		// 94, offset and length stay as they are.
		if (GeometryUtils.distance(leftPoint, rightPoint) < 0.7 * rootLength)
		{
			return;
		}

		// Distances are crosswise. With rootLength 94 the threshold is 2.35; with baseWidth 90,
		// rightDist 85 and leftDist 95 give leftAdjust 7.35 and rightAdjust −2.65, so the first
		// branch yields positionDiff −5 and widthDiff −4.7.
		double rightDist = GeometryUtils.distance(rightTip, leftPoint);
		double leftDist = GeometryUtils.distance(leftTip, rightPoint);
		double baseWidth = GeometryUtils.distance(rightTip, leftTip);
		double threshold = 0.025 * rootLength;
		double positionDiff = 0;
		double widthDiff = 0;

		double leftAdjust = baseWidth + threshold - rightDist;
		double rightAdjust = baseWidth + threshold - leftDist;

		if ((leftAdjust > 0 && rightAdjust > -leftAdjust) || (rightAdjust > 0 && leftAdjust > -rightAdjust))
		{
			positionDiff = (rightDist - leftDist) / 2.0;
			widthDiff = -(leftAdjust + rightAdjust);
		}
		else if (leftAdjust > 0)
			positionDiff = -(baseWidth + threshold - rightDist);
		else if (rightAdjust > 0)
			positionDiff = baseWidth + threshold - leftDist;

		// A shift beyond half of baseWidth is set to 0 rather than clamped, while widthDiff is
		// capped at ±10% of rootLength, 9.4 in the example.
		if (Math.abs(positionDiff) > 0.5 * baseWidth)
			positionDiff = 0;

		if (Math.abs(widthDiff) > 0.10 * rootLength)
			widthDiff = 0.10 * rootLength * Math.signum(widthDiff);

		// On a first frame the adjustment is applied unblended, and smoothedOffsetA and
		// smoothedOffsetB start from it.
		if (!firstFrame)
		{
			long currentTime = System.currentTimeMillis();
			// The time since lastSmoothTime is measured from the previous successful detect.
			double blendFactor = MotionMath.timeScaledAlpha(0.2, currentTime, lastSmoothTime);

			positionDiff = MotionMath.lerp(smoothedOffsetA, positionDiff, blendFactor);
			smoothedOffsetA = positionDiff;

			widthDiff = MotionMath.lerp(smoothedOffsetB, widthDiff, blendFactor);
			smoothedOffsetB = widthDiff;

		}
		else
		{
			smoothedOffsetA = positionDiff;
			smoothedOffsetB = widthDiff;
		}

		Point perpendicular = new Point();
		perpendicular.x = 0;
		perpendicular.y = 1;
		// The vector (0, 1) is rotated by rootAngle + 90 and passed with positionDiff to
		// interpolate for the new rootOffset; rootLength then becomes 94 − 4.7 = 89.3 in the
		// example.
		perpendicular = GeometryUtils.rotate(perpendicular, rootAngle + 90);
		rootOffset = GeometryUtils.interpolate(rootOffset, perpendicular, positionDiff);
		rootLength += widthDiff;
	}

	private void smoothTracking()
	{
		long currentTime = System.currentTimeMillis();
		if (!firstFrame)
		{
			// lastAngle holds the previous rootAngle. It is unwrapped against the current
			// angle before the differences below are taken.
			lastAngle = GeometryUtils.unwrapAngle(rootAngle, lastAngle);
			double smoothingFactor = MotionMath.timeScaledAlpha(0.2, currentTime, lastSmoothTime);

			// lastUpdateTime starts at 0, so the first blended call takes the slow path; there the
			// angle is blended only when it is within 20° of both prevAngle and lastAngle.
			if (currentTime - lastUpdateTime > 200)
			{
				double angleDiff = GeometryUtils.angleDifference(prevAngle, rootAngle);
				if (angleDiff < 20 && GeometryUtils.angleDifference(lastAngle, rootAngle) < 20)
					rootAngle = MotionMath.lerpAngle(lastAngle, rootAngle, smoothingFactor);
				lastUpdateTime = currentTime;
				prevAngle = rootAngle;
			}
			else if (GeometryUtils.angleDifference(lastAngle, rootAngle) < 20)
				rootAngle = MotionMath.lerpAngle(lastAngle, rootAngle, smoothingFactor);

		}
		lastAngle = rootAngle;
		lastSmoothTime = currentTime;
	}

	private Point findMatch(ArrayList<CornerCandidate> candidates, List<Point> contour, int index, Point referencePoint, Point fallbackPoint)
	{

		// segmentLength is the knuckle-to-fingertip distance; 20% of it, 20 for a length of 100,
		// bounds the walk and the candidate arm lengths.
		Point handPoint1 = contour.get(index);
		Point oppositePoint = null;
		double centerClosest = Double.MAX_VALUE;
		double segmentLength = GeometryUtils.distance(fallbackPoint, referencePoint);
		double maxSearchDistance = segmentLength * 0.2;
		// Walk along the contour in both directions, following the side farther from referencePoint
		int step = 1;
		double distance;
		do
		{
			// At each step, whichever of the neighbours at index + step and index − step is
			// farther from referencePoint is used; it is returned once it is at least
			// maxSearchDistance from handPoint1 and its angleAt value is within 15° of 180.
			Point pt1 = contour.get((index + step) % contour.size());
			pt1 = GeometryUtils.distance(referencePoint, pt1) > GeometryUtils.distance(referencePoint, contour.get((contour.size() + index - step) % contour.size())) ? pt1
					: contour.get((contour.size() + index - step) % contour.size());
			distance = GeometryUtils.distance(handPoint1, pt1);
			double angle = GeometryUtils.angleAt(referencePoint, handPoint1, pt1);
			if (GeometryUtils.angleDifference(GeometryUtils.unwrapAngle(180, angle), 180) < 15 && distance >= maxSearchDistance)
				return pt1;
			step++;
		}
		while (distance < maxSearchDistance && step < contour.size());

		for (int i = 0; i < candidates.size(); i++)
		{
			CornerCandidate cornerCandidate = candidates.get(i);
			Point cornerPoint1 = cornerCandidate.leftPoint;
			Point cornerPoint2 = cornerCandidate.rightPoint;

			// cornerPoint1 becomes the endpoint farther from fallbackPoint; on a tie leftPoint is
			// kept.
			if (GeometryUtils.distance(cornerCandidate.leftPoint, fallbackPoint) < GeometryUtils.distance(cornerCandidate.rightPoint, fallbackPoint))
			{
				cornerPoint1 = cornerCandidate.rightPoint;
				cornerPoint2 = cornerCandidate.leftPoint;
			}

			double angle = GeometryUtils.angleAt(referencePoint, handPoint1, cornerPoint1);
			double maxDist = GeometryUtils.distance(cornerPoint2, cornerCandidate.center);
			double minDist = GeometryUtils.distance(cornerPoint1, cornerCandidate.center);

			// A candidate whose two angle tests both fall within 30° of 180 is returned at once;
			// otherwise the one whose center is nearest handPoint1, within 30% of segmentLength,
			// is kept, and null comes back when none qualifies.
			if (angle > 90 && maxDist > 0.2 * segmentLength && minDist > 0.2 * segmentLength)
			{
				if (GeometryUtils.angleDifference(180, angle) < 30 && GeometryUtils.angleDifference(180, GeometryUtils.angleAt(referencePoint, cornerCandidate.center, cornerPoint1)) < 30)
					return cornerPoint1;

				double tempCenterDist = GeometryUtils.distance(handPoint1, cornerCandidate.center);
				if (tempCenterDist < centerClosest && tempCenterDist < 0.3 * segmentLength && GeometryUtils.distance(referencePoint, cornerPoint1) > GeometryUtils.distance(referencePoint, handPoint1))
				{
					oppositePoint = cornerPoint1;
					centerClosest = tempCenterDist;
				}
			}

		}
		return oppositePoint;
	}

	public void draw(Mat whiteCanvas, double scale, boolean lsdMode)
	{
		long currentTime = System.currentTimeMillis();
		double diff = currentTime - startTime;
		double factor = 1.0;
		if (diff < 1000.0)
			factor = diff / 1000.0;
		// With density 1 and rootLength 94, a frame factor of 4 gives imageScale 4 · 94 / 188 = 2;
		// rootOffset is scaled by the same factor.
		double imageScale = scale * rootLength / referenceLength;
		Point scaledCenter = new Point(rootOffset.x * scale, rootOffset.y * scale);
		MotionMath.drawTemplate(imageScale, rootTop, scaledCenter, rootAngle, rootImage, rootMask, whiteCanvas, factor, lsdMode);
	}
}
