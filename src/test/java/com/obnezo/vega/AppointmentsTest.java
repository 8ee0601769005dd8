/*
 * Robolectric tests that drive the appointment screens under a French locale on a 400x1000dp
 * screen. setUp writes a non-demo data file built from the demo file: the demo appointments are
 * moved to today, and three later appointments (R007 to R009) for patient B001 are added. Each
 * test goes from the feuille de route to a patient's detail and then to an appointment, the next
 * appointments, the care acts or the prescription note. The helper back hands each finished
 * screen's result code to its caller and resumes the caller. Outcomes are checked in
 * VegaDataContainer, in the data file (polled by savedData, since the save runs in the background)
 * and in the task file.
 */
package com.obnezo.vega;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 17 (next appointments), 18 (one appointment), 19 (care acts) and 20 (prescription note). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-w400dp-h1000dp")
public class AppointmentsTest
{
	/**
	 * Milliseconds in one day (24 × 60 × 60 × 1000), used to shift the current time by whole days;
	 * because it is a long, offset * DAY is computed in long arithmetic.
	 */
	private static final long DAY = 86400000L;

	@Before
	public void setUp() throws Exception
	{
		// The process is reset before the data file is written, so the file saved below is the one
		// startToFDR loads.
		VegaTestSupport.freshProcess();
		// A non-demo file whose day is today, with later appointments of LEFEBVRE Jeanne (B001).
		String later = rdv("R007", 1, "0900", "0930", "0", "AMI 4") + rdv("R008", 3, "0000", "0000", "1", "Pilulier")
				+ rdv("R009", 1, "1400", "1415", "0", "Pansement") + "</FIC>\n<FIC ssv=\"PS\">";
		// The replacements come in pairs: the demo flag is dropped, the three RDV elements are
		// spliced in before the FIC closing tag that precedes the PS section (the later string
		// ends by restoring that marker), and the demo's appointment date is swapped for today's,
		// so R002 becomes today's appointment.
		VegaTestSupport.saveDataFile(VegaTestSupport.demoFile("demo=\"YES\" ", "", "</FIC>\n<FIC ssv=\"PS\">", later,
				"<DEBUTRDV>20140310", "<DEBUTRDV>" + day(0, "yyyyMMdd")));
	}

	/**
	 * Formats the current time shifted by offset days. "yyyyMMdd" gives the eight-digit form
	 * stored in DEBUTRDV, and "EEEE d MMMM yyyy" with Locale.FRENCH gives the French day heading
	 * that the screens show.
	 */
	private static String day(int offset, String pattern)
	{
		return new SimpleDateFormat(pattern, Locale.FRENCH).format(new Date(System.currentTimeMillis() + offset * DAY));
	}

	/**
	 * Builds one RDV element for PS01 and B001 with status 6. from and to are HHmm strings.
	 * fullDay "1" marks a whole-day appointment: R008 is written with 0000-0000 and fullDay 1, and
	 * it is shown with only its object, "Pilulier", and no hours.
	 */
	private static String rdv(String ref, int offset, String from, String to, String fullDay, String objet)
	{
		return "<RDV><IDRDV>" + ref + "</IDRDV><DEBUTRDV>" + day(offset, "yyyyMMdd") + "</DEBUTRDV><DEBUTHRDV>" + from
				+ "</DEBUTHRDV><FINHRDV>" + to + "</FINHRDV><JOURNEECOMPLETE>" + fullDay + "</JOURNEECOMPLETE><OBJETRDV>"
				+ objet + "</OBJETRDV><REFPS>PS01</REFPS><REFBENEF>B001</REFBENEF><STATUTRDV>6</STATUTRDV><INDICERDV>1</INDICERDV></RDV>";
	}

