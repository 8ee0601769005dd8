/*
 * List of text notes with filtering by patient, lookup by note ref and archive toggling. getNotes
 * builds a new array that holds the same note objects, and getNoteCount counts through it.
 * archived and archivedDocuments change notes in place through archiveItem and unArchiveItem, so
 * nothing leaves the list.
 */
package com.obnezo.vega.classes;

public class NVSNoteArray extends NVSObjectArray {
    
    private static final long serialVersionUID = 2853039494223662850L;

    public NVSNoteArray getNotes(String refPatient,boolean withoutRemovedObject)
    {
        NVSNoteArray notesArray = new NVSNoteArray();
        
        for (int j = 0; j < this.size(); j++) 
        {
            NVSNote note = (NVSNote) this.get(j);
            // When withoutRemovedObject is true, notes flagged as removed are left out; when
            // false, every note of the patient is kept. The patient match ignores case.
            if(withoutRemovedObject)
            {
                if(note.refPatient.equalsIgnoreCase(refPatient) && ! note.removedStatut)
                {
                    notesArray.add(note);
                }
            }
            else
            {
                if(note.refPatient.equalsIgnoreCase(refPatient))
                {
                    notesArray.add(note);
                }
            }

            
        }
        return notesArray;
    }
    
    /**
     * Returns the first note whose ref matches, ignoring case, or null.
     */
    public NVSNote getNote(String noteId)
    {
        for (int j = 0; j < this.size(); j++) 
        {
            NVSNote note = (NVSNote) this.get(j);
            if(note.ref.equalsIgnoreCase(noteId))
            {
                return note;
            }
        }
        
        return null;
    }
    
    

    public void archived(String noteId, boolean archived)
    {
        // Unlike getNote this loop does not stop at a match, so every note with that ref is
        // toggled.
        for (int j = 0; j < this.size(); j++) 
        {
            NVSNote note = (NVSNote) this.get(j);
            if(note.ref.equalsIgnoreCase(noteId))
            {
                if(archived)
                {
                    note.archiveItem();
                }
                else
                {
                    note.unArchiveItem();
                }
            }
        }
    }
    

    public void archivedDocuments(String refPatient, boolean archived)
    {
        // Toggles every note of the patient, including those flagged as removed.
        for (int j = 0; j < this.size(); j++)
        {
            NVSNote note = (NVSNote) this.get(j);
            if (note.refPatient.equalsIgnoreCase(refPatient))
            {
                if (archived)
                {
                    note.archiveItem();
                }
                else
                {
                    note.unArchiveItem();
                }
            }
        }
    }
    
    public int getNoteCount(String refPatient, boolean withoutRemovedObject)
    {
        // Builds a filtered array only to read its size.
        NVSNoteArray array = getNotes(refPatient,withoutRemovedObject);
        return array.size();
    }
    
    /**
     * Tag wrapping each note when the array is serialized.
     */
    @Override
    public String serializeTagItem()
    {
        return "NOTES";
    }
    
}
