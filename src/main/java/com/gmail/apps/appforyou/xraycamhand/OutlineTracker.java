/*
 * Fits a three-segment finger to a hand contour each frame and draws three finger images over it.
 * update takes the contour points, the corner candidates and the four lines of the previous frame.
 * It picks the corner nearest where one outer line's end should be (findCandidate), estimates the
 * expected finger length from the lines (computeScale), picks and smooths the tip on the contour
 * (pickPoint, updateTrackingPoint), searches for two joints (findEndpoints), then snaps and checks
 * the segment lengths and angles (validate). Only when every step passes are the anchors, lengths
 * and angles that draw reads replaced; on failure they keep the last accepted pose and needsInit
 * forces a fresh start.
 */
package com.gmail.apps.appforyou.xraycamhand;

import android.content.Context;

import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;

public class OutlineTracker {
	//----------------
	// Dimensions of the fingers
	//----------------
	
	// Pivot finger
	private Point pivotA = new Point(30, 1);
	/**
	 * draw passes pivotB as the pivot of finger1Image, so this point lands on predictedA. pivotA
	 * only serves to give the reference length pivotDistance.
	 */
	private Point pivotB = new Point(28, 89);
	/**
	 * The constructor multiplies these distances and widths by the same density as the points, so
	 * ratios such as pivotWidth / pivotDistance used in findEndpoints stay the same on every
	 * screen.
	 */
	private double pivotDistance = GeometryUtils.distance(pivotB, pivotA);
	/**
	 * Used only in findEndpoints, as ratios over pivotDistance or midWidth; validate has separate
	 * locals of the same name.
	 */
	private double pivotWidth = 47;
	
	// Middle finger
	private Point midA = new Point(35, 7);
	/**
	 * The same roles for finger2Image, which is drawn at predictedB.
	 */
	private Point midB = new Point(39, 128);
	private double midDistance = GeometryUtils.distance(midB, midA);
	private double midWidth = 67;
	
	// Tip finger
	private Point tipA = new Point(53, 8);
	/**
	 * The same roles for finger3Image, which is drawn at predictedC.
	 */
	private Point tipB = new Point(45, 177);
	private double tipDistance = GeometryUtils.distance(tipB, tipA);
	private double tipWidth = 75;
	
	//----------------
	// Positional properties of the fingers
	//----------------
	
	// Segment lengths from the last successful update.
	private double pivotOffset = 0;
	private double midOffset = 0;
	private double tipOffset = 0;
	
	// Segment angles from the last successful update.
	private double pivotAngle = 0;
	private double midAngle = 0;
	private double tipAngle = 0;
	
	// Expected total finger length, estimated from the fitted lines.
	private double fingerScale = 0;
	
	// Timestamps used for smoothing and fading in.
	private long firstTrackMillis;
	private long lastMatchMillis;
	/**
	 * One timestamp per update call, so the smoothing in pickPoint and in validate measures the
	 * same interval.
	 */
	private long nowMillis;
	
	// Joint points found on the contour during the last search.
	private Point finger_pt_a;
	/**
	 * Raw contour joints before they are moved inward. They are null when findEndpoints found no
	 * bend, which turns off the forced sides in validate.
	 */
	private Point finger_pt_b;
	
	private long lastResetMillis;
	private boolean needsInit = true; // Whether hand needs full reset -- true if we don't have valid last state.
	
	private Point lastPointA = new Point();
	/**
	 * lastPointA holds the previous frame's tip after pickPoint. lastPointB is refreshed only
	 * every 200 ms, so the smoothing test also compares against a point up to about 200 ms old.
	 */
	private Point lastPointB = new Point();
	
	private boolean mirrored; // Set based on which side the corner was matched on.
	
	private Point smoothedA = new Point(0, 0);
	/**
	 * The last accepted mid and root points, written at the end of every successful validate.
	 */
	private Point smoothedB = new Point(0, 0);
	/**
	 * Set by updateTrackingPoint and read by validate within the same update.
	 */
	private boolean usedSmoothing;
	
	public Point resultPointA = new Point();
	public Point resultPointB = new Point();
	public Point resultPointC = new Point();
	public Point resultPointD = new Point();
	
	//----------------
	// Positional properties of the fingers
	//----------------
	
	private Point predictedA = new Point(0, 0);
	private Point predictedB = new Point(0, 0);
	/**
	 * Frame-coordinate anchors where draw places the images: predictedA is the root point,
	 * predictedB the mid point and predictedC a copy of the matched corner point.
	 */
	private Point predictedC = new Point(0, 0);
	
	public OutlineTracker(Context context) {

		// Field initializers run before the constructor body even though the Mat fields are
		// declared below, so these Mats already exist when they are filled here.
		MotionMath.loadImageWithMask(context.getResources(), 
				R.drawable.big_finger_1,
				R.drawable.big_finger_1_mask, finger1Image, finger1Mask);
		MotionMath.loadImageWithMask(context.getResources(), 
				R.drawable.big_finger_2,
				R.drawable.big_finger_2_mask, finger2Image, finger2Mask);
		MotionMath.loadImageWithMask(context.getResources(), 
				R.drawable.big_finger_3,
				R.drawable.big_finger_3_mask, finger3Image, finger3Mask);
		
		// For example, a density of 2.0 turns pivotWidth 47 into 94 and each point's coordinates
		// double.
		double scale = context.getResources().getDisplayMetrics().density;
		
		// The distances were computed by the field initializers from the unscaled points, so they
		// are scaled on their own; scaling the points does not change them.
		pivotDistance *= scale;
		pivotWidth *= scale;
		GeometryUtils.scale(pivotB, scale);
		GeometryUtils.scale(pivotA, scale);
		
		midDistance *= scale;
		midWidth *= scale;
		GeometryUtils.scale(midB, scale);
		GeometryUtils.scale(midA, scale);
		
		tipDistance *= scale;
		tipWidth *= scale;
		GeometryUtils.scale(tipB, scale);
		GeometryUtils.scale(tipA, scale);
	}
	
