package com.obnezo.vega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.obnezo.vega.classes.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs the app as the host does: a fresh process state, the storage permission, the splash, and the
 * screens it opens. Shared by the tests and the start class.
 */
public final class VegaTestSupport
{
	private VegaTestSupport() {}

	/** The app keeps its data in static fields, which outlive one test in Robolectric's sandbox. */
	public static void freshProcess()
	{
		VegaDataContainer.resetData = false;
		VegaDataContainer.dateSynchro = "";
		VegaDataContainer.praticien = "";
		VegaDataContainer.idClient = "";
		VegaDataContainer.FDRCurrentDate = null;
		VegaDataContainer.formalisme = "1.0";
		VegaDataContainer.AfterSynchro = false;
		VegaDataContainer.demo = false;
		VegaDataContainer.pwd = "";
		VegaActivity.lastView = VegaActivity.FDR;
		try {
			java.lang.reflect.Field last = FDRListActivity.class.getDeclaredField("FLastPosition");
			last.setAccessible(true);
			last.setInt(null, -1);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		VegaDataContainer.contactArray = new NVSContactArray();
		VegaDataContainer.medecinsArray = new NVSMedecinArray();
		VegaDataContainer.psArray = new NVSProfessionnelSanteArray();
		VegaDataContainer.patientArray = new NVSBeneficiaireArray();
		VegaDataContainer.notesArray = new NVSNoteArray();
		VegaDataContainer.ordoArray = new NVSOrdonnanceArray();
		VegaDataContainer.notesVocalesArray = new NVSNoteVocaleArray();
		VegaDataContainer.rapportArray = new NVSRapportArray();
		VegaDataContainer.photosArray = new NVSPhotoArray();
		VegaDataContainer.lienContactBeneficiaire = new NVSLienContactBeneficiaireArray();
		VegaDataContainer.rdvArray = new NVSRendezVousArray();
		VegaDataContainer.seancesArray = new NVSSeancesArray();
		VegaDataContainer.seancesRendezVousArray = new NVSSeancesRendezVousArray();
		VegaDataContainer.ordoComplementArray = new NVSOrdoComplementArray();
		VegaDataContainer.assuresArray = new NVSAssuresArray();
		VegaDataContainer.taskArray = new NVSTasks();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	public static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** The bundled demo file with some attributes replaced, e.g. to leave demo mode or set a password. */
	public static String demoFile(String... replacements) throws Exception
	{
		String xml = new String(app().getResources().openRawResource(R.raw.demo_file_synchronisation).readAllBytes(),
				StandardCharsets.UTF_8);
		for (int i = 0; i < replacements.length; i += 2)
			xml = xml.replace(replacements[i], replacements[i + 1]);
		return xml;
	}

	/** A data file as the desktop would have left it after an earlier start. */
	public static void saveDataFile(String xml) throws Exception
	{
		try (FileOutputStream out = app().openFileOutput(VegaDataContainer.SynchroFileName, Context.MODE_PRIVATE)) {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		VegaDataIO.createInstallFile(app());
	}

	public static String dataFile() throws Exception
	{
		return new String(Files.readAllBytes(new File(app().getFilesDir(), VegaDataContainer.SynchroFileName).toPath()),
				StandardCharsets.UTF_8);
	}

	/** Storage that refuses the data file: a folder stands in its place (false puts the file back). */
	public static void blockDataFile(boolean block)
	{
		File f = new File(app().getFilesDir(), VegaDataContainer.SynchroFileName), aside = new File(f.getPath() + ".aside");
		if (block) {
			f.renameTo(aside);
			f.mkdir();
		} else {
			f.delete();
			aside.renameTo(f);
		}
	}

	/** What the app shows when saveDataFile fails. */
	public static final String SAVE_FAILED = "Erreur : les données n'ont pas pu être enregistrées.";

	public static String taskFile() throws Exception
	{
		File f = new File(Environment.getExternalStorageDirectory(), "vega/tasks.xml");
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** Launches the splash with the storage permission granted and lets it run to LoginActivity. */
	public static LoginActivity startApp()
	{
		shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainSplashActivity splash = Robolectric.buildActivity(MainSplashActivity.class).setup().get();
		idle(2000);
		return follow(splash, LoginActivity.class);
	}

	/** Launches the app and follows it to the feuille de route (no password asked). */
	public static FDRListActivity startToFDR()
	{
		return follow(startApp(), FDRListActivity.class);
	}

	/** Runs the main looper, letting delayed messages due within the given time run. */
	public static void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Starts the activity that {@code from} started last, as the system would, and returns it resumed. */
	public static <T extends Activity> T follow(Activity from, Class<T> cls)
	{
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started after " + from.getClass().getSimpleName(), next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, next).setup().get();
		idle(0);
		return activity;
	}

	/** A finger's tap (down then up) in the middle of a visible row, then the looper runs. */
	public static void tap(android.widget.AbsListView list, int position)
	{
		android.view.View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		idle(500);
	}

	/** The text of a row's visible TextViews, joined by " | ". */
	public static String rowText(ListView list, int position)
	{
		StringBuilder sb = new StringBuilder();
		android.view.View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null) // scrolled out of sight: the row as the list would show it
			row = list.getAdapter().getView(position, null, list);
		collect(row.findViewById(R.id.front) != null ? row.findViewById(R.id.front) : row, sb);
		return sb.toString();
	}

	private static void collect(android.view.View v, StringBuilder sb)
	{
		if (v == null || v.getVisibility() != android.view.View.VISIBLE)
			return;
		if (v instanceof TextView && !(v instanceof android.widget.Button)) {
			CharSequence t = ((TextView) v).getText();
			if (t.length() > 0)
				sb.append(sb.length() > 0 ? " | " : "").append(t);
		}
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				collect(((android.view.ViewGroup) v).getChildAt(i), sb);
	}
}
