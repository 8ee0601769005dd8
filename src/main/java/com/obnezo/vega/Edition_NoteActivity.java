/*
 * Lets the user create or edit a text note held in VegaDataContainer.notesArray, chosen by the
 * "ref" extra and flagged as new by "newnote". onCreate fetches the note, resets its change
 * tracking and wires Cancel, Delete and OK; onResume applies the colour theme from preferences,
 * then reload fills the fields from the note. OK and onPause both copy the edited title and
 * content back into the note, marking each changed field with modifyItem, and OK also queues a
 * task. Delete goes through Dlg_DelDoc, whose listener removes the note and starts SaveDataTask,
 * which writes the data file off the UI thread and then finishes the screen.
 */
package com.obnezo.vega;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.vega.classes.NVSNote;

import java.io.IOException;

public class Edition_NoteActivity extends Activity {

	private static final String LOG_TAG = "Edition_NoteActivity";
	/**
	 * True when the caller asked for a new note: such a note is removed from notesArray on Cancel
	 * or Back, its delete button is hidden, and a blank title falls back to the hint.
	 */
	boolean newnote = false;
	/**
	 * Set by the delete listener before SaveDataTask runs, so that onPostExecute knows to close
	 * the screen.
	 */
	boolean bDeleted = false;
	ImageButton bt;
	EditText edt;
	TextView tv;
	/** The note. */
	private NVSNote currentNote;
	/** The reference. */
	private String ref;
	/**
	 * Time of the last "title required" toast, used to tell a fresh OK tap from a repeat within
	 * 1500 ms.
	 */
	protected long lastBackPressTime;
    /**
     * Toast from the last empty-title warning, cancelled by a second tap inside the 1500 ms
     * window.
     */
    protected Toast WarningToast;
	
	/** Saves the data file in the background, then closes the screen if the note was deleted. */
	private class SaveDataTask extends AsyncTask<String, Void, Void> {

		/**
		 * Bound to the activity context; shown in onPreExecute and dismissed in onPostExecute
		 * around the background save.
		 */
		private final ProgressDialog dialog = new ProgressDialog(
				Edition_NoteActivity.this);

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Enregistrement...");
			this.dialog.show();
		}