	/**
	 * Filled by the constructor and freed by release; draw reads them every frame.
	 */
	private Mat finger1Image = new Mat(); 
	private Mat finger1Mask = new Mat();
	private Mat finger2Image = new Mat();
	private Mat finger2Mask = new Mat();
	private Mat finger3Image = new Mat();
	private Mat finger3Mask = new Mat();
	
	public void release() {
		// Because of the null checks, a second call skips the Mats. After this call all six fields
		// are null.
		if (finger1Image != null) finger1Image.release();
		if (finger2Image != null) finger2Image.release();
		if (finger3Image != null) finger3Image.release();
		if (finger1Mask != null) finger1Mask.release();
		if (finger2Mask != null) finger2Mask.release();
		if (finger3Mask != null) finger3Mask.release();
		finger1Image = finger2Image = finger3Image = finger1Mask = finger2Mask = finger3Mask = null;
	}
	
	public void reset() {
		// This only sets needsInit. The next successful update restarts firstTrackMillis, and
		// until then updateTrackingPoint does no smoothing.
		needsInit = true;
	}
	
	/**
	 * Returns true and replaces the stored pose only when every step succeeds; on false the
	 * previous pose stays for draw. lastA and lastB are the points the search continues from, and
	 * the one on the matched side becomes matchPoint.
	 */
	public boolean update(List<Point> points, List<CornerCandidate> candidates, 
			FingerTracker[] lastLine, Point lastA, Point lastB) {
		// Start and end points of the outer fitted lines, 
		// used for relative positioning.

		Point lastCornerA = lastLine[0].fingertip, lastPointA = lastLine[0].knuckle;
		// These locals hide the fields lastPointA and lastPointB; updateTrackingPoint reads and
		// writes the fields, not these line ends. lastLine must hold at least 4 lines, because
		// computeScale reads indexes 0 to 3.
		Point lastCornerB = lastLine[3].fingertip, lastPointB = lastLine[3].knuckle;

		// This must be set before findCandidate and pickPoint, because updateTrackingPoint and
		// validate compare it with lastMatchMillis and lastResetMillis.
		nowMillis = System.currentTimeMillis();
		
		// Find best approximate match for the last corner and angle
		CornerCandidate match = findCandidate(candidates, 
				// Pass last corners. We use these to figure out how to pick 
				// the next corner based on the angle between corners.
				lastCornerA, lastPointA, lastCornerB, lastPointB,
				// Pass last points, used to validate the candidates.
				lastA, lastB);
		
		// No candidate changes nothing but needsInit, so draw keeps the previous pose.
		if (match == null) {
			needsInit = true;
			return false;
		}
		
		// This must run after findCandidate, because it reads the mirrored flag set there.
		computeScale(lastLine);
		
		// Continue on the side on which the corner was matched.
		Point matchPoint = mirrored ? lastA : lastB;
		// jointPoint is the knuckle end of the matched outer line, and farCorner is its fingertip
		// end.
		Point jointPoint = mirrored ? lastPointA : lastPointB;
		Point farCorner = mirrored ? lastCornerA : lastCornerB;
		
		// Now that we identified the corner, look around it to find the tip of the last joint.
		Point tipPoint = pickPoint(points, match, matchPoint, jointPoint, farCorner);
		
		// Points filled in by findEndpoints.
		Point midPoint = new Point(0, 0);
		Point rootPoint = new Point(0, 0);
		
		// Try to find location of the next 2 joints, 
		// via iterative scanning and adjustment.
		// Populates midPoint and rootPoint.
		findEndpoints(points, jointPoint, matchPoint, tipPoint, midPoint, rootPoint);
		
		// Ensure that the returned hand is valid in a broad sense.
		int isValidHand = validate(jointPoint, matchPoint, tipPoint, midPoint, rootPoint);
		
		// On any failure the next success counts as a fresh start, which restarts the fade-in in
		// draw and skips point smoothing.
		if (isValidHand != 0) {
			needsInit = true;
			return false;
		}
		
		// predictedC is a copy, while predictedB and predictedA take the new point objects created
		// in this call.
		predictedC = matchPoint.clone();
		// midPoint and rootPoint hold validate's snapped values here, because validate writes into
		// them. Each segment is stored as a length and an angle from its start: tip from the match
		// point to midPoint, mid from midPoint to rootPoint, pivot from rootPoint to tipPoint.
		tipOffset = GeometryUtils.distance(predictedC, midPoint);
		tipAngle = GeometryUtils.angleDegrees(predictedC, midPoint);
		
		predictedB = midPoint;
		midOffset = GeometryUtils.distance(midPoint, rootPoint);
		midAngle = GeometryUtils.angleDegrees(midPoint, rootPoint);
		
		predictedA = rootPoint;
		pivotOffset = GeometryUtils.distance(rootPoint, tipPoint);
		pivotAngle = GeometryUtils.angleDegrees(rootPoint, tipPoint);
		
		// lastMatchMillis marks this success, so the next timeScaledAlpha grows with the gap
		// between accepted frames.
		lastMatchMillis = nowMillis;
		if (needsInit) {
			// Only a fresh start restarts the fade-in; consecutive successes keep the old start
			// time.
			firstTrackMillis = System.currentTimeMillis();
		}
		needsInit = false;
		
		return true;
	}

