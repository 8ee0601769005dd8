/*
 * Binds each RDVRow's appointment to a list row, filling in the times, the name, a detail line, a
 * status icon, a warning mark and the labels and pictures of the two swipe actions. getView
 * inflates layoutResID only when no recycled view is passed in, caches the child views in a
 * NewsHolder stored as the row's tag, and reuses that holder on later calls. The detail and
 * warning text read shared state from VegaDataContainer: the "frremarque" preference, the patient,
 * contact, prescription and session arrays. getRdv reads the same list, so a row position maps
 * straight to its appointment.
 */
package com.obnezo.vega;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnezo.vega.classes.NVSRendezVous;

import java.util.List;

public class RDVAdapter  extends ArrayAdapter<RDVRow> {  
	Context context;    
	int layoutResID;    
	List<RDVRow> data=null;  
	
	/**
	 * Looks up the appointment by position in the list given to the constructor, the same list
	 * getView draws from, so a clicked row's position can be used directly.
	 */
	public NVSRendezVous getRdv(int position){
		return data.get(position).rdv;
	}
	
	public RDVAdapter(Context context, int layoutResID, List<RDVRow> data) {        
		super(context, layoutResID, data);        
		this.data = data;        
		this.context = context;        
		this.layoutResID = layoutResID;    
	}  
	
