package com.obnezo.vega.classes;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class NVSObjectArray extends ArrayList<NVSObject> {

    public StringBuilder document = new StringBuilder();
	
	private static final long serialVersionUID = -1620550678904750918L;

	/**
	 * Writes the opening tag, then one wrapped block per item, then the closing tag. The buffer
	 * holds one item at a time, and getBytes uses the platform default charset.
	 */
	public void serialize(FileOutputStream out) throws IOException 
	{
		long totalTag = this.size();
		document.delete(0, document.length());
		//Début
		document.append("<");
		document.append(this.serializeBeginTag());
		document.append(">\n");
		out.write(document.toString().getBytes());
		
		 
		for (int j = 0;j < totalTag;j++ )
		{
			document.delete(0, document.length());
			NVSObject tmp = this.get(j);
			document.append("<");
			document.append(this.serializeTagItem());
			document.append(">\n");
			
			//Serialize
			tmp.serialize();
			document.append(tmp.document);
			
			//Fin	
			document.append("</");
			document.append(this.serializeTagItem());
			document.append(">\n");
			out.write(document.toString().getBytes());
		} 
		
		//Fin
		document.delete(0, document.length());
		document.append("</");
		document.append(this.serializeEndTag());
		document.append(">\n");
		out.write(document.toString().getBytes());
	}
	
	protected String serializeBeginTag()
	{
		// For NOTES this gives FIC ssv="NOTES", written as <FIC ssv="NOTES">. serializeEndTag must
		// return the first word of this tag.
		return String.format("FIC ssv=\"%1$s\"", this.serializeTagItem());
	}
	
	/**
	 * replace or set the element of this list at the specified position with the specified element.
	 * @param position position of the element
	 * @param el element to set
	 */
  
	public void replace(Integer position,NVSObject el)
	{
		// ArrayList.set throws IndexOutOfBoundsException outside 0 to size-1, so this method
		// cannot append.
		this.set(position, el);
	}
	
	
	/**
	 * retourne la position de l'élément correspondant à REF.
	 * @param ref REF de l'élément recherché
	 * @return return -1 if the elements is unknown, its postition otherwise 
	 */
	public Integer find(String ref)
	{
		// The first match ignoring case wins. Every stored ref must be non-null.
		Integer returnedValue = -1;
		
		for (int j = 0;j < this.size();j++ )
		{
			NVSObject tmp = this.get(j);
			if(tmp.ref.equalsIgnoreCase(ref))
			{
				returnedValue = j;
				break;
			}
			
		}
		return returnedValue;

	}
	
	protected String serializeEndTag()
	{
		return "FIC";
	}

	
	public String serializeTagItem()
	{
		return "";
	}
}