	/**
	 * Returns the nearest valid candidate to one side's expected corner and sets mirrored to that
	 * side. It returns null when nothing fits or when both sides found a candidate.
	 */
	private CornerCandidate findCandidate(List<CornerCandidate> candidates, 
			Point lastCornerA, Point lastPointA, 
			Point lastCornerB, Point lastPointB,
			Point lastA, Point lastB) {
		// Ideal corner location given the previous
		// finger position.
		Point expectedA = GeometryUtils.interpolate(lastPointA, 
				GeometryUtils.vectorBetween(lastCornerA, lastPointA),
				0.45);
		// The expected corner is the last point pushed on by 0.45 of the corner-to-point vector.
		// For example, a corner at (0,0) and a point at (100,0) give (145,0).
		Point expectedB = GeometryUtils.interpolate(lastPointB, 
				GeometryUtils.vectorBetween(lastCornerB, lastPointB),
				0.45);
		
		// Closest corners to the ideal (details above).
		double bestExpectedMatchA = 0.7 * GeometryUtils.distance(lastPointA, lastCornerA);
		// The acceptance radius starts at 0.7 times the last line length, 70 in the example above,
		// and shrinks to the best distance found so far.
		double bestExpectedMatchB = 0.7 * GeometryUtils.distance(lastPointB, lastCornerB);
		
		boolean foundA = false, foundB = false;
		CornerCandidate match = null; // Corner struct for the match, if we found a good expected match.
		
		// Iterate through all the corners, see if we found a corner
		// that's roughly pretty close to the ideal.
		for (CornerCandidate candidate: candidates) {
			// Comparing each candidate with both expected corners lets it count for at most one
			// side; at exactly equal distances it counts for neither.
			double expectDistA = GeometryUtils.distance(candidate.center, expectedA);
			double expectDistB = GeometryUtils.distance(candidate.center, expectedB);
			// Add corner candidate to the short list if it's close to the predicted one.
			if (expectDistA < bestExpectedMatchA && expectDistA < expectDistB) {
				// A candidate counts for side A only if it is nearer A's expected corner than B's.
				// The last candidate that passes sets mirrored.
				if (isValidCandidate(candidate, lastCornerA, lastPointA, true, lastA)) {
					mirrored = true; // We match the corner that's closer to the A on the last frame.
					// Because the radius shrinks, a later candidate replaces this one only if it
					// is nearer still.
					bestExpectedMatchA = expectDistA;
					foundA = true;
					match = candidate;
				} // Else not valid candidate.
	        	
			} // Else not close enough to position in different corner(s).
	        
	        if (expectDistB < bestExpectedMatchB && expectDistB < expectDistA) {                        
	            if (isValidCandidate(candidate, lastCornerB, lastPointB, false, lastB)) {
	                mirrored = false; // We match the corner that's closer to the B on the last frame.
	                bestExpectedMatchB = expectDistB;
	                foundB = true;
	                match = candidate;
	            } // Else not valid candidate.
	        } // Else not close enough to position in different corner(s).
		}
		
		// A match on both sides is treated as ambiguous and rejected. When there is no match,
		// mirrored keeps its previous value.
		if (foundA && foundB)
			return null;
		
		// match is the last accepted candidate, which is the nearest valid one on its side.
		return match;
	}
	
	/**
	 * Sets fingerScale, the expected total finger length, as the mean of four estimates, one per
	 * line.
	 */
	private void computeScale(FingerTracker[] lastLine) {
		if (!mirrored) {
			// Each line length is divided by its expected share of the finger. For example,
			// lengths 63, 84, 86 and 76 each give 100, so fingerScale is 100. When mirrored, the
			// same shares apply in reverse line order.
			double scaleTip = lastLine[0].fingerSpread / 0.63;
			double scaleMid = lastLine[1].fingerSpread / 0.84;
			double scalePivot = lastLine[2].fingerSpread / 0.86;
			double scaleKnuckle = lastLine[3].fingerSpread / 0.76;
			
			fingerScale = (scaleTip + scaleMid + scalePivot + scaleKnuckle) / 4.0;
			
		} else {
			double scaleTip = lastLine[3].fingerSpread / 0.63;
			double scaleMid = lastLine[2].fingerSpread / 0.84;
			double scalePivot = lastLine[1].fingerSpread / 0.86;
			double scaleKnuckle = lastLine[0].fingerSpread / 0.76;
			
			fingerScale = (scaleTip + scaleMid + scalePivot + scaleKnuckle) / 4.0;
		}
	}
	
	/**
	 * Returns a new contour point for the tip end, already smoothed against earlier frames. Here
	 * the tipPoint parameter receives update's jointPoint.
	 */
	private Point pickPoint(List<Point> points, 
			CornerCandidate match, 
			Point matchPoint, 
			Point tipPoint, 
			Point farCorner) {
		// Now that we know that this is a good corner candidate, 
		// search for the best candidate to match the length of the finger.
		
		final double CORNER_DEVIATION = 0.02, FINGER_WIDTH = 35.0;
		
		// Each angle is measured at the corner between farCorner and one side point; the search
		// starts at the contour point nearest the side point with the larger angle.
		double minAngle = GeometryUtils.angleAt(farCorner, match.center, match.leftPoint);
		double maxAngle = GeometryUtils.angleAt(farCorner, match.center, match.rightPoint);
		
		// Get closest point to the side point of the corner with the larger angle.
		int startIndex = GeometryUtils.nearestIndex(points, 
				minAngle > maxAngle ? match.leftPoint : match.rightPoint);
		
		// Search for the point with right distance from matchPoint.
		int solutionIndex = GeometryUtils.findExtremeIndex(points, 
				GeometryUtils.interpolate(matchPoint, GeometryUtils.vectorBetween(tipPoint, matchPoint), 0.5),
				startIndex, 
				FINGER_WIDTH, 
				CORNER_DEVIATION);

		// The search aims at matchPoint pushed on by half the tipPoint-to-matchPoint vector,
		// (150,0) for tipPoint (0,0) and matchPoint (100,0). The chosen point is cloned so
		// smoothing moves the copy, not the contour list.
		Point ret = points.get(solutionIndex).clone();
		updateTrackingPoint(ret, matchPoint);
		return ret;
	}
	
