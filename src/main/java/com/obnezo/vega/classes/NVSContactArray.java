/*
 * Array of contact records, tagged CONTACTS, that can be searched by reference.
 */
package com.obnezo.vega.classes;

public class NVSContactArray extends NVSObjectArray
	{
	private static final long	serialVersionUID	= 2853039494223662850L;

	public String serializeTagItem()
		{
		return "CONTACTS";
		}

	public NVSContact getContact(String ref)
		{
		for (int i=0; i<size(); i++)
			{
			NVSContact con = (NVSContact) get(i);
			// Compares ref without regard to case. The first match wins, and null means no match.
			if (con.ref.equalsIgnoreCase(ref)) return con;
			}
		return null;
		}
	}
