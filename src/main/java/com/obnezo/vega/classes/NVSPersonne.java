/*
 * Models a person with a name, two phone numbers, a postal address, an email and a profession, and
 * maps these to and from tags. xmlUpdate reads them, serialize writes them, and
 * getTaskValueForField returns them by field name. Phone numbers are grouped only through the
 * setters; values read by xmlUpdate are stored as given. Display helpers build the name line and
 * the address in comma or newline form, and the row methods size the contact section from the same
 * checks for set values. Subclasses extend the tag set through serializeTagNom, allOthersFields,
 * emailField and serializeOthersPhoneNumber, and compareTo sorts by name, or by profession then
 * name, depending on sortNature.
 */
package com.obnezo.vega.classes;

import android.util.Log;

import java.text.Collator;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Cette classe permet de gérer les personnes physiques : nom, prénom,
 * les contacts téléphoniques et les adresses.
 *
 */
public class NVSPersonne extends NVSObject implements Comparable<NVSPersonne> {

	// MEMBERS
    public String nom = "";
    public String prenom = "";
    public String codePostal = "";
    public String ville = "";
    public String adresse_1 = "";
    public String adresse_2 = "";
    public String eMail = "";
    public String profession = "";
    
    /**
     * Private so that writes go through the setters, which group ten-digit numbers; xmlUpdate
     * still assigns these fields directly.
     */
    private String telephone_1 = "";
    private String telephone_2 = "";

    // SORT
    private static final int SORT_BY_NAME = 0;
    private static final int SORT_BY_FUNCTION = 1;
    /**
     * compareTo reads only this object's sortNature, never the other's; any value other than the
     * two constants makes every comparison return 0.
     */
    public int sortNature = SORT_BY_NAME;

    // CONSTRUCTOR
    public NVSPersonne() {

        super();

        // The constructor calls overridable methods, and a subclass override runs before that
        // subclass's own field initialisers, so it must not rely on them. allOthersFields adds an
        // empty-string entry unless it is overridden.
        allFields.add(this.serializeTagReference());
        allFields.add(this.serializeTagNom());
        allFields.add("PRENOM");
        allFields.add("TEL1");
        allFields.add("TEL2");
        allFields.add("ADRESSE1");
        allFields.add("ADRESSE2");
        allFields.add("CODEPOSTAL");
        allFields.add("VILLE");
        allFields.add(this.emailField());
        allFields.add(this.allOthersFields());
    }

    // METHODS
    public static boolean isEmpty(String value) {
        // Null-safe emptiness test; a string made only of spaces counts as non-empty.
        return (value == null || value.length() == 0);
    }
    
    public String removeSpaces(String source) {
        // Only the space character is a delimiter, so tabs and other separators stay; for example
        // "06 12 34" gives "061234".
        StringTokenizer tokenizer = new StringTokenizer(source, " ", false);
        String result = "";
        
        while (tokenizer.hasMoreElements())
            result += tokenizer.nextElement();
        
        return result;
    }
    
    public boolean isNumber(String value) {
        
        try {
            // Accepts only values that fit an int, with an optional leading sign. A ten-digit
            // value above 2147483647 fails here, so such a number is stored ungrouped.
            Integer.parseInt(value);
            return true;
            
        } catch(NumberFormatException nfe) {
            return false;
        }
    }
    
    // METHODS
    public String getTelephone_1() {
    	return this.telephone_1;
    }
    
    public void setTelephone_1(String value) {
    	String aNumber = this.removeSpaces(value);
        
        // Groups exactly ten digits in pairs: "0612345678" becomes "06 12 34 56 78".
        // "06.12.34.56.78" keeps its dots, because only spaces are removed, and fails the length
        // test. Anything else is stored with its spaces stripped.
        if (aNumber.length() == 10 && this.isNumber(aNumber)) {
        	this.telephone_1 = aNumber.substring(0, 2) + " " + aNumber.substring(2, 4) + " " + aNumber.substring(4, 6) + " " + aNumber.substring(6, 8) + " " + aNumber.substring(8);
        	
        } else
        	this.telephone_1 = aNumber;
    }
    
