/*
 * Filters and updates a list of report documents by patient reference or by document reference,
 * comparing references without regard to case.
 */
package com.obnezo.vega.classes;

public class NVSRapportArray  extends NVSObjectArray {
	private static final long serialVersionUID = 2853039494223662851L;

	public NVSRapportArray getRapport(String refPatient, boolean withoutRemovedObject) {
		NVSRapportArray res=new NVSRapportArray();
		// Every element is cast to NVSRapport, so the list must hold only reports. The result is a
		// new array, empty when nothing matches.
		for (int i=0; i<size(); i++) {
			NVSRapport rapport=(NVSRapport) get(i);
			if (withoutRemovedObject) {
				if (rapport.refPatient.equalsIgnoreCase(refPatient) && !rapport.removedStatut) {
					res.add(rapport);
				}
			} else {
				if (rapport.refPatient.equalsIgnoreCase(refPatient)) {
					res.add(rapport);
				}
			}
		}
		return res;
	}
	
	public NVSRapport getRapport(String ref) {
		for (int i=0; i<size(); i++) {
			NVSRapport rapport=(NVSRapport) get(i);
			// Returns the first match only, or null when no reference matches.
			if (rapport.ref.equalsIgnoreCase(ref)) {
				return rapport;
			}
		}
		return null;
	}
	public void archived(String ref, boolean archive ) {
		// Unlike getRapport(String), this keeps scanning and archives or unarchives every report
		// with that reference, not just the first.
		for (int i=0; i<size(); i++) {
			NVSRapport rapport=(NVSRapport) get(i);
			if (rapport.ref.equalsIgnoreCase(ref)) {
				if (archive) 
						rapport.archiveItem();
				else
						 rapport.unArchiveItem();
			}
		}
	}
	public void archivedDocuments(String refPatient, boolean archive) {
		for (int i=0; i<size(); i++) {
			NVSRapport rapport=(NVSRapport) get(i);
			if (rapport.refPatient.equalsIgnoreCase(refPatient)) {
				if (archive) 
						rapport.archiveItem();
				else
						 rapport.unArchiveItem();
			}
		}
	}
	
	public int getRapportCount(String refPatient, boolean withoutRemovedObject) {
		// Builds the filtered array only to count it, so the same removed-status rule applies.
		return getRapport(refPatient, withoutRemovedObject).size();
	}

	@Override
	public String serializeTagItem() {
		return "RAPPORTBIO";
	}


}
