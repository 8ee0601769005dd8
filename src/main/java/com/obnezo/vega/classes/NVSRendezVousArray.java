/*
 * Queries and maintains the list of appointments. It offers lookups by reference, patient,
 * ordonnance, refProfessionnelSante or contact, and day-based filters. It also renumbers a
 * patient's later appointments when one is added or cancelled. Every element is cast to
 * NVSRendezVous, and day matching uses DateUtils.isSameDate on debutDate2, so entries need a
 * non-null debutDate2 for the date methods. reloadIndiceRendezVous also adds and removes tasks in
 * the shared task array of VegaDataContainer.
 */
package com.obnezo.vega.classes;

import com.obnezo.vega.VegaDataContainer;
import com.tools.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class NVSRendezVousArray extends NVSObjectArray {
	private static final long serialVersionUID = 7416287660867089417L;

	public NVSRendezVous getRDV(String ref) {
	    for (int i=0; i<size(); i++) {
	        NVSRendezVous rdv=(NVSRendezVous) get(i);
	        // Returns the first match only, or null when none matches.
	        if (rdv.ref.equalsIgnoreCase(ref)) {
	            return rdv;
	        }
	    }
	    return null;
	}
	public ArrayList<NVSRendezVous> getRDVPatient(String refPatient) {
		ArrayList<NVSRendezVous> rdvs=new ArrayList<>();
	    for (int i=0; i<size(); i++) {
	        NVSRendezVous rdv=(NVSRendezVous) get(i);
	        // Includes removed and cancelled appointments; only the patient reference is tested.
	        if (rdv.refPatient.equalsIgnoreCase(refPatient)) {
	            rdvs.add(rdv);
	        }
	    }
	    return rdvs;
	}
	 public NVSRendezVous getRDVPatientAndOrdonnance(String refPatient,String numeroOrdonnance) {
	        for (int i=0; i<size(); i++) {
	            NVSRendezVous rdv=(NVSRendezVous) get(i);
	            if (rdv.refPatient.equalsIgnoreCase(refPatient) && rdv.refOrdonnance.equalsIgnoreCase(numeroOrdonnance)) {
	                return rdv;
	            }
	        }
	     return null;
	   }
	public void reloadIndiceRendezVous(NVSRendezVous rendezvous ) {
		// An appointment that is not for a patient gets an empty list, so nothing is renumbered
		// for it.
		ArrayList<NVSRendezVous> rdvs=rendezvous.isRDVForPatient() ? getRDVPatient(rendezvous.refPatient) : new ArrayList<NVSRendezVous>();
		for (int i=0; i<rdvs.size(); i++) {
			NVSRendezVous rdv=rdvs.get(i);
			// Only the patient's other appointments whose debutDate2 is strictly later are
			// shifted, and each must already have a non-null indice, since ++ and -- unbox it.
			// Example: later indices 2 and 3 become 3 and 4 for an active appointment, or 1 and 2
			// for a cancelled one.
			if (!rdv.ref.equalsIgnoreCase(rendezvous.ref) && rendezvous.debutDate2.before(rdv.debutDate2)){
				rdv.modifyItem("INDICERDV");
				//si le rdv  est annullé ,l'indice diminue
				if (rendezvous.status!=NVSRendezVous.RDV_STATUT_ANNULE)
					rdv.indice++;
				else
					rdv.indice--;
				// A cancellation records a kTaskNatureModified task for each shifted appointment.
				// Any other status removes that task nature for it.
				if(rendezvous.status==NVSRendezVous.RDV_STATUT_ANNULE){
				    VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureModified,rdv);
				} else {
				    VegaDataContainer.taskArray.removeTasks(NVSTasks.kTaskNatureModified,rdv);
				}
			}
		}
		
	}

    public ArrayList<NVSRendezVous> getRdvAtDateForPS(Date date, String refPS) {
        ArrayList<NVSRendezVous> results = new ArrayList<NVSRendezVous>();
        for (int i=0; i<size(); i++) {
            NVSRendezVous rdv=(NVSRendezVous) get(i);
            // Removed and cancelled appointments are included, so callers filter them if needed.
            if (rdv.refProfessionnelSante.equalsIgnoreCase(refPS) && DateUtils.isSameDate(rdv.debutDate2,date)) {
                results.add(rdv);
            }
        }
        return results;
    }
    
    public ArrayList<Date> getAllDatesForProfessionnelSante(String refProfessionnelSante) {
    	ArrayList<Date> results=new ArrayList<Date>();
    	for (int i=0; i<size(); i++) {
    		NVSRendezVous rdv=(NVSRendezVous) get(i);
    		// Skips removed appointments and keeps one Date per day: the first one met in list
    		// order.
    		if (!rdv.removedStatut && rdv.refProfessionnelSante.equalsIgnoreCase(refProfessionnelSante)) {
    			boolean ajoute=true;
    			for (int j=0; j<results.size(); j++) {
    				Date date=results.get(j);
    				if (DateUtils.isSameDate(date, rdv.debutDate2)) {
    					ajoute=false;
    					break;
    				}
    			}
    			if (ajoute) results.add(rdv.debutDate2);
    		}
    	}
        // Sorts ascending by full timestamp.
        Collections.sort(results);
    	return results;
    }
    
	public Date dateFeuilleDeRouteInDemoMode(String refProfessionnelSante) {
		ArrayList<Date> dates=getAllDatesForProfessionnelSante(refProfessionnelSante);
		// Picks the middle day. Five dates give index 2, and four dates also give index 2, the
		// later of the two middle ones. With no dates it falls back to the current time.
		if (dates.size()==0) {
			return new Date();
		} else
			return dates.get(dates.size()/2);
	}
   public ArrayList<NVSRendezVous> getRdvAtDateForPatient(Date date, String refPatient, boolean rdvApresLaDate) {
        ArrayList<NVSRendezVous> results = new ArrayList<NVSRendezVous>();
        for (int i=0; i<size(); i++) {
            NVSRendezVous rdv=(NVSRendezVous) get(i);
            // Matches the given day, or, with rdvApresLaDate, any appointment whose timestamp is
            // after date. An earlier appointment on the same day still matches through isSameDate.
            if (rdv.refPatient.equalsIgnoreCase(refPatient) && (
            		DateUtils.isSameDate(rdv.debutDate2,date) 
            			|| (rdvApresLaDate && rdv.debutDate2.after(date)))) {
                results.add(rdv);
            }
        }
        return results;
    }
   
   public ArrayList<NVSRendezVous> getRdvAtDateForPatientAndNoCancel(Date date, String refPatient, boolean rdvApresLaDate) {
       ArrayList<NVSRendezVous> results = new ArrayList<NVSRendezVous>();
       for (int i=0; i<size(); i++) {
           NVSRendezVous rdv=(NVSRendezVous) get(i);
           // Same as getRdvAtDateForPatient but drops status RDV_STATUT_ANNULE; status is unboxed
           // here, so it must be non-null.
           if (rdv.refPatient.equalsIgnoreCase(refPatient) && rdv.status!=NVSRendezVous.RDV_STATUT_ANNULE && (
           		DateUtils.isSameDate(rdv.debutDate2,date) 
           			|| (rdvApresLaDate && rdv.debutDate2.after(date)))) {
               results.add(rdv);
           }
       }
       return results;
   }
    public ArrayList<NVSRendezVous> getRdvAtDateForContact(Date date, String refContact, boolean rdvApresLaDate) {
       ArrayList<NVSRendezVous> results = new ArrayList<NVSRendezVous>();
       for (int i=0; i<size(); i++) {
           NVSRendezVous rdv=(NVSRendezVous) get(i);
           // Applies the same-day and after-date rules, keyed on refContact instead of the
           // patient.
           if (rdv.refContact.equalsIgnoreCase(refContact) && (
           		DateUtils.isSameDate(rdv.debutDate2,date) 
           			|| (rdvApresLaDate && rdv.debutDate2.after(date)))) {
               results.add(rdv);
           }
       }
       return results;
   }
 
	@Override
	public String serializeTagItem() {
		return "RDV";
	}

}
