package com.gmail.apps.appforyou.xraycamhand;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfInt4;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.imgproc.Imgproc;

/**
 * Derives four corners from three convexity defects of a contour and leaves the results in public
 * fields. A call that finds nothing leaves corners, cornerTargets, initialCorners and
 * refinedCorners as the previous call left them.
 */
public class QuadDetector {
    /**
     * The first three ratios are multiplied by the shorter side of the rotated bounding box in
     * collectCandidates. maxAngle is in degrees. The rest are used by classifyTriangle.
     */
    private static double minSideRatio = 0.2;
    private static double maxSideRatio = 1.2;
    private static double maxEdgeRatio = 0.7;
    private static double maxAngle = 70.0;
    private static double sideVarianceRatio = 0.4;
    private static double neighborRatio = 1.2;
    private static double edgeRatioTolerance = 0.5;
    private static double minDiagonalRatio = 0.2;
    private static double maxDiagonalRatio = 1.0;
    private static double minCornerAngle = 90.0;
    private static double intensityRatio = 1.2;

    public ArrayList quadPoints;
    public Point[] corners = new Point[4];
    public Point[] cornerTargets = new Point[4];
    public ArrayList pointList = new ArrayList();
    ArrayList candidates = new ArrayList();
    public Point[] initialCorners = new Point[4];
    public Point[] refinedCorners = new Point[4];

    /**
     * Looks for a quadrilateral in the given contour.
     *
     * @param points The contour points.
     * @return 1 if a quadrilateral was found, otherwise 0.
     */
    public int detect(List points) {
        // Returns 1 only once three candidates were chosen and all four corners were placed and
        // refined.
        int found = 0;

        // Convert the Java List of points into an OpenCV MatOfPoint2f
        MatOfPoint2f contour = new MatOfPoint2f();
        contour.fromList(points);

        // Approximate the contour in place with a low epsilon for precision
        Imgproc.approxPolyDP(contour, contour, 3.0, true);
        // Convert the approximated contour to integer points (CV_32S) for the convex hull
        MatOfPoint hullMat = new MatOfPoint();
        contour.convertTo(hullMat, CvType.CV_32S);

        List hullPoints = hullMat.toList();
        MatOfInt hullIndices = new MatOfInt();
        Imgproc.convexHull(hullMat, hullIndices);
        List hullIndicesList = hullIndices.toList();
        // With fewer than three hull indices, pointList and quadPoints keep their previous
        // contents as well.
        if (hullIndicesList.size() >= 3) {
            // pointList holds the hull points in hull order.
            pointList.clear();
            for (int i = 0; i < hullIndicesList.size(); i++) {
                //noinspection SuspiciousMethodCalls
                pointList.add(((Point)hullPoints.get((int)hullIndicesList.get(i))).clone());
            }
            // Create a copy of the hull indices
            ArrayList indicesCopy = new ArrayList(hullIndicesList);
            // The hull is not closed by repeating the first index: convexityDefects refuses
            // indices that are not monotonous, and a repeated one is not.
            hullIndices.fromList(indicesCopy);
            // Collect all candidates.
            candidates.clear();
            // All approved candidates
            ArrayList approvedCandidates = new ArrayList();
            collectCandidates(hullPoints, hullIndices, approvedCandidates);

            // Choose the triangle of best candidates from the approved that form a quadrilateral.
            quadPoints = new ArrayList();
            // quadPoints ends with exactly three candidates or stays empty.
            findTriangle(approvedCandidates, quadPoints);

            if (quadPoints.size() == 3) {
                orderCorners(quadPoints, hullPoints);
                // Stored corners
                for (int i = 0; i < corners.length; i++) {
                    // Clone before refining, because refineCorner moves corners[i] in place.
                    initialCorners[i] = corners[i].clone();
                }
                // Refine corners
                for (int i = 0; i < corners.length; i++) {
                    // Each corner turns about its own target, which nudgePoint has already pushed
                    // outwards. The search runs over the caller's full point list, not the
                    // approximated contour.
                    refineCorner(corners[i], cornerTargets[i], points);
                }
                // Stored corners
                for (int i = 0; i < corners.length; i++) {
                    // Clone again so that later changes to corners do not reach refinedCorners.
                    refinedCorners[i] = corners[i].clone();
                }
                found = 1;
            }
        }
        return found;
    }

