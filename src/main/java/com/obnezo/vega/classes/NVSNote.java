/*
 * Text note document that adds a title and a content to the NVSDocument fields. The labels TITRE
 * and CONTENU are used for writing, for XML parsing in xmlUpdate and for task field values, and
 * any other label goes to the parent. It shares task file "[NOTE]" with voice notes but uses task
 * type "2" where voice notes use "3".
 */
package com.obnezo.vega.classes;

import java.util.ArrayList;

public class NVSNote extends NVSDocument {
    
    public String titre;
    public String contenu;
    
    @Override
    protected ArrayList<String> othersFields()
    {
        ArrayList<String> tab = new ArrayList<String>();
        tab.add("TITRE");
        tab.add("CONTENU");
        return tab;
    }
    
    @Override
    public void serialize()
    {
        super.serialize();
        // A null or empty title or content writes no tag.
        serializeIfNecessary(titre,"TITRE");
        serializeIfNecessary(contenu,"CONTENU");
    }

    @Override
    public void xmlUpdate(String label, String value)
    {
        // Labels match exactly and case-sensitively here, while getTaskValueForField matches them
        // ignoring case.
        if(label.compareTo("TITRE")==0){titre = value;}
        else if(label.compareTo("CONTENU")==0){contenu = value;}
        else {super.xmlUpdate(label, value);}
    }
    
    @Override
    public String getTaskFichier() {return "[NOTE]";}
    
    @Override
    public String getTaskRefFieldName() {return "REF";}
    
    @Override
    public String getTaskType() {return "2";}
    
    @Override
    public String getTaskValueForField(String field)
    {
        if(field.equalsIgnoreCase("TITRE"))
        {
            return titre;
        }
        else if(field.equalsIgnoreCase("CONTENU"))
        {
            return contenu;
        }
        else
        {
            return super.getTaskValueForField(field);
        }
    }
    
    
}
