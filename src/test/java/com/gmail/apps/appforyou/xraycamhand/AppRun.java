/*
 * Drives ActivityCamera under Robolectric with a list of steps read from the app.steps system
 * property, and prints what each step caused. The steps share one activity, so each one sees the
 * state left by the steps before it. frame turns an RGBA Mat into an NV21 buffer at the camera's
 * preview size and pushes it through the shadow camera's preview callback. touch and tap map a
 * pixel of the shown bitmap to view coordinates. screen and shownBitmap read the first child
 * ImageView of the content view, and CameraScreenTest reuses these static helpers.
 */
package com.gmail.apps.appforyou.xraycamhand;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command: runs ActivityCamera under Robolectric, the app's host here, with Robolectric's
 * camera as the device. The steps come from the app.steps property, split at spaces:
 * frame:FILE lets a second pass, then hands the picture to the camera as one NV21 preview frame and
 * writes the screen to target/app-run/screen-N.png; tap:X,Y touches the screen at that pixel of
 * the screen image, lets 200 ms pass and prints the toasts, photos and started activities (an
 * ActivityView started is run too, its screen written to target/app-run/view-N.png).
 * Its static methods are the host's part for the tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

	private static final File OUT = new File("target/app-run");

	@Test
	public void run() {
		ActivityController<ActivityCamera> controller = Robolectric.buildActivity(ActivityCamera.class).setup();
		ActivityCamera activity = controller.get();
		OUT.mkdirs();
		Application app = RuntimeEnvironment.getApplication();
		int step = 0;
		// An empty property splits to a single empty string, which the check below skips. step
		// counts every non-empty argument, including a frame whose picture cannot be read, so
		// output file numbers follow the argument order.
		for (String arg : System.getProperty("app.steps", "").trim().split("\\s+")) {
			if (arg.isEmpty()) {
				continue;
			}
			step++;
			if (arg.startsWith("frame:")) {
				// substring(6) drops the "frame:" prefix; imread signals an unreadable file with
				// an empty Mat rather than an exception.
				Mat picture = Imgcodecs.imread(arg.substring(6));
				if (picture.empty()) {
					System.out.println(step + " " + arg + ": cannot read the picture");
					continue;
				}
				// imread gives BGR, while frame and write expect RGBA.
				Imgproc.cvtColor(picture, picture, Imgproc.COLOR_BGR2RGBA);
				frame(activity, picture);
				File file = new File(OUT, "screen-" + step + ".png");
				write(screen(activity), file);
				System.out.println(step + " " + arg + ": screen " + file);
			} else if (arg.startsWith("tap:")) {
				String[] xy = arg.substring(4).split(",");
				// Both counts are taken before the tap, so only the toasts and broadcasts this tap
				// caused are reported.
				int toasts = shadowOf(app).getShownToasts().size();
				int broadcasts = shadowOf(app).getBroadcastIntents().size();
				tap(activity, Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
				StringBuilder line = new StringBuilder(step + " " + arg + ":");
				if (shadowOf(app).getShownToasts().size() > toasts) {
					line.append(" toast \"").append(ShadowToast.getTextOfLatestToast()).append('"');
				}
				List<Intent> sent = shadowOf(app).getBroadcastIntents();
				for (int i = broadcasts; i < sent.size(); i++) {
					// Every broadcast sent since the tap is reported as a photo, by the path of
					// its data URI.
					line.append(" photo ").append(sent.get(i).getData().getPath());
				}
				Intent started;
				// getNextStartedActivity removes each intent it returns, so the loop reports every
				// start in order and leaves none for later steps.
				while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
					line.append(" started ").append(started);
					if (started.getComponent() != null
							&& started.getComponent().getClassName().equals(ActivityView.class.getName())) {
						// Building the activity from the started intent hands ActivityView the
						// same extras the camera screen put on it.
						ActivityView view = Robolectric.buildActivity(ActivityView.class, started).setup().get();
						File file = new File(OUT, "view-" + step + ".png");
						Bitmap bitmap = shownBitmap(view);
						// shownBitmap is null when the view has no drawable; then no file is
						// written and "empty" is printed.
						if (bitmap != null) {
							write(toMat(bitmap), file);
						}
						line.append(", preview ").append(bitmap == null ? "empty" : bitmap.getWidth() + "x"
								+ bitmap.getHeight() + " in " + file);
					}
				}
				System.out.println(line);
			} else {
				System.out.println(step + " " + arg + ": unknown step");
			}
		}
		controller.pause().stop().destroy();
	}

	/**
	 * Lets a second pass, then hands an RGBA picture to the camera as one NV21 preview frame of the
	 * camera's preview size.
	 */
	static void frame(ActivityCamera activity, Mat rgba) {
		// Lets main-looper work that falls due within the next second run before the frame
		// arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The camera is read from the activity's private field "camera" by reflection.
		Camera camera = ReflectionHelpers.getField(activity, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		Mat picture = new Mat();
		// The picture is stretched to the preview size without keeping its aspect ratio.
		Imgproc.resize(rgba, picture, new Size(size.width, size.height));
		Mat i420 = new Mat();
		Imgproc.cvtColor(picture, i420, Imgproc.COLOR_RGBA2YUV_I420);
		int pixels = size.width * size.height;
		// I420 holds a w·h Y plane, then a U plane and a V plane of w·h/4 each. For 640x480 that
		// is 460800 bytes, with U starting at 307200 and V at 384000.
		byte[] planar = new byte[pixels * 3 / 2];
		i420.get(0, 0, planar);
		// The clone keeps the Y plane as it is; the loop below overwrites only the chroma half.
		byte[] nv21 = planar.clone();
		// NV21 keeps the Y plane and interleaves V and U after it.
		for (int i = 0; i < pixels / 4; i++) {
			// V goes to the even slots and U to the odd ones. For 640x480 with i=0, nv21[307200]
			// takes planar[384000] (V) and nv21[307201] takes planar[307200] (U).
			nv21[pixels + 2 * i] = planar[pixels + pixels / 4 + i];
			nv21[pixels + 2 * i + 1] = planar[pixels + i];
		}
		// The buffer goes to whatever preview callback the activity registered on this camera.
		shadowOf(camera).invokePreviewCallback(nv21);
	}

	/**
	 * Touches the screen view at a pixel of the shown frame, then lets 200 ms pass.
	 */
	static void tap(ActivityCamera activity, double x, double y) {
		touch(activity, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/**
	 * Touches the screen view (down, then up) at a pixel of the shown frame.
	 */
	static void touch(ActivityCamera activity, double x, double y) {
		View view = screenView(activity);
		Bitmap shown = shownBitmap(activity);
		// Scales from bitmap pixels to view pixels. With a 640-wide bitmap shown in a 1280-wide
		// view, x=591 becomes 1182.
		float viewX = (float) (x * view.getWidth() / shown.getWidth());
		float viewY = (float) (y * view.getHeight() / shown.getHeight());
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, viewX, viewY, 0));
		// Both events share the same down time; the up event comes 50 ms later at the same spot,
		// which makes a single tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, viewX, viewY, 0));
	}

	/**
	 * The screen as an RGBA Mat.
	 */
	static Mat screen(android.app.Activity activity) {
		return toMat(shownBitmap(activity));
	}

	private static Mat toMat(Bitmap bitmap) {
		int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		byte[] rgba = new byte[argb.length * 4];
		for (int i = 0; i < argb.length; i++) {
			// An ARGB int holds alpha in its top byte, then red, green and blue. The byte cast
			// keeps the low 8 bits, so 0xFF102030 becomes 0x10, 0x20, 0x30, 0xFF.
			rgba[4 * i] = (byte) (argb[i] >> 16);
			rgba[4 * i + 1] = (byte) (argb[i] >> 8);
			rgba[4 * i + 2] = (byte) argb[i];
			rgba[4 * i + 3] = (byte) (argb[i] >> 24);
		}
		Mat mat = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC4);
		mat.put(0, 0, rgba);
		return mat;
	}

	static Bitmap shownBitmap(android.app.Activity activity) {
		// The cast expects the screen's drawable to be a BitmapDrawable.
		BitmapDrawable drawable = (BitmapDrawable) screenView(activity).getDrawable();
		return drawable == null ? null : drawable.getBitmap();
	}

	private static ImageView screenView(android.app.Activity activity) {
		// The first child of android.R.id.content is the root view the activity set, which is
		// taken to be an ImageView.
		return (ImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void write(Mat rgba, File file) {
		Mat bgr = new Mat();
		// imwrite expects BGR channel order.
		Imgproc.cvtColor(rgba, bgr, Imgproc.COLOR_RGBA2BGR);
		Imgcodecs.imwrite(file.getPath(), bgr);
	}
}