    /**
     * Finds potential corners of a quadrilateral by analyzing the convexity defects
     * of the contour.
     *
     * @param hullPoints  The points of the approximated contour.
     * @param hullIndices The indices of the points on the convex hull.
     */
    private void collectCandidates(List hullPoints, MatOfInt hullIndices, ArrayList approvedCandidates) {
        MatOfPoint2f contour = new MatOfPoint2f();
        contour.fromList(hullPoints);
        // Every threshold below scales with the shorter side of boundingBox. Example: a shorter
        // side of 200 accepts a depth in (40, 240), a start-to-end span under 140 and an angle at
        // the far point under 70 degrees.
        RotatedRect boundingBox = Imgproc.minAreaRect(contour);
        //noinspection SuspiciousNameCombination
        double minBoundingBoxSize = Math.min(boundingBox.size.width, boundingBox.size.height);

        // Find the convexity defects of the hull
        MatOfPoint hull = new MatOfPoint();
        hull.fromList(hullPoints);
        MatOfInt4 convexityDefects = new MatOfInt4();
        Imgproc.convexityDefects(hull, hullIndices, convexityDefects);
        // OpenCV gives no data, which toList refuses, when there is no defect.
        List defects = convexityDefects.empty() ? new ArrayList() : convexityDefects.toList();

        // Each defect is represented by four integers: start, end, far, depth.
        for (int i = 0; i < defects.size(); i += 4) {
            // Get the coordinates for the three points of the defect triangle.
            Point start = ((Point)hullPoints.get((int) defects.get(i))).clone();
            Point end = ((Point) hullPoints.get((int) defects.get(i + 1))).clone();
            Point farPoint = ((Point) hullPoints.get((int) defects.get(i + 2))).clone();
            // convexityDefects reports depth as fixed point with 8 fractional bits. The division
            // here is on ints, so the fraction is dropped before the result becomes a double: 1000
            // / 256 gives 3.0, not 3.906.
            double depth = (int) defects.get(i + 3) / 256;

            double angle = GeometryUtils.angleAt(start, farPoint, end);
            double distance = GeometryUtils.distance(start, end);
            CornerCandidate newCandidate = new CornerCandidate(this);
            newCandidate.leftPoint = start;
            newCandidate.rightPoint = end;
            newCandidate.center = farPoint;
            newCandidate.depth = depth;
            newCandidate.angle = angle;
            newCandidate.distance = distance;
            // Every defect goes into candidates. Only those passing the test below are approved.
            candidates.add(newCandidate);
            // Condition to filter the defect into a list of quadrilateral candidates
            if (depth > minSideRatio * minBoundingBoxSize && depth < maxSideRatio * minBoundingBoxSize &&
                    angle < maxAngle &&
                    distance < maxEdgeRatio * minBoundingBoxSize) {
                approvedCandidates.add(newCandidate);
            }
        }
    }

