/*
 * Stand-in for org.opencv.android.Utils from OpenCV's Android SDK, whose native part runs only on
 * a device. It holds just the two members the app calls and does their work with OpenCV's Java
 * API: resources are decoded with Imgcodecs.imdecode, and RGBA pixels are copied into a Bitmap.
 */
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Decodes raw resources with Imgcodecs.imdecode and packs four-channel byte Mats into Bitmap ARGB
 * pixels.
 */
public class Utils {

	/**
	 * Decodes an image resource with the given Imgcodecs read flags.
	 */
	public static Mat loadResource(Context context, int resourceId, int flags) throws IOException {
		byte[] bytes;
		try (InputStream stream = context.getResources().openRawResource(resourceId)) {
			bytes = stream.readAllBytes();
		}
		MatOfByte encoded = new MatOfByte(bytes);
		Mat decoded = Imgcodecs.imdecode(encoded, flags);
		encoded.release();
		return decoded;
	}

	/**
	 * Copies an RGBA (CV_8UC4) Mat into a Bitmap of the same size.
	 */
	public static void matToBitmap(Mat mat, Bitmap bitmap) {
		// Only CV_8UC4 passes here, whereas OpenCV's matToBitmap also converts CV_8UC1 and CV_8UC3
		// Mats.
		if (mat.type() != CvType.CV_8UC4 || mat.cols() != bitmap.getWidth() || mat.rows() != bitmap.getHeight()) {
			throw new IllegalArgumentException("matToBitmap needs an RGBA Mat of the bitmap's size");
		}
		int width = mat.cols();
		int height = mat.rows();
		byte[] rgba = new byte[width * height * 4];
		Mat continuous = mat.isContinuous() ? mat : mat.clone();
		continuous.get(0, 0, rgba);
		if (continuous != mat) {
			continuous.release();
		}
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = ((rgba[4 * i + 3] & 0xff) << 24) | ((rgba[4 * i] & 0xff) << 16)
					| ((rgba[4 * i + 1] & 0xff) << 8) | (rgba[4 * i + 2] & 0xff);
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}
}
