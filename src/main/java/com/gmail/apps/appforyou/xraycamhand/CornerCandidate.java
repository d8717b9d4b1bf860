/*
 * Holds one convexity defect of the hull: its start, end and far points, depth, angle and span.
 * QuadDetector filters and groups these.
 */
package com.gmail.apps.appforyou.xraycamhand;

import org.opencv.core.Point;

public class CornerCandidate {
    final QuadDetector detector;
    /**
     * QuadDetector.orientEdges may swap leftPoint and rightPoint so that the sides face the
     * neighboring candidates.
     */
    Point leftPoint;
    Point rightPoint;
    Point center;
    /**
     * The defect's fixed-point depth divided by 256; integer division drops the fraction first.
     */
    double depth;
    double angle;
    double distance;

    public CornerCandidate(QuadDetector detector) {
        this.detector = detector;
    }
}
