/*
 * Robolectric tests of text notes and biology reports for patient B001: each opens the patient's
 * detail from the day list, opens a list, edits in an editor and checks the list rows, the record
 * in the data file and the task file. AsyncTasks run inline so saves are done before assertions,
 * and setup adds an older second report without stools. close() plays the system's part when an
 * editor finishes: it pauses the editor, delivers its result to the list and resumes the list, in
 * that order. record() cuts one record out of the data file, and rows() renders a list as text
 * with "+" for added and "*" for modified entries.
 */
package com.obnezo.vega;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs 21 (text notes) and 22 (biology reports), from the patient detail of LEFEBVRE Jeanne (B001). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-w400dp-h1000dp")
public class NotesRapportsTest
{
	@Before
	public void setUp() throws Exception
	{
		VegaTestSupport.freshProcess();
		// Every AsyncTask then runs on the calling thread, so its writes are finished as soon as
		// the call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// not in demo mode, and a second report of B001, older, with no stool
		VegaTestSupport.saveDataFile(VegaTestSupport.demoFile("demo=\"YES\" ", "", "<FIC ssv=\"RAPPORTBIO\">",
				"<FIC ssv=\"RAPPORTBIO\"><RAPPORTBIO><REF>RB002</REF><REFBENEF>B001</REFBENEF><DATE>20140307</DATE>"
						+ "<TENSION1>12</TENSION1><DIURESEUNITE>ml</DIURESEUNITE></RAPPORTBIO>"));
	}

	/** Feuille de route -> Patients -> LEFEBVRE Jeanne -> the documents row given. */
	private static <T extends Activity> T openDocuments(int rowId, Class<T> cls)
	{
		FDRListActivity fdr = VegaTestSupport.startToFDR();
		fdr.findViewById(R.id.btnPatients).performClick();
		PatientsListActivity pl = VegaTestSupport.follow(fdr, PatientsListActivity.class);
		ListView list = (ListView) pl.findViewById(R.id.listContact);
		// The scan has no bound, so the patient's row must be among the visible rows.
		int i = 0;
		while (!VegaTestSupport.rowText(list, i).contains("LEFEBVRE"))
			i++;
		// The row index is passed as the view's index, position and id alike.
		list.performItemClick(list.getChildAt(i), i, i);
		Affichage_DetailContactActivity dc = VegaTestSupport.follow(pl, Affichage_DetailContactActivity.class);
		// The row is looked up inside the included documents block of the detail.
		dc.findViewById(R.id.included_documents).findViewById(rowId).performClick();
		return VegaTestSupport.follow(dc, cls);
	}

	/** Taps a row of the list (or the "+" of the top bar when row < 0) and returns the editor opened. */
	private static <T extends Activity> T open(Activity list, int listId, int row, Class<T> cls)
	{
		ListView lv = (ListView) list.findViewById(listId);
		if (row < 0)
			list.findViewById(R.id.included_topbarnotes).findViewById(R.id.imgBarR).performClick();
		else
			lv.performItemClick(lv.getChildAt(row), row, row);
		return VegaTestSupport.follow(list, cls);
	}

	/** The editor, finished, closes as the system closes it: its result goes to the list, which resumes. */
	private static void close(Activity editor, Activity list)
	{
		// Runs the work posted by the editor's button so its finish is done before the check.
		VegaTestSupport.idle(0);
		assertTrue(editor.isFinishing());
		// The list gets the result before its onResume, as the system orders them, so the list
		// refreshes with the change.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(editor);
		shadowOf(list).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
		VegaTestSupport.idle(0);
	}

	private static void delete(Activity editor, int choiceId)
	{
		editor.findViewById(R.id.btnDel).performClick();
		// The dialog's choice is btnTelAndVega (phone and Vega) or btnTelOnly (phone only).
		ShadowDialog.getLatestDialog().findViewById(choiceId).performClick();
	}

	private static void type(Activity a, int id, String text)
	{
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Each row as "title | date", with "+" or "*" in front for the added or modified icon. */
	private static String rows(Activity list, int listId)
	{
		ListView lv = (ListView) list.findViewById(listId);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++) {
			ImageView img = (ImageView) lv.getChildAt(i).findViewById(R.id.imgStatut);
			// 0 when the row has no status icon, giving no prefix.
			int icon = img.getDrawable() == null ? 0 : shadowOf(img.getDrawable()).getCreatedFromResId();
			sb.append(icon == R.drawable.statut_add ? "+" : icon == R.drawable.statut_edit ? "*" : "")
					.append(VegaTestSupport.rowText(lv, i)).append("\n");
		}
		return sb.toString();
	}

