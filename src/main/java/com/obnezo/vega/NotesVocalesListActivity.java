/*
 * Lists the voice notes attached to one patient, whose reference arrives in the "ref" extra, and
 * opens Edition_NoteVocaleActivity to create or edit one. onResume applies the color theme saved
 * in the preferences, then calls reload. reload rebuilds the rows from
 * VegaDataContainer.notesVocalesArray, sorts them by document date and shows or hides the
 * empty-list message. The new-note button appends a note to that shared array before starting the
 * editor. When an editor returns VegaDataContainer.VALIDATE, SaveDataTask writes the data file in
 * the background, and the onResume that follows redraws the list.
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
import com.obnezo.vega.classes.NVSNoteVocale;
import com.obnezo.vega.classes.NVSNoteVocaleArray;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class NotesVocalesListActivity extends VegaActivity {
	LinearLayout layout;
	TextView tv;
	ImageButton bt;
	
	String kind;
	String ref;
	
	private ListView noteListView;
	ArrayList<HashMap<String, String>> listItem;
	
	/**
	 * Never assigned, so a new note is started with request code 0; onActivityResult looks only at
	 * the result code, so the value changes nothing.
	 */
	int requestCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.noteslist);

		Bundle extras = getIntent().getExtras();
		// getExtras is read without a null check, so this activity must be started with an intent
		// that carries a "ref" extra.
		ref = extras.getString("ref");
		
		layout = (LinearLayout)findViewById(R.id.included_topbarnotes);
		tv = (TextView)layout.findViewById(R.id.txtBarTitle);
		tv.setText("Notes vocales");
		bt = (ImageButton)layout.findViewById(R.id.imgBarL);
		bt.setVisibility(View.INVISIBLE);
		bt = (ImageButton)layout.findViewById(R.id.imgBarR);
		bt.setImageResource(R.drawable.new_44x44);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// une nouvelle note engendre une nouvelle reference
				NVSNoteVocale n = new NVSNoteVocale();
				// on en profite pour lui allouer une référence
				n.ref = n.generateReference();
				// elle est rattachée au patient
				n.refPatient = ref;
				Date d = new Date();
				// dateDocument holds the creation day as yyyyMMdd, the raw form that reload sorts
				// on and formats. In the default label, 'h' is a quoted literal, so a note made at
				// 14:05 ends in "14h05".
				n.dateDocument = new SimpleDateFormat("yyyyMMdd").format(d);
				// libellé par défaut
				n.libelle = "Note vocale du " + new SimpleDateFormat("dd.MM.yyyy HH'h'mm").format(d);
				// et on l'ajoute au bloc
				VegaDataContainer.notesVocalesArray.add(n);
				// The note is already in the shared array under n.ref, so the editor gets only
				// that reference plus the newnote flag.
				Intent myIntent = new Intent(NotesVocalesListActivity.this, Edition_NoteVocaleActivity.class);
		        myIntent.putExtra("ref", n.ref);
		        myIntent.putExtra("newnote", true);
		        startActivityForResult(myIntent, requestCode);
			}
		});
	}
	
	public void reload() {
		noteListView = (ListView)this.findViewById(R.id.listNotes);
		// n'afficher que les notes du patient appelant
		if (listItem != null)
			listItem.clear();
		// A fresh list is built on each call, so the adapter created below never shares rows with
		// an earlier reload.
		listItem = new ArrayList<HashMap<String,String>>();
		NVSNoteVocaleArray src = VegaDataContainer.notesVocalesArray.getNotes(ref, true);
		// charger les données nécessaires à l'affichage
		for (int i=0; i<src.size(); i++) {
			NVSNoteVocale n = (NVSNoteVocale)src.get(i);
			// ajout d'un nouvel item
			HashMap<String,String> map = new HashMap<String, String>();
			map.put("libelle", n.libelle);
			map.put("date", NVSDate.formatDate(n.dateDocument, "EEEE d MMMM yyyy"));
			// date brute (yyyyMMdd) pour le tri
			map.put("dateSort", n.dateDocument == null ? "" : n.dateDocument);
			// The status icon is a drawable id stored as a string, which SimpleAdapter parses to
			// set the ImageView. When both flags are set, added takes precedence over modified.
			if (n.addedStatut)
				map.put("img", String.valueOf(R.drawable.statut_add));
			else if (n.modifiedStatut)
				map.put("img", String.valueOf(R.drawable.statut_edit));
			else
				map.put("img", "");
			// on garde la référence au cas où
			map.put("ref", n.ref);
			listItem.add(map);
			}
		// trier sur la date enregistrée
		Collections.sort(listItem, new Comparator<HashMap<String, String>>() {       
	        public int compare(HashMap<String, String> u1, HashMap<String, String> u2) {      
	        	// Fixed-width yyyyMMdd strings compare character by character in calendar order,
	        	// so the list runs oldest first: in the same year, a March date (month 03) sorts
	        	// before a November date (month 11).
	        	return u1.get("dateSort").compareTo(u2.get("dateSort"));     
	        		}     
		});
		// chargement 
		SimpleAdapter mSchedule = new SimpleAdapter (this.getBaseContext(), 
		listItem,
		R.layout.affichagenoteitem, 
		new String[] {"img", "libelle", "date"},
		new int[] {R.id.imgStatut, R.id.txtTitreNote, R.id.txtDateNote}
		);
		noteListView.setAdapter(mSchedule);
		// capture des clics d'ouverture
		noteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// récupérer la ref de la note et y aller
				@SuppressWarnings("unchecked")
				HashMap<String, String>  item = (HashMap<String, String>)noteListView.getItemAtPosition(position);
				Intent myIntent = new Intent(NotesVocalesListActivity.this, Edition_NoteVocaleActivity.class);
		        myIntent.putExtra("ref", item.get("ref"));
		        // The position serves as the request code; onActivityResult checks only the result
		        // code, so any value works here.
		        startActivityForResult(myIntent, position);
		     }
		});
		LinearLayout noDoc = (LinearLayout)this.findViewById(R.id.noDocLayout);
		if (src.size() == 0) {
			noDoc.setVisibility(View.VISIBLE);
			tv = (TextView)this.findViewById(R.id.txtnoDoc);
			tv.setText("Aucune note");
		}
		else
			noDoc.setVisibility(View.GONE);
	}
	
	@Override
	public void onResume() {
    	super.onResume();
    	// Read again on every resume, so a color changed in PreferencesActivity shows on return.
    	// It is stored as a string and parsed; PreferencesActivity writes only "1" to "5".
    	VegaDataContainer.sp = PreferenceManager.getDefaultSharedPreferences(this);
    	int coulList = Integer.parseInt(VegaDataContainer.sp.getString("colorList", "1"));
		Drawable d = null;
		Drawable d2 = null;
		// Values 1 to 5 each pick a button background and a matching header; any other number
		// leaves both null, so the current backgrounds stay.
		if (coulList == 1) { 
			d = getResources().getDrawable(R.drawable.defaultcolor);
			d2 = getResources().getDrawable(R.drawable.header);
			}
		else if (coulList == 2) {
			d = getResources().getDrawable(R.drawable.green);
			d2 = getResources().getDrawable(R.drawable.header_green);
			}
		else if (coulList == 3) {
			d = getResources().getDrawable(R.drawable.red);
			d2 = getResources().getDrawable(R.drawable.header_red);
			}
		else if (coulList == 4) {
			d = getResources().getDrawable(R.drawable.purple);
			d2 = getResources().getDrawable(R.drawable.header_purple);
		}
		else if (coulList == 5) {
			d = getResources().getDrawable(R.drawable.pink);
			d2 = getResources().getDrawable(R.drawable.header_pink);
		}
		layout = (LinearLayout)this.findViewById(R.id.included_topbarnotes);
		ImageButton b = (ImageButton)layout.findViewById(R.id.imgBarR);
		TableLayout t = (TableLayout)layout.findViewById(R.id.tableLayout1);
		if (d != null)
			b.setBackgroundDrawable(d);
		if (d2 != null) 
			t.setBackgroundDrawable(d2);
		
		// reload runs last on every resume, including after an editor returns, so new or changed
		// notes appear.
		reload();
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop()   {
		super.onStop();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}
	
    @Override
	public void onPause() {
		super.onPause();
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// Android delivers this result before onResume, so the save starts before reload redraws
    	// the list.
    	super.onActivityResult(requestCode, resultCode, intent);
    	
    	if (resultCode == VegaDataContainer.VALIDATE) {
    		new SaveDataTask().execute();
    	}
    }
    
    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the search key from starting a search on this screen.
        return false;
    }
    
    /**
     * Runs VegaDataIO.saveDataFile off the UI thread behind a progress dialog. An IOException is
     * reported to the user, and the dialog is still dismissed.
     */
    private class SaveDataTask extends AsyncTask<String, Void, Void> 
    {
        private final ProgressDialog dialog = new ProgressDialog(NotesVocalesListActivity.this);

        // can use UI thread here
        @Override
        protected void onPreExecute() 
        {
           this.dialog.setMessage("Enregistrement...");
           this.dialog.show();
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected Void doInBackground(String... args) 
        {
           try {
				VegaDataIO.saveDataFile(getApplicationContext());
			} catch (IOException e) {	
				e.printStackTrace();
				VegaDataIO.warnSaveFailed(getApplicationContext());
			}
           return null;
        }

        // can use UI thread here
        @Override
        protected void onPostExecute(Void result) 
        {
           if (this.dialog.isShowing()) 
           {
              this.dialog.dismiss();
           }      
        }
    }
}
