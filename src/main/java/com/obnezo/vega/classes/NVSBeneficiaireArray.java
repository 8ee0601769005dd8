/*
 * Array of beneficiary records, tagged BENEFIC, that can be searched by reference.
 */
package com.obnezo.vega.classes;

public class NVSBeneficiaireArray extends NVSObjectArray
	{
	private static final long	serialVersionUID	= 1L;

	public String serializeTagItem()
		{
		return "BENEFIC";
		}

	public NVSBeneficiaire getPatient(String ref)
		{
		for (int i=0; i<size(); i++)
			{
			NVSBeneficiaire pat = (NVSBeneficiaire) get(i);
			// Compares ref without regard to case. The first match wins, and null means no match.
			if (pat.ref.equalsIgnoreCase(ref)) return pat;
			}
		return null;
		}
	}