    /**
     * Finds a set of three candidates that best form a quadrilateral corner.
     * This method iterates through all possible combinations of three candidates,
     * checks if they are valid corners of a quadrilateral.
     *
     * @param approvedCandidates A list of pre-filtered corner candidates.
     * @param quadPoints         A list to store the found candidates.
     */
    private void findTriangle(ArrayList approvedCandidates, ArrayList quadPoints) {
        // Triangle
        quadPoints.clear();
        // Fewer than three approved candidates leave quadPoints empty.
        if (approvedCandidates.size() < 3) {
            return;
        }

        // The score is the longer of the two sides meeting at c1, and the smallest score wins.
        // Strict comparisons keep the first triple found on a tie.
        double minMaxEdge = Double.MAX_VALUE;

        for (int i0 = 0; i0 < approvedCandidates.size(); i0++) {
            CornerCandidate c0 = (CornerCandidate)approvedCandidates.get(i0);

            // i1 and then i2 run on cyclically after i0 and stop before returning to it. Each set
            // of three is therefore visited in its three rotations, and every member is the middle
            // c1 once.
            for (int i1 = (i0 + 1) % approvedCandidates.size(); i1 != i0; i1 = (i1 + 1) % approvedCandidates.size()) {
                CornerCandidate c1 = (CornerCandidate)approvedCandidates.get(i1);

                // Early pruning
                double e01 = GeometryUtils.distance(c0.center, c1.center);
                // e01 alone already exceeds the best score, so no c2 can beat it.
                if (e01 > minMaxEdge) {
                    continue;
                }

                for (int i2 = (i1 + 1) % approvedCandidates.size(); i2 != i0; i2 = (i2 + 1) % approvedCandidates.size()) {
                    CornerCandidate c2 = (CornerCandidate) approvedCandidates.get(i2);

                    double e12 = GeometryUtils.distance(c1.center, c2.center);
                    if (!(Math.max(e01, e12) < minMaxEdge)) {
                        continue;
                    }

                    // Ensure consistent orientation
                    orientEdges(c0, c1, c2);

                    // Classify triangle
                    int result = classifyTriangle(c0, c1, c2);
                    // orientEdges has already swapped ends on the shared candidate objects. The
                    // neighbour-gap test in classifyTriangle, later triples and orderCorners all
                    // see those swaps.
                    if (result == 0) {
                        // This triangle is better
                        minMaxEdge = Math.max(e01, e12);

                        quadPoints.clear();
                        quadPoints.add(c0);
                        quadPoints.add(c1);
                        quadPoints.add(c2);
                    }
                }
            }
        }
    }

    /**
     * Using the three chosen candidates, assigns corners[] and cornerTargets[].
     */
    private void orderCorners(ArrayList approvedCandidates, List hullPoints) {
        // Compute targets between the four corners (mind the right side of c1 and left side of c2)
        // Snap each target to a hull point
        CornerCandidate c0;
        CornerCandidate c1;
        CornerCandidate c2;
        int cornerIndex;
        // Order corners
        c0 = (CornerCandidate) approvedCandidates.get(0);
        c1 = (CornerCandidate) approvedCandidates.get(1);
        c2 = (CornerCandidate) approvedCandidates.get(2);
        // Corner 0
        Point cornerDirection0 = GeometryUtils.vectorBetween(c1.center, c0.center);
        // The target for corner 0 lies beyond c0, away from c1, by half the c1-to-c0 step.
        // Example: c1 at (100, 100) and c0 at (60, 100) give (40, 100).
        Point targetCorner0 = GeometryUtils.interpolate(c0.center, cornerDirection0, 0.5);
        // Starts from the hull point nearest c0.leftPoint. It climbs along the hull while the
        // distance from the target strictly grows and the angle at the target stays within 20
        // degrees.
        cornerIndex = GeometryUtils.findExtremeIndex(hullPoints, targetCorner0,
                GeometryUtils.nearestIndex(hullPoints, c0.leftPoint), 20.0, 0.0);
        corners[0] = ((Point)hullPoints.get(cornerIndex)).clone();
        cornerTargets[0] = targetCorner0;
        // nudgePoint moves the target, not the corner, leaving it 20% farther from corners[0].
        nudgePoint(corners[0], cornerTargets[0]);
        // Corner 1
        int index0 = GeometryUtils.nearestIndex(hullPoints, c0.rightPoint);
        int index1 = GeometryUtils.nearestIndex(hullPoints, c1.leftPoint);
        // Corners 1 and 2 come from the hull run between the facing ends of two neighbouring
        // defects. The point with the largest sum of squared distances to both defect centres is
        // taken.
        int corner1Index = GeometryUtils.farthestIndex(hullPoints, c0.center, c1.center, index0, index1);
        Point targetCorner1 = GeometryUtils.midpoint(c0.center, c1.center);
        corners[1] = ((Point)hullPoints.get(corner1Index)).clone();
        cornerTargets[1] = targetCorner1;
        nudgePoint(corners[1], cornerTargets[1]);
        // Corner 2
        int index2 = GeometryUtils.nearestIndex(hullPoints, c1.rightPoint);
        int index3 = GeometryUtils.nearestIndex(hullPoints, c2.leftPoint);
        int corner2Index = GeometryUtils.farthestIndex(hullPoints, c1.center, c2.center, index2, index3);
        Point targetCorner2 = GeometryUtils.midpoint(c1.center, c2.center);
        corners[2] = ((Point)hullPoints.get(corner2Index)).clone();
        cornerTargets[2] = targetCorner2;
        nudgePoint(corners[2], cornerTargets[2]);
        // Corner 3
        Point cornerDirection3 = GeometryUtils.vectorBetween(c1.center, c2.center);
        // Mirror of corner 0: beyond c2, away from c1.
        Point targetCorner3 = GeometryUtils.interpolate(c2.center, cornerDirection3, 0.5);
        int corner3Index = GeometryUtils.findExtremeIndex(hullPoints, targetCorner3,
                GeometryUtils.nearestIndex(hullPoints, c2.rightPoint), 20.0, 0.0);
        corners[3] = ((Point)hullPoints.get(corner3Index)).clone();
        cornerTargets[3] = targetCorner3;
        nudgePoint(corners[3], cornerTargets[3]);

        // A positive turn from corners[0] through its target to the last target reverses the
        // order. Swapping 0 with 3 and 1 with 2 keeps each corner paired with its target.
        if (GeometryUtils.orientation(corners[0], cornerTargets[0], cornerTargets[3]) > 0.0) {
            for (int i = 0; i < 2; i++) {
                Point corner = corners[i];
                corners[i] = corners[3 - i];
                corners[3 - i] = corner;
                Point cornerTarget = cornerTargets[i];
                cornerTargets[i] = cornerTargets[3 - i];
                cornerTargets[3 - i] = cornerTarget;
            }
        }

    }

