/*
 * Shows and edits one person record chosen by the "kind" extra: a contact (C), a doctor (M) or a
 * patient (P), each read from and written back to the shared arrays in VegaDataContainer. onCreate
 * loads the record by its "ref" extra and trims the form to the fields that kind uses. It also
 * wires Cancel, Delete and OK. OK compares each field of that kind with the stored value, calls
 * modifyItem with a field tag for every change and assigns the new value, then runs SaveDataTask
 * when the record's modifiedStatut flag is set. SaveDataTask writes the data file, queues an added
 * or modified task in VegaDataContainer.taskArray and closes the screen. Cancel, Back and the
 * delete dialog's callback may remove records or contact–patient links, and the activity result
 * tells the caller whether something was added, cancelled or deleted.
 */
package com.obnezo.vega;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.vega.classes.NVSBeneficiaire;
import com.obnezo.vega.classes.NVSContact;
import com.obnezo.vega.classes.NVSDate;
import com.obnezo.vega.classes.NVSLienContactBeneficiaire;
import com.obnezo.vega.classes.NVSLienContactBeneficiaireArray;
import com.obnezo.vega.classes.NVSMedecin;
import com.obnezo.vega.classes.NVSObject;
import com.obnezo.vega.classes.NVSTasks;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

public class Edition_DetailContactActivity extends Activity {
	private LinearLayout layout;
	/**
	 * tv and edt are scratch references reassigned to whichever view is being set up, so their
	 * value at any point is whatever the last findViewById stored in them.
	 */
	TextView tv;
	EditText edt;
	ImageButton bt;
	/**
	 * Selects the record type, "C", "M" or "P", always compared case-insensitively; getObject
	 * returns null for any other value.
	 */
	private String kind;
	/**
	 * Key of the edited record; OK uses it to look the record up again in the contact, doctor or
	 * patient array before writing fields.
	 */
	private String ref;
	/**
	 * Patient whose contacts list opened this screen; blanked for non-patient kinds unless
	 * bFromLinked is set, and used to find the single link removed by a TELONLY delete.
	 */
	private String refPatient;
	/**
	 * Marks the record as new: Delete is hidden, the keyboard is not forced hidden, Cancel or Back
	 * remove the record from its array, and SaveDataTask queues an added task instead of a
	 * modified one.
	 */
	private boolean newcontact=false;
	/**
	 * When set, OK gives a contact the category "9999999", SaveDataTask queues only added tasks
	 * and returns NEW_CONTACT_OK, and Cancel returns NEW_CONTACT_CANCEL.
	 */
	private boolean addlinked;
	/**
	 * Read from the "Linked" extra, false when absent; it turns Delete into removing links instead
	 * of deleting the record.
	 */
	private boolean bFromLinked;
	/**
	 * Kept so that a second quick tap on OK with an empty name can cancel the toast already shown.
	 */
	private Toast WarningToast = null;
	/**
	 * Birth date as a Date, null until one is parsed from the patient or picked in the dialog; OK
	 * writes a birth date only while it is non-null.
	 */
	private Date date;
	/**
	 * Birth date text shown in the form, dd/MM/yyyy, or "" when none is known.
	 */
	private String dateOfBirth = "";
	/**
	 * firstDateOfBirth holds the birth date as first displayed, dd/MM/yyyy, and stays null when
	 * none was loaded.
	 */
	private String firstDateOfBirth = null;
	/**
	 * Starts at the current time and is moved to the birth date when one parses; the date picker
	 * opens on its year, month and day.
	 */
	GregorianCalendar calendar = new GregorianCalendar();
	/**
	 * Id passed to showDialog and matched in onCreateDialog to build the date picker.
	 */
	static final int DATE_DIALOG_ID = 0;
	/**
	 * Only the one of patient, contact and medecin that matches kind is looked up in onCreate.
	 */
	private NVSBeneficiaire patient;
	private NVSContact contact;
	private NVSMedecin medecin;
	
