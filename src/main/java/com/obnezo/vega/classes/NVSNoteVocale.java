/*
 * Voice note document with a label and a file name, handled like NVSNote but under task type "3".
 * Both fields start as empty strings, so they write no tag until they are set.
 */
package com.obnezo.vega.classes;

import java.util.ArrayList;

public class NVSNoteVocale extends NVSDocument
{

    public String libelle = "";
    public String filename = "";
    
    public NVSNoteVocale()
    {
        // Every voice note starts with FILENAME in removedFields, the list getRemovedFields
        // returns.
        removedFields.add("FILENAME");
    }
    
    @Override
    protected ArrayList<String> othersFields()
    {
        ArrayList<String> tab = new ArrayList<String>();
        tab.add("LIBELLE");
        tab.add("FILENAME");
        return tab;
    }
    
    @Override
    public void serialize()
    {
        super.serialize();
        serializeIfNecessary(libelle,"LIBELLE");
        serializeIfNecessary(filename,"FILENAME");
    }
    
    @Override
    public void xmlUpdate(String label, String value)
    {
        // Labels match exactly and case-sensitively; any other label goes to NVSDocument.
        if(label.compareTo("LIBELLE")==0){libelle = value;}
        else if(label.compareTo("FILENAME")==0){filename = value;}
        else {super.xmlUpdate(label, value);}
    }
    
    @Override
    public String getTaskFichier() {return "[NOTE]";}
    
    @Override
    public String getTaskRefFieldName() {return "REF";}
    
    @Override
    public String getTaskType() {return "3";}
    
    @Override
    public String getTaskValueForField(String field)
    {
        // Field names match ignoring case, and unknown ones fall back to NVSDocument.
        if(field.equalsIgnoreCase("LIBELLE"))
        {
            return libelle;
        }
        else if(field.equalsIgnoreCase("FILENAME"))
        {
            return filename;
        }
        else
        {
            return super.getTaskValueForField(field);
        }
    }
    
}
