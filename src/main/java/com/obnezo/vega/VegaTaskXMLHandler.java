/*
 * SAX handler that turns TACHE elements into NVSTaskItem objects and appends each finished one to
 * VegaDataContainer.taskArray. startElement opens a fresh text buffer for each element and
 * remembers the COL attribute of P elements as the current key. endElement passes element name,
 * key and collected text to the current item, then clears key and buffer.
 */
package com.obnezo.vega;

import android.util.Log;

import com.obnezo.vega.classes.NVSTaskItem;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VegaTaskXMLHandler extends DefaultHandler 
{
	StringBuilder sb = null;
	
	private NVSTaskItem currentItem; 	
	
	private StringBuffer buffer;
	boolean bStore = true;
	
	/**
	 * Counts each end tag seen once the first TACHE has started, child elements included.
	 */
	int howMany = 0;
	String key = "";

	public String getResults()
	{
			return "XML parsed data.\nThere are [" + howMany + "] status updates\n\n" + sb.toString();
	}
	
	@Override
	public void startDocument() throws SAXException
	{
		sb = new StringBuilder();
	}

	@Override
	public void endDocument() throws SAXException
	{
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		try {
			buffer = new StringBuffer();
			if(localName.equalsIgnoreCase("TACHE")) {
				currentItem = new NVSTaskItem();				
			} else if(localName.equalsIgnoreCase("P")) {
				key = attributes.getValue("COL");
			}
		} catch (Exception e) {
			Log.d("error in startElement", e.getStackTrace().toString());
		}	    
	}	

	@Override
	public void characters(char[] ch, int start, int length) 
	{
	 String tempString = new String(ch, start, length);
	
	 if (buffer != null)
	 {
		 buffer.append(tempString);
	 }
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{		
		String sTemp = "";
		if (buffer != null)
			sTemp = buffer.toString();
		
		// Every end tag, including TACHE's own, reaches xmlUpdate. Elements before the first TACHE
		// are skipped because currentItem is still null.
		if(currentItem != null) {
			currentItem.xmlUpdate(localName, key, sTemp);
		}

		if(null != currentItem) {
			key = "";
			if (localName.equalsIgnoreCase("TACHE")){
				VegaDataContainer.taskArray.add(currentItem);
			}
			
			buffer = null;
			howMany++;
		}
	}
}
