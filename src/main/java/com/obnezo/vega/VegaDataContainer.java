/*
 * Static holder shared by all activities: session values, data arrays, a VegaDataIO instance,
 * shared preferences, file names and result codes. VegaActivity reads screenDensity, sp and
 * NEW_FILE and clears FDRCurrentDate on exit. getTaskHeader builds the root XML tag from the
 * session fields. emptyList clears the arrays, keeping patient-side data after a synchronisation
 * unless forced.
 */
package com.obnezo.vega;

import android.content.SharedPreferences;

import com.obnezo.vega.classes.NVSAssuresArray;
import com.obnezo.vega.classes.NVSBeneficiaireArray;
import com.obnezo.vega.classes.NVSContactArray;
import com.obnezo.vega.classes.NVSLienContactBeneficiaireArray;
import com.obnezo.vega.classes.NVSMedecinArray;
import com.obnezo.vega.classes.NVSNoteArray;
import com.obnezo.vega.classes.NVSNoteVocaleArray;
import com.obnezo.vega.classes.NVSOrdoComplementArray;
import com.obnezo.vega.classes.NVSOrdonnanceArray;
import com.obnezo.vega.classes.NVSPhotoArray;
import com.obnezo.vega.classes.NVSProfessionnelSanteArray;
import com.obnezo.vega.classes.NVSRapportArray;
import com.obnezo.vega.classes.NVSRendezVousArray;
import com.obnezo.vega.classes.NVSSeancesArray;
import com.obnezo.vega.classes.NVSSeancesRendezVousArray;
import com.obnezo.vega.classes.NVSTasks;

import java.util.Date;

public class VegaDataContainer
{
	public static boolean resetData = false;
	public static String dateSynchro  = "";
	public static String praticien  = "";
	public static String idClient  = "";
	/**
	 * Cleared when the user leaves through the double back press in VegaActivity.
	 */
	public static Date FDRCurrentDate = null;
	/**
	 * Compared by checkFormalisme; the default "1.0" makes that check false.
	 */
	public static String formalisme = "1.0";
	public static boolean AfterSynchro = false;
	public static boolean demo = false;
	public static String pwd = "";
	
	
	
	/**
	 * Stays 0 until set; VegaActivity compares it with DisplayMetrics.DENSITY_LOW to choose the
	 * menu and bottom-bar layout.
	 */
	public static int screenDensity = 0;		//Densité de l'écran

	public static NVSContactArray contactArray = new NVSContactArray();
	public static NVSMedecinArray medecinsArray = new NVSMedecinArray();
	public static NVSProfessionnelSanteArray psArray = new NVSProfessionnelSanteArray();
	public static NVSBeneficiaireArray patientArray = new NVSBeneficiaireArray();
	public static NVSNoteArray notesArray = new NVSNoteArray();
	public static NVSOrdonnanceArray ordoArray = new NVSOrdonnanceArray();
	public static NVSNoteVocaleArray notesVocalesArray = new NVSNoteVocaleArray();
	public static NVSRapportArray rapportArray = new NVSRapportArray();
	public static NVSPhotoArray photosArray = new NVSPhotoArray();
	public static NVSLienContactBeneficiaireArray lienContactBeneficiaire = new NVSLienContactBeneficiaireArray();
	public static NVSRendezVousArray rdvArray = new NVSRendezVousArray();
	public static NVSSeancesArray seancesArray = new NVSSeancesArray();
	public static NVSSeancesRendezVousArray seancesRendezVousArray = new NVSSeancesRendezVousArray();
	public static NVSOrdoComplementArray ordoComplementArray = new NVSOrdoComplementArray();
	public static NVSAssuresArray assuresArray  = new NVSAssuresArray();
	
	public static NVSTasks taskArray = new NVSTasks();
	public static VegaDataIO vIO = new VegaDataIO();
    /**
     * Null until a VegaActivity screen runs updateColor in onResume.
     */
    public static SharedPreferences sp = null;

    
	protected static boolean newFileReceived = false;

	public static String InstallFileName = "install";
	public static String SynchroFileName = "vega_synchronisation.xml";
	public static String TaskFileName = "vega_tasks.xml";
	
	public static final int DELETED = 1;	
	public static final int FILE_UPLOADED = 100;
	public static final int FILE_DOWNLOADED = 101;
	/**
	 * A synchronisation returning this result makes VegaActivity finish.
	 */
	public static final int NEW_FILE = 102;

	/** Level login */
	public static final int LOGINOK = 7;


	/** Level "XXX OK " */
	public static final int NEW_CONTACT_OK = 4;  
	public static final int SEARCH_CONTACT_OK = 5;  

	protected static final int NEW_CONTACT_CANCEL = 6; 
	protected static final int LOGINFAILED = 8; 
	protected static final int VALIDATE_AND_CLOSE = 9; 
	protected static final int VALIDATE = 3;
	protected static final int CANCEL = 2;
	protected static final int CLOSE = 10;
	
	/**
	 * Opens the report document with an XML declaration and an unclosed RAPPORT tag. Example:
	 * praticien "12", idClient "A", dateSynchro "" and formalisme "1.0" give id_client='A',
	 * date_sync='' and formalisme='1.0' after ps='12'.
	 */
	public static String getTaskHeader()
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RAPPORT ps='"+praticien +"' id_client='"+idClient+"' date_sync='"+dateSynchro+"' formalisme='"+ formalisme +"'>\n";
	}
	
	/**
	 * The contact, doctor, health-professional, link, prescription, appointment, session,
	 * complement and insured arrays are always cleared, and taskArray is never touched. force is
	 * unboxed, so a null argument throws NullPointerException.
	 */
	public static void emptyList( Boolean force )
	{
		if (contactArray != null)
			contactArray.clear();
		if (medecinsArray != null)
			medecinsArray.clear();
		if (psArray != null)
			psArray.clear();		
		if (lienContactBeneficiaire != null)
			lienContactBeneficiaire.clear();
		if( ordoArray != null)
			ordoArray.clear();
		if( rdvArray != null )
			rdvArray.clear();
		if( seancesArray != null )
			seancesArray.clear();
		if( seancesRendezVousArray != null )
			seancesRendezVousArray.clear();
		if( ordoComplementArray != null )
			ordoComplementArray.clear();
		if( assuresArray != null )
			assuresArray.clear();
		
		// Patients, notes, voice notes, reports and photos survive only when AfterSynchro is true
		// and force is false.
		if( force == true ||  AfterSynchro == false ) {
			if (patientArray != null)
				patientArray.clear();

			if( notesArray != null )
				notesArray.clear();
			if( notesVocalesArray != null )
				notesVocalesArray.clear();
			if( rapportArray != null )
				rapportArray.clear();
			if( photosArray != null )
				photosArray.clear();
		}
	}

	public static boolean checkFormalisme()
	{
		// Case-insensitive, so "2.0" is the only value that returns true.
		return formalisme.equalsIgnoreCase("2.0");
	}
}
