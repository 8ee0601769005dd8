/*
 * Models one appointment with a day, start and end times as text, an all-day flag, a status, an
 * index and the references refProfessionnelSante, refPatient, refContact and refOrdonnance.
 * serialize writes each field under its tag, xmlUpdate parses incoming tags back into fields, and
 * getTaskValueForField reads them by tag for the task layer. Names and the ordering of all-day
 * appointments come from the patient and contact arrays held statically in VegaDataContainer.
 * Those arrays must be loaded before getNomPrenom or compareTo rely on them.
 */
package com.obnezo.vega.classes;

import com.obnezo.vega.VegaDataContainer;
import com.tools.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NVSRendezVous extends NVSObject implements Comparable<NVSRendezVous> {
	/**
	 * Values for status. NVSRendezVousArray tests status against RDV_STATUT_ANNULE to skip
	 * cancelled appointments or to reverse index shifts.
	 */
	public static final int RDV_STATUT_ACTIVE = 6;
	public static final int RDV_STATUT_ANNULE = 5;
	public static final int RDV_STATUT_ACTIVE_FACTURE = 7;
	public static final  int RDV_DONE_NONE = 0;
	public static final  int RDV_DONE_OK = 1;

	/**
	 * Day of the appointment, parsed from a yyyyMMdd string that carries no time of day; the time
	 * lives in debutHeure as text. It stays null until set, and serialize, compareTo and the
	 * array's date filters all read it.
	 */
	public Date debutDate2;
	public String debutHeure="";
	public String finHeure="";
	public String objet="";
	public String refProfessionnelSante="";
	public String refPatient="";
	public String refContact="";
	public String refOrdonnance ="";
	public static final  int RDV_HORAIRE = 0;
	public static final  int RDV_JOURNEE_COMPLETE = 1;
	/**
	 * Either RDV_HORAIRE or RDV_JOURNEE_COMPLETE. compareTo puts RDV_JOURNEE_COMPLETE appointments
	 * first within their day.
	 */
	public int journeeComplete=RDV_HORAIRE; // 0 - 1
	public String notes;
	/**
	 * Stays null until INDICERDV is read or set. serialize skips it while null, and
	 * getTaskValueForField then returns the text "null" from String.valueOf.
	 */
	public Integer indice;
	public Integer status;
	public int doneStatus;
	NVSContact getContact() {
		return VegaDataContainer.contactArray.getContact(refContact);
	}
	NVSBeneficiaire getPatient() {
		return VegaDataContainer.patientArray.getPatient(refPatient);
	}
	public String getPatientNomPrenom(NVSBeneficiaire patient) {
		if (patient!=null) {
			return patient.getNomPrenom();
		}
		return "";
	}
	public String getContactNomPrenom(NVSContact contact) {
		if (contact!=null) {
			return contact.getNomPrenom();
		}
		return "";
	}
	/** Indique si le rdv est pour un patient (refPatient!="")*/
	public boolean isRDVForPatient() {
		return !refPatient.equalsIgnoreCase("");
		
	}
	/** Indique si le rdv est pour un contact(refContact!="")*/
	public boolean isRDVForContact() {
		return !refContact.equalsIgnoreCase("");
	}
	/** Obtient le nom et le prénom de l'objet du rdv */
	public String getNomPrenom() {
		// The patient takes priority: once refPatient is non-empty, the contact is not consulted.
		// This holds even when the patient lookup finds nothing and yields "".
		if (isRDVForPatient())
			
			return getPatientNomPrenom(getPatient());
		if (isRDVForContact()) {
			return getContactNomPrenom(getContact());
		}
		return "";
	}

    private String serializeDate(Date date) {
        // Keeps only year, month and day as eight digits. This is the same pattern that xmlUpdate
        // parses back for DEBUTRDV.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        return df.format(date);
    }
    /**
     * Gives every string and status a non-null default. debutDate2 and indice are left null, so
     * debutDate2 must be set before serialize or compareTo.
     */
    public NVSRendezVous() {
    	super();
    	objet="";
    	refProfessionnelSante="";
    	refPatient="";
    	refContact="";
    	refOrdonnance ="";
    	notes="";
    	status=0;
    	doneStatus=RDV_DONE_NONE;
    }
	@Override
	protected void serialize() {
		super.serialize();
		// The reference is written under IDRDV, taken from serializeTagReference, which is the tag
		// xmlUpdate reads back into ref.
		serializeIfNecessary(ref, serializeTagReference());
		serializeIfNecessary(serializeDate(debutDate2), "DEBUTRDV");
		serializeIfNecessary(debutHeure.toString(), "DEBUTHRDV");
		serializeIfNecessary(finHeure.toString(), "FINHRDV");
		serializeIfNecessary(""+journeeComplete, "JOURNEECOMPLETE");
		serializeIfNecessary(objet, "OBJETRDV");
		serializeIfNecessary(refProfessionnelSante, "REFPS");
		serializeIfNecessary(refPatient, "REFBENEF");
		serializeIfNecessary(refContact, "REFCONTACT");
		serializeIfNecessary(refOrdonnance, "NUMORDO");
		serializeIfNecessary(status.toString(), "STATUTRDV");
		serializeIfNecessary(notes, "NOTESRDV");
		serializeIfNecessary(String.valueOf(doneStatus), "DONESTATUS");
		if (indice!=null) {
			serializeIfNecessary(indice.toString(),"INDICERDV");
		}
	}
	
	@Override
	public void xmlUpdate(String name, String value) {
			// ref → reference
			if (name.compareTo("IDRDV")==0) {
				ref=value;
			} else
				if (name.compareTo("DEBUTRDV")==0) {
					debutDate2=DateUtils.stringToDate(value, "yyyyMMdd");
				} else
					if (name.compareTo("DEBUTHRDV")==0) {
						debutHeure=value;
					}
					else
						if (name.compareTo("FINHRDV")==0) {
							finHeure=value;
						} else
							if (name.compareTo("JOURNEECOMPLETE")==0) {
								// JOURNEECOMPLETE, STATUTRDV, INDICERDV and DONESTATUS go through
								// Integer.parseInt, which throws NumberFormatException on empty or
								// non-numeric text.
								journeeComplete=Integer.parseInt(value);
							} else
								if (name.compareTo("OBJETRDV")==0) {
									objet=value;
								} else
									if (name.compareTo("REFPS")==0) {
										refProfessionnelSante=value;
									} else
										if (name.compareTo("REFBENEF")==0) {
											refPatient=value;
										} else
											if (name.compareTo("REFCONTACT")==0) {
												refContact=value;
											} else
												if (name.compareTo("NUMORDO")==0) {
													refOrdonnance =value;
												} else
													if (name.compareTo("STATUTRDV")==0) {
														status=Integer.parseInt(value);
													} else
														if (name.compareTo("NOTESRDV")==0) {
															notes=value;
														} else
															if (name.compareTo("INDICERDV")==0) {
																indice=Integer.parseInt(value);
															} else
																if (name.compareTo("DONESTATUS")==0) {
																	doneStatus=Integer.parseInt(value);
																} else
														
									super.xmlUpdate(name, value);
	}
	@Override
	public String getTaskValueForField(String fieldName) {
		 if (fieldName.equalsIgnoreCase("IDRDV"))
			 return ref;
		 else
			 if (fieldName.equalsIgnoreCase("DEBUTRDV"))
				 return serializeDate(debutDate2);
			 else 
				 if (fieldName.equalsIgnoreCase("DEBUTHRDV"))
					 return debutHeure;
				 else
				 if (fieldName.equalsIgnoreCase("FINHRDV"))
					 return finHeure;
				 else 
					 if (fieldName.equalsIgnoreCase("JOURNEECOMPLETE"))
						 return String.valueOf(journeeComplete); 
					 else 
						 if (fieldName.equalsIgnoreCase("OBJETRDV"))
							 return objet;
						 else 
							 if (fieldName.equalsIgnoreCase("REFPS"))
								 return refProfessionnelSante;
							 else 
								 if (fieldName.equalsIgnoreCase("REFBENEF"))
									 return refPatient;
								 else 
									 if (fieldName.equalsIgnoreCase("REFCONTACT"))
										 return refContact;
									 else 
										 if (fieldName.equalsIgnoreCase("NUMORDO"))
											 return refOrdonnance ;
										 else 
											 if (fieldName.equalsIgnoreCase("STATUTRDV"))
												 return String.valueOf(status);
											 else 
												 if (fieldName.equalsIgnoreCase("NOTESRDV"))
													 return notes;

												 else if (fieldName.equalsIgnoreCase("INDICERDV"))
													 return String.valueOf(indice);

												 else if (fieldName.equalsIgnoreCase("DONESTATUS"))
													 return String.valueOf(doneStatus);

												 else
													 return super.getTaskValueForField(fieldName);
	}
	
	
	
	
	 @Override
	    public int compareTo(NVSRendezVous otherRdv) {
	        // Appointments of different days keep the order of their days.
	        if (!DateUtils.isSameDate(this.debutDate2, otherRdv.debutDate2))
	            return this.debutDate2.compareTo(otherRdv.debutDate2);
	        //la journee compléte est astreinte à rester en haut de la liste
	        if (this.journeeComplete==NVSRendezVous.RDV_JOURNEE_COMPLETE && otherRdv.journeeComplete==NVSRendezVous.RDV_JOURNEE_COMPLETE) {
	            // Two all-day appointments on the same day sort by the nom of the patient, or of
	            // the contact when no patient is found. If either person is missing, the two
	            // compare equal.
	            NVSPersonne pers1 = VegaDataContainer.patientArray.getPatient(refPatient);
	            if (pers1==null)
	                pers1 = VegaDataContainer.contactArray.getContact(refContact);
	            NVSPersonne pers2 = VegaDataContainer.patientArray.getPatient(otherRdv.refPatient);
	            if (pers2==null)
	                pers2 = VegaDataContainer.contactArray.getContact(otherRdv.refContact);
	            if (pers1 !=null && pers2!=null) {
	                return (pers1.nom.compareTo(pers2.nom));
	            } else {
	                return 0;
	            }
	        }
	        // An all-day appointment otherwise sorts before any timed appointment of the same day,
	        // whichever side it is on.
	        if (this.journeeComplete==NVSRendezVous.RDV_JOURNEE_COMPLETE) {
	            return -1;
	        }
	        if (otherRdv.journeeComplete==NVSRendezVous.RDV_JOURNEE_COMPLETE) {
	            return 1;
	        }
	        // Equal timestamps fall through to debutHeure, compared as strings: "09:30" sorts
	        // before "10:00", but "9:30" would sort after it, so times need a fixed width.
	        if (this.debutDate2.before(otherRdv.debutDate2))
	            return -1;
	        else {
	             if (this.debutDate2.after(otherRdv.debutDate2))
	                 return 1;
	             else {
	                 if (DateUtils.isSameDate(this.debutDate2,otherRdv.debutDate2)) {
	                     return(this.debutHeure.compareTo(otherRdv.debutHeure));
	                 }
	             }
	        }
	        return -1;
	    }
	
	@Override
	public String getTaskFichier() {
		// Fixed task identifiers: file "RDV", with "IDRDV" as both the task reference field and
		// the serialized reference tag.
		return "RDV";
	}

	@Override
	public String getTaskRefFieldName() {
		return "IDRDV";
	}

	@Override
	public String serializeTagReference(){
		return "IDRDV";
	}
}
