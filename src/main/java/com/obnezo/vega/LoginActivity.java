/*
 * Guards entry to FDRListActivity with the stored password. onCreate skips the prompt and opens
 * the list straight away when demo mode is on or no password is set. Otherwise the soft keyboard
 * opens and onClick checks the entry. A match opens the list, while cancel or a third wrong entry
 * finishes with LOGINFAILED. onResume reloads the shared preferences and applies the chosen colour
 * theme.
 */
package com.obnezo.vega;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class LoginActivity extends Activity implements View.OnClickListener{

    /**
     * Wrong entries so far; the third one ends the screen.
     */
    int nNbFailedResponse = 0;
    Button btnOk;
    Button btnCancel;

    /**
     * Set only when no password prompt is needed.
     */
    private boolean bMustRun;

    AlertDialog.Builder alert = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_login);

        btnOk = (Button)findViewById(R.id.btnOk);
        btnOk.setOnClickListener(this);

        btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        // No password needed in demo mode or when none is set
        if( VegaDataContainer.demo || VegaDataContainer.pwd.equalsIgnoreCase("") ){
            setResult(VegaDataContainer.LOGINOK);
            bMustRun = true;
        }

        // Finishing right after starting the list keeps the prompt out of the back stack.
        if( bMustRun ) {
            startMain();

            finish();
        }
        else {
        	InputMethodManager immgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        	immgr.toggleSoftInput(0, 0);       	
        }

        ((EditText)findViewById(R.id.pwd)).setOnEditorActionListener( new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // The keyboard's Done key acts as the OK button; returning false leaves the
                // default Done handling in place.
                if( actionId == EditorInfo.IME_ACTION_DONE ) {
                	btnOk.performClick();                 
                }
                return false;
            }

        });
    }

    private void startMain( ) {

        Intent intent = new Intent(this, FDRListActivity.class);
        // CLEAR_TOP removes any activities above an existing FDRListActivity in the task before it
        // is shown.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

     @Override
    public void onClick(View v) {

         if( v.getId() == R.id.btnOk ) {
        	 EditText etPassword = (EditText)findViewById(R.id.pwd);
        	 String requestedPassword = etPassword.getText().toString();

        	 // Case is ignored, so an entry that differs only in letter case is accepted.
        	 if( requestedPassword.compareToIgnoreCase(VegaDataContainer.pwd) == 0 ) {
        		 startMain();
        		 finish();
        	 }
        	 else {
        		 nNbFailedResponse ++;
        		 
        		 Toast.makeText(
        				 getBaseContext(),
        				 "Mot de passe erronné",
        				 Toast.LENGTH_SHORT).show();
        	 } 	 

   			 // Checked after every OK tap, so the third wrong entry finishes with LOGINFAILED.
   			 if( nNbFailedResponse >= 3 ) {
   				setResult(VegaDataContainer.LOGINFAILED);
   				finish();
   			 }
         }
         else if( v.getId() == R.id.btnCancel ) {
        	 setResult(VegaDataContainer.LOGINFAILED);
        	 finish();
         }

    }
    
    @Override
	public void onResume() {
        super.onResume();

        // The shared preferences in VegaDataContainer are refreshed each time the screen comes
        // back.
        VegaDataContainer.sp = PreferenceManager.getDefaultSharedPreferences(this);
        LinearLayout bottomBar = (LinearLayout)findViewById(R.id.included_bottombar);

        // Apply the colour theme chosen in the preferences
        int colorIndex = Integer.parseInt(VegaDataContainer.sp.getString("colorList", "1"));
        Drawable dOk = null;
        Drawable dCancel;
        Drawable dTitle;
        int textColor;

        // colorList is stored as a string; 1 to 5 each pick a drawable and a text colour, and a
        // value that is not a number makes parseInt throw.
        if( colorIndex == 1 ) {
            dOk = getResources().getDrawable(R.drawable.defaultcolor);
            dCancel = getResources().getDrawable(R.drawable.defaultcolor);
            dTitle = getResources().getDrawable(R.drawable.defaultcolor);
            textColor = Color.rgb(76, 93, 141);
        }
        else if( colorIndex == 2 ) {
            dOk = getResources().getDrawable(R.drawable.green);
            dCancel = getResources().getDrawable(R.drawable.green);
            dTitle = getResources().getDrawable(R.drawable.green);
            textColor = Color.rgb(97, 145, 83);
        }
        else if( colorIndex == 3 ) {
            dOk = getResources().getDrawable(R.drawable.red);
            dCancel = getResources().getDrawable(R.drawable.red);
            dTitle = getResources().getDrawable(R.drawable.red);
            textColor = Color.rgb(193, 71, 72);
        }
        else if( colorIndex == 4 ) {
            dOk = getResources().getDrawable(R.drawable.purple);
            dCancel = getResources().getDrawable(R.drawable.purple);
            dTitle = getResources().getDrawable(R.drawable.purple);
            textColor = Color.rgb(107, 76, 141);
        }
        else if( colorIndex == 5 ) {
            dOk = getResources().getDrawable(R.drawable.pink);
            dCancel = getResources().getDrawable(R.drawable.pink);
            dTitle = getResources().getDrawable(R.drawable.pink);
            textColor = Color.rgb(184, 61, 116);
        }
        else {
            // Any other number gives black text and keeps the layout's backgrounds, since dOk
            // stays null and the drawable step below is skipped.
            textColor = Color.BLACK;
            dCancel = null;
            dTitle = null;
        }

        ChangeColor(R.id.lbl1, textColor);
        ChangeColor(R.id.lbl2, textColor);

        if( dOk != null ) {
            btnOk.setBackgroundDrawable(dOk);
            btnCancel.setBackgroundDrawable(dCancel);
            ((ImageView)findViewById(R.id.title)).setBackgroundDrawable(dTitle);
        }
    }

    private void ChangeColor(int viewId, int color) {
        TextView tv = (TextView)findViewById(viewId);
        // Ids missing from the layout are skipped.
        if( tv != null ) {
            tv.setTextColor(color);
        }
    }

}
