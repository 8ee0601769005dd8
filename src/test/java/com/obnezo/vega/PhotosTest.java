/*
 * Drives a patient's photo and document screens under Robolectric: the images row of the patient
 * detail opens either the type chooser or the photo grid, the chooser starts the editor, and the
 * editor starts the camera. shoot plays the camera: it writes a real JPEG with an EXIF orientation
 * to the file that the Media provider registered for the capture URI, then returns the result.
 * open and back move each pair of screens through their lifecycle by hand. openPhotos keeps the
 * patient detail in a field, so a later call with row -1 reopens from it. Each test then reads the
 * data file, the task file and the picture directory.
 */
package com.obnezo.vega;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Job 24: photos and documents of a patient, from the patient detail (add by type through the camera, view, delete). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-w400dp-h1000dp")
public class PhotosTest
{
	/**
	 * Base name of the picture for prescription O001 of patient B001; a second page of it takes
	 * the suffix _1.
	 */
	private static final String ORDO = "Ordo_du_07-03-2014-B001";
	/** An ended prescription, read after O001. */
	private static final String EARLIER_ORDO = "<FIC ssv=\"ORDO\"><ORDO><NUMORDO>O002</NUMORDO><DATEPRESCR>20140301</DATEPRESCR>"
			+ "<DTEFINTRAI>20140309</DTEFINTRAI><NUMPRESCRI>M001</NUMPRESCRI><REFBENEF>B001</REFBENEF><TOTALRDV>5</TOTALRDV></ORDO></FIC>";
	/** A photo of O001 received from Vega (its picture is written by openPhotos). */
	private static final String SYNCED_PHOTO = "<FIC ssv=\"PHOTO\"><PHOTO><REF>11111111111</REF><REFBENEF>B001</REFBENEF><DATE>20140308</DATE>"
			+ "<NUMORDO>O001</NUMORDO><LIBELLE>Ordo du 07-03-2014</LIBELLE><FILENAME>vega/pic/" + ORDO + ".jpg</FILENAME><DETAIL>ORD</DETAIL></PHOTO></FIC>";
	/**
	 * Patient detail from the last openPhotos call with row >= 0; calls with row -1 reuse it, so
	 * they need such an earlier call.
	 */
	private ActivityController<Affichage_DetailContactActivity> detail;

