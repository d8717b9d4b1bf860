/*
 * Tests the camera screen end to end. Each test gets a fresh ActivityCamera in start and tears it
 * down in stop. Frames go in through AppRun.frame and screens come out through AppRun.screen, so
 * every coordinate is a pixel of the 640x480 shown frame. hand is the sample picture; dark is a
 * flat dark frame with no skin in it.
 */
package com.gmail.apps.appforyou.xraycamhand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs, through the camera screen started as the app starts it, fed by Robolectric's camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

	// Button centres on a 640x480 frame with 96x96 buttons.
	private static final double[] SHUTTER = {591, 240};
	private static final double[] GALLERY = {591, 48};
	private static final double[] MODE = {48, 431};

	private ActivityController<ActivityCamera> controller;
	private ActivityCamera activity;
	private Mat hand;
	private Mat dark;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(ActivityCamera.class).setup();
		activity = controller.get();
		hand = Imgcodecs.imread("src/test/resources/hand.png");
		Imgproc.cvtColor(hand, hand, Imgproc.COLOR_BGR2RGBA);
		// 480 rows by 640 columns in RGBA: dark grey with a slightly higher blue.
		dark = new Mat(480, 640, CvType.CV_8UC4, new Scalar(30, 30, 34, 255));
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	/**
	 * Feeds one frame and returns that frame's RGBA pixel at column x, row y. Mat.get takes the
	 * row first.
	 */
	private double[] shown(Mat picture, int x, int y) {
		AppRun.frame(activity, picture);
		return AppRun.screen(activity).get(y, x);
	}

	// A button's shade above its word.
	private static double shade(Mat screen, double[] button) {
		// Reads the red channel 35 rows above the button centre; for SHUTTER (591, 240) that is
		// row 205, column 591.
		return screen.get((int) button[1] - 35, (int) button[0])[0];
	}

	private File photoDir() {
		// Photos go to a folder named after the app_name string, under external storage.
		return new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name));
	}

	@Test
	public void handGetsItsBonesOnTheXrayView() {
		AppRun.frame(activity, hand);
		AppRun.frame(activity, hand);
		Mat screen = AppRun.screen(activity);
		// Outside the hand and the buttons: red and blue are 0, green is dark.
		double[] outside = screen.get(400, 150);
		assertEquals(0, outside[0], 0);
		assertEquals(0, outside[2], 0);
		assertTrue(outside[1] < 30);
		// The palm's placeholder colour at the middle of the hand, and each other bone's colour.
		assertArrayEquals(new double[] {170, 190, 255, 255}, screen.get(300, 320), 8);
		int[][] bones = {{240, 240, 240}, {255, 180, 110}, {255, 140, 140}, {255, 240, 110}, {240, 130, 255}};
		for (int[] bone : bones) {
			Mat shown = new Mat();
			// Each bone colour is matched within ±6 per channel, with alpha left free, and must
			// cover more than 100 pixels.
			Core.inRange(screen, new Scalar(bone[0] - 6, bone[1] - 6, bone[2] - 6, 0),
					new Scalar(bone[0] + 6, bone[1] + 6, bone[2] + 6, 255), shown);
			assertTrue(Core.countNonZero(shown) > 100);
		}
		// The buttons are light when not pressed.
		assertTrue(shade(screen, SHUTTER) > 200);
		assertTrue(shade(screen, GALLERY) > 200);
		assertTrue(shade(screen, MODE) > 200);
	}

	@Test
	public void palmKeepsItsSizeAfterFingertipsThatMeet() {
		Mat small = DetectorTest.smallHand();
		HandDetector detector = new HandDetector();
		detector.sampleColorAt(80, 60, small);
		List<Point> contour = detector.findHandContour(small, true);
		QuadDetector quad = new QuadDetector();
		assertEquals(1, quad.detect(contour));
		HandTracker tracker = new HandTracker(activity);
		// All tips at one point: both length estimates equal the last length, 0 at first.
		Point[] met = {new Point(80, 60), new Point(80, 60), new Point(80, 60), new Point(80, 60)};
		// The result of this collapsed call is ignored. What matters is that the real tips, given
		// right after it, are still accepted and give a non-zero palm size.
		tracker.process(met, met, contour, quad.candidates);
		assertTrue(tracker.process(quad.corners, quad.cornerTargets, contour, quad.candidates));
		assertTrue(tracker.palm.palmSize > 0);
	}

	@Test
	public void scanLineMovesAcrossAFrameWithoutHand() {
		// The line's strip starts at a third of the width; its red is brightest 10 pixels in.
		assertEquals(640 / 3 + 10, reddestColumn(), 0);
		assertEquals(640 / 3 + 20, reddestColumn(), 0);
	}

	private int reddestColumn() {
		AppRun.frame(activity, dark);
		Mat screen = AppRun.screen(activity);
		int best = -1;
		double red = 0;
		for (int x = 0; x < screen.cols(); x++) {
			// The strict comparison keeps the leftmost column when several share the top red; the
			// result is -1 if row 100 has no red at all.
			if (screen.get(100, x)[0] > red) {
				red = screen.get(100, x)[0];
				best = x;
			}
		}
		return best;
	}

	@Test
	public void modeButtonTogglesColourMode() {
		// In the default mode, a pixel away from the buttons has red 0. After the tap, the frame's
		// own red of 30 shows through, within 2.
		assertEquals(0, shown(dark, 150, 400)[0], 0);
		AppRun.tap(activity, MODE[0], MODE[1]);
		assertEquals(30, shown(dark, 150, 400)[0], 2);
		// The tapped button shows its pressed image on the next frame only.
		assertTrue(shade(AppRun.screen(activity), MODE) < 60);
		assertTrue(shown(dark, (int) MODE[0], (int) MODE[1] - 35)[0] > 200);
		AppRun.tap(activity, MODE[0], MODE[1]);
		assertEquals(0, shown(dark, 150, 400)[0], 0);
	}

	@Test
	public void shutterSavesTheTurnedFrameAndGalleryShowsIt() {
		AppRun.frame(activity, hand);
		AppRun.touch(activity, GALLERY[0], GALLERY[1]);
		// The gallery does not start synchronously on touch; it starts once 100 ms of looper time
		// have passed.
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		// Before any photo is saved, the gallery button asks for a generic image viewer.
		assertEquals(Intent.ACTION_VIEW, gallery.getAction());
		assertEquals("image/*", gallery.getType());

		AppRun.tap(activity, SHUTTER[0], SHUTTER[1]);
		assertEquals(activity.getString(R.string.save_photo), ShadowToast.getTextOfLatestToast());
		File[] photos = photoDir().listFiles();
		assertEquals(1, photos.length);
		// The name follows the same yyyyMMdd_HHmmss pattern that the write-failure test uses to
		// predict it.
		assertTrue(photos[0].getName().matches("image_\\d{8}_\\d{6}\\.jpg"));
		BitmapFactory.Options size = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the size, without decoding pixels.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photos[0].getPath(), size);
		// The 640x480 frame is saved as 480 wide and 640 tall, a quarter turn.
		assertEquals(480, size.outWidth);
		assertEquals(640, size.outHeight);
		// The first broadcast asks the media scanner to index the saved file.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(photos[0]), scan.getData());

		AppRun.frame(activity, hand);
		AppRun.tap(activity, GALLERY[0], GALLERY[1]);
		Intent preview = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityView.class.getName(), preview.getComponent().getClassName());
		// Once a photo exists, the gallery opens ActivityView on it. The file URI is passed as a
		// string in the "path" extra.
		assertEquals(Uri.fromFile(photos[0]).toString(), preview.getStringExtra("path"));

		ActivityView view = Robolectric.buildActivity(ActivityView.class, preview).setup().get();
		Bitmap shown = AppRun.shownBitmap(view);
		assertEquals(480, shown.getWidth());
		assertEquals(640, shown.getHeight());
	}

	@Test
	public void shutterFailsWhenThePhotoFolderCannotBeMade() throws Exception {
		File dir = photoDir();
		dir.getParentFile().mkdirs();
		// A plain file at the folder's path makes the folder impossible to create.
		assertTrue(dir.createNewFile());
		AppRun.frame(activity, hand);
		AppRun.tap(activity, SHUTTER[0], SHUTTER[1]);
		assertEquals(activity.getString(R.string.failed_create_dir), ShadowToast.getTextOfLatestToast());
		// The blocking file is left in place, and no scan is broadcast.
		assertTrue(dir.isFile());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
		// No frame at all is refused before storage is touched.
		assertFalse(new CameraOverlay(activity, null).savePhoto(null));
		assertEquals(activity.getString(R.string.failed_save_image), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shutterFailsWhenThePhotoCannotBeWritten() {
		// Folders stand under the photo's name for the next half minute of the wall clock, which
		// names it: the JPEG cannot be written.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
		// Thirty seconds of names cover the shutter's timestamp even if the clock ticks while the
		// test runs; the first mkdirs also creates the photo folder.
		for (int second = 0; second < 30; second++) {
			Date time = new Date(System.currentTimeMillis() + second * 1000L);
			assertTrue(new File(photoDir(), "image_" + format.format(time) + ".jpg").mkdirs());
		}
		AppRun.frame(activity, hand);
		AppRun.tap(activity, SHUTTER[0], SHUTTER[1]);
		assertEquals(activity.getString(R.string.failed_save_image), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
	}
}