	/**
	 * Moves found toward the last tip when it lies close to it, and always records found as the
	 * next frame's reference. With needsInit set it only records.
	 */
	private void updateTrackingPoint(
			Point found, 
			Point matchPoint) {
		usedSmoothing = false;
		
		// The found-to-matchPoint distance sets the scale for both closeness tolerances below.
		double distance = GeometryUtils.distance(found, matchPoint);

		if (!needsInit) {
			double a = 0.3; // alpha at the slowest
			// Adjust the alpha by the time elapsed since the last match.
			a = MotionMath.timeScaledAlpha(a, nowMillis, lastMatchMillis);
			
			// Every 200 ms the found point must also be near lastPointB to be smoothed, and
			// lastPointB then takes the found point. Between those moments only lastPointA is
			// compared.
			if (nowMillis - lastResetMillis > 200) {
				// The tolerance is 10% of the distance from found to matchPoint. For example, 80
				// gives 8.
				if (GeometryUtils.distance(found, lastPointB) < distance * 0.1 &&
					GeometryUtils.distance(found, lastPointA) < distance * 0.1) {
					MotionMath.smoothTowards(lastPointA, found, a);
					usedSmoothing = true;
				}
				
				// found is copied after any smoothing, so lastPointB takes the smoothed point
				// whether or not the test passed.
				lastResetMillis = nowMillis;
				GeometryUtils.copyInto(found, lastPointB);
			} else {
				// Between the 200 ms checks, only closeness to the previous tip decides whether
				// smoothing applies.
				if (GeometryUtils.distance(found, lastPointA) < distance * 0.1) {
					MotionMath.smoothTowards(lastPointA, found, a);
					usedSmoothing = true;
				}
			}
		}

		// This runs even on a fresh start, so the next frame has a point to compare against.
		GeometryUtils.copyInto(found, lastPointA);	
	}
	
	// Empirically, how much different the total length of the 
	// finger is allowed from one frame to the next.
	private static final double fingerScaleFudge = 0.22;
	private static final double fingerScaleShrinkFudge = 0.16;
	