	/** The feuille de route's row of LEFEBVRE Jeanne tapped: her detail. */
	private static Affichage_DetailContactActivity patientDetail(FDRListActivity fdr)
	{
		// Row 1 of the list is tapped first; follow then returns the
		// Affichage_DetailContactActivity that this tap started from fdr.
		VegaTestSupport.tap((ListView) fdr.findViewById(R.id.swipe_lv_list), 1);
		return VegaTestSupport.follow(fdr, Affichage_DetailContactActivity.class);
	}

	/** The detail's row of today's appointment (R002) tapped. */
	private static Affichage_SingleRDVActivity appointment(Affichage_DetailContactActivity detail)
	{
		((ViewGroup) detail.findViewById(R.id.rdvLayout)).getChildAt(0).performClick();
		// The first child of rdvLayout is today's appointment, because setUp moved the demo date
		// to today.
		return VegaTestSupport.follow(detail, Affichage_SingleRDVActivity.class);
	}

	/** The finished child's result delivered to its caller, which then comes back to the front. */
	private static void back(Activity parent, Activity child)
	{
		// The child must already be finishing. Robolectric does not route its result back by
		// itself, so the result code is handed over here with request code 0 and no Intent, and
		// the parent is then resumed.
		assertTrue(child.isFinishing());
		shadowOf(parent).callOnActivityResult(0, shadowOf(child).getResultCode(), null);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(parent);
		VegaTestSupport.idle(0);
	}

	/** Waits for the background save of the data file. */
	private static String savedData(String expected) throws Exception
	{
		// Polls up to 200 times, 25 ms apart (about 5 s), idling the main looper each time so
		// posted save callbacks can run. It returns the file even if the text never appears, so
		// the caller's own assertion reports the miss.
		for (int i = 0; i < 200 && !VegaTestSupport.dataFile().contains(expected); i++) {
			Thread.sleep(25);
			VegaTestSupport.idle(0);
		}
		return VegaTestSupport.dataFile();
	}

