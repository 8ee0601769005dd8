/*
 * Drives the app's start under Robolectric through VegaTestSupport. Each test first resets the
 * static data, then launches MainSplashActivity and runs the main looper so the splash can load
 * the data file. It then follows each started intent by hand, from LoginActivity on to
 * FDRListActivity. The tests cover the first start on the demo day, the password check, a refused
 * storage permission, a rotation or a back press during the splash, and saving then reloading the
 * data file, including after a failed save and with a password holding an escaped ampersand.
 */
package com.obnezo.vega;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 1 (start: permission, data load, login, feuille de route) and job 9 (data kept). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-w400dp-h1000dp")
public class StartTest
{
	@Before
	public void setUp()
	{
		// The app keeps its data in static fields that survive between tests in the same sandbox,
		// so each test must start from reset values.
		VegaTestSupport.freshProcess();
	}

	@Test
	public void firstStartShowsTheDemoDayInOrder() throws Exception
	{
		// startToFDR grants the storage permission, gives the splash two seconds of looper time,
		// then follows the login and the feuille de route. No data file was saved first, and the
		// test expects demo mode.
		FDRListActivity fdr = VegaTestSupport.startToFDR();

		assertTrue(VegaDataContainer.demo);
		assertTrue(VegaTestSupport.taskFile().contains("<RAPPORT"));
		// Nothing has been edited yet, so the task file holds its report element but no queued
		// TACHE.
		assertFalse(VegaTestSupport.taskFile().contains("TACHE"));
		assertEquals("Feuille de route", ((TextView) fdr.findViewById(R.id.txtBarTitle)).getText().toString());
		assertEquals("lundi 10 mars 2014", ((TextView) fdr.findViewById(R.id.txtDateSlider)).getText().toString());
		ListView list = (ListView) fdr.findViewById(R.id.swipe_lv_list);
		// rowText joins a row's visible, non-button texts with " | ". Row 0 holds only a patient
		// and a note, while rows 1 and 2 start with their start and end times.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("GARNIER Paul | Malentendant : sonner longtemps", VegaTestSupport.rowText(list, 0));
		assertEquals("07:30 | 08:00 | LEFEBVRE Jeanne | Diabétique de type 2, vit avec son mari (3/10)", VegaTestSupport.rowText(list, 1));
		assertEquals("08:15 | 08:30 | GARNIER Paul | Malentendant : sonner longtemps", VegaTestSupport.rowText(list, 2));
	}

