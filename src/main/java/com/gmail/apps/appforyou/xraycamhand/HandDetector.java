package com.gmail.apps.appforyou.xraycamhand;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Class that detects a hand based on the HSV
 * color range. Skin color can be selected with
 * a tap on the camera screen.
 *
 * HSV component value ranges:
 * Hue: { 0, 255 }
 * Saturation: { 0, 255 }
 * Value: { 0, 255 }
 */
public class HandDetector {

    /**
     * Stays false until sampleColorAt succeeds; until then findHandContour returns null. A
     * largestIndex of -1 means no contour was chosen.
     */
    public boolean targetFound = false;
    public List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
    public int largestIndex = -1;

    private Scalar handColorMin;
    private Scalar handColorMax;

    private double handColorHue;
    private double handColorSat;
    private double handColorVal;

    private Mat hsvImage;
    private Mat handMask;
    private Mat hierarchy;

    private int calibrationStep;

    public HandDetector() {
        // Before any sample, every bound is 0 except the fourth maximum, which is 255.
        handColorMin = new Scalar(0.0, 0.0, 0.0, 0.0);
        handColorMax = new Scalar(0.0, 0.0, 0.0, 255.0);

        hsvImage = new Mat();
        handMask = new Mat();
        hierarchy = new Mat();
    }

    /**
     * Release cached mats
     */
    public void releaseBuffers() {
        if (hsvImage != null) {
            hsvImage.release();
        }
        if (handMask != null) {
            handMask.release();
        }
        if (hierarchy != null) {
            hierarchy.release();
        }
    }

    /**
     * @param frame in rgb color
     * @param convertFrame convert the frame to HSV before searching
     * @return the largest skin contour found in the image, or null if none found
     */
    public List<Point> findHandContour(Mat frame, boolean convertFrame) {
        // hsvImage is refreshed only when convertFrame is true; with false, the buffer from an
        // earlier frame is searched.
        if (convertFrame) {
            Imgproc.cvtColor(frame, hsvImage, Imgproc.COLOR_RGB2HSV_FULL);
        }

        // This return comes before largestIndex is reset, so it keeps its last value.
        if (!targetFound) {
            return null;
        }

        largestIndex = -1;
        Core.inRange(hsvImage,
                handColorMin,
                handColorMax, handMask);

        contours.clear();
        Imgproc.findContours(handMask, contours, hierarchy,
                Imgproc.RETR_EXTERNAL,
                Imgproc.CHAIN_APPROX_SIMPLE);

        double largestArea = 0.0;
        // The strict > keeps the first of equal-area contours, and a contour with zero area is
        // never picked.
        for (MatOfPoint skinContour : contours) {
            double area = Imgproc.contourArea(skinContour);
            if (area > largestArea) {
                largestArea = area;
                largestIndex = contours.indexOf(skinContour);
            }
        }

        // Assume it's not a hand if area smaller than 20% of shortest edge (squared)
        double minSize = Math.min(frame.width(), frame.height());
        minSize = minSize * minSize;
        if (largestArea < minSize * 0.2 * 0.2) {
            return null;
        }

        // This check is still needed for a frame with a zero side: the threshold is then 0, and an
        // empty contour list passes the check above.
        if (largestIndex == -1) {
            return null;
        }

        return contours.get(largestIndex).toList();
    }

    /**
     * Determine the hue, sat and vals by sampling the image
     * @param x horizontal position of the sample
     * @param y vertical position of the sample
     * @return true if we found the correct colors from the image, else false
     */
    public boolean sampleColorAt(int x, int y, Mat colorImage) {
        // Cleared first, so a failed sample turns detection off until the next successful one.
        targetFound = false;

        // Read the colors from the image
        int result = calibrateAt(x, y, colorImage);
        if (result == -1) {
            return targetFound;
        }
        
        targetFound = true;

        return targetFound;
    }

