package com.obnezo.vega.classes;

import com.obnezo.vega.VegaDataContainer;

import java.util.ArrayList;

/**
 * Beneficiary stored under the BENEFIC task file and referenced by REFBENEF.
 */
public class NVSBeneficiaire extends NVSPersonne
	{
	public String	dateNaissance		= "";
	public String	refMedecinTraitant	= "";
	public String	remarques			= "";
	public String	refAssures			= "";

	public String getTaskFichier()
		{
		return "BENEFIC";
		}

	public String getTaskRefFieldName()
		{
		return "REFBENEF";
		}

	public NVSBeneficiaire()
		{
		super();

		// ajouter chaque nouveau champ dans la liste des autres fields
		allOtherFields.add("DATENAISS");
		allOtherFields.add("NUMPRESCRI");
		allOtherFields.add("REMARQUE");
		allOtherFields.add("REFASSURE");
		}

	public void serialize()
		{
		super.serialize();

		// creer une methode serialize XML pour chaque nouveau champ
		serializeIfNecessary(dateNaissance, "DATENAISS");
		// refMedecinTraitant travels under the NUMPRESCRI tag. The same tag must be used in the
		// constructor, xmlUpdate and getTaskValueForField.
		serializeIfNecessary(refMedecinTraitant, "NUMPRESCRI");
		serializeIfNecessary(remarques, "REMARQUE");
		serializeIfNecessary(refAssures, "REFASSURE");
		}

	public void xmlUpdate(String xmlfield, String Value)
		{
		// renvoyer chaque nouveau champ à updater vers sa classe dérive appropriée
		// Comparer toujours le xmlField avec les champs de la liste allOtherFields
		// uniquement
		if (xmlfield.equalsIgnoreCase("DATENAISS"))
			dateNaissance = Value;
		else if (xmlfield.equalsIgnoreCase("NUMPRESCRI"))
			refMedecinTraitant = Value;
		else if (xmlfield.equalsIgnoreCase("REMARQUE"))
			remarques = Value;
		else if (xmlfield.equalsIgnoreCase("REFASSURE"))
			refAssures = Value;
		else
			super.xmlUpdate(xmlfield, Value);
		}

	public String getTaskValueForField(String taskFieldName)
		{
		// renvoyer la valeur de chaque champ dans sa classe derivée
		// Comparer toujours le taskFieldName avec les champs de la liste
		// allOtherFields uniquement
		if (taskFieldName.equalsIgnoreCase("DATENAISS"))
			return dateNaissance;
		else if (taskFieldName.equalsIgnoreCase("NUMPRESCRI"))
			return refMedecinTraitant;
		else if (taskFieldName.equalsIgnoreCase("REMARQUE"))
			return remarques;
		else if (taskFieldName.equalsIgnoreCase("REFASSURE"))
			return refAssures;
		else
			return super.getTaskValueForField(taskFieldName);
		}

	public String serializeTagNom()
		{
		return "NOMPATRO";
		}

	public String serializeTagReference()
		{
		return "REFBENEF";
		}

	/**
	 * True only when the reference resolves in VegaDataContainer.medecinsArray. An empty or
	 * unknown reference gives false.
	 */
	public Boolean isMedecinTraitantDefined()
		{
		if (VegaDataContainer.medecinsArray.getMedecin(refMedecinTraitant) != null) return true;
		return false;
		}

	/**
	 * Works on a clone so the base allFields list is not extended. The copy then gets
	 * allOtherFields appended.
	 */
	public ArrayList<String> getAllFields()
		{
		@SuppressWarnings("unchecked")
		ArrayList<String> fields = (ArrayList<String>) allFields.clone();
		fields.addAll(allOtherFields);
		return fields;
		}

	public Boolean remarquesIsDefined()
		{
		return !isEmpty(remarques);
		}
	
	public String getRefMedecinTraitant()
		{		
		return refMedecinTraitant;
		}
	
	/**
	 * Counts defined contact lines, from 0 to 4. For example, one phone plus an email gives 2.
	 */
	public int getLineCountInCoordinate()
		{
		return (telephone1IsDefined() ? 1 : 0) 
				+ (telephone2IsDefined() ? 1 : 0) 
				+ (emailIsDefined() ? 1 : 0) 
				+ (adresseIsDefined() ? 1 : 0);
		}
	}
