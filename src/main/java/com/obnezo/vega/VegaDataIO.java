/*
 * Reads and writes the app's sync XML file in app-private storage, and manages a few marker files
 * and folders. saveDataFile writes a FICHIERS root element whose attributes come from
 * VegaDataContainer's static fields. Each of the fifteen container arrays then serializes its own
 * elements into the same stream, and the root is closed last. The attribute names are the ones
 * VegaXMLHandler reads back from FICHIERS. loadDataFile returns the same file as one string, and
 * the exists helpers test for a file by trying to open it.
 */
package com.obnezo.vega;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.tools.FileTools;
import com.tools.UnicodeReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.text.StringEscapeUtils;

public class VegaDataIO {
	/**
	 * Chunk size of 4096, used both for copy's byte buffer and for loadDataFile's char buffer.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
		    
	/**
	 * Copies input to output one chunk at a time until read returns -1, and returns the total
	 * number of bytes moved. Neither stream is closed here, so the caller keeps ownership of both.
	 */
	public static int copy(InputStream input, OutputStream output) throws InterruptedException, IOException
	{
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		int count = 0;
		int n = 0;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
			// The interrupt is checked after each chunk is written, so the copy stops only at a
			// chunk boundary and bytes already written stay in output. Thread.interrupted also
			// clears the flag, which leaves the thrown InterruptedException as the only sign of
			// the interrupt.
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
		}
		