    public String getTelephone_2() {
    	return this.telephone_2;
    }
    
    public void setTelephone_2(String value) {
    	String aNumber = this.removeSpaces(value);
        
        // Same grouping rule as setTelephone_1.
        if (aNumber.length() == 10 && this.isNumber(aNumber)) {
        	this.telephone_2 = aNumber.substring(0, 2) + " " + aNumber.substring(2, 4) + " " + aNumber.substring(4, 6) + " " + aNumber.substring(6, 8) + " " + aNumber.substring(8);
        	
        } else
        	this.telephone_2 = aNumber;
    }

    // MISC
	@Override
	public int compareTo(NVSPersonne another) {
		// A French collator at PRIMARY strength ignores case and accents, so names that differ
		// only by these compare equal.
		Collator collator = Collator.getInstance(Locale.FRENCH);   
		collator.setStrength(Collator.PRIMARY);
		String valueOne = "";
		String valueTwo = "";
		
		if (this.sortNature == SORT_BY_NAME) {
			valueOne = this.nom.trim();
			valueTwo = another.nom.trim();
		
		} else if (this.sortNature == SORT_BY_FUNCTION) {
			valueOne = this.profession.trim();
			valueTwo = another.profession.trim();
			
			// When the professions are equal, the comparison falls back to the names, so people in
			// one profession come out in name order.
			if (collator.compare(valueOne, valueTwo) == 0) {
				valueOne = this.nom.trim();
				valueTwo = another.nom.trim();
			}
		}
			
	    return collator.compare(valueOne, valueTwo);
	}

    public String getNomPrenom() {
        // Yields the last name, a space and the first name, or whichever part exists alone; trim
        // drops the leading space when only the first name is set.
        String output = "";

        if (!NVSPersonne.isEmpty(this.nom))
            output = this.nom;

        if (!NVSPersonne.isEmpty(this.prenom))
            output += " " + this.prenom;

        return output.trim();
    }

    public String getAdresseCPVille() {
    	return this.getAdresseCPVilleWithSecondLine(false);
    }
    
    /**
     * The second address line is added only on request, joined with a comma. A comma then
     * separates the street part, if any, from the postcode and town.
     */
    private String getAdresseCPVilleWithSecondLine(boolean adressLine2) {
        String adresse = this.adresse_1;

		if (adressLine2 == true) {
	        if (!NVSPersonne.isEmpty(this.adresse_2)) {
	            if (!NVSPersonne.isEmpty(adresse))
	                adresse += ",";
	            adresse += this.adresse_2;
	        }
		}
		
		// Example: adresse_1 "1 rue A", codePostal "75001" and ville "Paris" give "1 rue A, 75001
		// Paris"; the space after the comma is added by the postcode step.
		if ((!NVSPersonne.isEmpty(this.codePostal) || !NVSPersonne.isEmpty(this.ville)) && !NVSPersonne.isEmpty(adresse))
			adresse += ",";

        if (!NVSPersonne.isEmpty(this.codePostal)) {
            if (!NVSPersonne.isEmpty(adresse))
                adresse += " ";
            adresse += this.codePostal;
        }

        if (!NVSPersonne.isEmpty(this.ville)) {
            if (!NVSPersonne.isEmpty(adresse))
                adresse += " ";
            adresse += this.ville;
        }

        return adresse;
    }

	public String getAdresseCPVilleComplete() {
		return this.getAdresseCPVilleWithSecondLine(true);
    }