	/** The record of the data file with this ref. */
	private static String record(String ref) throws Exception
	{
		// The greedy .* skips to the last matching record, and the tempered part never crosses a
		// closing tag of the same kind, so the capture runs from that one record's opening tag to
		// its close; with no match the whole file comes back unchanged.
		return VegaTestSupport.dataFile().replaceAll("(?s).*(<(NOTES|RAPPORTBIO)>(?:(?!</\\2>).)*<REF>" + ref + "</REF>.*?</\\2>).*", "$1");
	}

	@Test
	public void job21NoteCreatedEditedDeleted() throws Exception
	{
		NotesListActivity list = openDocuments(R.id.rowNotes, NotesListActivity.class);
		// B001 starts with one note.
		assertEquals("Accès au domicile | samedi 8 mars 2014\n", rows(list, R.id.listNotes));

		Edition_NoteActivity ed = open(list, R.id.listNotes, -1, Edition_NoteActivity.class);
		// The hint holds the default title "Note du ..." used when no title is typed, and the new
		// row must show it.
		String title = ((EditText) ed.findViewById(R.id.edtTitreNote)).getHint().toString();
		assertTrue(title.startsWith("Note du "));
		// A note being created has no delete button.
		assertEquals(View.GONE, ed.findViewById(R.id.btnDel).getVisibility());
		type(ed, R.id.edtContenuNote, "Pansement refait");
		ed.findViewById(R.id.btnOk).performClick();
		close(ed, list);
		// The new note is second among B001's notes.
		String created = VegaDataContainer.notesArray.getNotes("B001", true).get(1).ref;
		// The second row is the new note with "+", then a date of the form weekday, day, month,
		// year.
		assertTrue(rows(list, R.id.listNotes).matches("Accès au domicile \\| samedi 8 mars 2014\n\\+" + title + " \\| \\S+ \\d+ \\S+ \\d{4}\n"));
		assertTrue(record(created).contains("<ADDED>1</ADDED>"));
		assertTrue(record(created).contains("<TITRE>" + title + "</TITRE><CONTENU>Pansement refait</CONTENU>"));
		// A creation is queued as NAT 1 with FIC [NOTE].
		assertTrue(VegaTestSupport.taskFile().contains("<NAT>1</NAT>\n<FIC>[NOTE]</FIC>"));
		assertTrue(VegaTestSupport.taskFile().contains("<P COL='TITRE'>" + title + "</P>\n<P COL='CONTENU'>Pansement refait</P>"));

		ed = open(list, R.id.listNotes, 0, Edition_NoteActivity.class);
		assertEquals("Code du portail : 2417. En cas d'absence, clé chez la gardienne.",
				((EditText) ed.findViewById(R.id.edtContenuNote)).getText().toString());
		type(ed, R.id.edtTitreNote, "Accès à l'immeuble");
		ed.findViewById(R.id.btnOk).performClick();
		close(ed, list);
		assertTrue(rows(list, R.id.listNotes).startsWith("*Accès à l'immeuble | samedi 8 mars 2014\n+"));
		// The modified note lists its changed fields, and NAT 2 is queued.
		assertTrue(record("N001").contains("<MODIFIED_FIELDS>[TITRE, TYPE, REFBENEF]</MODIFIED_FIELDS>"));
		assertTrue(VegaTestSupport.taskFile().contains("<NAT>2</NAT>"));

		// deleted from the phone and from Vega: the pending change gives way to a removal
		ed = open(list, R.id.listNotes, 0, Edition_NoteActivity.class);
		delete(ed, R.id.btnTelAndVega);
		close(ed, list);
		// After the deletion only the new note remains, while N001 stays in the file marked
		// REMOVED.
		assertTrue(rows(list, R.id.listNotes).startsWith("+" + title));
		assertEquals(1, ((ListView) list.findViewById(R.id.listNotes)).getChildCount());
		assertTrue(record("N001").contains("<REMOVED>1</REMOVED>"));
		// The queued NAT 2 for N001 is dropped in favour of a NAT 3 removal.
		assertFalse(VegaTestSupport.taskFile().contains("<NAT>2</NAT>"));
		assertTrue(VegaTestSupport.taskFile().contains("<NAT>3</NAT>\n<FIC>[NOTE]</FIC>"));
		assertTrue(VegaTestSupport.taskFile().contains("<P COL='REF'>N001</P>\n<P COL='TYPE'>2</P>"));
	}

