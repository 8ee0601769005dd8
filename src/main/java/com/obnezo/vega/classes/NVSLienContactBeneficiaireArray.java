/*
 * Holds contact-to-beneficiary link records and answers lookups by contact ref and by beneficiary
 * ref, leaving the matching to each link's isSameContact and isSameBeneficiaire. The lookup and
 * count queries skip links whose removedStatut is set, while getLinkedContact, getLinkedContacts
 * and every removal method see all links, flagged or not. Removals take entries out of the list
 * itself instead of flagging them, and the inherited serialize writes each remaining link under
 * the PATCONTACT tag.
 */
package com.obnezo.vega.classes;

import java.util.ArrayList;

public class NVSLienContactBeneficiaireArray extends NVSObjectArray {
	
    private static final long serialVersionUID = 2130230951772216909L;
    
    public ArrayList<String> getContactForPatient(String ref)
    {
        ArrayList<String> contactRefList = new ArrayList<String>();
        // Each element is cast to NVSLienContactBeneficiaire, so the list is expected to hold only
        // link records.
        for (int j = 0; j < this.size(); j++) {
            NVSLienContactBeneficiaire contact = (NVSLienContactBeneficiaire) this.get(j);
            if(!contact.removedStatut)
            {
                // Only the refContact of each live matching link is collected, so two live links
                // to the same contact put that ref in the list twice.
                if(contact.isSameBeneficiaire(ref)){
                    contactRefList.add(contact.refContact);
                }
            }
        }
        return contactRefList;

    }
    
    /**
     * Applies the same filter as getContactForPatient, so the count always equals the size of the
     * list that method returns.
     */
    public int getContactCount(String ref)
    {
        int nb = 0;
        for (int j = 0; j < this.size(); j++) {
            NVSLienContactBeneficiaire contact = (NVSLienContactBeneficiaire) this.get(j);
            if(!contact.removedStatut)
            {
                if(contact.isSameBeneficiaire(ref)){
                    nb+=1;
                }
            }
        }
        return nb;
    }
    

    /**
     * Stops at the first live link that matches both refs; soft-removed links never count as
     * existing.
     */
    public Boolean existLinkContact(String refContact, String refBeneficiaire)
    {
        for (int j = 0; j < this.size(); j++) {
            NVSLienContactBeneficiaire contact = (NVSLienContactBeneficiaire) this.get(j);
            if(!contact.removedStatut)
            {
                if(contact.isSameBeneficiaire(refBeneficiaire) && contact.isSameContact(refContact))
                    return true;
            }
        }
        return false;
    }

    /**
     * Unlike existLinkContact there is no removedStatut check, so a link flagged as removed can be
     * returned; null when nothing matches.
     */
    public NVSLienContactBeneficiaire getLinkedContact(String refContact, String refBeneficiaire)
    {
        for (int j = 0; j < this.size(); j++) {
            NVSLienContactBeneficiaire contact = (NVSLienContactBeneficiaire) this.get(j);

            if (contact.isSameBeneficiaire(refBeneficiaire) && contact.isSameContact(refContact))
            {
                return contact;
            }
        }
        return null;
    }

    public NVSLienContactBeneficiaireArray getLinkedContacts(String refContact)
    {
        // The new array holds the same link objects, not copies, and includes links flagged as
        // removed.
        NVSLienContactBeneficiaireArray array = new NVSLienContactBeneficiaireArray();
        for (int j = 0; j < this.size(); j++) {
            NVSLienContactBeneficiaire contact = (NVSLienContactBeneficiaire) this.get(j);
            if (contact.isSameContact(refContact))
            {
                array.add(contact);
                
            }
        }
        return array;
    }
    
    public void removeLinkContact(String refContact, String refBeneficiaire)
    {
        int j = 0;
        // j only advances when nothing is removed, because remove(j) shifts the next link into
        // slot j; with matches at 0 and 1, the first removal moves the second into slot 0, where
        // it is checked and removed too.
        while (j < this.size()) {
            NVSLienContactBeneficiaire contact = (NVSLienContactBeneficiaire) this.get(j);
            if (contact.isSameBeneficiaire(refBeneficiaire) && contact.isSameContact(refContact))
            {
                this.remove(j);
            }
            else
            {
                j++;
            }
        }
    }

    public void removeAllLinkContact(String refContact)
    {
        int j = 0;
        // Same shift-aware loop as removeLinkContact, but it drops every link of the contact,
        // whatever the beneficiary or removed flag.
        while (j < this.size()) {
            NVSLienContactBeneficiaire lien = (NVSLienContactBeneficiaire) this.get(j);
            if (lien.isSameContact(refContact))
            {
                this.remove(j);
            }
            else
            {
                j++;
            }
        }
    }

    /**
     * Counts the live links of one contact across all beneficiaries.
     */
    public int countLinkContact(String refContact)
    {
        int res = 0;
        for (int j = 0; j < this.size(); j++) {
            NVSLienContactBeneficiaire contact = (NVSLienContactBeneficiaire) this.get(j);
            if(!contact.removedStatut)
            {
                if(contact.isSameContact(refContact))
                    res+=1;
            }
        }
        return res;
    }
    
    public void removeContactlinkedToPatient(String refPatient)
    {
        int j = 0;
        while(j < this.size())
        {
            NVSLienContactBeneficiaire contact = (NVSLienContactBeneficiaire) this.get(j);
            // Matches refBeneficiaire case-insensitively on the field itself instead of through
            // isSameBeneficiaire, and removes links whatever their removedStatut.
            if (contact.refBeneficiaire.equalsIgnoreCase(refPatient))
            {
                this.remove(j);
            }
            else
            {
                j++;
            }
            
        }
    }
    
    
    
    /**
     * Tag wrapping each link when the array is serialized.
     */
    @Override
    public String serializeTagItem()
    {
        return "PATCONTACT";
    }
 
}
