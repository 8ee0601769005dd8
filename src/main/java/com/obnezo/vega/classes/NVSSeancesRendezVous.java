/*
 * Links an appointment, held in ref as IDRDV, to one seance number, and maps both fields to the
 * XML tags and task fields used when reading, writing and logging changes.
 */
package com.obnezo.vega.classes;

public class NVSSeancesRendezVous extends NVSObject implements Comparable<NVSSeancesRendezVous> {

	public String numseance;
	
	public NVSSeancesRendezVous() 
	{
		super();
		this.numseance = "";
	}
	
	@Override
	protected void serialize() {
		super.serialize();
		serializeIfNecessary(this.ref, this.serializeTagReference());
		serializeIfNecessary(this.numseance, "NUMSEANCE");
	}
	
	@Override
	public void xmlUpdate(String tag, String value) {
		// XML tags must match exactly, unlike the case-insensitive field lookup below; unknown
		// tags go to the parent.
		if (tag.compareTo("IDRDV") == 0) this.ref = value;
		else if (tag.compareTo("NUMSEANCE") == 0) this.numseance = value;
		else super.xmlUpdate(tag, value);
	}


	@Override
	public String getTaskValueForField(String field) {
		if (field.equalsIgnoreCase("IDRDV")) return this.ref;
		if (field.equalsIgnoreCase("NUMSEANCE")) return this.numseance;
		return super.getTaskValueForField(field);
	}

	@Override
	public int compareTo(NVSSeancesRendezVous another) {
		return 0;
	}

	@Override
	public String getTaskFichier() {
		// Same name as the array's item tag, so tasks and serialized lists share it.
		return "SEANCESRDV";
	}
	

	@Override
	public String getTaskRefFieldName() 
	{
		return "IDRDV";
	}
	
	@Override
	public String serializeTagReference() {
		return "IDRDV";
	}

}
