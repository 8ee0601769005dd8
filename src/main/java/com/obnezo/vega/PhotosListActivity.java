/*
 * Shows one patient's photos in a grid filled by an ImageAdapter; the patient's reference arrives
 * in the "ref" extra. Tapping a cell opens Edition_PhotoActivity. onResume applies the color theme
 * saved in the preferences, then calls reload. reload shows or hides the empty message based on
 * the photo count, then rebuilds the grid. The new button goes through DocumentsTypesActivity with
 * the same reference. When a started activity returns VALIDATE or CLOSE, SaveDataTask writes the
 * data file off the UI thread.
 */
package com.obnezo.vega;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.IOException;

public class PhotosListActivity extends VegaActivity implements AdapterView.OnItemClickListener{
	LinearLayout layout;
	TextView tv;
	ImageButton bt;
	String kind;
	String ref;
	private GridView mGallery;
	
	/**
	 * Never assigned, so every activity started here gets request code 0; onActivityResult ignores
	 * the request code.
	 */
	private int requestCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.photoslist);

	    Log.d("Creation", "PhotosListActivity");  
	    
	    mGallery = (GridView) findViewById(R.id.gridView1);
	    
		Bundle extras = getIntent().getExtras();
		// getExtras is read without a null check, so a "ref" extra is required.
		ref = extras.getString("ref");
		
		layout = (LinearLayout)findViewById(R.id.included_topbarnotes);
		tv = (TextView)layout.findViewById(R.id.txtBarTitle);
		tv.setText("Photos");
		bt = (ImageButton)layout.findViewById(R.id.imgBarL);
		bt.setVisibility(View.INVISIBLE);
		bt = (ImageButton)layout.findViewById(R.id.imgBarR);
		bt.setImageResource(R.drawable.new_44x44);
		bt.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
		        Intent myIntent = new Intent(PhotosListActivity.this, DocumentsTypesActivity.class);
		        myIntent.putExtra("ref", ref);
		        // Adding a photo goes through the document-type chooser with the patient
		        // reference; its result arrives in onActivityResult like an edit does.
		        startActivityForResult(myIntent, requestCode);
			}
		});
	}
	
	public void reload() {
		LinearLayout noDoc = (LinearLayout)this.findViewById(R.id.noDocLayout);
		
		// The empty message depends on the photo count for this reference, while the grid below is
		// rebuilt in both cases.
		if (VegaDataContainer.photosArray.getPhotosCount(ref, true) == 0) {
			noDoc.setVisibility(View.VISIBLE);
			tv = (TextView)this.findViewById(R.id.txtnoDoc);
			tv.setText("Aucune image");
		}
		else
			noDoc.setVisibility(View.GONE);

		
	    displayGallery();
	}
	private void displayGallery() {

		// A new adapter, built from the patient reference, replaces the previous one on each
		// reload.
		ImageAdapter adapter = new  ImageAdapter(this.ref, this.getApplicationContext(), this);
        adapter.notifyDataSetChanged();
		mGallery.invalidateViews();
		// The column width comes from the adapter's item width and is set before the adapter is
		// attached.
		mGallery.setColumnWidth(adapter.getItemWidth());
        mGallery.setAdapter(adapter);
        // The activity itself handles taps, through onItemClick below.
        mGallery.setOnItemClickListener(this);
	}
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent myIntent = new Intent(this, Edition_PhotoActivity.class);
        // The row id reported by the adapter is sent as the photo reference, converted to a
        // string.
        myIntent.putExtra("ref", String.valueOf(id));
        startActivityForResult(myIntent, requestCode);
	}
	
	@Override
	public void onResume() {
    	super.onResume();
    	VegaDataContainer.sp = PreferenceManager.getDefaultSharedPreferences(this);
    	// This is the same theme lookup as in the notes list: 1 to 5 each pick a button and header
    	// drawable, and any other value changes nothing.
    	int coulList = Integer.parseInt(VegaDataContainer.sp.getString("colorList", "1"));
		Drawable d = null;
		Drawable d2 = null;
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
		
		// reload runs after theming on every resume, so changes made in a returning editor appear.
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
    	super.onActivityResult(requestCode, resultCode, intent);
    	
    	// Result code 3 (nothing changed in the editor, or a photo added through the document
    	// types) and 10 (a photo edited here) trigger a save of the data file.
    	if (resultCode == VegaDataContainer.VALIDATE || resultCode == VegaDataContainer.CLOSE) {
    		new SaveDataTask().execute();
    	}
    }
    
    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the search key from starting a search.
        return false;
    }
    
    /**
     * Saves off the UI thread behind a progress dialog. An IOException is reported to the user.
     */
    private class SaveDataTask extends AsyncTask<String, Void, Void> 
    {
        private final ProgressDialog dialog = new ProgressDialog(PhotosListActivity.this);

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
           // The dialog is dismissed only while it is still showing.
           if (this.dialog.isShowing()) 
           {
              this.dialog.dismiss();
           }      
        }
    }
}
