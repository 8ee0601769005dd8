/*
 * Extra notes attached to a prescription, with the complement's own ref and the ordoId of the
 * prescription it belongs to. The ref uses the IDORDO_COMPLEMENT name when serialized, when parsed
 * and in task lookups.
 */
package com.obnezo.vega.classes;

public class NVSOrdoComplement extends NVSObject{
    
    public String notes;
    public String ordoId;

    public NVSOrdoComplement()
    {
        super();
        // Starting from empty strings keeps both fields out of the output until they are set.
        notes = "";
        ordoId = "";
    }

    
    @Override
    public void serialize()
    {
        super.serialize();
        // The ref is written under the tag from serializeTagReference, IDORDO_COMPLEMENT.
        serializeIfNecessary(ref,serializeTagReference());
        serializeIfNecessary(notes,"NOTES");
        serializeIfNecessary(ordoId,"NUMORDO");
    }
    
    
    @Override
    public void xmlUpdate(String label, String value)
    {
        // Labels match exactly; any other label goes to NVSObject, which handles the status flags.
        if(label.compareTo(serializeTagReference())==0){ref = value;}
        else if(label.compareTo("NOTES")==0){notes = value;}
        else if(label.compareTo("NUMORDO")==0){ordoId = value;}
        else if(label.compareTo("IDORDO_COMPLEMENT")==0){ref = value;}
        else {super.xmlUpdate(label, value);}
    }

    @Override
    public String getTaskFichier() {return "ORDO_COMPLEMENT";}
    
    @Override
    public String getTaskRefFieldName() {return "IDORDO_COMPLEMENT";}
    
    @Override
    public String getTaskValueForField(String field)
    {
        if(field.equalsIgnoreCase("NUMORDO"))
        {
            return ordoId;
        }
        else if(field.equalsIgnoreCase("NOTES"))
        {
            return notes;
        }
        else if(field.equalsIgnoreCase("IDORDO_COMPLEMENT"))
        {
            return ref;
        }
        else
        {
            return super.getTaskValueForField(field);
        }
    }

    @Override
    public String serializeTagReference() {
        return "IDORDO_COMPLEMENT";
    }


}
