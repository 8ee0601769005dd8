/*
 * Shows a single appointment, found by the "ref" extra, and lets the user edit its notes, cancel
 * or reactivate it, or open the list of its treatment sessions. onResume applies the colour theme
 * from shared preferences and then calls reload, which fetches currentRDV from the shared
 * VegaDataContainer and fills the views. The click handlers read currentRDV, so they rely on that
 * first reload. Changes are queued as tasks in VegaDataContainer.taskArray and written with
 * saveTaskFile, and the result code (VALIDATE, CANCEL or CLOSE) tells the caller what happened.
 * When the session list returns VALIDATE, SaveDataTask writes the data file on a background
 * thread.
 */
package com.obnezo.vega;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.obnezo.vega.classes.NVSBeneficiaire;
import com.obnezo.vega.classes.NVSContact;
import com.obnezo.vega.classes.NVSRendezVous;
import com.obnezo.vega.classes.NVSSeances;
import com.obnezo.vega.classes.NVSTasks;
import com.tools.DateUtils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Activité représentant un rendez-vous de façon unique
 */
public class Affichage_SingleRDVActivity extends VegaActivity {
	/**
	 * Appointment key taken from the intent; every onResume passes it to reload, so the screen is
	 * rebuilt from the container each time.
	 */
	private String ref;
	/**
	 * Stays null until the first reload in onResume, and is replaced on every later reload.
	 */
	private NVSRendezVous currentRDV=null;
	private Button btRendezVous,btSoins;
	/**
	 * Never assigned here, so it keeps 0 when passed to startActivityForResult; onActivityResult
	 * does not look at the request code.
	 */
	private int requestCode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editionrdv);
		// The launching intent must carry a "ref" string extra; getExtras() returns null when no
		// extras are set, and the call then throws.
		ref=getIntent().getExtras().getString("ref");
		LinearLayout ll=(LinearLayout)findViewById(R.id.topbar_edit);
		Button btnCancel=(Button)ll.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View arg0) {
				finish();	
			}
		});
		Button btnOK=(Button)ll.findViewById(R.id.btnOk);
		btnOK.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				EditText edtNotesRDV=(EditText)findViewById(R.id.edtNotesRdv);
				// Cleared before the comparison; the check below reads it to choose between
				// VALIDATE and CANCEL.
				currentRDV.modifiedStatut=false;
				
				// The comparison ignores case, so changing "Rappel" to "rappel" gives 0 and no
				// modification task is queued.
				if(edtNotesRDV.getText().toString().compareToIgnoreCase(currentRDV.notes)!=0){
					currentRDV.modifyItem("NOTESRDV");
					currentRDV.notes=edtNotesRDV.getText().toString();
					
					// The task is queued and the task file written at once, so the edit persists
					// even if the caller ignores the result.
					VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureModified, currentRDV);
					VegaDataContainer.taskArray.saveTaskFile();
				}
				if(currentRDV.modifiedStatut==true)
					Affichage_SingleRDVActivity.this.setResult(VegaDataContainer.VALIDATE);//envoie données en fond
				else Affichage_SingleRDVActivity.this.setResult(VegaDataContainer.CANCEL);//abandon
				finish();	
			}
		});
		
		TextView titre=(TextView)findViewById(R.id.txtBarTitle);
		titre.setText("Rendez-vous");
		
		btRendezVous=(Button)findViewById(R.id.btRendezVous);
		btSoins=(Button)findViewById(R.id.btSoins);
		
		btRendezVous.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				NVSBeneficiaire patient=VegaDataContainer.patientArray.getPatient(currentRDV.refPatient);
				NVSContact contact=VegaDataContainer.contactArray.getContact(currentRDV.refContact);
				String action;
				String titreDialogue;
				// The wording depends on the current status: a cancelled appointment is offered
				// reactivation, any other status is offered cancellation.
				if(currentRDV.status==NVSRendezVous.RDV_STATUT_ANNULE){
					action="la réactivation";
					titreDialogue="Activer rendez-vous";
				}
				else{
					action="l'annulation";
					titreDialogue="Annuler rendez-vous";
				}
				String title="";
				if(patient!=null){
					// The time range is added only for appointments that are not full-day.
					// debutHeure is sliced as HHMM, so "0930" becomes "09:30", and an end of
					// "0000" adds no end time. Both strings need at least two characters for
					// substring(0,2).
					if(currentRDV.journeeComplete!=1){
						title+=" de "+currentRDV.debutHeure.substring(0,2)+":"+currentRDV.debutHeure.substring(2);
						if(!currentRDV.finHeure.equalsIgnoreCase("0000"))
							title+=" à "+currentRDV.finHeure.substring(0,2)+":"+currentRDV.finHeure.substring(2);
					}
					// The person named is the patient if found, otherwise the contact, otherwise
					// no name appears.
					title="Confirmez-vous "+action+" du rendez-vous de "+patient.getNomPrenom()+" le "+DateUtils.getFullDateString(currentRDV.debutDate2)+title+" ?";
				}
				else if(contact!=null){
					if(currentRDV.journeeComplete!=1){
						title+=" de "+currentRDV.debutHeure.substring(0,2)+":"+currentRDV.debutHeure.substring(2);
						if(!currentRDV.finHeure.equalsIgnoreCase("0000"))
							title+=" à "+currentRDV.finHeure.substring(0,2)+":"+currentRDV.finHeure.substring(2);
					}
					title="Confirmez-vous "+action+" du rendez-vous de "+contact.getNomPrenom()+" le "+DateUtils.getFullDateString(currentRDV.debutDate2)+title+" ?";
				}
					
				else{
					if(currentRDV.journeeComplete!=1){
						title+=" de "+currentRDV.debutHeure.substring(0,2)+":"+currentRDV.debutHeure.substring(2);
						if(!currentRDV.finHeure.equalsIgnoreCase("0000"))
							title+=" à "+currentRDV.finHeure.substring(0,2)+":"+currentRDV.finHeure.substring(2);
					}
					title="Confirmez-vous "+action+" du rendez-vous le "+DateUtils.getFullDateString(currentRDV.debutDate2)+title+" ?";
				}
					
				new AlertDialog.Builder(Affichage_SingleRDVActivity.this)
				.setTitle(titreDialogue)
				.setMessage(title)
				.setPositiveButton("OUI", new DialogInterface.OnClickListener() {
					
					
					public void onClick(DialogInterface dialog, int which) {
						// Sessions are linked to the appointment by its ref. Pending "removed"
						// tasks for each of them are dropped before the status change.
						ArrayList<NVSSeances> tabSeances=VegaDataContainer.seancesRendezVousArray.getSeances(currentRDV.ref);
						for(int j=0;j<tabSeances.size();j++){
							NVSSeances currentSeance=tabSeances.get(j);
							VegaDataContainer.taskArray.removeTasks(NVSTasks.kTaskNatureRemoved, currentSeance);
						}
					
					
						currentRDV.modifyItem("STATUTRDV");
						// Reactivating drops the pending modification tasks for the appointment
						// and its sessions instead of adding new ones. Cancelling queues a
						// modification task for the appointment and for each session.
						if(currentRDV.status==NVSRendezVous.RDV_STATUT_ANNULE){
							currentRDV.status=NVSRendezVous.RDV_STATUT_ACTIVE;//activé
							VegaDataContainer.taskArray.removeTasks(NVSTasks.kTaskNatureModified, currentRDV);
							// The appointment index is refreshed right after the status change in
							// both branches.
							VegaDataContainer.rdvArray.reloadIndiceRendezVous(currentRDV);
							for(int j=0;j<tabSeances.size();j++){
								NVSSeances currentSeance=tabSeances.get(j);
								currentSeance.modifyItem("ETAT");
								currentSeance.etat=NVSSeances.SOINS_ETAT_ACTIVE;
								currentSeance.etatCotation1=true;
								currentSeance.etatCotation2=true;
								VegaDataContainer.taskArray.removeTasks(NVSTasks.kTaskNatureModified, currentSeance);								
							}
						}else{
							currentRDV.status=NVSRendezVous.RDV_STATUT_ANNULE;//annulé
							VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureModified, currentRDV);
							VegaDataContainer.rdvArray.reloadIndiceRendezVous(currentRDV);
							for(int j=0;j<tabSeances.size();j++){
								NVSSeances currentSeance=tabSeances.get(j);
								currentSeance.modifyItem("ETAT");
								currentSeance.etat=NVSSeances.SOINS_ETAT_ANNULE;
								VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureModified, currentSeance);	
							}
							
						}
						
						// Sessions whose second rating is "0" get both rating flags recomputed.
						// For example, cotation1 "3" with cotation2 "0" gives etatCotation1 true
						// and etatCotation2 false. When cotation2 is "0", etatCotation2 always
						// ends false.
						for(int j=0;j<tabSeances.size();j++){
							NVSSeances currentSeance=tabSeances.get(j);
							if(currentSeance.cotation2.equalsIgnoreCase("0")){
								currentSeance.modifyItem("ETAT_COTATION1");
								if(!currentSeance.cotation1.equalsIgnoreCase("0"))currentSeance.etatCotation1=true;
								else currentSeance.etatCotation1=false;
								currentSeance.modifyItem("ETAT_COTATION2");
								if(!currentSeance.cotation2.equalsIgnoreCase("0"))currentSeance.etatCotation2=true;
								else currentSeance.etatCotation2=false;
							}
							
						}
						
						//ENREGISTREMENT DES NOTES
						EditText edtNotesRDV=(EditText)findViewById(R.id.edtNotesRdv);
						// The notes are saved the same way as in the OK handler, but the result
						// sent is CLOSE whatever the flag holds.
						currentRDV.modifiedStatut=false;
						if(edtNotesRDV.getText().toString().compareToIgnoreCase(currentRDV.notes)!=0){
							currentRDV.modifyItem("NOTESRDV");
							currentRDV.notes=edtNotesRDV.getText().toString();
							
							VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureModified, currentRDV);
							VegaDataContainer.taskArray.saveTaskFile();
						}
						
						
						//FIN DE L'ENREGISTREMENT							
						
						VegaDataContainer.taskArray.saveTaskFile();
						// CLOSE asks the calling screen to close as well, the same code
						// onActivityResult passes upward.
						Affichage_SingleRDVActivity.this.setResult(VegaDataContainer.CLOSE);
						finish();
					}
				})
				.setNegativeButton("NON", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						// ne rien faire

					}
				})
				.show();	
			}
		});
		btSoins.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The session list gets the same appointment ref; its result code comes back
				// through onActivityResult.
				Intent intent=new Intent(Affichage_SingleRDVActivity.this,SoinsListActivity.class);
				intent.putExtra("ref",currentRDV.ref);
				startActivityForResult(intent, requestCode);				
			}
		});
	}
	
	/**
	 * Appelé à la fin d'une autre activité
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
				super.onActivityResult(requestCode, resultCode, data);
				// CLOSE is passed on to this screen's caller. NEW_FILE finishes without setting a
				// result. VALIDATE saves the data file in the background. Any other code does
				// nothing here, and onResume then reloads the view.
				if(resultCode==VegaDataContainer.CLOSE){
					Affichage_SingleRDVActivity.this.setResult(VegaDataContainer.CLOSE);
					finish();
				}
				else if(resultCode==VegaDataContainer.NEW_FILE){
					finish();
				}
				else if(resultCode==VegaDataContainer.VALIDATE){
					new SaveDataTask().execute();
				}

	}
	
	private void reload(String ref){
		// Fetched from the shared container each time, so changes made by the session list show up
		// when this screen resumes.
		currentRDV=VegaDataContainer.rdvArray.getRDV(ref);
		currentRDV.clearModifyField();
		// A full-day appointment gets a blank line where the time range would go; otherwise both
		// times go through DateUtils.formatStringTime.
		String texte="Rendez-vous du\n"+DateUtils.getFullDateString(currentRDV.debutDate2)+"\n";
		if(currentRDV.journeeComplete==1)texte+="\n";
		else texte+= DateUtils.formatStringTime(currentRDV.debutHeure)+"-"+
			DateUtils.formatStringTime(currentRDV.finHeure)+"\n";
		texte+="Cotation ou objet du rendez-vous";
		TextView tv1=(TextView)findViewById(R.id.detailrdvtitre1);
		tv1.setText(texte);
		
		TextView cotation=(TextView)findViewById(R.id.txtCotation);
		cotation.setText(currentRDV.objet);
		
		TextView prescripteur=(TextView)findViewById(R.id.txtPrescripteur);
		prescripteur.setText(VegaDataContainer.psArray.getNomPrenom(currentRDV.refProfessionnelSante));
		
		EditText notes=(EditText)findViewById(R.id.edtNotesRdv);
		notes.setText(currentRDV.notes);
		
		// A "!" marker appears only when this count is non-zero and the appointment is not
		// cancelled; the view may be missing from the layout, hence the null checks.
		int cancelable=VegaDataContainer.seancesRendezVousArray.getSeancesCountWithState(currentRDV.ref, false, true);
		TextView txtCancel=(TextView) findViewById(R.id.cancelSoins);
		if(cancelable!=0 && currentRDV.status!=NVSRendezVous.RDV_STATUT_ANNULE){
			//cancelable
			if(txtCancel!=null)txtCancel.setText("!");
		}else{
			if(txtCancel!=null)txtCancel.setText("");
		}
		
		Button rdv=(Button)findViewById(R.id.btRendezVous);
		Button soins=(Button)findViewById(R.id.btSoins);
		
		ArrayList<NVSSeances> soinExtract=VegaDataContainer.seancesRendezVousArray.getSeances(currentRDV.ref, true);
		
		// Invoiced appointments hide both action buttons.
		if(currentRDV.status==NVSRendezVous.RDV_STATUT_ACTIVE_FACTURE){//Si séries de rendez-vous, pas de modification
			rdv.setVisibility(Button.INVISIBLE);
			soins.setVisibility(Button.INVISIBLE);
		}
		
		ImageView deleteImageView=(ImageView)findViewById(R.id.deleteImage);
		
		// A cancelled appointment turns the appointment button into "Activer rendez-vous", hides
		// the session button and shows the delete image.
		if(currentRDV.status==NVSRendezVous.RDV_STATUT_ANNULE){
			//ce RDV a été annulé
			
			rdv.setText("Activer rendez-vous");
			soins.setVisibility(Button.INVISIBLE);
			deleteImageView.setVisibility(View.VISIBLE);
		}else{
			deleteImageView.setVisibility(View.INVISIBLE);
		}
		
		// With zero or one session returned, the session button is hidden. Visibility is only ever
		// set to INVISIBLE here, so a hidden button stays hidden for the life of the activity.
		if(soinExtract.size()<2)//si rien n'est validé sur ce RDV, inutile d'arriver sur l'écran suivant
			soins.setVisibility(Button.INVISIBLE);
	}
	
	public void onResume(){
		super.onResume();
		TableLayout tl=(TableLayout)findViewById(R.id.tableLayout1);
		// The "colorList" preference is parsed as an integer, defaulting to 1. A non-numeric value
		// makes parseInt throw. A number outside 1 to 5 leaves every drawable null and the text
		// black.
		int myColor=Integer.parseInt(VegaDataContainer.sp.getString("colorList", "1"));
		
		Drawable myBandeauDrawable=null;
		int colorCode=Color.BLACK;
		Drawable dUp=null;
		Drawable dDown=null;
		Drawable btnRDV=null;
		Drawable btnDetail=null;
		if(myColor==1){
			//bleue
			myBandeauDrawable=getResources().getDrawable(R.drawable.header);
			dUp=getResources().getDrawable(R.drawable.defaultcolor);
			dDown=getResources().getDrawable(R.drawable.defaultcolor);
			btnRDV=getResources().getDrawable(R.drawable.defaultcolor);
			btnDetail=getResources().getDrawable(R.drawable.defaultcolor);
			colorCode=Color.rgb(76, 93, 141);
		}else if(myColor==2){
			//verte
			myBandeauDrawable=getResources().getDrawable(R.drawable.header_green);
			dUp=getResources().getDrawable(R.drawable.green);
			dDown=getResources().getDrawable(R.drawable.green);
			btnRDV=getResources().getDrawable(R.drawable.green);
			btnDetail=getResources().getDrawable(R.drawable.green);
			colorCode=Color.rgb(97,145,83);
		}else if(myColor==3){
			//rouge
			myBandeauDrawable=getResources().getDrawable(R.drawable.header_red);
			dUp=getResources().getDrawable(R.drawable.red);
			dDown=getResources().getDrawable(R.drawable.red);
			btnRDV=getResources().getDrawable(R.drawable.red);
			btnDetail=getResources().getDrawable(R.drawable.red);
			colorCode=Color.rgb(193, 71, 72);
		}
		else if(myColor==4){
			//violette
			myBandeauDrawable=getResources().getDrawable(R.drawable.header_purple);
			dUp=getResources().getDrawable(R.drawable.purple);
			dDown=getResources().getDrawable(R.drawable.purple);
			btnRDV=getResources().getDrawable(R.drawable.purple);
			btnDetail=getResources().getDrawable(R.drawable.purple);
			colorCode=Color.rgb(107, 76, 141);
		}
		else if(myColor==5){
			//rose
			myBandeauDrawable=getResources().getDrawable(R.drawable.header_pink);
			dUp=getResources().getDrawable(R.drawable.pink);
			dDown=getResources().getDrawable(R.drawable.pink);
			btnRDV=getResources().getDrawable(R.drawable.pink);
			btnDetail=getResources().getDrawable(R.drawable.pink);
			colorCode=Color.rgb(184, 61, 116);
		}
		
		// Backgrounds change only when one of the five themes matched, so unknown values keep the
		// layout's own backgrounds.
		if(myBandeauDrawable!=null){
			//bt Annuler
			Button b=(Button)findViewById(R.id.btnCancel);
			b.setBackgroundDrawable(dUp);
			//bt OK
			Button b1=(Button)findViewById(R.id.btnOk);
			b1.setBackgroundDrawable(dDown);
			//btn Soins
			btSoins.setBackgroundDrawable(btnDetail);
			btRendezVous.setBackgroundDrawable(btnRDV);
		}
		
		if(myBandeauDrawable!=null)	tl.setBackgroundDrawable(myBandeauDrawable);
		
		TextView tv1=(TextView)findViewById(R.id.detailrdvtitre1);
		tv1.setTextColor(colorCode);
		
		TextView tv2=(TextView)findViewById(R.id.detailrdvtitre2);
		tv2.setTextColor(colorCode);
		
		// Called last, after the theme, so the contents are refreshed every time the activity
		// comes to the front, including after the session list returns.
		reload(ref);
	}
	

	
	private class SaveDataTask extends AsyncTask<String, Void, Void> {
		/**
		 * Built with the activity as context, so it shows over this screen while the save runs.
		 */
		private final ProgressDialog dialog=new ProgressDialog(Affichage_SingleRDVActivity.this);
		@Override
		protected void onPreExecute() {
			dialog.setMessage("Enregistrement...");
			dialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			// An IOException is reported to the user. The dialog is still dismissed.
			try {
				// Writes the whole data set using the application context, which stays valid even
				// if the activity finishes during the save.
				VegaDataIO.saveDataFile(Affichage_SingleRDVActivity.this.getApplicationContext());
			} catch (IOException e) {
				e.printStackTrace();
				VegaDataIO.warnSaveFailed(Affichage_SingleRDVActivity.this.getApplicationContext());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		        // Dismissed only if still showing, to avoid dismissing a dialog that is already
		        // gone.
		        if (dialog.isShowing()) {
		            dialog.dismiss();
		        }      
		}		
	}
	
	/**
	 * Returning false turns off the search key on this screen.
	 */
	public boolean onSearchRequested() { 
	return false; 
	}
	
	
	

}
