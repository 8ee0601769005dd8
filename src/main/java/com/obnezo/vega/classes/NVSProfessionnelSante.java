/*
 * Holds a health professional's reference, name, first name and initials and maps them to and from
 * tags, keeping ref under REFPS as returned by serializeTagReference. Unlike the other records
 * here, xmlUpdate matches tag names ignoring case.
 */
package com.obnezo.vega.classes;

/**
 * Cette classe permet de gérer les professionnels de santé.
 *
 */
public class NVSProfessionnelSante extends NVSObject {

    // MEMBERS
    public String nom = "";
    public String prenom = "";
    /**
     * Starts null, unlike the names, and stays null unless an INITIALES tag is read.
     */
    public String initiales;

    // CONSTRUCTOR
    public NVSProfessionnelSante() {
        super();

        this.allFields.add("REFPS");
        this.allFields.add("INITIALES");
        this.allFields.add("NOM");
        this.allFields.add("PRENOM");
    }

    // METHODS
    @Override
    public String serializeTagReference() {
        return "REFPS";
    }

    @Override
    public void serialize() {
        super.serialize();
        serializeIfNecessary(this.ref, "REFPS");
        serializeIfNecessary(this.nom, "NOM");
        serializeIfNecessary(this.prenom, "PRENOM");
        serializeIfNecessary(this.initiales, "INITIALES");
    }

    @Override
    public void xmlUpdate(String tagName, String xmlValue) {
        if (tagName.equalsIgnoreCase("REFPS"))
            this.ref = xmlValue;

        else if (tagName.equalsIgnoreCase("NOM"))
            this.nom = xmlValue;

        else if (tagName.equalsIgnoreCase("PRENOM"))
            this.prenom = xmlValue;

        else if (tagName.equalsIgnoreCase("INITIALES"))
            this.initiales = xmlValue;

        else
            super.xmlUpdate(tagName, xmlValue);
    }

    // MISC
    public String getNomPrenom() {
        // Trim removes the extra space when either part is empty, so a first name alone comes back
        // without a leading space.
        return (this.nom + " " + this.prenom).trim();
    }

    @Override
    public String getTaskFichier() {
        return "PS";
    }

    @Override
    public String getTaskRefFieldName() {
        return "REFPS";
    }
}
