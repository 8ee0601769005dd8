/*
 * SAX handler that merges a sync file into the static lists of VegaDataContainer. startElement
 * copies the session attributes on the FICHIERS root into the container. After a sync, it compares
 * the practitioner and client id with the stored ones to decide whether stored data and the task
 * file are wiped. A FIC element sets objectType from its ssv attribute, and each record element
 * creates an item of the matching type and selects its target array. Child text is passed to the
 * item's xmlUpdate as each element closes, and on the record's own end tag the item is added, or
 * replaces the entry with the same ref.
 */
package com.obnezo.vega;

import android.util.Log;

import com.obnezo.vega.classes.NVSAssures;
import com.obnezo.vega.classes.NVSBeneficiaire;
import com.obnezo.vega.classes.NVSContact;
import com.obnezo.vega.classes.NVSLienContactBeneficiaire;
import com.obnezo.vega.classes.NVSMedecin;
import com.obnezo.vega.classes.NVSNote;
import com.obnezo.vega.classes.NVSNoteVocale;
import com.obnezo.vega.classes.NVSObject;
import com.obnezo.vega.classes.NVSObjectArray;
import com.obnezo.vega.classes.NVSOrdoComplement;
import com.obnezo.vega.classes.NVSOrdonnance;
import com.obnezo.vega.classes.NVSPhoto;
import com.obnezo.vega.classes.NVSProfessionnelSante;
import com.obnezo.vega.classes.NVSRapport;
import com.obnezo.vega.classes.NVSRendezVous;
import com.obnezo.vega.classes.NVSSeances;
import com.obnezo.vega.classes.NVSSeancesRendezVous;