		return count;
	}

	/**
	 * MODE_PRIVATE replaces any earlier content of the sync file. The header must be written
	 * before any array, because each serialize call appends its elements after the opening tag.
	 */
	public static void saveDataFile(Context context) throws IOException
	{
		FileOutputStream fos = context.openFileOutput(VegaDataContainer.SynchroFileName, Context.MODE_PRIVATE);
		String sTemp = "";	
		
		sTemp += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		// Attribute values are escaped as the item fields are; the SAX reader unescapes them.
		sTemp += "<FICHIERS ps=\"" + StringEscapeUtils.escapeXml10(VegaDataContainer.praticien) + "\" ";
		// demo is written only when true, and the reader treats a missing demo attribute as false.
		if(VegaDataContainer.demo){
			sTemp += "demo=\"YES\" ";
		}
		sTemp += "pass=\"" + StringEscapeUtils.escapeXml10(VegaDataContainer.pwd) + "\" ";
		sTemp += "id_client=\"" + StringEscapeUtils.escapeXml10(VegaDataContainer.idClient) + "\" ";
		sTemp += "date_sync=\"" + StringEscapeUtils.escapeXml10(VegaDataContainer.dateSynchro) + "\" ";
		// reset is written on every save as either 1 or 0, and the reader compares it without
		// first checking for absence.
		if(VegaDataContainer.resetData){
			sTemp += "reset=\"1\"" ;
		} else {
			sTemp += "reset=\"0\"";
		}
		// If formalisme is missing, the reader falls back to 1.0.
		sTemp += " formalisme=\"" + StringEscapeUtils.escapeXml10(VegaDataContainer.formalisme) + "\"";
		sTemp += ">\n";
		fos.write(sTemp.getBytes());
		// Each serialize call is timed, and the elapsed milliseconds are logged under the >>>>PERF
		// tag. The call order here fixes the order of the element groups in the file.
		long currentMillis = System.currentTimeMillis();
		VegaDataContainer.contactArray.serialize(fos);
		Log.i(">>>>PERF", "contactArray : " + String.valueOf(System.currentTimeMillis() - currentMillis));
		
		currentMillis = System.currentTimeMillis();
		VegaDataContainer.medecinsArray.serialize(fos);
		Log.i(">>>>PERF", "medecinsArray : " + String.valueOf(System.currentTimeMillis() - currentMillis));

		currentMillis = System.currentTimeMillis();
		VegaDataContainer.ordoArray.serialize(fos);
		Log.i(">>>>PERF", "ordoArray : " + String.valueOf(System.currentTimeMillis() - currentMillis));
		
		currentMillis = System.currentTimeMillis();
		VegaDataContainer.assuresArray.serialize(fos);
		Log.i(">>>>PERF", "assuresArray : " + String.valueOf(System.currentTimeMillis() - currentMillis));
		
		currentMillis = System.currentTimeMillis();
		VegaDataContainer.ordoComplementArray.serialize(fos);
		Log.i(">>>>PERF", "ordoComplementArray : " + String.valueOf(System.currentTimeMillis() - currentMillis));

		currentMillis = System.currentTimeMillis();
		VegaDataContainer.patientArray.serialize(fos);
		Log.i(">>>>PERF", "patientArray : " + String.valueOf(System.currentTimeMillis() - currentMillis));	
		
		currentMillis = System.currentTimeMillis();
		VegaDataContainer.rdvArray.serialize(fos);
		Log.i(">>>>PERF", "rdvArray : " + String.valueOf(System.currentTimeMillis() - currentMillis));	
		
		currentMillis = System.currentTimeMillis();
		VegaDataContainer.psArray.serialize(fos);
		Log.i(">>>>PERF", "psArray : " + String.valueOf(System.currentTimeMillis() - currentMillis));

		currentMillis = System.currentTimeMillis();
		VegaDataContainer.lienContactBeneficiaire.serialize(fos);
		Log.i(">>>>PERF", "lienContactBeneficiaire : " + String.valueOf(System.currentTimeMillis() - currentMillis));
				
		currentMillis = System.currentTimeMillis();
		VegaDataContainer.notesArray.serialize(fos);
		Log.i(">>>>PERF", "notesArray : " + String.valueOf(System.currentTimeMillis() - currentMillis));

		currentMillis = System.currentTimeMillis();
		VegaDataContainer.notesVocalesArray.serialize(fos);
		Log.i(">>>>PERF", "notesVocalesArray : " + String.valueOf(System.currentTimeMillis() - currentMillis));
		
		currentMillis = System.currentTimeMillis();
		VegaDataContainer.photosArray.serialize(fos);
		Log.i(">>>>PERF", "photosArray : " + String.valueOf(System.currentTimeMillis() - currentMillis));
		
		currentMillis = System.currentTimeMillis();
		VegaDataContainer.rapportArray.serialize(fos);
		Log.i(">>>>PERF", "rapportArray : " + String.valueOf(System.currentTimeMillis() - currentMillis));
		
		currentMillis = System.currentTimeMillis();
		VegaDataContainer.seancesRendezVousArray.serialize(fos);
		Log.i(">>>>PERF", "seancesRendezVousArray : " + String.valueOf(System.currentTimeMillis() - currentMillis));
		currentMillis = System.currentTimeMillis();
		VegaDataContainer.seancesArray.serialize(fos);
		Log.i(">>>>PERF", "seancesArray : " + String.valueOf(System.currentTimeMillis() - currentMillis));

		// The closing tag must come after every array so that the document is well-formed.
		fos.write("</FICHIERS>\n".getBytes());
		
		fos.close();
	}
	
	/**
	 * Reads the whole sync file into one string through UnicodeReader. A missing file is only
	 * printed, and the method then returns an empty string instead of throwing. This is an
	 * instance method, unlike the save helpers.
	 */
	public String loadDataFile(Context context) throws IOException {
		FileInputStream in;
		int length;
		char[] buffer = new char[DEFAULT_BUFFER_SIZE];
		StringBuilder sb = new StringBuilder();
		try {
			in = context.openFileInput(VegaDataContainer.SynchroFileName);
			UnicodeReader sr = new UnicodeReader(in, null);
			try {
				// read returns -1 at end of stream, and only the first length chars of each chunk
				// are appended.
				while ((length = sr.read(buffer)) >= 0) {
					sb.append(new String(buffer, 0, length));
				}
			} finally {
				sr.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return sb.toString();
	}
	
	/**
	 * Tests for the file by opening and closing it. FileNotFoundException means the file is
	 * absent, and any other IOException propagates.
	 */
	public boolean dataFileExists(Context context)  throws IOException {
		try 
		{
			FileInputStream in = context.openFileInput(VegaDataContainer.SynchroFileName);
			in.close();
		} catch(FileNotFoundException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Same open-and-close probe as dataFileExists, aimed at the install marker file instead.
	 */
	public static boolean installFileExists(Context context) throws IOException
	{	
		try 
		{
		 FileInputStream in = context.openFileInput(VegaDataContainer.InstallFileName);
		 in.close();
		}
		catch(FileNotFoundException e) 
		{
		 return false;
		}
		return true;
	}
	
	/**
	 * Writes the small marker that installFileExists detects; its content is never read here.
	 * Returns true on every path that completes, because failures surface as IOException.
	 */
	public static boolean createInstallFile(Context context) throws IOException
	{	
	 FileOutputStream fos = context.openFileOutput(VegaDataContainer.InstallFileName,Context.MODE_PRIVATE);
	 fos.write("ok".getBytes());
	 fos.close();
	 return true;
	}
	
	/**
	 * Empties the vega folder under the path FileTools.getSDCardPath returns. VegaXMLHandler calls
	 * this when a sync brings a different client id.
	 */
	public static void deleteDataDirectory() throws IOException {
		File dir = new File(FileTools.getSDCardPath() + "vega");
		deleteDirectory(dir);
	}

	/**
	 * Recursive delete of everything inside path. Subfolders are emptied before their own delete
	 * call, since File.delete removes only empty directories. path itself is kept, and a
	 * non-directory argument does nothing.
	 */
	private static void deleteDirectory(File path) {
		if (path.isDirectory()) {
			String[] files = path.list();
			    
			for (int i=0; i<files.length; i++) {
				File f = new File(path, files[i]);
				if (f.isDirectory()) {
					deleteDirectory(f);
					f.delete();
				} else {
					f.delete();
				}
			}
		}
	}
	
	/**
	 * Checks whether tasks.xml exists in the vega folder of external storage, without reading it.
	 */
	public static boolean taskFileExists()
	{
		String FileName="tasks.xml";

		String extr = Environment.getExternalStorageDirectory().toString();
		File mFolder = new File(extr + "/vega/");
		File F=new File(mFolder, FileName );
		return F.exists();
	}
	
	/**
	 * Deletes the task file and then creates an empty one. VegaXMLHandler runs the same pair on
	 * reset or on a practitioner change.
	 */
	public static void createTaskFile()
	{
		VegaDataContainer.taskArray.deleteTaskFile();
		VegaDataContainer.taskArray.createEmptyFile();
	}

	/**
	 * Tells the user that saveDataFile failed. Callable from any thread, as the saves run in
	 * background tasks.
	 */
	public static void warnSaveFailed(final Context context)
	{
		// A Toast must be shown on the main thread, so the call is posted to the main Looper. The
		// method returns before the toast appears.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, "Erreur : les données n'ont pas pu être enregistrées.", Toast.LENGTH_LONG).show();
			}
		});
	}
}
