/*
 * Base screen for the app's activities: it builds the options menu and bottom button bar, routes
 * both to the contact, patient, FDR, synchronisation and preference screens, and applies the
 * colour theme chosen in preferences. Navigation goes through the start methods, which skip the
 * screen named by the shared static lastView and otherwise launch the target list and finish this
 * activity. onResume calls updateColor each time the screen returns, so preference changes show
 * without a restart. The noexit flag, checked in onKeyDown, chooses between an immediate back exit
 * and a double-press exit.
 */
package com.obnezo.vega;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class VegaActivity extends Activity implements View.OnClickListener {
    /**
     * When true, back leaves at once; when false, onKeyDown asks for a second press within three
     * seconds.
     */
    protected boolean noexit = true;
    /**
     * Forwarded as the "root" extra to the list screens; every navigation path in this class sets
     * it to true first.
     */
    protected boolean root = true;
	private Toast toast;
    /**
     * Never assigned here, so synchronisation is started with request code 0.
     */
    private int requestCode;
    /**
     * Time of the last back press that showed the exit toast; starts at 0, so the first press
     * always shows the toast.
     */
    private long lastBackPressTime;
	
	/**
	 * Screen identifiers compared with lastView; the default FDR makes startFDR return at once
	 * until lastView changes.
	 */
	static int NONE = 0;
	static int FDR = 1;
	static int CONTACT = 2;
	static int PATIENT = 3;
	static int PARAMS = 4;
	public static int lastView = FDR;
	
	@SuppressWarnings("deprecation")
	protected void DisplayAlertFormalisme(){
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Avertissement");
	        builder.setMessage("Certaines fonctionnalités de Vega Mobile 2 ne seront disponibles qu'après avoir lancé une synchronisation avec Vega (version 5.56 ou supérieure requise).");
	        builder.setCancelable(false);
	        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	        	public void onClick(final DialogInterface dialog, final int which) {
	        		dialog.cancel();
	        	}
	        });

	        final AlertDialog alert = builder.create();
	        alert.show();
	}
	
	/**
	 * Builds = 4 get the plain icons and later builds the _diseable set. Hiding always goes with
	 * disabling, which overrides state. On low-density screens only Synchro is hidden. On other
	 * screens Param and Synchro stay and Contact, Patient and FDR are hidden, since the bottom bar
	 * covers them there.
	 */
	@SuppressWarnings("deprecation")
	public void setImageAndState( MenuItem item, boolean state)
	{
		item.setEnabled(state);
		if( android.os.Build.VERSION.SDK_INT <= 4 ) {
			switch (item.getItemId()) {
			case R.id.ParamMenu:
				item.setIcon(R.drawable.btntxt_parametres);
				break;
			case R.id.SynchroMenu:
				item.setIcon(R.drawable.btntxt_synchro);
				break;
			case R.id.ContactMenu:
				item.setIcon(R.drawable.btntxt_contacts);
				break;
			case R.id.PatMenu:
				item.setIcon(R.drawable.btntxt_patients);
				break;
			case R.id.FRMenu:
				item.setIcon(R.drawable.btntxt_fdr);
				break;
			}
		}
		else {
			switch (item.getItemId()) {
			case R.id.ParamMenu:
				item.setIcon(R.drawable.btntxt_parametres_diseable);
				break;
			case R.id.SynchroMenu:
				item.setIcon(R.drawable.btntxt_synchro_diseable);
				break;
			case R.id.ContactMenu:
				item.setIcon(R.drawable.btntxt_contacts_diseable);
				break;
			case R.id.PatMenu:
				item.setIcon(R.drawable.btntxt_patients_diseable);
				break;
			case R.id.FRMenu:
				item.setIcon(R.drawable.btntxt_fdr_diseable);
				break;
			}
		}
		if( VegaDataContainer.screenDensity == DisplayMetrics.DENSITY_LOW )
		{
			if( item.getItemId() == R.id.SynchroMenu ) {
				item.setVisible(false);
				item.setEnabled(false);
			}
		}
		else {
			if( item.getItemId() == R.id.ParamMenu || item.getItemId() == R.id.SynchroMenu);
			else {
				item.setVisible(false);
				item.setEnabled(false);
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// A synchronisation that returns NEW_FILE (102) finishes this screen as well.
			if( resultCode == VegaDataContainer.NEW_FILE )
			{
				finish();
			}
	}
	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.mainmenu, menu);
	        // Passes the first five inflated items, in menu order, through the icon and visibility
	        // rules.
	        setImageAndState(menu.getItem(0), true);
	        setImageAndState(menu.getItem(1), true);
	        setImageAndState(menu.getItem(2), true);
	        setImageAndState(menu.getItem(3), true);
	        setImageAndState(menu.getItem(4), true);
	        return true;
	    }
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	    	 switch (item.getItemId()) {
	 		case R.id.SynchroMenu:
	 			 // Started for a result so that onActivityResult can react to a NEW_FILE outcome.
	 			 startActivityForResult(new Intent(getBaseContext(), SynchroActivity.class), requestCode);
	 	        return true;
	 		case R.id.ParamMenu:
	 			 startActivity(new Intent(getBaseContext(), PreferencesActivity.class));
	 	        return true;
	 		case R.id.ContactMenu:
	        	root = true;
	        	startContact();
	        	return true;
	         case R.id.FRMenu:
	        	 root = true;
	        	startFDR();
	             return true;

	        case R.id.PatMenu:
	        	root = true;
	        	startPatient();
	             return true;
	         default:
	             return false;
	        }   	
	    }

		/**
		 * CLEAR_TOP with NEW_TASK and the following finish() leave the contact list as the
		 * remaining screen rather than stacking another copy.
		 */
		private void startContact() {
			if( lastView == CONTACT )
				return;
			Intent i = new Intent(this, ContactListActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("nature", "CONTACT");
			i.putExtra("root", root);
			startActivity(i);
			finish();
		}
		/**
		 * Unlike the list screens, preferences open on top, and this activity is not finished.
		 */
		private void startParam() {
			if( lastView == PARAMS )
				return;
			startActivity(new Intent(getBaseContext(), PreferencesActivity.class));
		}
		private void startPatient() {
			if( lastView == PATIENT )
				return;
			Intent i = new Intent(this, PatientsListActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("nature", "PATIENT");
			i.putExtra("root", root);
			startActivity(i);
			finish();
		}
		private void startFDR() {
			if( lastView == FDR )
				return;
			Intent i = new Intent(this, FDRListActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("root", root);
			startActivity(i);
			finish();
		}
    
		@Override
		 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			
			// Example: press at 10000 ms shows the toast and stores 10000; a press at 12000 passes
			// 10000 >= 9000 and exits; a press at 14000 fails 10000 >= 11000 and shows the toast
			// again.
			if( noexit == false ) {
				  // a second back press within 3 seconds leaves the activity
				  if ( lastBackPressTime >= System.currentTimeMillis() - 3000 ) {
					  if( toast != null )
					  {
						  toast.cancel();
					  }
					  // Clears the shared FDR date so the next visit starts without the old one.
					  VegaDataContainer.FDRCurrentDate = null; // reset date for fdr
					  return super.onKeyDown(keyCode, event);
				  }
				  else {
					  toast = Toast.makeText(this, "Appuyez sur retour pour quitter", Toast.LENGTH_SHORT);
					  toast.show();
					  lastBackPressTime = System.currentTimeMillis();
				     
				  }
			 }	 
			 else {
				 return super.onKeyDown(keyCode, event);
			 }
		     // Key code 0 keeps the superclass from treating this press as back, so the activity
		     // stays.
		     return super.onKeyDown(0, event);
		   }
		 
		 return super.onKeyDown(keyCode, event);
		 }
		
	  	public void onResume() {
	  	    // Runs before super.onResume so the theme and bar visibility are set before the screen
	  	    // resumes.
	  	    updateColor();
	  	    super.onResume();
	  	}
	    
	    private void updateColor() 	{
	    	// Reloads the default preferences into the shared static field, which other code reads
	    	// as VegaDataContainer.sp.
	    	VegaDataContainer.sp = PreferenceManager.getDefaultSharedPreferences(this);
            LinearLayout ll = (LinearLayout)findViewById(R.id.included_bottombar);
            // Screens without the included bottom bar skip all theming, header text colours
            // included.
            if( ll != null )
            {
	            int color = Color.BLACK;
	            Drawable d = null;
	            
	            // On low-density screens the bar shows only when the "forcemenu" preference is
	            // set. Elsewhere it always shows.
	            if( VegaDataContainer.screenDensity == DisplayMetrics.DENSITY_LOW ) {
	        		if( VegaDataContainer.sp.getBoolean("forcemenu", false) == true ) {
	        			ll.setVisibility(View.VISIBLE);
	        		}
	        		else {
	        			ll.setVisibility(View.GONE);
	        		}
	    		}
	            else {
	            	ll.setVisibility(View.VISIBLE);
	            }
	            
	            ImageButton btnFr = (ImageButton) ll.findViewById(R.id.btnFR);
	            btnFr.setOnClickListener(this);
	            
	            ImageButton btnPatients = (ImageButton) ll.findViewById(R.id.btnPatients);
	            btnPatients.setOnClickListener(this);
	            
	            ImageButton btnContacts = (ImageButton) ll.findViewById(R.id.btnContacts);
	            btnContacts.setOnClickListener(this);
	            
	            ImageButton btnParam = (ImageButton) ll.findViewById(R.id.btnParam);
	            btnParam.setOnClickListener(this);
	            
	            LinearLayout llButton = (LinearLayout)findViewById(R.id.bottombarlayout);
	        	// Reads "colorList" as a string, default "1", and parses it. Non-numeric text
	        	// throws NumberFormatException. Example: "3" gives red button drawables, the red
	        	// header and text rgb(193, 71, 72). Any value outside 1 to 5 leaves the drawables
	        	// null and the text colour black.
	        	int mColor = Integer.parseInt(VegaDataContainer.sp.getString("colorList", "1"));
	    		Drawable dbtn = null;
	    		Drawable dbtnContacts = null;
	    		Drawable dlayout = null;
	        	if( mColor  == 1 ) {
	        		dbtn = getResources().getDrawable(R.drawable.defaultcolor);
	        		dbtnContacts = getResources().getDrawable(R.drawable.defaultcolor);
	        		dlayout = getResources().getDrawable(R.drawable.defaultcolor);
	        		d = getResources().getDrawable(R.drawable.header);
	        		color = Color.rgb(76, 93, 141);
	        	}
	        	else if( mColor  == 2 ) {
	        		dbtn = getResources().getDrawable(R.drawable.green);
	        		dbtnContacts = getResources().getDrawable(R.drawable.green);
	        		dlayout = getResources().getDrawable(R.drawable.green);
	        		d = getResources().getDrawable(R.drawable.header_green);
	        		color = Color.rgb(97, 145, 83);
	        	}
	        	else if( mColor  == 3 ) {
	        		dbtn = getResources().getDrawable(R.drawable.red);
	        		dbtnContacts = getResources().getDrawable(R.drawable.red);
	        		dlayout = getResources().getDrawable(R.drawable.red);
	        		d = getResources().getDrawable(R.drawable.header_red);
	        		color = Color.rgb(193, 71, 72);
	        	}
	        	else if( mColor  == 4 ) {
	        		dbtn = getResources().getDrawable(R.drawable.purple);
	        		dbtnContacts = getResources().getDrawable(R.drawable.purple);
	        		dlayout = getResources().getDrawable(R.drawable.purple);
	        		d = getResources().getDrawable(R.drawable.header_purple);
	        		color = Color.rgb(107, 76, 141);
	        	}
	        	else if( mColor  == 5 ) {
	        		dbtn = getResources().getDrawable(R.drawable.pink);
	        		dbtnContacts = getResources().getDrawable(R.drawable.pink);
	        		dlayout = getResources().getDrawable(R.drawable.pink);
	        		d = getResources().getDrawable(R.drawable.header_pink);
	        		color = Color.rgb(184, 61, 116);
	        	} 
	        
	        	// Null only when no theme matched, in which case the button backgrounds are left
	        	// as they are.
	        	if( dbtn != null )
	        	{
	        		btnFr.setBackgroundDrawable(dbtn);
	        		btnContacts.setBackgroundDrawable(dbtnContacts);
	        		btnPatients.setBackgroundDrawable(dlayout);
	        		btnParam.setBackgroundDrawable(dlayout);
	        	}
	        	
	        	if( dlayout != null ) {
	        		// The header drawable goes on the activity's bottombarlayout, which is found
	        		// in the whole activity rather than inside the included bar.
	        		llButton.setBackgroundDrawable(d);
	            }
	        	
	        	// ChangeColor skips ids the current layout lacks, so one list covers the headers
	        	// and labels of every screen.
	        	ChangeColor( R.id.headerNom , color);
	        	ChangeColor( R.id.HeaderContact , color);
	        	ChangeColor( R.id.HeaderCoordonnees, color);
	        	ChangeColor( R.id.HeaderDocuments , color);
	        	ChangeColor( R.id.HeaderFonction , color);
	        	ChangeColor( R.id.HeaderFonction , color);
	        	ChangeColor( R.id.HeaderOrdonnance , color);
	        	ChangeColor( R.id.HeaderRDV , color);
	        	ChangeColor( R.id.headerRemarques , color);
	        	ChangeColor( R.id.headerTraitements , color);
	        	ChangeColor( R.id.lblTel1 , color);
	        	ChangeColor( R.id.lblTel2 , color);
	        	ChangeColor( R.id.lblTel3 , color);
	        	ChangeColor( R.id.lblTel4 , color);
	        	ChangeColor( R.id.lbleMail , color);
	        	ChangeColor( R.id.txtlblAdr , color);
	        	ChangeColor( R.id.txtlblDom , color);
	        	ChangeColor( R.id.detailrdvtitre1 , color);
	        	ChangeColor( R.id.detailrdvtitre2 , color);
            }
        }
	    
	    private void ChangeColor( int id, int color )
	    {
	    	TextView tv = (TextView) findViewById(id);
        	if( tv != null )
        	{
        		tv.setTextColor(color);
        	}
	    }
	    
	/**
	 * Bottom-bar buttons follow the same routes as the menu items, so the same lastView checks
	 * apply.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.btnFR) {
			root = true;
			startFDR();
		}
		else if (v.getId() == R.id.btnContacts) {
			root = true;
			startContact();
		}
		else if (v.getId() == R.id.btnPatients) {
			root = true;
			startPatient();
		}
		else if (v.getId() == R.id.btnParam) {
			root = true;
			startParam();
		}
	}
}
