/*
 * Shows the detail screen for one record of three kinds, chosen by the "kind" extra: a contact
 * ("C"), a doctor ("M") or a patient ("P"). All records are read from static arrays held in
 * VegaDataContainer. onCreate reads the intent extras and wires the edit button. onResume applies
 * the colour theme and calls reload, which fills or hides each section of the layout and builds
 * the appointment and prescription rows with the addRdv, addOrdo, addSpace and addText helpers.
 * When an edited child screen returns, onActivityResult may write the data file through
 * SaveDataTask and then reloads. Most methods share the scratch fields layout and tv, so each step
 * looks its view up again before using it.
 */
package com.obnezo.vega;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.obnezo.vega.classes.NVSAssures;
import com.obnezo.vega.classes.NVSBeneficiaire;
import com.obnezo.vega.classes.NVSContact;
import com.obnezo.vega.classes.NVSMedecin;
import com.obnezo.vega.classes.NVSOrdonnance;
import com.obnezo.vega.classes.NVSOrdonnanceArray;
import com.obnezo.vega.classes.NVSRendezVous;
import com.obnezo.vega.classes.NVSSeances;
import com.tools.DateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class Affichage_DetailContactActivity extends VegaActivity {

	/**
	 * Gender flags for setPluralData; only FEMININ changes the output, by turning "Aucun" into
	 * "Aucune".
	 */
	private static final int FEMININ = 0;
	private static final int MASCULIN = 1;
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult, so that only
     * the CALL_PHONE answer triggers a call.
     */
    private static final int CALL_PHONE_REQUEST_CODE = 10001;

	/**
	 * Per screen: each detail screen keeps the ref its listeners and reloads use.
	 */
	private String ref;
	/**
	 * Empty string when the extra is absent. For doctors it selects the patient whose treatments
	 * are listed, and it is forwarded to the editor when the screen was opened from a linked list.
	 */
	private String refPatient;
	/**
	 * Chooses the reload branch, compared case-insensitively against "C", "M" and "P"; any other
	 * value matches none of the branches.
	 */
	private String kind;
	/**
	 * Suffix glued directly onto "Médecin" in the doctor's profession line; null and "" both leave
	 * the plain word.
	 */
	private String addTitle = "";
	/**
	 * For patients it is kept across reloads (see reload). For doctors it is overwritten on each
	 * reload by the lookup of refPatient.
	 */
	private NVSBeneficiaire patient;
	private NVSContact contact;
	private NVSMedecin medecin;
	/**
	 * Display name that reload writes into the name row; for patients it also becomes the title
	 * bar text.
	 */
	private String strNom;
    /**
     * Kept as a field because onRequestPermissionsResult must call sendCall on the dialog the user
     * opened most recently.
     */
    private Dlg_SMS_Tel dlg_sms_tel;
	
	/**
	 * Scratch reference reassigned by almost every step of reload and by setRowVisibilityAndValue;
	 * never rely on its value across a call.
	 */
	private LinearLayout layout;
	private ImageButton bt;
	TextView tv;

	/**
	 * Nothing assigns it, so every startActivityForResult here passes 0, and onActivityResult acts
	 * on the result code alone.
	 */
	private int requestCode;
	/**
	 * When false, reload hides the appointment and professional-number sections before any branch
	 * runs.
	 */
	boolean bFromFDR = false;
	/**
	 * Day used to pick which appointments get their own row; taken from the "FDRDATE" extra
	 * (yyyyMMdd) or today.
	 */
	Date dCurrentDate;
	private boolean bFromLinked;
	boolean bPrescripteur = false;
	/**
	 * Last result code from a child screen; SaveDataTask.onPostExecute reads it to decide whether
	 * to finish.
	 */
	int aResultCode = 0;

	/**
	 * Refs captured during reload and read later by click listeners, so a tap opens the record
	 * that was last displayed.
	 */
	String reloadRefContact, reloadRefPatient;

	/**
	 * Shown while the map screen starts; onResume hides it and onDestroy dismisses it.
	 */
	ProgressDialog progressDlg;
	/**
	 * Built with the no-argument constructor in a field initializer, so it runs on the main
	 * thread; the ticker thread in setAddressEvent posts here because it may not touch the dialog
	 * directly.
	 */
	Handler progressHandler = new Handler()
	{
		@Override
        public void handleMessage(Message msg)
        {
			// Each message adds one step. The ticker sends one every 100 ms toward a maximum of
			// 100, so the bar fills in about ten seconds unless onResume hides it first.
			progressDlg.incrementProgressBy(1);
        }
	};
	
	/**
	 * Copy of the "entete" preference (default true); it controls every section header at the end
	 * of reload.
	 */
	private boolean bShowHeader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before any findViewById, which would otherwise return null.
		setContentView(R.layout.detailcontact);
		
		Log.d("Creation", "Affichage_DetailContactActivity");

		root = false;

		// Publishes the default preferences in the shared container; both reload ("entete") and
		// onResume ("colorList") read them from there, so this must run before either.
		VegaDataContainer.sp = PreferenceManager.getDefaultSharedPreferences(this);
		progressDlg = new ProgressDialog(this);

		// Extras are assumed present. Missing string keys come back as null, which the following
		// lines and reload handle case by case.
		Bundle extras = getIntent().getExtras();
		ref = extras.getString("ref");
		kind = extras.getString("kind");
		addTitle = extras.getString("addtitle");
		bFromFDR = extras.getBoolean("FDR");
		bFromLinked = extras.getBoolean("Linked", false);
		bPrescripteur = extras.getBoolean("prescripteur");

		refPatient = extras.getString("refpatient");
		if (refPatient == null)
			refPatient = "";

		// Treatments start hidden; only the doctor branch of reload can show them again.
		layout = findViewById(R.id.included_traitements);
		layout.setVisibility(View.GONE);

		String strDate = extras.getString("FDRDATE");
		
		// When FDRDATE is absent, strDate is null and equalsIgnoreCase throws, so the catch also
		// covers that case. A missing, empty or unparsable value therefore all fall back to the
		// current date.
		try
		{
			if (!strDate.equalsIgnoreCase(""))
				dCurrentDate = DateUtils.stringToDate(strDate, "yyyyMMdd");
			else
				dCurrentDate = new Date(); 
		} catch (Exception e)
		{
			dCurrentDate = new Date(); 
		}
		
		layout = findViewById(R.id.included_topbar);
		bt = layout.findViewById(R.id.imgBarR);
		bt.setImageResource(R.drawable.edit_44x44);
		// Opens the editor for the current record; its result code comes back to onActivityResult,
		// which saves and reloads.
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(Affichage_DetailContactActivity.this, Edition_DetailContactActivity.class);
				myIntent.putExtra("ref", ref);
				myIntent.putExtra("kind", kind);
				myIntent.putExtra("newcontact", false);
				myIntent.putExtra("Linked", bFromLinked);
				// The patient ref travels only in the linked case, matching how this screen itself
				// was started.
				if (bFromLinked)
					myIntent.putExtra("refpatient", refPatient);
				startActivityForResult(myIntent, requestCode);
			}
		});
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Kept so that the save task, which finishes later, can see which result triggered it.
		aResultCode = resultCode;
		 
		 // DELETED and VALIDATE both persist the data in the background. CLOSE reports VALIDATE to
		 // this screen's own caller and finishes. Any other code only reloads.
		 if (resultCode == VegaDataContainer.DELETED)
		 {
			 new SaveDataTask().execute();
		 } else if (resultCode == VegaDataContainer.VALIDATE)
		 {
			 new SaveDataTask().execute();
		 } else if (resultCode == VegaDataContainer.CLOSE)
		 {
			 setResult(VegaDataContainer.VALIDATE);
			 finish();
		 }

	 	 // Runs for every result code, including right after finish() was requested. Since
	 	 // onResume also calls reload when the screen comes back to the front, the screen is
	 	 // rebuilt twice after a child returns.
	 	 reload(ref, kind);
	}

	/**
	 * Rebuilds the screen from the data arrays in three stages. A kind-specific branch fills local
	 * strings and shows or hides sections. Shared code then writes the name, profession and
	 * professional number. A second kind-specific block fills the coordinate rows and attaches
	 * their tap actions, and the last step applies header visibility. Dynamic lists are cleared
	 * before being filled, so repeated calls do not pile up rows.
	 */
	private void reload(String ref, String kind)
	{
		String adr1, adr2, codepostal, ville, tel, tel2, tel3, tel4, eMail, numProfessionnel;
		String profession, adr1Dom, adr2Dom, codepostalDom, villeDom;
		
		// Every local starts as "" so that the shared steps can call equals("") on fields a branch
		// never sets; values copied from records are used as they are.
		adr1 = adr2 = ville = tel = tel2 = eMail = "";
		adr1Dom = adr2Dom = codepostalDom = villeDom = tel3 = tel4 = "";
		codepostal = profession = numProfessionnel = "";
		
		NVSOrdonnanceArray ordo;
		
		// Later branches may show the appointment section again for contacts and patients; for
		// doctors it stays hidden.
		if ((bFromFDR == false) || (kind.equalsIgnoreCase("M")))
		{
			// Masque les RDV et le numéro professionnel hors FDR ou pour un médecin
			layout = findViewById(R.id.included_rdvs);
			layout.setVisibility(View.GONE);
			layout = findViewById(R.id.included_numprofessionnel);
			layout.setVisibility(View.GONE);
		}

		
		if (kind.equalsIgnoreCase("C"))
		{
			reloadRefContact = ref;
			
			layout = findViewById(R.id.included_topbar);
			tv = layout.findViewById(R.id.txtBarTitle);
			tv.setText("Détails du Contact");

			bt = layout.findViewById(R.id.imgBarL);
			bt.setVisibility(View.INVISIBLE);

			// The lookup result is used without a null check, so the ref must exist in
			// contactArray.
			contact = VegaDataContainer.contactArray.getContact(ref);
			strNom = contact.getNomPrenom();
			profession = contact.profession;
			tel = contact.getTelephone_1();
			tel2 = contact.getTelephone_2();
			tel3 = contact.getTelephone_3();
			tel4 = contact.getTelephone_4();
			adr1 = contact.adresse_1;
			adr2 = contact.adresse_2;
			adr1Dom = contact.adresse_1Dom;
			adr2Dom = contact.adresse_2Dom;
			codepostal = contact.codePostal;
			ville = contact.ville;
			codepostalDom = contact.codePostalDom;
			villeDom = contact.villeDom;
			eMail = contact.eMail;


			numProfessionnel= "";
			
			layout = findViewById(R.id.included_documents);
			layout.setVisibility(View.GONE);
			
			layout = findViewById(R.id.included_assures);
			layout.setVisibility(View.GONE);
			
			layout = findViewById(R.id.included_ordonnances);
			layout.setVisibility(View.GONE);
			
			layout = findViewById(R.id.included_numprofessionnel);
			layout.setVisibility(View.GONE);
			
			
			// Appointments for this contact around dCurrentDate; the rows below keep only those on
			// that exact day and count the rest.
			ArrayList<NVSRendezVous> rdvs = VegaDataContainer.rdvArray.getRdvAtDateForContact(dCurrentDate, contact.ref, true);
			layout = findViewById(R.id.included_rdvs);

			View v;
			NVSRendezVous rdv;
			
			// This local shadows the field: from here on, layout is the row container rdvLayout
			// and this.layout is the section included_rdvs.
			LinearLayout layout = findViewById(R.id.rdvLayout);
			// Clearing first keeps a second reload from duplicating rows.
			layout.removeAllViews();
			layout.setBackgroundResource(R.drawable.item_background);
			
			if (rdvs.size() != 0)
			{
				this.layout.setVisibility(View.VISIBLE);

				// Two passes over the same list put all-day appointments (journeeComplete == 1) on
				// top and timed ones after. cnt counts the rows shown, and v remembers the last
				// separator added.
				int cnt = 0;
				v = null;
				for (int i=0 ; i<rdvs.size() ; i++)
				{
					rdv = rdvs.get(i);					
					if (DateUtils.isSameDate(rdv.debutDate2, dCurrentDate) == true)
					{	
						if (rdv.journeeComplete == 1)
						{
							addRdv(rdv, layout, -1);
							v = addSpace(getBaseContext(), layout, 1, Color.rgb(200, 200, 200), new Rect(0, 3, 0, 0));
							cnt++;
						}
					}			
				}

				for (int i=0 ; i<rdvs.size() ; i++)
				{					
					rdv = rdvs.get(i);
					if ((DateUtils.isSameDate(rdv.debutDate2, dCurrentDate) == true) && (rdv.journeeComplete != 1))
					{
						addRdv(rdv, layout, -1);
						v = addSpace(getBaseContext(), layout, 1, Color.rgb(200, 200, 200), new Rect(0, 3, 0, 0));
						cnt++;
					}			
				}

				// Appointments that are not on dCurrentDate collapse into one summary row. For
				// example, 5 returned with 2 on the day give two rows plus "3 Rendez-vous". When
				// every appointment got a row, the trailing separator under the last one is hidden
				// instead.
				if (rdvs.size() != cnt)
					addRdv(null, layout, rdvs.size() - cnt);
				else if (v != null)
					v.setVisibility(View.GONE);
			} else
				this.layout.setVisibility(View.GONE);
			
			this.layout = findViewById(R.id.included_contact);
			this.layout.setVisibility(View.GONE);

			
			this.layout = findViewById(R.id.included_numprofessionnel);
			this.layout.setVisibility(View.GONE);

			this.layout = findViewById(R.id.included_remarques);
			// Contact remarks are shown in full, up to 500 lines; the patient branch truncates
			// them to one line.
			if (contact.remarquesIsDefined())
			{
				this.layout.setVisibility(View.VISIBLE);

				tv = this.layout.findViewById(R.id.txtRemarques);
				tv.setText(contact.remarques);
				tv.setMaxLines(500);
				tv.setSingleLine(false);
			} else
				this.layout.setVisibility(View.GONE);
		} else if (kind.equalsIgnoreCase("M"))
		{	
			layout = findViewById(R.id.included_topbar);
			tv = layout.findViewById(R.id.txtBarTitle);
			tv.setText("Détails du Médecin");
			
			// As for contacts, the doctor must exist for this ref; there is no null check.
			medecin = VegaDataContainer.medecinsArray.getMedecin(ref);
			strNom = medecin.getNomPrenom();

			// The professional number is read from the doctor's eMail field. A null value shows a
			// placeholder, so the row hides only when that field is exactly "".
			numProfessionnel = (medecin.eMail != null) ? medecin.eMail : "Aucun numéro professionnel";
			
			// Example: an addTitle of " traitant" yields "Médecin traitant"; the suffix must carry
			// its own leading space.
			if ((addTitle == null) || (addTitle.compareTo("") == 0))
				profession = "Médecin";
			else
				profession = "Médecin" + addTitle; 			
			tel = medecin.getTelephone_1();
			tel2 = medecin.getTelephone_2();
			adr1 = medecin.adresse_1;
			adr2 = medecin.adresse_2;
			codepostal = medecin.codePostal;
			ville = medecin.ville;
			// Doctors only have two phones and one address, so the personal address, the extra
			// phones and the e-mail are blanked and their rows hide later.
			adr1Dom = "";
			adr2Dom = "";
			codepostalDom = "";
			villeDom = "";
			tel3 = "";
			tel4 = "";
			eMail = "";
			
			layout = findViewById(R.id.included_documents);
			layout.setVisibility(View.GONE);
			
			layout = findViewById(R.id.included_assures);
			layout.setVisibility(View.GONE);
			
			layout = findViewById(R.id.included_ordonnances);
			layout.setVisibility(View.GONE);
			layout = findViewById(R.id.included_rdvs);
			layout.setVisibility(View.GONE);
			layout = findViewById(R.id.included_remarques);
			layout.setVisibility(View.GONE);
			layout = findViewById(R.id.included_contact);
			layout.setVisibility(View.GONE);
		} else if (kind.equalsIgnoreCase("P"))
		{
			// The patient object is kept across reloads. Once set, the ref parameter is taken from
			// it, and this only changes the local parameter, not the field.
			if (patient == null)
				patient = VegaDataContainer.patientArray.getPatient(ref);
			else
				ref = patient.ref;
			
			// Listeners installed below read this field, not ref, when they are tapped.
			reloadRefPatient = ref;
			
			strNom = patient.getNomPrenom();
			
			layout = findViewById(R.id.included_topbar);
			tv = layout.findViewById(R.id.txtBarTitle);
			tv.setText(strNom);
			// The name is already the title for patients, so the name row is hidden even though
			// the shared code still writes into it.
			LinearLayout ll = findViewById(R.id.included_nom);
			ll.setVisibility(View.GONE);
			
			tel = patient.getTelephone_1();
			tel2 = patient.getTelephone_2();
			adr1 = patient.adresse_1;
			adr2 = patient.adresse_2;
			codepostal = patient.codePostal;
			ville = patient.ville;
			eMail = patient.eMail;
			
			// The contact count adds linked contacts, one for a defined treating doctor, and the
			// prescribing doctors counted with the treating doctor's ref. For example, 2 linked
			// contacts, a treating doctor and 1 other prescriber give "4 contacts".
			int nb = 0;
			nb += VegaDataContainer.lienContactBeneficiaire.getContactCount(ref);
			if (patient.isMedecinTraitantDefined() == true)
				nb += 1;

			nb += VegaDataContainer.ordoArray.getMedecinPrescripteurCount(ref, patient.getRefMedecinTraitant());
			
			layout = findViewById(R.id.included_contact);
			tv = layout.findViewById(R.id.txtnbContacts);
			setPluralData(tv, nb, "contact", MASCULIN);
			
			layout = layout.findViewById(R.id.rowContacts);
			layout.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {

					Intent myIntent = new Intent(Affichage_DetailContactActivity.this, linkedContactActivity.class);
					myIntent.putExtra("ref", reloadRefPatient);
                    startActivity(myIntent);
				}
			});

			// An empty doctor ref asks for all of the patient's prescriptions; the doctor branch
			// passes a real ref to filter them.
			ordo = VegaDataContainer.ordoArray.getBeneficiaireOrdonnances(patient.ref,"");
			
			layout = findViewById(R.id.included_ordonnances);

			// Both containers are emptied so that reloads rebuild the list from scratch.
			layout = findViewById(R.id.ordoLayout);
			layout.removeAllViews();
			LinearLayout layout2 = findViewById(R.id.linearLayout2);
			layout2.removeAllViewsInLayout();

			View v;
			// Each prescription row is followed by a separator, and the last one is hidden. With
			// no prescriptions, only the row container is hidden, not the section around it.
			if (ordo.size() != 0)
			{
				layout.setVisibility(View.VISIBLE);
				
				v = null;
				for (int i=0 ; i<ordo.size() ; i++)
				{
					addOrdo(ordo.get(i), layout);
					v = addSpace(getBaseContext(), layout, 1, Color.rgb(200, 200, 200), new Rect(0, 3, 0, 0));
				}
				if (v != null)
					v.setVisibility(View.GONE);
			} else
				layout.setVisibility(View.GONE);

			// Unlike the contact branch, this is a single pass in list order, so all-day
			// appointments are not moved to the top.
			ArrayList<NVSRendezVous> rdvs = VegaDataContainer.rdvArray.getRdvAtDateForPatient(dCurrentDate, patient.ref, true);
			// The insured person is found through the patient's refAssures; a null result hides
			// the whole insured section further down.
			NVSAssures assures = VegaDataContainer.assuresArray.getAssure(patient.refAssures);
			layout = findViewById(R.id.included_rdvs);

			NVSRendezVous rdv;
			LinearLayout rdvLayout = findViewById(R.id.rdvLayout);
			rdvLayout.removeAllViews();
			rdvLayout.setBackgroundResource(R.drawable.item_background);
			
			if (rdvs.size() != 0)
			{
				layout.setVisibility(View.VISIBLE);
				
				int cnt = 0;
				v = null;
				for (int i=0 ; i<rdvs.size() ; i++)
				{
					rdv = rdvs.get(i);
					
					if (DateUtils.isSameDate(rdv.debutDate2, dCurrentDate) == true)
					{
						addRdv(rdv, rdvLayout, -1);
						v = addSpace(getBaseContext(), rdvLayout, 1, Color.rgb(200, 200, 200), new Rect(0, 3, 0, 0));
						cnt++;
					}			
				}

				// Same split as for contacts: appointments outside dCurrentDate are summarised in
				// one trailing "n Rendez-vous" row.
				if (rdvs.size() != cnt)
					addRdv(null, rdvLayout, rdvs.size() - cnt);
				else if (v != null)
					v.setVisibility(View.GONE);

			} else
				layout.setVisibility(View.GONE);

			layout = findViewById(R.id.included_remarques);
				// Patient remarks are cut to a single ellipsized line.
				if (patient.remarquesIsDefined())
				{
					layout.setVisibility(View.VISIBLE);

					tv = layout.findViewById(R.id.txtRemarques);
					tv.setText(patient.remarques);
					tv.setEllipsize(TextUtils.TruncateAt.END);
					tv.setSingleLine(true);
					tv.setLines(1);
					tv.setMaxLines(1);
				} else
					layout.setVisibility(View.GONE);
			
			
			if (assures != null)
			{
				layout = findViewById(R.id.included_assures);
				layout.setVisibility(View.VISIBLE);
			
				tv = layout.findViewById(R.id.txtnss);
				tv.setText(assures.getSSNumber());
	
				tv = layout.findViewById(R.id.TextView01);
				tv.setText(assures.getNomPrenom());
				
				// An empty phone hides both its row and the separator that goes with it.
				if (!assures.getTelephone_1().equalsIgnoreCase(""))
				{
					tv = layout.findViewById(R.id.txttel1);
					tv.setText(assures.getTelephone_1());
				} else
				{
					layout.findViewById(R.id.rowTel1).setVisibility(View.GONE);
					layout.findViewById(R.id.vtel1).setVisibility(View.GONE);
				}
				if (!assures.getTelephone_2().equalsIgnoreCase(""))
				{
					tv = layout.findViewById(R.id.txttel2);
					tv.setText(assures.getTelephone_2());
				} else
				{
					layout.findViewById(R.id.rowTel2).setVisibility(View.GONE);
					layout.findViewById(R.id.vtel2).setVisibility(View.GONE);
				}
					
				tv = layout.findViewById(R.id.caisse);
				tv.setText(assures.getCaisseNumeber());
			} else
			{
				layout = findViewById(R.id.included_assures);
				layout.setVisibility(View.GONE);
			}
			
			layout = findViewById(R.id.included_documents);
			layout.setVisibility(View.VISIBLE); // Dans tous les cas on affiche les documents
			
			tv = layout.findViewById(R.id.txtnbRapport); 
			// Each count is pluralised by setPluralData; for example, 0 notes gives "(Aucune
			// note)" and 2 images gives "2 images".
			nb = VegaDataContainer.rapportArray.getRapportCount(patient.ref, true);
			setPluralData(tv, nb, "document", MASCULIN);
			
			tv = layout.findViewById(R.id.txtnbNotes); 
			nb = VegaDataContainer.notesArray.getNoteCount(patient.ref, true);
			setPluralData(tv, nb, "note", FEMININ);

			tv = layout.findViewById(R.id.txtnbNotesVocales); 
			nb = VegaDataContainer.notesVocalesArray.getNoteCount(patient.ref, true);
			setPluralData(tv, nb, "note", FEMININ);
			
			tv = layout.findViewById(R.id.txtnbImages); 
			nb = VegaDataContainer.photosArray.getPhotosCount(patient.ref, true); 
			setPluralData(tv, nb, "image", FEMININ);

			layout = layout.findViewById(R.id.rowRapport);
			// Reports and photos open only when checkFormalisme passes, otherwise the alert is
			// shown; the two notes rows below open without that check.
			layout.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
					if (VegaDataContainer.checkFormalisme() == true)
					{
						Intent myIntent = new Intent(Affichage_DetailContactActivity.this, RapportListActivity.class);
						myIntent.putExtra("ref", reloadRefPatient);
						myIntent.putExtra("kind", kind);
						Affichage_DetailContactActivity.this.startActivity(myIntent);
					} else
						DisplayAlertFormalisme();
				}
			});
			
			// The container is found again because layout now points at the report row, not the
			// documents section.
			layout = findViewById(R.id.included_documents);
			layout = layout.findViewById(R.id.rowNotes);
			layout.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
						Intent myIntent = new Intent(Affichage_DetailContactActivity.this, NotesListActivity.class);
						myIntent.putExtra("ref", reloadRefPatient);
						myIntent.putExtra("kind", kind);
						Affichage_DetailContactActivity.this.startActivity(myIntent);
				}
			});
			
			layout = findViewById(R.id.included_documents);
			layout = layout.findViewById(R.id.rowNotesVocales);
			layout.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
						Intent myIntent = new Intent(Affichage_DetailContactActivity.this, NotesVocalesListActivity.class);
						myIntent.putExtra("ref", reloadRefPatient);
						myIntent.putExtra("kind", kind);
						Affichage_DetailContactActivity.this.startActivity(myIntent);
				}
			});
			
			layout = findViewById(R.id.included_documents);
			layout = layout.findViewById(R.id.rowPhotos);
			layout.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
					if (VegaDataContainer.checkFormalisme() == true)
					{
						// The photo count is read again at tap time. With no photos the
						// document-type picker opens for a result, otherwise the photo list opens.
						if (VegaDataContainer.photosArray.getPhotosCount(reloadRefPatient, true) == 0)
						{
							Intent myIntent = new Intent(Affichage_DetailContactActivity.this, DocumentsTypesActivity.class);
							myIntent.putExtra("ref", reloadRefPatient);
							startActivityForResult(myIntent, requestCode);
						} else
						{
							Intent myIntent = new Intent(Affichage_DetailContactActivity.this, PhotosListActivity.class);
							myIntent.putExtra("ref", reloadRefPatient);
							Affichage_DetailContactActivity.this.startActivity(myIntent);
						}
					} else
						DisplayAlertFormalisme();
				}
			});
		}
		
		// Shared by all three kinds; for patients this row is already hidden, so the text is not
		// visible.
		layout = findViewById(R.id.included_nom);
		tv = layout.findViewById(R.id.txtedt);
		tv.setText(strNom);
		
		layout = findViewById(R.id.included_fonction);
		if (!profession.equals(""))
		{
			tv = layout.findViewById(R.id.txtedt);
			tv.setText(profession);
			layout.setVisibility(View.VISIBLE);
		} else
			layout.setVisibility(View.GONE);
		
		// For contacts numProfessionnel is always "", so this row shows only for doctors.
		layout = findViewById(R.id.included_numprofessionnel);
		if (!numProfessionnel.equals(""))
		{
			tv = layout.findViewById(R.id.txtedt);
			tv.setText(numProfessionnel);
			layout.setVisibility(View.VISIBLE);
		} else
			layout.setVisibility(View.GONE);
		
		layout = findViewById(R.id.included_coordonnees);

		int lineCount;
		if (kind.equalsIgnoreCase("C"))
		{
			layout.setVisibility(View.VISIBLE);

			// Each row passes the separator above it, so a separator appears only when the row
			// below it has a value. The first row passes 0 because it has none above.
			setRowVisibilityAndValue(tel, R.id.rowTel1, R.id.txttel1, 0);
			setRowVisibilityAndValue(tel2, R.id.rowTel2, R.id.txttel2, R.id.vtel1);
			setRowVisibilityAndValue(tel3, R.id.rowTel3, R.id.txttel3, R.id.vtel2);
			setRowVisibilityAndValue(tel4, R.id.rowTel4, R.id.txttel4, R.id.vtel3);
			setRowVisibilityAndValue(eMail, R.id.rowEmail, R.id.txteMail, R.id.vtel4);

			tv = findViewById(R.id.txtlblAdr);
			tv.setText("Adresse Pro");
			// makeAdress builds one display string from the four parts; when it is "", the row and
			// its separator hide.
			setRowVisibilityAndValue(contact.makeAdress(adr1, adr2, codepostal, ville), R.id.rowAddress, R.id.txtAddress, R.id.vemail);
			tv = findViewById(R.id.txtlblDom);
			tv.setText("Adresse Perso");
			setRowVisibilityAndValue(contact.makeAdress(adr1Dom, adr2Dom, codepostalDom, villeDom), R.id.rowAddressDom, R.id.txtAddressDom, R.id.vadresse1);

            // These run after the rows are filled because setTelEvent reads the number from the
            // text already displayed.
            setTelEvent(tel, R.id.txttel1); setTelEvent(tel2, R.id.txttel2);setTelEvent(tel3, R.id.txttel3);setTelEvent(tel4, R.id.txttel4);
            setEmailEvent(eMail, R.id.txteMail);
			setAddressEvent(adr1, adr2, codepostal, ville, R.id.txtAddress); setAddressEvent(adr1Dom, adr2Dom, codepostalDom, villeDom, R.id.txtAddressDom);
			// The same map action is attached to the address texts and to their icons, so tapping
			// either opens the map.
			setAddressEvent(adr1, adr2, codepostal, ville, R.id.ImageView01); setAddressEvent(adr1Dom, adr2Dom, codepostalDom, villeDom, R.id.ImageView02);

			// Zero lines swaps the coordinates table for the "no coordinates" panel. A single line
			// hides every separator, since none is needed.
			lineCount = contact.getLineCountInCoordinate();
			if (lineCount == 0)
			{
				layout = (LinearLayout) findViewById(R.id.llNoCoord);
				layout.setVisibility(View.VISIBLE);
				layout = (LinearLayout) findViewById(R.id.tlCoordonnees);
				layout.setVisibility(View.GONE);
				
			} else
			{
				layout = (LinearLayout) findViewById(R.id.llNoCoord);
				layout.setVisibility(View.GONE);
				layout = (LinearLayout) findViewById(R.id.tlCoordonnees);
				layout.setVisibility(View.VISIBLE);
			}
			
			if (lineCount == 1)
			{
				findViewById(R.id.vtel1).setVisibility(View.GONE);
				findViewById(R.id.vtel2).setVisibility(View.GONE);
				findViewById(R.id.vtel3).setVisibility(View.GONE);
				findViewById(R.id.vtel4).setVisibility(View.GONE);
				findViewById(R.id.vemail).setVisibility(View.GONE);
				findViewById(R.id.vadresse1).setVisibility(View.GONE);
			}
		} else if (kind.equalsIgnoreCase("M"))
		{
			layout.setVisibility(View.VISIBLE);

			setRowVisibilityAndValue(tel, R.id.rowTel1, R.id.txttel1, 0);
			setRowVisibilityAndValue(tel2, R.id.rowTel2, R.id.txttel2, R.id.vtel1);
			setRowVisibilityAndValue(tel3, R.id.rowTel3, R.id.txttel3, R.id.vtel2);
			setRowVisibilityAndValue(tel4, R.id.rowTel4, R.id.txttel4, R.id.vtel3);
            // Passing "" forces the e-mail row and its separator to hide for doctors.
            setRowVisibilityAndValue("", R.id.rowEmail, R.id.txteMail, R.id.vtel4);

			tv = findViewById(R.id.txtlblAdr);
			tv.setText("Adresse");
			setRowVisibilityAndValue(medecin.makeAdress(adr1, adr2, codepostal, ville), R.id.rowAddress, R.id.txtAddress, R.id.vemail);
            setRowVisibilityAndValue("", R.id.rowAddressDom, R.id.txtAddressDom, R.id.vadresse1);

            // Only two phones are wired because the other two were blanked above. The e-mail
            // listener is attached to a row that is hidden.
            setTelEvent(tel, R.id.txttel1); setTelEvent(tel2, R.id.txttel2);
            setEmailEvent(eMail, R.id.txteMail);
			// The personal address parts are all "" here, so setAddressEvent attaches nothing for
			// them.
			setAddressEvent(adr1, adr2, codepostal, ville, R.id.txtAddress); setAddressEvent(adr1Dom, adr2Dom, codepostalDom, villeDom, R.id.txtAddressDom);
			setAddressEvent(adr1, adr2, codepostal, ville, R.id.ImageView01); setAddressEvent(adr1Dom, adr2Dom, codepostalDom, villeDom, R.id.ImageView02);

			lineCount = medecin.getLineCountInCoordinate();
			if (lineCount == 0)
			{
				layout = (LinearLayout) findViewById(R.id.llNoCoord);
				layout.setVisibility(View.VISIBLE);
				layout = (LinearLayout) findViewById(R.id.tlCoordonnees);
				layout.setVisibility(View.GONE);
			} else
			{
				layout = (LinearLayout) findViewById(R.id.llNoCoord);
				layout.setVisibility(View.GONE);
				layout = (LinearLayout) findViewById(R.id.tlCoordonnees);
				layout.setVisibility(View.VISIBLE);
			}
			
			if (lineCount == 1)
			{
				findViewById(R.id.vtel1).setVisibility(View.GONE);
				findViewById(R.id.vtel2).setVisibility(View.GONE);
				findViewById(R.id.vtel3).setVisibility(View.GONE);
				findViewById(R.id.vtel4).setVisibility(View.GONE);
				findViewById(R.id.vemail).setVisibility(View.GONE);
				findViewById(R.id.vadresse1).setVisibility(View.GONE);
			}
			
			LinearLayout ll = findViewById(R.id.included_traitements);
			
			// This replaces the patient field with the patient named by refPatient, or with null
			// when there is no match.
			patient = VegaDataContainer.patientArray.getPatient(refPatient);
			if (patient != null)
			{
				ordo = VegaDataContainer.ordoArray.getBeneficiaireOrdonnances(patient.ref, medecin.ref);
		
				if (ordo.size() != 0)
				{
					ll.setVisibility(View.VISIBLE);
					String str = "";
					// The act codes of every prescription by this doctor for this patient are
					// joined with no separator; for example, "A" and "B" show as "AB".
					for (int i=0 ; i<ordo.size() ; i++)
						str += ordo.get(i).cotationActes;
					tv = findViewById(R.id.txtTraitements);
					tv.setText(str);
				} else
					ll.setVisibility(View.GONE);
				
			} else
				ll.setVisibility(View.GONE);
		} else if (kind.equalsIgnoreCase("P"))
		{
			layout.setVisibility(View.VISIBLE);

			// For patients, separators are hidden by line count before the rows are set;
			// setRowVisibilityAndValue afterwards shows again the separator of any non-empty row.
			lineCount = patient.getLineCountInCoordinate();
			if (lineCount == 0)
			{
				layout = (LinearLayout) findViewById(R.id.llNoCoord);
				layout.setVisibility(View.VISIBLE);
				layout = (LinearLayout) findViewById(R.id.tlCoordonnees);
				layout.setVisibility(View.GONE);
			} else
			{
				layout = (LinearLayout) findViewById(R.id.llNoCoord);
				layout.setVisibility(View.GONE);
				layout = (LinearLayout) findViewById(R.id.tlCoordonnees);
				layout.setVisibility(View.VISIBLE);
			}
			
			if (lineCount == 1)
			{
				findViewById(R.id.vtel1).setVisibility(View.GONE);
				findViewById(R.id.vtel2).setVisibility(View.GONE);
				findViewById(R.id.vtel3).setVisibility(View.GONE);
				findViewById(R.id.vtel4).setVisibility(View.GONE);
				findViewById(R.id.vemail).setVisibility(View.GONE);
				findViewById(R.id.vadresse1).setVisibility(View.GONE);
			}
			
			setRowVisibilityAndValue(tel, R.id.rowTel1, R.id.txttel1, 0);
			setRowVisibilityAndValue(tel2, R.id.rowTel2, R.id.txttel2, R.id.vtel1);
			// Patients have only two phones, so rows 3 and 4 are always hidden.
			setRowVisibilityAndValue("", R.id.rowTel3, R.id.txttel3, R.id.vtel2);
			setRowVisibilityAndValue("", R.id.rowTel4, R.id.txttel4, R.id.vtel3);
			setRowVisibilityAndValue(eMail, R.id.rowEmail, R.id.txteMail, R.id.vtel4);

			tv = findViewById(R.id.txtlblAdr);
			tv.setText("Adresse");
			setRowVisibilityAndValue(patient.makeAdress(adr1, adr2, codepostal, ville), R.id.rowAddress, R.id.txtAddress, R.id.vemail);
			setRowVisibilityAndValue("", R.id.rowAddressDom, R.id.txtAddressDom, R.id.vadresse1);
			
			setTelEvent(tel, R.id.txttel1); setTelEvent(tel2, R.id.txttel2);
            setEmailEvent(eMail, R.id.txteMail);
			setAddressEvent(adr1, adr2, codepostal, ville, R.id.txtAddress); setAddressEvent(adr1Dom, adr2Dom, codepostalDom, villeDom, R.id.txtAddressDom);
			setAddressEvent(adr1, adr2, codepostal, ville, R.id.ImageView01); setAddressEvent(adr1Dom, adr2Dom, codepostalDom, villeDom, R.id.ImageView02);
		}

		// Read on every reload, so a change to the preference applies the next time the screen is
		// rebuilt.
		this.bShowHeader = VegaDataContainer.sp.getBoolean("entete", true);
		int visibility = (bShowHeader ? View.VISIBLE : View.GONE);
		
		tv = findViewById(R.id.headerNom);
		tv.setVisibility(visibility);
		tv = findViewById(R.id.HeaderCoordonnees);
		tv.setVisibility(visibility);
		this.layout = findViewById(R.id.detailcontact_ordonnances);
		this.layout.setVisibility(visibility);
		tv = findViewById(R.id.HeaderRDV);
		tv.setVisibility(visibility);
		tv = findViewById(R.id.HeaderContact);
		tv.setVisibility(visibility);
		tv = findViewById(R.id.HeaderDocuments);
		tv.setVisibility(visibility);
		tv = findViewById(R.id.HeaderAssures);
		tv.setVisibility(visibility);
		tv = findViewById(R.id.HeaderFonction);
		tv.setVisibility(visibility);
		tv = findViewById(R.id.HeaderNumProfessionnel);
		tv.setVisibility(visibility);
		tv = findViewById(R.id.headerRemarques);
		tv.setVisibility(visibility);
	}

	/**
	 * Appends one tappable prescription row: the act codes with an arrow, then either the end date
	 * or "Pas de date de fin". Tapping opens the note or prescription editor for a result, which
	 * brings control back to onActivityResult.
	 */
	private void addOrdo(final NVSOrdonnance ordonnance, LinearLayout view)
	{
		LinearLayout ll = new LinearLayout(getApplicationContext());

		view.addView(ll);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundResource(R.drawable.emptycell);
		
		LinearLayout ll2 = new LinearLayout(getBaseContext());
		ll2.setOrientation(LinearLayout.VERTICAL);
		ll2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
	
		ll.addView(ll2);

		addTextToView(getBaseContext(), ll2, ordonnance.cotationActes, Gravity.CENTER, -1, 15, null, Color.BLACK, -1, true);
		
		// An empty end-date string means no end date, so the fallback text is used instead.
		if (!ordonnance.dateFinTraitement.equalsIgnoreCase(""))
		{
			String strFin= "fin le " + DateUtils.formatStringDate(ordonnance.dateFinTraitement);
			addTextToView(getBaseContext(), ll2, strFin, Gravity.RIGHT, -1, 12, new Rect(8,0,0,0), Color.BLACK, -1, false);
		} else
			addTextToView(getBaseContext(), ll2, "Pas de date de fin", Gravity.RIGHT, -1, 12, new Rect(8,0,0,0), Color.BLACK, -1, false);
		
		ll.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				
				Intent myIntent = new Intent(Affichage_DetailContactActivity.this, Edition_NoteOrdoActivity.class);
				// The field ref is sent as the patient ref, which is the ref this screen was
				// opened with.
				myIntent.putExtra("refPatient", ref);
				myIntent.putExtra("refOrdo", ordonnance.ref);
				startActivityForResult(myIntent, requestCode);
			}
		});
	}
	
	/**
	 * With a negative nb, it builds a row for the single appointment rdv. Otherwise it builds a
	 * summary row reading "nb Rendez-vous" that opens the list of following appointments; rdv may
	 * then be null because it is never read.
	 */
	private void addRdv(final NVSRendezVous rdv, LinearLayout view, int nb)
	{
		LinearLayout ll = new LinearLayout(getApplicationContext());

		view.addView(ll);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundResource(R.drawable.emptycell);
		
		LinearLayout ll2 = new LinearLayout(getBaseContext());
		ll2.setOrientation(LinearLayout.VERTICAL);
		ll2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));		
		ll.addView(ll2);

		LinearLayout.LayoutParams params;

        if (nb < 0)
		{
			// The first line shows the full date followed by " :", in bold and with an arrow.
			addTextToView(getBaseContext(), ll2, DateUtils.getFullDateString(rdv.debutDate2) + " :", Gravity.LEFT, Typeface.BOLD, 15, null, Color.BLACK, -1, true);
			ll.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
					if (VegaDataContainer.checkFormalisme() == true)
					{
						Intent myIntent = new Intent(Affichage_DetailContactActivity.this, Affichage_SingleRDVActivity.class);
						myIntent.putExtra("ref", rdv.ref);
						startActivityForResult(myIntent, requestCode);
					} else
						DisplayAlertFormalisme();					
				}
			});
		} else
		{
			addTextToView(getBaseContext(), ll2, "Prochains Rendez-vous", Gravity.LEFT, Typeface.BOLD, 15, null, Color.BLACK, -1, true);
			ll.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
					Intent myIntent = new Intent(Affichage_DetailContactActivity.this, Affichage_NextRDVActivity.class);
					// The summary passes the patient or contact ref, depending on kind, plus
					// dCurrentDate as yyyyMMdd, so that the next list is anchored to the same day.
					if (kind.equalsIgnoreCase("P"))
						myIntent.putExtra("refPatient", patient.ref);
					else if (kind.equalsIgnoreCase("C"))
						myIntent.putExtra("refContact", contact.ref);

					myIntent.putExtra("date", DateUtils.dateToString(dCurrentDate, "yyyyMMdd"));

					startActivityForResult(myIntent, requestCode);
				}
			});
		}
		
		LinearLayout ll3 = new LinearLayout(getBaseContext());
		ll3.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		ll.addView(ll3);
		// The second line's top margin of -5 pulls it up under the date line.
		params = (LinearLayout.LayoutParams)ll3.getLayoutParams();
		params.setMargins(0, -5, 0, 0);
		ll3.setLayoutParams(params);

        if (nb < 0)
        {
            // A billed appointment gets a coins icon and a cancelled one a delete icon; other
            // statuses get no icon.
            if (rdv.status == NVSRendezVous.RDV_STATUT_ACTIVE_FACTURE)
            {
                ImageView image = new ImageView(getBaseContext());
                image.setImageResource(R.drawable.coins);
                ll3.addView(image);
            } else if (rdv.status == NVSRendezVous.RDV_STATUT_ANNULE)
			{
				ImageView image = new ImageView(getBaseContext());
				image.setImageResource(R.drawable.delete);
				ll3.addView(image);
			}

            ArrayList<NVSSeances> seances = VegaDataContainer.seancesRendezVousArray.getSeances(rdv.ref);
            ArrayList<NVSSeances> seances2 = VegaDataContainer.seancesRendezVousArray.getSeances(rdv.ref, NVSSeances.SOINS_ETAT_ACTIVE);

            // A "!" is shown when getSeances(rdv.ref) returns more entries than
            // getSeances(rdv.ref, SOINS_ETAT_ACTIVE), unless the appointment is cancelled.
            if ((seances.size() > seances2.size()) && (rdv.status != NVSRendezVous.RDV_STATUT_ANNULE))
            {
                TextView tvAlert = new TextView(getBaseContext());
                tvAlert.setText("!");
                tvAlert.setTextColor(Color.RED);
                tvAlert.setTextSize(18);
                tvAlert.setGravity(Gravity.LEFT);
                ll3.addView(tvAlert);
            }

            // All-day appointments keep an empty time cell so that the subject text stays in the
            // same place; timed ones show "start-end".
            if (rdv.journeeComplete == 1)
            {
                addTextToView2(getBaseContext(), ll3, "", Gravity.LEFT, -1, 12, new Rect(8, 0, 0, 0), Color.BLACK, 1);
            } else
            {
                addTextToView2(getBaseContext(), ll3, DateUtils.formatStringTime(rdv.debutHeure) + "-" + DateUtils.formatStringTime(rdv.finHeure), Gravity.LEFT, -1, 12, new Rect(8, 0, 0, 0), Color.BLACK, 1);
            }

            String objet = "";
            // A linked prescription adds a progress suffix. For example, indice 3 and totalRDV 10
            // give " (3/10)". A null or zero total adds nothing, and a null indice counts as 0.
            if (!rdv.refOrdonnance.equalsIgnoreCase(""))
            {
                int total, indice;

                // The prescription is looked up twice and assumed to exist for any non-empty
                // refOrdonnance.
                total = (VegaDataContainer.ordoArray.getOrdonnance(rdv.refOrdonnance).totalRDV != null ? VegaDataContainer.ordoArray.getOrdonnance(rdv.refOrdonnance).totalRDV : 0);

                indice = rdv.indice != null ? rdv.indice : 0;

                objet = String.valueOf(total);

                if(objet.equalsIgnoreCase("0"))
                    objet = "";
                else
                    objet = " (" + String.valueOf(indice) + "/" + String.valueOf(total) + ")";
            }
            // Cancelled appointments drop the progress suffix and show the bare subject.
            if(rdv.status == NVSRendezVous.RDV_STATUT_ANNULE)
                objet = "";

            objet = rdv.objet + objet;
            addTextToView2(getBaseContext(), ll3, objet, Gravity.CENTER_HORIZONTAL, -1, 12, null, Color.BLACK, 0.5f);
        } else	
			addTextToView2(getBaseContext(), ll3, nb + " Rendez-vous", Gravity.LEFT, -1, 12, new Rect(8, 0, 0, 0), Color.BLACK, 1);
	}

    /**
     * The plural is formed by adding "s". For example, 0 with FEMININ and "note" gives "(Aucune
     * note)", 0 with MASCULIN and "contact" gives "(Aucun contact)", 1 gives "1 note" and 3 gives
     * "3 notes". Negative counts fall into the plural branch.
     */
    private void setPluralData(TextView v, int count, String what, int gender)
    {
        if (count == 0)
            v.setText("(Aucun" + ((gender == FEMININ) ? "e" : "") + " " + what + ")");
        else if (count == 1)
            v.setText(count + " " + what);
        else
            v.setText(count + " " + what + "s");
    }

	/**
	 * A non-empty str shows the row, writes the text and shows the separator; an empty str hides
	 * both. A separator id of 0 means the row has no separator. str must not be null, and the
	 * fields layout and tv are overwritten.
	 */
	private void setRowVisibilityAndValue(String str, int rowID, int textViewId, int separatorViewId)
	{
		layout = findViewById(rowID);
		if (!str.equals(""))
		{
			if (layout != null)
				layout.setVisibility(View.VISIBLE);
			
			tv = layout.findViewById(textViewId);
			if (tv != null)
				tv.setText(str);

			if (separatorViewId != 0)
				findViewById(separatorViewId).setVisibility(View.VISIBLE);
		} else
		{
			if (layout != null)
				layout.setVisibility(View.GONE);
			if (separatorViewId != 0)
				findViewById(separatorViewId).setVisibility(View.GONE);
		}
	}

    /**
     * Only non-blank numbers get a listener. The number dialled is the text shown in the view,
     * captured when the listener is attached.
     */
    private void setTelEvent(String tel, int id)
    {
        if (!tel.trim().equals(""))
        {
            TextView tv = findViewById(id);
            final String sTel = (String)tv.getText();
            if (tv != null)
            {
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dlg_sms_tel = new Dlg_SMS_Tel(view.getContext(), sTel);
                        dlg_sms_tel.setDlgSmsTelListener(new Dlg_SMS_Tel.DlgSmsTelListener() {
                            @Override
                            public void askPhonePermission() {
                                // With the permission already granted the call goes out at once.
                                // Otherwise the request is answered in onRequestPermissionsResult,
                                // which places the call through the same dialog field.
                                if (ContextCompat.checkSelfPermission(Affichage_DetailContactActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                                    ActivityCompat.requestPermissions(Affichage_DetailContactActivity.this, new String[] { Manifest.permission.CALL_PHONE }, CALL_PHONE_REQUEST_CODE);
                                else
                                    dlg_sms_tel.sendCall();
                            }
                        });

                        dlg_sms_tel.setTitle("Contacter le " + sTel);
                        dlg_sms_tel.show();
                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial or an empty result array does nothing; the dialog stays as it is.
        if ((requestCode == CALL_PHONE_REQUEST_CODE) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            dlg_sms_tel.sendCall();
    }

    /**
     * The listener is attached even when value is empty. A tap sends a plain-text ACTION_SEND with
     * the address as the only recipient and an empty subject and body.
     */
    private void setEmailEvent(final String value, int id)
	{
		TextView etEmail = findViewById(id);
		etEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                String to = value;
                Intent email = new Intent(Intent.ACTION_SEND);
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                email.putExtra(Intent.EXTRA_SUBJECT, ""); //empty
                email.putExtra(Intent.EXTRA_TEXT, ""); //empty
                email.setType("text/plain");
                startActivity(email);
			}
		});
	}
	
	/**
	 * The four parts are joined only to test for blankness; if all are blank, no listener is
	 * attached. A tap shows the progress dialog, starts a ticker thread that advances it, then
	 * opens the map centred on the address.
	 */
	private void setAddressEvent(final String adr1, final String adr2, final String cp, final String ville, int id)
	{
		String strAdress = adr1 + adr2 + cp + ville;
		
		if (!strAdress.trim().equals(""))
		{
			View v = findViewById(id);
			if (v != null)
			{
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						progressDlg.setCancelable(true);
						progressDlg.setMessage("Chargement de la carte");
						progressDlg.setProgress(0);
						progressDlg.setMax(100);
						// a bar, not the default spinner: a spinner ignores the ticks and the ticker never ends
						progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDlg.show();
						new Thread(new Runnable()
						{
							public void run()
							{
								try
								{
									// The loop stops when the bar is full; an interrupt also ends
									// the ticker quietly.
									while (progressDlg.getProgress() < progressDlg.getMax())
									{
										Thread.sleep(100);
										progressHandler.sendMessage(progressHandler.obtainMessage());
									}
								} catch(java.lang.InterruptedException e)
								{
								}
							}
						}).start();
						Intent myIntent = new Intent(Affichage_DetailContactActivity.this, GMapActivity.class);
						myIntent.putExtra("adr1", adr1);
						myIntent.putExtra("adr2", adr2);
						myIntent.putExtra("cp", cp);
						myIntent.putExtra("ville", ville);
						// The map screen reads this action to centre on the address built from the
						// four extras.
						myIntent.putExtra("action", "centeronaddress");
						startActivity(myIntent);
					}
				});
			}
		}
	}
	
	@Override
	public boolean onSearchRequested()
	{
		// Returning false without calling super keeps the search UI from opening on this screen.
		return (false);
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

    @Override
    public void onResume() {
        super.onResume();

		TableLayout tl = findViewById(R.id.tableLayout1);
		ImageButton imgL = findViewById(R.id.imgBarL);
		imgL.setVisibility(View.INVISIBLE);
		
        ImageButton imgR = findViewById(R.id.imgBarR);
		
	    Drawable dB = null, dTL = null;
		int i = 0, color = Color.BLACK;
		
		i = Integer.parseInt(VegaDataContainer.sp.getString("colorList", "1"));
		if (i == 1)
		{
			dB = getResources().getDrawable(R.drawable.defaultcolor);
			dTL = getResources().getDrawable(R.drawable.header);
			color = Color.rgb(76, 93, 141);
		} else if (i == 2)
		{
			dB = getResources().getDrawable(R.drawable.green);
			dTL = getResources().getDrawable(R.drawable.header_green);
			color = Color.rgb(97, 145, 83);
		} else if (i == 3)
		{
			dB = getResources().getDrawable(R.drawable.red);
			dTL = getResources().getDrawable(R.drawable.header_red);
			color = Color.rgb(193, 71, 72);
		} else if (i == 4)
		{
			dB = getResources().getDrawable(R.drawable.purple);
			dTL = getResources().getDrawable(R.drawable.header_purple);
			color = Color.rgb(107, 76, 141);
		} else if (i == 5)
		{
			dB = getResources().getDrawable(R.drawable.pink);
			dTL = getResources().getDrawable(R.drawable.header_pink);
			color = Color.rgb(184, 61, 116);
		}
		
		// Skipped when the preference matched no theme, so the layout's own backgrounds remain.
		if (dB != null)
			imgR.setBackgroundDrawable(dB);
		if (dTL != null)
			tl.setBackgroundDrawable(dTL);

		tv = findViewById(R.id.headerNom);tv.setTextColor(color);
		tv = findViewById(R.id.HeaderFonction); tv.setTextColor(color);
		tv = findViewById(R.id.HeaderNumProfessionnel); tv.setTextColor(color);
		tv = findViewById(R.id.HeaderCoordonnees); tv.setTextColor(color);
		tv = findViewById(R.id.HeaderOrdonnance); tv.setTextColor(color);
		tv = findViewById(R.id.HeaderRDV);tv.setTextColor(color);
		tv = findViewById(R.id.HeaderContact);tv.setTextColor(color);
		tv = findViewById(R.id.HeaderDocuments);tv.setTextColor(color);
		tv = findViewById(R.id.HeaderAssures); tv.setTextColor(color);
		tv = findViewById(R.id.headerRemarques); tv.setTextColor(color);
		tv = findViewById(R.id.headerTraitements); tv.setTextColor(color);
	
	    // Hides the map-loading dialog when the map screen returns; onDestroy dismisses it.
	    if (progressDlg.isShowing() == true) {
	    	progressDlg.hide();
	    }
	    
	    // Because reload runs on every resume, any change made in a child screen shows up without
	    // an explicit refresh.
	    reload(ref, kind);
    }

    @Override
    public void onDestroy() {
        // Dismissing here releases the dialog's window before the activity goes away.
        progressDlg.dismiss();
        super.onDestroy();
    }

	/**
	 * Saves the data file off the main thread while a modal "Enregistrement..." dialog is shown.
	 * An IOException is reported to the user.
	 */
	private class SaveDataTask extends AsyncTask<String, Void, Void> {
		/**
		 * A fresh dialog per task, bound to the activity so that it can be shown over it.
		 */
		private final ProgressDialog dialog = new ProgressDialog(Affichage_DetailContactActivity.this);

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Enregistrement...");
			this.dialog.show();
		}

		@Override
		protected Void doInBackground(String... args) 	{
			try 
			{
				// Writes the data held in the static container to storage. An IOException is
				// logged and the user is warned, and the task still completes normally.
				VegaDataIO.saveDataFile(Affichage_DetailContactActivity.this.getApplicationContext());
			} catch (IOException e) {
				e.printStackTrace();
				VegaDataIO.warnSaveFailed(Affichage_DetailContactActivity.this.getApplicationContext());
			}
			return (null);
		}

		@Override
		protected void onPostExecute(final Void unused)	{
			// The dialog is dismissed only if still showing. finish() runs only for a stored
			// result code of 1, and only in that same case.
			if (dialog.isShowing()) {
                this.dialog.dismiss();
                
                if (aResultCode == 1)
					finish();
            }
		}
	}
	
	/**
	 * Adds a coloured rule of the given height in pixels, with an optional margin, and returns it
	 * so that callers can hide the last one. A colour of -1 means no background; -1 is also the
	 * int value of opaque white.
	 */
	private View addSpace(Context ctxt, LinearLayout ll, int height, int color, Rect margin)
	{
		View v;
		
		v = new View(ctxt);
		if (color != -1)
			v.setBackgroundColor(color);
		ll.addView(v);
		// The layout params only exist once the view is added, so the height and margins are set
		// after addView.
		v.getLayoutParams().height = height;
		if (margin != null)
		{
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)v.getLayoutParams();
			params.setMargins(margin.left, margin.top, margin.right, margin.bottom);
			v.setLayoutParams(params);
		}
		
		return (v);
	}

	/**
	 * Adds a bare TextView straight to ll with the given weight. A style, size or colour of -1
	 * means keep the default, and the size is in dip. The margin is applied after adding, when the
	 * layout params exist.
	 */
	private void addTextToView2(Context ctxt, LinearLayout ll, String txt, int gravity, int style, int height, Rect margin, int color, float weight)
	{
		TextView tv;
		
		tv = new TextView(ctxt);
		tv.setGravity(gravity);
		tv.setText(txt);
		if (style != -1)
			tv.setTypeface(Typeface.defaultFromStyle(style), style);
		if (height != -1)
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, height);
		if (color != -1)
			tv.setTextColor(color);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, weight));
		ll.addView(tv);
		if (margin != null)
		{
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tv.getLayoutParams();
			
			params.setMargins(margin.left, margin.top, margin.right, margin.bottom);
			tv.setLayoutParams(params);
		}
	}

	/**
	 * Wraps the text, and when arrow is true a right-arrow image, in a horizontal row that it
	 * appends to ll and returns. The same -1 sentinels apply, and a bg of -1 leaves the row
	 * without a background resource.
	 */
	private LinearLayout addTextToView(Context ctxt, LinearLayout ll, String txt, int gravity, int style, int height, Rect margin, int color, int bg, Boolean arrow)
	{
		TextView tv;
		LinearLayout ll2;
		
		// LinearLayout horizontal contenant le texte + (flèche si besoin)
		ll2 = new LinearLayout(ctxt);
		ll2.setOrientation(LinearLayout.HORIZONTAL);
		ll2.setGravity(gravity);
		if (bg != -1)
			ll2.setBackgroundResource(bg);
		// TextView contenant le texte
		tv = new TextView(ctxt);
		tv.setGravity(gravity);
		tv.setText(txt);
		if (style != -1)
			tv.setTypeface(Typeface.defaultFromStyle(style), style);
		if (height != -1)
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, height);
		if (color != -1)
			tv.setTextColor(color);
		// A weight of 1 lets the text take the free width, which pushes the arrow to the right
		// edge.
		tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
		ll2.addView(tv);
		if (margin != null)
		{
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tv.getLayoutParams();
			params.setMargins(margin.left, margin.top, margin.right, margin.bottom);
			tv.setLayoutParams(params);
		}

		if (arrow == true)
		{
			ImageView arrowImg = new ImageView(ctxt);
			arrowImg.setBackgroundResource(R.drawable.right_arrow);
			ll2.addView(arrowImg);
		}
		
		ll.addView(ll2);
		
		return (ll2);
	}
}