	@Override    
	public View getView(int position, View convertView, ViewGroup parent) {        
		 
		View row = convertView;       
		NewsHolder holder = null;        
		if(row == null)        {           
			// The cast requires the adapter to be built with an Activity as its context; any other
			// Context fails here with a ClassCastException.
			Activity activity=((Activity)context);
			LayoutInflater inflater = activity.getLayoutInflater();            
			row = inflater.inflate(layoutResID, parent, false);            
			holder = new NewsHolder();            
			holder.startDate = (TextView)row.findViewById(R.id.txtDebRDV);
			holder.endDate = (TextView)row.findViewById(R.id.txtFinRDV);
			holder.deletedImage = (ImageView)row.findViewById(R.id.deleteImage);
			holder.careCanceled = (TextView)row.findViewById(R.id.cancelSoins);
			holder.name = (TextView)row.findViewById(R.id.txtNomRDV);
			holder.detail = (TextView)row.findViewById(R.id.txtDetailRDV);
			holder.actionTextLeftSwipe = (TextView)row.findViewById(R.id.actiontextLeftSwipe);
			holder.actionPictureLeftSwipe = (ImageView)row.findViewById(R.id.actionPictureLeftSwipe);
			holder.actionTextRightSwipe = (TextView)row.findViewById(R.id.actiontextRightSwipe);
			holder.actionPictureRightSwipe = (ImageView)row.findViewById(R.id.actionPictureRightSwipe);
			
			
			// Storing the holder as the tag lets a recycled row skip the findViewById lookups on
			// later calls.
			row.setTag(holder);        
		} else        {            
			holder = (NewsHolder)row.getTag();        
		}        
		
		RDVRow record = data.get(position);
		// Full-day appointments show no times; the setText calls also clear times left over from a
		// recycled row.
		if (record.rdv.journeeComplete == 1){
			holder.startDate.setText("");
			holder.endDate.setText("");
		}
		else{
			// The hour strings are expected as HHMM, at least two characters: "0930" becomes
			// "09:30"; a shorter string throws StringIndexOutOfBoundsException.
			String tmps = record.rdv.debutHeure.substring(0, 2) + ":" + record.rdv.debutHeure.substring(2);
			holder.startDate.setText(tmps);
			tmps = record.rdv.finHeure.substring(0, 2) + ":" + record.rdv.finHeure.substring(2);
			holder.endDate.setText(tmps);

		}
		
		holder.name.setText(record.rdv.getNomPrenom());
		
		
		String detail = "";
		
		// With "frremarque" off, the detail is the appointment object. With it on (the default, as
		// the settings screen shows it), the patient's or contact's remarks are used, falling back
		// to the object when they are empty.
		VegaDataContainer.sp=PreferenceManager.getDefaultSharedPreferences(getContext());
		if (VegaDataContainer.sp.getBoolean("frremarque", true)==false)
			detail = record.rdv.objet;
		else{
		  
            // When the appointment is for neither a patient nor a contact, detail stays empty and
            // the check below falls back to the object.
            if(record.rdv.isRDVForPatient() ) 
              detail = VegaDataContainer.patientArray.getPatient(record.rdv.refPatient).remarques;
            else if(record.rdv.isRDVForContact() ) 
              detail = VegaDataContainer.contactArray.getContact(record.rdv.refContact).remarques;
            if (detail.equalsIgnoreCase(""))
				detail = record.rdv.objet;
		}
		String indice = "";
		if (!record.rdv.refOrdonnance.equalsIgnoreCase("")){
			// A null totalRDV counts as 0. With indice 3 and totalRDV 10 the suffix is " (3/10)";
			// a total of 0 adds nothing, and a cancelled appointment gets no suffix either.
			String sTotal = String.valueOf((VegaDataContainer.ordoArray.getOrdonnance(record.rdv.refOrdonnance).totalRDV != null ? VegaDataContainer.ordoArray.getOrdonnance(record.rdv.refOrdonnance).totalRDV.intValue() : 0));
			String sIndice = String.valueOf((record.rdv.indice != null ? record.rdv.indice.intValue() : 0));
			if (!sTotal.equalsIgnoreCase("0"))
				indice = " (" + sIndice + "/" + sTotal +")";
			
			if (record.rdv.status==NVSRendezVous.RDV_STATUT_ANNULE)
				indice =  "";
		}
		
		detail += indice;
		holder.detail.setText(detail);
		
		// Appointments not yet done are drawn in black; any other done state greys out all four
		// texts.
		if(record.rdv.doneStatus == NVSRendezVous.RDV_DONE_NONE){
			holder.startDate.setTextColor(Color.BLACK);
			holder.endDate.setTextColor(Color.BLACK);
			holder.name.setTextColor(Color.BLACK);
			holder.detail.setTextColor(Color.BLACK);
		}else{
			holder.startDate.setTextColor(Color.GRAY);
			holder.endDate.setTextColor(Color.GRAY);
			holder.name.setTextColor(Color.GRAY);
			holder.detail.setTextColor(Color.GRAY);
			
		}
		// The icon follows a priority: cancelled, then done OK, then active and billed; otherwise
		// the image is cleared so a recycled row keeps no stale icon.
		if(record.rdv.status == NVSRendezVous.RDV_STATUT_ANNULE){
			holder.deletedImage.setImageResource(R.drawable.delete);
		}else{
			if(record.rdv.doneStatus == NVSRendezVous.RDV_DONE_OK){
				holder.deletedImage.setImageResource(R.drawable.pouce_mini);
			}else{
				if(record.rdv.status == NVSRendezVous.RDV_STATUT_ACTIVE_FACTURE){
					holder.deletedImage.setImageResource(R.drawable.coins);
				}else
			   holder.deletedImage.setImageBitmap(null);
			}
		}
		// The "!" shows only when the session count for this appointment is non-zero and the
		// appointment is not cancelled.
		if(VegaDataContainer.seancesRendezVousArray.getSeancesCountWithState(record.rdv.ref, false, true)!=0 && record.rdv.status != NVSRendezVous.RDV_STATUT_ANNULE){
			holder.careCanceled.setText("!");				
		}else{
			holder.careCanceled.setText("");
		}
		
		// The left swipe toggles the done state, so its label and thumb picture offer the opposite
		// of the current state.
		if(record.rdv.doneStatus == NVSRendezVous.RDV_DONE_NONE){
			 holder.actionTextLeftSwipe.setText("RDV effectu\u00e9");
			 holder.actionPictureLeftSwipe.setImageResource(R.drawable.pouce);
		 }else{
			 holder.actionTextLeftSwipe.setText("RDV non effectu\u00e9");
			 holder.actionPictureLeftSwipe.setImageResource(R.drawable.pouceko);
		 }
		
		// The right swipe likewise offers cancelling an active appointment or re-enabling a
		// cancelled one.
		if(record.rdv.status != NVSRendezVous.RDV_STATUT_ANNULE){
			 holder.actionTextRightSwipe.setText(R.string.cancel_RDV);
			 holder.actionPictureRightSwipe.setImageResource(R.drawable.delete);
		 }else{
			 holder.actionTextRightSwipe.setText(R.string.enable_RDV);
			 holder.actionPictureRightSwipe.setImageResource(R.drawable.delete_green);
		 }
		
		return row;    
	}    

	
	/**
	 * Holds one row's child views so they are looked up once per inflated row rather than on every
	 * getView.
	 */
	static class NewsHolder    
	{        
		TextView startDate;
		TextView endDate;
		ImageView deletedImage;
		TextView name;
		TextView detail;
		TextView careCanceled;
		TextView actionTextLeftSwipe;   
		ImageView actionPictureLeftSwipe;
		TextView actionTextRightSwipe;   
		ImageView actionPictureRightSwipe;
		
	}
	
	
	
	}
