/*
 * Base document record that holds a reference, a patient reference, a date and a NUMORDO
 * reference. The constructor registers four tag names and marks TYPE and REFBENEF as removed.
 * getAllFields and removeFields extend those lists with what the othersFields and
 * removeOthersFields hooks return. serialize, xmlUpdate and getTaskValueForField map the fields to
 * their tags and pass anything else to NVSObject. TYPE has no stored field; its value comes from
 * getTaskType.
 */
package com.obnezo.vega.classes;

import java.util.ArrayList;

public class NVSDocument extends NVSObject
	{
	public String	refPatient	= "";
	public String	dateDocument	= "";
	public String	refOrdonance	= "";
	
	public NVSDocument()
		{
		super();
		allFields.add("TYPE");
		allFields.add("REFBENEF");
		allFields.add("DATE");
		allFields.add("NUMORDO");
		// TYPE and REFBENEF stay in allFields and are also listed here, so removeFields reports
		// them.
		removedFields.add("TYPE");
		removedFields.add("REFBENEF");
		}
	
	public boolean isPatientDocument(String refPatient)
		{
		return this.refPatient.equalsIgnoreCase(refPatient);
		}
	
	public ArrayList<String> getAllFields()
		{
		@SuppressWarnings("unchecked")
		ArrayList<String> fields = (ArrayList<String>) allFields.clone();
		// ArrayList.addAll throws NullPointerException when given null, so this method needs an
		// othersFields that returns a list. removeFields has the same need for removeOthersFields.
		fields.addAll(othersFields());
		return fields;
		}

	public ArrayList<String> removeFields()
		{
		// Copying removedFields keeps the stored list unchanged by the addAll below.
		ArrayList<String> fields = new ArrayList<String>(removedFields);
		fields.addAll(removeOthersFields());
		return fields;
		}
	
	public void serialize()
		{
		super.serialize();
		// ref is written under serializeTagReference(), which xmlUpdate also matches. Overriding
		// that tag changes both sides together.
		serializeIfNecessary(ref, serializeTagReference());
		serializeIfNecessary(refPatient, "REFBENEF");
		serializeIfNecessary(dateDocument, "DATE");
		serializeAddLine(refOrdonance, "NUMORDO");
		}
	
	public void xmlUpdate(String xmlfield, String Value)
		{
		// Tags match case-sensitively here, while getTaskValueForField ignores case.
		if (xmlfield.compareTo(serializeTagReference()) == 0)
			ref = Value;
		else if (xmlfield.compareTo("REFBENEF") == 0)
			refPatient = Value;
		else if (xmlfield.compareTo("DATE") == 0)
			dateDocument = Value;
		else if (xmlfield.compareTo("NUMORDO") == 0)
			refOrdonance = Value;
		else
			super.xmlUpdate(xmlfield, Value);
		}
	
	public String getTaskValueForField(String taskFieldName)
		{
		// Matches names without regard to case. TYPE is answered from getTaskType, which is empty
		// in this class.
		if (taskFieldName.equalsIgnoreCase("REFBENEF"))
			return refPatient;
		else if (taskFieldName.equalsIgnoreCase("DATE"))
			return dateDocument;
		else if (taskFieldName.equalsIgnoreCase("TYPE"))
			return getTaskType();
		else if (taskFieldName.equalsIgnoreCase("NUMORDO"))
			return refOrdonance;
		else
			return super.getTaskValueForField(taskFieldName);
		}
	
	public String getTaskFichier()
		{
		return "[NOTE]";
		}

	public String getTaskRefFieldName()
		{
		return "REF";
		}

	public String getTaskType()
		{
		return "";
		}
	
	protected ArrayList<String> othersFields()
		{
		return null;
		}
	
	protected ArrayList<String> removeOthersFields()
		{
		return null;
		}
	
	public String serializeTagReference()
		{
		return "REF";
		}
	}
