/*
 * Robolectric tests for the contacts and patients lists, a person's detail, creating, editing and
 * deleting contacts and patients, the call, SMS and e-mail hand-offs, and a patient's linked
 * contacts. Each test starts from a fresh process, with paused AsyncTasks run inline. start saves
 * the demo data as a non-demo file, plus any extra replacement pairs, and opens the feuille de
 * route. The helpers bar, detail and follow move from screen to screen. back hands over a finished
 * screen's result code and Intent and resumes the caller. screen, rows and find read what is
 * displayed, and the assertions check it against the data file, the task file and toasts.
 */
package com.obnezo.vega;

import static com.obnezo.vega.VegaTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 to 16: contacts and patients lists, detail, create, edit, delete, call, a patient's contacts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-w400dp-h1000dp")
public class ContactsTest
{
	@Before
	public void setUp()
	{
		// The process is reset first so that no state from an earlier test survives.
		freshProcess();
		// AsyncTask work runs synchronously on the calling thread, so lists and saves are complete
		// by the time a click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void listsAreSortedWithStatusIconsAndOpenTheDetail() throws Exception
	{
		// The two replacement pairs mark contact C002 as modified and patient B003 as added; they
		// surface as the statut_edit icon on MOREAU Thierry and the statut_add icon on ROUX
		// Simone.
		FDRListActivity fdr = start("<REFCONTACT>C002</REFCONTACT>", "<REFCONTACT>C002</REFCONTACT><MODIFIED>1</MODIFIED>",
				"<BENEFIC><REFBENEF>B003</REFBENEF>", "<BENEFIC><REFBENEF>B003</REFBENEF><ADDED>1</ADDED>");
		ContactListActivity contacts = bar(fdr, R.id.btnContacts, ContactListActivity.class);
		assertEquals("Liste des Contacts", text(contacts, R.id.txtBarTitle));
		// Rows are sorted by name and show name and function; with icons, each row gives its
		// drawable resource id, or 0 for none.
		assertEquals("BONNET Sylvie | Kinésithérapeute\nMOREAU Thierry | Pharmacien\nROUSSEL Claire | Médecin", rows(contacts, false));
		assertEquals("0 " + R.drawable.statut_edit + " 0", rows(contacts, true));
		assertEquals("Détails du Médecin | Nom | ROUSSEL Claire | Fonction | Médecin | Coordonnées | Téléphone 1 | 04 78 24 63 90"
				+ " | Téléphone 2 | 06 84 12 55 07 | Adresse | 2 place Grandclément\n69100 Villeurbanne", screen(detail(contacts, 2)));

		PatientsListActivity patients = bar(contacts, R.id.btnPatients, PatientsListActivity.class);
		assertEquals("Liste des Patients", text(patients, R.id.txtBarTitle));
		assertEquals("GARNIER Paul\nLEFEBVRE Jeanne\nROUX Simone", rows(patients, false));
		assertEquals("0 0 " + R.drawable.statut_add, rows(patients, true));
		assertEquals("LEFEBVRE Jeanne", text(detail(patients, 1), R.id.txtBarTitle));
	}

	@Test
	@Config(qualifiers = "fr-w400dp-h250dp")
	public void aRowScrolledIntoTheViewOfAnAddedOneShowsNoStaleStatus() throws Exception
	{
		// On this 250dp-high screen only part of the list fits, and C001 (BONNET Sylvie, first
		// row) is marked added.
		ContactListActivity contacts = bar(start("<REFCONTACT>C001</REFCONTACT>", "<REFCONTACT>C001</REFCONTACT><ADDED>1</ADDED>"),
				R.id.btnContacts, ContactListActivity.class);
		ListView list = (ListView) contacts.findViewById(R.id.listContact);
		assertEquals(R.drawable.statut_add + " 0", rows(contacts, true));
		// Scrolling by one row height plus one pixel pushes the first row out, so its recycled
		// view is reused for a later row; that row must not keep the add icon.
		list.scrollListBy(list.getChildAt(0).getHeight() + 1);
		idle(0);
		assertEquals("MOREAU Thierry | Pharmacien", rowText(list, 1));
		assertEquals("ROUSSEL Claire | Médecin", rowText(list, 2));
		assertEquals("0 0", rows(contacts, true));
	}

	@Test
	public void newContactNeedsANameThenIsListedSavedAndQueued() throws Exception
	{
		ContactListActivity contacts = bar(start(), R.id.btnContacts, ContactListActivity.class);
		Edition_DetailContactActivity edit = bar(contacts, R.id.imgBarR, Edition_DetailContactActivity.class);
		assertEquals("Nouveau contact", text(edit, R.id.txtBarTitle));
		edit.findViewById(R.id.btnOk).performClick();
		// Saving without a name shows a toast and keeps the editor open.
		assertEquals("Le nom est obligatoire", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		type(edit, R.id.edtNom, "ARNAUD", R.id.edtPrenom, "Luc", R.id.edtFonction, "Orthophoniste", R.id.edtTel1, "04 78 11 22 33");
		edit.findViewById(R.id.btnOk).performClick();
		back(edit, contacts);
		// The new contact is placed by name sort and carries the added icon.
		assertTrue(rows(contacts, false).startsWith("ARNAUD Luc | Orthophoniste\nBONNET Sylvie"));
		assertTrue(rows(contacts, true).startsWith(R.drawable.statut_add + " 0"));
		// (?s) lets .* cross line breaks; the new CONTACTS element starts with ADDED 1 and holds
		// only the fields that were typed.
		assertTrue(dataFile().matches("(?s).*<CONTACTS>\n<ADDED>1</ADDED>[^\n]*<NOM>ARNAUD</NOM><PRENOM>Luc</PRENOM>"
				+ "<TEL1>04 78 11 22 33</TEL1><PROFESSION>Orthophoniste</PROFESSION></CONTACTS>.*"));
		// Creating the contact queues a task with NAT 1 on CONTACTS that holds the typed columns.
		assertTrue(taskFile().matches("(?s).*<NAT>1</NAT>\n<FIC>CONTACTS</FIC>.*<P COL='NOM'>ARNAUD</P>.*<P COL='TEL1'>04 78 11 22 33</P>.*"));
	}

	@Test
	public void detailOfAPatientAndAContactShowsTheirSections() throws Exception
	{
		FDRListActivity fdr = startToFDR();
		// Row 1 of the feuille de route is LEFEBVRE Jeanne; her detail lists contact details,
		// today's appointment, contacts, prescriptions, documents, notes, insured person and
		// remarks.
		VegaTestSupport.tap((ListView) fdr.findViewById(R.id.swipe_lv_list), 1);
		assertEquals("LEFEBVRE Jeanne | Coordonnées | Téléphone 1 | 04 78 84 52 17 | Téléphone 2 | 06 12 48 77 30"
				+ " | E-mail | jeanne.lefebvre@example.org | Adresse | 14 rue Paul Verlaine\nBâtiment B, 2e étage\n69100 Villeurbanne"
				+ " | Rendez-vous du jour | lundi 10 mars 2014 : | 07:30-08:00 | AMI 4 + AMI 1 (3/10) | Contacts | 2 contacts"
				+ " | Ordonnances | AMI 4 + AMI 1 | fin le 17/03/2014 | Documents | Rapports | 1 document | Notes | 1 note"
				+ " | Notes vocales | (Aucune note) | Photos | (Aucune image) | Assuré | Nom | LEFEBVRE Robert"
				+ " | N° de sécurité sociale | 135036926604238 | Téléphone 1 | 04 78 84 52 17 | Caisse | 016919881"
				+ " | Remarques | Diabétique de type 2, vit avec son mari", screen(follow(fdr, Affichage_DetailContactActivity.class)));

		// Row 3 is MOREAU Thierry, a contact with a work address, a home address and an
		// appointment today.
		VegaTestSupport.tap((ListView) fdr.findViewById(R.id.swipe_lv_list), 3);
		assertEquals("Détails du Contact | Nom | MOREAU Thierry | Fonction | Pharmacien | Coordonnées | Téléphone 1 | 04 72 44 15 63"
				+ " | Téléphone 3 | 06 32 57 19 84 | E-mail | t.moreau@example.org | Adresse Pro | 47 cours Émile Zola\n69100 Villeurbanne"
				+ " | Adresse Perso | 9 allée des Tilleuls\n69500 Bron | Rendez-vous du jour | lundi 10 mars 2014 : | 10:30-10:45"
				+ " | Récupérer la commande de pansements | Remarques | Commandes de pansements avant 10 h",
				screen(follow(fdr, Affichage_DetailContactActivity.class)));
	}

	@Test
	public void numbersHandOffToSmsAndDialerAndTheEmailToASendApp() throws Exception
	{
		// Contact row 0 is BONNET Sylvie.
		Affichage_DetailContactActivity detail = detail(bar(start(), R.id.btnContacts, ContactListActivity.class), 0);
		Dialog dialog = numberDialog(detail, R.id.txttel1);
		// SMS opens an ACTION_VIEW on an sms: URI and closes the number dialog.
		dialog.findViewById(R.id.btnSMS).performClick();
		Intent sms = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " sms:04 78 93 21 57", sms.getAction() + " " + sms.getData());
		assertFalse(dialog.isShowing());

		numberDialog(detail, R.id.txttel2).findViewById(R.id.btnTelephone).performClick();
		// Without CALL_PHONE, tapping call only requests the permission, and no call Intent is
		// started until the result arrives.
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(detail).getNextStartedActivity().getAction());
		assertNull(shadowOf(detail).getNextStartedActivity());
		shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
		// The grant is delivered with request code 10001, which makes the screen start ACTION_CALL
		// on the number chosen before the request.
		detail.onRequestPermissionsResult(10001, new String[] { Manifest.permission.CALL_PHONE }, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:06 71 24 88 10", call.getAction() + " " + call.getData());
		// With the permission already held, call starts directly.
		numberDialog(detail, R.id.txttel1).findViewById(R.id.btnTelephone).performClick();
		assertEquals("tel:04 78 93 21 57", shadowOf(detail).getNextStartedActivity().getData().toString());

		detail.findViewById(R.id.txteMail).performClick();
		Intent mail = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "s.bonnet.kine@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void editOfAPatientWithABirthDatePickedByTouchIsSavedAndQueued() throws Exception
	{
		// The replacement removes GARNIER Paul's birth date, so the date field starts empty and is
		// filled through the picker.
		Affichage_DetailContactActivity detail = detail(bar(start("<DATENAISS>19450911</DATENAISS>", ""), R.id.btnPatients,
				PatientsListActivity.class), 0);
		Edition_DetailContactActivity edit = bar(detail, R.id.imgBarR, Edition_DetailContactActivity.class);
		assertEquals("GARNIER Paul", text(edit, R.id.txtBarTitle));
		assertEquals("04 78 68 30 92", text(edit, R.id.edtTel1));
		type(edit, R.id.edtTel2, "06 11 22 33 44");
		View field = edit.findViewById(R.id.edtDateOfBirth);
		// A touch at the field's center opens the DatePickerDialog read below.
		touch(field, field.getWidth() / 2f, field.getHeight() / 2f);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month index 8 is September, as the dd/MM/yyyy text
		// checked next shows.
		picker.updateDate(1945, 8, 11);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("11/09/1945", text(edit, R.id.edtDateOfBirth));
		edit.findViewById(R.id.btnOk).performClick();
		back(edit, detail);
		assertTrue(screen(detail).contains("Téléphone 1 | 04 78 68 30 92 | Téléphone 2 | 06 11 22 33 44"));
		// MODIFIED_FIELDS lists only the changed columns, in the order they were edited.
		assertTrue(dataFile().contains("<MODIFIED_FIELDS>[TEL2, DATENAISS]</MODIFIED_FIELDS><REFBENEF>B002</REFBENEF>"));
		assertTrue(dataFile().contains("<TEL2>06 11 22 33 44</TEL2><ADRESSE1>5 rue Francis de Pressensé</ADRESSE1>"));
		assertTrue(dataFile().contains("<DATENAISS>19450911</DATENAISS>"));
		// The edit is queued as NAT 2 on BENEFIC and holds only the two changed columns before the
		// closing TACHE tag.
		assertTrue(taskFile().matches("(?s).*<NAT>2</NAT>\n<FIC>BENEFIC</FIC>.*<P COL='TEL2'>06 11 22 33 44</P>\n<P COL='DATENAISS'>19450911</P>\n</TACHE>.*"));
	}

	@Test
	public void contactIsDeletedAndAPatientOnlyOnThePhone() throws Exception
	{
		ContactListActivity contacts = bar(start(), R.id.btnContacts, ContactListActivity.class);
		Affichage_DetailContactActivity detail = detail(contacts, 1);
		Edition_DetailContactActivity edit = bar(detail, R.id.imgBarR, Edition_DetailContactActivity.class);
		// Row 1 of the contacts list is MOREAU Thierry (C002). For a contact the phone-only button
		// is gone, so deletion always reaches the task file.
		Dialog dialog = delete(edit, "Supprimer le contact", "Supprimer le contact :");
		assertEquals(View.GONE, dialog.findViewById(R.id.btnTelOnly).getVisibility());
		dialog.findViewById(R.id.btnTelAndVega).performClick();
		back(edit, detail);
		back(detail, contacts);
		assertEquals("BONNET Sylvie | Kinésithérapeute\nROUSSEL Claire | Médecin", rows(contacts, false));
		// The contact stays in the data file, marked REMOVED 1, but leaves the list.
		assertTrue(dataFile().contains("<REMOVED>1</REMOVED><REFCONTACT>C002</REFCONTACT>"));
		assertTrue(taskFile().matches("(?s).*<NAT>3</NAT>\n<FIC>CONTACTS</FIC>.*<P COL='REFCONTACT'>C002</P>.*"));

		PatientsListActivity patients = bar(contacts, R.id.btnPatients, PatientsListActivity.class);
		detail = detail(patients, 2);
		edit = bar(detail, R.id.imgBarR, Edition_DetailContactActivity.class);
		delete(edit, "Supprimer le patient", "Supprimer le patient :").findViewById(R.id.btnTelAndVega).performClick();
		// Deleting a patient from both the phone and Vega is refused with a toast, and the editor
		// stays open.
		assertEquals("La suppression d'un patient dans Vega n'est pas autorisée depuis le téléphone", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		delete(edit, "Supprimer le patient", "Supprimer le patient :").findViewById(R.id.btnTelOnly).performClick();
		back(edit, detail);
		back(detail, patients);
		assertEquals("GARNIER Paul\nLEFEBVRE Jeanne", rows(patients, false));
		assertTrue(dataFile().contains("<REMOVED>1</REMOVED><REFBENEF>B003</REFBENEF>"));
		// Phone-only deletion marks B003 as REMOVED but queues no task for it.
		assertFalse(taskFile().contains("B003"));
	}

	@Test
	public void patientContactsListDoctorsAndLinksANewAndAnExistingContact() throws Exception
	{
		// The replacements add doctor M002 (BLANC Hugo) and a prescription O002 from him for B001,
		// so he appears as a prescribing doctor of LEFEBVRE Jeanne.
		FDRListActivity fdr = start("<FIC ssv=\"MEDECINS\">", "<FIC ssv=\"MEDECINS\"><MEDECINS><NUMPRESCRI>M002</NUMPRESCRI><NOM>BLANC</NOM>"
				+ "<PRENOM>Hugo</PRENOM></MEDECINS>", "<FIC ssv=\"ORDO\">", "<FIC ssv=\"ORDO\"><ORDO><NUMORDO>O002</NUMORDO>"
				+ "<DATEPRESCR>20140301</DATEPRESCR><NUMPRESCRI>M002</NUMPRESCRI><REFBENEF>B001</REFBENEF><TXCOTATION>AMI 2</TXCOTATION></ORDO>");
		Affichage_DetailContactActivity patient = detail(bar(fdr, R.id.btnPatients, PatientsListActivity.class), 1);
		linkedContactActivity linked = bar(patient, R.id.rowContacts, linkedContactActivity.class);
		assertEquals("Contacts du patient | Médecin traitant | ROUSSEL Claire | Médecin prescripteur | BLANC Hugo"
				+ " | Kinésithérapeute | BONNET Sylvie", screen(linked));
		tapText(linked, "BLANC Hugo");
		// A prescribing doctor's detail includes the cotation of his prescriptions under
		// Traitements.
		assertTrue(screen(follow(linked, Affichage_DetailContactActivity.class))
				.matches("Détails du Médecin \\| Nom \\| BLANC Hugo \\| Fonction \\| Médecin Prescripteur \\|.* Traitements \\| AMI 2"));

		Edition_DetailContactActivity edit = follow(addLinked(linked, R.id.btnNewContact), Edition_DetailContactActivity.class);
		type(edit, R.id.edtNom, "ARNAUD");
		edit.findViewById(R.id.btnOk).performClick();
		back(edit, linked);
		// A contact created from this screen is linked to the patient and listed under "Autres
		// contacts".
		assertTrue(screen(linked).endsWith("Kinésithérapeute | BONNET Sylvie | Autres contacts | ARNAUD"));

		ContactListActivity picker = follow(addLinked(linked, R.id.btnSearchContact), ContactListActivity.class);
		// The picker lists only MOREAU Thierry, the one contact not already linked to this
		// patient.
		assertEquals("MOREAU Thierry | Pharmacien", rows(picker, false));
		VegaTestSupport.tap((ListView) picker.findViewById(R.id.listContact), 0);
		back(picker, linked);
		assertTrue(screen(linked).endsWith("BONNET Sylvie | Pharmacien | MOREAU Thierry | Autres contacts | ARNAUD"));
		assertTrue(dataFile().contains("<REFCONTACT>C002</REFCONTACT><REFBENEF>B001</REFBENEF></PATCONTACT>"));
		// The back-reference \1 requires the new contact's generated REFCONTACT to be the one used
		// in its PATCONTACT link.
		assertTrue(dataFile().matches("(?s).*<REFCONTACT>(\\w+)</REFCONTACT><NOM>ARNAUD</NOM>.*<REFCONTACT>\\1</REFCONTACT><REFBENEF>B001</REFBENEF></PATCONTACT>.*"));
		// The tasks must appear in order: ARNAUD created, then linked, then C002 edited with
		// IDCATEG 9999999, then C002 linked.
		assertTrue(taskFile().matches("(?s).*<NAT>1</NAT>\n<FIC>CONTACTS</FIC>.*'NOM'>ARNAUD<.*<NAT>1</NAT>\n<FIC>PATCONTACT</FIC>.*<NAT>2</NAT>\n"
				+ "<FIC>CONTACTS</FIC>.*'REFCONTACT'>C002</P>\n<P COL='IDCATEG'>9999999<.*<NAT>1</NAT>\n<FIC>PATCONTACT</FIC>.*'REFCONTACT'>C002<.*"));
	}

	@Test
	public void linkRemovedForThisPatientAndThePatientStaysTheOneEdited() throws Exception
	{
		Affichage_DetailContactActivity patient = detail(bar(start(), R.id.btnPatients, PatientsListActivity.class), 1);
		linkedContactActivity linked = bar(patient, R.id.rowContacts, linkedContactActivity.class);
		tapText(linked, "BONNET Sylvie");
		Affichage_DetailContactActivity contact = follow(linked, Affichage_DetailContactActivity.class);
		Edition_DetailContactActivity edit = bar(contact, R.id.imgBarR, Edition_DetailContactActivity.class);
		// Opened from a patient's contacts, the delete button removes the link rather than the
		// contact; btnTelAndVega is labelled as applying to all patients.
		Dialog dialog = delete(edit, "Retirer le contact", "Retirer ce contact :");
		assertEquals("pour tous les patients", ((TextView) dialog.findViewById(R.id.btnTelAndVega)).getText().toString());
		dialog.findViewById(R.id.btnTelOnly).performClick();
		back(edit, contact);
		back(contact, linked);
		assertEquals("Contacts du patient | Médecin traitant | ROUSSEL Claire", screen(linked));
		// Phone-only removal deletes the patient's only PATCONTACT row from the data file and
		// queues a NAT 3 PATCONTACT task for PC001.
		assertFalse(dataFile().contains("<PATCONTACT>"));
		assertTrue(taskFile().matches("(?s).*<NAT>3</NAT>\n<FIC>PATCONTACT</FIC>.*PC001.*"));

		linked.onBackPressed();
		back(linked, patient);
		((ViewGroup) patient.findViewById(R.id.ordoLayout)).getChildAt(0).performClick();
		// After visiting a contact's detail, the patient's screen must still act for B001, both
		// when opening a prescription and in its editor.
		assertEquals("B001", shadowOf(patient).getNextStartedActivity().getStringExtra("refPatient"));
		assertEquals("LEFEBVRE Jeanne", text(bar(patient, R.id.imgBarR, Edition_DetailContactActivity.class), R.id.txtBarTitle));
	}

	/** Launches the app on the demo data made a non-demo file (tasks written), with the given replacements. */
	private static FDRListActivity start(String... replacements) throws Exception
	{
		// The demo-flag pair always comes first, followed by the caller's pairs.
		saveDataFile(demoFile(Stream.concat(Stream.of("demo=\"YES\" ", ""), Arrays.stream(replacements)).toArray(String[]::new)));
		return startToFDR();
	}

	/** Clicks a view of the screen and returns the screen it opens. */
	private static <T extends Activity> T bar(Activity from, int button, Class<T> cls)
	{
		// The click must start the activity of cls, which follow then returns.
		from.findViewById(button).performClick();
		return follow(from, cls);
	}

	private static Affichage_DetailContactActivity detail(ContactListActivity list, int row)
	{
		// Rows follow the sorted order shown on screen.
		VegaTestSupport.tap((ListView) list.findViewById(R.id.listContact), row);
		return follow(list, Affichage_DetailContactActivity.class);
	}

	/** Taps the edit screen's delete button, whose label is checked, and returns the dialog it shows. */
	private static Dialog delete(Edition_DetailContactActivity edit, String label, String title)
	{
		// The button label tells whether the editor will delete or unlink; the dialog title is
		// checked separately.
		assertEquals(label, text(edit, R.id.btnDel));
		edit.findViewById(R.id.btnDel).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	private static Activity addLinked(linkedContactActivity linked, int button)
	{
		// imgBarR opens a choice dialog, and the chosen button must close it. linked is returned
		// so that follow can find the screen that the button started.
		linked.findViewById(R.id.imgBarR).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Que souhaitez-vous faire ?", shadowOf(dialog).getTitle().toString());
		dialog.findViewById(button).performClick();
		assertFalse(dialog.isShowing());
		return linked;
	}

	private static Dialog numberDialog(Activity detail, int id)
	{
		detail.findViewById(id).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog title repeats the number exactly as the tapped field shows it.
		assertEquals("Contacter le " + text(detail, id), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	/** The screen that was left returns: its result, then onResume, as the system delivers them. */
	private static void back(Activity done, Activity to)
	{
		// Idling first lets the finishing screen's posted work complete. The result Intent is
		// passed too, because screens such as the picker return data in it.
		idle(0);
		assertTrue(done.isFinishing());
		shadowOf(to).callOnActivityResult(0, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(to);
		idle(0);
	}

	private static void type(Activity a, Object... idsAndTexts)
	{
		// Arguments alternate as view id then text; an odd count throws when the missing text is
		// read.
		for (int i = 0; i < idsAndTexts.length; i += 2)
			((TextView) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Each row's texts, or with icons its status icon (the drawable's resource id, 0 for none). */
	private static String rows(Activity a, boolean icons)
	{
		// Only rows currently attached to the ListView are read, so rows scrolled off screen are
		// not counted.
		ListView list = (ListView) a.findViewById(R.id.listContact);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			ImageView img = (ImageView) list.getChildAt(i).findViewById(R.id.imgStatut);
			sb.append(i == 0 ? "" : icons ? " " : "\n").append(!icons ? rowText(list, i)
					: img.getDrawable() == null ? 0 : shadowOf(img.getDrawable()).getCreatedFromResId());
		}
		return sb.toString();
	}

	private static void touch(View v, float x, float y)
	{
		// Sends a down at time 0 and an up at 50 ms at the same point, then idles 500 ms so the
		// tap's handlers run before any dialog is read.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(500);
	}

	/** Clicks the row of a built list that shows this text. */
	private static void tapText(Activity a, String text)
	{
		// Clicks the parent of the matching TextView, which is the row that carries the click
		// listener.
		View v = find(a.findViewById(android.R.id.content), text);
		assertNotNull(text, v);
		((View) v.getParent()).performClick();
	}

	private static View find(View v, String text)
	{
		// Depth-first; the first TextView whose whole text equals the given text wins, otherwise
		// null is returned.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (find(((ViewGroup) v).getChildAt(i), text) != null)
				return find(((ViewGroup) v).getChildAt(i), text);
		return null;
	}

	/** The visible texts of the screen above the bottom bar, joined by " | ". */
	private static String screen(Activity a)
	{
		StringBuilder sb = new StringBuilder();
		collect(a.findViewById(android.R.id.content), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb)
	{
		// An invisible view hides its whole subtree, and the bottom bar is always left out. A
		// TextView's own text is added before any children.
		if (v.getVisibility() != View.VISIBLE || v.getId() == R.id.included_bottombar)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			collect(((ViewGroup) v).getChildAt(i), sb);
	}
}