    public String makeAdress(String adr1, String adr2, String cp, String ville) {
    	// Logs every call at error level with an empty tag, including all four parts.
    	Log.e("", "adr1: " + adr1 + "adr2: " + adr2 + "CP: " + cp + "Ville: " + ville);
    	
        // Built from the arguments only, not from the fields; getAdresse passes the fields. The
        // street, the second line, then the postcode and town go on separate lines.
        String add;

        add = adr1;

        if (!NVSPersonne.isEmpty(adr2)) {
            if (!NVSPersonne.isEmpty(add))
                add += "\n" + adr2;
            else
                add += adr2;
        }

        if (!NVSPersonne.isEmpty(cp) || !NVSPersonne.isEmpty(ville)) {
            if (!NVSPersonne.isEmpty(add))
                add += "\n";
            // Trimming removes the joining space when either the postcode or the town is empty.
            add += (cp + " " + ville).trim();
        }

        return add;
    }

    // Index of the last row shown in the contact section, -1 if none
    public int rowMaxInSectionCoordonnees() {
    	// Each later check overwrites the earlier one, so rows keep fixed slots: phone 1 at 0,
    	// phone 2 at 1, email at 2, address at 3. The result is the highest filled slot; for
    	// example, email alone gives 2 while rowCountInSectionCoordonnees gives 1.
    	int result = -1;
    	
    	if (this.telephone1IsDefine())
    		result = 0;
    	if (this.telephone2IsDefine())
    		result = 1;
    	if (this.emailIsDefine())
    		result = 2;
    	if (this.adresseIsDefine())
    		result = 3;
    	
    	return result;
    }
    
    public int rowCountInSectionCoordonnees() {
    	// Counts the same four checks, so it equals rowMaxInSectionCoordonnees plus one only when
    	// the filled slots have no gaps.
    	int result = 0;
    	
    	if (this.telephone1IsDefine())
    		result++;
    	if (this.telephone2IsDefine())
    		result++;
    	if (this.emailIsDefine())
    		result++;
    	if (this.adresseIsDefine())
    		result++;
    	
    	return result;
    }
    
    /**
     * These four private checks return true when the value is set, as the public *IsDefined()
     * methods below do.
     */
    private boolean adresseIsDefine() {
        // Uses the comma form without adresse_2, so a person with only a second address line
        // counts as having no address.
        return (this.getAdresseCPVille().compareTo("") != 0);
    }
    
    private boolean emailIsDefine() {
        return (this.eMail.compareTo("") != 0);
    }
    
    private boolean telephone2IsDefine() {
        return (this.telephone_2.compareTo("") != 0);
    }
    
    private boolean telephone1IsDefine() {
        return (this.telephone_1.compareTo("") != 0);
    }
    
    public String getAdresse() {
        return this.makeAdress(this.adresse_1, this.adresse_2, this.codePostal, this.ville);
    }
    
    // METHODS
    public String serializeTagNom() {
        // Subclasses can rename the name tag; the constructor, serialize, xmlUpdate and
        // getTaskValueForField all read it from here.
        return "NOM";
    }
    
    @Override
    protected void serialize() {
        super.serialize();
        // Tag order: reference, last name, first name, both phones, any extra phones from the
        // subclass hook, then the address parts and the email.
        this.serializeIfNecessary(this.ref, this.serializeTagReference());
        this.serializeIfNecessary(this.nom, this.serializeTagNom());   
        this.serializeIfNecessary(this.prenom, "PRENOM");
        this.serializeIfNecessary(this.telephone_1, "TEL1");
        this.serializeIfNecessary(this.telephone_2, "TEL2");
        
        this.serializeOthersPhoneNumber();
        
        this.serializeIfNecessary(this.adresse_1, "ADRESSE1");  
        this.serializeIfNecessary(this.adresse_2, "ADRESSE2");
        this.serializeIfNecessary(this.codePostal, "CODEPOSTAL");
        this.serializeIfNecessary(this.ville, "VILLE");              
        this.serializeIfNecessary(this.eMail, "EMAIL");
    }
    
