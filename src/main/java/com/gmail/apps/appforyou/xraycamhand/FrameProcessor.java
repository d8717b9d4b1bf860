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
	public HandDetector handDetector = new HandDetector();
	private QuadDetector quadDetector;
	private HandTracker handTracker;
	private ScanLineEffect scanLine;
	private Mat fullChannel;
	private Mat zeroChannel;
	private Mat smallFrame = new Mat();
	private double scale = 1.0;

	public FrameProcessor(Context context)
	{
		handTracker = new HandTracker(context);
		quadDetector = new QuadDetector();
		scanLine = new ScanLineEffect();
	}

	public void release()
	{
		if (smallFrame != null)
			smallFrame.release();
		if (zeroChannel != null)
			zeroChannel.release();
		if (fullChannel != null)
			fullChannel.release();
		smallFrame = null;
		zeroChannel = null;
		fullChannel = null;
		handDetector.releaseBuffers();
		handTracker.release();
		scanLine.releaseLines();
	}

	private void preprocess(Mat frame)
	{

		Imgproc.pyrDown(frame, smallFrame);
		// scale is the factor that tracked coordinates are multiplied by when drawing onto the
		// frame. It becomes 4 only when the smaller side of smallFrame is at least 200 after the
		// first step.
		scale = 2.0;

		if (Math.min(smallFrame.width(), smallFrame.height()) >= 200)
		{
			Imgproc.pyrDown(smallFrame, smallFrame);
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
			List<Point> contour = handDetector.findHandContour(smallFrame, sample);
			if (contour != null && contour.size() > 0)
			{
				if (quadDetector.detect(contour) == 1)
					handDetected = handTracker.process(quadDetector.corners, quadDetector.cornerTargets, contour, quadDetector.candidates);
			}

			if (!handDetected)
			{
				if (sample)
				{
					hasNext = handDetector.sampleColorAt(smallFrame.cols() / 2, smallFrame.rows() / 2, smallFrame);
					sample = false;
				}
				else
					hasNext = handDetector.advanceCalibration();
			}
		}
		while (hasNext && !handDetected);
		if (!lsdMode)
		{
			// The two channels are allocated once, on the first frame not in lsdMode, and are reused.
			// zeroChannel is filled with 0 and fullChannel with 255.
			if (zeroChannel == null)
			{
				zeroChannel = new Mat(frame.size(), CvType.CV_8U);
				fullChannel = new Mat(frame.size(), CvType.CV_8U);
				zeroChannel.setTo(new Scalar(0));
				fullChannel.setTo(new Scalar(255));
			}

			// Four entries go to Core.merge in this order, with the green channel second. green is a
			// fresh Mat on every frame, released once merged.
			List<Mat> maskList = new ArrayList<Mat>(4);
			maskList.add(zeroChannel);
			Mat green = new Mat();
			Core.extractChannel(frame, green, 1);
			Core.addWeighted(green, 0.0, green, 0.11, 0.0, green);
			maskList.add(green);
			maskList.add(zeroChannel);
			maskList.add(fullChannel);

			Core.merge(maskList, frame);
			green.release();
		}

		if (handDetected)
		{
			// A detected hand resets the scan line. Only frames without a hand draw it, in
			// finishFrame.
			scanLine.reset();
			handTracker.draw(frame, scale, lsdMode);
		}

		finishFrame(frame, handDetected);

		return frame;
	}

	private void finishFrame(Mat frame, boolean handDetected)
	{
		// Resetting on every miss makes the palm and root fade in again from zero on the next
		// detection.
		if (!handDetected)
		{
			handTracker.reset();
			scanLine.drawScanLine(frame);
		}
	}
}
