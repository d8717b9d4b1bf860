/*
 * Tests the pure rules in MotionMath and ScanLineEffect on small synthetic Mats, with OpenCV
 * loaded natively once for the class.
 */
package com.gmail.apps.appforyou.xraycamhand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;

/**
 * The smoothing, placing and drawing rules that the trackers share, and the scan line's sweep.
 */
public class FrameRulesTest {

	@BeforeClass
	public static void loadOpenCv() {
		nu.pattern.OpenCV.loadLocally();
	}

	@Test
	public void smoothingShareGrowsWithTimeAndCrossesTheWrap() {
		// The share grows with elapsed milliseconds: 33 gives the base 0.3, 66 gives twice that,
		// and 1000 is capped at 1.
		assertEquals(0.3, MotionMath.timeScaledAlpha(0.3, 1033, 1000), 1e-9);
		assertEquals(0.6, MotionMath.timeScaledAlpha(0.3, 1066, 1000), 1e-9);
		assertEquals(1.0, MotionMath.timeScaledAlpha(0.3, 2000, 1000), 1e-9);
		// The angle takes the short way across 0: halfway from 350 to 10 is 0, not 180, and a
		// quarter of the 20 degrees from 10 towards 350 is 5.
		assertEquals(0.0, MotionMath.lerpAngle(350, 10, 0.5), 1e-9);
		assertEquals(5.0, MotionMath.lerpAngle(10, 350, 0.25), 1e-9);
		Point moved = new Point(20, 40);
		// The second point is overwritten with first + 0.25·(second − first): x is 10 + 0.25·10 =
		// 12.5 and y is 0 + 0.25·40 = 10.
		MotionMath.smoothTowards(new Point(10, 0), moved, 0.25);
		assertEquals(12.5, moved.x, 1e-9);
		assertEquals(10.0, moved.y, 1e-9);
	}

	@Test
	public void templateTurnsAboutItsPivotOntoThePosition() {
		Point placed = new Point();
		// Twice the size and turned 90 degrees: up in the template is along positive x.
		MotionMath.projectPoint(2, 90, new Point(10, 10), new Point(100, 100), new Point(10, 0), placed);
		assertEquals(120, placed.x, 1e-9);
		assertEquals(100, placed.y, 1e-9);

		Mat template = new Mat(20, 20, CvType.CV_8UC4, new Scalar(200, 100, 50, 255));
		Mat mask = new Mat(20, 20, CvType.CV_8UC1, new Scalar(255));
		Mat frame = new Mat(100, 100, CvType.CV_8UC4, new Scalar(10, 20, 30, 255));
		MotionMath.drawTemplate(1, new Point(10, 10), new Point(50, 50), 0, template, mask, frame, 1.0, false);
		assertArrayEquals(new double[] {200, 100, 50, 255}, frame.get(50, 50), 1);
		// The 20x20 template, centred on (50, 50), does not reach column 70.
		assertArrayEquals(new double[] {10, 20, 30, 255}, frame.get(50, 70), 0);
		frame.setTo(new Scalar(10, 20, 30, 255));
		MotionMath.drawTemplate(1, new Point(10, 10), new Point(50, 50), 0, template, mask, frame, 0.5, true);
		// With the last flag set, the template is added at half strength: 10 + 0.5·200 = 110, 20 +
		// 0.5·100 = 70, 30 + 0.5·50 = 55.
		assertArrayEquals(new double[] {110, 70, 55, 255}, frame.get(50, 50), 1);
	}

	@Test
	public void scanLineWrapsBeforeTheFrameEdge() {
		ScanLineEffect scanLine = new ScanLineEffect();
		// On a 60-wide frame, the line starts 10 past a third (20), advances 10 per frame, and
		// wraps from 40 to 10 before reaching the edge.
		int[] expected = {30, 40, 10, 20};
		for (int centre : expected) {
			// A fresh black frame each time leaves only the current line to measure, while the
			// effect keeps its position between calls.
			Mat frame = new Mat(40, 60, CvType.CV_8UC4, new Scalar(0, 0, 0, 255));
			scanLine.drawScanLine(frame);
			int reddest = 0;
			for (int x = 0; x < frame.cols(); x++) {
				if (frame.get(20, x)[0] > frame.get(20, reddest)[0]) {
					reddest = x;
				}
			}
			assertEquals(centre, reddest);
		}
	}
}
