/*
 * Edits one voice note, looked up by reference in the shared VegaDataContainer, through a single
 * screen. The screen records a WAV file with Recorder once microphone permission is granted, plays
 * it back with a MediaPlayer built on demand, and edits the note's title. onCreate wires the
 * buttons. onResume applies the theme colour and then reload fills the title and the duration.
 * onPause writes the title and file name back into the note and stops all audio. OK flags fields,
 * sets the result and queues a task, Cancel and Back discard a new note, and Delete goes through a
 * dialog whose listener saves in an AsyncTask and then finishes.
 */
package com.obnezo.vega;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.vega.classes.NVSNoteVocale;
import com.sound.Recorder;
import com.tools.FileTools;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class Edition_NoteVocaleActivity extends Activity {
	
	private static final String LOG_TAG = "Edition_NoteVocaleActivity";


	/**
	 * Shared instance taken from notesVocalesArray, so every edit here changes the array's note
	 * directly, and the array sees it without any copying back.
	 */
	private NVSNoteVocale currentNote = null;
	TextView tv;
	EditText edt;
	ImageButton bt;
	/**
	 * Comes from the intent extra; it decides whether recording, deletion and the title hint are
	 * offered. soundrecorded turns true only when a recording is stopped, and OK refuses a new
	 * note until then.
	 */
	boolean newnote = false;
	boolean soundrecorded = false;
	private String ref;
	/**
	 * Path relative to the external storage root, such as "vega/sound/<ref>.wav"; it goes through
	 * sanitizePath before any MediaPlayer opens it.
	 */
	private String soundFile;

	/**
	 * Non-null only while a recording runs; the record button starts or stops recording depending
	 * on it.
	 */
	Recorder ear = null;
	MediaPlayer player=null;
	
	protected Toast WarningToast;
	/**
	 * Shared by every warning toast: a second failing tap within 1500 ms of the last toast cancels
	 * it instead of stacking a new one.
	 */
	protected long lastBackPressTime;


    /**
     * Set by the delete listener so that SaveDataTask finishes the activity once the data file has
     * been written.
     */
    boolean bDeleted = false;

	private static final int RECORD_AUDIO_REQUEST_CODE = 10004;

	/**
	 * Makes the path absolute under external storage and adds ".wav" only when there is no dot
	 * anywhere. For example, "vega/sound/abc" becomes "<storage>/vega/sound/abc.wav", while
	 * "x.y/abc" is left without an extension.
	 */
	private String sanitizePath(String path) {
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		if (!path.contains(".")) {
			path += ".wav";
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath() + path;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		// The second call replaces the splash layout, so every view looked up below belongs to
		// detailnotevocale.
		setContentView(R.layout.detailnotevocale);
        bDeleted = false;

		Bundle extras = getIntent().getExtras();
		// The intent must carry extras with "ref", and getNote must find that ref, because both
		// results are used without null checks.
		ref = extras.getString("ref");
		newnote = extras.getBoolean("newnote");

		//Title
        TextView t = (TextView)findViewById(R.id.txtBarTitle);
        t.setText("Note vocale");
		// Only new notes can be recorded; existing notes can only be played, renamed or deleted.
		if (!newnote) {
			ImageButton bRecord = (ImageButton) findViewById(R.id.imgRecord);
			bRecord.setVisibility(View.GONE);
		}

        t = (TextView)findViewById(R.id.txtSoundLength);
        t.setText("0 s");

		currentNote = VegaDataContainer.notesVocalesArray.getNote(ref);
		// Clears the change tracking so that only edits made in this session count when OK or
		// onPause decides what to flag. addedStatut is OR-ed, so a note already marked as added
		// stays added.
		currentNote.modifiedStatut = false;
		currentNote.addedStatut |= newnote;
		currentNote.clearModifyField();
		
		// Stop releases the player and nulls it, so the next Play builds and prepares a fresh
		// MediaPlayer from the start of the file.
		bt = (ImageButton) findViewById(R.id.imgStop);
		bt.setOnClickListener(new OnClickListener() {	
			public void onClick(View v) {
				if (player!=null) { player.stop(); player.release(); }
				ImageButton bt = (ImageButton) findViewById(R.id.imgPlay);
				bt.setImageResource(R.drawable.button_audio_play30x30);
				ImageButton bt2 = (ImageButton) findViewById(R.id.imgStop);
				bt2.setVisibility(View.INVISIBLE);
				player = null;
			}
		});
		bt = (ImageButton) findViewById(R.id.imgPlay);
		bt.setOnClickListener(new OnClickListener() {	
			public void onClick(View v) {				
				try {
					ImageButton bt = (ImageButton) findViewById(R.id.imgPlay);
					// The player is created lazily and released and set back to null on stop or
					// completion, so each fresh play builds a new MediaPlayer.
					if (player==null) { 
						player = new MediaPlayer();
						player.setOnCompletionListener(new OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								ImageButton bt = (ImageButton) findViewById(R.id.imgPlay);
								bt.setImageResource(R.drawable.button_audio_play30x30);
								ImageButton bt2 = (ImageButton) findViewById(R.id.imgStop);
								bt2.setVisibility(View.INVISIBLE);
								mp.release();
								player = null;
							}
						});
					}
					// Play toggles: a playing player is paused. Otherwise the file is loaded and
					// started; when resuming after a pause the player already has a source,
					// setDataSource throws IllegalStateException, which is caught and printed, and
					// start then resumes.
					if (player.isPlaying()) {
						player.pause();
						bt.setImageResource(R.drawable.button_audio_play30x30);
					}
					else {														
						try {
							player.setDataSource(sanitizePath(soundFile));
							player.prepare();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							// missing or unreadable file: nothing to play
							e.printStackTrace();
							player.release();
							player = null;
							Toast.makeText(getBaseContext(), "Le document est introuvable.", Toast.LENGTH_LONG).show();
							return;
						}
						player.start();
						bt.setImageResource(R.drawable.button_audio_pause30x30);
					}		
					// Stop stays visible after either play or pause, so a paused playback can
					// still be released.
					bt = (ImageButton) findViewById(R.id.imgStop);
					bt.setVisibility(View.VISIBLE);					
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		});
		
		bt = (ImageButton) findViewById(R.id.imgRecord);
		bt.setOnClickListener(new OnClickListener() {	
			public void onClick(View v) {
				ImageButton bt = (ImageButton) findViewById(R.id.imgPlay);

				// With no recorder, a tap starts recording, asking for permission first if needed;
				// with a recorder, the tap stops it.
				if (ear==null) {
					if (ContextCompat.checkSelfPermission(Edition_NoteVocaleActivity.this,
							Manifest.permission.RECORD_AUDIO)
							!= PackageManager.PERMISSION_GRANTED) {
						// The answer arrives in onRequestPermissionsResult, which calls record
						// only when permission was granted.
						ActivityCompat.requestPermissions(Edition_NoteVocaleActivity.this,
								new String[]{Manifest.permission.RECORD_AUDIO},
								RECORD_AUDIO_REQUEST_CODE);
					} else {
						record();
					}
				} else {																
					// Stopping marks the note as recorded, which is what OK requires for a new
					// note. It also re-enables Play, which record disabled, and measures the new
					// file's duration.
					soundrecorded = true;
					ear.stopRecording();
					ear=null;
					Button btr = (Button) findViewById(R.id.btnRecording);
					btr.setVisibility(View.INVISIBLE);
					bt.setEnabled(true);
					ImageButton bt2 = (ImageButton) findViewById(R.id.imgRecord);
					bt2.setImageResource(R.drawable.button_audio_record30x30);
					setSoundLength();
				}
			}

		});
		
		// For a new note, Cancel deletes "<ref>.wav" under vega/sound, the path record wrote, and
		// removes the note from the array. finish still triggers onPause, which writes the title
		// into the note.
		Button b = (Button)findViewById(R.id.btnCancel);
		b.setOnClickListener(new OnClickListener() {						
			public void onClick(View v) {
		    	if (newnote) {
					String filepath = Environment.getExternalStorageDirectory().toString();
					filepath += "/vega/sound/";
					File f = new File(filepath, currentNote.ref  + ".wav");
					f.delete();

					VegaDataContainer.notesVocalesArray.remove(currentNote);
		    	}				
			    finish();
			}
		});

		b = (Button)findViewById(R.id.btnDel);
 		// Deletion is offered only for existing notes. The dialog gets the "NV" kind and ref, and
 		// its answer comes back through OnReadyListenerModif.
 		if (newnote) b.setVisibility(View.GONE);
		b.setOnClickListener(new OnClickListener() {						
			public void onClick(View v) {
                Dlg_DelDoc dlg = new Dlg_DelDoc(v.getContext(), new OnReadyListenerModif(), "NV", ref);
                dlg.setTitle("Supprimer le document :");
                dlg.show();

			}
		});

		b = (Button)findViewById(R.id.btnOk);
		b.setOnClickListener(new OnClickListener() {						
			public void onClick(View v) {
				String title  = getEditText(R.id.edtTitreNote);
				// The flag is reset here to the fields flagged since the screen opened (onPause may
				// already have applied the title), plus the modifyItem calls during this click.
				currentNote.modifiedStatut = !currentNote.getModifiedFields().isEmpty();

				// A new note with no recording stops here with a throttled warning; nothing is
				// flagged or queued.
				if (newnote && !soundrecorded) {
					if(lastBackPressTime < System.currentTimeMillis() - 1500){
						WarningToast = Toast.makeText(getBaseContext(), "Le document est incomplet.\nVérifiez les informations ou annulez votre saisie.", Toast.LENGTH_LONG);
						WarningToast.show();
						lastBackPressTime = System.currentTimeMillis();
					} else {
						if(WarningToast != null){WarningToast.cancel();}
						}
		        return;
				}

				// An empty title on a new note falls back to the hint that reload set from the
				// note's libelle. The focus listener clears that hint while the field has focus,
				// so in that case the title stays empty and the title-required warning shows.
				if (newnote && title.equalsIgnoreCase(""))
					title = getHint(R.id.edtTitreNote);

				if (title.equalsIgnoreCase("")) {
	                if(lastBackPressTime < System.currentTimeMillis() - 1500){
	                    WarningToast = Toast.makeText(getBaseContext(), "Le titre est obligatoire", Toast.LENGTH_LONG);
	                    WarningToast.show();
	                    lastBackPressTime = System.currentTimeMillis();
	                } else {
	                    if(WarningToast != null){WarningToast.cancel();}
	                }
	                return;
				}

				// LIBELLE is flagged when the title changed, and always for a new note, since all
				// its fields are new.
				if((!title.equals(currentNote.libelle)) || newnote){
					currentNote.modifyItem("LIBELLE");
					currentNote.libelle = title;
				}


				// VALIDATE is returned for a new note, or when the flag computed at the top of
				// this click is set. In that case TYPE, REFBENEF and FILENAME are flagged as well;
				// otherwise the result is CANCEL.
				if (newnote || currentNote.modifiedStatut) {
					currentNote.modifyItem("TYPE");
					currentNote.modifyItem("REFBENEF");
					currentNote.modifyItem("FILENAME");
			    	setResult(VegaDataContainer.VALIDATE);
				}
				else
			    	setResult(VegaDataContainer.CANCEL);

                // A task is queued whatever the result: "1" for a new note, "2" for an existing
                // one.
                if (newnote)
                    VegaDataContainer.taskArray.addTasks( "1", currentNote);
                else
                    VegaDataContainer.taskArray.addTasks( "2", currentNote);




				finish();				
			}
		});
		
		edt = (EditText) findViewById(R.id.edtTitreNote);
		// On focus the hint is cleared so typing starts blank. On losing focus with no text,
		// libelle comes back as the hint, which is the value OK and onPause fall back to for a new
		// note.
		edt.setOnFocusChangeListener( new OnFocusChangeListener() {
        	public void onFocusChange (View v, boolean hasFocus) {
        		if (v.getId() == R.id.edtTitreNote) {
        			EditText edt = (EditText)findViewById(R.id.edtTitreNote);
        			if (hasFocus) {
        	        	edt.setHint("");
        	        	InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        	        	keyboard.showSoftInput(edt, InputMethodManager.SHOW_IMPLICIT);
        			}
        			else {
        				if (edt.getText().toString().equals("")) edt.setHint(currentNote.libelle);
        				InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        				keyboard.hideSoftInputFromWindow(edt.getWindowToken(), 0);
        			}
        		}
        	}
        });

 		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
 		
	}

	/**
	 * Disables Play while recording and shows the stop icon and the recording indicator. It also
	 * fixes the note's file name to "vega/sound/<ref>.wav", the same file Cancel deletes.
	 */
	private void record() {
		ImageButton bt = (ImageButton) findViewById(R.id.imgPlay);
		bt.setEnabled(false);
		bt = (ImageButton) findViewById(R.id.imgRecord);
		bt.setImageResource(R.drawable.button_audio_stop30x30);
		Button btr = (Button) findViewById(R.id.btnRecording);
		btr.setVisibility(View.VISIBLE);
		currentNote.filename = "vega/sound/" + currentNote.ref + ".wav";
		ear = new Recorder(currentNote.ref);
		if(ear==null) {
			Toast.makeText(getBaseContext(), "L'enregistrement audio n'est pas supporté par cet appareil", Toast.LENGTH_SHORT).show();
			Button b = (Button)findViewById(R.id.btnCancel);
			b.performClick();
			finish();
		}
		else {
			ear.startRecording();
			// soundFile is set only once recording has started, so playback and setSoundLength
			// read the file just written.
			soundFile = currentNote.filename;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == RECORD_AUDIO_REQUEST_CODE) {
			// A refusal does nothing: ear stays null, so the next tap on record asks again.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				record();
		}
	}
	
	/**
	 * Opens a throwaway MediaPlayer just to read the duration. Exceptions are printed and the
	 * duration is still read and shown. For example, 3456 ms becomes 3.456, which "#.0#" shows as
	 * "3.46 s", while 500 ms shows as ".5 s" because the integer digit is optional.
	 */
	protected void setSoundLength() {
		MediaPlayer p = new  MediaPlayer(); 
		try {
			p.setDataSource(sanitizePath(soundFile));
			p.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		TextView tvl = (TextView)findViewById(R.id.txtSoundLength);
		float seconds = p.getDuration()/1000f;
		p.release();
		DecimalFormat df = new DecimalFormat("#.0#");
		tvl.setText(df.format(seconds)+" s");
	}
	
	/**
	 * Copy a sound res to the SD Card. Create directories if necessary.
	 *
	 */
	private void loadResource() {
		Resources r = getApplicationContext().getResources();
		// soundFile must contain a dot, since its part before the last dot is looked up by name as
		// a raw resource of this package.
		String f = soundFile.substring(0, soundFile.lastIndexOf('.'));
		int id = r.getIdentifier(f, "raw", "com.obnezo.vega");   
	    String dir = Environment.getExternalStorageDirectory().toString() + "/vega/sound";
	    File f2 = new File(dir);
	    f2.mkdirs();
	    // Whatever the note, the resource is copied to the fixed "/vega/sound/sound.wav", and
	    // soundFile then points there. On failure soundFile becomes empty and a throttled warning
	    // is shown.
	    if (FileTools.SaveResourceToFile(getApplicationContext(), id, FileTools.getSDCardPath(), "/vega/sound/sound.wav")) {
	    	soundFile = "/vega/sound/sound.wav";
	    	setSoundLength();
	    }
	    else {
	    	soundFile = "";
			if(lastBackPressTime < System.currentTimeMillis() - 1500){
				WarningToast = Toast.makeText(getBaseContext(), "Le document est introuvable.", Toast.LENGTH_LONG);
				WarningToast.show();
				lastBackPressTime = System.currentTimeMillis();
			} else {
				if(WarningToast != null){WarningToast.cancel();}
			}
	    }
	}
	
	private void setValue(int ressourcId, String value) {
		EditText edt = (EditText)findViewById(ressourcId);
		if (edt != null) {
			// Forces a 12dip text size, and writes an empty string for a null value.
			edt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
			if (value != null)
				edt.setText(value);
			else
				edt.setText("");
		}
	}

	private void setHint(int ressourcId, String hint) {
		EditText edt = (EditText)findViewById(ressourcId);
		if (edt != null) {
			// Clears the text so that the black hint is what shows; OK and onPause read this hint
			// back for new notes.
			edt.setText("");
			edt.setHintTextColor(Color.BLACK);
			edt.setHint(hint);
		}
	}
	
	private String getEditText(int ressourcId) {
		EditText edt = (EditText)findViewById(ressourcId);
		if (edt != null)
			return edt.getText().toString();
		else
			return "";	
	}

	/**
	 * Returns the hint as it is now, which the focus listener may have emptied.
	 */
	private String getHint(int ressourceId) {
		EditText edt = (EditText)findViewById(ressourceId);
		if (edt != null)
			return edt.getHint().toString();
		else
			return "";	
	}
	
	@Override
	protected void onDestroy() {
		// Stops any recording and frees the player in case the activity goes away without a pause
		// having done it.
		if (ear!=null) {
			ear.stopRecording();
			ear=null;
		}
		if (player!=null) {
			player.stop();
			player.release();
			player=null;
		}		
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (currentNote != null) {
			String title;

			// Copies the path of a finished recording into the note, then applies the same title
			// rules as OK but without warnings. An empty title leaves libelle and the flags
			// unchanged.
			if (soundrecorded)
				currentNote.filename = soundFile;

			title = getEditText(R.id.edtTitreNote);
			if (newnote && title.equalsIgnoreCase(""))
				title = getHint(R.id.edtTitreNote);
			if (!title.equalsIgnoreCase("")) {

				if((!title.equals(currentNote.libelle)) || newnote){
					currentNote.modifyItem("LIBELLE");
					currentNote.libelle = title;
				}

				if (newnote || currentNote.modifiedStatut) {
					currentNote.modifyItem("TYPE");
					currentNote.modifyItem("REFBENEF");
					currentNote.modifyItem("FILENAME");
				}
			}
		}

		// Leaving the screen ends any recording or playback. soundrecorded is not set here, so a
		// recording cut off this way does not count for OK.
		if(ear != null){
			ear.stopRecording();
			ear = null;
		}
		if(player != null){
			player.stop();
			player.release();
			player = null;
		}

		super.onPause();
	}

	/**
	 * Returns false when external storage is not mounted or the file is absent; sd_filename is
	 * relative to the storage root.
	 */
	public boolean fileIsOk(String sd_filename) {
		
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return false;

		String filepath = Environment.getExternalStorageDirectory() + "/" + sd_filename;
		File file = new File(filepath);
		
		if (!file.exists()) {
			return false;	
		}
		return true;	
	}

	/**
	 * Runs on every resume, so the title field is refilled from libelle, which onPause has just
	 * updated. An existing note in demo mode whose file is missing gets a bundled sound instead.
	 */
	private void reload() {
		if (!newnote)
			setValue(R.id.edtTitreNote, currentNote.libelle);
		else
			setHint(R.id.edtTitreNote, currentNote.libelle);
		
		soundFile = currentNote.filename;
		if (!newnote && VegaDataContainer.demo && !fileIsOk(soundFile)) {
			loadResource();
		}
		else if (!newnote)
			setSoundLength();
	}
	
	@Override
	public void onResume() {

		super.onResume();        
        
		VegaDataContainer.sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The "colorList" preference is stored as a numeric string and defaults to "1". Values 1
		// to 5 select a background and a label colour; any other number leaves the backgrounds
		// unchanged and the label black.
		int color = Integer.parseInt(VegaDataContainer.sp.getString("colorList", "1"));

        int lblColor = Color.BLACK;
        Drawable drawable = null;
        Drawable drawableOk = null;
        Drawable drawableTable = null;
        if (color == 1) {
        	drawable = getResources().getDrawable(R.drawable.defaultcolor);
            drawableOk = getResources().getDrawable(R.drawable.defaultcolor);
            drawableTable = getResources().getDrawable(R.drawable.defaultcolor);
            lblColor = Color.rgb(76,93,141);
        }
        else if (color == 2) {
        	drawable = getResources().getDrawable(R.drawable.green);
            drawableOk = getResources().getDrawable(R.drawable.green);
            drawableTable = getResources().getDrawable(R.drawable.green);
            lblColor = Color.rgb(97,145,83);
        }
        else if (color == 3) {
        	drawable = getResources().getDrawable(R.drawable.red);
            drawableOk = getResources().getDrawable(R.drawable.red);
            drawableTable = getResources().getDrawable(R.drawable.red);
            lblColor = Color.rgb(193,71,72);
        }
        else if (color == 4) {
        	drawable = getResources().getDrawable(R.drawable.purple);
            drawableOk = getResources().getDrawable(R.drawable.purple);
            drawableTable = getResources().getDrawable(R.drawable.purple);
            lblColor = Color.rgb(107,76,141);
        }
        else if (color == 5) {
        	drawable = getResources().getDrawable(R.drawable.pink);
            drawableOk = getResources().getDrawable(R.drawable.pink);
            drawableTable = getResources().getDrawable(R.drawable.pink);
            lblColor = Color.rgb(184,61,116);
        }
        
        if (drawable != null) {
            ((Button)findViewById(R.id.btnCancel)).setBackgroundDrawable(drawable);
            ((Button)findViewById(R.id.btnOk)).setBackgroundDrawable(drawableOk);
            ((TableLayout)findViewById(R.id.tableLayout1)).setBackgroundDrawable (drawableTable);            
        }
        
        // Text colors
        ChangeColor(R.id.lblTitre, lblColor);
        
        reload();
    }
	
	private void ChangeColor(int ressourceId, int color) {
		TextView tv = (TextView)findViewById(ressourceId);
		
		if (tv != null) {
			tv.setTextColor(color);
		}	
	}


	@Override
	public boolean onSearchRequested() {
		// Returning false disables the search key on this screen.
		return false;
	}		

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on a new note drops it from the array so nothing is kept; the default key handling
		// still runs afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK && newnote)
			VegaDataContainer.notesVocalesArray.remove(currentNote);
		return super.onKeyDown(keyCode, event);
	}

    private class SaveDataTask extends AsyncTask<String, Void, Void> {

        /**
         * Shows a progress dialog while the data file is written in the background. On completion
         * the dialog is dismissed, and the activity finishes if the save followed a deletion.
         */
        private final ProgressDialog dialog = new ProgressDialog(Edition_NoteVocaleActivity.this);

        // can use UI thread here
        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Enregistrement...");
            this.dialog.show();
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected Void doInBackground(final String... args) {
            try {
                // The data file is saved off the UI thread. An IOException is reported to the user, and
                // the dialog still closes.
                VegaDataIO.saveDataFile(Edition_NoteVocaleActivity.this.getApplicationContext());
            } catch (IOException e) {
                e.printStackTrace();
                VegaDataIO.warnSaveFailed(Edition_NoteVocaleActivity.this.getApplicationContext());
            }
            return null;
        }

        // can use UI thread here
        @Override
        protected void onPostExecute(final Void unused) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }

            if (bDeleted) {
                Edition_NoteVocaleActivity.this.finish();
                bDeleted = false;
            }
        }
    }

    private class OnReadyListenerModif implements Dlg_DelDoc.ReadyListener {

        @Override
        public void ready(final String refDoc, final String target) {
            if (currentNote != null) {
                // The tag is cut to at most 23 characters, the log tag length limit that older
                // Android releases enforce.
                Log.d(LOG_TAG.substring(0, Math.min(LOG_TAG.length(), 23)), "Suppression de la note vocale :" + ref + " " + target);

                if (target == "TELONLY")
                    currentNote.removeItem(false);
                else if (target == "TELANDVEGA")
                    currentNote.removeItem(true);

                bDeleted = true;
                new SaveDataTask().execute();

            }
        }
    }
	
}
