/*
 * Runs a live camera screen: each preview buffer becomes an RGBA Mat, FrameProcessor works on it
 * with the current lsdMode, the three overlay buttons are painted on it, and it is shown stretched
 * over an ImageView. onResume opens the camera and starts callbacks. onPreviewFrame keeps its
 * result in shownFrame, and onTouch maps a tap into that frame's pixels so CameraOverlay can test
 * its buttons. A tap's pressed flags are read and cleared by the next frame. The camera goes back
 * in onPause; the processor and the last frame live until onDestroy.
 */
package com.gmail.apps.appforyou.xraycamhand;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

/**
 * The camera screen: each preview frame goes through FrameProcessor, gets the overlay's buttons
 * and is shown full screen. Taps on the screen go to the overlay's buttons.
 */
public class ActivityCamera extends Activity implements Camera.PreviewCallback, View.OnTouchListener {

	private FrameProcessor processor;
	private CameraOverlay overlay;
	private ImageView screen;
	private Camera camera;
	private SurfaceTexture previewTexture;
	private Camera.Size previewSize;
	private Bitmap bitmap;
	// The last frame shown, kept for the shutter button.
	private Mat shownFrame;
	private boolean lsdMode;
	// Which button was tapped since the last frame, drawn pressed on the next one.
	private boolean shutterPressed;
	private boolean galleryPressed;
	private boolean modePressed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Native OpenCV is loaded before FrameProcessor is built and before any Mat is made.
		nu.pattern.OpenCV.loadLocally();
		processor = new FrameProcessor(this);
		overlay = new CameraOverlay(this, null);
		screen = new ImageView(this);
		// FIT_XY stretches the frame over the whole view, which the proportional tap mapping in
		// onTouch relies on.
		screen.setScaleType(ImageView.ScaleType.FIT_XY);
		screen.setOnTouchListener(this);
		setContentView(screen);
	}

	@Override
	protected void onResume() {
		super.onResume();
		overlay.loadButtonImages();
		camera = Camera.open();
		// previewSize is read once per resume, and onPreviewFrame sizes its buffer from it.
		previewSize = camera.getParameters().getPreviewSize();
		try {
			// Frames come back through the preview callback. The texture only gives the preview a
			// target and is never drawn.
			previewTexture = new SurfaceTexture(0);
			camera.setPreviewTexture(previewTexture);
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera previewCamera) {
		// NV21 holds a full-size Y plane followed by interleaved chroma at a quarter of its size,
		// so the buffer is width bytes by height*3/2 rows; 640x480 gives 720 rows.
		Mat yuv = new Mat(previewSize.height * 3 / 2, previewSize.width, CvType.CV_8UC1);
		yuv.put(0, 0, data);
		Mat frame = new Mat();
		Imgproc.cvtColor(yuv, frame, Imgproc.COLOR_YUV2RGBA_NV21);
		yuv.release();

		processor.processFrame(frame, lsdMode);
		overlay.drawShutterButton(frame, shutterPressed);
		overlay.drawGalleryButton(frame, galleryPressed);
		overlay.drawModeButton(frame, modePressed);
		// Clearing the flags right after drawing means a tapped button looks pressed for exactly
		// one frame.
		shutterPressed = false;
		galleryPressed = false;
		modePressed = false;

		// The bitmap is reused until the frame size changes.
		if (bitmap == null || bitmap.getWidth() != frame.cols() || bitmap.getHeight() != frame.rows()) {
			bitmap = Bitmap.createBitmap(frame.cols(), frame.rows(), Bitmap.Config.ARGB_8888);
		}
		org.opencv.android.Utils.matToBitmap(frame, bitmap);
		screen.setImageBitmap(bitmap);
		screen.invalidate();
		// The previous frame is released only once the new one replaces it, so after the first
		// frame shownFrame always holds a live Mat for onTouch.
		if (shownFrame != null) {
			shownFrame.release();
		}
		shownFrame = frame;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && shownFrame != null) {
			// The frame fills the view, so view coordinates scale to frame coordinates.
			Point tap = new Point(event.getX() * shownFrame.cols() / view.getWidth(),
					event.getY() * shownFrame.rows() / view.getHeight());
			// savePhoto releases the Mat it gets, so the shutter gets a copy.
			shutterPressed = overlay.shutterTapped(shownFrame.clone(), tap);
			galleryPressed = overlay.galleryTapped(this, tap);
			modePressed = overlay.modeTapped(tap);
			if (modePressed) {
				lsdMode = !lsdMode;
			}
		}
		// Every event is consumed, so the view keeps receiving the gesture through ACTION_UP.
		return true;
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is removed before stopping, so no frame is delivered for a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (previewTexture != null) {
			previewTexture.release();
			previewTexture = null;
		}
		overlay.releaseImages();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		processor.release();
		if (shownFrame != null) {
			shownFrame.release();
			shownFrame = null;
		}
		super.onDestroy();
	}
}
