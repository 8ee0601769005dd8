/*
 * Shows the upcoming appointments of one patient or one contact, grouped under a header for each
 * day. onCreate reads the patient or contact reference and a yyyyMMdd date from the launching
 * intent and sets up the top bar. onResume applies the colour theme from preferences and then
 * calls reload, which rebuilds the whole list from the shared VegaDataContainer data each time the
 * screen comes back. reload queries the appointments for the day after the given date, sorts them,
 * and opens a new header and boxed group whenever the day changes; addRdv builds each clickable
 * row. Tapping a row opens the single-appointment screen, and onActivityResult passes a validate
 * result on to this screen's caller.
 */
package com.obnezo.vega;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.obnezo.vega.classes.NVSRendezVous;
import com.tools.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class Affichage_NextRDVActivity extends VegaActivity{
	
	private String refPatient = null;
	private String refContact = null;
	/**
	 * Raw yyyyMMdd text from the intent; reload parses it again on every call, so repeated resumes
	 * never push dCurrentDate forward more than one day.
	 */
	private String sDate = null;
	private Date dCurrentDate = new Date();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nextrdvlist);

        Bundle extras = getIntent().getExtras(); 
        
        refPatient = extras.getString("refPatient");
        refContact = extras.getString("refContact");
        sDate = extras.getString("date");
        // Parsed here but replaced in reload, which always parses sDate itself and ignores its own
        // argument.
        dCurrentDate = DateUtils.stringToDate(sDate, "yyyyMMdd");
     
       
       
       LinearLayout rl = (LinearLayout)findViewById(R.id.included_topbar);
       // Both top-bar buttons are hidden because this list offers no add or back action of its
       // own.
       ImageButton ib = (ImageButton)rl.findViewById(R.id.imgBarR);
       ib.setVisibility(View.INVISIBLE);
       ib = (ImageButton)rl.findViewById(R.id.imgBarL);
       ib.setVisibility(View.INVISIBLE);
       
       TextView tv = (TextView) findViewById(R.id.txtBarTitle);
       tv.setText("Prochains Rendez-vous");
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The appointment's changes (3) or its cancellation or re-activation (10) are handed on
        // as 3, for the detail screen to save the data file.
        if (resultCode == VegaDataContainer.VALIDATE || resultCode == VegaDataContainer.CLOSE)
            setResult(VegaDataContainer.VALIDATE);
    }

    private void reload(String date) {
		// Starting again from sDate before adding a day keeps the shift at exactly one day,
		// however many times onResume calls reload; Calendar carries month and year ends over.
		dCurrentDate = DateUtils.stringToDate(sDate, "yyyyMMdd");

    	Calendar cal = Calendar.getInstance();
        cal.setTime(dCurrentDate);
        cal.add(Calendar.DATE, 1);
        
        dCurrentDate = cal.getTime();
    	String msg = "";
        // The patient reference wins when both are set; with neither set the caption stays empty.
        if (refPatient != null)
        {
	        msg = "Pour le patient " + VegaDataContainer.patientArray.getPatient(refPatient).getNomPrenom();
        }
        else if (refContact != null)
        {
	        msg = "Pour le contact " + VegaDataContainer.contactArray.getContact(refContact).getNomPrenom();
        }
        
        ArrayList al;
        
        if (refPatient != null)
        	al = VegaDataContainer.rdvArray.getRdvAtDateForPatient(dCurrentDate, refPatient, true);
        else
        	al = VegaDataContainer.rdvArray.getRdvAtDateForContact(dCurrentDate, refContact, true);
        
        // Uses NVSRendezVous's natural ordering. A header is emitted whenever the day key changes,
        // so appointments of one day form a single group only if the sort places them next to each
        // other.
        Collections.sort(al);
        
        // Empty start value, so the first appointment always differs from it and opens the first
        // header; this also makes ll non-null before addRdv is first called.
        String dateSd = "";
        LinearLayout llMain = (LinearLayout)findViewById(R.id.mainRDVLayout);
        // Clearing first stops each resume from stacking a second copy of the list under the
        // first.
        llMain.removeAllViews();
        TextView tv = new TextView(getBaseContext());
        tv.setTextColor(Color.rgb(100, 100, 100));
        tv.setText(msg);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        llMain.addView(tv);
        
        LinearLayout ll = null;
        
        for (int i = 0; i < al.size(); i++)
        {
        	NVSRendezVous r = (NVSRendezVous)al.get(i);
        	if (DateUtils.dateToString(r.debutDate2, "yyyyMMdd").compareToIgnoreCase(dateSd) != 0)
        	{
        		tv = new TextView(getBaseContext());        	
        		tv.setText(DateUtils.getFullDateString(r.debutDate2));
        		tv.setGravity(Gravity.CENTER_HORIZONTAL);
        		tv.setTextColor(getThemeColor());
        		tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
        		llMain.addView(tv);
        		LinearLayout.LayoutParams params;
        		// Layout params exist only after addView, when LinearLayout creates them, so the
        		// margins are set after adding the header.
        		params = (LinearLayout.LayoutParams)tv.getLayoutParams();
        		params.setMargins(0, 5, 0, 2);
        		tv.setLayoutParams(params);
        		
        		dateSd = DateUtils.dateToString(r.debutDate2, "yyyyMMdd");
        		ll = new LinearLayout(getBaseContext());
            	ll.setOrientation(LinearLayout.VERTICAL);
            	llMain.addView(ll);
            	ll.setBackgroundResource(R.drawable.item_background);
        	}
    		
        	addRdv(r, ll);
        	// The thin grey rule follows every appointment except the last in the whole list, so
        	// it also trails the last row of a group when another day follows.
        	if (i != al.size() - 1)
    		{
            	addSpace(getBaseContext(), ll, 1, Color.rgb(200, 200, 200), new Rect(0, 3, 0, 0));
    		}
        }
	}
	private View addSpace(Context usedContext, LinearLayout parent, int height, int backgroundColor, Rect margins)
	{
		View view = new View(usedContext);
		// -1 means leave the background unset; opaque white is also -1 as an int, so it is treated
		// the same way.
		if (backgroundColor != -1)
			view.setBackgroundColor(backgroundColor);
			
    	parent.addView(view);
    	LinearLayout.LayoutParams params;
    	// Read after addView for the same reason as in reload; the height is changed on the
    	// parent-created params object in place.
    	params = (LinearLayout.LayoutParams)view.getLayoutParams();
    	params.height = height;
    	if (margins != null)
    	{
    		LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams)view.getLayoutParams();
        	mParams.setMargins(margins.left, margins.top, margins.right, margins.bottom);
        	view.setLayoutParams(mParams);
    	}
    	return view;
	}
	
	private void addRdv(final NVSRendezVous rdv, LinearLayout parent)
	{
		LinearLayout ll = new LinearLayout(getBaseContext());
		parent.addView(ll);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundResource(R.drawable.emptycell);
		
		LinearLayout llPatient = new LinearLayout(getBaseContext());
        llPatient.setOrientation(LinearLayout.VERTICAL);
        llPatient.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ll.addView(llPatient);
        // journeeComplete equal to 1 marks an all-day appointment: no start time is shown and the
        // subject is indented with spaces instead.
        if (rdv.journeeComplete != 1)
        	addTextToView(getBaseContext(), llPatient, DateUtils.formatStringTime(rdv.debutHeure) + " " + rdv.objet, Gravity.LEFT, Typeface.BOLD, 15, null, Color.BLACK, -1, true);
        else
        	addTextToView(getBaseContext(), llPatient, "     " + rdv.objet, Gravity.LEFT, Typeface.BOLD, 15, null, Color.BLACK, -1, true);
        
        ll.setOnClickListener(new View.OnClickListener() {
			// Never assigned, so every detail request goes out with code 0; onActivityResult looks
			// only at the result code.
			private int requestCode;
			@Override
			public void onClick(View v) {
				// The detail screen opens only when checkFormalisme passes; otherwise the
				// formalisme alert is shown and nothing is launched.
				if (VegaDataContainer.checkFormalisme())
				{
					Intent myIntent = new Intent(Affichage_NextRDVActivity.this, Affichage_SingleRDVActivity.class);
		    		myIntent.putExtra("ref", rdv.ref);
		    		startActivityForResult(myIntent,requestCode);
				}
				else
					DisplayAlertFormalisme();
			}
		});
        
        LinearLayout llInfoBar = new LinearLayout(getBaseContext());
    	llInfoBar.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    	ll.addView(llInfoBar);
    	LinearLayout.LayoutParams mParams2 = (LinearLayout.LayoutParams)llInfoBar.getLayoutParams();
    	// The negative top margin pulls the info bar up closer to the title line above it.
    	mParams2.setMargins(0, -5, 0, 0);
    	llInfoBar.setLayoutParams(mParams2);

		if (rdv.status.intValue() == 5)
    	{
    		ImageView iv = new ImageView(getBaseContext());
    		iv.setImageResource(R.drawable.delete);
    		llInfoBar.addView(iv);
    	}
		// The red "!" needs a non-zero count from seancesRendezVousArray for this appointment and
		// a status other than 5, so it never appears next to the delete icon.
		if (VegaDataContainer.seancesRendezVousArray.getSeancesCountWithState(rdv.ref, false, true) != 0)
		{
			if (rdv.status.intValue() != 5)
			{
				TextView tv = new TextView(getBaseContext());
				tv.setText("!");
				tv.setTextColor(Color.RED);
				tv.setTextSize(18);
				tv.setGravity(Gravity.LEFT);
				llInfoBar.addView(tv);
			}
		}
		
		// For all-day appointments an empty text is still added, so the bar keeps a weighted slot
		// where the end time would be.
		if (rdv.journeeComplete != 1)
        	addTextToView2(getBaseContext(), llInfoBar, DateUtils.formatStringTime(rdv.finHeure), Gravity.LEFT, -1, 12, new Rect(8, 0, 0, 0), Color.BLACK, 1);
        else
        	addTextToView2(getBaseContext(), llInfoBar, "", Gravity.LEFT, -1, 12, new Rect(8, 0, 0, 0), Color.BLACK, 1);
		    	
    	// The practitioner's name is added on the right only when the appointment belongs to
    	// someone other than the current practitioner, compared without case.
    	if (!rdv.refProfessionnelSante.equalsIgnoreCase(VegaDataContainer.praticien)) {
    		addTextToView2(getBaseContext(), llInfoBar, VegaDataContainer.psArray.getNomPrenom(rdv.refProfessionnelSante), Gravity.RIGHT, -1, 12, new Rect(0, 0, 30, 0), Color.BLACK, 1);
    	}
	}
	
	/**
	 * Plain text cell filling the bar's width by weight; -1 for style, size or colour leaves that
	 * attribute at its default, and sizes are in dip.
	 */
	private void addTextToView2(Context usedContext, LinearLayout vg, String text, int alignment, int textStyle, int textSize, Rect margins, int textColor, float weight)
	{	        
        TextView tv = new TextView(usedContext); 
        tv.setGravity(alignment);
        tv.setText(text);

        if (textStyle != -1)
        tv.setTypeface(Typeface.defaultFromStyle(textStyle), textStyle);
	        
        if (textSize != -1)
        	tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
	        
	    if (textColor != -1)
	        tv.setTextColor(textColor);
	        
	    tv.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, weight));
        vg.addView(tv);
        
        // Margins are applied after vg.addView because the params cast needs the object
        // LinearLayout created.
        if (margins != null)
        {
        	LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams)tv.getLayoutParams();
        	mParams.setMargins(margins.left, margins.top, margins.right, margins.bottom);
        	tv.setLayoutParams(mParams);
        }
	}
	/**
	 * Wraps the text in its own horizontal layout so an optional right arrow can follow it; base
	 * is a drawable resource id, or -1 for none. The wrapper is returned, though addRdv does not
	 * use it.
	 */
	private LinearLayout addTextToView(Context usedContext, LinearLayout vg, String text, int alignment, int textStyle, int textSize, Rect margins, int textColor, int base, Boolean arrow)
	{
		LinearLayout newLayout = new LinearLayout(usedContext);
        newLayout.setOrientation(LinearLayout.HORIZONTAL);
        newLayout.setGravity(alignment);
        if (base != -1)
        newLayout.setBackgroundResource(base);
        
        TextView tv = new TextView(usedContext); 
        tv.setGravity(alignment);
        tv.setText(text);

        if (textStyle != -1)
        tv.setTypeface(Typeface.defaultFromStyle(textStyle), textStyle);
	        
        if (textSize != -1)
        	tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
	        
	    if (textColor != -1)
	        tv.setTextColor(textColor);
	        
	    // Weight 1 lets the text take the free width, pushing the arrow to the right end.
	    tv.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        newLayout.addView(tv);
        
        if (margins != null)
        {
        	LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams)tv.getLayoutParams();
        	mParams.setMargins(margins.left, margins.top, margins.right, margins.bottom);
        	tv.setLayoutParams(mParams);
        }
        
        // arrow is a Boolean object, so it is unboxed here and must not be null.
        if (arrow)
        {
	        ImageView iv = new ImageView(usedContext);
	        iv.setBackgroundResource(R.drawable.right_arrow);
	        newLayout.addView(iv);
        }
	        
        vg.addView(newLayout);
        
        return newLayout;
	}
	
	private int getThemeColor()
	{
		// The "colorList" preference holds a number as text, defaulting to "1"; parseInt throws if
		// the stored text is not a number.
		int theme = Integer.parseInt(VegaDataContainer.sp.getString("colorList","1"));
		if (theme == 1)
			return Color.rgb(76, 93, 141);
		else if (theme == 2)
			return Color.rgb(97, 145, 83);
		else if (theme == 3)
			return Color.rgb(193, 71, 72);
		else if (theme == 4)
			return Color.rgb(107, 76, 141);
		else if (theme == 5)
			return Color.rgb(184, 61, 116);
		else
			return 0;
	}

	
	@Override
    public void onResume() {
        super.onResume();

        Drawable dLayout = null;
        Drawable dBack = null;
        TableLayout tl = (TableLayout)findViewById(R.id.tableLayout1);
        // The left button is hidden again here, while the right one only gets the theme background
        // below; it stays invisible from onCreate.
        ImageButton ib = (ImageButton)findViewById(R.id.imgBarL);
        ib.setVisibility(View.INVISIBLE);
        ib = (ImageButton)findViewById(R.id.imgBarR);
    	
    	// Same preference and numbering as getThemeColor, so header colours and day-title colours
    	// stay matched.
    	int theme = Integer.parseInt(VegaDataContainer.sp.getString("colorList","1"));
    	if (theme == 1)
    	{
		    dBack = getResources().getDrawable(R.drawable.defaultcolor);
		    dLayout = getResources().getDrawable(R.drawable.header);
    	}
    	else if (theme == 2)
    	{
		    dBack = getResources().getDrawable(R.drawable.green);
		    dLayout = getResources().getDrawable(R.drawable.header_green);
    	}
    	else if (theme == 3)
    	{
		    dBack = getResources().getDrawable(R.drawable.red);
		    dLayout = getResources().getDrawable(R.drawable.header_red);
    	}
    	else if (theme == 4)
    	{
		    dBack = getResources().getDrawable(R.drawable.purple);
		    dLayout = getResources().getDrawable(R.drawable.header_purple);
    	}
    	else if (theme == 5)
    	{
		    dBack = getResources().getDrawable(R.drawable.pink);
		    dLayout = getResources().getDrawable(R.drawable.header_pink);
    	}
    	// With an unknown theme both drawables stay null and the current backgrounds are kept.
    	if (dBack != null)
    		ib.setBackgroundDrawable(dBack);
    	if (dLayout != null)
    		tl.setBackgroundDrawable(dLayout);
    	
        // Rebuilding on each resume shows changes made in the detail screen as soon as it closes.
        reload(sDate);
    }
    
    @Override
    public boolean onSearchRequested() {
        // Returning false stops the search key from opening a search on this screen.
        return false; 
    } 
}
