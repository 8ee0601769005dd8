/*
 * Edits one biological report held in the shared VegaDataContainer.rapportArray, found by the
 * "ref" extra. onResume applies the colour theme from preferences and then copies the report into
 * the form. onPause, and the Ok handler again, copy the form back and call modifyItem with a key
 * for each changed field. Ok starts SaveDataTask only when modifiedStatut is set, and the delete
 * dialog always starts it. The task queues a task in taskArray unless the report was deleted,
 * writes both files, and closes the screen. Cancel and the hardware Back key remove a new report
 * from the shared array.
 */
package com.obnezo.vega;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.obnezo.vega.classes.NVSRapport;
import com.obnezo.vega.classes.NVSTasks;
import com.makeramen.segmented.SegmentedRadioGroup;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Edition_RapportActivity extends Activity implements RadioGroup.OnCheckedChangeListener {

	private static final String LOG_TAG = "Edition_RapportActivity";
	TextView tv;
	EditText edt;
	ImageButton bt;
	/**
	 * Key for the report in rapportArray, and also handed to the delete dialog.
	 */
	private String ref;
	private NVSRapport currentRapport;
	/**
	 * Read from the extras. It sets the date, hides Del, decides whether Cancel or Back drops the
	 * report, and picks the task nature queued on save.
	 */
	boolean newrapport = false;
	/**
	 * Set only by the delete listener, so that SaveDataTask skips queuing an added or modified
	 * task for a deleted report.
	 */
	boolean bDeleted = false;

	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.detail_rapport_bio);
		bDeleted = false;
		Bundle extras = getIntent().getExtras();
		ref = extras.getString("ref");
		newrapport = extras.getBoolean("newrapport");

		// Keeps the soft keyboard closed when the form opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		
		tv = (TextView)findViewById(R.id.txtBarTitle);
		tv.setText("Rapports biologiques");

		// The report is the shared object, not a copy made here, so every edit made here changes
		// what rapportArray holds. A null result makes the next call throw.
		currentRapport = VegaDataContainer.rapportArray.getRapport(ref);
		currentRapport.clearModifyField();
		
		// Set date
		if (newrapport) {
			Date curDate = new Date();
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			// Gives today's date as eight digits, year then month then day. Only new reports get
			// it, and an existing report keeps its stored date.
			currentRapport.dateDocument = format.format(curDate);
		}
		
		SegmentedRadioGroup chooseDiurese = (SegmentedRadioGroup)findViewById(R.id.segDiurese);
		// All three segmented groups share this activity as listener, but onCheckedChanged reacts
		// only to the selles group.
		chooseDiurese.setOnCheckedChangeListener(this);
		
		SegmentedRadioGroup chooseSelles = (SegmentedRadioGroup)findViewById(R.id.segSelles);
		chooseSelles.setOnCheckedChangeListener(this);		

		SegmentedRadioGroup chooseSellesV = (SegmentedRadioGroup)findViewById(R.id.segSellesV);
		chooseSellesV.setOnCheckedChangeListener(this);		

		// Handle Cancel event		
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Delete rapport if new
				if (newrapport) {
					VegaDataContainer.rapportArray.remove(currentRapport);
				}				
				setResult(VegaDataContainer.CANCEL);
				finish();
			}
		});
		
		Button btnDel = (Button)findViewById(R.id.btnDel);
		// A new report has nothing stored yet to delete, so Del is hidden and Cancel or Back
		// discards it instead.
		if (newrapport)
			btnDel.setVisibility(View.GONE);
		
		btnDel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The "R" argument and ref go to the dialog, which reports the user's choice
				// through OnReadyListenerModif.ready.
				Dlg_DelDoc d = new Dlg_DelDoc(v.getContext(), new OnReadyListenerModif(), "R", ref);
				d.setTitle("Supprimer le document :");
				d.show();
			}
		});
		
		Button btnOk = (Button)findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disable button
				v.setEnabled(false);
				// Reset to the fields flagged since the screen opened (onPause may already have
				// applied them), so that the save check at the end of this handler reflects those and
				// the differences found in this click.
				currentRapport.modifiedStatut = !currentRapport.getModifiedFields().isEmpty();
				// A new report keeps its added status even when no field was edited.
				currentRapport.addedStatut = currentRapport.addedStatut | newrapport;
				EditText tension = (EditText)findViewById(R.id.tension1);
				// String.compareTo throws on a null receiver, so every text field of the report
				// must be non-null. An empty string is fine and compares as a normal value.
				if (currentRapport.tensionArterielle.compareTo(tension.getText().toString()) != 0) {
					currentRapport.tensionArterielle = tension.getText().toString();
					currentRapport.modifyItem("TENSION1");
				}
				tension = (EditText)findViewById(R.id.tension2);
				if (currentRapport.tensionArterielle2.compareTo(tension.getText().toString()) != 0) {
					currentRapport.tensionArterielle2 = tension.getText().toString();
					currentRapport.modifyItem("TENSION2");
				}
				tension = (EditText)findViewById(R.id.pouls);
				if (currentRapport.pouls.compareTo(tension.getText().toString()) != 0) {
					currentRapport.pouls = tension.getText().toString();
					currentRapport.modifyItem("POULS");
				}
				tension = (EditText)findViewById(R.id.dextroMatin);
				if (currentRapport.glycemieMatin.compareTo(tension.getText().toString()) != 0) {
					currentRapport.glycemieMatin = tension.getText().toString();
					currentRapport.modifyItem("GLYCEMIEM");
				}
				tension = (EditText)findViewById(R.id.insulineMatin);
				if (currentRapport.insulineMatin.compareTo(tension.getText().toString()) != 0) {
					currentRapport.insulineMatin = tension.getText().toString();
					currentRapport.modifyItem("INSULINEM");
				}
				tension = (EditText)findViewById(R.id.dosageMatin);
				if (currentRapport.dosageMatin.compareTo(tension.getText().toString()) != 0) {
					currentRapport.dosageMatin = tension.getText().toString();
					currentRapport.modifyItem("DOSAGEM");
				}				
				tension = (EditText)findViewById(R.id.dextroSoir);
				if (currentRapport.glycemieSoir.compareTo(tension.getText().toString()) != 0) {
					currentRapport.glycemieSoir = tension.getText().toString();
					currentRapport.modifyItem("GLYCEMIES");
				}
				tension = (EditText)findViewById(R.id.insulineSoir);
				if (currentRapport.insulineSoir.compareTo(tension.getText().toString()) != 0) {
					currentRapport.insulineSoir = tension.getText().toString();
					currentRapport.modifyItem("INSULINES");
				}
				tension = (EditText)findViewById(R.id.dosageSoir);
				if (currentRapport.dosageSoir.compareTo(tension.getText().toString()) != 0) {
					currentRapport.dosageSoir = tension.getText().toString();
					currentRapport.modifyItem("DOSAGES");
				}
				tension = (EditText)findViewById(R.id.diurese);
				if (currentRapport.diurese.compareTo(tension.getText().toString())!= 0) {
					currentRapport.diurese = tension.getText().toString();
					currentRapport.modifyItem("DIURESE");
				}
				// The unit is "L" unless the first diurese button is checked. For example, with
				// button_one checked diur becomes "ml", and a stored "L" then gets flagged as
				// DIURESEUNITE.
				String diur = "L";
				
				SegmentedRadioGroup segDiurese = (SegmentedRadioGroup)findViewById(R.id.segDiurese);
				if (segDiurese.getCheckedRadioButtonId() == R.id.button_one)
					diur = "ml";
				
				if (currentRapport.diureseUnite.compareTo(diur) != 0) {
					currentRapport.diureseUnite = diur;
					currentRapport.modifyItem("DIURESEUNITE");
				}									
				
				SegmentedRadioGroup segSelles = (SegmentedRadioGroup)findViewById(R.id.segSelles);
				// s0 means no stool. Both selles fields are blanked, but they are flagged only
				// when selles held something before, so a report already empty adds no change.
				if (segSelles.getCheckedRadioButtonId() == R.id.s0) {
					if (currentRapport.selles.compareTo("") != 0) {
						currentRapport.modifyItem("SELLES");
						currentRapport.modifyItem("SELLESQTE");
					}
					currentRapport.selles = "";
					currentRapport.sellesValue = "";
				} else {
					String sel = diur;
					if (segSelles.getCheckedRadioButtonId() == R.id.s1)
						sel = "molle";
					else if (segSelles.getCheckedRadioButtonId() == R.id.s2)
						sel = "diarrhee";					
					else if (segSelles.getCheckedRadioButtonId() == R.id.s3)
						sel = "dure";
					if (currentRapport.selles.compareTo(sel) != 0) {
						currentRapport.selles = sel;
						currentRapport.modifyItem("SELLES");
					}
					SegmentedRadioGroup segSellesV = (SegmentedRadioGroup)findViewById(R.id.segSellesV);
					if (segSellesV.getCheckedRadioButtonId() == R.id.sv0)
						sel = "X";
					else if (segSellesV.getCheckedRadioButtonId() == R.id.sv1)
						sel = "XX";					
					else if (segSellesV.getCheckedRadioButtonId() == R.id.sv2)
						sel = "XXX";
					else if (segSellesV.getCheckedRadioButtonId() == R.id.sv3)
						sel = "XXXX";
					// The quantity is compared without case, so a stored "xx" against the chosen
					// "XX" is not seen as a change.
					if (currentRapport.sellesValue.compareToIgnoreCase(sel) != 0) {
						currentRapport.sellesValue = sel;
						currentRapport.modifyItem("SELLESQTE");
					}					
				}
				
				// Handle save
				if (currentRapport.modifiedStatut) {
					currentRapport.modifyItem("TYPE");
					currentRapport.modifyItem("REFBENEF");
					currentRapport.modifyItem("DATE");
					new SaveDataTask().execute();
				} else {
					// With nothing changed, the screen closes with CANCEL and nothing is written
					// to disk.
					setResult(VegaDataContainer.CANCEL);					
					finish();
				}
			}
		});

	}
	
	@Override
	public void onResume() {		
		super.onResume();
		// Handle color
		VegaDataContainer.sp = PreferenceManager.getDefaultSharedPreferences(this);
		TableLayout tb = (TableLayout)findViewById(R.id.tableLayout1);	
		// The preference is stored as a string. A value that is not a number makes parseInt throw.
		// A number outside 1 to 5 leaves every drawable null, so the buttons and table keep their
		// layout background and the labels turn black.
		int color= Integer.parseInt(VegaDataContainer.sp.getString("colorList", "1"));
		Drawable btnS = null, btnC = null;				
		Drawable ml = null;
		int tcolor = Color.BLACK;
		// Each theme uses one drawable for both buttons and the table, plus a matching text
		// colour. For example "3" gives the red drawable and rgb(193, 71, 72).
		if (color == 1) {	
			btnS= getResources().getDrawable(R.drawable.defaultcolor);
			btnC= getResources().getDrawable(R.drawable.defaultcolor);
			ml = getResources().getDrawable(R.drawable.defaultcolor);
			tcolor = Color.rgb(76, 93, 141);
		} else if (color ==2) {
			btnS= getResources().getDrawable(R.drawable.green);						
			btnC= getResources().getDrawable(R.drawable.green);						
			ml = getResources().getDrawable(R.drawable.green);
			tcolor = Color.rgb(97, 145, 83);
		} else if (color ==3) {
			btnS= getResources().getDrawable(R.drawable.red);		
			btnC= getResources().getDrawable(R.drawable.red);	
			ml = getResources().getDrawable(R.drawable.red);
			tcolor = Color.rgb(193, 71, 72);
		} else if (color ==4) {
			btnS= getResources().getDrawable(R.drawable.purple);
			btnC= getResources().getDrawable(R.drawable.purple);
			ml = getResources().getDrawable(R.drawable.purple);
			tcolor = Color.rgb(107, 76, 141);
		} else if (color ==5) {
			btnS= getResources().getDrawable(R.drawable.pink);
			btnC= getResources().getDrawable(R.drawable.pink);
			ml = getResources().getDrawable(R.drawable.pink);
			tcolor = Color.rgb(184, 61, 116);
		}
		
		// The three drawables are set together, so checking btnS alone is enough to know a theme
		// matched.
		if (btnS != null) {
			Button btn = (Button)findViewById(R.id.btnCancel);
			btn.setBackgroundDrawable(btnC);
			btn = (Button)findViewById(R.id.btnOk);
			btn.setBackgroundDrawable(btnS);
			tb.setBackgroundDrawable(ml);
		}
		
		//Text color		
		ChangeColor(R.id.lblbpm,tcolor);
		ChangeColor(R.id.lblDextroMatin,tcolor);
		ChangeColor(R.id.lblDextroSoir,tcolor);
		ChangeColor(R.id.lbldiurese,tcolor);
		ChangeColor(R.id.lbldosageMatin,tcolor);
		ChangeColor(R.id.lbldosageSoir,tcolor);
		ChangeColor(R.id.lblglMatin,tcolor);
		ChangeColor(R.id.lblglSoir,tcolor);
		ChangeColor(R.id.lblinsulteMatin,tcolor);
		ChangeColor(R.id.lblinsulteSoir,tcolor);
		ChangeColor(R.id.lblPouls,tcolor);
		ChangeColor(R.id.lblQTe,tcolor);
		ChangeColor(R.id.lblSelles,tcolor);
		ChangeColor(R.id.lblTension,tcolor);
		ChangeColor(R.id.lblMatin,tcolor);
		ChangeColor(R.id.lblSoir,tcolor);
		
		// Reload fields from the rapport
		reload();
		
	}	
	
	/**
	 * Skips ids that findViewById cannot find in this layout instead of throwing.
	 */
	private void ChangeColor(int id, int tcolor) {
		TextView txt = (TextView)findViewById(id);
		if (txt != null) {
			txt.setTextColor(tcolor);
		}
	}
	
	private void reload() {
		if (currentRapport != null) {
			// Reload
			EditText tension = (EditText)findViewById(R.id.tension1);
			tension.setText(currentRapport.tensionArterielle);
			tension = (EditText)findViewById(R.id.tension2);
			tension.setText(currentRapport.tensionArterielle2);
			tension = (EditText)findViewById(R.id.pouls);
			tension.setText(currentRapport.pouls);
			tension = (EditText)findViewById(R.id.dextroMatin);
			tension.setText(currentRapport.glycemieMatin);
			tension = (EditText)findViewById(R.id.insulineMatin);
			tension.setText(currentRapport.insulineMatin);								
			tension = (EditText)findViewById(R.id.dosageMatin);
			tension.setText(currentRapport.dosageMatin);
			tension = (EditText)findViewById(R.id.dextroSoir);
			tension.setText(currentRapport.glycemieSoir);
			tension = (EditText)findViewById(R.id.insulineSoir);
			tension.setText(currentRapport.insulineSoir);
			tension = (EditText)findViewById(R.id.dosageSoir);
			tension.setText(currentRapport.dosageSoir);
			tension = (EditText)findViewById(R.id.diurese);
			tension.setText(currentRapport.diurese);
			// Any unit other than "ml", in any case, shows as the litre button, which matches the
			// "L" default the save code uses.
			if (currentRapport.diureseUnite.equalsIgnoreCase("ml")) {
				RadioButton radButton = (RadioButton)findViewById(R.id.button_one);
				radButton.setChecked(true);
			} else { 
				RadioButton radButton = (RadioButton)findViewById(R.id.button_three);
				radButton.setChecked(true);				
			}
			
			// Only "O" selects s0 here. A report blanked to "" by the save code matches no branch,
			// so the selles group keeps whatever selection the layout or an earlier reload left.
			if (currentRapport.selles.equalsIgnoreCase("O")) {
				RadioButton radButton = (RadioButton)findViewById(R.id.s0);
				radButton.setChecked(true);
			} else if (currentRapport.selles.equalsIgnoreCase("molle")) {
				RadioButton radButton = (RadioButton)findViewById(R.id.s1);
				radButton.setChecked(true);
			} else if (currentRapport.selles.equalsIgnoreCase("diarrhee")) {
				RadioButton radButton = (RadioButton)findViewById(R.id.s2);
				radButton.setChecked(true);
			} else if (currentRapport.selles.equalsIgnoreCase("dure")) {
				RadioButton radButton = (RadioButton)findViewById(R.id.s3);
				radButton.setChecked(true);				
			}
			
			LinearLayout ll = (LinearLayout)findViewById(R.id.selleValue);
			// The quantity row is hidden for "O" or an empty value. INVISIBLE keeps its space so
			// the form does not shift.
			if (currentRapport.selles.equalsIgnoreCase("O") || currentRapport.selles.equalsIgnoreCase("")) {
				ll.setVisibility(View.INVISIBLE);
			} else {
				ll.setVisibility(View.VISIBLE);
				if (currentRapport.sellesValue.equalsIgnoreCase("X")) {
					RadioButton radButton = (RadioButton)findViewById(R.id.sv0);
					radButton.setChecked(true);
				} else if (currentRapport.sellesValue.equalsIgnoreCase("XX")) {
					RadioButton radButton = (RadioButton)findViewById(R.id.sv1);
					radButton.setChecked(true);
				} else if (currentRapport.sellesValue.equalsIgnoreCase("XXX")) {
					RadioButton radButton = (RadioButton)findViewById(R.id.sv2);
					radButton.setChecked(true);
				} else if (currentRapport.sellesValue.equalsIgnoreCase("XXXX")) {
					RadioButton radButton = (RadioButton)findViewById(R.id.sv3);
					radButton.setChecked(true);
				}
			}
		}
	}
	
	/**
	 * Runs every time the activity leaves the foreground, so edits reach the shared report and are
	 * flagged even when the user never taps Ok. Because these values then match the form, the Ok
	 * handler's own checks find no difference and it relies on getModifiedFields instead.
	 */
	public void onPause() {
		
		super.onPause();

		// Copy the fields back into the rapport only if currentRapport not null
		if (currentRapport != null) {			
			EditText tension = (EditText)findViewById(R.id.tension1);
			if (currentRapport.tensionArterielle.compareTo(tension.getText().toString()) != 0) {
				currentRapport.tensionArterielle = tension.getText().toString();
				currentRapport.modifyItem("TENSION1");
			}
			tension = (EditText)findViewById(R.id.tension2);
			if (currentRapport.tensionArterielle2.compareTo(tension.getText().toString()) != 0) {
				currentRapport.tensionArterielle2 = tension.getText().toString();
				currentRapport.modifyItem("TENSION2");
			}
			tension = (EditText)findViewById(R.id.pouls);
			if (currentRapport.pouls.compareTo(tension.getText().toString()) != 0) {
				currentRapport.pouls = tension.getText().toString();
				currentRapport.modifyItem("POULS");
			}
			tension = (EditText)findViewById(R.id.dextroMatin);
			if (currentRapport.glycemieMatin.compareTo(tension.getText().toString()) != 0) {
				currentRapport.glycemieMatin = tension.getText().toString();
				currentRapport.modifyItem("GLYCEMIEM");
			}
			tension = (EditText)findViewById(R.id.insulineMatin);
			if (currentRapport.insulineMatin.compareTo(tension.getText().toString()) != 0) {
				currentRapport.insulineMatin = tension.getText().toString();
				currentRapport.modifyItem("INSULINEM");
			}
			tension = (EditText)findViewById(R.id.dosageMatin);
			if (currentRapport.dosageMatin.compareTo(tension.getText().toString()) != 0) {
				currentRapport.dosageMatin = tension.getText().toString();
				currentRapport.modifyItem("DOSAGEM");
			}				
			tension = (EditText)findViewById(R.id.dextroSoir);
			if (currentRapport.glycemieSoir.compareTo(tension.getText().toString()) != 0) {
				currentRapport.glycemieSoir = tension.getText().toString();
				currentRapport.modifyItem("GLYCEMIES");
			}
			tension = (EditText)findViewById(R.id.insulineSoir);
			if (currentRapport.insulineSoir.compareTo(tension.getText().toString()) != 0) {
				currentRapport.insulineSoir = tension.getText().toString();
				currentRapport.modifyItem("INSULINES");
			}
			tension = (EditText)findViewById(R.id.dosageSoir);
			if (currentRapport.dosageSoir.compareTo(tension.getText().toString()) != 0) {
				currentRapport.dosageSoir = tension.getText().toString();
				currentRapport.modifyItem("DOSAGES");
			}
			tension = (EditText)findViewById(R.id.diurese);
			if (currentRapport.diurese.compareTo(tension.getText().toString()) != 0) {
				currentRapport.diurese = tension.getText().toString();
				currentRapport.modifyItem("DIURESE");
			}
			
			String diur = "L";
			
			SegmentedRadioGroup segDiurese = (SegmentedRadioGroup)findViewById(R.id.segDiurese);
			if (segDiurese.getCheckedRadioButtonId() == R.id.button_one)
				diur = "ml";
			
			if (currentRapport.diureseUnite.compareTo(diur) != 0) {
				currentRapport.diureseUnite = diur;
				currentRapport.modifyItem("DIURESEUNITE");
			}									
			
			SegmentedRadioGroup segSelles = (SegmentedRadioGroup)findViewById(R.id.segSelles);
			// As in the Ok handler, this branch flags and blanks both selles fields.
			if (segSelles.getCheckedRadioButtonId() == R.id.s0) {
				if (currentRapport.selles.compareTo("") != 0) {
					currentRapport.modifyItem("SELLES");
					currentRapport.modifyItem("SELLESQTE");
				}
				currentRapport.selles = "";
				currentRapport.sellesValue = "";				
			} else {
				String sel = diur;
				if (segSelles.getCheckedRadioButtonId() == R.id.s1)
					sel = "molle";
				else if (segSelles.getCheckedRadioButtonId() == R.id.s2)
					sel = "diarrhee";					
				else if (segSelles.getCheckedRadioButtonId() == R.id.s3)
					sel = "dure";
				
				if (currentRapport.selles.compareTo(sel) != 0) {
					currentRapport.selles = sel;
					currentRapport.modifyItem("SELLES");
				}
				SegmentedRadioGroup segSellesV = (SegmentedRadioGroup)findViewById(R.id.segSellesV);
				if (segSellesV.getCheckedRadioButtonId() == R.id.sv0)
					sel = "X";
				else if (segSellesV.getCheckedRadioButtonId() == R.id.sv1)
					sel = "XX";					
				else if (segSellesV.getCheckedRadioButtonId() == R.id.sv2)
					sel = "XXX";
				else if (segSellesV.getCheckedRadioButtonId() == R.id.sv3)
					sel = "XXXX";
				
				if (currentRapport.sellesValue.compareToIgnoreCase(sel) != 0) {
					currentRapport.sellesValue = sel;
					currentRapport.modifyItem("SELLESQTE");
				}					
			}				
		}		
		
	}
	
	public boolean onSearchRequested() {
		
		// Returning false turns off the search key on this screen.
		return false;
	}
	// Handle HW Back button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only Back is handled here. A new report is dropped from the shared array before the
		// default handling closes the activity, and no result is set.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Delete rapport if new
			if (newrapport) {
				VegaDataContainer.rapportArray.remove(currentRapport);
			}			
		}
		// Every key, Back included, still goes to the default handler.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		SegmentedRadioGroup segSelles = (SegmentedRadioGroup)findViewById(R.id.segSelles);
		LinearLayout ll = (LinearLayout)findViewById(R.id.selleValue);
		
		// Only the selles group shows or hides the quantity row, so changes to the diurese or
		// quantity groups do nothing here.
		if (group == segSelles) {		
			if (checkedId != R.id.s0) {
				ll.setVisibility(View.VISIBLE);				
			} else {
				ll.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Receives the delete dialog's choice and starts a save with bDeleted set, so the removal is
	 * written out.
	 */
	private class OnReadyListenerModif implements Dlg_DelDoc.ReadyListener {

		public void ready(String refRapport, String choice) {
			if (currentRapport != null) {
				Log.d(LOG_TAG, "Suppression du rapport :" + ref + " " + choice);
				// "TELONLY" passes false to removeItem and "TELANDVEGA" passes true, and the
				// second is skipped for a new report. Any other choice still sets bDeleted and
				// runs the save.
				if (choice == "TELONLY") {
					currentRapport.removeItem(false);				
				} else if (choice == "TELANDVEGA") {
					if (!newrapport) {
						currentRapport.removeItem(true);
					}
				}
				bDeleted = true;
				new SaveDataTask().execute();
			}
		}
	}

	private class SaveDataTask extends AsyncTask<String, Void, Void> {
		/**
		 * The dialog is built when the task is created, which happens on the UI thread in both
		 * places that start the task.
		 */
		private final ProgressDialog dialog = new ProgressDialog(
				Edition_RapportActivity.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Enregistrement...");
			dialog.show();
		}

		@Override
		protected Void doInBackground(String... arg0) {
			// A deleted report gets no added or modified task. For the others, newrapport chooses
			// between kTaskNatureAdded and kTaskNatureModified.
			if (!bDeleted) {
				if (newrapport)
					VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureAdded,currentRapport);
				else
					VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureModified,currentRapport);
			}

			// The task file is written before the data file. An IOException from the data file is
			// reported to the user, and the result is still 3.
			VegaDataContainer.taskArray.saveTaskFile();
			// Only the data-file save is wrapped here. saveTaskFile declares no checked exception,
			// so any failure in it is not caught.
			try {
				VegaDataIO.saveDataFile(getApplicationContext());
			} catch (IOException e) {
				e.printStackTrace();
				VegaDataIO.warnSaveFailed(getApplicationContext());
			}
			setResult(VegaDataContainer.VALIDATE);
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			// Dismissal is guarded so that a failure, for instance when the activity's window is
			// already gone, still lets the screen re-enable Ok and finish.
			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Enable button
			final Button btnOk = (Button) findViewById(R.id.btnOk);
			btnOk.setEnabled(true);

			// Closes the screen after every save, whether it came from Ok or from delete, with the
			// result set in doInBackground.
			finish();
		}
	}	


}
