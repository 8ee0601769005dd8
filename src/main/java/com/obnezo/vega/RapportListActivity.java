/*
 * Lists the biology reports of the patient whose reference arrives in the "ref" extra, sorted by
 * date, and opens Edition_RapportActivity to edit a tapped report or a newly created one. The
 * title bar's right button builds a new NVSRapport, adds it to the shared
 * VegaDataContainer.rapportArray and only then starts the editor with "newrapport" set. onResume
 * applies the colour theme from the "colorList" preference and calls reload, which rebuilds the
 * whole list, so reports added or changed in the editor show up on return. The add button is
 * disabled on click and re-enabled in onActivityResult.
 */
package com.obnezo.vega;

import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import com.obnezo.vega.classes.NVSRapport;
import com.obnezo.vega.classes.NVSRapportArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class RapportListActivity extends VegaActivity {
    
    
	private ListView rapportListView;
	
    LinearLayout layout;
    TextView tv;
    ImageButton bt;
    ArrayList<HashMap<String, String>> listItem;
    private int requestCode;
    String ref;
    String kind;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rapportlist);
        // getExtras() must not be null, so the launching intent has to carry the "ref" extra.
        ref = getIntent().getExtras().getString("ref");
        
        layout = (LinearLayout) findViewById(R.id.included_topbarnotes);
        tv = (TextView) layout.findViewById(R.id.txtBarTitle);
        tv.setText("Rapports biologiques");
        bt = (ImageButton) layout.findViewById(R.id.imgBarL);
        bt.setVisibility(View.INVISIBLE);
        
        bt = (ImageButton) layout.findViewById(R.id.imgBarR);
        bt.setImageResource(R.drawable.new_44x44);
        bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            		// Disabling the button stops a second tap from creating a second report before
            		// the editor opens; onActivityResult turns it back on.
            		bt.setEnabled(false);
                	NVSRapport rapport =new NVSRapport();
                	rapport.ref = rapport.generateReference();
                	rapport.refPatient = ref;
                	Date d = new Date();
                	// The yyyyMMdd form gives eight digits, year first, so plain string order
                	// matches date order; the sort in reload depends on this.
                	rapport.dateDocument = new SimpleDateFormat("yyyyMMdd").format(d);
                	VegaDataContainer.rapportArray.add(rapport);
                    Intent myIntent = new Intent(RapportListActivity.this, Edition_RapportActivity.class);
                    myIntent.putExtra("ref",rapport.ref);
                    myIntent.putExtra("newrapport", true);
                    startActivityForResult(myIntent, requestCode);
            
            	}
        });
    }
    
    
    	/**
    	 * Rebuilds the list from the shared report array each time it is called, then rebinds the
    	 * adapter, the click listener and the empty-state panel.
    	 */
    	public void reload() {
    		rapportListView = (ListView)this.findViewById(R.id.listRapports);
    		if (listItem != null) {
    			listItem.clear();
    		}
    		listItem = new ArrayList<HashMap<String, String>>();;
    		// Fetches the reports for this patient's reference; rapports is reused below to decide
    		// whether the empty-state panel shows.
    		NVSRapportArray rapports = VegaDataContainer.rapportArray.getRapport(ref, true);
    		for(int i=0;i<rapports.size();i++){
    			NVSRapport r = (NVSRapport)rapports.get(i);
    			HashMap<String, String> map = new HashMap<String, String>();
    			map.put("titre", "Rapport biologique");
    			map.put("date", NVSDate.formatDate(r.dateDocument,"EEEE d MMMM yyyy"));
    			// raw date used for sorting
    			map.put("dateSort", r.dateDocument);
    			// img holds a drawable resource id as a string for SimpleAdapter to bind; an added
    			// report shows the add icon even if it is also modified.
    			if (r.addedStatut)
    				map.put("img",String.valueOf(R.drawable.statut_add));
    			else
    				if (r.modifiedStatut)
    					map.put("img",String.valueOf(R.drawable.statut_edit));
    				else
    					map.put("img","");
    			map.put("ref", r.ref);
    			listItem.add(map);
    		}
    		// then comes the display part of the list 

           

            /* Using compareTo */
            Collections.sort(listItem, new Comparator<HashMap<String, String>>() {

                @Override
                public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                    // Compares the raw yyyyMMdd strings, so the list comes out oldest first.
                    return o1.get("dateSort").compareTo(o2.get("dateSort"));
                }
            });

         // The three keys bind in order to the status image, title and date views; "dateSort" and
         // "ref" stay in each map but are not displayed.
         SimpleAdapter mSchedule1 = new SimpleAdapter (this.getBaseContext(), listItem, R.layout.affichagenoteitem,
                        new String[] {"img","titre","date"}, new int[] {R.id.imgStatut,R.id.txtTitreNote,R.id.txtDateNote});
         
       // the simpleAdapter is bound to the ListView
       rapportListView.setAdapter(mSchedule1);
    	       
    	    
       // an item click listener is assigned to the above ListView 
       // to handle the click event of each item
       
       	rapportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
       	@Override
    	public void onItemClick(AdapterView<?> myAdapter, View myView, int position, long id) {
       		// Who was clicked
       		@SuppressWarnings("unchecked")
       		HashMap<String, String> o = (HashMap<String, String>) rapportListView.getItemAtPosition(position);  
       		Intent myIntent = new Intent(RapportListActivity.this, Edition_RapportActivity.class);
            myIntent.putExtra("ref",o.get("ref"));
            startActivityForResult(myIntent, requestCode);
    	    } 	
       	});
       	
       LinearLayout layout = (LinearLayout) findViewById(R.id.noDocLayout);
           // The "Aucun rapport" panel is shown only when the patient has no reports and is hidden
           // otherwise.
           if (rapports.size() == 0){
                  layout.setVisibility(View.VISIBLE);
                  tv = (TextView) findViewById(R.id.txtnoDoc);
                  tv.setText("Aucun rapport");
           }
           else
                  layout.setVisibility(View.GONE);
           
           
   }
    	
