/*
 * Holds seance records and finds one by reference, ignoring case; serialized items use the SEANCES
 * tag.
 */
package com.obnezo.vega.classes;

public class NVSSeancesArray extends NVSObjectArray {

	private static final long serialVersionUID = 1074729213612328430L;
	
	public NVSSeances getSeances(String ref)
	{
		for (int i=0; i< this.size(); i++)
		{
			NVSSeances s = (NVSSeances)this.get(i);
			if (s.ref.equalsIgnoreCase(ref))
			{
				return s;
			}
		}
		// Null when no seance reference matches, including on an empty list.
		return null;
	}

	@Override
	public String serializeTagItem() {
		return "SEANCES";
	}

}
