package com.gmail.apps.appforyou.xraycamhand;

import java.util.List;
import java.util.ListIterator;

import org.opencv.core.Point;

/**
 * Angles are in degrees. angleDegrees, polarOffset and rotate share one convention: 0 points along
 * negative y, and 90 points along positive x.
 */
public class GeometryUtils {
    /**
     * Computes the vector from one point to another.
     *
     * @param from  The starting point of the vector (x₁, y₁).
     * @param to    The ending point of the vector (x₂, y₂).
     * @return The resulting vector (x₂ - x₁, y₂ - y₁).
     */
    public static Point vectorBetween(Point from, Point to) {
        Point result = new Point();
        result.x = to.x - from.x;
        result.y = to.y - from.y;
        return result;
    }

    /**
     * Computes a point that is displaced from the given point by a certain angle
     * and distance. An angle of 0 points along the negative y-axis and the angle
     * grows towards the positive x-axis.
     *
     * @param point    The starting point (x, y).
     * @param angleDeg The angle of displacement in degrees.
     * @param distance The distance to displace the point.
     * @return A new point that has been displaced from the original point along
     *         the specified angle by the specified distance.
     */
    public static Point polarOffset(Point point, double angleDeg, double distance) {
        // Convert the angle from degrees to radians for trigonometric functions.
        double angleRad = Math.toRadians(angleDeg);
        Point result = new Point();
        // Calculate the new coordinates based on the angle and distance.
        result.x = point.x + Math.sin(angleRad) * distance;
        // This is the inverse of angleDegrees: polarOffset(p, angleDegrees(p, q), distance(p, q))
        // lands on q. Example: angle 90 and distance 5 from (0, 0) give about (5, 0).
        result.y = point.y - Math.cos(angleRad) * distance;
        return result;
    }

    /**
     * Computes the unit direction vector pointing from one point to another,
     * normalized to unit length.
     * <p>
     * <p>If both points are the same, the result is undefined (NaN).</p>
     *
     * @param from The starting point of the segment (x, y), (x₁, y₁).
     * @param to   The ending point of the segment (x, y), (x₂, y₂).
     * @return A unit vector representing the normalized direction from {@code from}
     * to {@code to}. The magnitude of the returned vector is guaranteed
     * to be 1.0 (if {@code from != to}).
     */
    public static Point unitDirection(Point from, Point to) {
        Point direction = new Point();
        // Calculate the vector components (difference) from point 'from' to point 'to'.
        direction.x = to.x - from.x;
        direction.y = to.y - from.y;
        // Calculate the length (magnitude) of the direction vector.
        double l = length(direction);
        // Normalize the direction vector by dividing each component by its length.
        direction.x = direction.x / l;
        direction.y = direction.y / l;
        return direction;
    }

    /**
     * Calculates a point on an extended line defined by a base point and a direction vector.
     * The new point is found by moving from the base point along the direction vector by a
     * specified distance.
     *
     * @param p The base point from which to extend.
     * @param d The direction vector (is not a unit vector).
     * @param l The scalar distance to move along the direction vector. A positive value
     *          moves in the same direction as {@code d}, and a negative value moves
     *          in the opposite direction.
     * @return A new {@link Point} representing a point on the line defined by {@code p} and {@code d}.
     */
    public static Point interpolate(Point p, Point d, double l) {
        Point extendedPoint = new Point();
        // Calculate the new point's coordinates by moving from the base point 'p'
        // along the direction vector 'd' by a scalar distance 'l'.
        extendedPoint.x = p.x + d.x * l;
        // l scales d, so it equals a distance only when d has unit length: d = (4, 0) with l = 0.5
        // moves 2.
        extendedPoint.y = p.y + d.y * l;
        return extendedPoint;
    }

    /**
     * Scales a Point's components in-place by a given factor.
     * The coordinates of the vector are multiplied by the scale factor.
     * This operation directly modifies the original vector object.
     *
     * @param v The Point to be scaled. Its components (x and y) are modified.
     * @param s The scalar factor to scale the Point by.
     */
    public static void scale(Point v, double s) {
        // Multiply the x-component by the scale factor.
        v.x *= s;
        // Multiply the y-component by the scale factor.
        v.y *= s;
    }

