package com.obnezo.vega.classes;

/**
 * Adds five fields on top of NVSBeneficiaire under the ASSURES task file. Each new tag must be
 * added in four places: allOtherFields, serialize, xmlUpdate and getTaskValueForField.
 */
public class NVSAssures extends NVSBeneficiaire
	{
	public String	numNatimma	= "";
	public String	cleMatri	= "";
	public String	codeRegime	= "";
	public String	caisseGest	= "";
	public String	centreGest	= "";

	public String getTaskFichier()
		{
		return "ASSURES";
		}

	public String getTaskRefFieldName()
		{
		return "REFASSURE";
		}

	public NVSAssures()
		{
		super();

		// ajouter chaque nouveau champ dans la liste des autres fields
		allOtherFields.add("NUMNATIMMA");
		allOtherFields.add("CLEMATRI");
		allOtherFields.add("CODEREGIME");
		allOtherFields.add("CAISSEGEST");
		allOtherFields.add("CENTREGEST");
		}

	public void serialize()
		{
		super.serialize();

		// creer une methode serialize XML pour chaque nouveau champ
		serializeIfNecessary(numNatimma, "NUMNATIMMA");
		serializeIfNecessary(cleMatri, "CLEMATRI");
		serializeIfNecessary(codeRegime, "CODEREGIME");
		serializeIfNecessary(caisseGest, "CAISSEGEST");
		serializeIfNecessary(centreGest, "CENTREGEST");
		}

	/**
	 * Tags match ignoring case. Any tag not matched here falls through to the parent, so inherited
	 * fields still update.
	 */
	public void xmlUpdate(String xmlfield, String Value)
		{
		// renvoyer chaque nouveau champ à updater vers sa classe dérive appropriée
		// Comparer toujours le xmlField avec les champs de la liste allOtherFields
		// uniquement
		if (xmlfield.equalsIgnoreCase("NUMNATIMMA"))
			numNatimma = Value;
		else if (xmlfield.equalsIgnoreCase("CLEMATRI"))
			cleMatri = Value;
		else if (xmlfield.equalsIgnoreCase("CODEREGIME"))
			codeRegime = Value;
		else if (xmlfield.equalsIgnoreCase("CAISSEGEST"))
			caisseGest = Value;
		else if (xmlfield.equalsIgnoreCase("CENTREGEST"))
			centreGest = Value;
		else
			super.xmlUpdate(xmlfield, Value);
		}

	public String getTaskValueForField(String taskFieldName)
		{
		// renvoyer la valeur de chaque champ dans sa classe derivée
		// Comparer toujours le taskFieldName avec les champs de la liste
		// allOtherFields uniquement
		if (taskFieldName.equalsIgnoreCase("NUMNATIMMA"))
			return numNatimma;
		else if (taskFieldName.equalsIgnoreCase("CLEMATRI"))
			return cleMatri;
		else if (taskFieldName.equalsIgnoreCase("CODEREGIME"))
			return codeRegime;
		else if (taskFieldName.equalsIgnoreCase("CAISSEGEST"))
			return caisseGest;
		else if (taskFieldName.equalsIgnoreCase("CENTREGEST"))
			return centreGest;
		else
			return super.getTaskValueForField(taskFieldName);
		}

	/**
	 * Plain concatenation, so "1234567" + "89" gives "123456789". An empty part adds nothing.
	 */
	public String getSSNumber()
		{
		return numNatimma + cleMatri;
		}

	/**
	 * Concatenates the three parts in order codeRegime, caisseGest, centreGest. Empty parts are
	 * skipped silently, so the length varies.
	 */
	public String getCaisseNumeber()
		{
		return codeRegime + caisseGest + centreGest;
		}

	public String serializeTagNom()
		{
		return "NOMPATRO";
		}

	/**
	 * REFASSURE is also the tag the parent uses for refAssures.
	 */
	public String serializeTagReference()
		{
		return "REFASSURE";
		}
	}
