/*
 * Keeps the pending change log in memory and writes all of it to tasks.xml under the vega folder
 * of external storage. addTasks builds an item from an object's fields and rewrites the file at
 * once, while removeTasks only edits the list, so callers that remove must call saveTaskFile
 * afterwards, as the combined remove methods do. The file is rewritten whole from the header,
 * every item and a closing RAPPORT tag, so the in-memory list decides what is saved.
 */
package com.obnezo.vega.classes;

import android.os.Environment;
import android.util.Log;

import com.obnezo.vega.VegaDataContainer;
import com.tools.UnicodeReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class NVSTasks {

	/**
	 * Nature codes are strings and are compared with compareTo against the task items' nature.
	 */
	public static final String kTaskNatureAdded = "1";
	public static final String kTaskNatureModified = "2";
	public static final String kTaskNatureRemoved = "3";
	public static final String kTaskNatureArchived = "4";
	public static final String kTaskNatureCancelled = "5";
	
	public static final int kTaskDocumentTypeRapportBiologique = 1;
	public static final int kTaskDocumentTypeNote = 2;
	public static final int kTaskDocumentTypeNoteVocale = 3;
	public static final int kTaskDocumentTypePhoto = 4;

	private ArrayList<NVSTaskItem> Items = new ArrayList<NVSTaskItem>();
	
	public void add(NVSTaskItem t)
	{
		this.Items.add(t);
	}

	
	public void addTasks(String nature, NVSObject object)
	{
		NVSTaskItem t = new NVSTaskItem();
		t.nature = nature;
		t.fichier = object.getTaskFichier();
		// The reference pair comes first, before any field values, so each item built here starts
		// with it.
		t.add(object.getTaskRefFieldName(), object.getRef());
		
		ArrayList<String> listOfFields = null;
		// Removed sends the removed fields, added sends all fields and modified sends only the
		// changed ones; archived, cancelled or any other nature keeps just the reference.
		if (nature.compareTo(kTaskNatureRemoved) == 0)
		{
			listOfFields = object.getRemovedFields();
		}
		else if (nature.compareTo(kTaskNatureAdded) == 0)
		{
			listOfFields = object.getAllFields();
		}
		else if (nature.compareTo(kTaskNatureModified) == 0)
		{
			listOfFields = object.getModifiedFields();
		}
		
		if (listOfFields != null)
		{
			for (int f=0; f<listOfFields.size(); f++)
			{
				String fieldName = listOfFields.get(f);
				t.add(fieldName, object.getTaskValueForField(fieldName));
			}
		}

		this.Items.add(t);
		this.saveTaskFile();
	}

	public void removeTasks(String nature, NVSObject object)
	{
		int idx = -1;
		for (int i=0; i< this.Items.size(); i++)
		{
			NVSTaskItem ti = this.Items.get(i);
			
			if (ti.nature.compareTo(nature) == 0 && ti.fichier.compareTo(object.getTaskFichier()) == 0)
			{
				// The loop has no break, so only the last matching item is removed per call.
				if (ti.getReference(object.getTaskRefFieldName()).compareTo(object.ref) == 0)
				{
					idx = i;
				}
			}
			
		}
		if (idx > -1)
		{
			this.Items.remove(idx);
		}
	}	
	
	
	public String loadTaskFile() throws IOException
	{
		String externRoot = "";
			externRoot = Environment.getExternalStorageDirectory()
								.toString();
			externRoot += "/vega/";
		

		File file = new File(externRoot, "tasks.xml");
		StringBuilder text = new StringBuilder();
		
		try {
			FileInputStream in = new FileInputStream(file);
			UnicodeReader uir;
			uir = new UnicodeReader(in, null);
			char[] buffer = new char[4096];
			int charsReadInBufferIteration = 0;
			// read returns -1 at the end, which ends the loop; a missing file is caught and yields
			// an empty string, while other read errors propagate.
			while ((charsReadInBufferIteration = uir.read(buffer)) >= 0) {
				text.append(new String(buffer, 0, charsReadInBufferIteration));
			}
			uir.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return text.toString();
	}
	
	
	
	public void saveTaskFile()
	{
		// Demo mode never touches the file, leaving the list in memory only.
		if (VegaDataContainer.demo == true) return;
		String externRoot = "";

		externRoot = Environment.getExternalStorageDirectory()
				.toString();
		externRoot += "/vega/";

		File pathFile = new File(externRoot);
		pathFile.mkdirs();

		File file = new File(externRoot, "tasks.xml");

		try {
			FileOutputStream out = new FileOutputStream(file);
			String sFile = VegaDataContainer.getTaskHeader();
			for (int i=0; i<this.Items.size(); i++)
			{
				sFile += this.Items.get(i).getDocument();
			}
			
			sFile += "</RAPPORT>";
			Log.e("sFile:", ""+sFile);
			// getBytes uses the platform default charset.
			out.write(sFile.getBytes());

			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

	
	public void deleteTaskFile()
	{
		String externRoot = Environment.getExternalStorageDirectory()
				.toString();
		externRoot += "/vega/";
		File filename = new File(externRoot, "tasks.xml");
		filename.delete();
		// Clears the list too, so a later save does not write the old tasks back.
		this.Items.clear();
	}
	
	public void createEmptyFile()
	{
		String externRoot = Environment.getExternalStorageDirectory()
				.toString();
		externRoot += "/vega/";
		File pathFile = new File(externRoot);
		pathFile.mkdirs();
		File file = new File(externRoot, "tasks.xml");
		// Writes only the header and close tag, without clearing the list or checking demo mode.
		String sFile = VegaDataContainer.getTaskHeader();
		sFile += "</RAPPORT>";
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(sFile.getBytes());
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	
	public boolean insertTaskExists(NVSObject object) {
		for(int i=0; i < this.Items.size(); i++)
		{
			NVSTaskItem ti = this.Items.get(i);
			// Only added-nature tasks count, and the reference is compared exactly.
			if (ti.nature.compareTo(kTaskNatureAdded) == 0 && ti.fichier.compareTo(object.getTaskFichier()) == 0)
			{
				String ref = ti.getReference(object.getTaskRefFieldName());
				if (ref.compareTo(object.ref) == 0)
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	public void removeInsertAndModifyTask(NVSObject object)
	{
		this.removeTasks(kTaskNatureAdded, object);
		this.removeTasks(kTaskNatureModified, object);
		this.saveTaskFile();
	}
	
	public void removeAllTasksForObject(NVSObject object)
	{
		this.removeTasks(kTaskNatureAdded, object);
		this.removeTasks(kTaskNatureModified, object);
		this.removeTasks(kTaskNatureCancelled, object);
		this.removeTasks(kTaskNatureRemoved, object);
		this.saveTaskFile();
	}
	
}
