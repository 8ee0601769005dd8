/*
 * Robolectric tests that drive the day list screen through its date header, row swipes and row
 * taps, then check the in-memory VegaDataContainer records, each row's text, colour and icon, the
 * task file and the saved data file. Each test begins from a fresh process, and start() logs in
 * and builds the list activity from the intent the login screen launched. The controller is kept
 * so that a test can pause the screen to make it save, then resume it and swipe again. touch()
 * fakes a full finger gesture and then waits out both the scheduler and wall-clock timers, and
 * savedRdv() polls the data file because the save finishes in the background.
 */
package com.obnezo.vega;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs 2, 3 and 4: the feuille de route's day, swipes on a row (done, cancel) and taps on a row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-w400dp-h1000dp")
public class FeuilleDeRouteTest
{
	/**
	 * Kept so a test can call pause(), which starts the save of the data file, and then resume()
	 * the same screen for further swipes.
	 */
	private ActivityController<FDRListActivity> controller;
	private FDRListActivity fdr;
	private ListView list;

	@Before
	public void setUp()
	{
		// Tests that need other data call saveDataFile after this reset and before start(), so the
		// screen loads their version.
		VegaTestSupport.freshProcess();
	}

	/** Starts the app to the feuille de route, keeping its controller so that the screen can be paused. */
	private void start() throws Exception
	{
		LoginActivity login = VegaTestSupport.startApp();
		// The login screen must already have launched the day list; replaying that same intent
		// keeps whatever extras it carries.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(FDRListActivity.class.getName(), next.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so the list exists and can
		// be looked up.
		controller = Robolectric.buildActivity(FDRListActivity.class, next).setup();
		fdr = controller.get();
		list = (ListView) fdr.findViewById(R.id.swipe_lv_list);
		// Runs the looper work posted during startup so the rows are laid out before any test
		// reads them.
		VegaTestSupport.idle(0);
	}

