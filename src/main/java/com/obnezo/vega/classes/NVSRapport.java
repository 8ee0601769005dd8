/*
 * Holds thirteen string values of a report document, each tied to one fixed tag, and moves them
 * between fields and tagged text. The same thirteen tags appear in othersFields, serialize,
 * xmlUpdate and getTaskValueForField, so adding or renaming a value means editing all four in
 * step. Each of these methods handles its own tags and passes any other name, or the remaining
 * work, to the NVSDocument superclass.
 */
package com.obnezo.vega.classes;

import java.util.ArrayList;

public class NVSRapport extends NVSDocument {
	/**
	 * Every value starts as an empty string rather than null, so a report read before any
	 * xmlUpdate still yields "" for each tag.
	 */
	public String tensionArterielle="";
	public String tensionArterielle2="";
	public String glycemieMatin="";
	public String insulineMatin="";
	public String dosageMatin="";
	public String glycemieSoir="";
	public String insulineSoir="";
	public String dosageSoir="";
	public String diurese="";
	public String diureseUnite="";
	public String pouls="";
	public String selles="";
	public String sellesValue="";
	
    @Override
    public ArrayList<String> getAllFields() {
    	// Clones the inherited list so that removing from the copy leaves allFields untouched. It
    	// then appends this class's tags and drops "NUMORDO". ArrayList.remove(Object) drops only
    	// the first occurrence, so a second "NUMORDO" would stay.
    	ArrayList<String> allFieldsTmp=(ArrayList<String>) (allFields.clone());
    	allFieldsTmp.addAll(othersFields());
    	allFieldsTmp.remove("NUMORDO");
    	return allFieldsTmp;
    }
    
    @Override
    protected ArrayList<String> othersFields() {
    	// Builds a fresh list on every call, in the same order that serialize writes the values,
    	// so callers may modify the result freely.
    	ArrayList<String> otherFields=new ArrayList<String>();
    	otherFields.add("TENSION1");
    	otherFields.add("TENSION2");
    	otherFields.add("GLYCEMIEM");
    	otherFields.add("INSULINEM");
    	otherFields.add("DOSAGEM");
    	otherFields.add("GLYCEMIES");
    	otherFields.add("INSULINES");
    	otherFields.add("DOSAGES");
    	otherFields.add("DIURESE");
    	otherFields.add("DIURESEUNITE");
    	otherFields.add("POULS");
    	otherFields.add("SELLES");
    	otherFields.add("SELLESQTE");
    	return otherFields;
    }

	@Override
	public void serialize() {
		// Blanks the inherited refOrdonance before the superclass serialization runs, so that step
		// sees an empty reference for a report.
		refOrdonance="";
		
		super.serialize();
		// Each value is paired with its tag. A tag here must match the one in xmlUpdate and
		// getTaskValueForField, or the value will not come back on the next read.
		serializeIfNecessary(tensionArterielle, "TENSION1");
		serializeIfNecessary(tensionArterielle2, "TENSION2");
		serializeIfNecessary(glycemieMatin, "GLYCEMIEM");
		serializeIfNecessary(insulineMatin, "INSULINEM");
		serializeIfNecessary(dosageMatin, "DOSAGEM");
		serializeIfNecessary(glycemieSoir, "GLYCEMIES");
		serializeIfNecessary(insulineSoir, "INSULINES");
		serializeIfNecessary(dosageSoir, "DOSAGES");
		serializeIfNecessary(diurese, "DIURESE");
		serializeIfNecessary(diureseUnite, "DIURESEUNITE");
		serializeIfNecessary(pouls, "POULS");
		serializeIfNecessary(selles, "SELLES");
		serializeIfNecessary(sellesValue, "SELLESQTE");
	}
	
	 @Override
	 public void xmlUpdate(String name, String value) {
			// Tags match exactly and case-sensitively through compareTo: "POULS" sets pouls, but
			// "pouls" falls through to super.xmlUpdate.
			if (name.compareTo("TENSION1")==0) {
				tensionArterielle=value;
			} else
			if (name.compareTo("TENSION2")==0) {
				tensionArterielle2=value;
			}
			else
			if (name.compareTo("GLYCEMIEM")==0) {
				glycemieMatin=value;
			}
			else
			if (name.compareTo("INSULINEM")==0) {
				insulineMatin=value;
			} else
				if (name.compareTo("DOSAGEM")==0) {
					dosageMatin=value;
				}else 
					if (name.compareTo("GLYCEMIES")==0) {
						glycemieSoir=value;
					} else
						if (name.compareTo("INSULINES")==0) {
							insulineSoir=value;
						}
						else 
								if (name.compareTo("DOSAGES")==0) {
									dosageSoir=value;
								}
							else 
								if (name.compareTo("DIURESE")==0) {
									diurese=value;
								} 
								else 
								if (name.compareTo("DIURESEUNITE")==0) {
								diureseUnite=value;
							}
						else 
							if (name.compareTo("POULS")==0) {
								pouls=value;
							} else 
								if (name.compareTo("SELLES")==0) {
									selles=value;
								} else 
									if (name.compareTo("SELLESQTE")==0) {
										sellesValue=value;
									} else
										super.xmlUpdate(name, value);
		}

	 @Override
	 public String getTaskValueForField(String fieldName) {
		 // Unlike xmlUpdate, names match ignoring case, so "pouls" and "POULS" both return pouls.
		 // Unknown names go to the superclass.
		 if (fieldName.equalsIgnoreCase("TENSION1"))
			 return tensionArterielle;
		 else if (fieldName.equalsIgnoreCase("TENSION2"))
			 return tensionArterielle2;
		 else if (fieldName.equalsIgnoreCase("GLYCEMIEM"))
			 return glycemieMatin;
		 else if (fieldName.equalsIgnoreCase("INSULINEM"))
			 return insulineMatin;
		 else if (fieldName.equalsIgnoreCase("DOSAGEM"))
			 return dosageMatin;
		 else if (fieldName.equalsIgnoreCase("GLYCEMIES"))
			 return glycemieSoir;
		 else if (fieldName.equalsIgnoreCase("INSULINES"))
			 return insulineSoir;
		 else if (fieldName.equalsIgnoreCase("DOSAGES"))
			 return dosageSoir;
		 else if (fieldName.equalsIgnoreCase("DIURESE"))
			 return diurese;
		 else if (fieldName.equalsIgnoreCase("DIURESEUNITE"))
			 return diureseUnite;
		 else if (fieldName.equalsIgnoreCase("POULS"))
			 return pouls;
		 else if (fieldName.equalsIgnoreCase("SELLES"))
			 return selles;
		 else if (fieldName.equalsIgnoreCase("SELLESQTE"))
			 return sellesValue;
		 else
			 return super.getTaskValueForField(fieldName);
	 }


	@Override
	public String getTaskFichier() {
		// Fixed task identifiers are returned for every instance: file "[NOTE]", reference field
		// "REF" and type "1".
		return "[NOTE]";
	}
	@Override
	public String getTaskRefFieldName() {
		return "REF";
	}

	@Override
	public String getTaskType() {
		return "1";
	}
}
