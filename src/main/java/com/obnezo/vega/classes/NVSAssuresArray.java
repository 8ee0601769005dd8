/*
 * Array of insured records, tagged ASSURES, that can be searched by insured reference.
 */
package com.obnezo.vega.classes;

public class NVSAssuresArray extends NVSObjectArray
	{
	private static final long	serialVersionUID	= 1L;

	public String serializeTagItem()
		{
		return "ASSURES";
		}

	public NVSAssures getAssure(String ref)
		{
		for (int i=0; i<size(); i++)
			{
			NVSAssures pat = (NVSAssures) get(i);
			// Compares refAssures without regard to case. The first match wins, and null means no
			// match.
			if (pat.refAssures.equalsIgnoreCase(ref)) return pat;
			}
		return null;
		}
	}
