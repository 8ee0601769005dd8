/*
 * Asks whether to link a new contact or an existing one. The two choice buttons pass "NEWCONTACT"
 * or "SEARCHCONTACT" to the ReadyListener given at construction and then close the dialog; the
 * quit button closes it without calling the listener.
 */
package com.obnezo.vega;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Dlg_AddLinkedContact extends Dialog implements
  android.view.View.OnClickListener 
{
	public interface ReadyListener 
	{
		/**
		 * Receives one of the two choice strings from onClick.
		 */
		public void ready(String choix);
	}
	
	private ReadyListener readyListener;
	private Button newButton, searchButton, cancelButton;

	public Dlg_AddLinkedContact(Context context, ReadyListener readyListener) 
	{
	      super(context);
	      this.readyListener = readyListener;
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dlg_addlinkedcontact);
		
		newButton = (Button) findViewById(R.id.btnNewContact);
		searchButton = (Button) findViewById(R.id.btnSearchContact);
		cancelButton = (Button) findViewById(R.id.btnQuitter);

		newButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.btnNewContact:				
			// dismiss() runs only after ready() returns. If the listener throws, the exception is
			// caught and printed, and the dialog stays open.
			try 
			{
				readyListener.ready("NEWCONTACT");
				dismiss();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			break;
			
		case R.id.btnSearchContact:							
			try 
			{
				readyListener.ready("SEARCHCONTACT");
				dismiss();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			break;
			
		case R.id.btnQuitter:
			// Quitting makes no callback, so the caller receives no choice at all.
			dismiss();
			break;
			
		}
	}
}
