package com.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the documents kept on external storage: the storage root, copies of raw
 * resources and files, and the loading of photos (subsampled, turned upright from their EXIF tag).
 */
public class FileTools {

	/**
	 * The external storage root with a trailing "/", so callers can append "vega/..." directly.
	 */
	public static String getSDCardPath() {
		String path = Environment.getExternalStorageDirectory().toString();
		if (!path.endsWith("/"))
			path += "/";
		return path;
	}

	/**
	 * Copies the raw resource resId to dir + fileName, creating the missing folders. fileName may
	 * hold sub-folders. Returns false when the resource cannot be read or the file written.
	 */
	public static boolean SaveResourceToFile(Context context, int resId, String dir, String fileName) {
		File file = new File(dir, fileName);
		File parent = file.getParentFile();
		if (parent != null)
			parent.mkdirs();
		try (InputStream in = context.getResources().openRawResource(resId);
				OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) > 0)
				out.write(buffer, 0, length);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Decodes the image subsampled by a power of two, so that its smaller side stays at least
	 * size pixels. Returns null when the file cannot be decoded.
	 */
	public static Bitmap decodeFile(File f, int size) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), bounds);

		int scale = 1;
		while (bounds.outWidth / (scale * 2) >= size && bounds.outHeight / (scale * 2) >= size)
			scale *= 2;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(f.getPath(), options);
	}

	/**
	 * The EXIF orientation of the image (ExifInterface.ORIENTATION_*); ORIENTATION_NORMAL when the
	 * file cannot be read.
	 */
	public static int getOrientationFile(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			e.printStackTrace();
			return ExifInterface.ORIENTATION_NORMAL;
		}
	}

	/**
	 * Rotates the bitmap so that an image taken with the given EXIF orientation shows upright. The
	 * bitmap is returned as it is for other orientations or when it is null; otherwise the old
	 * one is recycled.
	 */
	public static Bitmap restoreOrientationImage(Bitmap bitmap, int orientation) {
		int degrees;
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			default:
				return bitmap;
		}
		if (bitmap == null)
			return null;

		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap)
			bitmap.recycle();
		return rotated;
	}

	/**
	 * Copies src over dst (replaced if it exists).
	 */
	public static void CopyFile(String src, String dst) throws IOException {
		try (InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(dst)) {
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) > 0)
				out.write(buffer, 0, length);
		}
	}
}
