/*
 * List of doctors with a case-insensitive lookup on ref that returns the first match or null; the
 * inherited serialize writes each item under the MEDECINS tag.
 */
package com.obnezo.vega.classes;

public class NVSMedecinArray extends NVSObjectArray {
    
    private static final long serialVersionUID = -2669602215767654556L;

	public NVSMedecin getMedecin(String ref)
	{
		for (int j = 0; j < this.size(); j++) 
		{
			NVSMedecin medecin = (NVSMedecin) this.get(j);
			if(medecin.ref.equalsIgnoreCase(ref))
			{
				return medecin;
			}
		}
		return null;
	}
	
    @Override
    public String serializeTagItem()
    {
        return "MEDECINS";
    }
    

}
