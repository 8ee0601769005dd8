/*
 * Lets the user uncheck or recheck the séances of one rendezvous and turns the net changes into
 * pending tasks. onResume applies the theme colors and calls reload, which rebuilds one checkbox
 * per séance and empties the two change lists. Each checkbox listener records the user's toggles
 * in seanceSelected or seanceDeselected. On OK, getActifSeancesCount decides whether any counted
 * séance stays active. If one does, only the changed séances are updated and given tasks; if none
 * does, the whole rendezvous and all its séances are cancelled. Both paths save the task file, set
 * a result code and finish.
 */
package com.obnezo.vega;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.obnezo.vega.classes.NVSRendezVous;
import com.obnezo.vega.classes.NVSSeances;
import com.obnezo.vega.classes.NVSTasks;
import com.tools.DateUtils;

import java.util.ArrayList;

public class SoinsListActivity extends VegaActivity {

	/**
	 * Rendezvous reference read from the "ref" intent extra in onCreate and passed to reload on
	 * every onResume.
	 */
	private String ref;
	/**
	 * Text color for the title and the checkboxes. It stays BLACK until onResume maps a colorList
	 * value of 1 to 5 to a theme color, and any other value leaves it unchanged.
	 */
	private int nTxtColor = Color.BLACK;
	
	/**
	 * Set by reload from rdvArray; only the cancel-all branch of the OK handler changes its
	 * status.
	 */
	private NVSRendezVous currentRDV = null;
	/**
	 * Séances of currentRDV in checkbox order: checkbox id i refers to seances.get(i), so reload
	 * rebuilds this list and the views together.
	 */
	private ArrayList<NVSSeances> seances = null;

