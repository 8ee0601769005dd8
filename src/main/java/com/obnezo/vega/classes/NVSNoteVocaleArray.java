/*
 * List of voice notes that works the same way as the text note list. It filters by patient with an
 * optional skip of removed notes, finds a note by ref, and toggles archiving in place. The
 * inherited serialize writes each item under the NOTESVOCALE tag.
 */
package com.obnezo.vega.classes;

public class NVSNoteVocaleArray extends NVSObjectArray {
    
    private static final long serialVersionUID = 2853039494223662850L;

    public NVSNoteVocaleArray getNotes(String refPatient,boolean withoutRemovedObject)
    {
        NVSNoteVocaleArray notesArray = new NVSNoteVocaleArray();
        
        for (int j = 0; j < this.size(); j++)
        {
            NVSNoteVocale note = (NVSNoteVocale) this.get(j);
            // When withoutRemovedObject is true, notes flagged as removed are dropped; otherwise
            // every note of the patient is kept. The patient match ignores case.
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
    public NVSNoteVocale getNote(String noteId)
    {
        for (int j = 0; j < this.size(); j++) 
        {
            NVSNoteVocale note = (NVSNoteVocale) this.get(j);
            if(note.ref.equalsIgnoreCase(noteId))
            {
                return note;
            }
        }
        
        return null;
    }
    
    

    public void archived(String noteId, boolean archived)
    {
        // The loop does not break on a match, so every voice note carrying that ref is toggled.
        for (int j = 0; j < this.size(); j++) 
        {
            NVSNoteVocale note = (NVSNoteVocale) this.get(j);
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
        // Changes every voice note of the patient, including those flagged as removed.
        for (int j = 0; j < this.size(); j++)
        {
            NVSNoteVocale note = (NVSNoteVocale) this.get(j);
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
        // The count follows the same removed-note rule as getNotes.
        NVSNoteVocaleArray array = getNotes(refPatient,withoutRemovedObject);
        return array.size();
    }
    
    @Override
    public String serializeTagItem()
    {
        return "NOTESVOCALE";
    }
    
}