    @Override
    public void xmlUpdate(String tagName, String xmlValue) {
        // Tag names must match exactly, case included; unknown tags go to the superclass.
        if (tagName.compareTo(this.serializeTagReference()) == 0)
            this.ref = xmlValue;
        
        else if (tagName.compareTo(this.serializeTagNom()) == 0)
            this.nom = xmlValue;
        
        else if (tagName.compareTo("PRENOM") == 0)
            this.prenom = xmlValue;
        
        else if (tagName.compareTo("TEL1") == 0)
            this.telephone_1 = xmlValue;
        
        else if (tagName.compareTo("TEL2") == 0)
            this.telephone_2 = xmlValue;
        
        else if (tagName.compareTo("ADRESSE1") == 0)
            this.adresse_1 = xmlValue;

        else if (tagName.compareTo("ADRESSE2") == 0)
            this.adresse_2 = xmlValue;
        
        else if (tagName.compareTo("CODEPOSTAL") == 0)
            this.codePostal = xmlValue;
        
        else if (tagName.compareTo("VILLE") == 0)
            this.ville = xmlValue;
        
        else if (tagName.compareTo("EMAIL") == 0)
            this.eMail = xmlValue;
        
        else
            super.xmlUpdate(tagName, xmlValue);
    }
    
    /**
     * Subclass hook for an extra field name, which the constructor appends to allFields.
     */
    public String allOthersFields() {
        return "";
    }
    
    public String emailField() {
        return "EMAIL";
    }

    /**
     * Empty here; subclasses write their extra phone tags at this point, between TEL2 and
     * ADRESSE1.
     */
    protected void serializeOthersPhoneNumber() {
    }

    public Boolean nomIsDefined() {
        return !NVSPersonne.isEmpty(this.nom);
    }
    
    public Boolean prenomIsDefined() {
        return !NVSPersonne.isEmpty(this.prenom);
    }
    
    /**
     * True when either part is set, even if the other is empty.
     */
    public Boolean nomPrenomIsDefined() {
        return (this.nomIsDefined() || this.prenomIsDefined());
    }
    
    public Boolean telephone1IsDefined() {
        return !NVSPersonne.isEmpty(this.telephone_1);
    }
    
    public Boolean telephone2IsDefined() {
        return !NVSPersonne.isEmpty(this.telephone_2);
    }
    
    /**
     * Same address test as adresseIsDefine, but through the null-safe isEmpty.
     */
    public Boolean adresseIsDefined() {
        return  !NVSPersonne.isEmpty(this.getAdresseCPVille());
    }
    
    public Boolean emailIsDefined() {
        return !NVSPersonne.isEmpty(this.eMail);
    }
    
    @Override
    public String getTaskValueForField(String fieldName) {
        // Field names match ignoring case, unlike in xmlUpdate; unknown names go to the
        // superclass.
        if (fieldName.equalsIgnoreCase(this.serializeTagReference()))
            return this.ref;
        
        if (fieldName.equalsIgnoreCase(this.serializeTagNom()))
            return this.nom;

        if (fieldName.equalsIgnoreCase("PRENOM"))
            return this.prenom;
        
        if (fieldName.equalsIgnoreCase("TEL1"))
            return this.telephone_1;
        
        if (fieldName.equalsIgnoreCase("TEL2"))
            return this.telephone_2;
        
        if (fieldName.equalsIgnoreCase("ADRESSE1"))
            return this.adresse_1;
        
        if (fieldName.equalsIgnoreCase("ADRESSE2"))
            return this.adresse_2;
        
        if (fieldName.equalsIgnoreCase("CODEPOSTAL"))
            return this.codePostal;
        
        if (fieldName.equalsIgnoreCase("VILLE"))
            return this.ville;
        
        if (fieldName.equalsIgnoreCase("EMAIL"))
            return this.eMail;
        
        return super.getTaskValueForField(fieldName);
    }
    
}