	@Test
	public void job22ReportCreatedEditedDeletedAndListedByDate() throws Exception
	{
		RapportListActivity list = openDocuments(R.id.rowRapport, RapportListActivity.class);
		// by date, not by weekday name ("dimanche" < "vendredi")
		assertEquals("Rapport biologique | vendredi 7 mars 2014\nRapport biologique | dimanche 9 mars 2014\n",
				rows(list, R.id.listRapports));

		Edition_RapportActivity ed = open(list, R.id.listRapports, -1, Edition_RapportActivity.class);
		// The stool amount stays hidden until a stool option such as s2 is chosen.
		assertEquals(View.INVISIBLE, ed.findViewById(R.id.selleValue).getVisibility());
		type(ed, R.id.tension1, "14");
		type(ed, R.id.tension2, "9");
		type(ed, R.id.pouls, "82");
		type(ed, R.id.dextroMatin, "1,10");
		type(ed, R.id.diurese, "900");
		ed.findViewById(R.id.button_one).performClick();
		ed.findViewById(R.id.s2).performClick();
		assertEquals(View.VISIBLE, ed.findViewById(R.id.selleValue).getVisibility());
		ed.findViewById(R.id.sv2).performClick();
		ed.findViewById(R.id.btnOk).performClick();
		close(ed, list);
		// The new report is third in B001's list.
		String created = VegaDataContainer.rapportArray.getRapport("B001", true).get(2).ref;
		assertTrue(rows(list, R.id.listRapports).matches("(Rapport biologique \\| \\S+ \\d mars 2014\n){2}\\+Rapport biologique \\| .*\n"));
		assertTrue(record(created).contains("<ADDED>1</ADDED>"));
		assertTrue(record(created).contains("<TENSION1>14</TENSION1><TENSION2>9</TENSION2><GLYCEMIEM>1,10</GLYCEMIEM>"
				+ "<DIURESE>900</DIURESE><DIURESEUNITE>ml</DIURESEUNITE><POULS>82</POULS><SELLES>diarrhee</SELLES><SELLESQTE>XXX</SELLESQTE>"));
		assertTrue(VegaTestSupport.taskFile().contains("<P COL='REF'>" + created + "</P>\n<P COL='TYPE'>1</P>"));
		assertTrue(VegaTestSupport.taskFile().contains("<P COL='SELLES'>diarrhee</P>\n<P COL='SELLESQTE'>XXX</P>"));

		// RB001: the form shows it; the pulse changes and the stools go to "none"
		ed = open(list, R.id.listRapports, 1, Edition_RapportActivity.class);
		assertEquals("Lantus", ((EditText) ed.findViewById(R.id.insulineMatin)).getText().toString());
		assertTrue(((android.widget.RadioButton) ed.findViewById(R.id.button_three)).isChecked());
		assertTrue(((android.widget.RadioButton) ed.findViewById(R.id.sv1)).isChecked());
		type(ed, R.id.pouls, "70");
		ed.findViewById(R.id.s0).performClick();
		ed.findViewById(R.id.btnOk).performClick();
		close(ed, list);
		assertTrue(rows(list, R.id.listRapports).contains("*Rapport biologique | dimanche 9 mars 2014\n"));
		assertTrue(record("RB001").contains("<MODIFIED_FIELDS>[POULS, SELLES, SELLESQTE, TYPE, REFBENEF, DATE]</MODIFIED_FIELDS>"));
		// Choosing s0 removes the SELLES element from the record, and the task sends an empty
		// SELLES column.
		assertFalse(record("RB001").contains("<SELLES>"));
		// Report tasks also carry FIC [NOTE].
		assertTrue(VegaTestSupport.taskFile().contains("<NAT>2</NAT>\n<FIC>[NOTE]</FIC>"));
		assertTrue(VegaTestSupport.taskFile().contains("<P COL='POULS'>70</P>\n<P COL='SELLES'></P>"));

		// RB002 deleted from the phone only: no task
		String tasks = VegaTestSupport.taskFile();
		ed = open(list, R.id.listRapports, 0, Edition_RapportActivity.class);
		delete(ed, R.id.btnTelOnly);
		close(ed, list);
		assertFalse(rows(list, R.id.listRapports).contains("7 mars"));
		assertTrue(record("RB002").contains("<REMOVED>1</REMOVED>"));
		// Apart from <DA> elements the task file is unchanged, so a deletion from the phone only
		// queues no task.
		assertEquals(tasks.replaceAll("<DA>.*</DA>", ""), VegaTestSupport.taskFile().replaceAll("<DA>.*</DA>", ""));
	}