	/**
	 * Returns the record field matching kind, so OK can set the shared modifiedStatut and
	 * addedStatut flags without branching on the type.
	 */
	private NVSObject getObject() {
		if (kind.equalsIgnoreCase("M")) {
			return medecin;
		} else {
			if (kind.equalsIgnoreCase("P")) {
				return patient;
			} else {
				if (kind.equalsIgnoreCase("C")) {
					return contact;
				} else {
					return null;
				}
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editioncontact);

		// cette méthode permet de récupérer les infos envoyées pa
		// l'activité appelante
		Bundle b = getIntent().getExtras();
		// getString yields null for a missing key and getBoolean yields false, so absent flags
		// mean an existing record edited outside a linked list.
		this.ref = b.getString("ref");
		this.kind = b.getString("kind");
		this.newcontact = b.getBoolean("newcontact");
		this.addlinked = b.getBoolean("addlinked");
		this.bFromLinked = b.getBoolean("Linked", false);
		this.refPatient = b.getString("refpatient");

		// The birth-date rows exist only for patients. Every other kind hides them and blanks
		// refPatient, unless the contact was opened from a patient's contacts list.
		if (kind.equalsIgnoreCase("P") == false) {
			this.findViewById(R.id.vDateOfBirth).setVisibility(View.GONE);
			this.findViewById(R.id.trDateOfBirth).setVisibility(View.GONE);
			if (!bFromLinked) this.refPatient = "";
		} else {
			this.findViewById(R.id.vDateOfBirth).setVisibility(View.VISIBLE);
			this.findViewById(R.id.trDateOfBirth).setVisibility(View.VISIBLE);
			// Looked up here by refPatient; the patient branch further down looks it up again by
			// ref and overwrites both this field and date.
			patient = VegaDataContainer.patientArray.getPatient(refPatient);
			// If the stored date cannot be parsed, date stays null and the field stays empty until
			// a date is picked.
			try {
				date = NVSDate.stringToDate(patient.dateNaissance, "");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// nullitéfiage des champs
		eraseForm();

		// Becomes the top bar title; stays "" for a kind that matches no branch.
		String nomPrenom = "";
		tv = (TextView) findViewById(R.id.edtDateOfBirth);
		tv.setEnabled(true);
		Button btnsup = (Button) findViewById(R.id.btnDel);
		// For contacts this is overridden below with INVISIBLE, which keeps the button's space in
		// the layout instead of collapsing it.
		if (newcontact)
			btnsup.setVisibility(View.GONE);

		// Contacts keep every field editable and show both the professional and the personal
		// address blocks.
		if (kind.equalsIgnoreCase("C")) {
			tv = (TextView) findViewById(R.id.txtadrlabel);
			tv.setText("Adresse Pro");
			tv = (TextView) findViewById(R.id.txtAdrPerso);
			tv.setText("Adresse Perso");

			contact = VegaDataContainer.contactArray.getContact(ref);
			if (newcontact)
				nomPrenom = "Nouveau contact";
			else
				nomPrenom = contact.getNomPrenom();
			String fonction = contact.profession;
			String tel1 = contact.getTelephone_1();
			String tel2 = contact.getTelephone_2();
			String tel3 = contact.getTelephone_3();
			String tel4 = contact.getTelephone_4();
			String adr1 = contact.adresse_1;
			String adr2 = contact.adresse_2;
			String adr1dom = contact.adresse_1Dom;
			String adr2dom = contact.adresse_2Dom;
			String cp = contact.codePostal;
			String ville = contact.ville;
			String cpdom = contact.codePostalDom;
			String villedom = contact.villeDom;
			String email = contact.eMail;
			if (date != null) {
				dateOfBirth = NVSDate.formatDate(patient.dateNaissance,
						"dd/MM/yyyy");
				firstDateOfBirth = dateOfBirth;
				calendar.setTime(this.date);
			}
			String remarque = contact.remarques;

			if (newcontact)
				btnsup.setVisibility(View.INVISIBLE);
			else {
				// From a patient's contacts list the button removes the link instead of deleting
				// the contact.
				if (bFromLinked == false)
					btnsup.setText("Supprimer le contact");
				else
					btnsup.setText("Retirer le contact");
			}

			// The profession row is shown for contacts, but its separator is hidden when the
			// profession is an empty string.
			setViewVisibility(R.id.lFonction, true);
			if (fonction.equalsIgnoreCase(""))
				setViewVisibility(R.id.vFonction, false);
			setViewVisibility(R.id.lFonctionMedecin, false);

			setValue(R.id.edtNom, contact.nom);
			setValue(R.id.edtPrenom, contact.prenom);
			setValue(R.id.edtFonction, fonction);
			setValue(R.id.edtTel1, tel1);
			setValue(R.id.edtTel2, tel2);
			setValue(R.id.edtTel3, tel3);
			setValue(R.id.edtTel4, tel4);
			setValue(R.id.edtEmail, email);
			setValue(R.id.edtAdr1, adr1);
			setValue(R.id.edtAdr2, adr2);
			setValue(R.id.edtCP, cp);
			setValue(R.id.edtVille, ville);
			setValue(R.id.edtAdr1Dom, adr1dom);
			setValue(R.id.edtAdr2Dom, adr2dom);
			setValue(R.id.edtCPDom, cpdom);
			setValue(R.id.edtVilleDom, villedom);
			setValue(R.id.edtDateOfBirth, dateOfBirth);
			setValue(R.id.edtRemarque, remarque);
			// Only contacts get a multi-line remark field here.
			edt = (EditText) findViewById(R.id.edtRemarque);
			edt.setMaxLines(500);
			edt.setSingleLine(false);

		} else {
			if (kind.equalsIgnoreCase("M")) {
				tv = (TextView) findViewById(R.id.txtadrlabel);
				tv.setText("Adresse");

				// Name fields become read-only for doctors: no key listener means typing has no
				// effect, the cursor is hidden and the edit background is replaced.
				edt = (EditText) findViewById(R.id.edtNom);
				edt.setKeyListener(null);
				edt.setCursorVisible(false);
				edt.setBackgroundResource(R.drawable.vide);
				edt = (EditText) findViewById(R.id.edtPrenom);
				edt.setKeyListener(null);
				edt.setCursorVisible(false);
				edt.setBackgroundResource(R.drawable.vide);

				medecin = VegaDataContainer.medecinsArray.getMedecin(ref);

				nomPrenom = medecin.getNomPrenom();
				String tel1 = medecin.getTelephone_1();
				String tel2 = medecin.getTelephone_2();
				String adr1 = medecin.adresse_1;
				String adr2 = medecin.adresse_2;
				String cp = medecin.codePostal;
				String ville = medecin.ville;
				String email = medecin.eMail;

				// On simplifie le formulaire
				btnsup.setVisibility(View.INVISIBLE);
				// Doctors keep only name, fixed function label, two phones and one address; email,
				// personal address and remark rows are removed, and the Delete button stays
				// invisible so it takes no clicks.
				setViewVisibility(R.id.lFonction, false);
				setViewVisibility(R.id.lFonctionMedecin, true);
				setViewVisibility(R.id.lTel3, false);
				setViewVisibility(R.id.lTel4, false);
				setViewVisibility(R.id.trAdrDom1, false);
				setViewVisibility(R.id.trAdrDom2, false);

				this.findViewById(R.id.veMail).setVisibility(View.GONE);
				setViewVisibility(R.id.lMail, false);
				setViewVisibility(R.id.trCPVilleDom, false);
				setViewVisibility(R.id.trRemarque, false);
				setViewVisibility(R.id.vDom, false);
				setViewVisibility(R.id.vRemarque, false);

				setValue(R.id.edtNom, medecin.nom);
				setValue(R.id.edtPrenom, medecin.prenom);
				tv = (TextView) findViewById(R.id.edtFonctionMedecin);
				// The function shown for a doctor is fixed text, not read from the record.
				tv.setText("Médecin");
				setValue(R.id.edtTel1, tel1);
				setValue(R.id.edtTel2, tel2);
				setValue(R.id.edtAdr1, adr1);
				setValue(R.id.edtAdr2, adr2);
				setValue(R.id.edtCP, cp);
				setValue(R.id.edtVille, ville);

			} else if (kind.equalsIgnoreCase("P")) {
				// Reloads the patient by ref and parses its birth date again so calendar can
				// follow it.
				patient = VegaDataContainer.patientArray.getPatient(ref);

				// If parsing throws, calendar keeps the current date, so the picker opens on
				// today.
				try {
					date = NVSDate.stringToDate(patient.dateNaissance, "");
					calendar.setTime(this.date);

				} catch (Exception e) {
					e.printStackTrace();
				}
				tv = (TextView) findViewById(R.id.edtDateOfBirth);
				tv.setEnabled(true);
				// Not focusable, so a tap fires the click listener and opens the picker instead of
				// placing a cursor or raising the keyboard.
				tv.setFocusable(false);
				tv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// showDialog calls onCreateDialog with this id, which builds the
						// DatePickerDialog from calendar.
						showDialog(DATE_DIALOG_ID);
					}

				});

				nomPrenom = patient.getNomPrenom();
				tv = (TextView) findViewById(R.id.txtadrlabel);
				tv.setText("Adresse");

				// Patient names are read-only here too, the same way as for doctors.
				edt = (EditText) findViewById(R.id.edtNom);
				edt.setKeyListener(null);
				edt.setCursorVisible(false);
				edt.setBackgroundResource(R.drawable.vide);
				edt = (EditText) findViewById(R.id.edtPrenom);
				edt.setKeyListener(null);
				edt.setCursorVisible(false);
				edt.setBackgroundResource(R.drawable.vide);

				String tel1 = patient.getTelephone_1();
				String tel2 = patient.getTelephone_2();
				String adr1 = patient.adresse_1;
				String adr2 = patient.adresse_2;
				String cp = patient.codePostal;
				String ville = patient.ville;
				String email = patient.eMail;
				if (date != null) {
					dateOfBirth = NVSDate.formatDate(patient.dateNaissance,
							"dd/MM/yyyy");
					firstDateOfBirth = dateOfBirth;
				}
				String remarque = patient.remarques;

				btnsup.setText("Supprimer le patient");

				// On simplifie le formulaire
				setViewVisibility(R.id.lFonction, false);
				// Patients hide profession, the third and fourth phones and the personal address,
				// but keep email, birth date and remark.
				setViewVisibility(R.id.vFonction, false);
				setViewVisibility(R.id.lFonctionMedecin, false);
				setViewVisibility(R.id.lTel3, false);
				setViewVisibility(R.id.lTel4, false);
				setViewVisibility(R.id.trAdrDom1, false);
				setViewVisibility(R.id.trAdrDom2, false);
				setViewVisibility(R.id.trCPVilleDom, false);
				setViewVisibility(R.id.vDom, false);

				setValue(R.id.edtNom, patient.nom);
				setValue(R.id.edtPrenom, patient.prenom);
				setValue(R.id.edtTel1, tel1);
				setValue(R.id.edtTel2, tel2);
				setValue(R.id.edtAdr1, adr1);
				setValue(R.id.edtAdr2, adr2);
				setValue(R.id.edtCP, cp);
				setValue(R.id.edtVille, ville);
				setValue(R.id.edtEmail, email);
				setValue(R.id.edtDateOfBirth, dateOfBirth);
				setValue(R.id.edtRemarque, remarque);
				edt.setLines(1);
				edt.setMaxLines(1);
				edt.setSingleLine(true);
			}
		}

		// Each phone field gets the grouping key listener; an id not found in the layout is
		// skipped by setTelEvent.
		setTelEvent(R.id.edtTel1);
		setTelEvent(R.id.edtTel2);
		setTelEvent(R.id.edtTel3);
		setTelEvent(R.id.edtTel4);

		layout = (LinearLayout) findViewById(R.id.included_topbar);
		tv = (TextView) layout.findViewById(R.id.txtBarTitle);
		tv.setText(nomPrenom);
		// Existing records open with the soft keyboard hidden; new ones keep the default so typing
		// can start at once.
		if (!newcontact) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}