	/**
	 * Returns 0 when the fitted finger is plausible and -1 otherwise, snapping calcMidPoint and
	 * calcRootPoint in place either way; on -1, update discards them. Here lastPointA is the joint
	 * point, lastPointB the matched corner and prevTipPoint the picked tip, and the parameters
	 * hide the fields of the same names.
	 */
	private int validate(Point lastPointA, 
			Point lastPointB, 
			Point prevTipPoint, 
			Point calcMidPoint, 
			Point calcRootPoint) {
		
		// Ensure the finger length is close to the expected one.
		// Allow up to 22% growth and 16% shrinkage.

		double totalFingerLength = 
				GeometryUtils.distance(prevTipPoint, calcRootPoint) +
				GeometryUtils.distance(calcMidPoint, calcRootPoint) +
				GeometryUtils.distance(lastPointB, calcMidPoint);
		
		// With fingerScale 100, totals above 122 or below 84 are rejected.
		if (totalFingerLength - fingerScale > fingerScaleFudge * fingerScale
				|| fingerScale - totalFingerLength > fingerScaleShrinkFudge * fingerScale) {
			return -1;
		}

		// Expected lengths of the segments
		double tipWidth = totalFingerLength * 0.23;
		// The shares 0.23, 0.32 and 0.45 sum to 1. A total of 200 gives 46, 64 and 90. These
		// locals hide the image-size fields of the same names.
		double midWidth = totalFingerLength * 0.32;
		double pivotWidth = totalFingerLength * 0.45;
		
		// Both orientations are taken before any snapping, so the forced-side intersections below
		// keep the layout the points had when they came in.
		double midPivotOrientation = GeometryUtils.orientation(calcRootPoint, lastPointB, calcMidPoint);
		double tipMidOrientation = GeometryUtils.orientation(calcMidPoint, prevTipPoint, calcRootPoint);
		
		// If the joints found on the contour are clearly bent, 
		// keep the current side when intersecting circles.
		boolean forceMid = false, forcePivot = false;
		// finger_pt_a and finger_pt_b are the raw contour joints from findEndpoints. An angle
		// under 165 degrees means a clear bend.
		if (finger_pt_a != null && finger_pt_b != null) {
			// ang1 is the bend at the first raw joint between the matched corner and the second
			// joint; ang2 is the bend at the second joint toward the tip.
			double ang1 = GeometryUtils.angleAt(lastPointB, finger_pt_a, finger_pt_b);
			if (ang1 < 165) {
				forceMid = true;
			}
			double ang2 = GeometryUtils.angleAt(finger_pt_a, finger_pt_b, prevTipPoint);
			if (ang2 < 165) {
				forcePivot = true;
			}
		}
		
		// Try snapping iteratively.
		
		// Snap mid point to be the right distance from the pivot.
		if (pivotWidth > GeometryUtils.distance(lastPointB, calcMidPoint)) {
			// Extrapolate.
			Point newPivot = GeometryUtils.extendFromAngle(lastPointB, calcMidPoint, calcRootPoint, pivotWidth);
			// After this block calcMidPoint lies pivotWidth from lastPointB, or the hand is
			// rejected.
			if (newPivot != null) GeometryUtils.copyInto(newPivot, calcMidPoint);
			else return -1;
		} else {
			// For example, with lastPointB at (0,0), calcMidPoint at (100,0) and a total of 200,
			// calcMidPoint moves to (90,0).
			Point newPivot = GeometryUtils.interpolate(lastPointB, 
					GeometryUtils.unitDirection(lastPointB, calcMidPoint), 
					pivotWidth);
			GeometryUtils.copyInto(newPivot, calcMidPoint);
		}
		
		// The 0.0001 margins let circles whose radii exactly meet the center distance still count
		// as touching despite rounding.
		if (GeometryUtils.distance(calcMidPoint, prevTipPoint) >= midWidth + tipWidth - 0.0001) {
			// Here the mid point is too far from the tip for the two remaining segments to reach.
			// It is replaced by a point pivotWidth from lastPointB and tipWidth + midWidth from
			// the tip.
			Point newMid;
			if (forceMid) {
				// Two circles intersect at 2 points, so pick the side explicitly.
				double bestAngle = GeometryUtils.orientation(lastPointB, prevTipPoint, calcMidPoint);
				// bestAngle is the side calcMidPoint lies on relative to the line from lastPointB
				// to the tip, so the snap keeps that side.
				newMid = GeometryUtils.intersectCircles(lastPointB, prevTipPoint, pivotWidth + 0.0001, 
						tipWidth + midWidth, 
						bestAngle);
			} else {
				// Without forcing, calcMidPoint is passed in to choose between the two
				// intersections.
				newMid = GeometryUtils.intersectCirclesNear(lastPointB, prevTipPoint, pivotWidth + 0.0001, 
					tipWidth + midWidth, calcMidPoint);
			}
			
			// The circles may not intersect.
			if (newMid == null) return -1;
			GeometryUtils.copyInto(newMid, calcMidPoint);
		}
		
		// The root point gets the same treatment as the mid point above, but is placed tipWidth
		// from the tip.
		if (tipWidth > GeometryUtils.distance(prevTipPoint, calcRootPoint)) {
			Point newTip = GeometryUtils.extendFromAngle(prevTipPoint, calcRootPoint, calcMidPoint, tipWidth);
			if (newTip != null) GeometryUtils.copyInto(newTip, calcRootPoint);
			else return -1;
		} else {
			Point newTip = GeometryUtils.interpolate(prevTipPoint, 
					GeometryUtils.unitDirection(prevTipPoint, calcRootPoint), 
					tipWidth);
			GeometryUtils.copyInto(newTip, calcRootPoint);
		}
		
		// A root point too far from lastPointB for the mid and pivot segments to span is moved
		// onto both circles.
		if (GeometryUtils.distance(calcRootPoint, lastPointB) >= midWidth + pivotWidth - 0.0001) {
			Point newKnuckle;
			
			if (forcePivot) {
				double bestAngle = GeometryUtils.orientation(prevTipPoint, lastPointB, calcRootPoint);
				newKnuckle = GeometryUtils.intersectCircles(prevTipPoint, lastPointB, 
						tipWidth + 0.0001, 
						pivotWidth + midWidth, 
						bestAngle);
			} else {
				newKnuckle = GeometryUtils.intersectCirclesNear(prevTipPoint, lastPointB,
						tipWidth + 0.0001, 
						pivotWidth + midWidth, 
						calcRootPoint);
			}
			
			// The circles may not intersect.
			if (newKnuckle == null) return -1;
			GeometryUtils.copyInto(newKnuckle, calcRootPoint);
		}
		
		// Use adjusted mid point so we have more margin of error 
		// in calculating adjusted pivot point.
		Point topMidAdjustedMid;
		
		// topMidAdjustedMid lies midWidth from the snapped mid point and tipWidth from the tip,
		// which is the root position that fits the mid point exactly.
		if (forcePivot) {
			topMidAdjustedMid = GeometryUtils.intersectCircles(calcMidPoint, prevTipPoint,
					midWidth + 0.0001, 
					tipWidth + 0.0001, 
					tipMidOrientation);
		} else {
			topMidAdjustedMid = GeometryUtils.intersectCirclesNear(calcMidPoint, prevTipPoint,
				midWidth + 0.0001, 
				tipWidth + 0.0001,
				calcRootPoint);
		}
		
		if (topMidAdjustedMid == null) return -1;
		
		// Place the root point at the average of both angles 
		// with the present width.
		double originAngle = GeometryUtils.angleDegrees(prevTipPoint, calcRootPoint);
		double topAngle = GeometryUtils.angleDegrees(prevTipPoint, topMidAdjustedMid);
		// originAngle is averaged with topAngle unwrapped against it, so a pair that straddles the
		// wrap point averages between the two angles rather than opposite them.
		double splitAngle = (GeometryUtils.unwrapAngle(originAngle, topAngle) + originAngle) / 2.0;
		// The root point ends exactly tipWidth from the tip, at the averaged direction.
		GeometryUtils.copyInto(
				GeometryUtils.polarOffset(prevTipPoint, splitAngle, tipWidth),
				calcRootPoint);
		
		// The mid point is finally set midWidth from this root and pivotWidth from lastPointB.
		// With forceMid, the side comes from the orientation taken at entry, before any snapping.
		Point newMidPoint;
		if (forceMid) {
			// Two circles intersect at 2 points, so pick the side explicitly.
			double bestAngle = midPivotOrientation;
			newMidPoint = GeometryUtils.intersectCircles(calcRootPoint, lastPointB, midWidth + 0.0001, 
					pivotWidth + 0.0001, 
					bestAngle);
		} else {
			newMidPoint = GeometryUtils.intersectCirclesNear(calcRootPoint, lastPointB,
				midWidth + 0.0001, 
				pivotWidth + 0.0001,
				calcMidPoint);
		}
		
		if (newMidPoint == null) {
			return -1;
		}
		GeometryUtils.copyInto(newMidPoint, calcMidPoint);
		
		// Order matters. The checks run on the final snapped points, and a failure leaves
		// smoothedA and smoothedB at the last accepted frame.
		double ang = GeometryUtils.angleAt(lastPointA, lastPointB, calcMidPoint);
		if (ang < 15 || ang > 90) {
			// unrealistic angle between middle and pivot
			return -1;
		}
		
		ang = GeometryUtils.angleAt(lastPointB, calcMidPoint, calcRootPoint);
		if (ang < 100) {
			// unrealistic angle between pivot and tip
			return -1;
		}
		
		// When the bend at calcMidPoint turns away from the side lastPointA is on, the joint must
		// be nearly straight, 140 degrees or more. ang here is still the value from the check
		// above.
		if (GeometryUtils.orientation(lastPointB, calcMidPoint, calcRootPoint) 
				!= GeometryUtils.orientation(lastPointB, calcMidPoint, lastPointA)) {
			if (ang < 140) {
				// unrealistically counter-flexed
				return -1;
			}
		}
		
		// The last bend, at the root point toward the tip, must also be 100 degrees or more.
		ang = GeometryUtils.angleAt(calcMidPoint, calcRootPoint, prevTipPoint);
		if (ang < 100) {
			// unrealistic angle between tip and middle
			return -1;
		}
		
		// usedSmoothing comes from this frame's pickPoint call. Both points must also have moved
		// less than 20% of the finger length, for example 40 when the total is 200.
		if (usedSmoothing) {
			if (GeometryUtils.distance(smoothedA, calcMidPoint) < totalFingerLength * 0.2 && 
					GeometryUtils.distance(smoothedB, calcRootPoint) < totalFingerLength * 0.2) {
				
				// Average with the previous points to reduce jitter.
				double a = 0.1; // alpha at the slowest
				
				// Adjust the alpha by the time elapsed since the last match.
				a = MotionMath.timeScaledAlpha(a, nowMillis, lastMatchMillis);
				
				MotionMath.smoothTowards(smoothedA, calcMidPoint, a);
				MotionMath.smoothTowards(smoothedB, calcRootPoint, a);
			}
		}
		
		// smoothedA and smoothedB always end up holding this frame's final points, which are the
		// reference for the next frame's 20% test.
		GeometryUtils.copyInto(calcMidPoint, smoothedA);
		GeometryUtils.copyInto(calcRootPoint, smoothedB);
		
		return 0;
	}
	