	@Test
	public void emptyTitleIsRefusedAndCancelKeepsTheNote() throws Exception
	{
		NotesListActivity list = openDocuments(R.id.rowNotes, NotesListActivity.class);
		Edition_NoteActivity ed = open(list, R.id.listNotes, 0, Edition_NoteActivity.class);
		type(ed, R.id.edtTitreNote, "");
		ed.findViewById(R.id.btnOk).performClick();
		// An empty title is refused with a toast and the editor stays open.
		assertEquals("Le titre est obligatoire", ShadowToast.getTextOfLatestToast());
		assertFalse(ed.isFinishing());
		ed.findViewById(R.id.btnCancel).performClick();
		// Cancelling leaves the list and the data unchanged and queues no task.
		close(ed, list);
		assertEquals("Accès au domicile | samedi 8 mars 2014\n", rows(list, R.id.listNotes));
		assertFalse(VegaTestSupport.taskFile().contains("TACHE"));
	}

	@Test
	public void unchangedReportWithoutStoolIsNotSavedAgain() throws Exception
	{
		RapportListActivity list = openDocuments(R.id.rowRapport, RapportListActivity.class);
		String data = VegaTestSupport.dataFile();
		Edition_RapportActivity ed = open(list, R.id.listRapports, 0, Edition_RapportActivity.class);
		assertEquals("12", ((EditText) ed.findViewById(R.id.tension1)).getText().toString());
		ed.findViewById(R.id.btnOk).performClick();
		close(ed, list);
		// Saving unchanged values returns result code 2 and leaves the data file byte for byte as
		// it was.
		assertEquals(2, shadowOf(ed).getResultCode());
		// The lookbehind split keeps each row's newline, so the first row can be compared whole.
		assertEquals("Rapport biologique | vendredi 7 mars 2014\n", rows(list, R.id.listRapports).split("(?<=\n)")[0]);
		assertEquals(data, VegaTestSupport.dataFile());
		assertFalse(VegaTestSupport.taskFile().contains("TACHE"));
	}

	@Test
	public void reportEditedBeforeLeavingTheAppBrieflyIsSavedAndSent() throws Exception
	{
		RapportListActivity list = openDocuments(R.id.rowRapport, RapportListActivity.class);
		Edition_RapportActivity ed = open(list, R.id.listRapports, 1, Edition_RapportActivity.class);
		type(ed, R.id.pouls, "70");
		ed.findViewById(R.id.s0).performClick();
		// the user leaves the app briefly
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(ed);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(ed);
		ed.findViewById(R.id.btnOk).performClick();
		close(ed, list);
		assertTrue(record("RB001").contains("<POULS>70</POULS>"));
		assertTrue(VegaTestSupport.taskFile().contains("<P COL='POULS'>70</P>\n<P COL='SELLES'></P>"));
	}

	@Test
	public void newNoteDeletedEverywhereLeavesNoTask() throws Exception
	{
		NotesListActivity list = openDocuments(R.id.rowNotes, NotesListActivity.class);
		Edition_NoteActivity ed = open(list, R.id.listNotes, -1, Edition_NoteActivity.class);
		// A note saved with no content still queues NAT 1; deleting it everywhere then leaves no
		// task at all.
		ed.findViewById(R.id.btnOk).performClick();
		close(ed, list);
		assertTrue(VegaTestSupport.taskFile().contains("<NAT>1</NAT>"));
		ed = open(list, R.id.listNotes, 1, Edition_NoteActivity.class);
		delete(ed, R.id.btnTelAndVega);
		close(ed, list);
		assertEquals("Accès au domicile | samedi 8 mars 2014\n", rows(list, R.id.listNotes));
		assertFalse(VegaTestSupport.taskFile().contains("TACHE"));
	}

	@Test
	public void noteWithoutContentStaysWithoutOneWhenAnotherIsSaved() throws Exception
	{
		// N001 loses its CONTENU element before the app starts.
		VegaTestSupport.saveDataFile(VegaTestSupport.demoFile("demo=\"YES\" ", "", "<CONTENU>Code du portail : 2417. En cas d'absence, clé chez la gardienne.</CONTENU>", ""));
		NotesListActivity list = openDocuments(R.id.rowNotes, NotesListActivity.class);
		Edition_NoteActivity ed = open(list, R.id.listNotes, -1, Edition_NoteActivity.class);
		ed.findViewById(R.id.btnOk).performClick();
		close(ed, list);
		// Saving another note must not give N001 a content element.
		assertTrue(record("N001").endsWith("<TITRE>Accès au domicile</TITRE></NOTES>"));

		// A fresh process reloads from the file, so the empty content is what was saved.
		VegaTestSupport.freshProcess();
		list = openDocuments(R.id.rowNotes, NotesListActivity.class);
		ed = open(list, R.id.listNotes, 0, Edition_NoteActivity.class);
		assertEquals("", ((EditText) ed.findViewById(R.id.edtContenuNote)).getText().toString());
	}
}