		// CANCEL
		Button btn = (Button) findViewById(R.id.btnCancel);
		// Cancel discards the edit: nothing is written back, and a new contact or patient is
		// removed from its shared array so it does not linger empty.
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Button btn = (Button) findViewById(R.id.btnCancel);
				// Disabled at once so a second tap cannot run the removal twice.
				btn.setEnabled(false); // lock button
				if (kind.equalsIgnoreCase("C")) {
					if (newcontact) {
						// on supprime la ligne ajoutée
						VegaDataContainer.contactArray.remove(contact);
					}
				} else {
					if (kind.equalsIgnoreCase("P")) {
						if (newcontact) {
							// on supprime la ligne ajoutée
							VegaDataContainer.patientArray.remove(patient);
						}
					}
				}
				// Without addlinked the result is left as set by the platform default.
				if (addlinked)
					setResult(VegaDataContainer.NEW_CONTACT_CANCEL);
				finish();
			}

		});
		btn = (Button) findViewById(R.id.btnDel);
		// Opens the delete dialog; its answer comes back through OnReadyListenerModif.ready.
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Dlg_DelDoc dlg = new Dlg_DelDoc(v.getContext(),
						new OnReadyListenerModif(), kind, ref);
				if (kind.equalsIgnoreCase("C")) {
					if (bFromLinked == false)
						dlg.setTitle("Supprimer le contact :");
					else {
						dlg.setTitle("Retirer ce contact :");
						// Kind "L" is set on the dialog after construction, so it handles a link
						// removal rather than a contact deletion.
						dlg.kind = "L";
					}
				} else
					dlg.setTitle("Supprimer le patient :");
				dlg.show();
			}
		});

		btn = (Button) findViewById(R.id.btnOk);
		btn.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				// An empty name blocks saving; no field is written and the screen stays open.
				String newValue = getEditText(R.id.edtNom);
				if (newValue.equalsIgnoreCase("")) {
					// Throttles the warning to one per 1.5 seconds: with a toast at t=10000 ms, a
					// tap at 10800 finds 10000 < 9300 false and cancels it, while a tap at 12000
					// finds 10000 < 10500 true and shows it again.
					if (lastBackPressTime < System.currentTimeMillis() - 1500) {
						WarningToast = Toast.makeText(getBaseContext(),
								"Le nom est obligatoire", Toast.LENGTH_LONG);
						WarningToast.show();
						lastBackPressTime = System.currentTimeMillis();
					} else {
						if (WarningToast != null)
							WarningToast.cancel();
					}
					return;
				}

				// Locks OK so the save runs once; it is not re-enabled because the screen then
				// closes.
				Button btn = (Button) findViewById(R.id.btnOk);
				btn.setEnabled(false); // lock button
				btn.invalidate();

				// The flag is cleared before the comparisons so the check at the end reflects only
				// this edit; addedStatut is ORed so a record already marked added stays added.
				getObject().modifiedStatut = false;
				getObject().addedStatut |= newcontact;

				if (kind.equalsIgnoreCase("C")) {
					// Each field is compared with the stored value and, only when different,
					// tagged with modifyItem before the new value is assigned; equals is
					// case-sensitive, so "dupont" versus "Dupont" counts as a change.
					contact = VegaDataContainer.contactArray.getContact(ref);
					newValue = getEditText(R.id.edtNom);
					if (!newValue.equals(contact.nom)) {
						// The name uses a tag from serializeTagNom, while the other fields use
						// fixed tags.
						contact.modifyItem(contact.serializeTagNom());
						contact.nom = newValue;
					}
					newValue = getEditText(R.id.edtPrenom);
					if (!newValue.equals(contact.prenom)) {
						contact.modifyItem("PRENOM");
						contact.prenom = newValue;
					}
					newValue = getEditText(R.id.edtFonction);
					if (!newValue.equals(contact.profession)) {
						contact.modifyItem("PROFESSION");
						contact.profession = newValue;
					}
					newValue = getEditText(R.id.edtTel1);
					if (!newValue.equals(contact.getTelephone_1())) {
						contact.modifyItem("TEL1");
						contact.setTelephone_1(newValue);
					}
					newValue = getEditText(R.id.edtTel2);
					if (!newValue.equals(contact.getTelephone_2())) {
						contact.modifyItem("TEL2");
						contact.setTelephone_2(newValue);
					}
					newValue = getEditText(R.id.edtTel3);
					if (!newValue.equals(contact.getTelephone_3())) {
						contact.modifyItem("TEL3");
						contact.setTelephone_3(newValue);
					}
					newValue = getEditText(R.id.edtTel4);
					if (!newValue.equals(contact.getTelephone_4())) {
						contact.modifyItem("TEL4");
						contact.setTelephone_4(newValue);
					}
					newValue = getEditText(R.id.edtEmail);
					if (!newValue.equals(contact.eMail)) {
						contact.modifyItem("EMAIL");
						contact.eMail = newValue;
					}
					newValue = getEditText(R.id.edtAdr1);
					if (!newValue.equals(contact.adresse_1)) {
						contact.modifyItem("ADRESSE1");
						contact.adresse_1 = newValue;
					}
					newValue = getEditText(R.id.edtAdr2);
					if (!newValue.equals(contact.adresse_2)) {
						contact.modifyItem("ADRESSE2");
						contact.adresse_2 = newValue;
					}
					newValue = getEditText(R.id.edtCP);
					if (!newValue.equals(contact.codePostal)) {
						contact.modifyItem("CODEPOSTAL");
						contact.codePostal = newValue;
					}
					newValue = getEditText(R.id.edtVille);
					if (!newValue.equals(contact.ville)) {
						contact.modifyItem("VILLE");
						contact.ville = newValue;
					}
					newValue = getEditText(R.id.edtAdr1Dom);
					if (!newValue.equals(contact.adresse_1Dom)) {
						contact.modifyItem("ADRESSE1DOM");
						contact.adresse_1Dom = newValue;
					}
					newValue = getEditText(R.id.edtAdr2Dom);
					if (!newValue.equals(contact.adresse_2Dom)) {
						contact.modifyItem("ADRESSE2DOM");
						contact.adresse_2Dom = newValue;
					}
					newValue = getEditText(R.id.edtCPDom);
					if (!newValue.equals(contact.codePostalDom)) {
						contact.modifyItem("CODEPOSTALDOM");
						contact.codePostalDom = newValue;
					}
					newValue = getEditText(R.id.edtVilleDom);
					if (!newValue.equals(contact.villeDom)) {
						contact.modifyItem("VILLEDOM");
						contact.villeDom = newValue;
					}
					// Remarque
					newValue = getEditText(R.id.edtRemarque);
					if (!newValue.equals(contact.remarques)) {
						contact.modifyItem("REMARQUES");
						contact.remarques = newValue;
					}
					// The category is set directly, without a modifyItem call.
					if (addlinked)
						contact.categorie = "9999999";

				} else {
					if (kind.equalsIgnoreCase("M")) {
						// Only the fields a doctor's form shows are compared; email and remark are
						// left untouched.
						medecin = VegaDataContainer.medecinsArray
								.getMedecin(ref);
						// modification
						newValue = getEditText(R.id.edtNom);
						if (!newValue.equals(medecin.nom)) {
							medecin.modifyItem(medecin.serializeTagNom());
							medecin.nom = newValue;
						}
						newValue = getEditText(R.id.edtPrenom);
						if (!newValue.equals(medecin.prenom)) {
							medecin.modifyItem("PRENOM");
							medecin.prenom = newValue;
						}
						newValue = getEditText(R.id.edtTel1);
						if (!newValue.equals(medecin.getTelephone_1())) {
							medecin.modifyItem("TEL1");
							medecin.setTelephone_1(newValue);
						}
						newValue = getEditText(R.id.edtTel2);
						if (!newValue.equals(medecin.getTelephone_2())) {
							medecin.modifyItem("TEL2");
							medecin.setTelephone_2(newValue);
						}
						newValue = getEditText(R.id.edtAdr1);
						if (!newValue.equals(medecin.adresse_1)) {
							medecin.modifyItem("ADRESSE1");
							medecin.adresse_1 = newValue;
						}
						newValue = getEditText(R.id.edtAdr2);
						if (!newValue.equals(medecin.adresse_2)) {
							medecin.modifyItem("ADRESSE2");
							medecin.adresse_2 = newValue;
						}
						newValue = getEditText(R.id.edtCP);
						if (!newValue.equals(medecin.codePostal)) {
							medecin.modifyItem("CODEPOSTAL");
							medecin.codePostal = newValue;
						}
						newValue = getEditText(R.id.edtVille);
						if (!newValue.equals(medecin.ville)) {
							medecin.modifyItem("VILLE");
							medecin.ville = newValue;
						}
					} else {
						if (kind.equalsIgnoreCase("P")) {
							// Patients compare their visible fields, then the birth date, which is
							// handled apart from the text fields.
							patient = VegaDataContainer.patientArray
									.getPatient(ref);
							// modification
							newValue = getEditText(R.id.edtNom);
							if (!newValue.equals(patient.nom)) {
								patient.modifyItem(patient.serializeTagNom());
								patient.nom = newValue;
							}
							newValue = getEditText(R.id.edtPrenom);
							if (!newValue.equals(patient.prenom)) {
								patient.modifyItem("PRENOM");
								patient.prenom = newValue;
							}
							newValue = getEditText(R.id.edtTel1);
							if (!newValue.equals(patient.getTelephone_1())) {
								patient.modifyItem("TEL1");
								patient.setTelephone_1(newValue);
							}
							newValue = getEditText(R.id.edtTel2);
							if (!newValue.equals(patient.getTelephone_2())) {
								patient.modifyItem("TEL2");
								patient.setTelephone_2(newValue);
							}
							newValue = getEditText(R.id.edtEmail);
							if (!newValue.equals(patient.eMail)) {
								patient.modifyItem("EMAIL");
								patient.eMail = newValue;
							}
							newValue = getEditText(R.id.edtAdr1);
							if (!newValue.equals(patient.adresse_1)) {
								patient.modifyItem("ADRESSE1");
								patient.adresse_1 = newValue;
							}
							newValue = getEditText(R.id.edtAdr2);
							if (!newValue.equals(patient.adresse_2)) {
								patient.modifyItem("ADRESSE2");
								patient.adresse_2 = newValue;
							}
							newValue = getEditText(R.id.edtCP);
							if (!newValue.equals(patient.codePostal)) {
								patient.modifyItem("CODEPOSTAL");
								patient.codePostal = newValue;
							}
							newValue = getEditText(R.id.edtVille);
							if (!newValue.equals(patient.ville)) {
								patient.modifyItem("VILLE");
								patient.ville = newValue;
							}
							newValue = getEditText(R.id.edtRemarque);
							if (!newValue.equals(patient.remarques)) {
								patient.modifyItem("REMARQUE");
								patient.remarques = newValue;
							}
							newValue = getEditText(R.id.edtDateOfBirth);
							// date stays null unless a birth date was loaded or picked, and
							// firstDateOfBirth is the one first shown (null when none), so a
							// date picked for a record that had none is written back too. The
							// stored value always comes from the date field, not from the
							// text, in yyyyMMdd form: 5 March 1980 becomes "19800305".
							if (date != null
									&& !newValue.equals(firstDateOfBirth)) {
								patient.modifyItem("DATENAISS");
								// On récupère toujours aaaammjj
								SimpleDateFormat fmt = new SimpleDateFormat(
										"yyyyMMdd");
								String formattedDate = fmt.format(date);
								patient.dateNaissance = formattedDate;
							}
						}
					}
				}
				// Saving runs only when the flag was set during the comparisons; otherwise the
				// screen closes with nothing written.
				if (getObject().modifiedStatut) {
					new SaveDataTask().execute();
				} else
					finish();
			}
		});

	}

	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		// monthOfYear is zero-based like the Date constructor's month, so picking 5 March 1980
		// gives Date(80, 2, 5), shown as "05/03/1980" and stored by OK as "19800305".
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			date = new Date(year - 1900, monthOfYear, dayOfMonth);

			// Keeps calendar on the picked date so it matches what the form shows.
			calendar.setTime(date);

			TextView tv = (TextView) findViewById(R.id.edtDateOfBirth);
			DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			dateOfBirth = df.format(date);
			tv.setText(dateOfBirth);

		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only DATE_DIALOG_ID builds a dialog; any other id returns null.
		switch (id) {
		case DATE_DIALOG_ID:
			return new DatePickerDialog(this, mDateSetListener,
					calendar.get(GregorianCalendar.YEAR),
					calendar.get(GregorianCalendar.MONTH),
					calendar.get(GregorianCalendar.DAY_OF_MONTH));
		}
		return null;
	}

	/**
	 * Uses GONE rather than INVISIBLE so hidden rows take no space; an id absent from the layout
	 * is ignored.
	 */
	private void setViewVisibility(int id, boolean visible) {
		View view;
		view = this.findViewById(id);
		if (view != null)
			if (visible)
				view.setVisibility(View.VISIBLE);
			else
				view.setVisibility(View.GONE);
	}

	/**
	 * Returns "" when the view is absent, so OK compares an empty string for any field the layout
	 * lacks.
	 */
	private String getEditText(int id) {
		String result = "";
		EditText et = (EditText) findViewById(id);
		if (et != null)
			result = et.getText().toString();
		return result;
	}

	/**
	 * A null stored value is shown as an empty field; since "".equals(null) is false, OK then
	 * records that field as changed.
	 */
	private void setValue(int id, String value) {
		EditText et = (EditText) findViewById(id);
		if (et != null) {
			if (value != null)
				et.setText(value);
			else
				et.setText("");
		}
	}

	/**
	 * Splits on single spaces and joins the pieces, so "06 12 34" becomes "061234" and "" stays
	 * "".
	 */
	public String removeSpaces(String s) {
		StringTokenizer st = new StringTokenizer(s, " ", false);
		String t = "";
		while (st.hasMoreElements())
			t += st.nextElement();
		return t;
	}

	/**
	 * Integer.parseInt accepts at most 2147483647, so an 11-digit number such as "06123456789"
	 * returns false, as does an empty string.
	 */
	public boolean isNumber(String string) {
		try {
			Integer.parseInt(string);
			return true;
		} catch (NumberFormatException nfe) {
			return false;
		}
	}

	/**
	 * Regroups a phone number into pairs after each key release, moving the cursor to the end of
	 * the text.
	 */
	View.OnKeyListener keyListener = new View.OnKeyListener() { // on Key Release, if
														// number,
		// format
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only key-up events are handled, so each key press reformats once.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				String result = "";
				EditText et = (EditText) v;
				String s = et.getText().toString();
				s = removeSpaces(s);
				// Text that is not a number after removing spaces, including an empty field, is
				// left as typed.
				if (isNumber(s)) {
					int l = s.length();
					if (l <= 2)
						result = s;
					// Digits go into pairs with any rest in a last group: "0612345678" becomes "06
					// 12 34 56 78" and "0612345" becomes "06 12 34 5"; two digits or fewer stay as
					// they are.
					if (s.length() > 8) { // AutoFormat number string if more
											// than 8
											// digits
						result = s.substring(0, 2) + " " + s.substring(2, 4)
								+ " " + s.substring(4, 6) + " "
								+ s.substring(6, 8) + " " + s.substring(8);
					} else if (s.length() > 6) {
						result = s.substring(0, 2) + " " + s.substring(2, 4)
								+ " " + s.substring(4, 6) + " "
								+ s.substring(6);
					} else if (s.length() > 4) {
						result = s.substring(0, 2) + " " + s.substring(2, 4)
								+ " " + s.substring(4);
					} else if (s.length() > 2) {
						result = s.substring(0, 2) + " " + s.substring(2);
					}

					// Replacing the text moves the cursor, so it is put back at the end for the
					// next digit.
					et.setText(result);
					Selection.setSelection(et.getText(), result.length());
				}
			}
			// Returning false leaves the key event to the default handling after formatting.
			return false;
		}
	};

	/**
	 * Attaches the shared key listener, doing nothing when the id is not in the layout.
	 */
	private void setTelEvent(int id) {
		EditText et = (EditText) findViewById(id);
		if (et != null)
			et.setOnKeyListener(keyListener);
	}

	/**
	 * Carries out the choice made in the delete dialog; ready receives the dialog's answer text
	 * and, except for a refused patient deletion, closes the screen.
	 */
	private class OnReadyListenerModif implements Dlg_DelDoc.ReadyListener {
		public void ready(String ref, String text) {
			// A patient cannot be deleted from Vega itself; the toast explains it and the screen
			// stays open.
			if (text.equalsIgnoreCase("TELANDVEGA")) {
				if (kind.equalsIgnoreCase("P")) {
					Toast toast = Toast
							.makeText(getBaseContext(),
									"La suppression d'un patient dans Vega n'est pas autorisée depuis le téléphone",
									Toast.LENGTH_LONG);
					toast.show();
					return;
				}
			}
			// Outside a linked list the record itself goes: links first, then the record, which is
			// simply dropped from its array when new or flagged through removeItem otherwise.
			if (bFromLinked == false) {
				if (kind.equalsIgnoreCase("C")) {
					VegaDataContainer.lienContactBeneficiaire
							.removeAllLinkContact(contact.ref);
					if (newcontact) {
						VegaDataContainer.contactArray.remove(contact);
					} else {
						contact.removeItem(true);
						setResult(VegaDataContainer.DELETED);
					}
				} else if (kind.equalsIgnoreCase("P")) {
					VegaDataContainer.lienContactBeneficiaire
							.removeContactlinkedToPatient(patient.ref);
					if (newcontact) {
						VegaDataContainer.patientArray.remove(patient);
					} else {
						patient.removeItem(false);
						setResult(VegaDataContainer.DELETED);
					}
				}
			} else { //Patient linked detail.
				// TELONLY drops only the link between this contact and refPatient, queuing a
				// removed task for it; with no such link nothing changes but the screen still
				// closes.
				if (text.equalsIgnoreCase("TELONLY")) {
					// On envoi une tache delete
					NVSLienContactBeneficiaire lnk = VegaDataContainer.lienContactBeneficiaire
							.getLinkedContact(contact.ref, refPatient);
					if (lnk != null) {
						VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureRemoved, lnk);
						VegaDataContainer.lienContactBeneficiaire
								.removeLinkContact(contact.ref, refPatient);
						setResult(VegaDataContainer.DELETED); //demande un refresh
					}
				} else {
					// Any other answer unlinks the contact from every patient: a removed task per
					// link, then its category is cleared and a modified task queued; with no links
					// nothing is queued.
					NVSLienContactBeneficiaireArray arr = VegaDataContainer.lienContactBeneficiaire
							.getLinkedContacts(contact.ref);
					if (arr.size() != 0) {
						for (int i = 0; i < arr.size(); i++) {
							NVSLienContactBeneficiaire lnk = (NVSLienContactBeneficiaire) arr
									.get(i);
							VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureRemoved, lnk);
						}
						contact.modifyItem("IDCATEG");
						contact.categorie = "";
						VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureModified, contact);
						VegaDataContainer.lienContactBeneficiaire
								.removeAllLinkContact(contact.ref);
						setResult(VegaDataContainer.DELETED); //demande un refresh
					}
				}
			}
			// Every path that gets here closes the screen, returning DELETED only where one was
			// set.
			finish();
		}
	}

	/**
	 * Returning false turns off the search key on this screen.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * Saves the data file off the UI thread while a progress dialog shows, queues the sync task
	 * for the record and closes the screen.
	 */
	private class SaveDataTask extends AsyncTask<String, Void, Void> {
		// can use UI thread here
		private final ProgressDialog dialog = new ProgressDialog(
				Edition_DetailContactActivity.this);
		/**
		 * Runs on the UI thread before doInBackground, so the dialog is visible during the save.
		 */
		protected void onPreExecute() {
			this.dialog.setMessage("Enregistrement...");
			this.dialog.show();
		}


		// automatically done on worker thread (separate from UI thread)
		protected Void doInBackground(final String... args) {
			// An IOException on the data file is reported to the user. The tasks below are still queued
			// and the screen still closes.
			try {
				VegaDataIO.saveDataFile(getApplicationContext());
			} catch (IOException e) {
				e.printStackTrace();
				VegaDataIO.warnSaveFailed(getApplicationContext());
			}
			// ajoute une tache à la liste des tâches
			if (addlinked == false) {
				if (kind.equalsIgnoreCase("M")) {
					if (newcontact) {
						VegaDataContainer.taskArray
								.addTasks(NVSTasks.kTaskNatureAdded, medecin);
					} else {
						VegaDataContainer.taskArray
								.addTasks(NVSTasks.kTaskNatureModified, medecin);
					}
				} else {
					if (kind.equalsIgnoreCase("P")) {
						if (newcontact) {
							VegaDataContainer.taskArray
									.addTasks(NVSTasks.kTaskNatureAdded, patient);
						} else {
							VegaDataContainer.taskArray
									.addTasks(NVSTasks.kTaskNatureModified, patient);
						}
					} // Ajout d'un contact
					else if (kind.equalsIgnoreCase("C")) {
						if (newcontact) {
							VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureAdded,
									contact);
						} else {
							VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureModified,
									contact);
						}
					}
				}
			}
			// In a linked list only a new record queues a task; editing an existing one queues
			// none here.
			if (addlinked) {
				if (newcontact) {
					if (kind.equalsIgnoreCase("M")) {
						VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureAdded,
								medecin);
					} else {
						if (kind.equalsIgnoreCase("P")) {
							VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureAdded,
									patient);
						} // Ajout d'un contact
						else if (kind.equalsIgnoreCase("C")) {
							VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureAdded,
									contact);
						}
					}
				}
				// Tells the caller the linked add completed, in contrast with NEW_CONTACT_CANCEL
				// from Cancel.
				setResult(VegaDataContainer.NEW_CONTACT_OK); // on vient d'ajouter un nouveau contact
			}
			// finish is called from the worker thread once the save and the task queue are done.
			finish();
			return null;

		}

		// can use UI thread here
		protected void onPostExecute(final Void result) {
			// Checked because the window may already be gone after finish.
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
		}
	}

	/**
	 * Time of the last empty-name warning in milliseconds; it starts at 0, so the first warning
	 * always shows.
	 */
	protected long lastBackPressTime;

	/**
	 * Back does the same cleanup as Cancel for new contacts and patients, but sets no
	 * NEW_CONTACT_CANCEL result.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (kind.equalsIgnoreCase("C")) {
				if (newcontact) {
					// on supprime la ligne ajoutée
					VegaDataContainer.contactArray.remove(contact);
				}
			} else {
				if (kind.equalsIgnoreCase("P")) {
					if (newcontact) {
						// on supprime la ligne ajoutée
						VegaDataContainer.patientArray.remove(patient);
					}
				}
			}
		}
		// The default handling still runs, so Back closes the screen as usual.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		// Colors are reapplied on each resume so a theme changed in settings shows on return.
		super.onResume();
		layout = (LinearLayout) findViewById(R.id.included_topbar);
		TableLayout mTstLayout = (TableLayout) layout
				.findViewById(R.id.tableLayout1);

		// Stored in VegaDataContainer.sp, shared with other screens of the app.
		VegaDataContainer.sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The theme is stored as a string, default "1", and parsed into a number from 1 to 5.
		int themeList = Integer.parseInt(VegaDataContainer.sp.getString(
				"colorList", "1"));

		Drawable rid = null;
		Drawable rh = null;
		Drawable rs = null;
		Drawable rbo = null;
		int color = Color.BLACK;
		// Each theme sets the button and header drawables plus a label color: "3" gives the red
		// drawables and rgb(193, 71, 72); any other value leaves the drawables null and the labels
		// black.
		if (themeList == 1) {
			rid = getResources().getDrawable(R.drawable.defaultcolor);
			rh = getResources().getDrawable(R.drawable.header);
			rs = getResources().getDrawable(R.drawable.defaultcolor);
			rbo = getResources().getDrawable(R.drawable.defaultcolor);
			color = Color.rgb(76, 93, 141);
		} else {
			if (themeList == 2) {
				rid = getResources().getDrawable(R.drawable.green);
				rh = getResources().getDrawable(R.drawable.header_green);
				rs = getResources().getDrawable(R.drawable.green);
				rbo = getResources().getDrawable(R.drawable.green);
				color = Color.rgb(97, 145, 83);
			} else {
				if (themeList == 3) {
					rid = getResources().getDrawable(R.drawable.red);
					rh = getResources().getDrawable(R.drawable.header_red);
					rs = getResources().getDrawable(R.drawable.red);
					rbo = getResources().getDrawable(R.drawable.red);
					color = Color.rgb(193, 71, 72);
				} else {
					if (themeList == 4) {
						rid = getResources().getDrawable(R.drawable.purple);
						rh = getResources()
								.getDrawable(R.drawable.header_purple);
						rs = getResources().getDrawable(R.drawable.purple);
						rbo = getResources().getDrawable(R.drawable.purple);
						color = Color.rgb(107, 76, 141);
					} else {
						if (themeList == 5) {
							rid = getResources().getDrawable(R.drawable.pink);
							rh = getResources().getDrawable(
									R.drawable.header_pink);
							rs = getResources().getDrawable(R.drawable.pink);
							rbo = getResources().getDrawable(R.drawable.pink);
							color = Color.rgb(184, 61, 116);
						}
					}
				}
			}
		}
		// rid, rs and rbo are set together, so checking rid covers the two button backgrounds.
		if (rid != null) {
			((Button) findViewById(R.id.btnOk)).setBackgroundDrawable(rs);
			((Button) findViewById(R.id.btnCancel)).setBackgroundDrawable(rbo);
		}
		if (rh != null) {
			mTstLayout.setBackgroundDrawable(rh);
		}
		// Labels missing for this kind are skipped by ChangeColor's null check.
		ChangeColor(R.id.lblNom, color);
		ChangeColor(R.id.lblPrenom, color);
		ChangeColor(R.id.lblFonction, color);
		ChangeColor(R.id.lblFonctionMedcin, color);
		ChangeColor(R.id.lblTel1, color);
		ChangeColor(R.id.lblTel2, color);
		ChangeColor(R.id.lblTel3, color);
		ChangeColor(R.id.lblTel4, color);
		ChangeColor(R.id.lbleMail, color);
		ChangeColor(R.id.txtadrlabel, color);
		ChangeColor(R.id.txtAdrPerso, color);
		ChangeColor(R.id.lblDateOfBirth, color);
		ChangeColor(R.id.lblRemarque, color);
	}

	/**
	 * Sets the text color of a label, doing nothing when the id is not in the layout.
	 */
	private void ChangeColor(int id, int color) {
		TextView v = (TextView) findViewById(id);
		if (v != null)
			v.setTextColor(color);
	}

	/**
	 * Clears every form field before onCreate fills them, so a field not set by the chosen branch
	 * starts empty.
	 */
	private void eraseForm() {

		eraseValue(R.id.edtNom);
		eraseValue(R.id.edtPrenom);
		eraseValue(R.id.edtFonction);
		eraseValue(R.id.edtTel1);
		eraseValue(R.id.edtTel2);
		eraseValue(R.id.edtTel3);
		eraseValue(R.id.edtTel4);
		eraseValue(R.id.edtEmail);
		eraseValue(R.id.edtAdr1);
		eraseValue(R.id.edtAdr2);
		eraseValue(R.id.edtCP);
		eraseValue(R.id.edtVille);
		eraseValue(R.id.edtAdr1Dom);
		eraseValue(R.id.edtAdr2Dom);
		eraseValue(R.id.edtCPDom);
		eraseValue(R.id.edtVilleDom);
		eraseValue(R.id.edtDateOfBirth);
		eraseValue(R.id.edtRemarque);
		eraseValue(R.id.edtNom);
		eraseValue(R.id.edtPrenom);

	}

	/**
	 * Empties one field; an id absent from the layout is ignored.
	 */
	private void eraseValue(int id) {
		EditText et = (EditText) findViewById(id);
		if (et != null)
			et.setText("");
	}
}