import org.apache.commons.text.StringEscapeUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VegaXMLHandler extends DefaultHandler {
	
	private static final String ASSURES = "ASSURES";
	/**
	 * currentItem and itemArray are set together when a record element starts, and stay in use
	 * until the next record element or FIC replaces them.
	 */
	private NVSObject currentItem;
	private NVSObjectArray itemArray;
	/**
	 * Set only by FIC. endElement picks the xmlUpdate cast by objectType, not by the record's
	 * element name, so a record gets field updates only inside a FIC whose ssv names its type.
	 */
	private String objectType;
	/**
	 * Replaced with a new buffer on every start tag and set to null on every end tag, so text
	 * between an end tag and the next start tag is dropped.
	 */
	private StringBuffer buffer;
	StringBuilder sb = null;
	boolean bStore = true;
	private static final String CONTACTS = "CONTACTS";
	private static final String MEDECINS = "MEDECINS";
	private static final String ORDO = "ORDO";
	private static final String BENEFIC = "BENEFIC";
	private static final String PS = "PS";
	private static final String RDV = "RDV";
	private static final String PATCONTACT = "PATCONTACT";
	private static final String NOTES = "NOTES";
	private static final String NOTESVOCALE = "NOTESVOCALE";
	private static final String PHOTO = "PHOTO";
	private static final String RAPPORTBIO = "RAPPORTBIO";
	private static final String ORDO_COMPLEMENT = "ORDO_COMPLEMENT";
	private static final String SEANCESRDV = "SEANCESRDV";
	private static final String SEANCES = "SEANCES";

	int howMany = 0;


	public String getResults()
	{


		return "XML parsed data.\nThere are [" + howMany + "] status updates\n\n" + sb.toString();
	}

	@Override
	public void startDocument() throws SAXException
	{
		sb = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		try {
			buffer = new StringBuffer();
			if(localName.equalsIgnoreCase("FICHIERS")) {
				// Collects the reasons to reset the task file, and the reset itself runs once at
				// the end of this branch. Example: after a sync, ps changes from one value to
				// another, emptyList becomes true, and the task file is recreated.
				boolean emptyList = false;
				if(VegaDataContainer.AfterSynchro)
				{
					// a different practitioner means the task file must be reset
					if(!attributes.getValue("ps").equalsIgnoreCase(VegaDataContainer.praticien))
					{
						emptyList = true;
					}	
					// ps is stored in both branches; they differ only in the comparison above.
					VegaDataContainer.praticien = attributes.getValue("ps");
				} else {
					VegaDataContainer.praticien = attributes.getValue("ps");
				}
				
				// demo falls back to false and pass to an empty string when the attribute is
				// absent.
				if(attributes.getValue("demo")!=null) {
					VegaDataContainer.demo = attributes.getValue("demo").equalsIgnoreCase("YES"); 
				} else {
					VegaDataContainer.demo = false;
				}
				
				if(attributes.getValue("pass")!=null) {
					VegaDataContainer.pwd = attributes.getValue("pass");		
				} else {
					VegaDataContainer.pwd = "";
				}
				// A different client id after a sync deletes the on-disk vega folder and clears
				// the lists. This runs before idClient is overwritten below, so the comparison
				// still sees the old value.
				if(VegaDataContainer.AfterSynchro)
				{
					if(!attributes.getValue("id_client").equalsIgnoreCase(VegaDataContainer.idClient))
					{
						VegaDataIO.deleteDataDirectory();
						VegaDataContainer.emptyList(true);
						emptyList = true;
					}
				}


				// idClient keeps its previous value when the attribute is missing.
				if(attributes.getValue("id_client")!=null) {
					VegaDataContainer.idClient = attributes.getValue("id_client");
				}			
				VegaDataContainer.dateSynchro = attributes.getValue("date_sync");
				// reset=1 recreates the task file and clears the lists, then sets resetData back
				// to false at once. A later saveDataFile therefore writes reset=0 unless resetData
				// is set again.
				VegaDataContainer.resetData = attributes.getValue("reset").equalsIgnoreCase("1");
				if(VegaDataContainer.resetData) {
					VegaDataContainer.taskArray.deleteTaskFile();
					VegaDataContainer.taskArray.createEmptyFile();
					VegaDataContainer.resetData = false;
					VegaDataContainer.emptyList(true);
				}
				
				
				
				
				if(attributes.getValue("formalisme") != null)
				{
					VegaDataContainer.formalisme = attributes.getValue("formalisme");
				}else{
					VegaDataContainer.formalisme = "1.0";
				}
				
				
				// Runs even if reset=1 already recreated the task file, and the result is still
				// one empty file.
				if(emptyList){ 
					VegaDataContainer.taskArray.deleteTaskFile();
					VegaDataContainer.taskArray.createEmptyFile();
				}
			} else if(localName.equalsIgnoreCase("FIC")) {
				// Clearing currentItem keeps a record from one FIC group from being updated by the
				// next group's elements.
				objectType = attributes.getValue("ssv");
				currentItem = null;
			}else if(localName.equalsIgnoreCase(CONTACTS)) {
				currentItem = new NVSContact();
				itemArray = VegaDataContainer.contactArray;
				
			} else if(localName.equalsIgnoreCase(MEDECINS))
			{
				currentItem = new NVSMedecin();
				itemArray = VegaDataContainer.medecinsArray;				
			}else if(localName.equalsIgnoreCase(ORDO))
			{
				currentItem = new NVSOrdonnance();
				itemArray = VegaDataContainer.ordoArray;				
			} else if(localName.equalsIgnoreCase(BENEFIC))
			{
				currentItem = new NVSBeneficiaire();
				itemArray = VegaDataContainer.patientArray;				
			} else if(localName.equalsIgnoreCase(RDV))
			{
				currentItem = new NVSRendezVous();
				itemArray = VegaDataContainer.rdvArray;				
			} else if(localName.equalsIgnoreCase(PS))
			{
				currentItem = new NVSProfessionnelSante();
				itemArray = VegaDataContainer.psArray;				
			} else if(localName.equalsIgnoreCase(PATCONTACT))
			{
				currentItem = new NVSLienContactBeneficiaire();
				itemArray = VegaDataContainer.lienContactBeneficiaire;				
			} else if(localName.equalsIgnoreCase(NOTES) && objectType.equalsIgnoreCase(NOTES))
			{
				currentItem = new NVSNote();
				itemArray = VegaDataContainer.notesArray;				
			}else if(localName.equalsIgnoreCase(NOTESVOCALE))
			{
				currentItem = new NVSNoteVocale();
				itemArray = VegaDataContainer.notesVocalesArray;				
			} else if(localName.equalsIgnoreCase(PHOTO))
			{
				currentItem = new NVSPhoto();
				itemArray = VegaDataContainer.photosArray;				
			}else if(localName.equalsIgnoreCase(RAPPORTBIO))
			{
				currentItem = new NVSRapport();
				itemArray = VegaDataContainer.rapportArray;				
			}else if(localName.equalsIgnoreCase(SEANCESRDV))
			{
				currentItem = new NVSSeancesRendezVous();
				itemArray = VegaDataContainer.seancesRendezVousArray;				
			}else if(localName.equalsIgnoreCase(SEANCES))
			{
				currentItem = new NVSSeances();
				itemArray = VegaDataContainer.seancesArray;				
			}else if(localName.equalsIgnoreCase(ORDO_COMPLEMENT))
			{
				currentItem = new NVSOrdoComplement();
				itemArray = VegaDataContainer.ordoComplementArray;				
			}else if(localName.equalsIgnoreCase(ASSURES))
			{
				currentItem = new NVSAssures();
				itemArray = VegaDataContainer.assuresArray;				
			}
		} catch (Exception e) {
			Log.d("error in startElement", e.getStackTrace().toString());
		}	    
	}	

	
	@Override
	public void characters(char[] ch, int start, int length) 
	{
		String tempString = new String(ch, start, length);

		if (buffer != null)
		{
			buffer.append(tempString);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		String sTemp = "";

		if (buffer != null)	{
			// SAX has already resolved one level of entities, and this decodes a second level. For
			// example, "&amp;lt;" in the file arrives as "&lt;" and is stored as "<".
			sTemp = StringEscapeUtils.unescapeXml(buffer.toString());
		}

		// Every end tag inside a record, the record's own included, goes through xmlUpdate with
		// its element name and unescaped text.
		if(currentItem != null) {
			// SEANCESRDV and SEANCES are tested by separate ifs ahead of the else-if chain, and
			// each objectType still matches only one cast.
			if(objectType.equalsIgnoreCase(SEANCESRDV)){
				((NVSSeancesRendezVous) currentItem).xmlUpdate(localName,sTemp);
			}
			if(objectType.equalsIgnoreCase(SEANCES)){
				((NVSSeances) currentItem).xmlUpdate(localName,sTemp);
				
				
			}
			   
			
			if(objectType.equalsIgnoreCase(CONTACTS)) {
				((NVSContact) currentItem).xmlUpdate(localName,sTemp);
			} else if(objectType.equalsIgnoreCase(MEDECINS)) {
				((NVSMedecin) currentItem).xmlUpdate(localName,sTemp);
			} else if (objectType.equalsIgnoreCase(PS)) {
				((NVSProfessionnelSante)currentItem).xmlUpdate(localName, sTemp);
			} else if (objectType.equalsIgnoreCase(BENEFIC)) {
				((NVSBeneficiaire)currentItem).xmlUpdate(localName, sTemp);
			}  else if (objectType.equalsIgnoreCase(ASSURES)) {
				((NVSAssures)currentItem).xmlUpdate(localName, sTemp);
			}	else if (objectType.equalsIgnoreCase(NOTES)) {
			((NVSNote)currentItem).xmlUpdate(localName, sTemp);
			} else if (objectType.equalsIgnoreCase(NOTESVOCALE)) {
				((NVSNoteVocale)currentItem).xmlUpdate(localName, sTemp);
			} else if (objectType.equalsIgnoreCase(RAPPORTBIO)) {
				((NVSRapport)currentItem).xmlUpdate(localName, sTemp);
			} else if (objectType.equalsIgnoreCase(PHOTO)) {
				((NVSPhoto)currentItem).xmlUpdate(localName, sTemp);
			} else if (objectType.equalsIgnoreCase(PATCONTACT)) {
				((NVSLienContactBeneficiaire)currentItem).xmlUpdate(localName, sTemp);
			}  else if (objectType.equalsIgnoreCase(ORDO)) {
				((NVSOrdonnance)currentItem).xmlUpdate(localName, sTemp);
			}  else if (objectType.equalsIgnoreCase(ORDO_COMPLEMENT)) {
				((NVSOrdoComplement)currentItem).xmlUpdate(localName, sTemp);
			} else if (objectType.equalsIgnoreCase(RDV)) {
				((NVSRendezVous)currentItem).xmlUpdate(localName, sTemp);
			}
			// From here the item is stored only when the end tag is one of the record names; field
			// end tags leave the array unchanged.
			int index = -1;

			
		// Keyed by ref: find returns -1 for a new ref, which leads to add; otherwise the entry at
		// that index is replaced. A ref sent twice therefore leaves one entry with the later
		// values, e.g. ref 12 already at index 3 is overwritten in place at index 3.
		if (localName.equalsIgnoreCase(SEANCES)){
			index = itemArray.find(currentItem.ref);
			if(index==-1) {
				itemArray.add(currentItem);
			} else {
				itemArray.replace(index, currentItem);
			}
		} else if (localName.equalsIgnoreCase(SEANCESRDV)){
			// session/appointment links are always appended, never replaced
			itemArray.find(currentItem.ref);
			itemArray.add(currentItem);
		} else	
			if (localName.equalsIgnoreCase(CONTACTS)) {
				index = itemArray.find(currentItem.ref);
				if (index == -1) {
					itemArray.add(currentItem);
				} else {
					itemArray.replace(index, currentItem);
				}
			}
		else if (localName.equalsIgnoreCase(MEDECINS)) {
			index = itemArray.find(currentItem.ref);
			if(index==-1) {
				itemArray.add(currentItem);
			} else {
				itemArray.replace(index, currentItem);
			}
		} else if (localName.equalsIgnoreCase(PS)) {
			index = itemArray.find(currentItem.ref);
			if(index==-1) {
				itemArray.add(currentItem);
			} else {
				itemArray.replace(index, currentItem);
			}
		} else if (localName.equalsIgnoreCase(BENEFIC)) {
			index = itemArray.find(currentItem.ref);
			if(index==-1) {
				itemArray.add(currentItem);
			} else {
				itemArray.replace(index, currentItem);
			}
		} else if (localName.equalsIgnoreCase(ASSURES)) {
			// ASSURES records are appended with no ref lookup, so a ref that arrives twice gives
			// two entries.
			itemArray.add(currentItem);
		} else if (localName.equalsIgnoreCase(RAPPORTBIO)) {
			index = itemArray.find(currentItem.ref);
			if(index==-1) {
				itemArray.add(currentItem);
			} else {
				itemArray.replace(index, currentItem);
			}
		} else if (localName.equalsIgnoreCase(NOTES)) {
			index = itemArray.find(currentItem.ref);
			if(index==-1) {
				itemArray.add(currentItem);
			} else {
				itemArray.replace(index, currentItem);
			}
		} else if (localName.equalsIgnoreCase(NOTESVOCALE)) {
			index = itemArray.find(currentItem.ref);
			if(index==-1) {
				itemArray.add(currentItem);
			} else {
				itemArray.replace(index, currentItem);
			}
		} else if (localName.equalsIgnoreCase(PHOTO)) {
			index = itemArray.find(currentItem.ref);
			if(index==-1) {
				itemArray.add(currentItem);
			} else {
				itemArray.replace(index, currentItem);
			}
		} else if (localName.equalsIgnoreCase(PATCONTACT)) {
			index = itemArray.find(currentItem.ref);
			if(index==-1) {
				itemArray.add(currentItem);
			} else {
				itemArray.replace(index, currentItem);
			}
		} else if (localName.equalsIgnoreCase(ORDO)) {
			index = itemArray.find(currentItem.ref);
			if(index==-1) {
				itemArray.add(currentItem);
			} else {
				itemArray.replace(index, currentItem);
			}
		}else if (localName.equalsIgnoreCase(ORDO_COMPLEMENT)) {
			index = itemArray.find(currentItem.ref);
			if(index==-1) {
				itemArray.add(currentItem);
			} else {
				itemArray.replace(index, currentItem);
			}
		} else if (localName.equalsIgnoreCase(RDV)) {
			index = itemArray.find(currentItem.ref);
			if(index==-1) {
				itemArray.add(currentItem);
			} else {
				itemArray.replace(index, currentItem);
			}
		}
		}
		// Runs for every end tag whether or not a record is open, so howMany counts all elements,
		// FICHIERS and FIC included.
		buffer = null;
		howMany++;
	}
}