	@Before
	public void setUp()
	{
		VegaTestSupport.freshProcess();
		// the saves run at once on the calling thread
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The camera is granted by default; only the last test denies it, to see the permission
		// request.
		shadowOf(VegaTestSupport.app()).grantPermissions(Manifest.permission.CAMERA);
		// The provider's list is static, so it is cleared before the provider is registered again
		// under the media store authority for each test.
		Media.scanned.clear();
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	@Test
	public void anOrdonnancePhotoIsTakenListedAndCompleted() throws Exception
	{
		// With no photos yet, the images row opens the type chooser directly.
		ActivityController<DocumentsTypesActivity> types = openPhotos(1, "", DocumentsTypesActivity.class);
		click(types, R.id.buttonOrdo);
		ActivityController<Edition_PhotoActivity> ed = open(types, Edition_PhotoActivity.class);
		// a large picture taken sideways is shrunk and turned upright
		File pic = shoot(ed, ORDO + ".jpg", 1200, 800, ExifInterface.ORIENTATION_ROTATE_90);
		// The editor shows the saved picture as a bitmap.
		assertNotNull(((BitmapDrawable) ((ImageView) ed.get().findViewById(R.id.imageView1)).getDrawable()).getBitmap());
		// 1200x800 turned upright is 800x1200, and halved it is 400x600; the noisy content keeps
		// the check under 768000 bytes meaningful.
		assertEquals("400x600", size(pic));
		assertTrue(pic.length() < 768000);
		click(ed, R.id.btnOk);
		// After the save the editor finishes, and so does the chooser, so each hands back in turn,
		// down to the detail.
		back(ed, types);
		back(types, detail);
		// The record ties the picture to O001 with the ORD detail and a title taken from the
		// prescription date.
		String photo = "<NUMORDO>O001</NUMORDO><LIBELLE>Ordo du 07-03-2014</LIBELLE><FILENAME>vega/pic/" + ORDO + ".jpg</FILENAME><DETAIL>ORD</DETAIL>";
		assertTrue(VegaTestSupport.dataFile().contains(photo));
		assertTrue(VegaTestSupport.taskFile().contains("<P COL='FILENAME'>vega/pic/" + ORDO + ".jpg</P>"));

		// Row -1 reopens from the kept detail; with one photo, the images row now opens the grid.
		ActivityController<PhotosListActivity> list = openPhotos(-1, null, PhotosListActivity.class);
		GridView grid = (GridView) list.get().findViewById(R.id.gridView1);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(View.GONE, list.get().findViewById(R.id.noDocLayout).getVisibility());

		// a second page of the same prescription completes it under the next free name
		click(list, R.id.imgBarR);
		types = open(list, DocumentsTypesActivity.class);
		click(types, R.id.buttonOrdo);
		// Refusing to replace leads to the offer to complete, which is accepted.
		press("Une photo de l'ordonnance existe déjà pour ce traitement. Désirez-vous la remplacer ?", DialogInterface.BUTTON_NEGATIVE);
		press("Voulez-vous ajouter une photo afin de compléter l'ordonnance ?", DialogInterface.BUTTON_POSITIVE);
		ed = open(types, Edition_PhotoActivity.class);
		// a small one is kept as taken
		File page2 = shoot(ed, ORDO + "_1.jpg", 300, 200, ExifInterface.ORIENTATION_ROTATE_90);
		assertEquals("300x200", size(page2));
		click(ed, R.id.btnOk);
		back(ed, types);
		back(types, list);
		// The grid shows both pages, and the first page's record is unchanged.
		assertEquals(2, grid.getAdapter().getCount());
		assertTrue(VegaTestSupport.dataFile().contains(photo));
		assertTrue(VegaTestSupport.dataFile().contains("<FILENAME>vega/pic/" + ORDO + "_1.jpg</FILENAME>"));
		assertTrue(VegaTestSupport.taskFile().contains("<P COL='FILENAME'>vega/pic/" + ORDO + "_1.jpg</P>"));
	}

	@Test
	public void replacingAnOrdonnancePhotoKeepsItsNameAmongSortedPrescriptions() throws Exception
	{
		// Two prescriptions for B001 and a synced photo of O001.
		ActivityController<PhotosListActivity> list = openPhotos(1, EARLIER_ORDO + SYNCED_PHOTO, PhotosListActivity.class);
		click(list, R.id.imgBarR);
		ActivityController<DocumentsTypesActivity> types = open(list, DocumentsTypesActivity.class);
		click(types, R.id.buttonOrdo);
		// two prescriptions: sorted by end of treatment, the first one checked
		RadioGroup dates = (RadioGroup) types.get().findViewById(R.id.radioGroupOrdo);
		assertEquals("01/03/2014", ((RadioButton) dates.getChildAt(0)).getText().toString());
		assertEquals("07/03/2014", ((RadioButton) dates.getChildAt(1)).getText().toString());
		// The second button is O001, which already owns the photo, hence the replace question.
		dates.getChildAt(1).performClick();
		click(types, R.id.btnOk);
		press("Une photo de l'ordonnance existe déjà pour ce traitement. Désirez-vous la remplacer ?", DialogInterface.BUTTON_POSITIVE);
		File pic = new File(Environment.getExternalStorageDirectory(), "vega/pic/" + ORDO + ".jpg");
		// Accepting deletes the old picture before the camera even returns.
		assertFalse(pic.exists());
		ActivityController<Edition_PhotoActivity> ed = open(types, Edition_PhotoActivity.class);
		shoot(ed, ORDO + ".jpg", 300, 200, ExifInterface.ORIENTATION_NORMAL);
		click(ed, R.id.btnOk);
		back(ed, types);
		back(types, list);

		// The replacement reuses the same file name: one grid item, one file in the directory and
		// one FILENAME record.
		assertEquals(1, ((GridView) list.get().findViewById(R.id.gridView1)).getAdapter().getCount());
		assertEquals("300x200", size(pic));
		assertEquals(1, pic.getParentFile().list().length);
		assertEquals(1, VegaTestSupport.dataFile().split("<FILENAME>vega/pic/" + ORDO + ".jpg</FILENAME>").length - 1);
	}

	@Test
	public void aSynchronisedPhotoIsViewedThenDeletedFromThePhoneAndVega() throws Exception
	{
		ActivityController<PhotosListActivity> list = openPhotos(1, SYNCED_PHOTO, PhotosListActivity.class);
		GridView grid = (GridView) list.get().findViewById(R.id.gridView1);
		// Tapping the grid opens the editor on the stored photo.
		VegaTestSupport.tap(grid, 0);
		ActivityController<Edition_PhotoActivity> ed = open(list, Edition_PhotoActivity.class);
		assertEquals("Ordo du 07-03-2014", ((EditText) ed.get().findViewById(R.id.edtTitreNote)).getText().toString());
		assertEquals(View.GONE, ed.get().findViewById(R.id.btnPhoto).getVisibility());
		// open already consumed the editor's own intent, so null means a stored photo starts no
		// camera.
		assertNull(shadowOf(ed.get()).getNextStartedActivity());
		// Tapping the picture hands it to a viewer as a file URI.
		click(ed, R.id.imageView1);
		Intent view = shadowOf(ed.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		File pic = new File(Environment.getExternalStorageDirectory(), "vega/pic/" + ORDO + ".jpg");
		assertEquals(Uri.fromFile(pic), view.getData());

		click(ed, R.id.btnDel);
		// btnTelAndVega deletes the file, marks the record removed and queues a task with NAT 3
		// for its REF.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnTelAndVega).performClick();
		back(ed, list);
		assertFalse(pic.exists());
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals(View.VISIBLE, list.get().findViewById(R.id.noDocLayout).getVisibility());
		assertTrue(VegaTestSupport.dataFile().contains("<REMOVED>1</REMOVED><REF>11111111111</REF>"));
		assertTrue(VegaTestSupport.taskFile().contains("<NAT>3</NAT>") && VegaTestSupport.taskFile().contains("'REF'>11111111111<"));
	}

	@Test
	public void aPhotoWhoseSaveFailsIsToldToTheUser() throws Exception
	{
		ActivityController<PhotosListActivity> list = openPhotos(1, SYNCED_PHOTO, PhotosListActivity.class);
		VegaTestSupport.tap((GridView) list.get().findViewById(R.id.gridView1), 0);
		ActivityController<Edition_PhotoActivity> ed = open(list, Edition_PhotoActivity.class);
		// The next save of the data file fails; the toast is out once the editor is back.
		VegaTestSupport.blockDataFile(true);
		click(ed, R.id.btnOk);
		back(ed, list);
		assertEquals(VegaTestSupport.SAVE_FAILED, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTitleEditedBeforeLeavingTheAppBrieflyIsSavedAndSent() throws Exception
	{
		ActivityController<PhotosListActivity> list = openPhotos(1, SYNCED_PHOTO, PhotosListActivity.class);
		VegaTestSupport.tap((GridView) list.get().findViewById(R.id.gridView1), 0);
		ActivityController<Edition_PhotoActivity> ed = open(list, Edition_PhotoActivity.class);
		((EditText) ed.get().findViewById(R.id.edtTitreNote)).setText("Ordonnance de mars");
		ed.pause().stop().restart().start().resume(); // the user leaves the app briefly
		click(ed, R.id.btnOk);
		back(ed, list);
		// The title typed before the stop and restart is the one saved and sent in the task.
		assertTrue(VegaTestSupport.dataFile().contains("<LIBELLE>Ordonnance de mars</LIBELLE>"));
		assertTrue(VegaTestSupport.taskFile().contains("<P COL='LIBELLE'>Ordonnance de mars</P>"));
	}

	@Test
	public void anOtherDocumentNeedsItsPrescriptionAgainAfterACancelledCameraAndATitle() throws Exception
	{
		ActivityController<DocumentsTypesActivity> types = openPhotos(1, "", DocumentsTypesActivity.class);
		click(types, R.id.buttonAutreDoc);
		click(types, R.id.btnOk);
		ActivityController<Edition_PhotoActivity> ed = open(types, Edition_PhotoActivity.class);
		// A patient document is named from Photo_du_ rather than from the prescription name.
		String name = ed.get().getIntent().getStringExtra("filePicturename");
		assertTrue(name, name.startsWith("Photo_du_"));
		// With w = 0 the camera is cancelled and the editor finishes without saving a photo.
		shoot(ed, name, 0, 0, 0);
		back(ed, types);
		assertEquals(0, VegaDataContainer.photosArray.size());
		// OK again: the prescription was dropped with the cancelled picture
		click(types, R.id.btnOk);
		// With no type selected, the chooser shows this dialog and starts nothing.
		press("Vous devez sélectionner un type de document", DialogInterface.BUTTON_POSITIVE);
		assertNull(shadowOf(types.get()).getNextStartedActivity());

		click(types, R.id.buttonAutreDoc);
		click(types, R.id.btnOk);
		ed = open(types, Edition_PhotoActivity.class);
		shoot(ed, ed.get().getIntent().getStringExtra("filePicturename"), 300, 200, ExifInterface.ORIENTATION_NORMAL);
		// the user goes into the title and leaves it empty: OK twice, then a title
		EditText title = (EditText) ed.get().findViewById(R.id.edtTitreNote);
		// Clearing focus and then taking it again enters the title, which empties the hint.
		title.clearFocus();
		title.requestFocus();
		assertEquals("", title.getHint().toString());
		// The first empty OK shows the required-title toast; the second still refuses to finish.
		click(ed, R.id.btnOk);
		assertEquals("Le titre est obligatoire", ShadowToast.getTextOfLatestToast());
		click(ed, R.id.btnOk);
		assertFalse(ed.get().isFinishing());
		title.setText("Plaie du talon");
		click(ed, R.id.btnOk);
		back(ed, types);
		back(types, detail);

		ActivityController<PhotosListActivity> list = openPhotos(-1, null, PhotosListActivity.class);
		assertEquals(1, ((GridView) list.get().findViewById(R.id.gridView1)).getAdapter().getCount());
		// The other document stays tied to prescription O001, with the AUT detail.
		assertTrue(VegaTestSupport.dataFile().contains("<NUMORDO>O001</NUMORDO><LIBELLE>Plaie du talon</LIBELLE>"));
		assertTrue(VegaTestSupport.dataFile().contains("<DETAIL>AUT</DETAIL>"));
	}

	@Test
	public void aPatientWithoutPrescriptionGetsOnlyDocumentsOfThePatient() throws Exception
	{
		// Row 0 is a patient with no prescription in progress.
		ActivityController<DocumentsTypesActivity> types = openPhotos(0, "", DocumentsTypesActivity.class);
		String none = "Action impossible, ce patient n'a aucune ordonnance en cours.";
		// Both the prescription type and the default other-document choice need a prescription,
		// and each is answered by the same toast.
		click(types, R.id.buttonOrdo);
		assertEquals(none, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		click(types, R.id.buttonAutreDoc);
		click(types, R.id.btnOk);
		assertEquals(none, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(types.get()).getNextStartedActivity());

		// a document of the patient: no prescription, the camera asked for
		((RadioGroup) types.get().findViewById(R.id.radioAutreDoc)).getChildAt(1).performClick();
		// Child 1 of radioAutreDoc takes a document that needs no prescription; the camera is
		// denied before the editor opens, so the editor must ask for it.
		click(types, R.id.btnOk);
		shadowOf(VegaTestSupport.app()).denyPermissions(Manifest.permission.CAMERA);
		ActivityController<Edition_PhotoActivity> ed = open(types, Edition_PhotoActivity.class);
		assertEquals("", ed.get().getIntent().getStringExtra("refOrdonance"));
		ShadowActivity.PermissionsRequest asked = shadowOf(ed.get()).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
		// Robolectric records the permission request as a started activity with this action,
		// before any camera intent.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(ed.get()).getNextStartedActivity().getAction());
		// The grant is delivered by hand, after which the editor starts the camera.
		ed.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(ed.get()).getNextStartedActivity().getAction());
	}

	private static void press(String message, int button)
	{
		// Checks the latest alert's message before pressing, so a wrong dialog fails here; idle
		// runs what the press posts.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		VegaTestSupport.idle(0);
	}

	/** Opens the patient's detail from the Patients list (row >= 0, with that data file) and taps its images row. */
	private <T extends Activity> ActivityController<T> openPhotos(int row, String extraXml, Class<T> cls) throws Exception
	{
		// A negative row skips the data file and extraXml altogether and reuses detail.
		if (row >= 0) {
			// A synced photo needs its picture on disk, written here as a 200x100 JPEG.
			if (extraXml.contains("<PHOTO>"))
				jpeg(new File(Environment.getExternalStorageDirectory(), "vega/pic/" + ORDO + ".jpg"), 200, 100, ExifInterface.ORIENTATION_NORMAL);
			VegaTestSupport.saveDataFile(VegaTestSupport.demoFile("demo=\"YES\" ", "", "</FICHIERS>", extraXml + "</FICHIERS>"));
			FDRListActivity fdr = VegaTestSupport.startToFDR();
			fdr.findViewById(R.id.btnPatients).performClick();
			ActivityController<PatientsListActivity> patients = Robolectric.buildActivity(PatientsListActivity.class,
					shadowOf(fdr).getNextStartedActivity()).setup();
			VegaTestSupport.tap((ListView) patients.get().findViewById(R.id.listContact), row);
			detail = open(patients, Affichage_DetailContactActivity.class);
		}
		// The photos row sits inside the included documents layout of the detail.
		detail.get().findViewById(R.id.included_documents).findViewById(R.id.rowPhotos).performClick();
		return open(detail, cls);
	}


	/** Starts the screen that {@code from} started last; the one under it stops meanwhile. */
	private static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> cls)
	{
		// getNextStartedActivity pops the intent, so each started screen is opened once.
		Intent intent = shadowOf(from.get()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Pause, create, then stop, as on a real transition.
		from.pause();
		ActivityController<T> to = Robolectric.buildActivity(cls, intent).setup();
		from.stop();
		VegaTestSupport.idle(0);
		return to;
	}

	/** The finished screen hands its result back to the one under it, which comes back to the front. */
	private static void back(ActivityController<?> child, ActivityController<?> parent)
	{
		// Idle first, so work posted by the child, such as its finish, has run.
		VegaTestSupport.idle(0);
		assertTrue(child.get().isFinishing());
		child.pause();
		// Unlike closeEditor in the voice-note tests, the child's result intent is passed on.
		shadowOf(parent.get()).receiveResult(child.get().getIntent(), shadowOf(child.get()).getResultCode(),
				shadowOf(child.get()).getResultIntent());
		// The parent may finish on that result, as the chooser does after a saved photo; it is
		// then not brought back, and a later back call hands it to its own parent.
		if (!parent.get().isFinishing())
			parent.restart().start().resume();
		child.stop().destroy();
		VegaTestSupport.idle(0);
	}

	/**
	 * The system camera: it writes a real JPEG, with an EXIF orientation, to the output URI of the
	 * capture intent (w = 0: the user backs out of it).
	 */
	private static File shoot(ActivityController<Edition_PhotoActivity> ed, String name, int w, int h, int orientation) throws Exception
	{
		// The capture intent must be the editor's next started intent.
		Intent capture = shadowOf(ed.get()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File out = new File(Environment.getExternalStorageDirectory(), "vega/pic/" + name);
		// The last segment of the output URI is the id that Media returned, which is an index into
		// scanned, so it must map back to the expected file.
		assertEquals(out, Media.scanned.get(Integer.parseInt(output.getLastPathSegment())));
		// The camera covers the editor, which pauses and stops meanwhile.
		ed.pause().stop();
		if (w > 0)
			jpeg(out, w, h, orientation); // through the media store, to the file behind the URI
		// RESULT_CANCELED when w = 0; the editor may finish on it, and is then not resumed.
		shadowOf(ed.get()).receiveResult(capture, w > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
		if (!ed.get().isFinishing())
			ed.restart().start().resume();
		return out;
	}

	/** The system's media store: for an app targeting API 28, a file given to the camera is scanned into a content URI. */
	public static class Media extends ContentProvider
	{
		/**
		 * Static because Robolectric builds the provider itself; shoot reads it to map an id back
		 * to a file.
		 */
		static final List<File> scanned = new ArrayList<>();

		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			// Only the scan method is expected, with the file path as arg.
			assertEquals("scan_file", method);
			scanned.add(new File(arg));
			Bundle b = new Bundle();
			// The id is the file's index in scanned: the first scan yields id 0, the second id 1.
			b.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, scanned.size() - 1));
			return b;
		}

		/**
		 * The remaining operations go unused and return empty answers.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** A noisy picture (hard to compress) as a camera writes it, EXIF included. */
	private static void jpeg(File f, int w, int h, int orientation) throws Exception
	{
		// Opaque random colours per pixel, seeded with w, so the same width always gives the same
		// picture.
		int[] px = new int[w * h];
		Random r = new Random(w);
		for (int i = 0; i < px.length; i++)
			px[i] = 0xff000000 | r.nextInt(0x1000000);
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			// Quality 100 on noise keeps the file large, so the shrink of a big picture shows in
			// its byte size.
			Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, o);
		}
		// The orientation is written into the EXIF data afterwards, since the compressed bitmap
		// carries none.
		ExifInterface exif = new ExifInterface(f.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
	}

	private static String size(File f)
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the header dimensions are read; no pixels are decoded.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		return o.outWidth + "x" + o.outHeight;
	}

	private static void click(ActivityController<?> screen, int id)
	{
		screen.get().findViewById(id).performClick();
	}
}
