/*
 * Shows a prescription chosen by the "refOrdo" extra for the patient in "refPatient" and lets the
 * user edit free-text notes kept in a separate NVSOrdoComplement. onResume applies the colour
 * theme and then reload, which looks up the prescription, its complement and the patient's
 * appointment for it to fill the title, cotation, prescriber and notes. OK creates a complement on
 * first save, marks its fields, queues a modification task and writes the task file at once;
 * Cancel just finishes.
 */
package com.obnezo.vega;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.obnezo.vega.classes.NVSDate;
import com.obnezo.vega.classes.NVSOrdoComplement;
import com.obnezo.vega.classes.NVSOrdonnance;
import com.obnezo.vega.classes.NVSRendezVous;
import com.obnezo.vega.classes.NVSTasks;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Edition_NoteOrdoActivity extends VegaActivity {

	/** The reference. */
	private String ref;
	/** The reference. */
	private String refOrdo;
	private NVSOrdonnance currentOrdo;
	private NVSOrdoComplement ordoComplement;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// defines the layout to use
		setContentView(R.layout.detailnoteordonnances);

		// get all incoming parameters from the intent
		Bundle extras = getIntent().getExtras();
		ref = extras.getString("refPatient");
		refOrdo = extras.getString("refOrdo");

		// When checkFormalisme returns false, the second heading and its frame are hidden.
		if (VegaDataContainer.checkFormalisme() == false) {
			TextView tv = (TextView) findViewById(R.id.detailordotitre2);
			tv.setVisibility(View.GONE);
			FrameLayout fl = (FrameLayout) findViewById(R.id.frameLayout1);
			fl.setVisibility(View.GONE);
		}

		LinearLayout topBar = (LinearLayout) this.findViewById(R.id.topbar_edit);

		Button bt = (Button) topBar.findViewById(R.id.btnCancel);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		// Relies on reload having run in onResume, so ordoComplement holds the stored complement
		// or null.
		bt = (Button) topBar.findViewById(R.id.btnOk);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				EditText edt = (EditText) findViewById(R.id.edtNotesOrdo);
				boolean bCreate = false;
				// With no stored complement a new one is built, its ref being the current time as
				// twelve digits, two per field from year to second; it joins ordoComplementArray
				// only if the text differs.
				if (ordoComplement == null) {
					ordoComplement = new NVSOrdoComplement();
					ordoComplement.ordoId = refOrdo;
					// init REF
					java.util.Date date = new java.util.Date();
					SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
					ordoComplement.ref = sdf.format(date);
					bCreate = true;
				}

				ordoComplement.modifiedStatut = false;
				// The comparison ignores case, so a change of letter case alone counts as no
				// change and returns CANCEL.
				if (edt.getText().toString()
						.compareToIgnoreCase(ordoComplement.notes) != 0) {
					ordoComplement.notes = edt.getText().toString();
					if (bCreate == true)
						VegaDataContainer.ordoComplementArray.add(ordoComplement);
					ordoComplement.modifiedStatut = true;
				}

				// On a change, the three fields are marked, a task of kTaskNatureModified is
				// queued even for a new complement, and the task file is saved immediately.
				if (ordoComplement.modifiedStatut) {
					ordoComplement.modifyItem("NUMORDO");
					ordoComplement.modifyItem("NOTES");
					ordoComplement.modifyItem("IDORDO_COMPLEMENT");
					// modify task
					VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureModified, ordoComplement);
					VegaDataContainer.taskArray.saveTaskFile();
					setResult(VegaDataContainer.VALIDATE);
				} else
					setResult(VegaDataContainer.CANCEL);

				finish();

			}
		});

		TextView tv = (TextView) findViewById(R.id.txtBarTitle);
		tv.setText("Ordonnance");

	}

	/**
	 * The prescription is used without a null check, so refOrdo must exist; the prescriber comes
	 * from the appointment linking patient and prescription, shown as "Inconnu" when there is
	 * none.
	 */
	private void reload(String refPatient) {
		currentOrdo = VegaDataContainer.ordoArray.getOrdonnance(refOrdo);
		ordoComplement = VegaDataContainer.ordoComplementArray
				.getOrdonnanceComplement(currentOrdo.ref);

		NVSRendezVous rdv = VegaDataContainer.rdvArray.getRDVPatientAndOrdonnance(refPatient,
				currentOrdo.ref);

		TextView txtBarTitle = (TextView) findViewById(R.id.detailordotitre1);
		txtBarTitle.setText("Cotation de l'ordonnance du "
				+ NVSDate.formatDate(currentOrdo.dateOrdonnance, "dd/MM/yyyy"));

		txtBarTitle = (TextView) findViewById(R.id.txtCotation);
		txtBarTitle.setText(currentOrdo.cotationActes);

		// Prescripteur
		txtBarTitle = (TextView) findViewById(R.id.txtPrescripteur);
		if (rdv != null)
			txtBarTitle.setText(VegaDataContainer.psArray
					.getNomPrenom(rdv.refProfessionnelSante));
		else
			txtBarTitle.setText("Inconnu");

		EditText edt = (EditText) findViewById(R.id.edtNotesOrdo);
		if (ordoComplement == null)
			edt.setText("");
		else
			edt.setText(ordoComplement.notes);

	}

	@Override
	public void onResume() {
		super.onResume();

		int idColor = Color.BLACK;
		Drawable draw = null;
		Drawable draw2 = null;
		Drawable draw3 = null;

		TableLayout master = (TableLayout) findViewById(R.id.tableLayout1);

		// Reads the shared preferences already stored in VegaDataContainer.sp instead of fetching
		// them here.
		String valColor = VegaDataContainer.sp.getString("colorList", "1");
		int valColor2 = Integer.parseInt(valColor);

		// Unlike the note screen, the table gets a header drawable matching each of the five
		// themes; other values leave backgrounds unchanged and labels black.
		if (valColor2 == 1) {
			draw = getResources().getDrawable(R.drawable.defaultcolor);
			draw2 = getResources().getDrawable(R.drawable.defaultcolor);
			draw3 = getResources().getDrawable(R.drawable.header);
			idColor = Color.rgb(76, 93, 141);
		} else if (valColor2 == 2) {
			draw = getResources().getDrawable(R.drawable.green);
			draw2 = getResources().getDrawable(R.drawable.green);
			draw3 = getResources().getDrawable(R.drawable.header_green);
			idColor = Color.rgb(97, 145, 83);
		} else if (valColor2 == 3) {
			draw = getResources().getDrawable(R.drawable.red);
			draw2 = getResources().getDrawable(R.drawable.red);
			draw3 = getResources().getDrawable(R.drawable.header_red);
			idColor = Color.rgb(193, 71, 72);
		} else if (valColor2 == 4) {
			draw = getResources().getDrawable(R.drawable.purple);
			draw2 = getResources().getDrawable(R.drawable.purple);
			draw3 = getResources().getDrawable(R.drawable.header_purple);
			idColor = Color.rgb(107, 76, 141);
		} else if (valColor2 == 5) {
			draw = getResources().getDrawable(R.drawable.pink);
			draw2 = getResources().getDrawable(R.drawable.pink);
			draw3 = getResources().getDrawable(R.drawable.header_pink);
			idColor = Color.rgb(184, 61, 116);
		}

		if (draw3 != null) {
			Button bt1 = (Button) findViewById(R.id.btnCancel);
			bt1.setBackgroundDrawable(draw);
			Button bt2 = (Button) findViewById(R.id.btnOk);
			bt2.setBackgroundDrawable(draw2);
		}

		if (draw3 != null)
			master.setBackgroundDrawable(draw3);

		TextView tw = (TextView) this.findViewById(R.id.detailordotitre1);
		tw.setTextColor(idColor);
		tw = (TextView) this.findViewById(R.id.detailordotitre2);
		tw.setTextColor(idColor);

		// reload runs after theming on every resume, so notes typed but not yet confirmed are
		// replaced by the stored text.
		reload(ref);
	}

}
