package com.obnezo.vega;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Job 7 (Wi-Fi synchronisation) and job 8 (pending changes kept in vega/tasks.xml). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-w400dp-h1000dp")
public class SynchroTest
{
	/**
	 * The synchronisation screen opened by the current test, if any, kept so that leaveTheScreen
	 * can end its lifecycle.
	 */
	private ActivityController<SynchroActivity> synchro;

	@Before
	public void setUp()
	{
		VegaTestSupport.freshProcess();
	}

	@After
	public void leaveTheScreen()
	{
		// Some tests have already destroyed the screen. Destroying a live one frees port 8080 for
		// the next test.
		if (synchro != null && !synchro.get().isDestroyed())
			synchro.pause().stop().destroy();
	}

	@Test
	public void wifiSynchronisationServesTheTasksAndReloadsTheUploadedFile() throws Exception
	{
		onWifi();
		VegaTestSupport.saveDataFile(data("Jeanne"));
		ActivityController<FDRListActivity> fdr = open(VegaTestSupport.startApp(), FDRListActivity.class);
		// Kept so the reload can be checked to replace these arrays rather than add to them.
		int links = VegaDataContainer.seancesRendezVousArray.size(), insured = VegaDataContainer.assuresArray.size();
		// Row 4 is an appointment without a patient. Editing its note queues a change in the task
		// file.
		noteOnRow(fdr.get(), 4, "Rappeler le cabinet");

		fdr.get().findViewById(R.id.imgBarL).performClick();
		// open does not pause the screen it leaves, so the feuille de route is paused here as the
		// system would.
		fdr.pause();
		synchro = open(fdr.get(), SynchroActivity.class);
		// The address shown comes from the WifiInfo that onWifi set.
		assertEquals("127.0.0.1", ((TextView) synchro.get().findViewById(R.id.txtIPAddress)).getText().toString());
		String tasks = http("GET", "/vega/tasks.xml", null, null);
		// The served task file must carry the queued note.
		assertTrue(tasks, tasks.startsWith("200 ") && tasks.contains("<P COL='NOTESRDV'>Rappeler le cabinet</P>"));
		// Uploads a raw XML body in which the first name Jeanne becomes Jeanine.
		assertEquals("200 OK", http("POST", "/", "text/xml", data("Jeanine").getBytes(UTF_8)));
		// The uploaded file is loaded on the main looper, so the loop keeps it running until the
		// dialog appears.
		runMainUntil(() -> synchroDialog() != null);

		AlertDialog dialog = synchroDialog();
		assertEquals("Les nouvelles informations envoyées en WIFI ont été synchronisées.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		VegaTestSupport.idle(0);
		assertTrue(synchro.get().isFinishing());
		// Confirming the dialog closes the screen with NEW_FILE as its result.
		assertEquals(VegaDataContainer.NEW_FILE, shadowOf(synchro.get()).getResultCode());
		synchro.pause();
		fdr.resume();
		// The steps follow the system's order: pause the screen, resume the screen below, then
		// stop and destroy. After that the server no longer accepts connections.
		synchro.stop().destroy();
		assertTrue(refused());
		ListView list = (ListView) fdr.get().findViewById(R.id.swipe_lv_list);
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("07:30 | 08:00 | LEFEBVRE Jeanine | Diabétique de type 2, vit avec son mari (3/10)", VegaTestSupport.rowText(list, 1));
		// Unchanged sizes show the reload replaced the data instead of appending to it.
		assertEquals(links, VegaDataContainer.seancesRendezVousArray.size());
		assertEquals(insured, VegaDataContainer.assuresArray.size());
		assertTrue(VegaTestSupport.dataFile().contains("<PRENOM>Jeanine</PRENOM>"));
		// After the synchronisation, no change is left queued.
		assertFalse(VegaTestSupport.taskFile().contains("TACHE"));
		// Handing NEW_FILE back to the feuille de route makes it finish.
		shadowOf(fdr.get()).receiveResult(synchro.getIntent(), shadowOf(synchro.get()).getResultCode(), null);
		assertTrue(fdr.get().isFinishing());
	}

	@Test
	public void serverKeepsToItsRootAndLeavingTheScreenFreesThePortForTheNextVisit() throws Exception
	{
		onWifi();
		VegaTestSupport.saveDataFile(data("Jeanne"));
		FDRListActivity fdr = VegaTestSupport.startToFDR();
		fdr.findViewById(R.id.imgBarL).performClick();
		synchro = open(fdr, SynchroActivity.class);
		// The path from the external storage root to the private data file, for example
		// "../…/vega_synchronisation.xml", which starts with ".." and so points outside the root.
		String outside = Environment.getExternalStorageDirectory().getCanonicalFile().toPath()
				.relativize(new File(fdr.getFilesDir(), VegaDataContainer.SynchroFileName).getCanonicalFile().toPath()).toString();
		assertTrue(outside, outside.startsWith(".."));
		// A path leaving the root is answered 403, and a missing picture inside it 404.
		assertTrue(http("GET", "/" + outside, null, null).startsWith("403 "));
		assertTrue(http("GET", "/vega/pic/absente.jpg", null, null).startsWith("404 "));
		synchro.get().onBackPressed();
		synchro.pause().stop().destroy();
		assertTrue(refused());

		// The second visit must be able to bind the port that the first visit freed.
		fdr.findViewById(R.id.imgBarL).performClick();
		synchro = open(fdr, SynchroActivity.class);
		// A multipart body with boundary b0, as a browser form sends it. Only the file part's
		// content must end up as the data file.
		String part = "--b0\r\nContent-Disposition: form-data; name=\"fichier\"; filename=\"vega_synchronisation.xml\"\r\n"
				+ "Content-Type: text/xml\r\n\r\n" + data("Jeanine") + "\r\n--b0--\r\n";
		assertEquals("200 OK", http("POST", "/", "multipart/form-data; boundary=b0", part.getBytes(UTF_8)));
		runMainUntil(() -> synchroDialog() != null);
		assertEquals(data("Jeanine"), VegaTestSupport.dataFile());
	}

	@Test
	public void withoutWifiTheScreenSaysSoAndCloses() throws Exception
	{
		// onWifi is not called, so no Wi-Fi connection is reported.
		FDRListActivity fdr = VegaTestSupport.startToFDR();
		fdr.findViewById(R.id.imgBarL).performClick();
		SynchroActivity screen = VegaTestSupport.follow(fdr, SynchroActivity.class);

		assertEquals("WIFI non activé.", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertTrue(refused());
	}

	@Test
	public void aQueuedChangeIsWrittenAndStillQueuedAfterARestart() throws Exception
	{
		VegaTestSupport.saveDataFile(data("Jeanne"));
		noteOnRow(VegaTestSupport.startToFDR(), 4, "Rappeler le cabinet");
		assertTrue(VegaTestSupport.taskFile().contains("<P COL='NOTESRDV'>Rappeler le cabinet</P>"));

		// The restart must keep the first queued change and append the second to it.
		VegaTestSupport.freshProcess();
		noteOnRow(VegaTestSupport.startToFDR(), 4, "Sonner deux fois");
		String tasks = VegaTestSupport.taskFile();
		// Splitting with limit -1 keeps trailing pieces, so the piece count minus one is the
		// number of TACHE tags.
		assertEquals(2, tasks.split("<TACHE>", -1).length - 1);
		assertTrue(tasks, tasks.contains("Rappeler le cabinet</P>") && tasks.contains("Sonner deux fois</P>"));
	}

	/** The demo file out of demo mode, its appointments moved to today. */
	private static String data(String firstName) throws Exception
	{
		// Removes the demo flag, moves appointments from 20140310 to today's yyyyMMdd so the
		// feuille de route shows them, and sets the first name.
		return VegaTestSupport.demoFile("demo=\"YES\" ", "", "20140310", new SimpleDateFormat("yyyyMMdd").format(new Date()),
				"<PRENOM>Jeanne</PRENOM>", "<PRENOM>" + firstName + "</PRENOM>");
	}

	private static void onWifi() throws Exception
	{
		// Reports an active, connected network of the Wi-Fi type.
		shadowOf(VegaTestSupport.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(VegaTestSupport.app().getSystemService(WifiManager.class)).setConnectionInfo(info);
	}

	/** Like VegaTestSupport.follow, keeping the controller to drive the screen's later lifecycle. */
	private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls)
	{
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// Built from the started intent itself, so the screen sees the extras the caller put in.
		ActivityController<T> controller = Robolectric.buildActivity(cls, next).setup();
		VegaTestSupport.idle(0);
		return controller;
	}

	/** Taps the row of a patient-less appointment, writes its note and validates. */
	private static void noteOnRow(FDRListActivity fdr, int position, String note)
	{
		ListView list = (ListView) fdr.findViewById(R.id.swipe_lv_list);
		// getChildAt counts only visible children, so the first visible position is subtracted
		// from the adapter position.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down event followed by an up event 50 ms later, at the same point, makes a tap that
		// opens the appointment.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		Affichage_SingleRDVActivity rdv = VegaTestSupport.follow(fdr, Affichage_SingleRDVActivity.class);
		((EditText) rdv.findViewById(R.id.edtNotesRdv)).setText(note);
		// The OK button inside the edit top bar, not another btnOk elsewhere on the screen.
		rdv.findViewById(R.id.topbar_edit).findViewById(R.id.btnOk).performClick();
	}

	/** One request to 127.0.0.1:8080 from another thread, as the desktop sends it; "code body". */
	private static String http(String method, String path, String type, byte[] body) throws Exception
	{
		// The request runs on another thread, because the server answers only once the main looper
		// runs, and the test thread must keep running it.
		FutureTask<String> call = new FutureTask<>(() -> {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
			c.setRequestMethod(method);
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", type);
				c.getOutputStream().write(body);
			}
			// getInputStream throws for codes of 400 and above, so those bodies are read from the
			// error stream.
			try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
				return c.getResponseCode() + " " + new String(in.readAllBytes(), UTF_8);
			}
		});
		new Thread(call).start();
		runMainUntil(call::isDone);
		// A failed connection comes out of get as an ExecutionException wrapping the cause.
		return call.get();
	}

	/** The dialog the screen shows once the uploaded file is loaded, if it is the latest one. */
	private static AlertDialog synchroDialog()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Any other latest dialog, or none, gives null, so callers can wait on this dialog alone.
		return dialog != null && "VEGA Synchronisation".equals(String.valueOf(shadowOf(dialog).getTitle())) ? dialog : null;
	}

	private static boolean refused() throws Exception
	{
		try {
			http("GET", "/vega/tasks.xml", null, null);
			return false;
		} catch (ExecutionException e) {
			// Only a refused connection counts as a closed port; any other failure gives false.
			return e.getCause() instanceof ConnectException;
		}
	}

	/** Runs the main looper, where the server's handler posts, until the condition holds (10 s at most). */
	private static void runMainUntil(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 10 ms for at most 10 s, running the main looper each time. If the condition
		// still fails at the end, the final assertion reports a timeout.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