    // Moves target to p + 1.2 * (target - p).
    private void nudgePoint(Point p, Point target) {
        // Example: p = (0, 0) and target = (10, 0) leave target at (12, 0). The target object is
        // changed in place.
        double scaleFactor = 1.2;
        GeometryUtils.copyInto(GeometryUtils.interpolate(p,  GeometryUtils.vectorBetween(p, target), scaleFactor), target);
    }

    /**
     * After the swaps, c0.rightPoint and c1.rightPoint sit at the smaller angle towards the next
     * centre, and c2.leftPoint at the smaller angle towards c1. The pairs c0.right/c1.left and
     * c1.right/c2.left then face each other.
     */
    private void orientEdges(CornerCandidate c0, CornerCandidate c1, CornerCandidate c2) {
        // Correct left-right inversions (first side)
        if (GeometryUtils.angleAt(c0.leftPoint, c0.center, c1.center) <
            GeometryUtils.angleAt(c0.rightPoint, c0.center, c1.center)) {
                Point temp = c0.leftPoint;
                c0.leftPoint = c0.rightPoint;
                c0.rightPoint = temp;
        }
        // Correct left-right inversions (second side)
        if (GeometryUtils.angleAt(c1.leftPoint, c1.center, c2.center) <
            GeometryUtils.angleAt(c1.rightPoint, c1.center, c2.center)) {
                Point temp1 = c1.leftPoint;
                c1.leftPoint = c1.rightPoint;
                c1.rightPoint = temp1;
        }
        // Correct left-right inversions (third side)
        if (GeometryUtils.angleAt(c2.leftPoint, c2.center, c1.center) >
            GeometryUtils.angleAt(c2.rightPoint, c2.center, c1.center)) {
                Point temp2 = c2.leftPoint;
                c2.leftPoint = c2.rightPoint;
                c2.rightPoint = temp2;
        }
    }

