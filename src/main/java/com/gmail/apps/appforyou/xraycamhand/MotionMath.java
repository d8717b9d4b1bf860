/*
 * Static helpers shared by the trackers: decoding an image and its mask from raw resources into
 * Mats, mapping a template point into frame coordinates, turning a per-frame smoothing weight into
 * one that depends on elapsed time, and compositing a scaled, rotated template onto an RGBA frame
 * through its mask. None of them keeps state; callers own and release the Mats they pass in.
 */
package com.gmail.apps.appforyou.xraycamhand;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Shared helpers of the trackers: loading templates, placing template points, time-based
 * smoothing and drawing a template over the frame. Angles follow GeometryUtils.rotate.
 */
public class MotionMath {

	// One frame at 30 fps, in milliseconds.
	private static final double FRAME_MS = 33.0;

	/**
	 * Loads an image resource as RGBA into image and its mask resource as one channel into mask.
	 */
	public static void loadImageWithMask(Resources resources, int imageId, int maskId, Mat image, Mat mask) {
		Mat decoded = decodeResource(resources, imageId, Imgcodecs.IMREAD_COLOR);
		// imdecode returns BGR order, so the image is converted to RGBA to match the frames it is
		// drawn onto.
		Imgproc.cvtColor(decoded, image, Imgproc.COLOR_BGR2RGBA);
		decoded.release();
		decoded = decodeResource(resources, maskId, Imgcodecs.IMREAD_GRAYSCALE);
		decoded.copyTo(mask);
		decoded.release();
	}

	private static Mat decodeResource(Resources resources, int id, int flags) {
		try (InputStream stream = resources.openRawResource(id)) {
			// The whole resource is read into memory and decoded from the bytes.
			MatOfByte encoded = new MatOfByte(stream.readAllBytes());
			Mat decoded = Imgcodecs.imdecode(encoded, flags);
			encoded.release();
			return decoded;
		} catch (IOException e) {
			// A read failure surfaces as the unchecked Resources.NotFoundException, so callers
			// need no checked handling.
			throw new Resources.NotFoundException("Cannot read resource " + id);
		}
	}

	/**
	 * out = position + rotate((templatePoint - pivot) * scale, angle).
	 */
	public static void projectPoint(double scale, double angle, Point pivot, Point position, Point templatePoint, Point out) {
		Point offset = GeometryUtils.rotate(new Point((templatePoint.x - pivot.x) * scale, (templatePoint.y - pivot.y) * scale), angle);
		out.x = position.x + offset.x;
		out.y = position.y + offset.y;
	}

	/**
	 * The share of the new value in a smoothing step: base for one frame at 30 fps, growing with
	 * the time since the last update, and never above 1.
	 */
	public static double timeScaledAlpha(double base, long nowMs, long lastMs) {
		// For example, base 0.3 with 66 ms since the last update gives 0.6, and 200 ms would give
		// 1.8, which is capped to 1 so the new value is taken whole.
		return Math.min(1.0, base * (nowMs - lastMs) / FRAME_MS);
	}

	public static double lerp(double oldValue, double newValue, double share) {
		// share 0 keeps oldValue, and 1 gives newValue.
		return oldValue + (newValue - oldValue) * share;
	}

	/**
	 * Like lerp, across the 0/360 wrap; the result lies in [0, 360).
	 */
	public static double lerpAngle(double oldAngle, double newAngle, double share) {
		// The old angle is unwrapped relative to the new one before the plain lerp, and
		// normalizeAngle then brings the result back into range.
		return GeometryUtils.normalizeAngle(lerp(GeometryUtils.unwrapAngle(newAngle, oldAngle), newAngle, share));
	}

	/**
	 * Moves newPoint in place to lerp(oldPoint, newPoint, share).
	 */
	public static void smoothTowards(Point oldPoint, Point newPoint, double share) {
		newPoint.x = lerp(oldPoint.x, newPoint.x, share);
		newPoint.y = lerp(oldPoint.y, newPoint.y, share);
	}

	/**
	 * Draws a template scaled and turned about its pivot so that the pivot lands on position,
	 * weighted by its mask and alpha: laid over the frame, or added onto it when add is true.
	 */
	public static void drawTemplate(double scale, Point pivot, Point position, double angle,
			Mat image, Mat mask, Mat frame, double alpha, boolean add) {
		// The 2x3 matrix sends a template pixel p to position + rotate(scale * (p - pivot)), so
		// the pivot lands exactly on position.
		double radians = Math.toRadians(angle);
		double cos = Math.cos(radians) * scale;
		double sin = Math.sin(radians) * scale;
		Mat transform = new Mat(2, 3, CvType.CV_64F);
		transform.put(0, 0, cos, -sin, position.x - cos * pivot.x + sin * pivot.y,
				sin, cos, position.y - sin * pivot.x - cos * pivot.y);
		Mat warped = new Mat();
		Mat weight = new Mat();
		Imgproc.warpAffine(image, warped, transform, frame.size());
		Imgproc.warpAffine(mask, weight, transform, frame.size());
		// Mask 255 with alpha 0.5 gives a weight of 0.5, and mask 0 leaves the frame pixel
		// untouched.
		weight.convertTo(weight, CvType.CV_32F, alpha / 255.0);
		List<Mat> channels = new ArrayList<Mat>();
		for (int i = 0; i < 4; i++) {
			channels.add(weight);
		}
		// The single weight channel is repeated into four so it can multiply the RGBA template
		// channel by channel.
		Core.merge(channels, weight);
		Mat base = new Mat();
		frame.convertTo(base, CvType.CV_32FC4);
		warped.convertTo(warped, CvType.CV_32FC4);
		// Overlay computes base + (warped - base) * w, a blend, while add computes base + warped *
		// w. With base 100, warped 200 and w 0.5 they give 150 and 200.
		if (!add) {
			Core.subtract(warped, base, warped);
		}
		Core.multiply(warped, weight, warped);
		Core.add(base, warped, base);
		// The sums are done in float; converting back to frame.type() saturates anything outside
		// that type's range.
		base.convertTo(frame, frame.type());
		transform.release();
		warped.release();
		weight.release();
		base.release();
	}
}
