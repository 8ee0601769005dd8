/*
 * List of prescription complements whose lookup matches ordoId, the linked prescription, rather
 * than the complement's own ref. The match ignores case and returns the first hit or null, and
 * each item is serialized under ORDO_COMPLEMENT.
 */
package com.obnezo.vega.classes;

public class NVSOrdoComplementArray extends NVSObjectArray {
	
	private static final long serialVersionUID = -1517675219358672719L;

	public NVSOrdoComplement getOrdonnanceComplement(String ref)
	{
		for (int j = 0; j < this.size(); j++) {
			NVSOrdoComplement data = (NVSOrdoComplement) this.get(j);
			if(data.ordoId.equalsIgnoreCase(ref))
			{
				return data;
			}
			
		}
		return null;
	}
	
    @Override
    public String serializeTagItem()
    {
        return "ORDO_COMPLEMENT";
    }

}
