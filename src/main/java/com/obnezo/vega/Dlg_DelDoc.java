/*
 * Asks how far a document deletion should go and reports the answer for the stored ref. onCreate
 * adapts the buttons to kind. Each choice then sends "TELONLY" or "TELANDVEGA" to the
 * ReadyListener along with that ref, and quit cancels the dialog.
 */
package com.obnezo.vega;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class Dlg_DelDoc extends Dialog implements android.view.View.OnClickListener 
{
	public interface ReadyListener 
	{
		public void ready(String ref, String choice);
	}
	
	private ReadyListener readyListener;
	private Button telButton, telandvegaButton, cancelButton;
	private String ref;
	/**
	 * Read only in onCreate, so it must be non-null and set before the dialog is first shown.
	 */
	public String kind;
	
	public Dlg_DelDoc(Context context, ReadyListener readyListener, String kind, String ref) 
	{
	      super(context);
	      this.readyListener = readyListener;
	      this.kind = kind;
	      this.ref = ref;
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	        super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dlg_deldoc);
		
		telButton = (Button) findViewById(R.id.btnTelOnly);
		telandvegaButton = (Button) findViewById(R.id.btnTelAndVega);
		cancelButton = (Button) findViewById(R.id.btnQuitter);
		
		// Kind "C" offers only the full deletion. Kind "L" keeps both buttons but relabels them as
		// "for this patient" versus "for all patients".
		if (kind.equalsIgnoreCase("C")) telButton.setVisibility(View.GONE);
		if (kind.equalsIgnoreCase("L")) 
		{
			telButton.setText("pour ce patient");
			telandvegaButton.setText("pour tous les patients");
		}
		
		telandvegaButton.setOnClickListener(this);
		telButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.btnTelOnly:	
			// dismiss() follows ready(), so on an exception from the listener the dialog stays
			// open and says the deletion failed.
			try 
			{
				readyListener.ready(ref, "TELONLY");
				dismiss();
			}
			catch (Exception e) 
			{
				Toast.makeText(getContext(), "La suppression du document a échoué.", Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.btnTelAndVega:							
			try 
			{
				readyListener.ready(ref, "TELANDVEGA");
				dismiss();
			}
			catch (Exception e1) 
			{
				Toast.makeText(getContext(), "La suppression du document a échoué.", Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.btnQuitter:
			// Unlike dismiss(), cancel() also fires any cancel listener set on the dialog before
			// closing it.
			cancel();
			break;
			
		}
	}
}
