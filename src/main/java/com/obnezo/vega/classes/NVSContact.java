/*
 * Extends a person record with a third and fourth phone, a home address, a category and remarks,
 * and registers their tag names in allOtherFields. serialize writes the parent's tags and then
 * this class's own tags. xmlUpdate routes incoming tags to fields, and getTaskValueForField reads
 * fields back by name. Tags not handled here go to the parent in both methods. The remaining
 * methods build home-address strings and count or locate the rows of the coordinates section.
 */
package com.obnezo.vega.classes;

import java.util.ArrayList;

public class NVSContact extends NVSPersonne
	{
	/**
	 * These are private so that writes go through the setters, which regroup ten-digit numbers.
	 * xmlUpdate assigns them directly, without that formatting.
	 */
	private String	telephone_3			= "";
	private String	telephone_4			= "";

	public String	remarques			= "";
	public String	categorie			= "";
	public String	codePostalDom		= "";
	public String	villeDom			= "";
	public String	adresse_1Dom		= "";
	public String	adresse_2Dom		= "";

	public String getTaskFichier()
		{
		return "CONTACTS";
		}

	public String getTaskRefFieldName()
		{
		return "REFCONTACT";
		}

	public NVSContact()
		{
		super();

		// ajouter chaque nouveau champ dans la liste des autres fields
		allOtherFields.add("TEL3");
		allOtherFields.add("TEL4");
		// PROFESSION is registered here although profession is an inherited field, not one
		// declared in this class.
		allOtherFields.add("IDCATEG");
		allOtherFields.add("PROFESSION");
		allOtherFields.add("REMARQUES");
		allOtherFields.add("ADRESSE1DOM");
		allOtherFields.add("ADRESSE2DOM");
		allOtherFields.add("CODEPOSTALDOM");
		allOtherFields.add("VILLEDOM");
		}

	public String getTelephone_3()
		{
		return telephone_3;
		}

	public void setTelephone_3(String telephone_3)
		{
		// Spaces are stripped first, so an already grouped number such as "01 23 45 67 89" is
		// recognised again as "0123456789".
		telephone_3 = removeSpaces(telephone_3);
		// Only exactly ten characters that isNumber accepts are regrouped in pairs, e.g.
		// "0123456789" becomes "01 23 45 67 89". Anything else is stored as stripped.
		if (telephone_3.length() == 10 && isNumber(telephone_3))
			{
			this.telephone_3 = telephone_3.substring(0, 2) + " " + telephone_3.substring(2, 4) + " " + telephone_3.substring(4, 6) + " "
					+ telephone_3.substring(6, 8) + " " + telephone_3.substring(8);
			}
		else
			{
			this.telephone_3 = telephone_3;
			}
		}

	public String getTelephone_4()
		{
		return telephone_4;
		}

	public void setTelephone_4(String telephone_4)
		{
		// Applies the same stripping and pair grouping as setTelephone_3.
		telephone_4 = removeSpaces(telephone_4);
		if (telephone_4.length() == 10 && isNumber(telephone_4))
			{
			this.telephone_4 = telephone_4.substring(0, 2) + " " + telephone_4.substring(2, 4) + " " + telephone_4.substring(4, 6) + " "
					+ telephone_4.substring(6, 8) + " " + telephone_4.substring(8);
			}
		else
			{
			this.telephone_4 = telephone_4;
			}
		}

	public void serialize()
		{
		// The parent's tags are written first, then this class's tags in the order shown. TEL3 and
		// TEL4 are not written here; serializeOthersPhoneNumber writes them.
		super.serialize();

		// creer une methode serialize XML pour chaque nouveau champ
		serializeIfNecessary(categorie, "IDCATEG");
		serializeIfNecessary(profession, "PROFESSION");
		serializeIfNecessary(remarques, "REMARQUES");
		serializeIfNecessary(adresse_1Dom, "ADRESSE1DOM");
		serializeIfNecessary(adresse_2Dom, "ADRESSE2DOM");
		serializeIfNecessary(codePostalDom, "CODEPOSTALDOM");
		serializeIfNecessary(villeDom, "VILLEDOM");
		}

	/**
	 * Tags match case-sensitively here, while getTaskValueForField ignores case. A tag in any
	 * other case falls through to the parent.
	 */
	public void xmlUpdate(String xmlfield, String Value)
		{
		// renvoyer chaque nouveau champ à updater vers sa classe dérive appropriée
		if (xmlfield.compareTo("TEL3") == 0)
			telephone_3 = Value;
		else if (xmlfield.compareTo("TEL4") == 0)
			telephone_4 = Value;
		else if (xmlfield.compareTo("IDCATEG") == 0)
			categorie = Value;
		else if (xmlfield.compareTo("PROFESSION") == 0)
			profession = Value;
		else if (xmlfield.compareTo("REMARQUES") == 0)
			remarques = Value;
		else if (xmlfield.compareTo("ADRESSE1DOM") == 0)
			adresse_1Dom = Value;
		else if (xmlfield.compareTo("ADRESSE2DOM") == 0)
			adresse_2Dom = Value;
		else if (xmlfield.compareTo("CODEPOSTALDOM") == 0)
			codePostalDom = Value;
		else if (xmlfield.compareTo("VILLEDOM") == 0)
			villeDom = Value;
		else
			super.xmlUpdate(xmlfield, Value);
		}

	/**
	 * Matches names without regard to case. Any name not listed goes to the parent's lookup.
	 */
	public String getTaskValueForField(String taskFieldName)
		{
		// renvoyer la valeur de chaque champ dans sa classe derivée
		if (taskFieldName.equalsIgnoreCase("TEL3"))
			return telephone_3;
		else if (taskFieldName.equalsIgnoreCase("TEL4"))
			return telephone_4;
		else if (taskFieldName.equalsIgnoreCase("IDCATEG"))
			return categorie;
		else if (taskFieldName.equalsIgnoreCase("PROFESSION"))
			return profession;
		else if (taskFieldName.equalsIgnoreCase("REMARQUES"))
			return remarques;
		else if (taskFieldName.equalsIgnoreCase("ADRESSE1DOM"))
			return adresse_1Dom;
		else if (taskFieldName.equalsIgnoreCase("ADRESSE2DOM"))
			return adresse_2Dom;
		else if (taskFieldName.equalsIgnoreCase("CODEPOSTALDOM"))
			return codePostalDom;
		else if (taskFieldName.equalsIgnoreCase("VILLEDOM"))
			return villeDom;
		else
			return super.getTaskValueForField(taskFieldName);
		}

	public String serializeTagReference()
		{
		return "REFCONTACT";
		}
	
	public ArrayList<String> getAllFields()
		{
		// Returns a shallow copy of allFields followed by allOtherFields, so callers can change
		// the result without touching either stored list.
		@SuppressWarnings("unchecked")
		ArrayList<String> fields = (ArrayList<String>) allFields.clone();
		fields.addAll(allOtherFields);
		return fields;
		}

	public Boolean professionIsDefined()
		{
		return !isEmpty(profession);
		}

	public Boolean telephone3IsDefined()
		{
		return !isEmpty(telephone_3);
		}

	public Boolean telephone4IsDefined()
		{
		return !isEmpty(telephone_4);
		}

	public Boolean adresseDomicileIsDefined()
		{
		// Tests the one-line home address, which leaves out adresse_2Dom. A contact with only
		// adresse_2Dom filled in therefore counts as having no home address.
		return !isEmpty(getAdresseCPVilleDomicile());
		}

	public Boolean remarquesIsDefined()
		{
		return !isEmpty(remarques);
		}

	/**
	 * Joins the street, the optional second line, the postcode and the city. For example "1 rue
	 * A", "Bat B", "75001" and "Paris" with avecLigne2 true give "1 rue A,Bat B, 75001 Paris". A
	 * city alone gives just "Paris".
	 */
	private String getAdresseCPVilleDomicileWithSecondLine(Boolean avecLigne2)
		{
		String sep;
		String adresse = adresse_1Dom;
		if (avecLigne2 && !isEmpty(adresse_2Dom))
			{
			if (!isEmpty(adresse)) adresse = adresse + ",";
			adresse = adresse + adresse_2Dom;
			}

		// A comma goes after the street part only when that part is non-empty and a postcode or a
		// city follows.
		sep = (!isEmpty(codePostalDom) || !isEmpty(villeDom)) && !isEmpty(adresse) ? "," : "";
		adresse += sep;

		if (!isEmpty(codePostalDom))
			{
			// The space is added only after existing text, so the result never starts with a
			// blank.
			if (!isEmpty(adresse)) adresse += " ";
			adresse += codePostalDom;
			}

		if (!isEmpty(villeDom))
			{
			if (!isEmpty(adresse)) adresse += " ";
			adresse += villeDom;
			}

		return adresse;
		}

	public String getAdresseCPVilleDomicile()
		{
		return getAdresseCPVilleDomicileWithSecondLine(false);
		}

	public String getAdresseCPVilleDomicileComplete()
		{
		return getAdresseCPVilleDomicileWithSecondLine(true);
		}

	public String getAdresseDomicile()
		{
		// Passes all four home fields, including the second line, to the inherited makeAdress.
		return makeAdress(adresse_1Dom, adresse_2Dom, codePostalDom, villeDom);
		}

	public void serializeOthersPhoneNumber()
		{
		// These are the two tags that serialize leaves out, so callers that want them must call
		// this method as well.
		serializeIfNecessary(telephone_3, "TEL3");
		serializeIfNecessary(telephone_4, "TEL4");
		}

	public int rowCountInSectionCoordonnees()
		{
		// Adds one row each for a defined third phone, fourth phone and home address to the
		// parent's count.
		return super.rowCountInSectionCoordonnees() 
				+ (telephone3IsDefined() ? 1:0)
				+ (telephone4IsDefined() ? 1:0)
				+ (adresseDomicileIsDefined() ? 1:0);
		}
	
	public int rowMaxInSectionCoordonnees()
		{
		// Returns the position of the last defined item in the fixed order phone1=0 … home
		// address=6, or -1 when none is defined. Later checks overwrite earlier ones, so with only
		// phone2 and email defined the result is 4.
		int i=-1;
		i=telephone1IsDefined() ? 0:i;
		i=telephone2IsDefined() ? 1:i;
		i=telephone3IsDefined() ? 2:i;
		i=telephone4IsDefined() ? 3:i;
		i=emailIsDefined() ? 4:i;
		i=adresseIsDefined() ? 5:i;
		i=adresseDomicileIsDefined() ? 6:i;
		return i;
		}
	
	public int getLineCountInCoordinate()
		{
		// Counts the defined items rather than finding the last position. With only phone2 and
		// email defined it returns 2, while rowMaxInSectionCoordonnees returns 4.
		return (telephone1IsDefined() ? 1 : 0) 
				+ (telephone2IsDefined() ? 1 : 0) 
				+ (telephone3IsDefined() ? 1 : 0) 
				+ (telephone4IsDefined() ? 1 : 0) 
				+ (emailIsDefined() ? 1 : 0) 
				+ (adresseIsDefined() ? 1 : 0)
				+ (adresseDomicileIsDefined() ? 1 : 0);
		}
	}
