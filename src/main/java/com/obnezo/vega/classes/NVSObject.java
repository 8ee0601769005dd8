/*
 * Base data record that carries a reference, four status flags (added, removed, modified,
 * archived), a list of modified field names and a buffer that serialize fills with XML-style tags.
 * Subclasses extend serialize and xmlUpdate with their own fields and react to changes through the
 * underscore hooks, which do nothing here. removeItem works on the shared task list in
 * VegaDataContainer: it drops pending insert and modify tasks, and it queues a removal task only
 * when no insert task was pending. Subclasses also supply the task file, the reference field name
 * and per-field values.
 */
package com.obnezo.vega.classes;

import com.obnezo.vega.VegaDataContainer;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.text.StringEscapeUtils;

public class NVSObject
{

    public String ref;
    /**
     * Filled by serialize and read by NVSObjectArray when writing the array.
     */
    protected StringBuilder document = new StringBuilder();
    public Boolean archivedStatut = false;
    public Boolean addedStatut = false;
    public Boolean removedStatut = false;
    public Boolean modifiedStatut = false;
    protected ArrayList<String> modifiedFields = new ArrayList<String>();
    protected ArrayList<String> removedFields = new ArrayList<String>();
    protected ArrayList<String> allFields = new ArrayList<String>();
    protected ArrayList<String> allOtherFields = new ArrayList<String>();
    protected Date lastDateStatut;

    public String getRef()
    {
        return ref;
    }

    public void setRef(String ref)
    {
        this.ref = ref;
    }

    public String getDocument()
    {
        return document.toString();
    }

    public void setDocument(String document)
    {
        // Appends to the buffer instead of replacing it.
        this.document.append(document);
    }

    public Boolean getArchivedStatut()
    {
        return archivedStatut;
    }

    public void setArchivedStatut(Boolean archivedStatut)
    {
        this.archivedStatut = archivedStatut;
    }

    public Boolean getAddedStatut()
    {
        return addedStatut;
    }

    public void setAddedStatut(Boolean addedStatut)
    {
        this.addedStatut = addedStatut;
    }

    public Boolean getRemovedStatut()
    {
        return removedStatut;
    }

    public void setRemovedStatut(Boolean removedStatut)
    {
        this.removedStatut = removedStatut;
    }

    public Boolean getModifiedStatut()
    {
        return modifiedStatut;
    }

    public void setModifiedStatut(Boolean modifiedStatut)
    {
        this.modifiedStatut = modifiedStatut;
    }

    
    
    
    public Date getLastDateStatut()
    {
        return lastDateStatut;
    }

    public void setLastDateStatut(Date date)
    {
        this.lastDateStatut = date;
    }

    
    protected void xmlUpdate(String label, String value)
    {
        // A flag becomes true only for "1", ignoring case; any other value, including "0", sets it
        // false. Unknown labels are ignored here.
        if(label.compareTo("REMOVED")==0){removedStatut = value.equalsIgnoreCase("1");}
        else if(label.compareTo("ARCHIVED")==0){archivedStatut = value.equalsIgnoreCase("1");}
        else if(label.compareTo("MODIFIED")==0){modifiedStatut = value.equalsIgnoreCase("1");}
        else if(label.compareTo("ADDED")==0){addedStatut = value.equalsIgnoreCase("1");}
    }
    
    public String generateReference()
    {
        NVSDate date = new NVSDate();
        return date.generateReference();
    }
 
    public ArrayList<String> getAllFields()
    {
        return allFields;
    }
    
    public void serializeAddLine(String value, String field)
    {
		// Escaping for XML 1.0 keeps characters such as < and & in values from breaking the tags;
		// the field name is written as given.
		String escapedValue = StringEscapeUtils.escapeXml10(value);
        document.append("<"+field+">"+escapedValue+"</"+field+">");
    }

    /**
     * An empty or unset (null) value writes no tag.
     */
    public void serializeIfNecessary(String value, String field)
    {
        if (value != null && !"".equals(value))
        {
            serializeAddLine(value, field);
        }
    }
    
    protected void serialize()
    {
        // Clearing first keeps repeated calls from piling up output; subclasses call this first
        // and then append their own fields.
        document.delete(0, document.length());
        if(archivedStatut){serializeAddLine("1","ARCHIVED");}
        if(addedStatut){serializeAddLine("1","ADDED");}
        if(removedStatut){serializeAddLine("1","REMOVED");}
        if(modifiedStatut){
            serializeAddLine("1","MODIFIED");
            // ArrayList.toString gives a bracketed list, such as [TITRE, CONTENU], which is then
            // escaped.
            serializeAddLine(modifiedFields.toString(),  "MODIFIED_FIELDS");
        }
    }

    public ArrayList<String> getRemovedFields()
    {
        return removedFields;
    }

    public ArrayList<String> getAddedFields()
    {
        // Returns the same list as getAllFields.
        return allFields;
    }

    public ArrayList<String> getModifiedFields()
    {
        return modifiedFields;
    }
    
    
    public void xmlInsertInArray(){}


    
    /**************** FONCTIONS DE MODIFICATION ****************/
    
    public void removeItem()
    {
        removeItem(true);
    }
    
    public void clearModifyField()
    {
        modifiedFields.clear();
    }
    
    public void modifyItem(String field)
    {
        // Runs the subclass hook first, then records the field only once, then sets the modified
        // flag.
        _modifyItem(field);
        addmodifyField(field);
        modifiedStatut = true;
    }

    private void addmodifyField(String field)
    {
        if(!modifiedFields.contains(field))modifiedFields.add(field);
    }
       
    public void modifyItemTerminate()
    {
        // Sets the flag only when fields were recorded and never clears it.
        if(!modifiedFields.isEmpty())
        {
            modifiedStatut = true;
        }
    }
    
    public void newItem()
    {
        // A new reference comes from NVSDate only when ref is the empty string; an existing ref is
        // kept.
        if(ref.compareTo("")==0)ref = generateReference();
        addedStatut = true;
        _newItem();
    }

    public void archiveItem()
    {
    	_archive(true);
        archivedStatut = ! archivedStatut;
        archivedStatut = true;
    }
    
    public void unArchiveItem()
    {
    	_archive(false);
        archivedStatut = ! archivedStatut;
        archivedStatut = false;
    }

    public void removeItem(Boolean removeInsert)
    {
    	// A true removeInsert becomes false when an insert task already exists for this object, so
    	// an object whose insert is still pending only loses its tasks; the check has to come
    	// before removeInsertAndModifyTask, which drops that insert task.
    	if(removeInsert)removeInsert = ! VegaDataContainer.taskArray.insertTaskExists(this);
        removedStatut = true;
        // Pending insert and modify tasks are dropped in every case before the subclass hook runs.
        VegaDataContainer.taskArray.removeInsertAndModifyTask(this);
        _removeItem();
        if(removeInsert)VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureRemoved,this);
    }

    
    
    /**************** FONCTIONS A SURCHARGER ****************/
    
    public void _modifyItem(String field){}
    public void _newItem(){}
    public void _removeItem(){}
    
    public void _archive(Boolean value) {}
    
    

    /**************** FONCTIONS A SURCHARGER POUR LES TASKS ****************/
    
    public String getTaskFichier() {return "";} //le nom du fichier de la tasks
    public String getTaskRefFieldName() {return "";} //le nom du champ référence de la tasks
    
    /**
     * Empty by default; subclasses return their own field values for task building and pass other
     * names to super.
     */
    public String getTaskValueForField(String field)
    {
        return "";
    }
   
    public String serializeTagReference() {	return "";}

}
