package com.gmail.apps.appforyou.xraycamhand;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class FrameProcessor
{
	public HandDetector contours = new HandDetector();
	private QuadDetector selector;
	private HandTracker handTracker;
	private ScanLineEffect maskBlender;
	private Mat blackMask;
	private Mat whiteMask;
	private Mat grayFrame = new Mat();
	private double scale = 1.0;

	public FrameProcessor(Context context)
	{
		handTracker = new HandTracker(context);
		selector = new QuadDetector();
		maskBlender = new ScanLineEffect();
	}

	public void release()
	{
		if (grayFrame != null)
			grayFrame.release();
		if (whiteMask != null)
			whiteMask.release();
		if (blackMask != null)
			blackMask.release();
		grayFrame = null;
		whiteMask = null;
		blackMask = null;
		contours.releaseBuffers();
		handTracker.release();
		maskBlender.releaseLines();
	}

	private void preprocess(Mat frame)
	{

		Imgproc.pyrDown(frame, grayFrame);
		// scale is the factor that tracked coordinates are multiplied by when drawing onto the
		// frame. It becomes 4 only when the smaller side of grayFrame is at least 200 after the
		// first step.
		scale = 2.0;

		if (Math.min(grayFrame.width(), grayFrame.height()) >= 200)
		{
			Imgproc.pyrDown(grayFrame, grayFrame);
			scale = 4.0;
		}
	}

	public Mat processFrame(Mat frame, boolean lsdMode)
	{
		preprocess(frame);
		boolean sample = true;
		boolean hasNext = false;

		boolean handDetected = false;
		// The first pass uses sample=true. If no hand is found, the colour at the image centre is
		// sampled once, and then calibration advances until a hand is found or no step is left.
		do
		{
			List<Point> contour = contours.findHandContour(grayFrame, sample);
			if (contour != null && contour.size() > 0)
			{
				if (selector.detect(contour) == 1)
					handDetected = handTracker.process(selector.corners, selector.cornerTargets, contour, selector.candidates);
			}

			if (!handDetected)
			{
				if (sample)
				{
					hasNext = contours.sampleColorAt(grayFrame.cols() / 2, grayFrame.rows() / 2, grayFrame);
					sample = false;
				}
				else
					hasNext = contours.advanceCalibration();
			}
		}
		while (hasNext && !handDetected);
		if (!lsdMode)
		{
			// The two masks are allocated once, on the first frame not in lsdMode, and are reused.
			// whiteMask is filled with 0 and blackMask with 255.
			if (whiteMask == null)
			{
				whiteMask = new Mat(frame.size(), CvType.CV_8U);
				blackMask = new Mat(frame.size(), CvType.CV_8U);
				whiteMask.setTo(new Scalar(0));
				blackMask.setTo(new Scalar(255));
			}

			// Four entries go to Core.merge in this order, with noise second. noise is a fresh Mat on
			// every frame, released once merged.
			List<Mat> maskList = new ArrayList<Mat>(4);
			maskList.add(whiteMask);
			Mat noise = new Mat();
			Core.extractChannel(frame, noise, 1);
			Core.addWeighted(noise, 0.0, noise, 0.11, 0.0, noise);
			maskList.add(noise);
			maskList.add(whiteMask);
			maskList.add(blackMask);

			Core.merge(maskList, frame);
			noise.release();
		}

		if (handDetected)
		{
			// A detected hand resets the scan line. Only frames without a hand draw it, in
			// finishFrame.
			maskBlender.reset();
			handTracker.draw(frame, scale, lsdMode);
		}

		finishFrame(frame, handDetected);

		return frame;
	}

	private void finishFrame(Mat humanImage, boolean handDetected)
	{
		// Resetting on every miss makes the palm and root fade in again from zero on the next
		// detection.
		if (!handDetected)
		{
			handTracker.reset();
			maskBlender.drawScanLine(humanImage);
		}
	}
}