    /**
     * Widens or narrows the skin color range for the next calibration step.
     * @return false when no calibration steps are left
     */
    public boolean advanceCalibration() {
        // After calibrateAt sets calibrationStep to 1, this returns true 11 times and false once
        // it reaches 12.
        int step = calibrationStep / 3;

        if (step >= 4) {
            return false;
        }

        int sub = calibrationStep % 3;
        // Sub 0 gives a saturation and value range of 90, sub 1 gives 110, and sub 2 gives 70.
        if (sub <= 1) {
            // Step up
            setRange(1, 255.0, handColorSat, 90 + sub * 20);
            setRange(2, 255.0, handColorVal, 90 + sub * 20);
        } else {
            // Step down
            setRange(1, 255.0, handColorSat, 90 - (sub - 1) * 20);
            setRange(2, 255.0, handColorVal, 90 - (sub - 1) * 20);
        }
        // Step 0 gives a hue range of 25, step 1 gives 32, step 2 gives 18, and step 3 gives 11.
        if (step <= 1) {
            // Step up
            setRange(0, 255.0, handColorHue, 25 + step * 7);
        } else {
            // Step down
            setRange(0, 255.0, handColorHue, 25 - (step - 1) * 7);
        }

        calibrationStep++;
        return true;
    }

    /**
     * Adjust the range of detected values of one component
     * @param index in the hsv color vector
     * @param range distance from the sampled value on either side
     */
    private void setRange(int index, double max, double val, double range) {
        // Both bounds are clamped to 0..max; for example, val 20 with range 25 under max 255 gives
        // 0..45.
        handColorMin.val[index] = Math.max(0, val - range);
        handColorMax.val[index] = Math.min(max, val + range);
    }

    /**
     * Calculate the mean (HSV) color around a point
     * @param x horizontal position of the sample
     * @param y vertical position of the sample
     * @return 0 if point valid, else -1
     */
    private int calibrateAt(int x, int y, Mat colorImage) {
        final int r = 5; // half size of the sampled patch

        // Calculate the skin colors in the image
        Mat patch = cropPatch(x, y, colorImage, r);
        if (patch == null) {
            return -1;
        }

        Scalar mean = Core.sumElems(patch);
        int area = patch.width() * patch.height();
        for (int i = 0; i < mean.val.length; i++) {
            // Each component is divided by width() times height() of the patch.
            mean.val[i] /= area;
        }
        patch.release();

        handColorHue = mean.val[0];
        handColorSat = mean.val[1];
        handColorVal = mean.val[2];

        setRange(0, 255.0, handColorHue, 25.0);
        setRange(1, 255.0, handColorSat, 90.0);
        setRange(2, 255.0, handColorVal, 90.0);

        // Starting at 1 skips step 0, sub 0, whose ranges (25, 90) are the ones just set.
        calibrationStep = 1;

        return 0;
    }

    // Non-access utilities

    /**
     * Crops a patch from an image
     * @param x to center at
     * @param y to center at
     * @param image image to crop from, any type
     * @param r half size of the patch
     */
    private static Mat cropPatch(int x, int y, Mat image, int r)  {
        int imageWidth = image.width();
        int imageHeight = image.height();
        Mat roi = null;

        // x equal to the width and y equal to the height are accepted. Points outside give null,
        // which calibrateAt reports as -1.
        if ((x >= 0) && (y >= 0)
                && (x <= imageWidth)
                && (y <= imageHeight)) {
            Rect patchRect = new Rect();
            patchRect.x = (x > r) ? x - r : 0;
            patchRect.y = (y > r) ? y - r : 0;
            // The start is clamped to 0 and the end to the image edge; for example, x 638, r 5 and
            // width 640 give x = 633 and width = 7, while x 3 gives x = 0 and width = 8.
            patchRect.width = (x + r < imageWidth) ? x + r - patchRect.x : imageWidth - patchRect.x;
            patchRect.height =(y + r < imageHeight) ? y + r - patchRect.y : imageHeight - patchRect.y;

            Mat jroi = image.submat(patchRect);
            roi = new Mat();
            // Convert from rgb to hsv
            Imgproc.cvtColor(jroi, roi, Imgproc.COLOR_RGB2HSV_FULL);
            jroi.release();
        }
        return roi;
    }
}