	// Offset perpendicular to center -> otherSide, of length length * widthScale / 2, 
	// pointing to the side on which point lies.
	private Point extendFromAngle(
			Point point, 
			Point center, 
			Point otherSide, 
			double length, double widthScale) {
		// For example, center (0,0), otherSide (10,0), length 40 and widthScale 0.5 give (10,0),
		// which the rotation turns into (0,10). If point lies below the line, the result is
		// flipped to (0,-10).
		Point ret = GeometryUtils.unitDirection(center, otherSide);
		// Only findEndpoints uses this private version; validate calls the four-argument one in
		// GeometryUtils.
		ret.x *= length * widthScale / 2;
		ret.y *= length * widthScale / 2;
		
		// Rotate 90 deg counterclockwise.
		double tmp = ret.x;
		// (x, y) becomes (-y, x), so (10,0) turns into (0,10).
		ret.x = -ret.y;
		ret.y = tmp;
		
		double orientationCalculated = GeometryUtils.orientation(center, otherSide, 
				GeometryUtils.interpolate(center, ret, 1)); // Calculated extension.
		double orientationExpected = GeometryUtils.orientation(center, otherSide, point); // Far endpoint.
		
		// Comparing the two orientations puts the offset on the same side of the
		// center-to-otherSide line as point.
		if (orientationCalculated != orientationExpected) {
			// Apparently we rotated the wrong way. Rotate 180 deg to get correct orientation back.
			ret.x = -ret.x;
			ret.y = -ret.y;
		}
		
		return ret;
	}
	
