/*
 * Shows the contacts linked to one patient, in sections: the attending doctor, the prescribing
 * doctors, contacts grouped by profession, and contacts with no profession. onCreate reads the
 * patient reference from the "ref" extra and wires the top-bar button to Dlg_AddLinkedContact.
 * onResume applies the theme drawables and calls reload, which clears and rebuilds the whole list
 * from VegaDataContainer. The dialog listener either creates a contact and opens the editor, or
 * opens the contact list to pick one. onActivityResult then records a contact–patient link, queues
 * tasks and saves in the background through SaveDataTask; the static patient and newContact carry
 * state between these steps.
 */
package com.obnezo.vega;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TableLayout;
import android.widget.TextView;

import com.obnezo.vega.classes.NVSBeneficiaire;
import com.obnezo.vega.classes.NVSContact;
import com.obnezo.vega.classes.NVSDate;
import com.obnezo.vega.classes.NVSLienContactBeneficiaire;
import com.obnezo.vega.classes.NVSMedecin;
import com.obnezo.vega.classes.NVSTasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class linkedContactActivity extends VegaActivity {

    /**
     * Shows a progress dialog on the UI thread, writes the data file on a worker thread, then
     * closes the dialog; it is started with no arguments, so the String parameters go unused.
     */
    private class SaveDataTask extends AsyncTask<String, Void, Void> {
        /**
         * Built when the task is constructed, which happens in onActivityResult on the UI thread,
         * so it is tied to this activity's window.
         */
        private final ProgressDialog dialog = new ProgressDialog(linkedContactActivity.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Enregistrement...");
            dialog.show();
        }

        @Override
        protected Void doInBackground(final String... arg0) {
            try {

                // An IOException is reported to the user. The dialog still closes and nothing is retried.
                VegaDataIO.saveDataFile(getApplicationContext());
            } catch (IOException e) {
                e.printStackTrace();
                VegaDataIO.warnSaveFailed(getApplicationContext());
            }

            return null;
        }

        // can use UI thread here
        @Override
        protected void onPostExecute(final Void unused) {
            // The check avoids dismissing a dialog that is no longer showing.
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }

        }
    }
    /**
     * c and m serve as loop cursors inside reload and are overwritten on each pass, so listeners
     * must not read them; reload copies the values they need into final locals.
     */
    NVSContact c = null;
    NVSMedecin m = null;
    LinearLayout layoutMedecinTraitant;
    LinearLayout MainLayout;
    /**
     * Set by reload and read by the click listeners, the dialog listener and onActivityResult, so
     * those paths need reload to have run at least once.
     */
    static NVSBeneficiaire patient;
    /**
     * Holds the contact created for the NEWCONTACT choice until onActivityResult either links it
     * or removes it.
     */
    static NVSContact newContact;
    /**
     * Keeps the int default of 0 and is passed to startActivityForResult; onActivityResult
     * branches on the result code only.
     */
    int requestCode;
    /**
     * Patient reference from the launching intent; reload uses it for the lookup, and contact rows
     * pass it on as "refpatient".
     */
    String ref;
    String refPatient;



    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // The list is not built here; onResume calls reload afterwards, so the first display and
        // each return to this screen go through the same rebuild.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.contactspatient);
        LinearLayout inc = (LinearLayout)findViewById(R.id.included_topbar);
        TextView tv = (TextView)inc.findViewById(R.id.txtBarTitle);
        tv.setText("Contacts du patient");
        ImageButton right = (ImageButton) inc.findViewById(R.id.imgBarR);
        right.setImageResource(R.drawable.new_44x44);
        right.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                final Dlg_AddLinkedContact myDialog = new Dlg_AddLinkedContact(v.getContext(), new OnReadyListenerModif());
                myDialog.setTitle("Que souhaitez-vous faire ?");
                myDialog.show();
            }
        });

        final Intent intent = getIntent();
        // The activity must be started with extras containing "ref", because getExtras() is
        // dereferenced directly.
        ref = intent.getExtras().getString("ref");


    }

    /**
     * removeAllViews comes first, so calling this on every onResume rebuilds the list instead of
     * appending a second copy. The sections are added in a fixed order: attending doctor,
     * prescribers, contacts by profession, then "Autres contacts".
     */
    private void reload(final String ref) {

        this.MainLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		this.MainLayout.removeAllViews();
		this.MainLayout.setBackgroundResource(R.drawable.background_iphone_edit_320x13);


		final Rect margin = new Rect(0, 10, 0, 10);
		this.layoutMedecinTraitant = new LinearLayout(getBaseContext());
		this.layoutMedecinTraitant.setOrientation(LinearLayout.VERTICAL);
		this.MainLayout.addView(this.layoutMedecinTraitant);

		// The reference must resolve to a patient, because the lines below dereference it without
		// a null check.
		this.patient = VegaDataContainer.patientArray.getPatient(ref);

        LinearLayout myLayout;
        NVSMedecin med;

		if (this.patient.isMedecinTraitantDefined()) {

			addTextToView(
					getBaseContext(),
					this.layoutMedecinTraitant,
					"Médecin traitant",
					Gravity.CENTER,
					Typeface.BOLD,
					20,
					margin,
					getThemedColor(),
					-1,
					false);
			myLayout = new LinearLayout(getBaseContext());
			myLayout.setOrientation(LinearLayout.VERTICAL);
			myLayout.setGravity(Gravity.CENTER);
			myLayout.setPadding(0, 0, 4, 0);
			this.layoutMedecinTraitant.addView(myLayout);
			myLayout.setBackgroundResource(R.drawable.item_background);

			// When the doctor is found, myLayout is replaced by the returned row, so the
			// background and click listener below go on that row; when it is null they go on the
			// empty section container instead.
			med = VegaDataContainer.medecinsArray.getMedecin(this.patient.refMedecinTraitant);
			if (med != null) {

                final String str = med.getNomPrenom();
				myLayout = addTextToView(getBaseContext(),
						myLayout, str, Gravity.CENTER, -1, 15,
						null, Color.BLACK, -1, true);

			}
            myLayout.setBackgroundResource(R.drawable.emptycell);
            myLayout.setOnClickListener(new View.OnClickListener() {

                public void onClick(final View v) {

                    final Intent intent = new Intent(linkedContactActivity.this,
                            Affichage_DetailContactActivity.class);
                    intent.putExtra("ref", patient.refMedecinTraitant);
                    intent.putExtra("kind", "M");
                    intent.putExtra("refpatient", patient.ref);
                    intent.putExtra("addtitle", " Traitant");
                    startActivity(intent);
                }
            });

		}


        // The list comes from this patient's prescriptions, with the attending doctor's reference
        // also passed to the lookup.
        final ArrayList<String> MedecinPrescripteurs = VegaDataContainer.ordoArray.getMedecinPrescripteurArray(this.patient.ref, this.patient.refMedecinTraitant);
        final int size = MedecinPrescripteurs.size();

        if (size > 0) {
            String title = "Médecins prescripteurs";
            // The heading is singular when there is exactly one prescriber; for example, 3
            // prescribers give "Médecins prescripteurs".
            if(size == 1) {
                title = "Médecin prescripteur";
            }

            addTextToView(
                    getBaseContext(),
                    this.layoutMedecinTraitant,
                    title,
                    Gravity.CENTER,
                    Typeface.BOLD,
                    20,
                    margin,
                    getThemedColor(),
                    -1,
                    false);

            myLayout = new LinearLayout(getBaseContext());
            myLayout.setOrientation(LinearLayout.VERTICAL);
            myLayout.setGravity(Gravity.CENTER);
            this.layoutMedecinTraitant.addView(myLayout);
            myLayout.setBackgroundResource(R.drawable.item_background);

            for (int i = 0; i < MedecinPrescripteurs.size(); i++) {
                this.m = VegaDataContainer.medecinsArray.getMedecin(MedecinPrescripteurs.get(i));

                if (this.m != null) {

                    final String str = this.m.getNomPrenom();
                    // Copied into a final local because the field m is overwritten on the next
                    // iteration before any click happens.
                    final String refMedecin = this.m.ref;

                    LinearLayout layout1;
                    layout1 = addTextToView(getBaseContext(), myLayout, str,
                            Gravity.CENTER, -1, 15, margin, Color.BLACK, -1,
                            true);
                    layout1.setBackgroundResource(R.drawable.emptycell);
                    layout1.setOnClickListener(new View.OnClickListener() {

                        public void onClick(final View v) {

                            final Intent intent = new Intent(linkedContactActivity.this,
                                    Affichage_DetailContactActivity.class);
                            intent.putExtra("ref", refMedecin);
                            intent.putExtra("refpatient", patient.ref);
                            intent.putExtra("kind", "M");
                            intent.putExtra("prescripteur", true);
                            intent.putExtra("addtitle", " Prescripteur");
                            startActivity(intent);
                        }
                    });

                    // A separator follows each row except when the index is the last one in the
                    // list.
                    if (i != MedecinPrescripteurs.size() - 1) {
                        addSpace(getBaseContext(), myLayout, 2, Color.rgb(200, 200, 200));
                    }
                }

            }
        }


        LinearLayout layout = null;
		boolean showTitle = true;
		// References of the contacts linked to this patient; contacts are resolved from them
		// twice, once sorted and once in link order.
		final ArrayList<String> contacts = VegaDataContainer.lienContactBeneficiaire.getContactForPatient(patient.ref);
		if (contacts.size() > 0) {

			// The profession of the previous row. A new heading and section container start
			// whenever the profession changes, so the grouping depends on the order Sort returns.
			String ProOld = "";

            ArrayList<NVSContact> myArray = Sort(contacts);

            for (int i = 0; i < myArray.size(); i++) {
                this.c = myArray.get(i);
                if (this.c != null) {
                    // ref1 is captured as a final local because the field c changes before the
                    // listener runs.
                    final String ref1 = c.ref;
                    final String prof = this.c.profession;
                    // Contacts with an empty profession are skipped here and shown by the second
                    // pass under "Autres contacts".
                    if (!prof.equalsIgnoreCase("")) {

                        if (!ProOld.equalsIgnoreCase(prof)) {

                            ProOld = prof;

                            addTextToView(getBaseContext(),
                                    this.layoutMedecinTraitant, prof,
                                    Gravity.CENTER, Typeface.BOLD, 20, margin,
                                    getThemedColor(), -1, false);
                            layout = new LinearLayout(getBaseContext());
                            layout.setOrientation(LinearLayout.VERTICAL);
                            layout.setGravity(Gravity.CENTER);
                            this.layoutMedecinTraitant.addView(layout);
                            layout.setBackgroundResource(R.drawable.item_background);
                        }

                        final String str = this.c.getNomPrenom();

                        final LinearLayout layout1 = addTextToView(getBaseContext(),
                                layout, str, Gravity.CENTER, -1, 15, margin,
                                Color.BLACK, -1, true);
                        layout1.setBackgroundResource(R.drawable.emptycell);
                        layout1.setOnClickListener(new View.OnClickListener() {

                            public void onClick(final View v) {

                                final Intent intent = new Intent(linkedContactActivity.this,
                                        Affichage_DetailContactActivity.class);
                                intent.putExtra("ref", ref1);
                                intent.putExtra("kind", "C");
                                intent.putExtra("Linked", true);
                                intent.putExtra("refpatient", ref);
                                startActivity(intent);
                            }
                        });
                        // A separator only between two rows of the same profession's section.
                        if (i != myArray.size() - 1 && prof.equalsIgnoreCase(myArray.get(i + 1).profession)) {
                            addSpace(getBaseContext(), layout, 1, Color.rgb(200,
                                    200, 200));
                        }
                    }
                }
            }
            //Autres contacts
			c = null;
			// The second pass walks the unsorted reference list. The single "Autres contacts"
			// heading and container are created on the first contact with no profession, and
			// showTitle stops them from being created again.
			for (int i = 0; i < contacts.size(); i++) {
				c = VegaDataContainer.contactArray.getContact(contacts.get(i));
				if (c != null) {
					final String ref1 = c.ref;
					final String prof = c.profession;
					if (prof.equalsIgnoreCase("")) {
						if (showTitle) {
							addTextToView(getBaseContext(),
									this.layoutMedecinTraitant, "Autres contacts",
									Gravity.CENTER, Typeface.BOLD, 20, margin,
									getThemedColor(), -1, false);
							layout = new LinearLayout(getBaseContext());
							layout.setOrientation(LinearLayout.VERTICAL);
							layout.setGravity(Gravity.CENTER);
							this.layoutMedecinTraitant.addView(layout);
							layout.setBackgroundResource(R.drawable.item_background);
							showTitle = false;
						}

						final String str = c.getNomPrenom();
						final LinearLayout layout1 = addTextToView(getBaseContext(),
								layout, str, Gravity.CENTER, -1, 15, margin,
								Color.BLACK, -1, true);
						layout1.setBackgroundResource(R.drawable.emptycell);
						layout1.setOnClickListener(new View.OnClickListener() {

							public void onClick(final View v) {

								final Intent intent = new Intent(linkedContactActivity.this,
										Affichage_DetailContactActivity.class);
								intent.putExtra("ref", ref1);
								intent.putExtra("kind", "C");
								intent.putExtra("Linked", true);
								intent.putExtra("refpatient", ref);
                                startActivity(intent);
							}
						});
						// The separator test uses the index in the full reference list, not the
						// count of rows with no profession.
						if (i != contacts.size() - 1) {
							addSpace(getBaseContext(), layout, 1, Color.rgb(200,
									200, 200));
						}
					}
				}
			}
			// The field is reset so no contact stays referenced after the rebuild.
			c = null;
		}
    }

    /**
     * Resolves each reference to a contact, drops references that find none, sets sortNature to 1
     * on each contact found, and orders them by NVSContact's natural ordering. For example, three
     * references with one unknown give two sorted contacts, so the result is never longer than the
     * input.
     */
    private ArrayList<NVSContact> Sort(ArrayList<String> myArray){

        // Contains only non-null contacts, so the look-ahead in reload can read the next element's
        // profession without a null check.
        final ArrayList<NVSContact> ret = new ArrayList<NVSContact>();

        for(int i=0;i<myArray.size();i++){
            NVSContact c = VegaDataContainer.contactArray.getContact(myArray.get(i));
            if(c!=null){
                c.sortNature=1;
                ret.add(c);
            }
        }


        Collections.sort(ret);

        return ret;
    }

    /**
     * Maps the "colorList" preference (default "1") to the heading text color. Values 1 to 5 each
     * pick a color, and any other number falls back to the color for 1; for example, "3" gives
     * rgb(193,71,72). The stored value must be numeric, because parseInt throws otherwise.
     */
    private int getThemedColor(){

        int color;
        final int themedColor = Integer.parseInt(VegaDataContainer.sp.getString("colorList", "1"));
        if(themedColor==1){
            color = Color.rgb(76,93,141);
        }
        else if(themedColor==2){
            color = Color.rgb(97,145,83);
        }
        else if(themedColor==3){
            color = Color.rgb(193,71,72);
        }
        else if(themedColor==4){
            color = Color.rgb(107,76,141);
        }
        else if(themedColor==5){
            color = Color.rgb(184,61,116);
        }
        else{
            color = Color.rgb(76,93,141);
        }

        return color;
    }

    @Override
    public void onResume() {
        // Runs each time the screen returns to the front, including after onActivityResult, so the
        // list rebuilt below shows links added by the editor or the search screen.
        super.onResume();

        Drawable d = null;
        Drawable d2 = null;
        TableLayout scroll = (TableLayout) this.findViewById(R.id.tableLayout1);
        ImageButton l = (ImageButton) this.findViewById(R.id.imgBarL);
        // The left bar button is hidden on this screen.
        l.setVisibility(ImageButton.INVISIBLE);
        ImageButton r = (ImageButton) this.findViewById(R.id.imgBarR);

        // Same preference as getThemedColor; d is the right-button background and d2 the header
        // background.
        int themedColor = Integer.parseInt(VegaDataContainer.sp.getString("colorList", "1"));
        if(themedColor==1){
            d = this.getResources().getDrawable(R.drawable.defaultcolor);
            d2 = this.getResources().getDrawable(R.drawable.header);
        }
        else if(themedColor==2){
            d = this.getResources().getDrawable(R.drawable.green);
            d2 = this.getResources().getDrawable(R.drawable.header_green);
        }
        else if(themedColor==3){
            d = this.getResources().getDrawable(R.drawable.red);
            d2 = this.getResources().getDrawable(R.drawable.header_red);
        }
        else if(themedColor==4){
            d = this.getResources().getDrawable(R.drawable.purple);
            d2 = this.getResources().getDrawable(R.drawable.header_purple);
        }
        else if(themedColor==5){
            d = this.getResources().getDrawable(R.drawable.pink);
            d2 = this.getResources().getDrawable(R.drawable.header_pink);
        }

        // For a value outside 1 to 5, both drawables stay null and the backgrounds from the layout
        // are kept.
        if(d!=null)
            r.setBackgroundDrawable(d);
        if(d2!=null)
            scroll.setBackgroundDrawable(d2);

        reload(this.ref);

    }

    /**
     * Adds a full-width horizontal rule of size pixels. A color of -1 means no background; since
     * opaque white is -1 as an int, white cannot be requested this way.
     */
    private void addSpace(final Context context, final LinearLayout layout, final int size,
            final int color) {
        final View space = new View(context);
        if (color != -1) {
            space.setBackgroundColor(color);
        }
        layout.addView(space);

        // Layout params exist only once the view has been added
        space.getLayoutParams().height = size;
    }

    /**
     * Adds a horizontal row holding a text (and optionally a right arrow) to the parent layout.
     *
     * @return the created row
     */
    private LinearLayout addTextToView(final Context context, final LinearLayout parentLayout,
            final String text, final int gravity, final int typeface,
            final int textSize, final Rect margin, final int color, final int bg, final Boolean showIcon) {

        // The row is horizontal so the optional arrow sits beside the text. Each -1 argument
        // leaves that attribute at its default.
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(gravity);
        // bg is a drawable resource id, and -1 means none.
        if (bg != -1) {
            layout.setBackgroundResource(bg);
        }
        final TextView text1 = new TextView(context);
        text1.setGravity(gravity);
        text1.setText(text);
        if (typeface != -1) {
            // The style is applied twice: once to pick the default typeface for that style, and
            // once as the style argument.
            text1.setTypeface(Typeface.defaultFromStyle(typeface), typeface);
        }
        if (textSize != -1) {
            // The size is in density-independent pixels, so 20 and 15 scale with screen density.
            text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }
        if (color != -1) {
            text1.setTextColor(color);
        }

        // A weight of 1 lets the text take the spare width, which pushes the arrow to the right
        // edge.
        text1.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 1.0f));
        layout.addView(text1);

        // Margins are applied to the params set just above, which is why this step follows
        // setLayoutParams and addView.
        if (margin != null) {
            final LayoutParams params = (LayoutParams) text1.getLayoutParams();
            params.setMargins(margin.left, margin.top, margin.right, margin.bottom);
            text1.setLayoutParams(params);
        }

        if(showIcon){
            final ImageView image =
                    new ImageView(context);
            image.setBackgroundResource(R.drawable.right_arrow);
            layout.addView(image);

        }

        // The row is attached to the parent only after its children are built, and it is returned
        // so callers can set its background and click listener.
        parentLayout.addView(layout);

        return layout;

    }


    @Override
    protected void onActivityResult(final int request, final int result, final Intent data) {
        // Other result codes are ignored. Android calls this before onResume, so the reload that
        // follows shows the new link.
        super.onActivityResult(request, result, data);

        if (result == VegaDataContainer.NEW_CONTACT_OK) {
            // A new contact is linked to the current patient, REFCONTACT and REFBENEF are marked
            // as changed, an "added" task is queued, and the data file is saved off the UI thread.
            final NVSLienContactBeneficiaire contact = new NVSLienContactBeneficiaire();
            contact.ref = new NVSDate().generateReference();
            contact.refBeneficiaire = patient.ref;
            contact.refContact = newContact.ref;
            VegaDataContainer.lienContactBeneficiaire.add(contact);
            contact.modifyItem("REFCONTACT");
            contact.modifyItem("REFBENEF");
            VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureAdded, contact);
            new SaveDataTask().execute();

        }

        else if (result == VegaDataContainer.NEW_CONTACT_CANCEL) {
            // Cancelling the editor removes the contact that was added to contactArray before the
            // editor opened, so no unlinked blank contact remains.
            VegaDataContainer.contactArray.remove(newContact);

        }

        else if (result == VegaDataContainer.SEARCH_CONTACT_OK) {
            final NVSLienContactBeneficiaire contact = new NVSLienContactBeneficiaire();
            contact.ref = new NVSDate().generateReference();
            contact.refBeneficiaire = patient.ref;
            // The chosen contact's reference comes back in the result's "ref" extra.
            contact.refContact = data.getStringExtra("ref");

			VegaDataContainer.lienContactBeneficiaire.add(contact);

            NVSContact myContact = VegaDataContainer.contactArray.getContact(contact.refContact);
			// The picked contact must exist in contactArray. modifyItem is called before the
			// category changes, and a "modified" task is queued only when the category actually
			// differs.
			if (!myContact.categorie
					.equalsIgnoreCase("9999999")) {
                myContact.modifyItem("IDCATEG");
                myContact.categorie = "9999999";
                VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureModified, myContact);
            }
            contact.modifyItem("REFCONTACT");
            contact.modifyItem("REFBENEF");
			VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureAdded, contact);

            new SaveDataTask().execute();
        }
    }

    private class OnReadyListenerModif implements Dlg_AddLinkedContact.ReadyListener {
        /**
         * NEWCONTACT creates and registers a contact, then opens the editor with flags for a new
         * linked contact. SEARCHCONTACT opens the contact list filtered to contacts for this
         * patient. Any other value does nothing.
         */
        public void ready(final String valueChoose) {
            if (valueChoose == "NEWCONTACT") {

                newContact = new NVSContact();
                // The contact is registered before the editor starts, so the editor can find it by
                // the reference passed in the intent; a cancel later removes it again.
                VegaDataContainer.contactArray.add(newContact);
                newContact.ref = newContact.generateReference();
                final Intent intent = new Intent(linkedContactActivity.this,
                        Edition_DetailContactActivity.class);
                intent.putExtra("ref", newContact.ref);
                intent.putExtra("kind", "C");
                intent.putExtra("newcontact", true);
                intent.putExtra("addlinked", true);
                startActivityForResult(intent, linkedContactActivity.this.requestCode);

            } else if (valueChoose == "SEARCHCONTACT") {

                final Intent intent = new Intent(linkedContactActivity.this, ContactListActivity.class);
                intent.putExtra("nature", "CONTACT");
                intent.putExtra("addlinked", true);
                intent.putExtra("refpatient", patient.ref);
                startActivityForResult(intent, linkedContactActivity.this.requestCode);
            }
        }
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

}
