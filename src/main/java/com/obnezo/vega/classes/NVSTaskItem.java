/*
 * Represents one pending change as a nature, a target file, a timestamp and an ordered list of
 * column values, and writes it as a TACHE XML fragment or fills it back from parsed tags.
 */
package com.obnezo.vega.classes;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NVSTaskItem {
	
	private String document;
	public String nature;
	public String fichier;
	private KeyValueList keyValueArray;
	public String date;
	
	public NVSTaskItem()
	{
		this.keyValueArray = new KeyValueList();
		Date d = new Date ();
		// The stamp is taken at creation in local time to the minute; xmlUpdate's DA tag
		// overwrites it for loaded tasks.
		SimpleDateFormat formatter = new SimpleDateFormat ("dd/MM/yyyy HH:mm");
		this.date = formatter.format(d);
	}
		
	
	public String getKeyValue(String key)
	{
		return this.keyValueArray.getKeyValue(key);
	}

	public String getReference(String key)
	{
		// Exact, case-sensitive key match returning the first value, with "" instead of null when
		// the key is missing.
		for(int i=0; i<this.keyValueArray.Count(); i++)
		{
			KeyValue kv = this.keyValueArray.get(i);
			if (kv.Key.compareTo(key) == 0) 
			{
				return kv.Value;			
			}
		}
		return "";
	}

	public void add(String key, String value)
	{
		// Empty keys are dropped; a null key still passes this check.
		if (!"".equals(key))
		{
			this.keyValueArray.Add(key, value);
		}
	}
	
	public String getDocument() {
		document = "";
		document = "<TACHE>\n";
		document += "<NAT>" + escapeXml(this.nature) + "</NAT>\n";
		document += "<FIC>" + escapeXml(this.fichier) + "</FIC>\n";
		document += "<DA>" + escapeXml(this.date) + "</DA>\n";
		for (int i=0; i<this.keyValueArray.Count(); i++)
		{
			KeyValue kv = keyValueArray.get(i);
			// Keys and values are escaped; a null value makes escapeXml return null, which string
			// concatenation writes as "null".
			document += "<P COL='" + escapeXml(kv.Key) + "'>" + escapeXml(kv.Value) + "</P>\n"; 
		}
		
		document += "</TACHE>\n";
		return document;
	}

	private static String escapeXml(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '\'': sb.append("&apos;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public void xmlUpdate(String k, String attr, String value)
	{
		if (k.compareTo("NAT") == 0) this.nature = value;
		else if (k.compareTo("FIC") == 0) this.fichier = value;
		else if (k.compareTo("DA") == 0) this.date = value;
		else if (k.compareTo("P") == 0)
		{
			this.add(attr, value);
		}
		
	}
}