	/**
	 * Séances the user checked that were not unchecked earlier in this session. With
	 * seanceDeselected it holds only net changes, because toggling a séance back removes its entry
	 * instead of adding it to the other list. Each reload empties it.
	 */
	private ArrayList<NVSSeances> seanceSelected = new ArrayList<NVSSeances>() ;
	/**
	 * Counterpart of seanceSelected for séances the user unchecked.
	 */
	private ArrayList<NVSSeances> seanceDeselected = new ArrayList<NVSSeances>() ;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detailsoins);
		
		Bundle extras = getIntent().getExtras();
        ref = extras.getString("ref");

        LinearLayout actionbar =(LinearLayout) findViewById(R.id.topbar_edit);
    	// Cancel closes the screen without setting a result and without touching any séance or
    	// task.
    	Button btnCancel = (Button) actionbar.findViewById(R.id.btnCancel);  
    	btnCancel.setOnClickListener(new View.OnClickListener() { 
    		public void onClick(View v) {
    			finish();
    		}
    	}
    	);

    	Button btnOk = (Button) actionbar.findViewById(R.id.btnOk);  
    	btnOk.setOnClickListener(new View.OnClickListener() { 
    		public void onClick(View v) {
    			
    			// If at least one counted séance stays active, only the changed séances get tasks
    			// and the result is VALIDATE. Otherwise the whole rendezvous is cancelled and the
    			// result is CLOSE.
    			if ( getActifSeancesCount() == true )
    			{
    				//mettre à jour la liste des tâches
        			ArrayList<NVSSeances> listMisa = new  ArrayList<NVSSeances>(); 
        			//les séances qui ont été décochées
        			for( int i=0 ; i < seanceDeselected.size() ; i++ )
        			{
            			// An unchecked type-one séance clears its own etatCotation1. An unchecked
            			// type-two séance clears etatCotation2 on the type-one séance that shares
            			// its ref. Both cotation states therefore end up on the type-one object,
            			// and that object is what listMisa collects.
            			NVSSeances nvsSeance = seanceDeselected.get(i);
            			NVSSeances misa     = null;
            			
            			if (nvsSeance.seanceCotationType == NVSSeances.SeanceCotationTypeOne)
            			{
                			
                			nvsSeance.modifyItem("COTATION1");
                			nvsSeance.etatCotation1   = false;
                			
                			misa =  nvsSeance; 
            			}
            			
            			if ( nvsSeance.seanceCotationType == NVSSeances.SeanceCotationTypeTwo )
            			{
                			misa    =  getSeanceOneWithSeanceTwo(nvsSeance); //toujours rattacher cotation2 à cotation1 !
                			
                			misa.modifyItem("COTATION2");
                			misa.etatCotation2 = false;
                			
            			}
            			
            			// The contains check keeps a single entry per type-one séance even when
            			// both of its cotations were toggled; unchecking both cotations of one
            			// séance yields one entry.
            			if (!listMisa.contains(misa))
            				listMisa.add(misa);
            		}
        			//les séances qui ont été cochées
        			for( int i=0 ; i < seanceSelected.size() ; i++ )
        			{
            			// Same as the loop above, but the flags are set to true for checked
            			// séances. A séance already collected by the first loop is not added
            			// twice.
            			NVSSeances nvsSeanceSelect = seanceSelected.get(i);
            			NVSSeances misa2     = null;
            			
            			if (nvsSeanceSelect.seanceCotationType == NVSSeances.SeanceCotationTypeOne)
            			{
            				nvsSeanceSelect.modifyItem("COTATION1");
                			nvsSeanceSelect.etatCotation1  = true;
                			
                			misa2 = nvsSeanceSelect; 
                			
            			}
            			if ( nvsSeanceSelect.seanceCotationType == NVSSeances.SeanceCotationTypeTwo )
            			{
                			misa2 = getSeanceOneWithSeanceTwo(nvsSeanceSelect); //toujours rattacher cotation2 à cotation1 !
                			
                			misa2.modifyItem("COTATION2");
                			misa2.etatCotation2  = true;
                			
            			}
            			if (!listMisa.contains(misa2))
            				listMisa.add(misa2);
            		}
        			
        			
        			//insertion dans la liste des tâches
        			for( int i=0 ; i < listMisa.size() ; i++ )
        			{
            			NVSSeances nvsSeance = listMisa.get(i);
            			
            			// Earlier Modified and Removed tasks for the séance are dropped first, so
            			// the task added below replaces any earlier one of these kinds instead of
            			// piling up.
            			VegaDataContainer.taskArray.removeTasks(NVSTasks.kTaskNatureModified, nvsSeance);
            			VegaDataContainer.taskArray.removeTasks(NVSTasks.kTaskNatureRemoved, nvsSeance);
            			
            			if (nvsSeance.seanceCotationType == NVSSeances.SeanceCotationTypeOne)
            			{
                			nvsSeance.modifyItem("ETAT");

                			// The etat follows the two flags and is annulled only when both
                			// cotations are off; flags false and true still give ACTIVE.
                			if(!nvsSeance.etatCotation1 && !nvsSeance.etatCotation2)
                				nvsSeance.etat = NVSSeances.SOINS_ETAT_ANNULE;
                			else
                				nvsSeance.etat = NVSSeances.SOINS_ETAT_ACTIVE;
                			
                			// With a second cotation: both off adds a Removed task. Exactly one on
                			// (true/false or false/true) marks both cotation fields modified and
                			// adds a Modified task. Both on adds neither, so after the removals
                			// above the séance keeps no Modified or Removed task.
                			if(!nvsSeance.cotation2.equalsIgnoreCase("0"))//il y a une cotation2
                    		{
                				if(!nvsSeance.etatCotation1 && !nvsSeance.etatCotation2)
                				{
                					VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureRemoved, nvsSeance);
                				}
                				else
                				{
                					if ( (nvsSeance.etatCotation1 && !nvsSeance.etatCotation2) || (!nvsSeance.etatCotation1 && nvsSeance.etatCotation2) ) //un boulean est égal à true et l'autre à false (on ne veut que le != )
                					{
                						nvsSeance.modifyItem("COTATION1");
                						nvsSeance.modifyItem("COTATION2");
                						
                						VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureModified, nvsSeance);
                						
                					}
                				}
                				
                    		}//cotation2
                			else
                			{
                				// Without a second cotation, both flags off gives a Removed task;
                				// any other combination leaves no Removed task for the séance.
                				if(!nvsSeance.etatCotation1 && !nvsSeance.etatCotation2)
                				{
                					VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureRemoved, nvsSeance);
                				}
                				else
                				{
                					VegaDataContainer.taskArray.removeTasks(NVSTasks.kTaskNatureRemoved, nvsSeance);
                				}
                				
                			}//pas de cotation2
            			}//seance_cotation type 0
            		}
        			
        			
        			// The task file is written once, after every collected séance has been
        			// processed.
        			VegaDataContainer.taskArray.saveTaskFile();
        			// VALIDATE, unlike CLOSE in the other branch, reports that the rendezvous
        			// itself was not cancelled.
        			setResult(VegaDataContainer.VALIDATE);
    				
     
    			}
    			else
    			{
    				// Removed tasks are dropped here, and further down every séance gets a
    				// Modified task with etat ANNULE, so the cancellation is recorded as
    				// modifications rather than removals.
    				for( int i=0 ; i < seances.size() ; i++ )
        			{

        				NVSSeances nvsSeances = seances.get(i);
        				VegaDataContainer.taskArray.removeTasks(NVSTasks.kTaskNatureRemoved, nvsSeances);
    	            			
        			}
    				//le champ STATUTRDV passe à 5, et une tâche "2" est ajoutée pour le rendez-vous
            		currentRDV.modifyItem("STATUTRDV");
					currentRDV.status = NVSRendezVous.RDV_STATUT_ANNULE;
        			VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureModified, currentRDV);
        			
        			VegaDataContainer.rdvArray.reloadIndiceRendezVous(currentRDV);
    				
            		for( int i=0 ; i < seances.size() ; i++ )
        			{

        				NVSSeances nvsSeances = seances.get(i);
    	            			
	            		// Every séance is cancelled here, including those the change lists never
	            		// touched and those that getActifSeancesCount skips by code.
	            		nvsSeances.modifyItem("ETAT");
	            		nvsSeances.etat = NVSSeances.SOINS_ETAT_ANNULE;
	            		
	        			VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureModified, nvsSeances);
        			}
            		
            		
    				VegaDataContainer.taskArray.saveTaskFile();
    				
        			// CLOSE reports to the calling screen that the whole rendezvous was cancelled.
        			setResult(VegaDataContainer.CLOSE);
        			
    			}
    			
    			finish();
    			
    		}
    	});       
    	
    	TextView barTitle = (TextView) findViewById(R.id.txtBarTitle);	
        barTitle.setText("Annuler soins");
        
	}
	
	 /**
	  * Returns true as soon as one counted séance will be active after the pending changes. A
	  * séance's future state is its stored flag corrected by the change lists, and séances whose
	  * codeprest starts with "MCI", "MM" or "MAU" never count. Type-one séances use etatCotation1
	  * and every other type uses etatCotation2. A stored-on séance that is in seanceDeselected
	  * gives false; a stored-off séance in seanceSelected gives true. If only an "MM..." séance
	  * stays on, the result is false and OK cancels the whole rendezvous.
	  */
	 private Boolean getActifSeancesCount( )
     {
 	    Boolean bAllSeanceFree = false; 
 	    
         for( int i=0 ; i < seances.size() ; i++ )
         {

	    			NVSSeances nvsSeances = seances.get(i);
	    			
	    			if ( nvsSeances.codeprest.startsWith("MCI") || nvsSeances.codeprest.startsWith("MM") || nvsSeances.codeprest.startsWith("MAU") )
	    			{
		    		    continue;
	    			}
	    			
	    			if (nvsSeances.seanceCotationType == NVSSeances.SeanceCotationTypeOne)
	    			{
	    				if (nvsSeances.etatCotation1 == true)
	    				{
	    					if (bAllSeanceFree == false) // tant qu'aucune prestation n'a donné true
	    						bAllSeanceFree = !seanceDeselected.contains(nvsSeances) ;//si la seanceDeselect ne contient pas cette prestation donc TRUE
	    				}
	    				else
	    				{
	    					if (bAllSeanceFree == false) // tant qu'aucune prestation n'a donné true
	    						bAllSeanceFree = seanceSelected.contains(nvsSeances) ;//si la seanceSelected contient cette prestation donc TRUE
	    				}
	    				
	    			
	    			}
	    			else
	    			{
	    				if (nvsSeances.etatCotation2 == true)
	    				{
	    					if (bAllSeanceFree == false) // tant qu'aucune prestation n'a donné true
	    						bAllSeanceFree = !seanceDeselected.contains(nvsSeances) ;//si la seanceDeselect ne contient pas cette prestation donc TRUE
	    				}
	    				else
	    				{
	    					if (bAllSeanceFree == false) // tant qu'aucune prestation n'a donné true
	    						bAllSeanceFree = seanceSelected.contains(nvsSeances) ;//si la seanceSelected contient cette prestation donc TRUE
	    				}
	    			}
         	}
    		return bAllSeanceFree;
 	    
        
     }
	 
	/**
	 * Scans seances for the type-one séance with the same ref, compared ignoring case, and returns
	 * the first match or null if there is none. The OK handler uses it so that a type-two checkbox
	 * changes cotation2 on its type-one partner.
	 */
	private NVSSeances getSeanceOneWithSeanceTwo( NVSSeances nvsSeance	) 
	{
		for( int i=0 ; i < seances.size() ; i++ )
		{
			NVSSeances seance = seances.get(i);
			if (nvsSeance.ref.equalsIgnoreCase(seance.ref))
			{
				if (seance.seanceCotationType == NVSSeances.SeanceCotationTypeOne)
					return seance;
			}
		}

		return null;

	}
	    
    /**
     * Only forwards to the superclass; no result from another screen is handled.
     */
    protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    
    
    
    
    /**
     * Rebuilds the screen for one rendezvous and empties the change lists, so any toggles made
     * before the activity paused are dropped on each onResume. onResume calls it after setting
     * nTxtColor, so the new checkboxes take the current theme color.
     */
    private void reload(String rdv_ref)
    {
    	currentRDV = VegaDataContainer.rdvArray.getRDV(rdv_ref);
    	
    	// The rendezvous's modified-field tracking is cleared before this screen can call
    	// modifyItem("STATUTRDV") on it.
    	currentRDV.clearModifyField();

 		String sTitre = "";
 		sTitre += "Rendez-vous du\n" + DateUtils.getFullDateString(currentRDV.debutDate2) + "\n";
		
		// A full-day rendezvous (journeeComplete 1) gets an empty line in place of the "start-end"
		// time range.
		if ( currentRDV.journeeComplete == 1 )
		{
			sTitre += "\n";
		}
		else
		{
    		sTitre += DateUtils.formatStringTime(currentRDV.debutHeure) + "-" + DateUtils.formatStringTime(currentRDV.finHeure) + "\n";

		}
				
 		sTitre += "Avec " + currentRDV.getNomPrenom() + "\n";
    	sTitre += "Ordonnance du " + DateUtils.formatStringDate(VegaDataContainer.ordoArray.getDateOrdonnance(currentRDV.refOrdonnance));
 		
        final TextView rdvTitre1 = (TextView) findViewById(R.id.detailrdvtitre1);	
        rdvTitre1.setText(sTitre);
        
        LinearLayout includedLayout =(LinearLayout) findViewById(R.id.linearLayout3);
        // The old checkboxes and toggles are removed before seances is replaced, because checkbox
        // ids index into the new list.
        includedLayout.removeAllViews();
        seanceSelected.clear();
        seanceDeselected.clear();
        
        seances = VegaDataContainer.seancesRendezVousArray.getSeancesAndCotationsGestion(currentRDV.ref);
        
		for( int i=0 ; i < seances.size() ; i++ )
		{
			final NVSSeances nvsSeances = seances.get(i);
			String sCotationOrTwo="";
			
			// The "/2" suffix is added only for a half cotation shown on a type-two séance; every
			// other case gets no suffix.
			if (nvsSeances.demiCotation == NVSSeances.SeanceDemiCotationTypeYes)
			{
				if (nvsSeances.seanceCotationType == NVSSeances.SeanceCotationTypeTwo ) {
					sCotationOrTwo= "/2";
				}
				else
					sCotationOrTwo="";
			}
				
			
			CheckBox newCheck = new CheckBox(this);
			
			// The label is codeprest, then cotation2 for type-two séances or cotation1 otherwise,
			// then the suffix; codeprest P with cotation2 C on a half cotation gives "PC/2".
			String texte = nvsSeances.codeprest;
			
			if (nvsSeances.seanceCotationType == NVSSeances.SeanceCotationTypeTwo)
				texte += nvsSeances.cotation2;
			else
				texte += nvsSeances.cotation1;
			texte+=sCotationOrTwo;
            newCheck.setText(texte);
            newCheck.setTextColor(nTxtColor);
            // The id is the index into seances that the listener reads back.
            newCheck.setId(i);
            
            // The box is unchecked when the séance is annulled or the flag for its own type is
            // false, and checked when that flag is true. A séance of neither type that is not
            // annulled keeps the CheckBox default, unchecked.
            if (nvsSeances.etat == NVSSeances.SOINS_ETAT_ANNULE || (nvsSeances.seanceCotationType == NVSSeances.SeanceCotationTypeTwo && nvsSeances.etatCotation2 == false) || (nvsSeances.seanceCotationType == NVSSeances.SeanceCotationTypeOne && nvsSeances.etatCotation1 == false) )
    			newCheck.setChecked(false);
            else
            {
            	if (nvsSeances.seanceCotationType == NVSSeances.SeanceCotationTypeOne && nvsSeances.etatCotation1 == true)
            		newCheck.setChecked(true);
            	else
            	{
            		if (nvsSeances.seanceCotationType == NVSSeances.SeanceCotationTypeTwo && nvsSeances.etatCotation2 == true)
            			newCheck.setChecked(true);
            	}
            	
            }
            
            // The listener is attached after setChecked, so setting the initial state does not
            // reach the change lists; only user toggles do.
            newCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
             {
					
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						
						int position = 0;
						
						// Turns the view id back into the index given by setId.
						position = Integer.parseInt(buttonView.getId()+"");
						
						NVSSeances select = seances.get(position);
						
						if (isChecked)//tester si c'est coché
						{
							// A séance that starts checked and is unchecked goes into
							// seanceDeselected. Checked again, it is removed from there and not
							// added to seanceSelected, which leaves no net change.
							if (seanceDeselected.contains(select))
							{
								//Ceci est juste dans le cas ou j'ai décoché une sce, et je la recoche 
								//donc je l'efface de seanceDeselected et je ne l'ajoute pas à ma seanceSelected
								seanceDeselected.remove(select);
							}
							else
							{
								seanceSelected.add(select);
							}
						}
						else
						{
							if (seanceSelected.contains(select))
							{
								//Ceci est juste dans le cas ou j'ai coché une sce, et je la décoche 
								//donc je l'efface de seanceSelected et je ne l'ajoute pas à ma seanceDeselected
								seanceSelected.remove(select);
							}
							else
							{
								seanceDeselected.add(select);
							}

						}

						Log.e("","seanceSelected: " + seanceSelected.size() + "  =>  seanceDeselected: "+ seanceDeselected.size());

					}
		      }
		            
		     );
            
            includedLayout.addView(newCheck);
		}
				
    }
	
	/**
	 * Reads colorList from VegaDataContainer.sp, defaulting to "1", and applies the matching
	 * drawables to both buttons and the header, plus a text color; an unmatched value leaves the
	 * backgrounds as they are. reload runs last so the checkboxes pick up nTxtColor.
	 */
	public void onResume() {
		super.onResume();

		
		TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout1);
		
		Drawable dw_btnOk = null;		Drawable BgDrawable = null;    Drawable dw_btnCancel = null;
		
		int color = Integer.parseInt(VegaDataContainer.sp.getString("colorList", "1"));
		
		if ( color == 1 )
	    {
			dw_btnCancel = getResources().getDrawable( R.drawable.defaultcolor);
			dw_btnOk = getResources().getDrawable( R.drawable.defaultcolor);
	        BgDrawable = getResources().getDrawable( R.drawable.header);    
	        
	        nTxtColor = Color.rgb(76,93,141);
	    }
    	else if ( color == 2 )
	    {
    		 dw_btnCancel = getResources().getDrawable( R.drawable.green);
     		 dw_btnOk = getResources().getDrawable( R.drawable.green);
	         BgDrawable = getResources().getDrawable( R.drawable.header_green);    
	         
	         nTxtColor = Color.rgb(97,145,83);
	    }
	    else if ( color == 3 )
	    {
	    	 dw_btnCancel = getResources().getDrawable( R.drawable.red);
     		 dw_btnOk = getResources().getDrawable( R.drawable.red);
	         BgDrawable = getResources().getDrawable( R.drawable.header_red);    
	         
	         nTxtColor = Color.rgb(193,71,72);
	    }
    	else if ( color == 4 )
	    {
    		 dw_btnCancel = getResources().getDrawable( R.drawable.purple);
     		 dw_btnOk = getResources().getDrawable( R.drawable.purple);
	         BgDrawable = getResources().getDrawable( R.drawable.header_purple);    
	         
	         nTxtColor = Color.rgb(107,76,141);
	     }
	     else if ( color == 5 )
	     {
	    	 dw_btnCancel = getResources().getDrawable( R.drawable.pink);
     		 dw_btnOk = getResources().getDrawable( R.drawable.pink);
	         BgDrawable = getResources().getDrawable( R.drawable.header_pink);    
	         
	         nTxtColor = Color.rgb(184,61,116);
         }
		
		// All five branches set the three drawables together, so testing BgDrawable also covers
		// the button drawables.
		if (BgDrawable != null )
		{
			Button btnCancel = (Button)findViewById(R.id.btnCancel);
			btnCancel.setBackgroundDrawable(dw_btnCancel);
			Button btnOk = (Button)findViewById(R.id.btnOk);
			btnOk.setBackgroundDrawable(dw_btnOk);
		}
		
		if (BgDrawable != null)	tableLayout.setBackgroundDrawable(BgDrawable);

		TextView rdvTitre1 = (TextView) findViewById(R.id.detailrdvtitre1);	
		rdvTitre1.setTextColor(nTxtColor);
        
        reload(ref);	
	}
	
	/**
	 * Returning false keeps the search key from starting a search on this screen.
	 */
	public boolean onSearchRequested() {
	    return false;
	}
}
