package com.obnezo.vega;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

/**
 * Offers to text or call the given number.
 */
public class Dlg_SMS_Tel extends Dialog implements
  android.view.View.OnClickListener 
{
	public interface ReadyListener 
	{
		public void ready(String choix);
	}
	
	private Context ctx;
	private String tel;
	private Button smsButton, telButton, cancelButton;
	
	public interface DlgSmsTelListener {
		void askPhonePermission();
	}
	
	private DlgSmsTelListener dlgSmsTelListener;
	
	public Dlg_SMS_Tel(Context context, String tel) 
	{
	      super(context);
	      this.ctx = context;
	      this.tel = tel;
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dlg_sms_tel);
		
		smsButton = (Button) findViewById(R.id.btnSMS);
		telButton = (Button) findViewById(R.id.btnTelephone);
		cancelButton = (Button) findViewById(R.id.btnQuitter);

		smsButton.setOnClickListener(this);
		telButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.btnTelephone:
				// Does not dial itself. Without a listener set, this button does nothing; the call
				// is placed only by sendCall.
				if (dlgSmsTelListener != null) dlgSmsTelListener.askPhonePermission();
				break;

			case R.id.btnSMS:
				try {
					Intent smsIntent = new Intent(Intent.ACTION_VIEW);
					// ACTION_VIEW with an "sms:" URI opens a messaging app for the number. If none
					// can handle it, a message says so and the dialog stays open.
					smsIntent.setData(Uri.parse("sms:" + tel));
					ctx.startActivity(smsIntent);
					dismiss();
				} catch (Exception e) {
					Toast.makeText(ctx, "Impossible d'envoyer un SMS", Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.btnQuitter:
				dismiss();
				break;

		}
	  
  }
  
  /**
   * ACTION_CALL dials immediately and requires the CALL_PHONE permission. On any failure a message
   * says so and the dialog stays open.
   */
  public void sendCall() {
	try {
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:" + tel));
		ctx.startActivity(callIntent);
		dismiss();
	} catch (Exception e) {
		Toast.makeText(ctx, "Impossible de passer l'appel", Toast.LENGTH_LONG).show();
	}
  }
  
  	public void setDlgSmsTelListener (DlgSmsTelListener dlgSmsTelListener) {
		this.dlgSmsTelListener = dlgSmsTelListener;
	}
  
}
