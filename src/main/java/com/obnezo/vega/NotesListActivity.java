/*
 * Lists the notes attached to one parent document, whose reference arrives as the "ref" extra, and
 * lets the user open one or create one in Edition_NoteActivity. Each onResume reapplies the colour
 * theme from the shared preferences and then rebuilds the list from the shared
 * VegaDataContainer.notesArray, so edits made in the editor show on return. A new note is built
 * and added to that shared array before the editor opens. When the editor returns VALIDATE, the
 * data file is written on a background thread behind a progress dialog.
 */
package com.obnezo.vega;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import com.obnezo.vega.classes.NVSDate;
import com.obnezo.vega.classes.NVSNote;
import com.obnezo.vega.classes.NVSNoteArray;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class NotesListActivity extends VegaActivity
{
	// variables
	private ListView noteListView;
	TextView tv;
	ArrayList<HashMap<String, String>> listItem;
	ImageButton bt;
	LinearLayout layout;
	String kind;
	String ref; // ref of the father document

	private int requestCode;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noteslist);
		
		// The activity must be started with extras holding "ref"; it is kept to filter the notes
		// and to link new notes to their parent.
		this.ref = this.getIntent().getExtras().getString("ref");
		
		// Top bar
		this.layout =(LinearLayout) this.findViewById(R.id.included_topbarnotes);
		this.tv=(TextView) this.layout.findViewById(R.id.txtBarTitle);
		this.tv.setText("Notes sur le patient");
		//
		this.bt=(ImageButton) this.layout.findViewById(R.id.imgBarL);
		this.bt.setVisibility(View.INVISIBLE);
		//
		this.bt=(ImageButton) this.layout.findViewById(R.id.imgBarR);
		this.bt.setImageResource(R.drawable.new_44x44);
		//
		this.bt.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				NVSNote newNote = new NVSNote();
				
				newNote.ref = newNote.generateReference();
				newNote.refPatient = ref;
				
				Date date = new Date();
				// dateDocument uses the same yyyyMMdd form that reload sorts on, so a new note
				// takes its place among the existing notes by day.
				newNote.dateDocument = new SimpleDateFormat("yyyyMMdd").format(date);
				String d = new SimpleDateFormat("dd.MM.yyyy HH'h'mm").format(date);
				
				// generate the note's title
				newNote.titre = "Note du "+d;
				// The note goes into the shared array before the editor starts, so the editor can
				// find it by its ref; the "newnote" extra marks it as just created.
				VegaDataContainer.notesArray.add(newNote);
				
				Intent intent = new Intent(NotesListActivity.this, Edition_NoteActivity.class);
				intent.putExtra("ref", newNote.ref);
				intent.putExtra("newnote", true);
				startActivityForResult(intent, requestCode);
			}
		});
	}

	public void reload()
	{
		// fill the array of documents
        this.noteListView = (ListView) this.findViewById(R.id.listNotes);
        
        if (this.listItem != null)
        {
        	this.listItem.clear();
        }
           
		this.listItem = new ArrayList<HashMap<String, String>>();
		
		// This list drives both the rows and the empty-state check below.
		NVSNoteArray notes = VegaDataContainer.notesArray.getNotes(this.ref, true);
		
        int iMax = notes.size();
		//	  
		// affichage de la liste de notes
		for(int i = 0;i<iMax;i++)	
		{
			NVSNote n = (NVSNote) notes.get(i);
									
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("titre", n.titre);
			map.put("date", NVSDate.formatDate(n.dateDocument, "EEEE d MMMM yyyy"));
			// raw date used for sorting
			map.put("dateSort", n.dateDocument == null ? "" : n.dateDocument);
					
			// An added note shows the add icon even if it is also modified; the icon is stored as
			// a resource id in string form for SimpleAdapter.
			if(n.addedStatut) // new
			{
				map.put("img", String.valueOf(R.drawable.statut_add));
			}

			else if(n.modifiedStatut) // modified
			{
				map.put("img", String.valueOf(R.drawable.statut_edit));
			}
			
			else
			{
				map.put("img", "");
			}

			map.put("ref", n.ref);

			this.listItem.add(map);
		}
		
		// order the list by date
		Collections.sort(this.listItem, new Comparator<HashMap<String, String>>() {

		      @Override
		      public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {
		        return map1.get("dateSort").compareTo(map2.get("dateSort"));
		    }
		});

        // show the list
		SimpleAdapter mSchedule = new SimpleAdapter (this.getBaseContext(),
                this.listItem,
                R.layout.affichagenoteitem,
                new String[] {"img", "titre", "date" },
                new int[] {R.id.imgStatut, R.id.txtTitreNote, R.id.txtDateNote });
		
		this.noteListView.setAdapter(mSchedule);

        this.noteListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The adapter was built on listItem, so the item is the row map built above and
				// carries the note's ref; no "newnote" extra is sent, so the editor opens an
				// existing note.
				@SuppressWarnings("unchecked")
				HashMap<String, String> map = (HashMap<String, String>) noteListView.getItemAtPosition(position);
				
			    Intent intent = new Intent(NotesListActivity.this, Edition_NoteActivity.class);
				intent.putExtra("ref", map.get("ref"));
				startActivityForResult(intent, requestCode);
			}
        });
		
		//si aucun résultat
		LinearLayout ll=(LinearLayout) this.findViewById(R.id.noDocLayout);
		// With no notes the placeholder layout is shown with its text; otherwise it is removed
		// from layout.
		if(notes.size() == 0)
		{
			ll.setVisibility(View.VISIBLE);
			this.tv=(TextView) this.findViewById(R.id.txtnoDoc);
			this.tv.setText("Aucune note");
		}
		
		else
		{
			ll.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();
	    
        this.layout =(LinearLayout) this.findViewById(R.id.included_topbarnotes);
        TableLayout mainTable = (TableLayout) layout.findViewById(R.id.tableLayout1);
        ImageButton bt = (ImageButton) this.layout.findViewById(R.id.imgBarR);
        
        VegaDataContainer.sp = PreferenceManager.getDefaultSharedPreferences(this);
        
        // The preference is stored as a string, "1" by default. Values 1 to 5 pick a button and
        // header drawable pair, e.g. "3" gives red and header_red; any other number leaves both
        // null, so the current backgrounds stay.
        int spinnerValue = Integer.parseInt(VegaDataContainer.sp.getString("colorList", "1"));
        
        Drawable drawable = null;
        Drawable drawableTable = null;
                
        if(spinnerValue == 1) // defaut color
        {
        	drawable = this.getResources().getDrawable(R.drawable.defaultcolor);
        	drawableTable = this.getResources().getDrawable(R.drawable.header);
        }
        
        else if(spinnerValue == 2) // green
        {
        	drawable = this.getResources().getDrawable(R.drawable.green);
        	drawableTable = this.getResources().getDrawable(R.drawable.header_green);
        }
        
        else if(spinnerValue == 3) // red
        {
        	drawable = this.getResources().getDrawable(R.drawable.red);
        	drawableTable = this.getResources().getDrawable(R.drawable.header_red);
        }
        
        else if(spinnerValue == 4) // purple
        {
        	drawable = this.getResources().getDrawable(R.drawable.purple);
        	drawableTable = this.getResources().getDrawable(R.drawable.header_purple);
        }
        
        else if(spinnerValue == 5) // pink
        {
        	drawable = this.getResources().getDrawable(R.drawable.pink);
        	drawableTable = this.getResources().getDrawable(R.drawable.header_pink);
        }
        
        if(drawable != null)
        {
        	bt.setBackgroundDrawable(drawable);
        }
        
        if(drawableTable != null)
        {
        	mainTable.setBackgroundDrawable(drawableTable);
        }
		
	    // Rebuilt on every resume, after the theme, so returning from the editor shows added,
	    // changed or re-dated notes.
	    this.reload();
	}
	
	@Override
	public boolean onSearchRequested()
	{
	    return false;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onRestart()
	{
		super.onRestart();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a VALIDATE result writes the file; any other result leaves changes held in memory
		// only.
		if(resultCode==VegaDataContainer.VALIDATE)
		{
			SaveDataTask saveDataTask = new SaveDataTask();
			saveDataTask.execute();
		}
	}
	
	// to save the data file in background
	private class SaveDataTask extends AsyncTask<String, Void, Void>
	{
		/**
		 * One dialog per task instance, shown before the save and closed after it, whether the
		 * save worked or not.
		 */
		private final ProgressDialog dialog = new ProgressDialog(NotesListActivity.this);
	    		
	   @Override
	   protected void onPreExecute()
	   {
		   this.dialog.setMessage("Enregistrement...");
		   this.dialog.show();
	   }
	    		
	   // runs in a background thread
	   protected Void doInBackground(final String... args)
	   {
		   // doInBackground runs off the UI thread, so the file write does not block the screen
		   // while the dialog is up.
		   try
		{
			// A failed save is reported to the user, and the dialog is still dismissed in onPostExecute.
			VegaDataIO.saveDataFile(getApplicationContext());
		} catch (IOException e)
		{
			e.printStackTrace();
			VegaDataIO.warnSaveFailed(getApplicationContext());
		}
		   return null;
	   }

	   // can use UI thread here
	   protected void onPostExecute(final Void unused)
	   {
	       if (this.dialog.isShowing()) {
	           this.dialog.dismiss();
	       }
	   }
	}
}
