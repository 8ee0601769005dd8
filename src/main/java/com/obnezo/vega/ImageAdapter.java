/*
 * Supplies square thumbnails of the photos recorded for one equipment reference. The constructor
 * fetches the photo list, sizes the cells from the screen and decodes every thumbnail up front.
 * getView then reads that list by position, so it has to stay index-aligned with the photos.
 */
package com.obnezo.vega;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obnezo.vega.classes.NVSPhoto;
import com.obnezo.vega.classes.NVSPhotoArray;
import com.tools.FileTools;

import java.io.File;
import java.util.ArrayList;

class ImageAdapter extends BaseAdapter {

	private static final String TAG = "ImageAdapter";

	private NVSPhotoArray photos = null;

	private Context mAppContext;

	private Context mContext;

	private int thumbWidth = 0;

	/**
	 * One bitmap per photo, in photo order; a null entry shows as an empty cell.
	 */
	private ArrayList<Bitmap> thumbnails;

	int mGalleryItemBackground;

	public ImageAdapter(String p_equipmentRef, Context appContext,
			Context callerContext) {

		thumbnails = new ArrayList<Bitmap>();

		mContext = callerContext;
		mAppContext = appContext;

		photos = VegaDataContainer.photosArray.getPhotos(p_equipmentRef, true);

		int orientation;


		Display objDisplay = ((WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		orientation = objDisplay.getOrientation();

		// Rotation 0 takes the display width, any other rotation the height.
		if (orientation == Surface.ROTATION_0) {
			thumbWidth = objDisplay.getWidth();
		} else {
			thumbWidth = objDisplay.getHeight();
		}

		// Half the side minus 10 percent of it: a 720 px side gives 720 / 2 - 72 = 288 px per
		// cell.
		thumbWidth = thumbWidth / 2 - (thumbWidth * 10 / 100);

		mGalleryItemBackground = R.drawable.item_background_std;

		Log.i(TAG, "ImageAdapter" + " count = " + getCount());
		
		createThumbails();
	}

	public int getCount() {
		return photos != null ? photos.size() : 0;
	}

	public Object getItem(int position) {
		return photos.get(position);
	}

	public long getItemId(int position) {
		// The photo ref must parse as a long, otherwise this throws NumberFormatException.
		return Long.parseLong(photos.get(position).ref);
	}

	private void createThumbails() {

		File imgFile = null;
		for (int i = 0; i < photos.size(); i++) {
			NVSPhoto photo = photos.get(i);
			// The prefix is stripped and then added again, so a stored name with or without it
			// points to the same file under vega/pic/ on the SD card.
			if (!(imgFile = new File(FileTools.getSDCardPath()
					+ "vega/pic/" + photo.filename.replace("vega/pic/", "")))
					.exists()) {
				// Fall back to a bundled raw resource named after the file, or to the placeholder image
				int resouceID = 0;
				// Raw resource names carry no folder and no extension, so everything up to the last
				// slash and from the last dot is cut off.
				if ((resouceID = mAppContext.getResources().getIdentifier(	photo.filename.substring(photo.filename.lastIndexOf('/') + 1, photo.filename.lastIndexOf('.')),
																			"raw", "com.obnezo.vega")) != 0) {
					// Each fallback is written to the same temp.jpg, overwritten for every photo,
					// and decoded from there.
					FileTools.SaveResourceToFile(mAppContext, resouceID,	FileTools.getSDCardPath(), "temp.jpg");
					try {
						thumbnails.add(FileTools.decodeFile(new File(FileTools.getSDCardPath() + "temp.jpg"), thumbWidth));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					FileTools.SaveResourceToFile(mAppContext, R.drawable.no, FileTools.getSDCardPath(), "temp.jpg");
					try {
						thumbnails.add(FileTools.decodeFile(new File(
								FileTools.getSDCardPath() + "temp.jpg"),
								thumbWidth));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} else {
				try {
					thumbnails.add(FileTools.decodeFile(imgFile, thumbWidth));
				} catch (Exception e) {
					Log.i(TAG, "Exception " + e.getStackTrace());
					// an empty cell keeps the thumbnails in step with the photos
					thumbnails.add(null);
				}
			}
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ImageView v;
		// A recycled view is reused as is; every property is set again below, so nothing from its
		// earlier position shows through.
		if (convertView == null) {
			v = new ImageView(mContext);
		} else {
			v = (ImageView) convertView;
		}
		
		v.setImageBitmap(thumbnails.get(position));
		v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// Square cells of thumbWidth; CENTER_INSIDE shrinks a larger bitmap to fit and leaves a
		// smaller one as it is.
		v.setLayoutParams(new AbsListView.LayoutParams(thumbWidth, thumbWidth));
		v.setBackgroundResource(mGalleryItemBackground);
		v.setPadding(16, 16, 16, 16);

		return v;
	}

	public int getItemWidth() {

		return thumbWidth;
	}
}