@Override
public void onResume(){
    super.onResume();
    layout = (LinearLayout) findViewById(R.id.included_topbarnotes);
    TableLayout tl = (TableLayout) layout.findViewById(R.id.tableLayout1);
    ImageButton bt =(ImageButton) layout.findViewById(R.id.imgBarR);
    VegaDataContainer.sp = PreferenceManager.getDefaultSharedPreferences(this);
    Drawable backgroundDrawableHeader=null;
    Drawable backgroundDrawableButton=null;
    // The theme is stored as a string and defaults to "1"; a value outside 1 to 5 leaves both
    // drawables null, so the null checks below leave the current backgrounds untouched.
    int theme=Integer.parseInt(VegaDataContainer.sp.getString("colorList", "1"));
    if(theme==1){
        backgroundDrawableButton=getResources().getDrawable(R.drawable.defaultcolor);
        backgroundDrawableHeader=getResources().getDrawable(R.drawable.header);
    } else if (theme==2){
        backgroundDrawableButton=getResources().getDrawable(R.drawable.green);
        backgroundDrawableHeader=getResources().getDrawable(R.drawable.header_green);
    }else if (theme==3){
        backgroundDrawableButton=getResources().getDrawable(R.drawable.red);
        backgroundDrawableHeader=getResources().getDrawable(R.drawable.header_red);
    }else if (theme==4){
        backgroundDrawableButton=getResources().getDrawable(R.drawable.purple);
        backgroundDrawableHeader=getResources().getDrawable(R.drawable.header_purple);
    }else if (theme==5){
        backgroundDrawableButton=getResources().getDrawable(R.drawable.pink);
        backgroundDrawableHeader=getResources().getDrawable(R.drawable.header_pink);
    }
    
    if (backgroundDrawableButton!= null ) bt.setBackgroundDrawable(backgroundDrawableButton);
    if (backgroundDrawableHeader != null)tl.setBackgroundDrawable(backgroundDrawableHeader);
    
    // Reloading on every resume is what refreshes the list after the editor returns.
    reload();  
    }
@Override
public boolean onSearchRequested() {
	// Returning false turns off the search request for this screen.
	return false;
}
    
     /**
      * These lifecycle overrides only call the superclass and add no behaviour.
      */
     @Override
     public void onDestroy() {
      super.onDestroy();
     }

    @Override
     public void onStart() {
      super.onStart();
    }

    @Override
     public void onStop() {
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Re-enables the add button disabled in its click handler, whatever result the editor
		// returned.
		bt = (ImageButton) findViewById(R.id.imgBarR);
		bt.setEnabled(true);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
