/*
 * Tests HandDetector and QuadDetector directly on OpenCV Mats, without Robolectric, so the native
 * library is loaded once per class. smallHand shrinks the sample picture the way frames are
 * shrunk, and CameraScreenTest reuses it.
 */
package com.gmail.apps.appforyou.xraycamhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * The skin and fingertip rules that the X-ray view rests on, on the frame as FrameProcessor
 * shrinks it (a quarter of 640x480).
 */
public class DetectorTest {

	@BeforeClass
	public static void loadOpenCv() {
		// Loads the OpenCV native library bundled with the nu.pattern package before any Mat is
		// made.
		nu.pattern.OpenCV.loadLocally();
	}

	static Mat smallHand() {
		Mat hand = Imgcodecs.imread("src/test/resources/hand.png");
		Imgproc.cvtColor(hand, hand, Imgproc.COLOR_BGR2RGBA);
		Imgproc.pyrDown(hand, hand);
		// Each pyrDown halves both sides: 640x480 becomes 320x240, then 160x120, whose centre is
		// (80, 60).
		Imgproc.pyrDown(hand, hand);
		return hand;
	}

	@Test
	public void calibrationSamplesSkinThenStepsElevenTimes() {
		Mat hand = smallHand();
		HandDetector detector = new HandDetector();
		// Without a skin sample there is no contour.
		assertNull(detector.findHandContour(hand, true));
		assertTrue(detector.sampleColorAt(80, 60, hand));
		List<Point> contour = detector.findHandContour(hand, true);
		assertNotNull(contour);
		MatOfPoint outline = new MatOfPoint();
		outline.fromList(contour);
		// The contour is the whole hand: its area is the number of skin pixels.
		Mat skin = new Mat();
		// These RGBA bounds pick out the skin pixels of the sample picture; the contour area must
		// match their count within 5%.
		Core.inRange(hand, new Scalar(180, 130, 100, 0), new Scalar(255, 220, 180, 255), skin);
		assertEquals(Core.countNonZero(skin), Imgproc.contourArea(outline), 0.05 * Core.countNonZero(skin));
		// Eleven steps succeed and the twelfth reports the end.
		for (int i = 0; i < 11; i++) {
			assertTrue(detector.advanceCalibration());
		}
		assertFalse(detector.advanceCalibration());
		// A sample outside the frame fails and turns detection off.
		assertFalse(detector.sampleColorAt(161, 60, hand));
		assertNull(detector.findHandContour(hand, true));
	}

	@Test
	public void smallSkinPatchIsNoHand() {
		Mat frame = new Mat(120, 160, CvType.CV_8UC4, new Scalar(30, 30, 34, 255));
		// A filled skin-coloured square about 20 pixels wide at the centre: it can be sampled, but
		// it is too small to count as a hand.
		Imgproc.rectangle(frame, new Point(70, 50), new Point(90, 70), new Scalar(224, 172, 140, 255), -1);
		HandDetector detector = new HandDetector();
		assertTrue(detector.sampleColorAt(80, 60, frame));
		assertNull(detector.findHandContour(frame, true));
	}

	@Test
	public void quadDetectorFindsTheFourFingertips() {
		Mat hand = smallHand();
		HandDetector detector = new HandDetector();
		detector.sampleColorAt(80, 60, hand);
		QuadDetector quad = new QuadDetector();
		assertEquals(1, quad.detect(detector.findHandContour(hand, true)));
		Point[] tips = quad.corners.clone();
		// The tips are sorted left to right on a clone, so the comparison does not depend on the
		// detector's order and quad.corners stays unchanged.
		Arrays.sort(tips, Comparator.comparingDouble(p -> p.x));
		// Finger centres and tops of the sample picture, a quarter of its size.
		double[][] fingers = {{60.8, 8}, {73.6, 4}, {86.4, 6}, {99.2, 12}};
		for (int i = 0; i < 4; i++) {
			assertEquals(fingers[i][0], tips[i].x, 6);
			assertEquals(fingers[i][1], tips[i].y, 6);
		}
	}

	@Test
	public void quadDetectorRefusesABlob() {
		Mat blob = new Mat(120, 160, CvType.CV_8UC1, new Scalar(0));
		// A filled ellipse with 40 and 30 pixel semi-axes gives a smooth outline with no fingers,
		// so no quad is found.
		Imgproc.ellipse(blob, new Point(80, 60), new Size(40, 30), 0, 0, 360, new Scalar(255), -1);
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Imgproc.findContours(blob, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		assertEquals(0, new QuadDetector().detect(contours.get(0).toList()));
	}
}