	/** A finger on row {@code pos} going from fromX to toX (parts of the width), then the list settles. */
	private void touch(int pos, float fromX, float toX) throws Exception
	{
		// Lets the list finish any earlier layout before the row is located.
		VegaTestSupport.idle(50);
		// getChildAt takes an index among the visible children, so the adapter position is shifted
		// by the first visible one; the row must be on screen.
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		// The finger runs along the row's vertical middle, and fromX and toX are fractions of the
		// list width, e.g. 0.8 on a 400-pixel list gives x = 320.
		float y = row.getTop() + row.getHeight() / 2f, w = list.getWidth();
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX * w, y, 0));
		// Five equal moves 10 ms apart; for swipeLeft the first lands at (0.8 + (0.1 - 0.8) * 1/5)
		// * w = 0.66 w and the fifth at 0.1 w.
		for (int i = 1; i <= 5; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, (fromX + (toX - fromX) * i / 5) * w, y, 0));
		// The lift comes 10 ms after the last move, at the end point.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX * w, y, 0));
		// opening (500 ms), then the real Timer tasks of onOpened: close after 100 ms, refresh 60 ms later
		VegaTestSupport.idle(600);
		// The Timer tasks run on real time, so idling the looper alone would not fire them;
		// sleeping lets them run and post their work, and the idle that follows runs that work.
		Thread.sleep(500);
		VegaTestSupport.idle(0);
		Thread.sleep(300);
		VegaTestSupport.idle(600);
	}

	/**
	 * From 80 % to 10 % of the width, which marks a row done or undoes it.
	 */
	private void swipeLeft(int pos) throws Exception { touch(pos, 0.8f, 0.1f); }

	/**
	 * From 10 % to 90 % of the width, which cancels a row or reactivates it.
	 */
	private void swipeRight(int pos) throws Exception { touch(pos, 0.1f, 0.9f); }

	/** Picks a day with the date header's picker; returns the day of month the picker opened on. */
	private int pickDay(int year, int month, int day)
	{
		// The picker opens on the day currently shown, and that day is returned so a test can
		// check it.
		fdr.findViewById(R.id.tableRowDateSlider).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		int shown = picker.getDatePicker().getDayOfMonth();
		// The month is zero-based here, so 2 is March.
		picker.updateDate(year, month, day);
		// Confirming applies the date, and the idle lets the list reload for the new day.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		VegaTestSupport.idle(0);
		return shown;
	}

	private int icon(int pos)
	{
		// The deleteImage view carries the row's status icon.
		ImageView img = (ImageView) list.getChildAt(pos - list.getFirstVisiblePosition()).findViewById(R.id.deleteImage);
		Drawable d = img.getDrawable();
		// Returns 0 for no icon: a null drawable or a bitmap drawable without a bitmap; otherwise
		// the resource the drawable came from, such as pouce_mini or delete.
		return d == null || d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	private int nameColor(int pos)
	{
		// Black for an open row and grey for a done one.
		return ((TextView) list.getChildAt(pos - list.getFirstVisiblePosition()).findViewById(R.id.txtNomRDV)).getCurrentTextColor();
	}

	/** The record of appointment {@code ref} in the data file, once the background save has written it. */
	private String savedRdv(String ref, String expected) throws Exception
	{
		// Polls up to 100 times, 50 ms apart (about 5 s), until the record holds the expected
		// text; it returns the last record found, or "" if none was found, and the caller asserts
		// on it.
		String rdv = "";
		for (int i = 0; i < 100 && !rdv.contains(expected); i++) {
			Thread.sleep(50);
			VegaTestSupport.idle(0);
			// (?s) lets .*? cross lines, and being lazy it stops at the first </RDV> after this
			// IDRDV, so only that one record is taken.
			Matcher m = Pattern.compile("(?s)<IDRDV>" + ref + "</IDRDV>.*?</RDV>").matcher(VegaTestSupport.dataFile());
			rdv = m.find() ? m.group() : "";
		}
		return rdv;
	}

	@Test
	public void dayButtonsAndDatePickerChangeTheDayShown() throws Exception
	{
		start();
		TextView date = (TextView) fdr.findViewById(R.id.txtDateSlider);
		// The app opens on 10 March 2014, which has six appointments.
		assertEquals("lundi 10 mars 2014", date.getText().toString());
		assertEquals(6, list.getAdapter().getCount());

		((Button) fdr.findViewById(R.id.imgDateAdd)).performClick();
		assertEquals("mardi 11 mars 2014", date.getText().toString());
		assertEquals(0, list.getAdapter().getCount());
		((Button) fdr.findViewById(R.id.imgDateDec)).performClick();
		((Button) fdr.findViewById(R.id.imgDateDec)).performClick();
		assertEquals("dimanche 9 mars 2014", date.getText().toString());
		assertEquals(0, list.getAdapter().getCount());

		// After the two decrements the picker opens on 9, and choosing 10 March brings back the
		// six rows.
		assertEquals(9, pickDay(2014, 2, 10));
		assertEquals("lundi 10 mars 2014", date.getText().toString());
		assertEquals(6, list.getAdapter().getCount());
		// Row 1 is R002 for B001; the bracketed suffix on its text goes away once the appointment
		// is cancelled.
		assertEquals("07:30 | 08:00 | LEFEBVRE Jeanne | Diabétique de type 2, vit avec son mari (3/10)", VegaTestSupport.rowText(list, 1));
	}

	@Test
	public void leftSwipeMarksDoneAndTheDataFileKeepsItAfterPause() throws Exception
	{
		start();
		assertEquals(Color.BLACK, nameColor(1));
		swipeLeft(1);
		// A left swipe on row 1 sets doneStatus of R002 to 1.
		assertEquals(1, VegaDataContainer.rdvArray.getRDV("R002").doneStatus);
		// The front view is back at 0, so the timer has closed the row after it opened.
		assertEquals(0f, list.getChildAt(1).findViewById(R.id.front).getTranslationX(), 0f);
		assertEquals(Color.GRAY, nameColor(1));
		assertEquals(R.drawable.pouce_mini, icon(1));

		// Pausing starts the save, and savedRdv waits for the record to show the new status.
		controller.pause();
		assertTrue(savedRdv("R002", "<DONESTATUS>1</DONESTATUS>").contains("<DONESTATUS>1</DONESTATUS>"));

		controller.resume();
		// A second left swipe on the same row undoes it: status 0, black name, no icon.
		swipeLeft(1);
		assertEquals(0, VegaDataContainer.rdvArray.getRDV("R002").doneStatus);
		assertEquals(Color.BLACK, nameColor(1));
		assertEquals(0, icon(1));
	}

	@Test
	public void rightSwipeCancelsThenReactivatesWithSeancesAndTasks() throws Exception
	{
		// The data file is rewritten without the demo="YES" attribute before the app starts.
		VegaTestSupport.saveDataFile(VegaTestSupport.demoFile("demo=\"YES\" ", ""));
		start();
		pickDay(2014, 2, 10);
		swipeRight(1);
		// A right swipe sets R002 to status 5 and its séances S001 and S002 to etat 6, and each
		// change is written to the task file as a column pair.
		assertEquals(5, VegaDataContainer.rdvArray.getRDV("R002").status.intValue());
		assertEquals(R.drawable.delete, icon(1));
		assertEquals("07:30 | 08:00 | LEFEBVRE Jeanne | Diabétique de type 2, vit avec son mari", VegaTestSupport.rowText(list, 1));
		assertEquals(6, VegaDataContainer.seancesArray.getSeances("S001").etat.intValue());
		String tasks = VegaTestSupport.taskFile();
		assertTrue(tasks.contains("<P COL='IDRDV'>R002</P>\n<P COL='STATUTRDV'>5</P>"));
		assertTrue(tasks.contains("<P COL='NUMSEANCE'>S001</P>\n<P COL='ETAT'>6</P>"));
		assertTrue(tasks.contains("<P COL='NUMSEANCE'>S002</P>\n<P COL='ETAT'>6</P>"));
		controller.pause();
		assertTrue(savedRdv("R002", "<STATUTRDV>5</STATUTRDV>").contains("<STATUTRDV>5</STATUTRDV>"));

		controller.resume();
		// Swiping right again reactivates: status 6, etat 1, and the queued tasks are removed,
		// leaving no <TACHE> at all.
		swipeRight(1);
		assertEquals(6, VegaDataContainer.rdvArray.getRDV("R002").status.intValue());
		assertEquals(1, VegaDataContainer.seancesArray.getSeances("S001").etat.intValue());
		assertEquals(0, icon(1));
		assertEquals("07:30 | 08:00 | LEFEBVRE Jeanne | Diabétique de type 2, vit avec son mari (3/10)", VegaTestSupport.rowText(list, 1));
		assertFalse(VegaTestSupport.taskFile().contains("<TACHE>"));
	}

	@Test
	public void cancellingAContactsAppointmentLeavesAnotherContactsAppointmentAlone() throws Exception
	{
		// the appointment for nobody moved to the next day and given to contact C001
		VegaTestSupport.saveDataFile(VegaTestSupport.demoFile("demo=\"YES\" ", "", "R005</IDRDV><DEBUTRDV>20140310",
				"R005</IDRDV><DEBUTRDV>20140311", "<REFBENEF></REFBENEF><REFCONTACT></REFCONTACT>",
				"<REFBENEF></REFBENEF><REFCONTACT>C001</REFCONTACT>"));
		// Row 3 is R004, contact C002's appointment; R005, now C001's on the next day, must keep
		// indice 1 and get no task.
		start();
		pickDay(2014, 2, 10);
		swipeRight(3);
		assertEquals(5, VegaDataContainer.rdvArray.getRDV("R004").status.intValue());
		assertEquals(1, VegaDataContainer.rdvArray.getRDV("R005").indice.intValue());
		assertTrue(VegaTestSupport.taskFile().contains("<P COL='IDRDV'>R004</P>\n<P COL='STATUTRDV'>5</P>"));
		assertFalse(VegaTestSupport.taskFile().contains("R005"));
	}

	@Test
	public void leftSwipeOnACancelledRowAndRightSwipeOnADoneRowAreRefused() throws Exception
	{
		// The data file is edited so that R003 starts done and R004 starts cancelled.
		VegaTestSupport.saveDataFile(VegaTestSupport.demoFile(
				"avant 10 h</NOTESRDV><DONESTATUS>0", "avant 10 h</NOTESRDV><DONESTATUS>1",
				"<REFCONTACT>C002</REFCONTACT><NUMORDO></NUMORDO><STATUTRDV>6", "<REFCONTACT>C002</REFCONTACT><NUMORDO></NUMORDO><STATUTRDV>5"));
		start();
		assertEquals(R.drawable.pouce_mini, icon(2));
		assertEquals(R.drawable.delete, icon(3));

		// A right swipe on the done row and a left swipe on the cancelled row are both refused, so
		// status, done flag and icons stay as they were.
		swipeRight(2);
		swipeLeft(3);
		assertEquals(6, VegaDataContainer.rdvArray.getRDV("R003").status.intValue());
		assertEquals(1, VegaDataContainer.rdvArray.getRDV("R003").doneStatus);
		assertEquals(5, VegaDataContainer.rdvArray.getRDV("R004").status.intValue());
		assertEquals(0, VegaDataContainer.rdvArray.getRDV("R004").doneStatus);
		assertEquals(R.drawable.pouce_mini, icon(2));
		assertEquals(R.drawable.delete, icon(3));
	}

	@Test
	public void tapOpensThePatientTheContactOrTheAppointment() throws Exception
	{
		start();
		// Equal start and end points make a tap at mid-width; row 1 opens its patient B001.
		touch(1, 0.5f, 0.5f);
		Affichage_DetailContactActivity patient = VegaTestSupport.follow(fdr, Affichage_DetailContactActivity.class);
		assertEquals("B001", patient.getIntent().getStringExtra("ref"));
		assertEquals("LEFEBVRE Jeanne", ((TextView) patient.findViewById(R.id.txtBarTitle)).getText().toString());

		touch(3, 0.5f, 0.5f);
		Affichage_DetailContactActivity contact = VegaTestSupport.follow(fdr, Affichage_DetailContactActivity.class);
		assertEquals("C002", contact.getIntent().getStringExtra("ref"));
		// Row 3 opens the contact C002, with kind "C".
		assertEquals("C", contact.getIntent().getStringExtra("kind"));

		// Row 4 opens the appointment itself.
		touch(4, 0.5f, 0.5f);
		Affichage_SingleRDVActivity single = VegaTestSupport.follow(fdr, Affichage_SingleRDVActivity.class);
		assertTrue(((TextView) single.findViewById(R.id.detailrdvtitre1)).getText().toString().contains("12:00-12:30"));
	}

	@Test
	public void cancellingFromTheSingleAppointmentIsSavedAndKeptAtNextStart() throws Exception
	{
		start();
		touch(4, 0.5f, 0.5f);
		// The request intent is peeked before follow() so that it can be passed to receiveResult
		// later.
		Intent request = shadowOf(fdr).peekNextStartedActivity();
		Affichage_SingleRDVActivity single = VegaTestSupport.follow(fdr, Affichage_SingleRDVActivity.class);
		((Button) single.findViewById(R.id.btRendezVous)).performClick();
		// Confirms the cancellation, after which the appointment screen finishes with result code
		// 10.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		VegaTestSupport.idle(0);
		assertTrue(single.isFinishing());
		assertEquals(10, shadowOf(single).getResultCode());

		// The result is delivered to the list by hand, which triggers the save that savedRdv waits
		// for.
		shadowOf(fdr).receiveResult(request, 10, shadowOf(single).getResultIntent());
		assertTrue(savedRdv("R005", "<STATUTRDV>5</STATUTRDV>").contains("<STATUTRDV>5</STATUTRDV>"));

		// A fresh process reloads from the saved file, so status 5 and the delete icon on row 4
		// show that the change persisted.
		VegaTestSupport.freshProcess();
		start();
		assertEquals(5, VegaDataContainer.rdvArray.getRDV("R005").status.intValue());
		assertEquals(R.drawable.delete, icon(4));
	}
}