    /**
     * Calculates the Euclidean distance between two points.
     * The formula used is the standard distance formula derived from the Pythagorean theorem:
     * {@code distance = sqrt((x2 - x1)² + (y2 - y1)²)}
     *
     * @param p1 The first point.
     * @param p2 The second point.
     * @return The distance between p1 and p2.
     */
    public static double distance(Point p1, Point p2) {
        // Calculate the difference in the x-coordinates.
        double dx = p1.x - p2.x;
        // Calculate the difference in the y-coordinates.
        double dy = p1.y - p2.y;
        // Apply the Pythagorean theorem.
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Determines the orientation of a point relative to a line segment.
     * It does so by calculating the signed area of the parallelogram formed by the vectors
     * AB and AC, where A is the start of the line, B is the end, and C is the point of interest.
     *
     * @param a The start point of the line segment.
     * @param b The end point of the line segment.
     * @param c The point to test.
     * @return A double:
     * 1.0:  if the point 'c' is to the left of the directed line from 'a' to 'b' (counter-clockwise orientation).
     * -1.0: if the point 'c' is to the right of the directed line from 'a' to 'b' (clockwise orientation).
     * 0.0:  if the points 'a', 'b', and 'c' are collinear.
     */
    public static double orientation(Point a, Point b, Point c) {
        // The cross product (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)
        double crossProduct = (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
        // Return the sign of the cross product (1.0, -1.0, or 0.0).
        return Math.signum(crossProduct);
    }

    /**
     * Calculates the angle of the vector from `p` to `d` in degrees.
     * The result lies in the range [-90, 270] degrees.
     *
     * @param p The starting point of the vector.
     * @param d The endpoint of the vector.
     * @return The angle of the vector in degrees.
     * 0 degrees indicates a vector pointing along the negative y-axis;
     * 90 degrees indicates a vector pointing along the positive x-axis.
     */
    public static double angleDegrees(Point p, Point d) {
        // Calculate the angle in radians using the arctangent function.
        // The result is shifted by 90 degrees.
        return Math.toDegrees(Math.atan2(d.y - p.y, d.x - p.x)) + 90.0;
    }

    /**
     * Finds the point on the ray from {@code d} towards {@code e} whose distance
     * from {@code p} equals {@code extent}, using the law of cosines.
     *
     * @param p      The point the distance is measured from.
     * @param d      The origin of the ray.
     * @param e      A point giving the direction of the ray.
     * @param extent The required distance from {@code p}.
     * @return The point on the ray, or null if it would lie behind {@code d}.
     */
    public static Point extendFromAngle(Point p, Point d, Point e, double extent) {
        double aDistance = distance(p, d);
        double z = angleAt(p, d, e);
        double cos = Math.cos(z * Math.PI / 180.0);
        double scalarA = aDistance * cos;
        // With u the unit vector from d towards e, the step t satisfying |d + t·u - p| = extent
        // solves t² - 2·t·|pd|·cos z + |pd|² - extent² = 0. This takes the larger root. Example: p
        // (0, 0), d (3, 0), e (3, 4) and extent 5 give about 4, which is the point (3, 4).
        double scalarB = Math.sqrt(aDistance * aDistance * (cos * cos - 1.0) + extent * extent);
        double factor = scalarA + scalarB;
        if (factor < 0) return null;
        return GeometryUtils.interpolate(d, GeometryUtils.unitDirection(d, e), factor);
    }

    /**
     * Calculates the intersection points of two circles.
     *
     * @param p0 The center of the first circle.
     * @param p1 The center of the second circle.
     * @param r0 The radius of the first circle.
     * @param r1 The radius of the second circle.
     * @param signum The desired orientation for the result.
     * A value of 1.0 will return the intersection point that is to the
     * left of the line P0P1, while a value of -1.0 will return
     * the point to the right.
     * @return The intersection point on the specified side,
     * or null if the circles do not intersect or are concentric.
     */
    public static Point intersectCircles(Point p0, Point p1, double r0, double r1, double signum) {
        Point intersectionPoint = null;
        // Calculate the distance between the centers of the two circles.
        double dist = distance(p0, p1);
        // If the distance is zero, the circles are concentric (or identical),
        // and have no unique intersection points. Return null.
        if (dist == 0.0) {
            return null;
        }
        // This formula is derived from the intersection of two quadratic equations.
        double a = dist - (r1 * r1 - r0 * r0 + dist * dist) / (2.0 * dist);

        // Calculate the point 'P2' along the line P0P1 that is at the distance 'a' from P0.
        // This point is the midpoint of the chord connecting the two intersection points.
        Point interpolationVector = vectorBetween(p0, p1);
        // a simplifies to (dist² + r0² - r1²) / (2·dist), the distance from p0 to the midpoint of
        // the chord.
        Point P2 = interpolate(p0, interpolationVector, a / dist);  // Point along line P0P1

        // Use the Pythagorean theorem to find the distance from P2 to the intersection points.
        double h2 = r0 * r0 - a * a;

        // If h2 is negative, there are no real-valued intersections, so the circles do not intersect.
        if (h2 < 0.0) return null;

        // Calculate the distance 'h' from the point 'P2' to the intersection points.
        double h = Math.sqrt(h2) ;  // Distance from midpoint to intersection points

        // Calculate the vector 'rh' perpendicular to the line P0P1, starting at the midpoint P2.
        Point rh = new Point((p1.y - p0.y) / dist * h, -(p1.x - p0.x) / dist * h);

        // Calculate one of the intersection points by moving from 'P2' in the direction of 'rh'.
        intersectionPoint = interpolate(P2, rh, 1);

        // Calculate the other intersection point by moving from 'P2' in the opposite direction.
        Point intersection2 = interpolate(P2, rh, -1);

        // Check the orientation of the first calculated point relative to the line P0P1.
        // If the orientation does not match the desired 'signum', return the other intersection point.
        double orientation = orientation(p0, p1, intersectionPoint); // Check orientation
        // Any signum other than the sign of the first point selects the second point. Example: p0
        // (0, 0), p1 (10, 0) and r0 = r1 = 10 give a first point of (5, -8.66) with orientation
        // -1, so signum 1 returns (5, 8.66).
        if (orientation != signum) intersectionPoint = intersection2;

        return intersectionPoint;
    }

    /**
     * Calculates the intersection points of two circles and returns the one
     * closest to the specified point 'l'.
     *
     * @param p0 The center of the first circle.
     * @param p1 The center of the second circle.
     * @param r0 The radius of the first circle.
     * @param r1 The radius of the second circle.
     * @param l The point of reference for finding the closest intersection.
     * @return The intersection point that is closest to 'l',
     * or null if the circles do not intersect or are concentric.
     */
    public static Point intersectCirclesNear(Point p0, Point p1, double r0, double r1, Point l) {
        Point intersectionPoint = null;
        // Calculate the distance between the centers of the two circles.
        double dist = distance(p0, p1);
        // If the distance is zero, the circles are concentric and have no
        // distinct intersection points.
        if (dist == 0.0) {
            return null;
        }
        // This formula is derived from the intersection of two quadratic equations.
        double a = dist - (r1 * r1 - r0 * r0 + dist * dist) / (2.0 * dist);
        // Calculate the point 'P2' along the line P0P1 that is at the distance 'a'
        // from P0. It is the midpoint of the line segment connecting the
        // two intersection points.
        Point interpolationVector = vectorBetween(p0, p1);
        // Same construction as intersectCircles.
        Point P2 = interpolate(p0, interpolationVector, a / dist);  // Point along line P0P1
        // Use the Pythagorean theorem to find the distance from P2 to the
        // intersection points.
        double h2 = r0 * r0 - a * a;
        // If h2 is negative, there are no real-valued intersections, so the circles do not intersect.
        if (h2 < 0.0) return null;
        // Calculate the distance 'h' from the point 'P2' to the intersection points.
        double h = Math.sqrt(h2) ;  // Distance from mid to intersection points
        // Calculate the vector 'rh' perpendicular to the line P0P1, starting at the midpoint P2.
        Point rh = new Point((p1.y - p0.y) / dist * h, -(p1.x - p0.x) / dist * h);
        // Calculate one of the intersection points by moving from P2 in the direction of rh.
        intersectionPoint = interpolate(P2, rh, 1);
        // Calculate the other intersection point by moving from P2 in the opposite direction of rh.
        Point intersection2 = interpolate(P2, rh, -1);
        // Compare the distances of the two calculated intersection points from the
        // reference point 'l'. If intersection1 is closer to 'l', return it;
        // otherwise, return intersection2.
        double d1 = distance(intersectionPoint, l);
        double d2 = distance(intersection2, l);
        // On equal distances the second point is returned.
        if (d1 < d2) return intersectionPoint; else return intersection2;
    }

    /**
     * Computes the angle formed at point 'b' by the vectors 'p' and 'h'.
     * This is done by first calculating the vector from 'b' to 'p' and the vector
     * from 'b' to 'h', and then finding the angle between these two vectors.
     *
     * @param p The endpoint of the first vector.
     * @param b The common vertex of the two vectors and the point at which the angle is measured.
     * @param h The endpoint of the second vector.
     * @return The angle in degrees.
     */
    public static double angleAt(Point p, Point b, Point h) {
        // Create the first vector (vector_bp) starting at b and ending at p.
        Point bp = new Point(p.x - b.x, p.y - b.y);
        // Create the second vector (vector_bh) starting at b and ending at h.
        Point bh = new Point(h.x - b.x, h.y - b.y);
        // Calculate the cosine of the angle between the two vectors
        // using the dot product formula: cos(theta) = (vector_bp . vector_bh) / (|bp| * |bh|).
        double cos_bp_bh = (bp.x * bh.x + bp.y * bh.y) / length(bp) / length(bh);
        // Pull the cosine slightly towards zero so rounding cannot push it outside [-1, 1].
        cos_bp_bh += (cos_bp_bh > 0.0) ? -1.0E-7 : 1.0E-7;
        // Use the arccos function to get the angle in radians and convert it to degrees.
        return Math.acos(cos_bp_bh) * 180.0 / Math.PI;
    }

    /**
     * Calculates the magnitude (length) of a given Point.
     * The formula used is the Pythagorean theorem: {@code length = sqrt(x² + y²)}
     *
     * @param v The Point to calculate the length of.
     * @return The length of the Point {@code v}.
     */
    public static double length(Point v) {
        return Math.sqrt(v.x * v.x + v.y * v.y);
    }

    /**
     * Rotates a Point by a given number of degrees counter-clockwise around the origin.
     * The rotation is performed using a standard 2D rotation matrix.
     *
     * @param p  The Point to be rotated.
     * @param theta The angle of rotation in degrees.
     * @return A new Point that is the result of rotating {@code p} by {@code theta} degrees.
     */
    public static Point rotate(Point p, double theta) {
        // Convert the angle from degrees to radians, as trigonometric functions
        // in most programming languages use radians.
        double angle = Math.PI * theta / 180.0;
        // Pre-calculate the cosine and sine of the angle.
        double cosTheta = Math.cos(angle);
        // Counter-clockwise with y pointing up, and clockwise on screen with y pointing down.
        // Either way, angleDegrees of the vector rises by theta.
        double sinTheta = Math.sin(angle);
        // Calculate the x-coordinate of the rotated vector using the formula:
        // x' = x * cos(theta) - y * sin(theta)
        // Calculate the y-coordinate of the rotated vector using the formula:
        // y' = x * sin(theta) + y * cos(theta)
        return new Point(p.x * cosTheta - p.y * sinTheta, sinTheta * p.x + cosTheta * p.y);
    }

    /**
     * Finds the index of the point closest to the specified point at hull
     *
     * @param hull The list of points.
     * @param a The reference point.
     * @return The index of the closest point in the {@code hull} to point {@code a},
     * or -1 if the hull is empty.
     */
    public static int nearestIndex(List hull, Point a) {
        // Create a ListIterator to traverse the list.
        ListIterator iterator = hull.listIterator();
        // Initialize the minimum distance to the largest possible double value.
        double minDistance = Double.MAX_VALUE;
        // Initialize the index of the closest point to an invalid value.
        int closestIndex = -1;
        // Iterate through each point in the list to find the nearest one.
        int i = 0;
        // Ties keep the lower index, and an exact match returns at once. An empty list gives -1.
        while (iterator.hasNext()) {
            // Calculate the distance from point 'a' to the current point 'p'.
            Point p = (Point) iterator.next();
            double distance = distance(a, p);
            // If the current distance is less than the minimum distance found so far,
            if (distance < minDistance) {
                // If the point is an exact match (distance is 0), return its index.
                if (distance == 0) {
                    return i;
                }
                // Otherwise, update the minimum distance and set the closest index.
                minDistance = distance;
                closestIndex = i;
            }
            // Move to the next index.
            i++;
        }
        return closestIndex;
    }

    /**
     * Finds the index of the point closest to {@code p} among the points whose angle
     * at {@code f} towards {@code d} is below {@code angle} degrees.
     *
     * @return The index of that point, or -1 if none qualifies.
     */
    public static int findIndexNear(List list, Point p, Point d, Point f, double angle) {
        double minDistance = Double.MAX_VALUE;
        ListIterator iterator = list.listIterator();
        int closestIndex = -1;
        // Points failing the angle test leave minDistance untouched. Ties keep the lower index.
        while (iterator.hasNext()) {
            int index = iterator.nextIndex();
            Point current = (Point) iterator.next();
            // Calculate the distance from point 'p' to the current point.
            double distance = distance(p, current);
            // If the current distance is less than the minimum distance found so far,
            if (distance < minDistance && angleAt(current, f, d) < angle) {
                // If the point is an exact match (distance is 0), return its index.
                if (distance == 0) {
                    return index;
                }
                // Otherwise, update the minimum distance and set the closest index.
                minDistance = distance;
                closestIndex = index;
            }

        }
        return closestIndex;
    }
    /**
     * Finds the index of the point between two indices of a closed list of points
     * whose summed squared distances to {@code d} and {@code f} are the largest,
     * walking the shorter way round between the two indices.
     *
     * @param points The list of points, which is assumed to be a closed shape.
     * @param d The first endpoint of the curve segment.
     * @param f The second endpoint of the curve segment.
     * @param iStart One end index of the curve segment.
     * @param iStop The other end index of the curve segment.
     * @return The index of the farthest point.
     */
    public static int farthestIndex(List points, Point d, Point f, int iStart, int iStop) {
        // The swap makes the walk independent of argument order, so afterwards iStart is at most
        // iStop.
        if (iStart > iStop) {
            int temp = iStart;
            iStart = iStop;
            iStop = temp;
        }
        // Start iterating from 'iStart' and go whichever way round to 'iStop' is shorter.
        int index = iStart;
        // Going forward takes iStop - iStart steps, going backward size + iStart - iStop. Example:
        // size 10 with indices 1 and 8 gives forward 7 and backward 3, so the walk visits 1, 0, 9,
        // 8. Equal lengths go forward.
        int iIncrement = (iStop - iStart > points.size() + iStart - iStop) ? -1 : 1;
        int farthestIndex = iStart;
        // Starting at 0 means iStart is kept when every sum is 0.
        double farthestDistSq = 0.0;
        // Only the backward walk can pass the list end, because the forward walk runs from the
        // lower index to the higher.
        while (true) {
            Point p = (Point) points.get(index);
            double distD = distance(d, p);
            double distF = distance(f, p);
            // The sum of the squared distances to both endpoints.
            double distSq = distD * distD + distF * distF;
            // If this distance is greater than the one found so far,
            if (distSq > farthestDistSq) {
                farthestDistSq = distSq;
                farthestIndex = index;
            }
            // If the current index is equal to 'iStop', the segment has been fully walked.
            if (index == iStop) break;
            // Increment the index to move to the next point.
            index = index + iIncrement;
            // circular list
            if (index < 0) index = points.size() - 1;
        }
        return farthestIndex;
    }

    /**
     * Walks along the list from {@code index} while the points stay within
     * {@code theta} degrees of the start point as seen from {@code f} and their
     * distance to {@code f} does not drop too much, and returns the index of the
     * point farthest from {@code f}. If no farther point is found going forwards,
     * the walk is repeated backwards.
     *
     * @param list The list of points.
     * @param f The reference point.
     * @param index The index of the start point.
     * @param theta The maximum allowed angle at 'f' between the start point and a point.
     * @param proportion The fraction by which the distance to 'f' may drop below the largest one before the walk stops.
     * @return The index of the extreme point.
     */
    public static int findExtremeIndex(List list, Point f, int index, double theta, double proportion) {
        Point d = (Point) list.get(index);
        // dMax starts at the start point's own distance, so the walk moves only to a point
        // strictly farther from f.
        double dMax = distance(d, f);
        int iExtreme = index;
        boolean moved = false;
        int i = index;
        while (true) {
            // The forward walk wraps past the end through the modulo.
            i = (i + 1) % list.size();
            Point p = (Point) list.get(i);
            // With proportion 0, as QuadDetector passes it, the walk stops at the first point no
            // farther than the best so far. Proportion 0.1 with a best of 100 stops at 90 or less.
            double dNext = distance(p, f);
            // Stop once the distance drops too much or the angle gets too wide.
            if (dNext <= (1.0 - proportion) * dMax || angleAt(p, f, d) > theta) {
                break;
            }
            if (dNext > dMax) {
                moved = true;
                iExtreme = i;
                dMax = dNext;
            }
        }
        // The backward pass runs only when the forward one found nothing, so dMax still equals the
        // start distance.
        if (moved) return iExtreme;
        // The process is the same, but it iterates in the reverse direction.
        iExtreme = index;
        i = index;
        while (true) {
            i--;
            // Wraps below index 0 to the end of the list.
            if (i < 0) i = i + list.size();
            Point	p = (Point) list.get(i);
            double dNext = distance(p, f);
            if (dNext <= (1.0 - proportion) * dMax || angleAt(p, f, d) > theta) {
                break;
            }
            if (dNext > dMax) {
                iExtreme = i;
                dMax = dNext;
            }
        }
        return iExtreme;
    }

    /**
     * Calculates the midpoint of two points.
     *
     * @param p    The first point.
     * @param l The second point.
     * @return A new Point representing the midpoint of {@code p} and {@code l}.
     */
    public static Point midpoint(Point p, Point l) {
        Point M = new Point();
        M.x = (p.x + l.x) * 0.5;
        M.y = (p.y + l.y) * 0.5;
        return M;
    }

    /**
     * Copies the coordinates of a source Point into a destination Point.
     * After the operation, the destination Point will have the same x and y
     * coordinates as the source Point.
     *
     * @param source The Point to copy from.
     * @param dest The Point to copy to. This Point is modified.
     */
    public static void copyInto(Point source, Point dest) {
        dest.x = source.x;
        dest.y = source.y;
    }

    // Maps an angle in degrees into [0, 360).
    public static double normalizeAngle(double angle) {
        // Java's % keeps the sign of the dividend: -30 % 360 is -30, which is lifted to 330. 720
        // gives 0.
        angle %= 360.0;
        if (angle < 0) angle += 360.0;
        return angle;
    }

    // Shifts previousAngle by a full turn towards angle when they are more than 180 degrees apart.
    public static double unwrapAngle(double angle, double previousAngle) {
        double diff = Math.abs(angle - previousAngle);
        // Returns previousAngle, shifted by one full turn towards angle only when the two differ
        // by more than 180. Example: angle 260 and previousAngle -80 give 280.
        if (diff > 180.0) diff = previousAngle + Math.signum(angle - previousAngle) * (360.0);
        else diff = previousAngle;
        return diff;
    }

    // Returns the smallest difference between two angles in degrees.
    public static double angleDifference(double a, double b) {
        // The result lies in [0, 180]. Example: 10 and 350 give |-340| = 340, then 360 - 340 = 20.
        double diff = Math.abs((a - b) % 360.0);
        if (360.0 - diff < diff) diff = 360.0 - diff;
        return diff;
    }
}
