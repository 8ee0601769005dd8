/*
 * Shows the rendez-vous of one day for VegaDataContainer.praticien in a swipe list, and lets the
 * user change the day, open a rendez-vous and mark it done or cancelled. The shown day lives in
 * both calendar and VegaDataContainer.FDRCurrentDate. The date picker and the previous/next
 * buttons update both, then call setDate and reload. A left swipe toggles doneStatus and a right
 * swipe toggles cancellation through swipeRight, which records task changes. Both set bMustSave,
 * and onPause flushes it through SaveDataTask in the background. Tapping a row opens a detail
 * screen, and its result code decides whether to finish or save.
 */
package com.obnezo.vega;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obnezo.swipelistview.BaseSwipeListViewListener;
import com.obnezo.swipelistview.SwipeListView;
import com.obnezo.vega.classes.NVSRendezVous;
import com.obnezo.vega.classes.NVSSeances;
import com.obnezo.vega.classes.NVSTasks;
import com.tools.DateUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FDRListActivity extends VegaActivity {

	private LinearLayout layout;
	
	/**
	 * Rows bound to the adapter; reload replaces both this list and the adapter on every call.
	 */
	List<RDVRow> itemData;
	RDVAdapter adapter;
	ImageButton bt;
	TextView tv;
	ArrayList<HashMap<String, String>> listItem;
	private int requestCode;
	String currentRef, currentKind;
	SwipeListView swipelistview;
	/**
	 * Index of the first non-full-day rendez-vous that is in progress or still to come, or -1 if
	 * none; only reload sets it.
	 */
	int itemindex = -1;
	/**
	 * Set by any opened swipe; onPause consumes it so edits are saved once, when the screen loses
	 * focus.
	 */
	private boolean bMustSave;
	
    static final int DATE_DIALOG_ID = 0;
    /**
     * The displayed day; every path that changes it also writes VegaDataContainer.FDRCurrentDate
     * so the two stay equal.
     */
    GregorianCalendar calendar = new GregorianCalendar();
    /**
     * Static, so it outlives this activity instance: a tapped row's position is restored by reload
     * on return, while any date change resets it to -1.
     */
    private static int FLastPosition = -1;

    private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
                
            	// The deprecated Date constructor takes the year minus 1900 and a 0-based month,
            	// which is what DatePicker delivers, so year y becomes y - 1900 with no month
            	// shift.
            	Date d = new Date( year - 1900, monthOfYear, dayOfMonth);
            	calendar.setTime(d);
            	// A new date drops the remembered position, as with the day buttons
            	FDRListActivity.FLastPosition = -1;
            	VegaDataContainer.FDRCurrentDate = calendar.getTime();
            	setDate();
            	reload();
            }
        };

    /**
     * Writes the shown day in the locale's FULL style and makes the date row open the picker; the
     * text turns bold only when that day is today.
     */
    private void setDate() {
    	DateFormat df = DateFormat.getDateInstance( DateFormat.FULL, java.util.Locale.getDefault());
    	
    	TextView txtDateSlider = (TextView)findViewById(R.id.txtDateSlider);

    	((TableRow)findViewById(R.id.tableRowDateSlider)).setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View view) {
    			showDialog(DATE_DIALOG_ID);
    		}
    	});
    	txtDateSlider.setText(df.format(calendar.getTime()));
    	
    	// Comparing FULL-format strings compares day, month and year together, so the time of day
    	// in calendar does not matter.
    	if (df.format(calendar.getTime()).equalsIgnoreCase(df.format(new Date()))) {
    		txtDateSlider.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
    	}
    	else {
    		txtDateSlider.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
    	}
    }
    
    /**
     * Used through the deprecated showDialog mechanism; the picker starts on the day held in
     * calendar.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
            return new DatePickerDialog(this,
                        mDateSetListener,
                        calendar.get(Calendar.YEAR) , calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
        // Any other id gives no dialog.
        return null;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.rdvlist);
        noexit = false;
        
        layout = (LinearLayout)findViewById(R.id.included_topbar);
        // bt is reused: first for the left bar button, which opens synchronisation, then for the
        // right one, which is hidden.
        bt = (ImageButton)layout.findViewById(R.id.imgBarL);
		
        bt.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FDRListActivity.this, SynchroActivity.class);
				// The synchronisation screen's result comes back through onActivityResult, the
				// same as the detail screens.
				startActivityForResult(intent, requestCode);
			}
		});

        tv = (TextView)layout.findViewById(R.id.txtBarTitle);
        tv.setText("Feuille de route");

		bt = (ImageButton)layout.findViewById(R.id.imgBarR);
		bt.setVisibility(View.GONE);
		
		((Button)findViewById(R.id.imgDateAdd)).setOnClickListener(dateButtonListener);
		((Button)findViewById(R.id.imgDateDec)).setOnClickListener(dateButtonListener);

    	// no date chosen yet: demo date in demo mode, today otherwise
    	if (VegaDataContainer.FDRCurrentDate == null) {
        	if (VegaDataContainer.demo) {
        		VegaDataContainer.FDRCurrentDate = VegaDataContainer.rdvArray.dateFeuilleDeRouteInDemoMode(VegaDataContainer.praticien);
        		calendar.setTime(VegaDataContainer.FDRCurrentDate);
        	}
        	else {
    			VegaDataContainer.FDRCurrentDate = new Date();
    			calendar.setTime(VegaDataContainer.FDRCurrentDate);
        	}
    	}
    	else {
    		// An already chosen day is kept, so coming back to this screen shows the same day.
    		calendar.setTime(VegaDataContainer.FDRCurrentDate);
    	}
    	setDate();
        
		swipelistview = (SwipeListView) findViewById (R.id.swipe_lv_list);
		swipelistview.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int aPosition, boolean aToRight) {
            	// The opened row is closed again after 100 ms, then refreshed 60 ms later by
            	// MyUpdateTask, so a swipe acts as a toggle and the row does not stay open.
            	MyTimerTask myTask = new MyTimerTask();
            	myTask.aPosition = aPosition;
           		myTask.timer.schedule(myTask, 100);
            	
            	NVSRendezVous rdv = ((RDVRow)swipelistview.getItemAtPosition(aPosition)).getRdv();
            	// The change is applied to the instance rdvArray returns for the row's ref, not to
            	// the row's own object.
            	NVSRendezVous realRdv = VegaDataContainer.rdvArray.getRDV(rdv.ref);
            	
            	if (aToRight)
            		swipeRight(realRdv);
            	else {
            		// Left swipe: NONE becomes OK, and any other doneStatus becomes NONE.
            		if (realRdv.doneStatus == NVSRendezVous.RDV_DONE_NONE)
            			realRdv.doneStatus = NVSRendezVous.RDV_DONE_OK;
            		else
            			realRdv.doneStatus = NVSRendezVous.RDV_DONE_NONE;
            	}
            	
            	// Saving is deferred to onPause so several swipes lead to one save.
            	bMustSave = true;
            }

            @Override
            public void onClosed(int aPosition, boolean aFromRight) {
                adapter.notifyDataSetChanged();
            }

            // Decides whether a swipe may open. Left is refused for cancelled rendez-vous, and
            // right is refused for a rendez-vous that is active and already done. When allowed, it
            // shows the back view that matches the direction. It reads the row's own rdv, not the
            // rdvArray instance.
            @Override
            public boolean onCanOpen(int aPosition, boolean aToRight, View aV) {
            	// returns true if the animation can be done
            	
            	boolean canOpen = true;
            	
            	if (!aToRight) {
                	if (((RDVRow)swipelistview.getItemAtPosition(aPosition)).getRdv().status == NVSRendezVous.RDV_STATUT_ANNULE) {
                		canOpen = false;
                	}
                	if (canOpen && aV != null && aV.findViewById(R.id.leftSwipeView) != null) {
                		View rightSwipeView = aV.findViewById(R.id.rightSwipeRightSwipe);
                		View leftSwipeView = aV.findViewById(R.id.leftSwipeView);
                		
                		if (rightSwipeView == null || leftSwipeView == null)
                		{
                			// If either back view is absent, visibility is left untouched but the
                			// swipe is still allowed.
                			return canOpen;
                		}

            		    rightSwipeView.setVisibility(View.GONE);
            		    leftSwipeView.setVisibility(View.VISIBLE);
                	}
                	
                	return canOpen;
            	}
            	else {
                	NVSRendezVous rdv = ((RDVRow)swipelistview.getItemAtPosition(aPosition)).getRdv();
                	
                	if (rdv.status != NVSRendezVous.RDV_STATUT_ANNULE && rdv.doneStatus == NVSRendezVous.RDV_DONE_OK) {
                		canOpen = false;
                	}
                	if (canOpen && aV != null && aV.findViewById(R.id.leftSwipeView) != null) {
                		View rightSwipeView = aV.findViewById(R.id.rightSwipeRightSwipe);
                		View leftSwipeView = aV.findViewById(R.id.leftSwipeView);
                		
                		if (rightSwipeView == null || leftSwipeView == null)
                		{
                			return canOpen;
                		}

            		    rightSwipeView.setVisibility(View.VISIBLE);
            		    leftSwipeView.setVisibility(View.GONE);
                	}

            	}
                return canOpen;
            }
            
            @Override
            public void onClickFrontView(int position) {
				// Remembered so the list scrolls back here when this screen reloads on return.
				FLastPosition = position;

				NVSRendezVous rdv = ((RDVRow)swipelistview.getItemAtPosition(position)).getRdv();
				NVSRendezVous myRDV = VegaDataContainer.rdvArray.getRDV(rdv.ref);
				Intent intent;
				// Patient takes priority over contact. Only a rendez-vous with neither opens the
				// single rendez-vous screen, and only when checkFormalisme passes; otherwise the
				// formalism alert is shown.
				if (myRDV.isRDVForPatient()) {
					intent = new Intent(FDRListActivity.this, Affichage_DetailContactActivity.class);
					intent.putExtra("ref", myRDV.refPatient);
					intent.putExtra("kind", "P");
					intent.putExtra("addTitle", "");
					intent.putExtra("FDR", true);
					// The shown day is passed as a yyyyMMdd string, not as a Date.
					intent.putExtra("FDRDATE", DateUtils.dateToString(calendar.getTime(), "yyyyMMdd"));
					startActivityForResult(intent, requestCode);
				}
				else if (myRDV.isRDVForContact()) {
					intent = new Intent(FDRListActivity.this, Affichage_DetailContactActivity.class);
					intent.putExtra("ref", myRDV.refContact);
					intent.putExtra("kind", "C");
					intent.putExtra("addTitle", "");
					intent.putExtra("FDR", true);
					intent.putExtra("FDRDATE", DateUtils.dateToString(calendar.getTime(), "yyyyMMdd"));
					startActivityForResult(intent, requestCode);
				}
				else {
					if (VegaDataContainer.checkFormalisme()) {
						intent = new Intent(FDRListActivity.this, Affichage_SingleRDVActivity.class);
						intent.putExtra("ref", myRDV.ref);
						startActivityForResult(intent, requestCode);
					}
					else {
						DisplayAlertFormalisme();
					}
				}
            }

            @Override
            public void onClickBackView(int position) {
            	// Tapping the revealed back view just closes the row.
            	swipelistview.closeAnimate(position);
            }
			@Override
			public void onDismiss(int[] reverseSortedPositions) {
			}
			@Override
			public void onListChanged() {
			}
			@Override
			public void onMove(int position, float x) {
			}
			@Override
			public void onStartClose(int position, boolean right) {
			}
			@Override
			public void onStartOpen(int position, int action, boolean right) {
			}
        });
		
		// Both directions reveal a back view instead of dismissing the row; the 500 ms animation
		// is why the close timer waits only 100 ms after opening.
		swipelistview.setSwipeMode(SwipeListView.SWIPE_MODE_BOTH);
		swipelistview.setSwipeActionRight(SwipeListView.SWIPE_ACTION_REVEAL);
		swipelistview.setSwipeActionLeft(SwipeListView.SWIPE_ACTION_REVEAL);
		// 0 dp converts to 0 px on any density.
		swipelistview.setOffsetLeft(convertDpToPixel(0f));
		swipelistview.setOffsetRight(convertDpToPixel(0f));
		swipelistview.setAnimationTime(500);
		swipelistview.setSwipeOpenOnLongPress(false);
		
		// Shown once: how to mark a rendez-vous as done
		VegaDataContainer.sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The key defaults to true, so the notice appears on first run. It is set to false and
		// committed before the dialog is built, so it is not shown again even if the dialog is
		// never closed.
		if (VegaDataContainer.sp.getBoolean("news2.1", true)) {
			VegaDataContainer.sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = VegaDataContainer.sp.edit();
			edit.putBoolean("news2.1", false);
			edit.commit();
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			String s = "Il est désormais possible d'indiquer qu'un rendez-vous est effectué.\n\n" +
					"Pour l'indiquer il suffit de faire un glissé latéral de droite à gauche sur un rendez-vous dans votre feuille de route";
			dialogBuilder.setMessage(s).setTitle("Nouveauté")
				.setPositiveButton("Ok", 
  	    		new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
    		});
			AlertDialog alert = dialogBuilder.create();
			alert.show();
		}

	}
			
	    /**
	     * Compares the clicked view by identity with the two day buttons. Any other view leaves
	     * the date unchanged, but still resets the remembered position and reloads.
	     */
	    private View.OnClickListener dateButtonListener = new View.OnClickListener() {

	        public void onClick(View view)
	        {
	            Button b1 = (Button) findViewById(R.id.imgDateDec);
	            Button b2 = (Button) findViewById(R.id.imgDateAdd);
	            
	            if (view == b1) {
	            	calendar.add(Calendar.DATE, -1);
	            }
	            else if (view == b2) {
	            	calendar.add(Calendar.DATE, 1);
	            }
	            FDRListActivity.FLastPosition = -1;
				VegaDataContainer.FDRCurrentDate = calendar.getTime();
	        	setDate();
				reload();
				
	            }
	    };

	
   /**
    * Toggles a rendez-vous between cancelled and active, along with all its seances. It first
    * clears kTaskNatureRemoved tasks for each seance. Reactivation removes pending modified tasks
    * and sets each seance active with both cotation flags true; cancelling adds modified tasks
    * instead. modifyItem is called with the field name before each field is changed. The task file
    * is saved at the end.
    */
   private void swipeRight(NVSRendezVous item) {

   			ArrayList<NVSSeances> seances = VegaDataContainer.seancesRendezVousArray.getSeances(item.ref);

			for (int i = 0; i < seances.size(); ++i) {
				NVSSeances seance = seances.get(i);
				VegaDataContainer.taskArray.removeTasks(NVSTasks.kTaskNatureRemoved, seance);
			}
			
			// Called before status is overwritten in either branch.
			item.modifyItem("STATUTRDV");

			if (item.status == NVSRendezVous.RDV_STATUT_ANNULE) {
				item.status = NVSRendezVous.RDV_STATUT_ACTIVE;
				VegaDataContainer.taskArray.removeTasks(NVSTasks.kTaskNatureModified, item);
				// Called after the status change in both branches.
				VegaDataContainer.rdvArray.reloadIndiceRendezVous(item);
				
				for (int i = 0; i < seances.size(); ++i) {
					NVSSeances seance = seances.get(i);
					seance.modifyItem("ETAT");
					seance.etat = NVSSeances.SOINS_ETAT_ACTIVE;
					seance.etatCotation1 = true;
					seance.etatCotation2 = true;

					VegaDataContainer.taskArray.removeTasks(NVSTasks.kTaskNatureModified, seance);
				}
			}
			else {
				item.status = NVSRendezVous.RDV_STATUT_ANNULE;
				VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureModified, item);
				VegaDataContainer.rdvArray.reloadIndiceRendezVous(item);

				for (int i = 0; i < seances.size(); ++i) {
					NVSSeances seance = seances.get(i);
					seance.modifyItem("ETAT");
					seance.etat = NVSSeances.SOINS_ETAT_ANNULE;
					VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureModified, seance);
				}
			}
			
			// Runs after both branches. For a seance with cotation2 "0", flag 2 becomes false and
			// flag 1 follows cotation1. For example, cotation1 "0" gives false, and any other text
			// gives true, overriding the true set by reactivation.
			for (int i = 0; i < seances.size(); ++i) {
				NVSSeances seance = seances.get(i);
					
				if (seance.cotation2.equalsIgnoreCase("0")) {
					seance.modifyItem("ETAT_COTATION1");
					seance.etatCotation1 = seance.cotation1.equalsIgnoreCase("0") ? false : true;
					seance.modifyItem("ETAT_COTATION2");
					seance.etatCotation2 = false;
				}

			}

			// Only the task file is written here; the data file waits for SaveDataTask in onPause.
			VegaDataContainer.taskArray.saveTaskFile();

    }
   
	/**
	 * Scales by densityDpi / 160 and truncates; for example, 10 dp at 240 dpi gives 10 * 1.5 = 15
	 * px.
	 */
	public int convertDpToPixel(float dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // NEW_FILE ends this screen. VALIDATE and CLOSE start a save with the progress dialog,
        // since showDialog is true by default. Other codes do nothing.
        super.onActivityResult(requestCode, resultCode, data);
		        
		// Result 102 closes this screen too; results 3 and 10 save the data with a progress dialog.
		if (resultCode == VegaDataContainer.NEW_FILE)
		{
			finish();
		}
		else if (resultCode == VegaDataContainer.VALIDATE || resultCode == VegaDataContainer.CLOSE)
		{
			SaveDataTask save = new SaveDataTask();
			save.execute();
		}
	}

	
	/**
	 * Rebuilds the list from the rendez-vous of the shown day for VegaDataContainer.praticien.
	 * They are sorted by their natural ordering, then the list scrolls to either the remembered
	 * position or the current rendez-vous.
	 */
	public void reload() {
		swipelistview = (SwipeListView) findViewById (R.id.swipe_lv_list);
		
		itemData = new ArrayList<RDVRow>();
        adapter = new RDVAdapter(this, R.layout.rdvitem, itemData);
        
        if (listItem != null)
        	listItem.clear();
        listItem = new ArrayList<HashMap<String, String>>();		        
        swipelistview.setAdapter(adapter);

        ArrayList<NVSRendezVous> rdvs = VegaDataContainer.rdvArray.getRdvAtDateForPS(calendar.getTime(), VegaDataContainer.praticien);
        
        Collections.sort(rdvs);

        // Récupère la position du rendez-vous qui est en cours
        itemindex = -1;
        Date now = new Date();
        
        for (int j = 0; j < rdvs.size(); j++) {
        	NVSRendezVous item = rdvs.get(j);
        			
			itemData.add(new RDVRow(item));

			// itemindex is initialized to -1 before. If it found one, it does not change it after.
			// It will scroll to the position of the first item that was found
			// If none was found, the list is not scrolled
			if (item.journeeComplete != 1 && (itemindex == -1) ) {
				// debutHeure and finHeure are read as HHmm, for example "0930" gives 9:30. They
				// are placed on today's date, so only the time of day is compared with now.
				Date debut = new Date();
				debut.setHours(Integer.parseInt(item.debutHeure.substring(0, 2)));
				debut.setMinutes(Integer.parseInt(item.debutHeure.substring(2)));
				Date fin = new Date();
				fin.setHours(Integer.parseInt(item.finHeure.substring(0, 2)));
				fin.setMinutes(Integer.parseInt(item.finHeure.substring(2)));

				// For example, at 10:15 with slots 09:00-10:00 and 10:00-10:30, the first matches
				// neither test and the second is in progress, so itemindex is 1.
				if (now.after(debut) && now.before(fin)) 
					itemindex = j;		
				else if (debut.after(now)) 
					itemindex = j;		
			}
        }
        
        adapter.notifyDataSetChanged();
        
        // A remembered tap wins. Without one, the scroll to itemindex applies only when the shown
        // day is today, because the times were compared with the current clock.
        if (FLastPosition == -1) {
            if (itemindex != -1) {
            	GregorianCalendar now_cal = new GregorianCalendar();
            	GregorianCalendar current_cal = new GregorianCalendar();
            	current_cal.setTime(VegaDataContainer.FDRCurrentDate);

            	// The scroll to the current rendez-vous happens only when the displayed day is
            	// today.
            	if (current_cal.get(Calendar.YEAR) == now_cal.get(Calendar.YEAR) && current_cal.get(Calendar.DAY_OF_YEAR) == now_cal.get(Calendar.DAY_OF_YEAR))
            		swipelistview.setSelection(itemindex);
            }        	
        }
        else {
	        swipelistview.setSelection(FLastPosition);
        }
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

		// The save runs without a progress dialog. The flag is cleared right after the task is
		// started, not when the save finishes.
		if (bMustSave) {
			SaveDataTask save = new SaveDataTask();
			save.showDialog = false;
			save.execute();
			bMustSave = false;
		}
		// Paired with onResume, which sets lastView back to FDR.
		lastView = NONE;
	}
	
	/**
	 * Runs on its own Timer thread, so the row close has to be posted to the UI thread.
	 */
	class MyTimerTask extends TimerTask {
        public int aPosition;
        // Each task has its own timer, cancelled when the task runs, so its thread ends
        final Timer timer = new Timer();
		@Override
		public void run() {
			timer.cancel();
	            FDRListActivity.this.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	swipelistview.closeAnimate(aPosition);
	                	MyUpdateTask update = new MyUpdateTask();
	            		// Chains the refresh 60 ms after the close starts, so the row redraws with
	            		// its new status.
	            		update.timer.schedule(update, 60);
             	}
	            });
		}
	}

	/**
	 * Same pattern as MyTimerTask: the Timer thread posts the adapter refresh to the UI thread and
	 * cancels its own timer.
	 */
	class MyUpdateTask extends TimerTask {
		final Timer timer = new Timer();

		@Override
		public void run() {
			timer.cancel();
	            FDRListActivity.this.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	adapter.notifyDataSetChanged();
	                }
	            });
		}
	}
	
	/**
	 * Colours the top bar from the "colorList" preference, then reloads. Reloading here means
	 * changes made in detail screens show when the user returns.
	 */
	@Override
	public void onResume() {
		super.onResume();
		lastView = FDR;

		layout = (LinearLayout)findViewById(R.id.included_topbar);
		TableLayout tabLayout = (TableLayout)layout.findViewById(R.id.tableLayout1);
		ImageButton buttonL = (ImageButton)layout.findViewById(R.id.imgBarL);
		ImageButton buttonR = (ImageButton)layout.findViewById(R.id.imgBarR);

		Drawable buttonColor = null;
		Drawable layoutColor = null;
		Drawable rightColor = null;

		VegaDataContainer.sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Stored as a string that defaults to "1". Values 1 to 5 pick a theme; any other number
		// leaves the current backgrounds. Text that is not a number makes parseInt throw.
		int colorIndex = Integer.parseInt(VegaDataContainer.sp.getString("colorList", "1"));

		if (colorIndex == 1) {
			buttonColor = getResources().getDrawable(R.drawable.defaultcolor);
			layoutColor = getResources().getDrawable(R.drawable.header);
			rightColor = getResources().getDrawable(R.drawable.defaultcolor);
		} else if (colorIndex == 2) {
			buttonColor = getResources().getDrawable(R.drawable.green);
			layoutColor = getResources().getDrawable(R.drawable.header_green);
			rightColor = getResources().getDrawable(R.drawable.green);
		} else if (colorIndex == 3) {
			buttonColor = getResources().getDrawable(R.drawable.red);
			layoutColor = getResources().getDrawable(R.drawable.header_red);
			rightColor = getResources().getDrawable(R.drawable.red);
		} else if (colorIndex == 4) {
			buttonColor = getResources()
					.getDrawable(R.drawable.purple);
			layoutColor = getResources().getDrawable(R.drawable.header_purple);
			rightColor = getResources().getDrawable(R.drawable.purple);
		} else if (colorIndex == 5) {
			buttonColor = getResources().getDrawable(R.drawable.pink);
			layoutColor = getResources().getDrawable(R.drawable.header_pink);
			rightColor = getResources().getDrawable(R.drawable.pink);
		}
		if (buttonColor != null) {
			buttonL.setBackgroundDrawable(buttonColor);
		}
		if (layoutColor != null) {
			tabLayout.setBackgroundDrawable(layoutColor);
		}
		if (rightColor != null) {
			buttonR.setBackgroundDrawable(rightColor);
		}

		reload();
	}
		
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	  super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Returning false turns off the search key on this screen.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	/**
	 * Writes the data file through VegaDataIO off the UI thread. An IOException is printed and
	 * reported through warnSaveFailed instead of being rethrown.
	 */
	private class SaveDataTask extends AsyncTask<String, Void, Void> {
	private final ProgressDialog dialog = new ProgressDialog(FDRListActivity.this);
	public boolean showDialog = true;

	    @Override
	    protected void onPreExecute() {
	    	if (showDialog) {
		        this.dialog.setMessage("Enregistrement...");
		        this.dialog.show();
	    	}
	    }

	    @Override
	    protected Void doInBackground(final String... args) {
	    	try {
				VegaDataIO.saveDataFile(getApplicationContext());
			} catch (IOException e) {
				e.printStackTrace();
				VegaDataIO.warnSaveFailed(getApplicationContext());
			}
	        return null;
	    }

	    @Override
	    protected void onPostExecute(final Void unused) {
	        // The dialog is dismissed only when this task was the one that showed it.
	        if (this.dialog.isShowing() && showDialog) {
	            this.dialog.dismiss();
	        }
	    }
	}
}
