package com.gmail.apps.appforyou.xraycamhand;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Scan line effect
 */
public class ScanLineEffect {

	private final static org.opencv.core.Scalar RED = new org.opencv.core.Scalar(130.0, 0.0, 0.0, 255.0);
	private final static org.opencv.core.Scalar CYAN = new org.opencv.core.Scalar(0.0, 130.0, 130.0, 255.0);
	
	// When set, the next draw starts the line
	// at a third of the frame height.
	private boolean needsReset;
	
	private Mat scanLineRed;
	private Mat scanLineCyan;
	private int scanY;
	
	/**
	 * Start without cached lines and with a pending reset
	 */
	public ScanLineEffect() {
		scanLineRed = null;
		scanLineCyan = null;
		needsReset = true;
	}
	
	/**
	 * Release cached mats
	 */
	public void releaseLines() {
		if (scanLineRed != null) 
			scanLineRed.release();
		if (scanLineCyan != null)
			scanLineCyan.release();
		scanLineRed = null;
		scanLineCyan = null;
	}
	
	// Used to restart the scan line position
	// on the next draw
	public void reset() {
		needsReset = true; // Reset animation
	}

	// Draws a red scan line: the blurred cyan line is
	// subtracted from the frame, then the blurred red
	// line is added, and the line moves down each frame.
	public void drawScanLine(Mat image) {
		if (scanLineRed == null) {
			// Built once from the first frame's rows(); later frames of other sizes reuse these mats.
			scanLineRed = new Mat(image.rows(), 21, CvType.CV_8UC4);		
			scanLineRed.setTo(new Scalar(0.0, 0.0, 0.0, 255.0));
			scanLineCyan = new Mat(image.rows(), 21, CvType.CV_8UC4);		
			scanLineCyan.setTo(new Scalar(0.0, 0.0, 0.0, 255.0));
			Rect rect = new Rect();
			// The band starts at 7 and is 7 across within the 21, leaving 7 on each side for the
			// Size(7, 7) pass to spread into.
			rect.x = 7;
			rect.y = 0;
			rect.height = image.rows();
			rect.width = 7;							
			Imgproc.rectangle(scanLineRed, rect.tl(), rect.br(), RED, Imgproc.FILLED);
			Imgproc.rectangle(scanLineCyan, rect.tl(), rect.br(), CYAN, Imgproc.FILLED);
			Imgproc.blur(scanLineRed, scanLineRed, new Size(7.0, 7.0));
			Imgproc.blur(scanLineCyan, scanLineCyan, new Size(7.0, 7.0));
		}
		
        if (needsReset) {
        	// For example, image.cols() 720 restarts the line at 240.
        	scanY = image.cols() / 3;
        	// Reset done
        	needsReset = false;
        }
        
        Rect rect = new Rect();
        rect.x = scanY;
        rect.y = 0;
        rect.height = image.rows();
        rect.width = scanLineRed.cols();
		Mat roi = image.submat(rect);
		Core.addWeighted(roi, 1.0, scanLineCyan, -1.0, 0.0, roi);
		Core.add(roi, scanLineRed, roi);

        // Moves 10 per draw and wraps before the region would pass the frame edge; for example,
        // 720 and 20 wrap once scanY exceeds 700.
        scanY += 10;
        if (scanY > image.cols() - scanLineRed.cols()) {
        	scanY = 0;
        }
	}
}