	/**
	 * Check if the picked corner is a good candidate. 
	 * We want to minimize the possibility of the wrong selection.
	 */
	private boolean isValidCandidate(
			CornerCandidate candidate, 
			Point otherCorner, 
			Point lastPointInCorner,
			boolean tryA,
			Point lastSearchedPoint) {
		
		// We allow corner angles up to 130 degrees due to imprecision.
		if (candidate.angle > 130) return false;
		
		Point cornerPointA = candidate.leftPoint.clone();
		Point cornerPointB = candidate.rightPoint.clone();

		// Order the side points so that cornerPointA has the larger angle.
		double angleA = GeometryUtils.angleAt(otherCorner, candidate.center, candidate.leftPoint);
		double angleB = GeometryUtils.angleAt(otherCorner, candidate.center, candidate.rightPoint);
		if (angleA > angleB) {
			// Already sorted.
		} else {
			// Swap A and B.
			double tmp = angleA; angleA = angleB; angleB = tmp;
			Point tmpPoint = cornerPointA; cornerPointA = cornerPointB; cornerPointB = tmpPoint;
		}
		
		// After the swap, angleA is the larger side angle and angleB the smaller one.
		if (angleA > 130 || angleB > 30) {
			// Rough estimate, no proper corner.
			// Allow some wiggle for imprecision.
			return false;
		}
		
		// The bend at lastSearchedPoint, between the last line's end and the wide side point, must
		// be 95 degrees or less.
		if (GeometryUtils.angleAt(lastPointInCorner, lastSearchedPoint, cornerPointA) > 95) {
			return false;
		}
		
		if (GeometryUtils.distance(otherCorner, cornerPointB) > GeometryUtils.distance(otherCorner, candidate.center)) {
			// The nearer side point must not lie beyond the corner.
			return false;
		}

		double placement = GeometryUtils.orientation(otherCorner, lastPointInCorner, cornerPointA);
		// placement must equal exactly 1 for side A and -1 for side B. Any other value rejects.
		int expectedPlacement = tryA ? 1 : -1;
		if (placement != expectedPlacement) {
			// Wrong side of the last line.
			return false;
		}
		
		// Distances are measured from the far end of the last line, so the thresholds below scale
		// with that line's length.
		double candidateToCorner = GeometryUtils.distance(otherCorner, candidate.center);
		double distantToCloser = GeometryUtils.distance(otherCorner, lastPointInCorner);
		
		// With a last line 100 long, the corner must lie 100 to 180 from otherCorner and within 60
		// of the last point.
		if (candidateToCorner < 1.0 * distantToCloser) {
			return false;
		}
		
		if (candidateToCorner > 1.8 * distantToCloser) {
			return false;
		}
		
		// Expect the corner to be near the last point.
		if (GeometryUtils.distance(lastPointInCorner, candidate.center) > 0.6 * distantToCloser) {
			return false;
		}

		return true;
	}
	