		@Override
		protected Void doInBackground(final String... aurl) {
			try {
				// An IOException is printed and reported through warnSaveFailed rather than
				// rethrown, so onPostExecute still runs and the screen still closes.
				VegaDataIO.saveDataFile(getApplicationContext());
			} catch (IOException e) {
				e.printStackTrace();
				VegaDataIO.warnSaveFailed(getApplicationContext());
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
	         // Only a save started by a deletion closes the activity.
	         if( bDeleted )
	        	 finish();
	         	 bDeleted = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detailnote);

		bDeleted =false;

		Bundle extras = getIntent().getExtras();
		// The looked-up note is used without a null check, so "ref" must name a note already in
		// notesArray.
		ref = extras.getString("ref");
		newnote = extras.getBoolean("newnote");

		currentNote = VegaDataContainer.notesArray.getNote(ref);
		// Change tracking starts empty each time the screen opens, so modifiedStatut later
		// reflects only edits made here; addedStatut is OR-ed so an earlier added flag is kept.
		currentNote.clearModifyField();
		currentNote.modifiedStatut = false;
		currentNote.addedStatut |= newnote;

		
		tv = (TextView) findViewById(R.id.txtBarTitle);
		tv.setText("Note");

		Button bt = (Button) this.findViewById(R.id.btnCancel);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Cancelling a new note drops it from the array so no blank note is left behind.
				if (newnote)
					VegaDataContainer.notesArray.remove(currentNote);
				setResult(VegaDataContainer.CANCEL);
				finish();
			}
		});

		bt = (Button) this.findViewById(R.id.btnDel);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Dlg_DelDoc delDoc = new Dlg_DelDoc(view.getContext(),
						new OnReadyListenerModif(), "N", ref);
				delDoc.setTitle("Supprimer le document :");
				delDoc.show();

			}
		});
		
		// A new note has nothing to delete yet, so the delete button is hidden.
		if ( newnote )
			bt.setVisibility(View.GONE);

		bt = (Button) this.findViewById(R.id.btnOk);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// For a new note with an empty title field, the hint, which reload set to the
				// note's current title, counts as the title.
				String titre = getEditText(R.id.edtTitreNote);
				if ((newnote) && (titre.equalsIgnoreCase(""))) {
					titre = getHint(R.id.edtTitreNote);
				}

                if (titre.equalsIgnoreCase("")) {
                      // The title is mandatory: a tap shows a long toast and stamps the time, and
                      // another tap within 1500 ms cancels that toast instead. Taps at 0 and 1000
                      // ms show then cancel; a tap at 2000 ms passes 0 < 2000 - 1500 and shows it
                      // again.
                      if (lastBackPressTime < System.currentTimeMillis() - 1500) {
                          WarningToast = Toast.makeText(getBaseContext(), "Le titre est obligatoire", Toast.LENGTH_LONG);
                          WarningToast.show();
                          lastBackPressTime = System.currentTimeMillis();
                      } else {
                          if (WarningToast != null) {
                              WarningToast.cancel();
                          }
                      }
                	return;
                }
                
                // A new note always gets TITRE marked, even when the text equals the hint.
                if (!titre.equals(currentNote.titre) || newnote ){
          			currentNote.modifyItem("TITRE");
        			currentNote.titre = titre;
                }
				String contenu = getEditText(R.id.edtContenuNote);
				if (!contenu.equals(currentNote.contenu)) {
					currentNote.modifyItem("CONTENU");
					currentNote.contenu = contenu;
				}
				
				// An existing note with no field marked since onCreate returns CANCEL; otherwise
				// TYPE and REFBENEF are marked as well and VALIDATE is returned.
				if ((!newnote) && (!currentNote.modifiedStatut))
							setResult(VegaDataContainer.CANCEL);
				else
				{
					currentNote.modifyItem("TYPE");
					currentNote.modifyItem("REFBENEF");
					setResult(VegaDataContainer.VALIDATE);
				}
				
    			// A task is queued either way, "1" for a new note and "2" for an existing one,
    			// even when the result is CANCEL.
    			if( newnote )
    				VegaDataContainer.taskArray.addTasks( "1", currentNote );
    			else           
            	    VegaDataContainer.taskArray.addTasks( "2", currentNote );          

				finish();				
			}
		});

		edt = (EditText) findViewById(R.id.edtTitreNote);
		edt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				EditText edt;
				// Focusing the title clears the hint and shows the keyboard; leaving it empty
				// restores the note's title as hint and hides the keyboard.
				if (view.getId() == R.id.edtTitreNote) {
					edt = (EditText) findViewById(R.id.edtTitreNote);

					if (hasFocus) {
						edt.setHint("");
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(edt, 0);
					} else {
						String valeur = edt.getText().toString();
						if (valeur.equals("")) {
							edt.setHint(currentNote.titre);
						}
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
					}
				}
			}
		});
	}

	/**
	 * Fills an EditText at 12 dip, writing an empty string for null; a view that is not found is
	 * ignored.
	 */
	private void setValue(int id, String valeur) {
		EditText edt;
		edt = (EditText) findViewById(id);
		if (edt != null) {
			edt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 12.0);
			if (valeur != null) {
				edt.setText(valeur);
			} else
				edt.setText("");
		}
	}

	/**
	 * Empties the field and shows valeur as a black hint; reload uses this for new notes so the
	 * title is suggested rather than typed.
	 */
	private void setHint(int id, String valeur) {
		EditText edt;
		edt = (EditText) findViewById(id);
		if (edt != null) {
			edt.setText("");
			edt.setHintTextColor(Color.BLACK);		
			edt.setHint(valeur);
		}
	}

	private String getEditText(int id) {
		EditText edt;
		edt = (EditText) findViewById(id);
		if (edt != null) {
			return edt.getText().toString();
		} else
			return "";
	}
	
	/**
	 * Returns the field's hint text, which OK and onPause take as the title of a new note left
	 * blank.
	 */
	private String getHint(int id) {
		EditText edt;
		edt = (EditText) findViewById(id);
		if (edt != null) {
			return edt.getHint().toString();
		} else
			return "";
	}
	
	@Override
	public void onResume() {
		super.onResume();

		int idColor = Color.BLACK;
		Drawable draw = null;
		Drawable draw2 = null;
		Drawable draw3 = null;

		VegaDataContainer.sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The theme is stored as a string "1" to "5", default "1"; any other number leaves black
		// labels and the layout's own backgrounds, and a non-numeric value makes parseInt throw.
		String valColor = VegaDataContainer.sp.getString("colorList", "1");
		int valColor2 = Integer.parseInt(valColor);

		if (valColor2 == 1) {
			draw = getResources().getDrawable(R.drawable.defaultcolor);
			draw2 = getResources().getDrawable(R.drawable.defaultcolor);
			draw3 = getResources().getDrawable(R.drawable.defaultcolor);
			idColor = Color.rgb(76, 93, 141);
		} else if (valColor2 == 2) {
			draw = getResources().getDrawable(R.drawable.green);
			draw2 = getResources().getDrawable(R.drawable.green);
			draw3 = getResources().getDrawable(R.drawable.green);
			idColor = Color.rgb(97, 145, 83);
		} else if (valColor2 == 3) {
			draw = getResources().getDrawable(R.drawable.red);
			draw2 = getResources().getDrawable(R.drawable.red);
			draw3 = getResources().getDrawable(R.drawable.red);
			idColor = Color.rgb(193, 71, 72);
		} else if (valColor2 == 4) {
			draw = getResources().getDrawable(R.drawable.purple);
			draw2 = getResources().getDrawable(R.drawable.purple);
			draw3 = getResources().getDrawable(R.drawable.purple);
			idColor = Color.rgb(107, 76, 141);
		} else if (valColor2 == 5) {
			draw = getResources().getDrawable(R.drawable.pink);
			draw2 = getResources().getDrawable(R.drawable.pink);
			draw3 = getResources().getDrawable(R.drawable.pink);
			idColor = Color.rgb(184, 61, 116);
		}

		if (draw != null) {
			Button bt1 = (Button) findViewById(R.id.btnCancel);
			bt1.setBackgroundDrawable(draw);
			Button bt2 = (Button) findViewById(R.id.btnOk);
			bt2.setBackgroundDrawable(draw2);
			TableLayout master = (TableLayout) findViewById(R.id.tableLayout1);
			master.setBackgroundDrawable(draw3);
		}

		ChangeColor(R.id.lblTitre, idColor);
		ChangeColor(R.id.lblContenu, idColor);

		// reload runs on every resume and overwrites the fields from the note; onPause has already
		// copied edits into the note, so they are kept.
		reload();
	}

	private void ChangeColor(int id, int idColor) {
		TextView tw;
		tw = (TextView) findViewById(id);
		if (tw != null) {
			tw.setTextColor(idColor);
		}
	}

	
	private void reload() {
				
		if ( !newnote )
		     setValue(R.id.edtTitreNote, currentNote.titre);
		else
			 setHint(R.id.edtTitreNote, currentNote.titre );
		
		setValue(R.id.edtContenuNote, currentNote.contenu);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (currentNote != null) {
			String option = getEditText(R.id.edtTitreNote);
			// Same title rule as OK; if the title still resolves to empty, nothing is written, not
			// even the content.
			if ((newnote) && (option.equalsIgnoreCase(""))) {
				option =getHint(R.id.edtTitreNote);
			}
			
			if (!option.equalsIgnoreCase("")) {
				if (!option.equals(currentNote.titre) || newnote) {
					currentNote.modifyItem("TITRE");
					currentNote.titre = option;
				}
				option = getEditText(R.id.edtContenuNote);
				if (!option.equals(currentNote.contenu)) {
					currentNote.modifyItem("CONTENU");
					currentNote.contenu = option;
				}
			}
		}

	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		// Back on a new note removes it just like Cancel, discarding anything onPause wrote into
		// it.
		if ( keycode == KeyEvent.KEYCODE_BACK && newnote ) 
				VegaDataContainer.notesArray.remove(currentNote);
		
		return super.onKeyDown(keycode, event);

	}
	
    @Override
    public boolean onSearchRequested() {
        return false;
    }
	
	/**
	 * Receives the confirmation from Dlg_DelDoc; the type string picks removeItem(false) for
	 * "TELONLY" or removeItem(true) for "TELANDVEGA", then bDeleted is set and the data file saved
	 * in the background, after which the screen finishes.
	 */
	private class OnReadyListenerModif implements Dlg_DelDoc.ReadyListener {
		public void ready(String ref, String type) {
			if (currentNote != null) {
   			 Log.d(LOG_TAG, "Suppression de la note textuelle :" + Edition_NoteActivity.this.ref + " " + type  );

				if ( type == "TELONLY")
					currentNote.removeItem( false );
				else if ( type == "TELANDVEGA")		
					currentNote.removeItem( true );
					
				Edition_NoteActivity.this.bDeleted =true;
				SaveDataTask myTask = new SaveDataTask();
				myTask.execute();
			}
		}
	}	

}