    /**
     * Classifies a set of three {@link CornerCandidate} objects based on a series
     * of geometric filters to determine if they can form a valid corner of a
     * quadrilateral.
     *
     * @param c0 The first corner candidate.
     * @param c1 The second corner candidate.
     * @param c2 The third corner candidate.
     * @return A numeric code indicating the result of the classification.
     * 0: The candidates are a valid corner.
     * -1: The angle at the vertex is too small.
     * -2: The distances between vertices are not consistent.
     * -3: The defect depths are not consistent.
     * -4: A candidate is too wide for its depth.
     * -5: The distances between neighboring sides are not consistent.
     * -6: The diagonal is out of range.
     * -7: An edge is longer than the diagonal.
     */
    private int classifyTriangle(CornerCandidate c0, CornerCandidate c1, CornerCandidate c2) {
        int result;
        // Angle filter
        double opposingAngle = GeometryUtils.angleAt(c0.center, c1.center, c2.center);
        // The angle at c1, the middle candidate, must be at least 90 degrees.
        if (opposingAngle < minCornerAngle) {
            result = -1;
        } else {
            // Edge lengths
            double e01 = GeometryUtils.distance(c0.center, c1.center);
            // e12 holds the c1 to c2 side. The shorter side must be at least half the longer: 100
            // and 60 pass, 100 and 40 do not.
            double e12 = GeometryUtils.distance(c1.center, c2.center);
            // Edge filter
            if (Math.abs(e01 - e12) > Math.max(e01, e12) * edgeRatioTolerance) {
                result = -2;
            } else {
                // Discard acute angle for diagonals
                double e02 = GeometryUtils.distance(c0.center, c2.center);
                // e02 holds the c0 to c2 diagonal. Neither side at c1 may exceed it.
                if (e01 > e02 ||e12 > e02) {
                    result = -7;
                } else {
                    // Defect depths
                    double maxDepth = Math.max(Math.max(c0.depth, c1.depth), c2.depth);
                    // Every depth must be at least 60% of the deepest: with a deepest of 50, the
                    // shallowest must reach 30.
                    double minDepth = Math.min(Math.min(c0.depth, c1.depth), c2.depth);
                    // Depth filter
                    if (maxDepth - minDepth > sideVarianceRatio * maxDepth
                    ) {
                        result = -3;
                    } else {
                        // The c0 to c2 distance must lie between 0.2 and 1.0 times the deepest
                        // depth, so 10 to 50 for a depth of 50. After that, each candidate's
                        // start-to-end span may be at most 1.2 times its own depth.
                        // Diagonal filter
                        if (GeometryUtils.distance(c0.center, c2.center) < minDiagonalRatio * maxDepth ||
                                GeometryUtils.distance(c0.center, c2.center) > maxDiagonalRatio * maxDepth
                        ) {
                            result = -6;
                        } else {
                            // Width against depth check
                            if (c0.distance > intensityRatio * c0.depth ||
                                    c1.distance > intensityRatio * c1.depth ||
                                    c2.distance > intensityRatio * c2.depth
                            ) {
                                result = -4;
                            } else {
                                // Distances between neighboring sides.
                                double connectionDist1 = GeometryUtils.distance(c0.rightPoint, c1.leftPoint);
                                // These gaps rely on the swaps made by orientEdges. Each gap may
                                // be at most 1.2 times the shorter side at c1.
                                double connectionDist2 = GeometryUtils.distance(c1.rightPoint, c2.leftPoint);
                                // The distances between neighboring sides are limited by the distances between centers
                                double safetySpaceMaxLimit = Math.min(e01, e12);
                                // Neighboring sides filter
                                if (Math.max(connectionDist1, connectionDist2) > neighborRatio * safetySpaceMaxLimit) {
                                    result = -5;
                                } else {
                                    // findTriangle only checks for 0. The negative codes only tell
                                    // which test failed first.
                                    result = 0;
                                }
                            }
                        }

                    }
                }
            }
        }
        return result;
    }

