/*
 * A settings screen that stores the list color and two on/off options in the default
 * SharedPreferences. The list activities in this package read the color back in their onResume.
 * onCreate checks the controls that match the stored values. Each click commits one value and
 * recolors the top bar at once. onResume shows the app version, the Android release and
 * VegaDataContainer.formalisme.
 */
package com.obnezo.vega;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;

public class PreferencesActivity extends VegaActivity {
	LinearLayout layout;
	TextView tv;
	ImageButton bt;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.preference);

		layout = (LinearLayout)findViewById(R.id.included_topbarnotes);
		tv = (TextView)layout.findViewById(R.id.txtBarTitle);
		tv.setText("Paramètres");
		bt = (ImageButton)layout.findViewById(R.id.imgBarL);
		bt.setVisibility(View.INVISIBLE);
		bt = (ImageButton)layout.findViewById(R.id.imgBarR);
		bt.setVisibility(View.INVISIBLE);

		updateFromPreferences();
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

	}
	
	/**
	 * Commits one value per click: the five color radio buttons write "1" to "5" under colorList,
	 * and the two checkboxes store their checked state under entete and frremarque. Any other view
	 * writes nothing but still triggers a recolor.
	 */
	public void onClick(View view) {
		// Enregistrer à chaque clic
		VegaDataContainer.sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = VegaDataContainer.sp.edit();
		if (view.getId() == R.id.rbBleu)
			editor.putString("colorList", "1");
		else if (view.getId() == R.id.rbVert)
			editor.putString("colorList", "2");
		else if (view.getId() == R.id.rbRouge)
			editor.putString("colorList", "3");
		else if (view.getId() == R.id.rbViolet)
			editor.putString("colorList", "4");
		else if (view.getId() == R.id.rbRose)
			editor.putString("colorList", "5");
		else  if (view.getId() == R.id.rbEntete) {
			editor.putBoolean("entete", ((CheckBox)view).isChecked());
		}
		else  if (view.getId() == R.id.cbCotation) {
			editor.putBoolean("frremarque", ((CheckBox)view).isChecked());
		}
		// commit updates the preferences before updateColor reads colorList back, so the bar
		// changes on the same click.
		editor.commit();
		
		updateColor();
	}
	
	/**
	 * Recolors the top bar from colorList: 1 to 5 each pick the right-button and header drawables,
	 * and other values keep the current ones.
	 */
	private void updateColor() {
		layout = (LinearLayout)this.findViewById(R.id.included_topbarnotes);
		TableLayout t = (TableLayout) layout.findViewById(R.id.tableLayout1);
		ImageButton b = (ImageButton) layout.findViewById(R.id.imgBarR);
		VegaDataContainer.sp = PreferenceManager.getDefaultSharedPreferences(this);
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
		if (d != null)
			b.setBackgroundDrawable(d);
		if (d2 != null) 
			t.setBackgroundDrawable(d2);
	}
	
	/**
	 * Checks the radio button that matches colorList, which defaults to 1 when unset; an unknown
	 * value leaves every button unchecked.
	 */
	private void updateFromPreferences() {
		RadioButton rb = null;
		VegaDataContainer.sp = PreferenceManager.getDefaultSharedPreferences(this);
    	int coulList = Integer.parseInt(VegaDataContainer.sp.getString("colorList", "1"));
		if (coulList == 1)  
			rb = (RadioButton) findViewById(R.id.rbBleu);
		else if (coulList == 2) 
			rb = (RadioButton) findViewById(R.id.rbVert);
		else if (coulList == 3) 
			rb = (RadioButton) findViewById(R.id.rbRouge);
		else if (coulList == 4) 
			rb = (RadioButton) findViewById(R.id.rbViolet);
		else if (coulList == 5) 
			rb = (RadioButton) findViewById(R.id.rbRose);
		if (rb != null)
			rb.setChecked(true);
		// Both options default to true, so when neither has been saved yet, both checkboxes appear
		// checked.
		boolean entete = VegaDataContainer.sp.getBoolean("entete", true);
		((CheckBox) findViewById(R.id.rbEntete)).setChecked(entete);
		entete = VegaDataContainer.sp.getBoolean("frremarque", true);
		((CheckBox) findViewById(R.id.cbCotation)).setChecked(entete);
	}
	
	@Override
	public void onResume() {
    	// updateColor runs on every resume, while the radio and checkbox states are set only once,
    	// in onCreate.
    	super.onResume();	
		// Preference
		updateColor();

		// Numéro de version
		String version = "";
		try {
			// If the package lookup fails, the version field shows an empty string.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView)findViewById(R.id.tvVegaMVersion)).setText(version);
		((TextView)findViewById(R.id.tvAndroidVersion)).setText(Build.VERSION.RELEASE);
		((TextView)findViewById(R.id.tvFormalisme)).setText(VegaDataContainer.formalisme);
		return;
    }
}