	// Searches the contour for the two middle joints between lastSearchedPoint 
	// and roughTipPoint and writes them into calcMidPoint and calcRootPoint.
	private void findEndpoints(List<Point> points, 
			Point rootPoint, // Point of the last fitted line, used as a reference.
			Point lastSearchedPoint, // Point where the search starts.
			Point roughTipPoint, // Very rough tip point.
			Point calcMidPoint, 
			Point calcRootPoint) {
		
		finger_pt_a = null;
		finger_pt_b = null;
		
		// The walk starts at the contour point nearest lastSearchedPoint among those farther from
		// rootPoint than lastSearchedPoint is.
		double handRadius = (GeometryUtils.distance(rootPoint, lastSearchedPoint));
		
		// Start from the contour point closest to lastSearchedPoint 
		// that is farther from rootPoint than lastSearchedPoint.
		double targetFarness = Double.MAX_VALUE;
		int startIndex = -1;
		for (int i = 0; i < points.size(); i++) {
			Point point = points.get(i);
			double calcDistance = GeometryUtils.distance(point, lastSearchedPoint);
			double hyperDistance = GeometryUtils.distance(point, rootPoint);
			
			// startIndex keeps the nearest qualifying point; points no farther from rootPoint than
			// the start are skipped.
			if (calcDistance < targetFarness && hyperDistance > handRadius) {
				startIndex = i;
				targetFarness = calcDistance;
			}
		}
		
		int targetIndex = GeometryUtils.nearestIndex(points, roughTipPoint);
		
		// Walk the shorter way around the contour.
		int inc;
		// For example, with 100 points, start 10 and target 80, up is 70 steps and down is 30, so
		// inc is -1 and the walk wraps past index 0. The target itself is never examined.
		int goingUp = Math.abs(targetIndex - startIndex);
		int goingDown = points.size() - goingUp;
		if (startIndex < targetIndex) {
			inc = goingUp < goingDown ? 1 : -1;
		} else {
			// When startIndex is above targetIndex the same comparison applies with the directions
			// swapped.
			inc = goingUp < goingDown  ? -1 : 1;
		}
		
		final double COLLECT_PROPORTION = 0.55;
		final double COLLECT_PROPORTION_2 = 0.23;
		final double COLLECT_ERROR = 0.15;
		
		// For example, a segment of 200 looks for joint A at 110±16.5 and joint B at 46±6.9 from
		// the tip.
		double segmentLength = GeometryUtils.distance(lastSearchedPoint, roughTipPoint);
		double targetDistA = segmentLength * COLLECT_PROPORTION;
		double targetDistB = segmentLength * COLLECT_PROPORTION_2;
		
		// Indices of the joints found along the path.
		int jointIndexA = -1;
		int jointIndexB = -1;
		
		// Only bends sharper than 170 degrees can become joints.
		double angleScoreA = 170; // Sharpest bend found so far.
		double angleScoreB = 170; // Sharpest bend found so far.
		
		int index = startIndex;
		while (index != targetIndex) {
			Point p = points.get(index);
			// Neighbours wrap around the ends of the list, so the contour is treated as closed.
			Point pPrev = points.get((index - 1 + points.size()) % points.size());
			Point pNext = points.get((index + 1 + points.size()) % points.size());
			
			double midPointDistError = Math.abs(GeometryUtils.distance(p, roughTipPoint) - targetDistA);
			double midPointDistError2 = Math.abs(GeometryUtils.distance(p, roughTipPoint) - targetDistB);
			
			// Smaller angles are sharper bends, so a lower score wins.
			double angle = GeometryUtils.angleAt(pPrev, p, pNext);
			
			// Take the sharpest bend that lies at roughly the expected distance from the tip.
			if (angle < angleScoreA && midPointDistError < COLLECT_ERROR * targetDistA) {
				angleScoreA = angle;
				jointIndexA = index;
			}
			// One point can become both joints only if it fits both distance windows; for one
			// segment length, 110±16.5 and 46±6.9 do not overlap.
			if (angle < angleScoreB && midPointDistError2 < COLLECT_ERROR * targetDistB) {
				angleScoreB = angle;
				jointIndexB = index;
			}
			
			index = (index + inc + points.size()) % points.size();
		}
		
		Point mid1 = null, mid2 = null;
		
		if (jointIndexA != -1) {
			mid1 = points.get(jointIndexA).clone();
			finger_pt_a = mid1.clone();
		}
		if (jointIndexB != -1) {
			mid2 = points.get(jointIndexB).clone();
			finger_pt_b = mid2.clone();
		}
		
		// Measure total length along the found joints.
		double fingerLength = 0;
		// fingerLength follows the path through whichever joints were found, so it is never
		// shorter than the straight start-to-tip distance.
		Point prevPoint = lastSearchedPoint;
		if (mid1 != null) {
			fingerLength += GeometryUtils.distance(prevPoint, mid1);
			prevPoint = mid1;
		}
		if (mid2 != null) {
			fingerLength += GeometryUtils.distance(prevPoint, mid2);
			prevPoint = mid2;
		}
		fingerLength += GeometryUtils.distance(prevPoint, roughTipPoint);
		
		// tipLength sizes the offset only in the branch where mid2 alone was found.
		double tipLength = fingerLength * 0.23;
		double midLength = 0.32 * fingerLength;
		
		// Move the contour points inwards to the center line of the finger.
		if (mid1 != null) {
			// The contour joints are moved along offsets that point toward rootPoint's side, so
			// they end near the finger's center line rather than its edge.
			if (mid2 != null) {
				// Both joints move along the same offset direction: mid1 by all of it, mid2 by
				// pivotWidth / midWidth of it, which is 47/67 or about 0.7 at any density.
				Point offset = extendFromAngle(rootPoint, mid1, mid2, midLength, midWidth / midDistance);
				mid1 = GeometryUtils.interpolate(mid1, offset, 1.0);
				mid2 = GeometryUtils.interpolate(mid2, offset, pivotWidth / midWidth);
			} else {
				mid1 = GeometryUtils.interpolate(mid1, 
						extendFromAngle(rootPoint, lastSearchedPoint, mid1, midLength, midWidth / midDistance), 1.0);
			}
		} else if (mid2 != null) {
			mid2 = GeometryUtils.interpolate(mid2, 
					extendFromAngle(rootPoint, mid2, roughTipPoint, tipLength, pivotWidth / pivotDistance), 1.0);
		}

		// Fallbacks when no bend was found: both missing gives 45% and 78% of the way to the tip;
		// only B missing gives 60% from mid1 to the tip; only A missing gives 58% from the start
		// to mid2.
		if (mid1 == null) {
			if (mid2 != null) {
				// Fallbacks act on the already-moved joint, so they follow the center line rather
				// than the contour edge.
				mid1 = GeometryUtils.interpolate(lastSearchedPoint, 
						GeometryUtils.vectorBetween(lastSearchedPoint, mid2),
						0.58);
			} else {
				Point points01 = GeometryUtils.vectorBetween(lastSearchedPoint, roughTipPoint);
				mid1 = GeometryUtils.interpolate(lastSearchedPoint, points01, 0.45);
				mid2 = GeometryUtils.interpolate(lastSearchedPoint, points01, 0.78);
			}
		} else {
			if (mid2 == null) {
				mid2 = GeometryUtils.interpolate(mid1, 
						GeometryUtils.vectorBetween(mid1, roughTipPoint),
						0.6);
			}
		}
		
		// Copy into result vector.
		if (mid1 != null) GeometryUtils.copyInto(mid1, calcMidPoint);
		// calcRootPoint receives the joint nearer the tip, about 23% of the length from it, and
		// calcMidPoint receives the one nearer the start.
		if (mid2 != null) GeometryUtils.copyInto(mid2, calcRootPoint);
	}

	/**
	 * Overlays the three finger images at the stored pose, multiplying tracker coordinates by
	 * scale to get dest coordinates; lsdMode selects additive drawing. Before any accepted update
	 * every stored length is 0, so each size factor is 0.
	 */
	public void draw(Mat dest, double scale, boolean lsdMode) {
		// --------------------------------
		// Fingers
		// --------------------------------
		
		// Fade in over the first second of tracking.
		double completion = (System.currentTimeMillis() - firstTrackMillis);
		
		// completion rises linearly from 0 to 1 over the first 1000 ms, so 250 ms gives 0.25.
		// Before any track, firstTrackMillis is 0, so completion is already 1.
		if (completion >= 1000) {
			completion = 1;
		} else {
			completion /= 1000;
		}
		
		// Each size factor is the measured segment length over the image's reference length. For
		// example, pivotOffset 176 with pivotDistance 88 at scale 1 gives 2.0.
		MotionMath.drawTemplate(pivotOffset * scale / pivotDistance, pivotB, 
			new Point(predictedA.x * scale, predictedA.y * scale), 
					pivotAngle,
					finger1Image, finger1Mask, dest, completion, lsdMode);
		MotionMath.drawTemplate(midOffset * scale / midDistance, midB, 
			new Point(predictedB.x * scale, predictedB.y * scale), 
					midAngle,
			finger2Image, finger2Mask, dest, completion, lsdMode);
		MotionMath.drawTemplate(tipOffset * scale / tipDistance, tipB, 
			new Point(predictedC.x * scale, predictedC.y * scale), 
					tipAngle,
			finger3Image, finger3Mask, dest, completion, lsdMode);
	}
}
