/*
 * Shows a scrollable list, sorted in French order, of either contacts (with doctors) or patients,
 * chosen by the "nature" extra, and opens a detail screen for the tapped row. onCreate reads the
 * extras and wires the top bar once. onResume applies the colour theme and then calls reload,
 * which rebuilds the row maps from the shared VegaDataContainer arrays, sorts them and installs
 * MyIndexerAdapter. In link mode ("addlinked") only contacts not yet linked to the given patient
 * appear, and a tap returns the chosen ref to the caller instead of opening details.
 */
package com.obnezo.vega;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TableLayout;
import android.widget.TextView;

import com.obnezo.vega.classes.NVSBeneficiaire;
import com.obnezo.vega.classes.NVSContact;
import com.obnezo.vega.classes.NVSMedecin;
import com.obnezo.vega.classes.NVSObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class ContactListActivity extends VegaActivity 
{
	/**
	 * Static, so the last tapped row survives this activity being closed and reopened, and reload
	 * scrolls back to it; the contact and patient lists share this one value.
	 */
	private static int FLastPosition = -1;
	private boolean addlinked = false;
	/**
	 * Ref of the patient whose existing links are checked in link mode; it stays empty otherwise.
	 */
	private String refPatient = "";
	private ListView contactListView;
	private String sNature;
	private int requestCode;
	/**
	 * Rows built by reload, one map per person with keys "nom", "profession", "img", "ref" and
	 * "kind" ("C" contact, "M" doctor, "P" patient). Patient rows carry no "profession". The
	 * adapter reads this field, not a copy of its own.
	 */
	ArrayList<HashMap<String, String>> listItem;
	
	private LinearLayout layout;
	ImageButton bt;
	TextView tv;
	Bundle b;
	String currentRef, currentKind;
	
	private NVSBeneficiaire patient;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.contactlist);
        
    	// The starting intent must carry extras with a non-null "nature", because it is compared
    	// with equalsIgnoreCase here, in reload and in onResume; a missing "addlinked" or "root"
    	// reads as false.
    	b = getIntent().getExtras();
    	sNature = b.getString("nature");
		addlinked = b.getBoolean("addlinked");
		if (addlinked)
		{
			refPatient = b.getString("refpatient");
		}
    	noexit = addlinked || !b.getBoolean("root"); // on ne peut sortir de cette page sans avoir renseigné le lien avec le patient
        
    	layout = (LinearLayout)findViewById(R.id.included_topbar);
	   	
	   	bt = (ImageButton)layout.findViewById(R.id.imgBarL);
	   	bt.setOnClickListener(new View.OnClickListener() { 
	   		public void onClick(View v) {
	   			Intent intent = new Intent(ContactListActivity.this, SynchroActivity.class);
	   	   		// The left top-bar button opens the synchronisation screen for a result, and
	   	   		// onActivityResult closes this list when that screen answers NEW_FILE.
	   	   		startActivityForResult(intent, requestCode);        		
	         } 
	    }); 
	   	
	   	
	   	bt = (ImageButton)layout.findViewById(R.id.imgBarR);
	   	tv = (TextView)layout.findViewById(R.id.txtBarTitle);
	   	
	   	// Only "CONTACT" gets the contact title and the "new" button. Any other nature gets the
	   	// patient title and loses the right button, though reload fills rows only for "CONTACT" or
	   	// "PATIENT".
	   	if (sNature.equalsIgnoreCase("CONTACT"))
	   	{
	   	  tv.setText("Liste des Contacts");	 
	   	  bt.setImageResource(R.drawable.new_44x44);
	   	  bt.setOnClickListener(new View.OnClickListener() { 
             public void onClick(View v) {
     	      	// on crée le nouveau contact vide
     	      	 NVSContact new_contact = new NVSContact();
     	      	 // The empty contact is put into the shared array and given a reference before the
     	      	 // editor opens, so it already exists there under the ref passed to the editor.
     	      	 VegaDataContainer.contactArray.add(new_contact);
     	      	 new_contact.ref = new_contact.generateReference();
     	      	 Intent intent = new Intent(ContactListActivity.this, Edition_DetailContactActivity.class);
     	      	 intent.putExtra("ref", new_contact.ref);
     	    	 intent.putExtra("kind", "C");
     	      	 intent.putExtra("newcontact", true);
     	      	 ContactListActivity.this.startActivity(intent);             
             } 
		  });	
	   	  // In link mode the button is only made invisible and still takes its space; in patient
	   	  // mode GONE removes it from the layout.
	   	  if (addlinked) bt.setVisibility(View.INVISIBLE);
	   	}
	   	else
	   	{
	   	  tv.setText("Liste des Patients");	 
		  bt.setVisibility(View.GONE);
	   	}	   	
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Retour de SynchroActivity avec le code 102 : on ferme cette activité
		if (resultCode == VegaDataContainer.NEW_FILE)
		{
			finish();
		}
	}
    
	/**
	 * Runs on every onResume, so the rows reflect edits made on other screens. It rebuilds
	 * listItem from scratch, sorts it, sets a new adapter and click listener, then scrolls to the
	 * last tapped row.
	 */
	public void reload() 
	{
		noexit = addlinked || !b.getBoolean("root"); // on ne peut sortir de cette page sans avoir renseigné le lien avec le patient
		contactListView = (ListView) findViewById(R.id.listContact);
	    contactListView.setFastScrollEnabled(true);

		// The previous list is emptied before the field points to a new one.
		if (listItem != null) listItem.clear();
	    listItem = new ArrayList<HashMap<String, String>>();
	    
	    if (sNature.equalsIgnoreCase("CONTACT"))
	    {
	      for (int i = 0; i < VegaDataContainer.contactArray.size(); i++)
	      {
	    	NVSContact contact = (NVSContact)VegaDataContainer.contactArray.get(i);
	    	if (contact.removedStatut == false)
	    	{
	    		// Removed contacts never show. In link mode, contacts already linked to refPatient
	    		// are skipped too, so the same link cannot be picked twice from this screen.
	    		if (!addlinked || (addlinked && !VegaDataContainer.lienContactBeneficiaire.existLinkContact(contact.ref, refPatient)))
	    		{
		    	  //Initialisation d'une hashmap pour mettre les valeurs dans l'item
		  		  HashMap<String, String> map = new HashMap<String, String>();
		  		
		  		  map.put("nom", contact.getNomPrenom());
		  		  map.put("profession", contact.profession);
		          map.put("img", String.valueOf(R.drawable.icon));
		          map.put("ref", contact.ref);
		          map.put("kind", "C");
		          
		  		  //enfin on l'ajoute à notre listItem. ça fera un SEUL item 
		  		  listItem.add(map);
	    		}
	    	
	    	}
	    	
	      }
	      // Doctors are listed only outside link mode, all with the fixed profession "Médecin",
	      // and their removedStatut is not checked.
	      if (!addlinked) for (int i = 0; i < VegaDataContainer.medecinsArray.size(); i++)
	      {
	    	NVSMedecin medecin = (NVSMedecin)VegaDataContainer.medecinsArray.get(i);
	    	HashMap<String, String> map = new HashMap<String, String>();
	    		
	        map.put("nom", medecin.getNomPrenom());
	        map.put("profession", "Médecin");
	        map.put("img", String.valueOf(R.drawable.icon));
	        map.put("ref", medecin.ref);
	        map.put("kind", "M");
	          
	        listItem.add(map);
	      }   
	    }
	    else if (sNature.equalsIgnoreCase("PATIENT"))
	    {
  	    for (int i = 0; i < VegaDataContainer.patientArray.size(); i++)
	    {
	    	// The patient field is reused for each entry, so after the loop it holds the last
	    	// patient of the array.
	    	patient = (NVSBeneficiaire)VegaDataContainer.patientArray.get(i);
	    	if (patient.removedStatut == false)
	    	{
	          //Initialisation d'une hashmap pour mettre les valeurs dans l'item
	  		  HashMap<String, String> map = new HashMap<String, String>();
	  		
	  		  map.put("nom", patient.getNomPrenom());
	  		  map.put("img", String.valueOf(R.drawable.icon));
	          map.put("ref", patient.ref);
	          map.put("kind", "P");
	          
	  		  //enfin on l'ajoute à notre listItem. ça fera un SEUL item 
	  		  listItem.add(map);
	    	}
	  	      
	    }
    }
    
   //puis on trie par nom (ordre alphabétique français)
    Collections.sort(listItem, new Comparator<HashMap<String, String>>(){
	   	// At PRIMARY strength the collator ignores case and accents, so "émile" and "Emile"
	   	// compare equal and "Éric" sorts between "Dupont" and "Fabre".
	   	public int compare(HashMap<String, String> t, HashMap<String, String> t1)
	   	{
	   		Collator mComparator = Collator.getInstance(Locale.FRENCH);
	   		mComparator.setStrength(Collator.PRIMARY);
	   		return mComparator.compare(t.get("nom"), t1.get("nom"));
	   	}
	 }); 
	    
    // The adapter builds its section index from the list as it stands, so it must be created after
    // the sort.
    MyIndexerAdapter adapter = new MyIndexerAdapter(listItem);
	    
    contactListView.setAdapter(adapter);
    
    // Lorsqu'on clique sur l'un des items on affiche son détail en passant la référence et la nature de l'élément choisi,
    // ou bien, en mode ajout de lien, on renvoie sa référence à l'appelant
	contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			
			// On récupère l'item de la liste cliqué
	        HashMap<String, String> item = (HashMap<String, String>)contactListView.getItemAtPosition(position);
	        // Remembering the position lets the next reload scroll back to this row, for example
	        // after the user returns from the detail screen.
	        FLastPosition = position;
	        if (!addlinked)
	        {
				Intent intent = new Intent(ContactListActivity.this, Affichage_DetailContactActivity.class);
				//On passe à cette nouvelle activité la clef ref, kind en extra 
				intent.putExtra("ref", item.get("ref"));
				intent.putExtra("kind", item.get("kind"));
				intent.putExtra("addTitle", "");
				//On lance cette activité 
				ContactListActivity.this.startActivity(intent);
	        }
	        else
	        {
	          // In link mode the caller gets only the ref, under "ref", with SEARCH_CONTACT_OK,
	          // and this screen closes. The kind is not returned; doctors are never listed in this
	          // mode.
	          Intent result = new Intent();
		      result.putExtra("ref", item.get("ref"));
		      setResult(VegaDataContainer.SEARCH_CONTACT_OK, result); 
			  finish();
	        }
		}
	});
	
    if (FLastPosition != -1)
    {
      int H = contactListView.getHeight();
      // Roughly centres the row: in an 800-pixel list with FLastPosition 12, row 12 is placed 375
      // pixels below the top (800/2 - 25).
      contactListView.setSelectionFromTop(FLastPosition, H/2 - 25);
    }
    	

	}
	
	// Adaptateur avec index alphabétique (première lettre du nom) pour le défilement rapide
	 class MyIndexerAdapter<T> extends BaseAdapter implements SectionIndexer {
	        /**
	         * Maps each first character to the index of its first row in the sorted list.
	         */
	        HashMap<String, Integer> alphaIndexer;
	        String[] sections;

	        public MyIndexerAdapter(ArrayList<HashMap<String, String>> listItem) {
	            alphaIndexer = new HashMap<String, Integer>();
	            int size = listItem.size();

	            // Walking backwards lets later put calls overwrite earlier ones with lower
	            // indexes, so each key ends at its first row. For "Abel", "Alain", "Bruno" the
	            // walk stores B→2, then A→1, then A→0.
	            for (int i = size - 1; i >= 0; i--) {
	                HashMap<String, String> element = listItem.get(i);
	                // Keys are the raw first character and are sorted with String order below,
	                // not with the French collator used for the rows.
	                alphaIndexer.put(element.get("nom").substring(0, 1), i);
	            }

	            Set<String> keys = alphaIndexer.keySet();

	            Iterator<String> it = keys.iterator();
	            ArrayList<String> keyList = new ArrayList<String>();

	            while (it.hasNext()) keyList.add(it.next());

	            // With String order, uppercase sorts before lowercase, so a name starting with "a"
	            // gets its own section after "Z".
	            Collections.sort(keyList);

	            sections = new String[keyList.size()];
	            keyList.toArray(sections);
	        }

	        /**
	         * Turns a fast-scroll section number into its first row: with the example above,
	         * section 1 of ["A","B"] is "B", which gives row 2.
	         */
	        public int getPositionForSection(int section) {
	            String letter = sections[section];
	            return alphaIndexer.get(letter);
	        }

	        public int getSectionForPosition(int position) {
	            Log.v("getSectionForPosition", "called");
	            return 0;
	        }

	        public Object[] getSections() {
	            return sections;
	        }

	        /**
	         * Count and items come from the activity's listItem field. It is the same list the
	         * constructor indexed because reload assigns the field before it creates the adapter.
	         */
	        public int getCount() {
	            return listItem.size();
	        }

	        public Object getItem(int position) {
	            return listItem.get(position);
	        }

	        public long getItemId(int position) {
	            return position;
	        }

		
		/**
		 * A row is inflated only when no recycled view is offered. Every reused row has its status
		 * icon, name and profession overwritten.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{  
	        NVSObject obj = null;
			HashMap<String, String> map = listItem.get(position);
			
			if (convertView == null){ 
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.affichagecontactitem, null); 
			}

			ImageView statut = (ImageView)convertView.findViewById(R.id.imgStatut);
			statut.setImageDrawable(null); // a recycled row may still show its former item's status
			
			String kind = map.get("kind");
			String ref = map.get("ref");
			
			// The kind picks which shared array is searched for the ref. An unknown kind, or a ref
			// that is not found, leaves obj null and the row without a status icon.
			if (kind != null)
			{
				if (kind.equalsIgnoreCase("C"))
				     obj = VegaDataContainer.contactArray.getContact(ref);
				else
				if (kind.equalsIgnoreCase("P"))
					obj = VegaDataContainer.patientArray.getPatient(ref);
				else
				if (kind.equalsIgnoreCase("M"))
					obj = VegaDataContainer.medecinsArray.getMedecin(ref);
			}
		    			   
			if (obj != null)
			{
				// An added object shows the "add" icon even when it is also marked modified; the
				// "edit" icon appears only for modified objects that are not added.
				if (obj.addedStatut)
				{
					statut.setImageDrawable(getResources().getDrawable(R.drawable.statut_add));
				}
				else
				{
					if (obj.modifiedStatut)
					{
					   statut.setImageDrawable(getResources().getDrawable(R.drawable.statut_edit));
					}
				}
			}
			
			TextView nom = (TextView)convertView.findViewById(R.id.txtName); 
			nom.setText(map.get("nom")); 
			
			TextView profession = (TextView)convertView.findViewById(R.id.txtProfession); 
			profession.setText(map.get("profession")); 
		    
			return convertView;
		}
	 }
	
	 @Override
		public void onDestroy() 
		{  
			super.onDestroy();
		}
		
		@Override
		public void onStart() { super.onStart(); }
		
		@Override
		public void onStop() { super.onStop(); };
		
		@Override
		public void onRestart()  { super.onRestart(); }
		
		@Override
        public void onPause() 
		{ 
			super.onPause(); 
			// lastView is reset here and set again in onResume, so it names this list only while
			// the activity is in the foreground.
			lastView = NONE;
		}
		
		@Override
		public void onResume() 
		{ 
			  super.onResume(); 

			  if (sNature.equalsIgnoreCase("CONTACT"))
			  {
				  lastView = CONTACT;
			  }
			  else if (sNature.equalsIgnoreCase("PATIENT"))
			  {
			      lastView = PATIENT;
			  }
			  
			  layout = (LinearLayout)findViewById(R.id.included_topbar);
			  TableLayout table = (TableLayout)layout.findViewById(R.id.tableLayout1);
			  ImageButton back = (ImageButton)layout.findViewById(R.id.imgBarL);
			  ImageButton next = (ImageButton)layout.findViewById(R.id.imgBarR);
			  Drawable myb1 = null;
			  Drawable myb2 = null;
			  Drawable myb3 = null;
			  
			  // Refreshes, on each resume, the shared preferences handle kept in
			  // VegaDataContainer.
			  VegaDataContainer.sp = PreferenceManager.getDefaultSharedPreferences(this);
				
			  // The theme choice is stored as a string. The default "1" gives the standard
			  // colours, and any value outside 1 to 5 leaves all three drawables null, so the top
			  // bar keeps its current backgrounds.
			  int choixcolor = Integer.parseInt(VegaDataContainer.sp.getString("colorList", "1"));
			  if (choixcolor == 1)
			  {
				myb1 = getResources().getDrawable(R.drawable.defaultcolor);
				myb2 = getResources().getDrawable(R.drawable.header);
				myb3 = getResources().getDrawable(R.drawable.defaultcolor);
			  }
			  else
			  if (choixcolor == 2)
			  {
				myb1 = getResources().getDrawable(R.drawable.green);
				myb2 = getResources().getDrawable(R.drawable.header_green);
				myb3 = getResources().getDrawable(R.drawable.green);
			  }
			  else
			  if (choixcolor == 3)
			  {
				myb1 = getResources().getDrawable(R.drawable.red);
				myb2 = getResources().getDrawable(R.drawable.header_red);
				myb3 = getResources().getDrawable(R.drawable.red);
			  }
			  else
			  if (choixcolor == 4)
			  {
				myb1 = getResources().getDrawable(R.drawable.purple);
				myb2 = getResources().getDrawable(R.drawable.header_purple);
				myb3 = getResources().getDrawable(R.drawable.purple);
			  }
			  else
			  if (choixcolor == 5)
			  {
				myb1 = getResources().getDrawable(R.drawable.pink);
				myb2 = getResources().getDrawable(R.drawable.header_pink);
				myb3 = getResources().getDrawable(R.drawable.pink);
			  }
			  
			  if (myb1 != null) back.setBackgroundDrawable(myb1);
			  if (myb2 != null) table.setBackgroundDrawable(myb2);
			  if (myb3 != null) next.setBackgroundDrawable(myb3);
		      
			  
			  // The list is rebuilt after the theme is applied, so returning from an editor or the
			  // sync screen shows current data.
			  reload();
		}
		
		@Override
		public void onSaveInstanceState(Bundle bundle) { super.onSaveInstanceState(bundle);}
		
		@Override
		public void onRestoreInstanceState(Bundle bundle) { super.onRestoreInstanceState(bundle); };
		
		@Override
		public boolean onSearchRequested() { return false; } 
}