	@Test
	public void loginRefusesWrongPasswordsThenClosesAndAcceptsTheRightOne() throws Exception
	{
		// demoFile replaces each first string with the one after it. Here the demo flag and empty
		// password become a file whose password is "Secret".
		VegaTestSupport.saveDataFile(VegaTestSupport.demoFile("demo=\"YES\" pass=\"\"", "pass=\"Secret\""));
		LoginActivity login = VegaTestSupport.startApp();
		assertFalse(login.isFinishing());
		EditText pwd = (EditText) login.findViewById(R.id.pwd);
		Button ok = (Button) login.findViewById(R.id.btnOk);

		pwd.setText("faux");
		ok.performClick();
		assertEquals("Mot de passe erronné", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		// The lower-case "secret" is accepted against "Secret", so the test expects the comparison
		// to ignore case.
		pwd.setText("secret");
		ok.performClick();
		VegaTestSupport.follow(login, FDRListActivity.class);

		// A second login on the data already loaded. Three wrong passwords in a row close it with
		// result code 8 and start no other screen.
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		pwd = (EditText) login.findViewById(R.id.pwd);
		for (int i = 0; i < 3; i++) {
			pwd.setText("faux");
			((Button) login.findViewById(R.id.btnOk)).performClick();
		}
		assertTrue(login.isFinishing());
		assertEquals(8, shadowOf(login).getResultCode());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void refusedStoragePermissionShowsTheAttentionDialog() throws Exception
	{
		MainSplashActivity splash = Robolectric.buildActivity(MainSplashActivity.class).setup().get();
		// Feeds the splash a denied storage permission, as if the system had answered its request
		// 10002.
		splash.onRequestPermissionsResult(10002, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Attention", shadowOf(dialog).getTitle().toString());
		VegaTestSupport.idle(2000);
		// The install file is still absent after two seconds, so the denial stopped the start
		// before any data was written.
		assertFalse(VegaDataIO.installFileExists(splash));
	}

	@Test
	public void aTurnOrBackDuringTheSplashOpensTheLoginOnceAtMost()
	{
		shadowOf(VegaTestSupport.app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<MainSplashActivity> splash = Robolectric.buildActivity(MainSplashActivity.class).setup();
		// recreate stands in for a rotation while the splash delay is still pending.
		splash.recreate();
		VegaTestSupport.idle(2000);
		assertNotNull(shadowOf(splash.get()).getNextStartedActivity());
		// getNextStartedActivity removes the intent it returns, so the second null shows the login
		// was started only once.
		assertNull(shadowOf(splash.get()).getNextStartedActivity());

		splash = Robolectric.buildActivity(MainSplashActivity.class).setup();
		splash.get().onBackPressed();
		// The splash is left and destroyed before its two seconds are up, so it must not open the
		// login afterwards.
		splash.pause().stop().destroy();
		VegaTestSupport.idle(2000);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	@Test
	public void savedDataFileReloadsToTheSameContent() throws Exception
	{
		VegaTestSupport.startToFDR();
		VegaDataIO.saveDataFile(VegaTestSupport.app());
		String saved = VegaTestSupport.dataFile();

		VegaTestSupport.freshProcess();
		FDRListActivity fdr = VegaTestSupport.startToFDR();
		assertEquals(6, ((ListView) fdr.findViewById(R.id.swipe_lv_list)).getAdapter().getCount());
		VegaDataIO.saveDataFile(VegaTestSupport.app());
		// Saving after a reload in a fresh process must give the same text, so loading and writing
		// lose nothing.
		assertEquals(saved, VegaTestSupport.dataFile());
		assertTrue(saved.contains("<NOMPATRO>LEFEBVRE</NOMPATRO>"));
	}

	@Test
	public void aFailedSaveAfterASynchronisationIsToldAndMadeAtTheNextStart() throws Exception
	{
		String received = VegaTestSupport.demoFile();
		VegaTestSupport.saveDataFile(received);
		// Marks the file as received over Wi-Fi, which the test expects to make the splash save
		// the data again.
		VegaDataContainer.AfterSynchro = true; // the file was received over Wi-Fi
		shadowOf(VegaTestSupport.app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Robolectric.buildActivity(MainSplashActivity.class).setup();
		VegaTestSupport.idle(500); // the file is loaded, the splash still shows
		// A folder now takes the data file's place, so the save that follows fails and shows
		// SAVE_FAILED.
		VegaTestSupport.blockDataFile(true);
		VegaTestSupport.idle(1500);
		assertEquals(VegaTestSupport.SAVE_FAILED, ShadowToast.getTextOfLatestToast());
		VegaTestSupport.blockDataFile(false);
		// The failed save must leave the received file untouched.
		assertEquals(received, VegaTestSupport.dataFile());

		VegaTestSupport.startToFDR();
		String saved = VegaTestSupport.dataFile();
		// The next start does write the file, in a form that differs from the received text. A
		// further save reproduces that form exactly.
		assertNotEquals(received, saved);
		VegaDataIO.saveDataFile(VegaTestSupport.app());
		assertEquals(saved, VegaTestSupport.dataFile());
	}

	@Test
	public void passwordWithAnAmpersandIsStillAskedAfterASaveAndARestart() throws Exception
	{
		// The password is written as an XML entity, so after parsing it reads "S&cret".
		VegaTestSupport.saveDataFile(VegaTestSupport.demoFile("demo=\"YES\" pass=\"\"", "pass=\"S&amp;cret\""));
		// The first round reads the received file, the second reads the file the app saved, so the
		// escape must survive a write.
		for (int i = 0; i < 2; i++) {
			VegaTestSupport.freshProcess();
			LoginActivity login = VegaTestSupport.startApp();
			assertFalse(login.isFinishing());
			((EditText) login.findViewById(R.id.pwd)).setText("s&cret");
			login.findViewById(R.id.btnOk).performClick();
			VegaTestSupport.follow(login, FDRListActivity.class);
			VegaDataIO.saveDataFile(VegaTestSupport.app());
		}
		// The saved attribute must keep its escaped ampersand and its surrounding spaces.
		assertTrue(VegaTestSupport.dataFile().contains(" pass=\"S&amp;cret\" "));
	}
}
