/*
 * Adds a label, a file name and a detail text to an NVSDocument so that a photographed document
 * can be attached to a task. xmlUpdate and getTaskValueForField handle these three tags and pass
 * every other one to NVSDocument, and serialize appends them after the inherited output.
 * NVSPhotoArray treats detail as the document nature when filtering, and looks photos up by
 * filename.
 */
package com.obnezo.vega.classes;

import java.util.ArrayList;

/**
 * NVSPhoto est une classe gérant les photographies de documents qu'on peut ajouter comme pièce jointe dans une tâche.
 *
 */
public class NVSPhoto extends NVSDocument {

    // MEMBERS
    public String filename = "";
    public String libelle = "";
    public String detail = "";

    // CONSTRUCTOR
    public NVSPhoto() {

        super();

        // LIBELLE goes into both removedFields and allFields; FILENAME, NUMORDO and DETAIL go into
        // removedFields only.
        this.removedFields.add("FILENAME");
        this.removedFields.add("NUMORDO");

        this.removedFields.add("LIBELLE");
        this.removedFields.add("DETAIL");

        this.allFields.add("LIBELLE");
    }

    // METHODS
    @Override
    protected ArrayList<String> othersFields() {
        // Builds a new list on every call, in the same order in which serialize writes the tags.
        ArrayList<String> aFields = new ArrayList<String>();
        aFields.add("LIBELLE");
        aFields.add("FILENAME");
        aFields.add("DETAIL");
        return aFields;
    }

    @Override
    public void serialize() {
        // The three photo tags come after whatever NVSDocument writes, through serializeAddLine
        // rather than serializeIfNecessary.
        super.serialize();
        this.serializeAddLine(this.libelle, "LIBELLE");
        this.serializeAddLine(this.filename, "FILENAME");
        this.serializeAddLine(this.detail, "DETAIL");
    }

    @Override
    public void xmlUpdate(String tagName, String xmlValue) {

        // Exact, case-sensitive tag match, whereas getTaskValueForField below matches ignoring
        // case.
        if (tagName.compareTo("LIBELLE") == 0)
            this.libelle = xmlValue;

        else if (tagName.compareTo("FILENAME") == 0)
            this.filename = xmlValue;

        else if (tagName.compareTo("DETAIL") == 0)
            this.detail = xmlValue;

        else
            super.xmlUpdate(tagName, xmlValue);
    }

    @Override
    public String getTaskValueForField(String fieldName) {

        if (fieldName.equalsIgnoreCase("LIBELLE"))
            return this.libelle;

        if (fieldName.equalsIgnoreCase("FILENAME"))
            return this.filename;

        if (fieldName.equalsIgnoreCase("DETAIL"))
            return this.detail;

        return super.getTaskValueForField(fieldName);
    }

    // MISC
    @Override
    public String getTaskFichier() {
        return "[NOTE]";
    }

    @Override
    public String getTaskType() {
        return "4";
    }

    @Override
    public String getTaskRefFieldName() {
        return "REF";
    }
}
