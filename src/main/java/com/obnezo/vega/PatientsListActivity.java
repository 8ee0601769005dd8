/*
 * An activity that takes all its behavior from ContactListActivity and adds nothing in onCreate.
 */
package com.obnezo.vega;

import android.os.Bundle;

public class PatientsListActivity extends ContactListActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	}
}
