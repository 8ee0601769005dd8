package com.obnezo.vega;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app under Robolectric, its host here, as a user would: the storage permission is
 * accepted, the splash loads the data, then the login and the feuille de route open. Prints what
 * each screen shows. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-w400dp-h1000dp")
public class VegaStart
{
	@Test
	public void start() throws Exception
	{
		VegaTestSupport.freshProcess();
		System.out.println("== MainSplashActivity: storage permission accepted, loading the data");
		LoginActivity login = VegaTestSupport.startApp();
		System.out.println("== LoginActivity: " + (login.isFinishing() ? "no password asked" : "password asked"));
		FDRListActivity fdr = VegaTestSupport.follow(login, FDRListActivity.class);
		System.out.println("== FDRListActivity: " + ((TextView) fdr.findViewById(R.id.txtBarTitle)).getText()
				+ " - " + ((TextView) fdr.findViewById(R.id.txtDateSlider)).getText());
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("   dialog \"" + org.robolectric.Shadows.shadowOf(dialog).getTitle() + "\": "
					+ org.robolectric.Shadows.shadowOf(dialog).getMessage());
		ListView list = (ListView) fdr.findViewById(R.id.swipe_lv_list);
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("   " + VegaTestSupport.rowText(list, list.getFirstVisiblePosition() + i));
	}
}
