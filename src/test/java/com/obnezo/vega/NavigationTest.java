/*
 * Robolectric tests of moving between screens and of the settings: menu items and bottom-bar
 * buttons launch their activities, a colour chosen in the settings themes the next screen opened,
 * the header and remark options change the list and the detail, and Back must be pressed twice to
 * leave the day list. Each test starts from a fresh process and checks backgrounds through the
 * resource id each drawable was created from.
 */
package com.obnezo.vega;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 5 (navigation: menu, bottom bar, theme, double Back) and 6 (settings). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-w400dp-h1000dp")
public class NavigationTest
{
	@Before
	public void setUp()
	{
		VegaTestSupport.freshProcess();
	}

	private static int resId(Drawable d)
	{
		// Robolectric's shadow records which resource a drawable was loaded from, so themes are
		// compared by resource id.
		return shadowOf(d).getCreatedFromResId();
	}

	@Test
	public void colourChosenInTheSettingsIsTheThemeOfTheNextScreen()
	{
		FDRListActivity fdr = VegaTestSupport.startToFDR();
		// Before any choice the bottom bar uses the default header drawable.
		assertEquals(R.drawable.header, resId(fdr.findViewById(R.id.bottombarlayout).getBackground()));
		fdr.findViewById(R.id.btnParam).performClick();
		PreferencesActivity prefs = VegaTestSupport.follow(fdr, PreferencesActivity.class);
		assertEquals("Paramètres", ((TextView) prefs.findViewById(R.id.txtBarTitle)).getText().toString());

		// The settings screen repaints itself at once, while screens opened afterwards, such as
		// the patients list, take the green theme when they are created.
		prefs.findViewById(R.id.rbVert).performClick();
		assertEquals(R.drawable.header_green, resId(prefs.findViewById(R.id.tableLayout1).getBackground()));
		prefs.finish();

		fdr.findViewById(R.id.btnPatients).performClick();
		PatientsListActivity patients = VegaTestSupport.follow(fdr, PatientsListActivity.class);
		assertEquals(R.drawable.header_green, resId(patients.findViewById(R.id.tableLayout1).getBackground()));
		assertEquals(R.drawable.header_green, resId(patients.findViewById(R.id.bottombarlayout).getBackground()));
		assertEquals(R.drawable.green, resId(patients.findViewById(R.id.btnFR).getBackground()));
	}

	@Test
	public void headerAndRemarkOptionsChangeTheDetailAndTheFeuilleDeRoute()
	{
		FDRListActivity fdr = VegaTestSupport.startToFDR();
		ListView list = (ListView) fdr.findViewById(R.id.swipe_lv_list);
		assertTrue(VegaTestSupport.rowText(list, 2).endsWith("Malentendant : sonner longtemps"));
		fdr.findViewById(R.id.btnParam).performClick();
		PreferencesActivity prefs = VegaTestSupport.follow(fdr, PreferencesActivity.class);
		// The remark option starts checked, so clicking it turns it off.
		assertTrue(((android.widget.CheckBox) prefs.findViewById(R.id.cbCotation)).isChecked());
		prefs.findViewById(R.id.rbEntete).performClick();
		prefs.findViewById(R.id.cbCotation).performClick();
		prefs.finish();

		// A new day list is started so that it reads the changed options; row 2 then ends with a
		// different text.
		FDRListActivity again = VegaTestSupport.startToFDR();
		list = (ListView) again.findViewById(R.id.swipe_lv_list);
		assertTrue(VegaTestSupport.rowText(list, 2).endsWith("Prise de sang à jeun"));
		again.findViewById(R.id.btnPatients).performClick();
		PatientsListActivity patients = VegaTestSupport.follow(again, PatientsListActivity.class);
		ListView rows = (ListView) patients.findViewById(R.id.listContact);
		shadowOf(rows).performItemClick(0);
		Affichage_DetailContactActivity detail = VegaTestSupport.follow(patients, Affichage_DetailContactActivity.class);
		// With the header option chosen, both header sections of the detail are hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.HeaderCoordonnees).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.headerNom).getVisibility());
	}

	@Test
	public void menuAndBottomBarOpenTheirScreens()
	{
		FDRListActivity fdr = VegaTestSupport.startToFDR();
		// Menu items only start their screens; the intent is read without following it.
		shadowOf(fdr).clickMenuItem(R.id.SynchroMenu);
		assertEquals(SynchroActivity.class.getName(), shadowOf(fdr).getNextStartedActivity().getComponent().getClassName());
		shadowOf(fdr).clickMenuItem(R.id.ParamMenu);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(fdr).getNextStartedActivity().getComponent().getClassName());

		fdr.findViewById(R.id.btnContacts).performClick();
		ContactListActivity contacts = VegaTestSupport.follow(fdr, ContactListActivity.class);
		// The contacts button finishes the day list as it opens contacts.
		assertTrue(fdr.isFinishing());
		contacts.findViewById(R.id.btnPatients).performClick();
		PatientsListActivity patients = VegaTestSupport.follow(contacts, PatientsListActivity.class);
		patients.findViewById(R.id.btnFR).performClick();
		VegaTestSupport.follow(patients, FDRListActivity.class);
	}

	private static void pressBack(FDRListActivity fdr)
	{
		// Both the down and the up event are sent, as a real key press gives.
		fdr.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		fdr.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backTwiceLeavesTheFeuilleDeRoute()
	{
		FDRListActivity fdr = VegaTestSupport.startToFDR();
		pressBack(fdr);
		// The first Back only shows a toast; the second finishes the screen and clears
		// FDRCurrentDate.
		assertFalse(fdr.isFinishing());
		assertEquals("Appuyez sur retour pour quitter", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		pressBack(fdr);
		assertTrue(fdr.isFinishing());
		assertNull(VegaDataContainer.FDRCurrentDate);
	}
}
