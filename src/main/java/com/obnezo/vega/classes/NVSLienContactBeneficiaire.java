/*
 * Links one contact to one beneficiary through their references, stored under REFCONTACT and
 * REFBENEF, with the link's own reference under REFPATCON. serialize, xmlUpdate and
 * getTaskValueForField map these three tags to fields and hand any other tag to NVSObject. Links
 * sort by the profession of their contact, which is looked up in the shared
 * VegaDataContainer.contactArray. That list must therefore hold every linked contact before
 * sorting.
 */
package com.obnezo.vega.classes;

import com.obnezo.vega.VegaDataContainer;

import java.text.Collator;
import java.util.Locale;

public class NVSLienContactBeneficiaire extends NVSObject implements Comparable<NVSLienContactBeneficiaire>
	{
	/**
	 * Unlike the other string fields in these records, these two start as null. isSameBeneficiaire
	 * and isSameContact call equalsIgnoreCase on them, so a value must be set first, for example
	 * through xmlUpdate.
	 */
	public String	refBeneficiaire;
	public String	refContact;
	
	public NVSLienContactBeneficiaire()
		{
		super();
		allFields.add("REFPATCON"); //ref
		allFields.add("REFCONTACT"); //refContact
		allFields.add("REFBENEF"); //refBeneficiaire
		}
	
	public Boolean isSameBeneficiaire(String refBeneficiaire)
		{
		return this.refBeneficiaire.equalsIgnoreCase(refBeneficiaire);
		}
	
	public Boolean isSameContact(String refContact)
		{
		return this.refContact.equalsIgnoreCase(refContact);
		}
	
	public void serialize()
		{
		super.serialize();
		serializeIfNecessary(ref, "REFPATCON");
		serializeIfNecessary(refContact, "REFCONTACT");
		serializeIfNecessary(refBeneficiaire, "REFBENEF");
		}

	public void xmlUpdate(String xmlfield, String Value)
		{
		if (xmlfield.equalsIgnoreCase("REFPATCON"))
			ref = Value;
		else if (xmlfield.equalsIgnoreCase("REFCONTACT"))
			refContact = Value;
		else if (xmlfield.equalsIgnoreCase("REFBENEF"))
			refBeneficiaire = Value;
		else
			super.xmlUpdate(xmlfield, Value);
		}
	
	public String getTaskValueForField(String taskFieldName)
		{
		if (taskFieldName.equalsIgnoreCase("REFPATCON"))
			return this.ref;
		else if (taskFieldName.equalsIgnoreCase("REFCONTACT"))
			return refContact;
		else if (taskFieldName.equalsIgnoreCase("REFBENEF"))
			return refBeneficiaire;
		else
			return super.getTaskValueForField(taskFieldName);
		}
	
	public int compareTo(NVSLienContactBeneficiaire other)
		{
		// getContact returns null for an unknown reference, and the dereference here then throws.
		// Each refContact, on both sides, must exist in contactArray.
		String profession = VegaDataContainer.contactArray.getContact(refContact).profession;
		String autremprofession = VegaDataContainer.contactArray.getContact(other.refContact).profession;
		profession = profession.trim();
		autremprofession = autremprofession.trim();
		Collator c = Collator.getInstance(Locale.FRENCH);
		// At PRIMARY strength the French collator ignores accent and case differences, so
		// "Médecin" and "medecin" compare as equal.
		c.setStrength(Collator.PRIMARY);
		return c.compare(profession, autremprofession);
		}

	public String getTaskFichier()
		{
		return "PATCONTACT";
		}

	public String getTaskRefFieldName()
		{
		return "REFPATCON";
		}

	public String serializeTagReference()
		{
		return "REFPATCON";
		}
	}