    /**
     * Refines the position of a corner point by looking for a short edge between
     * contour points near the corner and rotating the corner around its target
     * to match that edge's orientation.
     *
     * @param corner       The corner to be refined. This object is modified in-place.
     * @param targetCorner The point the corner is rotated around; orientations are measured from it.
     * @param points       A list of points, ordered contour containing the corner points.
     */
    private void refineCorner(Point corner,
                              Point targetCorner,
                              List points) {
        // Both limits are 30% of the corner-to-target distance: a distance of 50 gives a search
        // radius of 15 and an edge limit of 15.
        double searchRadius  = GeometryUtils.distance(corner, targetCorner) * 0.3;
        double maxEdge_px = GeometryUtils.distance(corner, targetCorner) * 0.3;

        // Fewer than three points leave the corner unchanged.
        if (points.size() < 3) return;

        int startIndex = GeometryUtils.nearestIndex(points, corner);

        // The orientation from targetCorner to corner
        double targetOrientation = GeometryUtils.angleDegrees(targetCorner, corner);

        // Best results
        boolean found = false;
        double bestLen = 0.0;
        double bestOrient = 0;

        // Walk forwards from the start index until a point leaves the search radius,
        // then walk backwards from the start index until a point leaves it again.
        int i0 = 0;
        boolean reverse0 = false;
        while (true) {
            // Adding points.size() keeps the index non-negative while i0 runs backwards, down to
            // -(size - 1).
            int p0Index = (points.size() + startIndex + i0) % points.size();
            Point p0 = (Point) points.get(p0Index);
            // The first point past the radius turns the walk backwards from startIndex, and a
            // second one ends it.
            if (GeometryUtils.distance(p0, corner) > searchRadius) {
                if (reverse0) break;
                i0 = 0;
                reverse0 = true;
            }
            i0 += reverse0 ? -1 : 1;

            int i1 = 0;
            boolean reverse1 = false;
            while (true) {
                int p1Index = (points.size() + startIndex + i1) % points.size();
                Point p1 = (Point) points.get(p1Index);
                if (GeometryUtils.distance(p1, corner) > searchRadius) {
                    if (reverse1) break;
                    i1 = 0;
                    reverse1 = true;
                }
                i1 += reverse1 ? -1 : 1;

                // Keep only pairs that are closer to each other than to each other's neighbors
                if (p0Index != p1Index) {
                    double thisLen = GeometryUtils.distance(p0, p1);
                    // A pair survives only if each point is farther from the other's neighbours
                    // than from the other. Adjacent contour points never pass, because one
                    // neighbour of p1 is p0 itself, at distance 0.
                    Point p0NeighborAfter = (Point) points.get((points.size() + p0Index + 1) % points.size());
                    Point p0NeighborBefore = (Point) points.get((points.size() + p0Index - 1) % points.size());
                    Point p1NeighborAfter = (Point) points.get((points.size() + p1Index + 1) % points.size());
                    Point p1NeighborBefore = (Point) points.get((p1Index + points.size() - 1) % points.size());
                    if (GeometryUtils.distance(p0, p1NeighborAfter) > thisLen &&
                            GeometryUtils.distance(p0, p1NeighborBefore) > thisLen &&
                            GeometryUtils.distance(p1, p0NeighborAfter) > thisLen &&
                            GeometryUtils.distance(p1, p0NeighborBefore) > thisLen) {
                        if (thisLen > bestLen && thisLen < maxEdge_px) {
                            // unwrapAngle shifts the midpoint direction by 360 degrees when it is
                            // more than 180 away from targetOrientation. Example: target 260 and
                            // midpoint -80 give 280.
                            double thisOrient = GeometryUtils.unwrapAngle(targetOrientation, GeometryUtils.angleDegrees(targetCorner, GeometryUtils.midpoint(p0, p1)));
                            double diff = Math.abs(GeometryUtils.angleDifference(thisOrient, targetOrientation));
                            // Only edges whose midpoint lies within 30 degrees of the corner
                            // direction, seen from the target, count. Of those, the longest under
                            // the limit wins.
                            if (diff < 30.0) {
                                bestLen = thisLen;
                                bestOrient = thisOrient;
                                found = true;
                            }
                        }
                    }
                }
                // This bounds each walk to one lap when the whole contour lies inside the radius.
                // Without it, the loops would never end in that case.
                if (Math.abs(i1) >= points.size() - 1) break;
            }
            if (Math.abs(i0) >= points.size() - 1) break;
        }
        // Rotate the corner around targetCorner by the difference between the best edge orientation and the target orientation.
        if (found) {
            Point translatedPoint = new Point();
            translatedPoint.x = corner.x - targetCorner.x;
            translatedPoint.y = corner.y - targetCorner.y;
            // rotate turns the same way angleDegrees counts, so the corner ends at bestOrient as
            // seen from the target, at an unchanged distance.
            translatedPoint = GeometryUtils.rotate(translatedPoint, bestOrient - targetOrientation);
            corner.x = targetCorner.x + translatedPoint.x;
            corner.y = targetCorner.y + translatedPoint.y;
        }
    }
}
