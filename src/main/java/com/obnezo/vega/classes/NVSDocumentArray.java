/*
 * Holds document records and counts how many belong to a given patient reference.
 */
package com.obnezo.vega.classes;

public class NVSDocumentArray extends NVSObjectArray
	{
	private static final long	serialVersionUID	= -1708799084519793965L;

	public int getDocumentCount(String refPatient)
		{
		int count = 0;
		for (int i=0; i<size(); i++)
			{
			NVSDocument ret = (NVSDocument)get(i);
			// The match is case-insensitive, through isPatientDocument.
			if (ret.isPatientDocument(refPatient)) count ++;
			}
		return count;
		}
	}
