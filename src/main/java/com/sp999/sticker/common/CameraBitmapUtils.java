/*
 * Decodes a picture from a Uri at a reduced size and, when asked, turns it upright by its EXIF
 * orientation tag. The Uri is read up to three times, each through a fresh stream: once for the
 * bounds, once for the pixels and once for the EXIF tag.
 */
package com.sp999.sticker.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

public class CameraBitmapUtils {

	/**
	 * Reads the picture at uri, sampled down by a power of two until it is less than twice the
	 * screen's larger side, and when needRotate turned upright by its EXIF orientation.
	 */
	public static Bitmap downSampleBitmap(Uri uri, Activity act, Boolean needRotate) throws IOException {
		ContentResolver resolver = act.getContentResolver();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without making pixels.
		opts.inJustDecodeBounds = true;
		opts.inSampleSize = 1;
		decode(resolver, uri, opts);
		DisplayMetrics dm = act.getResources().getDisplayMetrics();
		int screen = Math.max(dm.widthPixels, dm.heightPixels);
		// Integer division; for a 3000x1000 picture and a 470-pixel screen side, 1500 and 750 are
		// both at least 470, so inSampleSize rises to 4, and 375 ends the loop.
		while (Math.max(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= screen) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = decode(resolver, uri, opts);
		if (bitmap == null) {
			// A stream that does not decode gives null, which is turned into an IOException so
			// callers see a single failure type.
			throw new IOException("not a picture: " + uri);
		}
		if (!needRotate) {
			return bitmap;
		}
		int orientation;
		try (InputStream in = resolver.openInputStream(uri)) {
			orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		}
		Matrix matrix = new Matrix();
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
			matrix.postRotate(90);
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
			matrix.postRotate(180);
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			matrix.postRotate(270);
		} else {
			// Normal, missing and mirrored orientations return the bitmap as decoded.
			return bitmap;
		}
		// Filtering smooths the turned pixels; width and height swap for 90 and 270.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	private static Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options opts) throws IOException {
		try (InputStream in = resolver.openInputStream(uri)) {
			return BitmapFactory.decodeStream(in, null, opts);
		}
	}
}
