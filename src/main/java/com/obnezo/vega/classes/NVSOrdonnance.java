/*
 * Holds one prescription record and maps it to and from tagged values. xmlUpdate fills the fields
 * from parsed tags, serialize writes them back, and the constructor registers the same seven tags
 * in allFields. The prescription's own key travels in the inherited ref under NUMORDO. Dates are
 * kept as plain strings, and compareTo orders prescriptions by their end-of-treatment string,
 * which NVSOrdonnanceArray uses to sort a beneficiary's prescriptions.
 */
package com.obnezo.vega.classes;

/**
 * Cette classe permet de gérer les ordonnances.
 *
 */
public class NVSOrdonnance extends NVSObject implements Comparable<NVSOrdonnance> {

    // MEMBERS
    public String dateOrdonnance = "";
    public String dateFinTraitement = "";
    public String refMedecinTraitant = "";
    public String refBeneficiaire = "";
    public String cotationActes = "";
    /**
     * Stays null until a TOTALRDV tag is read; serialize skips it while null, since calling
     * toString on null would fail.
     */
    public Integer totalRDV;

    // CONSTRUCTOR
    public NVSOrdonnance() {
        super();

        allFields.add("NUMORDO");
        allFields.add("DATEPRESCR");
        allFields.add("DTEFINTRAI");
        allFields.add("NUMPRESCRI");
        allFields.add("REFBENEF");
        allFields.add("TXCOTATION");
        allFields.add("TOTALRDV");
    }

    // METHODS
    @Override
    public String serializeTagReference() {
        return "NUMORDO";
    }

    @Override
    public void serialize() {
        super.serialize();

        // The order of these calls sets the output order; the reference goes first, under the tag
        // name from serializeTagReference.
        serializeIfNecessary(this.ref, this.serializeTagReference());
        serializeIfNecessary(this.dateOrdonnance, "DATEPRESCR");
        serializeIfNecessary(this.dateFinTraitement, "DTEFINTRAI");
        serializeIfNecessary(this.refMedecinTraitant, "NUMPRESCRI");
        serializeIfNecessary(this.refBeneficiaire, "REFBENEF");
        serializeIfNecessary(this.cotationActes, "TXCOTATION");

        if (this.totalRDV != null)
            serializeIfNecessary(this.totalRDV.toString(), "TOTALRDV");
    }

    @Override
    public void xmlUpdate(String tagName, String xmlValue) {

        if (tagName.compareTo(this.serializeTagReference()) == 0)
            this.ref = xmlValue;

        else if (tagName.compareTo("NUMPRESCRI") == 0)
            this.refMedecinTraitant = xmlValue;

        else if (tagName.compareTo("REFBENEF") == 0)
            this.refBeneficiaire = xmlValue;

        else if (tagName.compareTo("TXCOTATION") == 0)
            this.cotationActes = xmlValue;

        else if (tagName.compareTo("DTEFINTRAI") == 0)
            this.dateFinTraitement = xmlValue;

        else if (tagName.compareTo("DATEPRESCR") == 0)
            this.dateOrdonnance = xmlValue;

        if (tagName.compareTo("TOTALRDV") == 0)
            this.totalRDV = Integer.parseInt(xmlValue);

        else
            super.xmlUpdate(tagName, xmlValue);
    }

    /**
     * The doctor ref comes first and the beneficiary ref second, the reverse of the field order;
     * both are compared exactly, case included.
     */
    public Boolean isSamesReferences(String refMedPresc, String refBene) {
        return this.refBeneficiaire.equals(refBene) && this.refMedecinTraitant.equals(refMedPresc);
    }

    // MISC
    @Override
    public int compareTo(NVSOrdonnance another) {

        // Ascending plain string order on dateFinTraitement: the smaller string sorts first. Equal
        // strings give 0, so ties keep their list order under Collections.sort, which is stable.
        if (another.dateFinTraitement.compareTo(this.dateFinTraitement) > 0)
            return -1;
        else if (another.dateFinTraitement.compareTo(this.dateFinTraitement) == 0)
            return 0;
        else
            return 1;
    }
}
