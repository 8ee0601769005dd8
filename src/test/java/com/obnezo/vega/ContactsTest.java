package com.obnezo.vega;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
		VegaTestSupport.freshProcess();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void listsAreSortedWithStatusIconsAndOpenTheDetail() throws Exception
	{
		FDRListActivity fdr = start("<REFCONTACT>C002</REFCONTACT>", "<REFCONTACT>C002</REFCONTACT><MODIFIED>1</MODIFIED>",
				"<BENEFIC><REFBENEF>B003</REFBENEF>", "<BENEFIC><REFBENEF>B003</REFBENEF><ADDED>1</ADDED>");
		ContactListActivity contacts = bar(fdr, R.id.btnContacts, ContactListActivity.class);
		assertEquals("Liste des Contacts", title(contacts));
		ListView list = (ListView) contacts.findViewById(R.id.listContact);
		assertEquals("BONNET Sylvie | Kinésithérapeute", VegaTestSupport.rowText(list, 0));
		assertEquals("MOREAU Thierry | Pharmacien", VegaTestSupport.rowText(list, 1));
		assertEquals("ROUSSEL Claire | Médecin", VegaTestSupport.rowText(list, 2));
		assertEquals(0, icon(list, 0));
		assertEquals(R.drawable.statut_edit, icon(list, 1));
		tapRow(list, 2);
		Affichage_DetailContactActivity doctor = VegaTestSupport.follow(contacts, Affichage_DetailContactActivity.class);
		assertTrue(screen(doctor).startsWith("Détails du Médecin | Nom | ROUSSEL Claire | Fonction | Médecin | Coordonnées"
				+ " | Téléphone 1 | 04 78 24 63 90 | Téléphone 2 | 06 84 12 55 07 | Adresse | 2 place Grandclément\n69100 Villeurbanne"));

		PatientsListActivity patients = bar(contacts, R.id.btnPatients, PatientsListActivity.class);
		assertEquals("Liste des Patients", title(patients));
		list = (ListView) patients.findViewById(R.id.listContact);
		assertEquals(3, list.getCount());
		assertEquals("GARNIER Paul", VegaTestSupport.rowText(list, 0));
		assertEquals("LEFEBVRE Jeanne", VegaTestSupport.rowText(list, 1));
		assertEquals("ROUX Simone", VegaTestSupport.rowText(list, 2));
		assertEquals(R.drawable.statut_add, icon(list, 2));
		tapRow(list, 1);
		assertEquals("LEFEBVRE Jeanne", title(VegaTestSupport.follow(patients, Affichage_DetailContactActivity.class)));
	}

	@Test
	public void newContactNeedsANameThenIsListedSavedAndQueued() throws Exception
	{
		ContactListActivity contacts = bar(start(), R.id.btnContacts, ContactListActivity.class);
		contacts.findViewById(R.id.imgBarR).performClick();
		Edition_DetailContactActivity edit = VegaTestSupport.follow(contacts, Edition_DetailContactActivity.class);
		assertEquals("Nouveau contact", title(edit));
		edit.findViewById(R.id.btnOk).performClick();
		assertEquals("Le nom est obligatoire", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		type(edit, R.id.edtNom, "ARNAUD");
		type(edit, R.id.edtPrenom, "Luc");
		type(edit, R.id.edtFonction, "Orthophoniste");
		type(edit, R.id.edtTel1, "04 78 11 22 33");
		edit.findViewById(R.id.btnOk).performClick();
		back(edit, contacts);
		ListView list = (ListView) contacts.findViewById(R.id.listContact);
		assertEquals("ARNAUD Luc | Orthophoniste", VegaTestSupport.rowText(list, 0));
		assertEquals(R.drawable.statut_add, icon(list, 0));
		assertTrue(VegaTestSupport.dataFile().matches("(?s).*<CONTACTS>\n<ADDED>1</ADDED>[^\n]*<NOM>ARNAUD</NOM><PRENOM>Luc</PRENOM>"
				+ "<TEL1>04 78 11 22 33</TEL1><PROFESSION>Orthophoniste</PROFESSION></CONTACTS>.*"));
		assertTrue(VegaTestSupport.taskFile().matches("(?s).*<NAT>1</NAT>\n<FIC>CONTACTS</FIC>.*<P COL='NOM'>ARNAUD</P>.*<P COL='TEL1'>04 78 11 22 33</P>.*"));
	}

	@Test
	public void detailOfAPatientAndAContactShowsTheirSections() throws Exception
	{
		FDRListActivity fdr = VegaTestSupport.startToFDR();
		tapRow((ListView) fdr.findViewById(R.id.swipe_lv_list), 1);
		String patient = screen(VegaTestSupport.follow(fdr, Affichage_DetailContactActivity.class));
		assertTrue(patient, patient.startsWith("LEFEBVRE Jeanne | Coordonnées | Téléphone 1 | 04 78 84 52 17 | Téléphone 2 | 06 12 48 77 30"
				+ " | E-mail | jeanne.lefebvre@example.org | Adresse | 14 rue Paul Verlaine\nBâtiment B, 2e étage\n69100 Villeurbanne"));
		assertTrue(patient, patient.contains("lundi 10 mars 2014 : | 07:30-08:00 | AMI 4 + AMI 1 (3/10)"));
		assertTrue(patient, patient.contains("Contacts | 2 contacts | Ordonnances | AMI 4 + AMI 1 | fin le 17/03/2014"));
		assertTrue(patient, patient.contains("Rapports | 1 document | Notes | 1 note | Notes vocales | (Aucune note) | Photos | (Aucune image)"));
		assertTrue(patient, patient.contains("Assuré | Nom | LEFEBVRE Robert | N° de sécurité sociale | 135036926604238"));
		assertTrue(patient, patient.endsWith("Remarques | Diabétique de type 2, vit avec son mari"));

		tapRow((ListView) fdr.findViewById(R.id.swipe_lv_list), 3);
		String contact = screen(VegaTestSupport.follow(fdr, Affichage_DetailContactActivity.class));
		assertTrue(contact, contact.startsWith("Détails du Contact | Nom | MOREAU Thierry | Fonction | Pharmacien | Coordonnées"
				+ " | Téléphone 1 | 04 72 44 15 63 | Téléphone 3 | 06 32 57 19 84 | E-mail | t.moreau@example.org"));
		assertTrue(contact, contact.contains("Adresse Perso | 9 allée des Tilleuls\n69500 Bron"));
		assertTrue(contact, contact.contains("lundi 10 mars 2014 : | 10:30-10:45 | Récupérer la commande de pansements"));
		assertTrue(contact, contact.endsWith("Remarques | Commandes de pansements avant 10 h"));
	}

	@Test
	public void numbersHandOffToSmsAndDialerAndTheEmailToASendApp() throws Exception
	{
		ContactListActivity contacts = bar(start(), R.id.btnContacts, ContactListActivity.class);
		tapRow((ListView) contacts.findViewById(R.id.listContact), 0);
		Affichage_DetailContactActivity detail = VegaTestSupport.follow(contacts, Affichage_DetailContactActivity.class);

		Dialog dialog = numberDialog(detail, R.id.txttel1);
		dialog.findViewById(R.id.btnSMS).performClick();
		Intent sms = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms:04 78 93 21 57", sms.getData().toString());
		assertFalse(dialog.isShowing());

		dialog = numberDialog(detail, R.id.txttel2);
		dialog.findViewById(R.id.btnTelephone).performClick();
		assertArrayEquals(new String[] { Manifest.permission.CALL_PHONE }, shadowOf(detail).getLastRequestedPermission().requestedPermissions);
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(detail).getNextStartedActivity().getAction());
		assertNull(shadowOf(detail).getNextStartedActivity());
		shadowOf(VegaTestSupport.app()).grantPermissions(Manifest.permission.CALL_PHONE);
		detail.onRequestPermissionsResult(10001, new String[] { Manifest.permission.CALL_PHONE }, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:06 71 24 88 10", call.getData().toString());
		numberDialog(detail, R.id.txttel1).findViewById(R.id.btnTelephone).performClick();
		assertEquals("tel:04 78 93 21 57", shadowOf(detail).getNextStartedActivity().getData().toString());

		detail.findViewById(R.id.txteMail).performClick();
		Intent mail = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "s.bonnet.kine@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void editOfAContactIsSavedAndQueued() throws Exception
	{
		ContactListActivity contacts = bar(start(), R.id.btnContacts, ContactListActivity.class);
		tapRow((ListView) contacts.findViewById(R.id.listContact), 1);
		Affichage_DetailContactActivity detail = VegaTestSupport.follow(contacts, Affichage_DetailContactActivity.class);
		detail.findViewById(R.id.imgBarR).performClick();
		Edition_DetailContactActivity edit = VegaTestSupport.follow(detail, Edition_DetailContactActivity.class);
		assertEquals("MOREAU Thierry", title(edit));
		assertEquals("04 72 44 15 63", ((EditText) edit.findViewById(R.id.edtTel1)).getText().toString());
		type(edit, R.id.edtTel2, "06 11 22 33 44");
		edit.findViewById(R.id.btnOk).performClick();
		back(edit, detail);
		assertTrue(screen(detail).contains("Téléphone 2 | 06 11 22 33 44 | Téléphone 3 | 06 32 57 19 84"));
		assertTrue(VegaTestSupport.dataFile().contains("<TEL2>06 11 22 33 44</TEL2>"));
		assertTrue(VegaTestSupport.taskFile().matches("(?s).*<NAT>2</NAT>\n<FIC>CONTACTS</FIC>.*<P COL='TEL2'>06 11 22 33 44</P>\n</TACHE>.*"));
	}

	@Test
	public void birthDateIsPickedByTouchAndSavedForAPatientThatHadNone() throws Exception
	{
		PatientsListActivity patients = bar(start("<DATENAISS>19450911</DATENAISS>", ""), R.id.btnPatients, PatientsListActivity.class);
		tapRow((ListView) patients.findViewById(R.id.listContact), 0);
		Affichage_DetailContactActivity detail = VegaTestSupport.follow(patients, Affichage_DetailContactActivity.class);
		detail.findViewById(R.id.imgBarR).performClick();
		Edition_DetailContactActivity edit = VegaTestSupport.follow(detail, Edition_DetailContactActivity.class);
		assertEquals("GARNIER Paul", title(edit));
		touch(edit.findViewById(R.id.edtDateOfBirth));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		picker.updateDate(1945, 8, 11);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		VegaTestSupport.idle(0);
		assertEquals("11/09/1945", ((TextView) edit.findViewById(R.id.edtDateOfBirth)).getText().toString());
		edit.findViewById(R.id.btnOk).performClick();
		assertTrue(edit.isFinishing());
		assertTrue(VegaTestSupport.dataFile().contains("<MODIFIED_FIELDS>[DATENAISS]</MODIFIED_FIELDS><REFBENEF>B002</REFBENEF>"));
		assertTrue(VegaTestSupport.dataFile().contains("<DATENAISS>19450911</DATENAISS>"));
		assertTrue(VegaTestSupport.taskFile().contains("<P COL='DATENAISS'>19450911</P>"));
	}


	@Test
	public void contactIsDeletedAndAPatientOnlyOnThePhone() throws Exception
	{
		FDRListActivity fdr = start();
		ContactListActivity contacts = bar(fdr, R.id.btnContacts, ContactListActivity.class);
		tapRow((ListView) contacts.findViewById(R.id.listContact), 1);
		Affichage_DetailContactActivity detail = VegaTestSupport.follow(contacts, Affichage_DetailContactActivity.class);
		Edition_DetailContactActivity edit = edit(detail);
		Dialog dialog = delete(edit, "Supprimer le contact", "Supprimer le contact :");
		assertEquals(View.GONE, dialog.findViewById(R.id.btnTelOnly).getVisibility());
		dialog.findViewById(R.id.btnTelAndVega).performClick();
		back(edit, detail);
		back(detail, contacts);
		assertEquals(2, ((ListView) contacts.findViewById(R.id.listContact)).getCount());
		assertTrue(VegaTestSupport.dataFile().contains("<REMOVED>1</REMOVED><REFCONTACT>C002</REFCONTACT>"));
		assertTrue(VegaTestSupport.taskFile().matches("(?s).*<NAT>3</NAT>\n<FIC>CONTACTS</FIC>.*<P COL='REFCONTACT'>C002</P>.*"));

		PatientsListActivity patients = bar(contacts, R.id.btnPatients, PatientsListActivity.class);
		tapRow((ListView) patients.findViewById(R.id.listContact), 2);
		detail = VegaTestSupport.follow(patients, Affichage_DetailContactActivity.class);
		edit = edit(detail);
		delete(edit, "Supprimer le patient", "Supprimer le patient :").findViewById(R.id.btnTelAndVega).performClick();
		assertEquals("La suppression d'un patient dans Vega n'est pas autorisée depuis le téléphone", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		delete(edit, "Supprimer le patient", "Supprimer le patient :").findViewById(R.id.btnTelOnly).performClick();
		back(edit, detail);
		back(detail, patients);
		assertEquals("GARNIER Paul", VegaTestSupport.rowText((ListView) patients.findViewById(R.id.listContact), 0));
		assertEquals(2, ((ListView) patients.findViewById(R.id.listContact)).getCount());
		assertTrue(VegaTestSupport.dataFile().contains("<REMOVED>1</REMOVED><REFBENEF>B003</REFBENEF>"));
		assertFalse(VegaTestSupport.taskFile().contains("B003"));
	}

	@Test
	public void patientContactsListDoctorsAndLinksANewAndAnExistingContact() throws Exception
	{
		FDRListActivity fdr = start("<FIC ssv=\"MEDECINS\">", "<FIC ssv=\"MEDECINS\"><MEDECINS><NUMPRESCRI>M002</NUMPRESCRI><NOM>BLANC</NOM>"
				+ "<PRENOM>Hugo</PRENOM><TEL1>04 78 00 00 01</TEL1></MEDECINS>", "<FIC ssv=\"ORDO\">", "<FIC ssv=\"ORDO\"><ORDO><NUMORDO>O002</NUMORDO>"
				+ "<DATEPRESCR>20140301</DATEPRESCR><NUMPRESCRI>M002</NUMPRESCRI><REFBENEF>B001</REFBENEF><TXCOTATION>AMI 2</TXCOTATION></ORDO>");
		linkedContactActivity linked = contacts(lefebvre(fdr));
		assertEquals("Contacts du patient | Médecin traitant | ROUSSEL Claire | Médecin prescripteur | BLANC Hugo | Kinésithérapeute"
				+ " | BONNET Sylvie", screen(linked));
		tapText(linked, "BLANC Hugo");
		String doctor = screen(VegaTestSupport.follow(linked, Affichage_DetailContactActivity.class));
		assertTrue(doctor, doctor.contains("Fonction | Médecin Prescripteur"));
		assertTrue(doctor, doctor.contains("AMI 2"));

		Edition_DetailContactActivity edit = VegaTestSupport.follow(addLinked(linked, R.id.btnNewContact), Edition_DetailContactActivity.class);
		type(edit, R.id.edtNom, "ARNAUD");
		edit.findViewById(R.id.btnOk).performClick();
		back(edit, linked);
		assertTrue(screen(linked), screen(linked).endsWith("Kinésithérapeute | BONNET Sylvie | Autres contacts | ARNAUD"));

		ContactListActivity picker = VegaTestSupport.follow(addLinked(linked, R.id.btnSearchContact), ContactListActivity.class);
		ListView list = (ListView) picker.findViewById(R.id.listContact);
		assertEquals(1, list.getCount());
		assertEquals("MOREAU Thierry | Pharmacien", VegaTestSupport.rowText(list, 0));
		tapRow(list, 0);
		back(picker, linked);
		assertTrue(screen(linked), screen(linked).endsWith("BONNET Sylvie | Pharmacien | MOREAU Thierry | Autres contacts | ARNAUD"));
		String data = VegaTestSupport.dataFile();
		assertTrue(data.contains("<REFCONTACT>C002</REFCONTACT><REFBENEF>B001</REFBENEF></PATCONTACT>"));
		assertTrue(data.matches("(?s).*<REFCONTACT>(\\w+)</REFCONTACT><NOM>ARNAUD</NOM>.*<REFCONTACT>\\1</REFCONTACT><REFBENEF>B001</REFBENEF></PATCONTACT>.*"));
		String tasks = VegaTestSupport.taskFile();
		assertTrue(tasks.matches("(?s).*<NAT>1</NAT>\n<FIC>CONTACTS</FIC>.*<P COL='NOM'>ARNAUD</P>.*"));
		assertTrue(tasks.matches("(?s).*<NAT>2</NAT>\n<FIC>CONTACTS</FIC>.*<P COL='REFCONTACT'>C002</P>\n<P COL='IDCATEG'>9999999</P>.*"));
		assertTrue(tasks.matches("(?s).*<NAT>1</NAT>\n<FIC>PATCONTACT</FIC>.*<P COL='REFCONTACT'>C002</P>.*"));
	}

	@Test
	public void linkRemovedForThisPatientAndThePatientStaysTheOneEdited() throws Exception
	{
		Affichage_DetailContactActivity patient = lefebvre(start());
		linkedContactActivity linked = contacts(patient);
		tapText(linked, "BONNET Sylvie");
		Affichage_DetailContactActivity contact = VegaTestSupport.follow(linked, Affichage_DetailContactActivity.class);
		Edition_DetailContactActivity edit = edit(contact);
		Dialog dialog = delete(edit, "Retirer le contact", "Retirer ce contact :");
		assertEquals("pour tous les patients", ((TextView) dialog.findViewById(R.id.btnTelAndVega)).getText().toString());
		((TextView) dialog.findViewById(R.id.btnTelOnly)).performClick();
		back(edit, contact);
		back(contact, linked);
		assertEquals("Contacts du patient | Médecin traitant | ROUSSEL Claire", screen(linked));
		assertFalse(VegaTestSupport.dataFile().contains("<PATCONTACT>"));
		assertTrue(VegaTestSupport.taskFile().matches("(?s).*<NAT>3</NAT>\n<FIC>PATCONTACT</FIC>.*PC001.*"));

		linked.onBackPressed();
		back(linked, patient);
		((ViewGroup) patient.findViewById(R.id.ordoLayout)).getChildAt(0).performClick();
		assertEquals("B001", shadowOf(patient).getNextStartedActivity().getStringExtra("refPatient"));
		assertEquals("LEFEBVRE Jeanne", title(edit(patient)));
	}

	/** Launches the app on the demo data made a non-demo file (tasks written), with the given replacements. */
	private static FDRListActivity start(String... replacements) throws Exception
	{
		String[] all = new String[replacements.length + 2];
		all[0] = "demo=\"YES\" ";
		all[1] = "";
		System.arraycopy(replacements, 0, all, 2, replacements.length);
		VegaTestSupport.saveDataFile(VegaTestSupport.demoFile(all));
		return VegaTestSupport.startToFDR();
	}

	private static <T extends Activity> T bar(Activity from, int button, Class<T> cls)
	{
		from.findViewById(button).performClick();
		return VegaTestSupport.follow(from, cls);
	}

	private static Affichage_DetailContactActivity lefebvre(FDRListActivity fdr)
	{
		PatientsListActivity patients = bar(fdr, R.id.btnPatients, PatientsListActivity.class);
		tapRow((ListView) patients.findViewById(R.id.listContact), 1);
		return VegaTestSupport.follow(patients, Affichage_DetailContactActivity.class);
	}

	private static linkedContactActivity contacts(Affichage_DetailContactActivity patient)
	{
		patient.findViewById(R.id.rowContacts).performClick();
		return VegaTestSupport.follow(patient, linkedContactActivity.class);
	}

	private static Edition_DetailContactActivity edit(Activity detail)
	{
		detail.findViewById(R.id.imgBarR).performClick();
		return VegaTestSupport.follow(detail, Edition_DetailContactActivity.class);
	}

	/** Taps the edit screen's delete button, whose label is checked, and returns the dialog it shows. */
	private static Dialog delete(Edition_DetailContactActivity edit, String label, String title)
	{
		assertEquals(label, ((TextView) edit.findViewById(R.id.btnDel)).getText().toString());
		edit.findViewById(R.id.btnDel).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	private static Activity addLinked(linkedContactActivity linked, int button)
	{
		linked.findViewById(R.id.imgBarR).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Que souhaitez-vous faire ?", shadowOf(dialog).getTitle().toString());
		dialog.findViewById(button).performClick();
		assertFalse(dialog.isShowing());
		return linked;
	}

	private static Dialog numberDialog(Activity detail, int id)
	{
		TextView number = (TextView) detail.findViewById(id);
		number.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Contacter le " + number.getText(), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	/** The screen that was left returns: its result, then onResume, as the system delivers them. */
	private static void back(Activity done, Activity to)
	{
		VegaTestSupport.idle(0);
		assertTrue(done.isFinishing());
		shadowOf(to).callOnActivityResult(0, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(to);
		VegaTestSupport.idle(0);
	}

	private static void type(Activity a, int id, String text)
	{
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String title(Activity a)
	{
		return ((TextView) a.findViewById(R.id.txtBarTitle)).getText().toString();
	}

	private static int icon(ListView list, int position)
	{
		ImageView img = (ImageView) list.getChildAt(position).findViewById(R.id.imgStatut);
		return img.getDrawable() == null ? 0 : shadowOf(img.getDrawable()).getCreatedFromResId();
	}

	/** A finger's tap (down then up) in the middle of the row. */
	private static void tapRow(ListView list, int position)
	{
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		touch(list, list.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
	}

	private static void touch(View v)
	{
		touch(v, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	private static void touch(View v, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		VegaTestSupport.idle(500);
	}

	/** Clicks the row of a built list that shows this text. */
	private static void tapText(Activity a, String text)
	{
		View v = find(a.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		((View) v.getParent()).performClick();
	}

	private static View find(View v, String text)
	{
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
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
		if (v.getVisibility() != View.VISIBLE || v.getId() == R.id.included_bottombar)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}
}
