package com.gmail.apps.appforyou.xraycamhand;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/*
 * Draws the camera buttons and handles taps on them.
 */
public class CameraOverlay {

	private Context context;
	private org.opencv.core.Rect shutterRect;
	private org.opencv.core.Rect galleryRect;
	private org.opencv.core.Rect modeRect;
	private Mat shutterImage;
	private Mat shutterPressImage;
	private Mat galleryImage;
	private Mat galleryPressImage;
	private Mat modeImage;
	private Mat modePressImage;
	public Uri photoUri;
	

	/**
	 * photoUri may be null here; until a photo is saved, a gallery tap then opens the standard
	 * gallery instead of the preview.
	 */
	public CameraOverlay(Context c, Uri i) {
		context = c;
		photoUri = i;
	}
	
	/**
	 * Loads all the button images from the resources
	 */
	public void loadButtonImages() {
		try {
			// An IOException stops loading at that image, and the fields after it keep their
			// previous values, which are null on a first call.
			Mat temp = org.opencv.android.Utils.loadResource(context, R.drawable.button, Imgcodecs.IMREAD_UNCHANGED);
			shutterImage = new Mat(temp.size(), CvType.CV_8UC4);
			Imgproc.cvtColor(temp, shutterImage, Imgproc.COLOR_GRAY2RGBA);
			temp.release();
			temp = org.opencv.android.Utils.loadResource(context, R.drawable.button_press, Imgcodecs.IMREAD_UNCHANGED);
			shutterPressImage = new Mat(temp.size(), CvType.CV_8UC4);
			Imgproc.cvtColor(temp, shutterPressImage, Imgproc.COLOR_GRAY2RGBA);
			temp.release();
			temp = org.opencv.android.Utils.loadResource(context, R.drawable.button_gallery, Imgcodecs.IMREAD_UNCHANGED);
			galleryImage = new Mat(temp.size(), CvType.CV_8UC4);
			Imgproc.cvtColor(temp, galleryImage, Imgproc.COLOR_GRAY2RGBA);
			temp.release();
			temp = org.opencv.android.Utils.loadResource(context, R.drawable.button_gallery_press, Imgcodecs.IMREAD_UNCHANGED);
			galleryPressImage = new Mat(temp.size(), CvType.CV_8UC4);
			Imgproc.cvtColor(temp, galleryPressImage, Imgproc.COLOR_GRAY2RGBA);
			temp.release();
			temp = org.opencv.android.Utils.loadResource(context, R.drawable.button_mode, Imgcodecs.IMREAD_UNCHANGED);
			modeImage = new Mat(temp.size(), CvType.CV_8UC4);
			Imgproc.cvtColor(temp, modeImage, Imgproc.COLOR_GRAY2RGBA);
			temp.release();
			temp = org.opencv.android.Utils.loadResource(context, R.drawable.button_mode_press, Imgcodecs.IMREAD_UNCHANGED);
			modePressImage = new Mat(temp.size(), CvType.CV_8UC4);
			Imgproc.cvtColor(temp, modePressImage, Imgproc.COLOR_GRAY2RGBA);
			temp.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each field is set to null, so a second call does nothing and loadButtonImages must run again
	 * before drawing. The button rectangles are kept, so positions from the first drawn frame stay
	 * in use.
	 */
	public void releaseImages() {
		if (shutterImage != null) {
			shutterImage.release();
		}
		if (shutterPressImage != null) {
			shutterPressImage.release();
		}
		if (galleryImage != null) {
			galleryImage.release();
		}
		if (galleryPressImage != null) {
			galleryPressImage.release();
		}
		if (modeImage != null) {
			modeImage.release();
		}
		if (modePressImage != null) {
			modePressImage.release();
		}
		shutterImage = null;
		shutterPressImage = null;
		galleryImage = null;
		galleryPressImage = null;
		modeImage = null;
		modePressImage = null;
	}
	
	/**
	 * Draws the shutter button on the camera layer.
	 */
	public void drawShutterButton(Mat image, boolean tap) {
		// The rectangle is computed only on the first draw, from that frame's size. Later frames
		// reuse it, and shutterTapped tests taps against it.
		if (shutterRect == null) {
			shutterRect = new org.opencv.core.Rect();
			shutterRect.height = shutterImage.rows();
			shutterRect.width = shutterImage.cols();
			// Half of image.rows() minus half of the button's rows(); for example, 1280 and 200 give
			// 540.
			shutterRect.y = image.rows() / 2 - shutterImage.rows() / 2;
			// For example, image.cols() 720 and button cols() 150 give 569.
			shutterRect.x = image.cols() - 1 - shutterImage.cols();
		}
		Mat roi = image.submat(shutterRect.y, shutterRect.y + shutterRect.height, shutterRect.x, shutterRect.x + shutterRect.width);
		if (tap) {
			shutterPressImage.copyTo(roi);
		} else {
			shutterImage.copyTo(roi);
		}
	}
	
	/**
	 * Draws the gallery button on the camera layer.
	 */
	public void drawGalleryButton(Mat image, boolean tap) {
		if (galleryRect == null) {
			galleryRect = new org.opencv.core.Rect();
			galleryRect.height = galleryImage.rows();
			galleryRect.width = galleryImage.cols();
			galleryRect.y = 0;
			galleryRect.x = image.cols() - 1 - galleryImage.cols();
		}
		Mat roi = image.submat(galleryRect.y, galleryRect.y + galleryRect.height, galleryRect.x, galleryRect.x + galleryRect.width);
		if (tap) {
			galleryPressImage.copyTo(roi);
		} else {
			galleryImage.copyTo(roi);
		}
	}
	
	/**
	 * Draws the mode button on the camera layer.
	 */
	public void drawModeButton(Mat image, boolean tap) {
		if (modeRect == null) {
			modeRect = new org.opencv.core.Rect();
			modeRect.height = modeImage.rows();
			modeRect.width = modeImage.cols();
			// For example, image.rows() 1280 and button rows() 200 give 1079.
			modeRect.y = image.rows() - 1 - modeImage.rows();
			modeRect.x = 0;
		}
		Mat roi = image.submat(modeRect.y, modeRect.y + modeRect.height, modeRect.x, modeRect.x + modeRect.width);
		if (tap) {
			modePressImage.copyTo(roi);
		} else {
			modeImage.copyTo(roi);
		}
	}
	
	/**
	 * Saves an image to the gallery if the shutter button has been
	 * tapped.
	 */
	public boolean shutterTapped(Mat image, org.opencv.core.Point mTap) {
		// Returns false until drawShutterButton has run once, since shutterRect is null before
		// that. savePhoto shows its own failure toasts.
		boolean doit = false;
		if (shutterRect != null) {
			if (shutterRect.contains(mTap)) {
				doit = savePhoto(image);
				if (doit) {
					// Show the text if we managed to save the photo
					Toast.makeText(context, R.string.save_photo,
	                        Toast.LENGTH_SHORT).show();
				}
			}
		}
		return doit;
	}
	
	/**
	 * Returns whether the mode button has been tapped.
	 */
	public boolean modeTapped(org.opencv.core.Point mTap) {
		// False before the first drawModeButton call.
		if (modeRect == null) {
			return false;
		}
		return modeRect.contains(mTap);
	}
	
	/**
	 * Opens the last saved photo, or the gallery, if the gallery button
	 * has been tapped.
	 */
	public boolean galleryTapped(Activity a, org.opencv.core.Point mTap) {
		// Returns true for any tap inside the button, even if opening fails, because exceptions
		// are dropped. The launch is posted 100 ms later on a Handler bound to the calling thread,
		// so that thread needs a Looper.
		boolean doit = false;
		if (galleryRect != null) {
			if (galleryRect.contains(mTap)) {
				doit = true;
				try {
					if (photoUri != null) {
						// Holds the file from the last saved photo, or the constructor argument,
						// passed on as the "path" extra.
						String mPath = photoUri.toString();
						Intent mIntent = new Intent(a, ActivityView.class);
						mIntent.putExtra("path", mPath);
						// Show the last saved photo
						new android.os.Handler().postDelayed(new OpenPreviewTask(this, a, mIntent), 100);
					} else {
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setType("image/*");
						// Open the standard gallery
						new android.os.Handler().postDelayed(new OpenGalleryTask(this, a, intent), 100);
					}
				} catch (Exception exe) {
				}
			}
		}
		return doit;
	}
	
	@SuppressLint("SimpleDateFormat") 
    public boolean savePhoto(Mat image) {
		// A null image, or one with zero or negative width() or height(), is rejected before any storage is
		// touched.
		if ((image == null) || (image.width() <= 0) || (image.height() <= 0)) {
            Toast.makeText(context, R.string.failed_save_image,
                           Toast.LENGTH_SHORT).show();
            return false;
		}
		
		// Make the public picture directory
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory() 
				+ "/" + context.getResources().getString(R.string.app_name) + "/");
		if (!mediaStorageDir.isDirectory()) {
			if (!mediaStorageDir.mkdirs()) {
				Toast.makeText(context, R.string.failed_create_dir,
                        Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		// Get the current time for file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String mImageName = "image_" + timeStamp + ".jpg";
		File image_save = new File(mediaStorageDir, mImageName);
		
		// Convert the mat into a bitmap
		Bitmap bitmap = Bitmap.createBitmap(image.width(), image.height(), Bitmap.Config.ARGB_8888);
		org.opencv.android.Utils.matToBitmap(image, bitmap);
		Matrix matrix = new Matrix();
	    matrix.postRotate(90);
	    // Rotate the bitmap
	    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		
	    if (rotatedBitmap != null) {
	    	image.release();
		    // Save the image
			FileOutputStream out = null;
	
	        try {
	           out = new FileOutputStream(image_save);
	
	           BufferedOutputStream stream = new BufferedOutputStream(out);
	           // 100 is the top of the 0 to 100 JPEG quality scale.
	           rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
	           stream.flush();
	           stream.close();
	           
	           rotatedBitmap.recycle();
	           
	           Uri contentUri = Uri.fromFile(image_save);
	           // Only a saved photo is opened by a gallery tap.
	           photoUri = contentUri;
	           // The media scanner broadcast lets the gallery list the new file.
	           Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	           mediaScanIntent.setData(contentUri);
	           context.sendBroadcast(mediaScanIntent);
	           
	        } catch (IOException e) {
	           e.printStackTrace();
	           rotatedBitmap.recycle();
	           Toast.makeText(context, R.string.failed_save_image,
	                          Toast.LENGTH_SHORT).show();
	           return false;
	        } finally {
	           if (out != null) {
	              try {
	                 out.close();
	              } catch (IOException e) {
	                 e.printStackTrace();
	              }
	           }
	        }
	        
	        rotatedBitmap.recycle();
	}
		
		return true;
	}
}