	private static String text(View v)
	{
		// Joins the trimmed, non-empty texts of visible TextViews depth-first with " | ". Only the
		// leaves' visibility is checked, not the groups'. For example, a row holding "09:00 AMI 4"
		// and "09:30" yields "09:00 AMI 4 | 09:30".
		if (v instanceof ViewGroup) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = text(((ViewGroup) v).getChildAt(i));
				if (t.length() > 0)
					sb.append(sb.length() > 0 ? " | " : "").append(t);
			}
			return sb.toString();
		}
		return v instanceof TextView && v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString().trim() : "";
	}

	private static String text(Activity a, int id)
	{
		// Unlike text(View), this returns the raw text untrimmed, including embedded line breaks
		// such as those in detailrdvtitre1.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void confirm(Affichage_SingleRDVActivity single, String title, String message)
	{
		// Taps the status button, checks the latest AlertDialog's title and message, and confirms
		// it. In these tests result code 10 follows a status change, while 3 follows a plain OK.
		single.findViewById(R.id.btRendezVous).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		VegaTestSupport.idle(0);
		assertEquals(10, shadowOf(single).getResultCode());
	}

	private static String seance(String data, String ref)
	{
		// Takes the data from the given séance's number up to the next </SEANCES>, so an assertion
		// on ETAT or ETAT_COTATION1 cannot match another séance. If ref is absent, indexOf gives
		// -1 and substring throws.
		int i = data.indexOf("<NUMSEANCE>" + ref + "</NUMSEANCE><CODEPREST>");
		return data.substring(i, data.indexOf("</SEANCES>", i));
	}

	@Test
	public void nextAppointmentsAreGroupedByDayWithTheirHours() throws Exception
	{
		Affichage_DetailContactActivity detail = patientDetail(VegaTestSupport.startToFDR());
		ViewGroup rdvs = (ViewGroup) detail.findViewById(R.id.rdvLayout);
		View summary = rdvs.getChildAt(rdvs.getChildCount() - 1);
		// The last child of rdvLayout is the summary row; it counts the three later appointments
		// R007, R008 and R009 added in setUp.
		assertEquals("Prochains Rendez-vous | 3 Rendez-vous", text(summary));

		summary.performClick();
		Affichage_NextRDVActivity next = VegaTestSupport.follow(detail, Affichage_NextRDVActivity.class);
		assertEquals("Prochains Rendez-vous", text(next, R.id.txtBarTitle));
		ViewGroup main = (ViewGroup) next.findViewById(R.id.mainRDVLayout);
		String d1 = day(1, "EEEE d MMMM yyyy"), d3 = day(3, "EEEE d MMMM yyyy");
		// Appointments are grouped under day headings and ordered by hour within a day: 09:00
		// comes before 14:00 even though R009 was written after R008. Each timed appointment shows
		// its start with the object, then its end; the full-day R008 shows only its object.
		assertEquals("Pour le patient LEFEBVRE Jeanne | " + d1 + " | 09:00 AMI 4 | 09:30 | 14:00 Pansement | 14:15 | "
				+ d3 + " | Pilulier", text(main));

		((ViewGroup) main.getChildAt(2)).getChildAt(2).performClick();
		// Child 2 of mainRDVLayout, then its child 2, is the 14:00 Pansement row (R009), as the
		// title check below shows.
		Affichage_SingleRDVActivity single = VegaTestSupport.follow(next, Affichage_SingleRDVActivity.class);
		assertEquals("Rendez-vous du\n" + d1 + "\n14:00-14:15\nCotation ou objet du rendez-vous", text(single, R.id.detailrdvtitre1));
		assertEquals("Pansement", text(single, R.id.txtCotation));
	}

	@Test
	public void cancellationMadeFromTheNextAppointmentsIsSavedAndKeptAfterARestart() throws Exception
	{
		Affichage_DetailContactActivity detail = patientDetail(VegaTestSupport.startToFDR());
		ViewGroup rdvs = (ViewGroup) detail.findViewById(R.id.rdvLayout);
		rdvs.getChildAt(rdvs.getChildCount() - 1).performClick();
		Affichage_NextRDVActivity next = VegaTestSupport.follow(detail, Affichage_NextRDVActivity.class);
		((ViewGroup) ((ViewGroup) next.findViewById(R.id.mainRDVLayout)).getChildAt(2)).getChildAt(2).performClick();
		Affichage_SingleRDVActivity single = VegaTestSupport.follow(next, Affichage_SingleRDVActivity.class);
		// Confirming cancels R009, the appointment opened from the next-appointments list.
		confirm(single, "Annuler rendez-vous", "Confirmez-vous l'annulation du rendez-vous de LEFEBVRE Jeanne le "
				+ day(1, "EEEE d MMMM yyyy") + " de 14:00 à 14:15 ?");
		// The results are handed back one level at a time: single to next, then next (closed by
		// back) to detail.
		back(next, single);
		next.onBackPressed();
		back(detail, next);
		// Cancelling a later appointment leaves the patient's detail open, unlike cancelling
		// today's appointment in the next test.
		assertFalse(detail.isFinishing());
		savedData("<STATUTRDV>5</STATUTRDV>");

		// A fresh process reloads from the saved file, so status 5 on R009 proves the cancellation
		// was persisted and not just held in memory.
		VegaTestSupport.freshProcess();
		VegaTestSupport.startToFDR();
		assertEquals(5, VegaDataContainer.rdvArray.getRDV("R009").status.intValue());
	}

	@Test
	public void appointmentNotesAreSavedOnOkAndCancellingReturnsToTheFeuilleDeRoute() throws Exception
	{
		FDRListActivity fdr = VegaTestSupport.startToFDR();
		Affichage_DetailContactActivity detail = patientDetail(fdr);
		Affichage_SingleRDVActivity single = appointment(detail);
		String today = day(0, "EEEE d MMMM yyyy");
		// R002 runs from 07:30 to 08:00 today; the title joins the day and the hours with line
		// breaks.
		assertEquals("Rendez-vous du\n" + today + "\n07:30-08:00\nCotation ou objet du rendez-vous", text(single, R.id.detailrdvtitre1));
		assertEquals("AMI 4 + AMI 1", text(single, R.id.txtCotation));
		assertEquals("DUPRÉ Catherine", text(single, R.id.txtPrescripteur));
		EditText notes = (EditText) single.findViewById(R.id.edtNotesRdv);
		assertEquals("Glycémie capillaire avant l'injection", notes.getText().toString());
		notes.setText("Glycémie à 1,20 g/l");
		single.findViewById(R.id.btnOk).performClick();
		// OK on the appointment returns result code 3.
		assertEquals(3, shadowOf(single).getResultCode());
		back(detail, single);
		assertTrue(savedData("Glycémie à 1,20 g/l").contains("<NOTESRDV>Glycémie à 1,20 g/l</NOTESRDV>"));
		// The note change is queued as a task row naming IDRDV R002 followed by the NOTESRDV
		// column.
		assertTrue(VegaTestSupport.taskFile().contains("<P COL='IDRDV'>R002</P>\n<P COL='NOTESRDV'>Glycémie à 1,20 g/l</P>"));

		// Reopening the appointment shows the edited note, so the change reached the data the
		// screen reads.
		single = appointment(detail);
		assertEquals("Glycémie à 1,20 g/l", ((EditText) single.findViewById(R.id.edtNotesRdv)).getText().toString());
		confirm(single, "Annuler rendez-vous",
				"Confirmez-vous l'annulation du rendez-vous de LEFEBVRE Jeanne le " + today + " de 07:30 à 08:00 ?");
		back(detail, single);
		// Cancelling today's appointment closes the patient detail with code 3 as well, which
		// returns the user to the feuille de route.
		assertTrue(detail.isFinishing());
		assertEquals(3, shadowOf(detail).getResultCode());
		back(fdr, detail);
		String data = savedData("<STATUTRDV>5</STATUTRDV>");
		assertTrue(data.contains("<IDRDV>R002</IDRDV>") && data.contains("<STATUTRDV>5</STATUTRDV>"));
		// The cancellation also sets ETAT 6 on both of the appointment's séances, S001 and S002.
		assertTrue(seance(data, "S001").contains("<ETAT>6</ETAT>") && seance(data, "S002").contains("<ETAT>6</ETAT>"));
		String tasks = VegaTestSupport.taskFile();
		assertTrue(tasks.contains("<P COL='IDRDV'>R002</P>\n<P COL='STATUTRDV'>5</P>"));
		assertTrue(tasks.contains("<P COL='NUMSEANCE'>S002</P>\n<P COL='ETAT'>6</P>"));
	}

	@Test
	public void patientlessAppointmentIsCancelledThenReactivatedFromTheFeuilleDeRoute() throws Exception
	{
		FDRListActivity fdr = VegaTestSupport.startToFDR();
		ListView list = (ListView) fdr.findViewById(R.id.swipe_lv_list);
		String today = day(0, "EEEE d MMMM yyyy");
		// Row 4 of the feuille de route is R005, an appointment with no patient: its care-acts
		// button is hidden, and the confirmation message names no patient.
		VegaTestSupport.tap(list, 4);
		Affichage_SingleRDVActivity single = VegaTestSupport.follow(fdr, Affichage_SingleRDVActivity.class);
		assertEquals("Transmissions au cabinet", text(single, R.id.txtCotation));
		assertEquals(View.INVISIBLE, single.findViewById(R.id.btSoins).getVisibility());
		confirm(single, "Annuler rendez-vous", "Confirmez-vous l'annulation du rendez-vous le " + today + " de 12:00 à 12:30 ?");
		// The cancellation task is written as soon as the dialog is confirmed, before the screen
		// is closed.
		assertTrue(VegaTestSupport.taskFile().contains("<P COL='IDRDV'>R005</P>\n<P COL='STATUTRDV'>5</P>"));
		back(fdr, single);

		VegaTestSupport.tap(list, 4);
		single = VegaTestSupport.follow(fdr, Affichage_SingleRDVActivity.class);
		// A cancelled appointment offers reactivation in the same button and shows deleteImage.
		assertEquals("Activer rendez-vous", text(single, R.id.btRendezVous));
		assertEquals(View.VISIBLE, single.findViewById(R.id.deleteImage).getVisibility());
		confirm(single, "Activer rendez-vous", "Confirmez-vous la réactivation du rendez-vous le " + today + " de 12:00 à 12:30 ?");
		assertEquals(6, VegaDataContainer.rdvArray.getRDV("R005").status.intValue());
		// Reactivation sets status 6 again, and no task mentions R005 afterwards, so the
		// cancel-then-reactivate sequence leaves nothing queued for R005.
		assertFalse(VegaTestSupport.taskFile().contains("R005"));

		// an appointment already invoiced (status 7) can be neither cancelled nor changed
		back(fdr, single);
		// Row 5 opens a patient's detail; per the comment above, its first appointment has status
		// 7, so its status button is hidden.
		VegaTestSupport.tap(list, 5);
		Affichage_DetailContactActivity detail = VegaTestSupport.follow(fdr, Affichage_DetailContactActivity.class);
		single = appointment(detail);
		assertEquals(View.INVISIBLE, single.findViewById(R.id.btRendezVous).getVisibility());
	}

	@Test
	public void untickedCareActIsCancelledAndStaysSoAfterARestart() throws Exception
	{
		Affichage_SingleRDVActivity single = appointment(patientDetail(VegaTestSupport.startToFDR()));
		// cancelSoins is empty while every act of the appointment is ticked, and shows "!" once
		// one act is unticked.
		assertEquals("", text(single, R.id.cancelSoins));
		single.findViewById(R.id.btSoins).performClick();
		SoinsListActivity soins = VegaTestSupport.follow(single, SoinsListActivity.class);
		assertEquals("Annuler soins", text(soins, R.id.txtBarTitle));
		assertTrue(text(soins, R.id.detailrdvtitre1).endsWith("\nAvec LEFEBVRE Jeanne\nOrdonnance du 07/03/2014"));
		// back from a pause (another app, the screen off) the acts are listed once
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(soins);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(soins);
		ViewGroup acts = (ViewGroup) soins.findViewById(R.id.linearLayout3);
		assertEquals("AMI4 | AMI1", text(acts));
		assertTrue(((CheckBox) acts.getChildAt(0)).isChecked() && ((CheckBox) acts.getChildAt(1)).isChecked());

		// Unticking only the second act (AMI1) keeps the appointment at status 6 and queues a
		// SEANCES task with NAT 3 for S002.
		acts.getChildAt(1).performClick();
		soins.findViewById(R.id.btnOk).performClick();
		assertEquals(3, shadowOf(soins).getResultCode());
		assertEquals(6, VegaDataContainer.rdvArray.getRDV("R002").status.intValue());
		assertTrue(VegaTestSupport.taskFile().contains("<NAT>3</NAT>\n<FIC>SEANCES</FIC>"));
		assertTrue(VegaTestSupport.taskFile().contains("<P COL='NUMSEANCE'>S002</P>"));
		back(single, soins);
		assertEquals("!", text(single, R.id.cancelSoins));
		// The unticked act is stored per séance as ETAT_COTATION1 false on S002, while S001 keeps
		// true.
		String data = savedData("<ETAT_COTATION1>false</ETAT_COTATION1>");
		assertTrue(seance(data, "S002").contains("<ETAT_COTATION1>false</ETAT_COTATION1>"));
		assertTrue(seance(data, "S001").contains("<ETAT_COTATION1>true</ETAT_COTATION1>"));

		// After a restart the "!" marker and the checkbox states are rebuilt from the saved file.
		VegaTestSupport.freshProcess();
		single = appointment(patientDetail(VegaTestSupport.startToFDR()));
		assertEquals("!", text(single, R.id.cancelSoins));
		single.findViewById(R.id.btSoins).performClick();
		acts = (ViewGroup) VegaTestSupport.follow(single, SoinsListActivity.class).findViewById(R.id.linearLayout3);
		assertTrue(((CheckBox) acts.getChildAt(0)).isChecked());
		assertFalse(((CheckBox) acts.getChildAt(1)).isChecked());
	}

	@Test
	public void okWithNothingChangedKeepsTheAppointmentAndUntickingAllCancelsIt() throws Exception
	{
		Affichage_SingleRDVActivity single = appointment(patientDetail(VegaTestSupport.startToFDR()));
		single.findViewById(R.id.btSoins).performClick();
		SoinsListActivity soins = VegaTestSupport.follow(single, SoinsListActivity.class);
		soins.findViewById(R.id.btnOk).performClick();
		// OK with no box changed returns 3 and writes no task at all.
		assertEquals(3, shadowOf(soins).getResultCode());
		assertEquals(6, VegaDataContainer.rdvArray.getRDV("R002").status.intValue());
		assertFalse(VegaTestSupport.taskFile().contains("TACHE"));
		back(single, soins);

		single.findViewById(R.id.btSoins).performClick();
		soins = VegaTestSupport.follow(single, SoinsListActivity.class);
		ViewGroup acts = (ViewGroup) soins.findViewById(R.id.linearLayout3);
		// Unticking both acts cancels the whole appointment: result code 10, status 5 on R002, and
		// an ETAT 6 task for the séances.
		acts.getChildAt(0).performClick();
		acts.getChildAt(1).performClick();
		soins.findViewById(R.id.btnOk).performClick();
		assertEquals(10, shadowOf(soins).getResultCode());
		assertEquals(5, VegaDataContainer.rdvArray.getRDV("R002").status.intValue());
		String tasks = VegaTestSupport.taskFile();
		assertTrue(tasks.contains("<P COL='IDRDV'>R002</P>\n<P COL='STATUTRDV'>5</P>"));
		assertTrue(tasks.contains("<P COL='NUMSEANCE'>S001</P>\n<P COL='ETAT'>6</P>"));
		back(single, soins);
		// The care-acts result 10 also makes the appointment screen finish with 10.
		assertTrue(single.isFinishing());
		assertEquals(10, shadowOf(single).getResultCode());
	}

	@Test
	public void prescriptionNoteIsEditedAndSaved() throws Exception
	{
		Affichage_DetailContactActivity detail = patientDetail(VegaTestSupport.startToFDR());
		((ViewGroup) detail.findViewById(R.id.ordoLayout)).getChildAt(0).performClick();
		Edition_NoteOrdoActivity ordo = VegaTestSupport.follow(detail, Edition_NoteOrdoActivity.class);
		assertEquals("Ordonnance", text(ordo, R.id.txtBarTitle));
		assertEquals("Cotation de l'ordonnance du 07/03/2014", text(ordo, R.id.detailordotitre1));
		assertEquals("AMI 4 + AMI 1", text(ordo, R.id.txtCotation));
		assertEquals("DUPRÉ Catherine", text(ordo, R.id.txtPrescripteur));
		EditText notes = (EditText) ordo.findViewById(R.id.edtNotesOrdo);
		assertTrue(notes.getText().toString().startsWith("Pansement de l'ulcère"));
		notes.setText("Pansement tous les deux jours");
		ordo.findViewById(R.id.btnOk).performClick();
		// OK on the note screen returns 3; after the handover the note is saved in NOTES and
		// queued as an ORDO_COMPLEMENT task.
		assertEquals(3, shadowOf(ordo).getResultCode());
		back(detail, ordo);
		assertTrue(savedData("deux jours").contains("<NOTES>Pansement tous les deux jours</NOTES>"));
		assertTrue(VegaTestSupport.taskFile().contains("<FIC>ORDO_COMPLEMENT</FIC>"));
		assertTrue(VegaTestSupport.taskFile().contains("<P COL='NOTES'>Pansement tous les deux jours</P>"));
	}
}
