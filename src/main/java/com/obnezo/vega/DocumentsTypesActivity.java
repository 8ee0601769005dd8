/*
 * Lets the user choose which kind of document to photograph for one patient, given by the "ref"
 * extra, and then launches Edition_PhotoActivity with the label, file name and links that document
 * needs. Five buttons each set typePhotoDocument. The prescription-bound types (ordonnance, DSI,
 * pièce justificative) and "autre document" also expand a radio group; reload rebuilds these
 * groups on every onResume, and the user's choice lands in ordoSelected or
 * selectedTypeAutreDocument. openPhotoActivity turns that shared state into a label, file name and
 * nature code, may ask whether to replace or extend existing photos (deleting them through
 * deletePicturesFile), and hands off to putExtraFilePicture, which clears ordoSelected after the
 * launch. When the photo activity returns CLOSE, this one reports VALIDATE and finishes.
 */
package com.obnezo.vega;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.vega.classes.NVSDate;
import com.obnezo.vega.classes.NVSOrdonnance;
import com.obnezo.vega.classes.NVSOrdonnanceArray;
import com.obnezo.vega.classes.NVSPhoto;
import com.obnezo.vega.classes.NVSPhotoArray;
import com.tools.FileTools;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("DefaultLocale")
public class DocumentsTypesActivity extends VegaActivity 
{
	private static final String LOG_TAG = "DocumentsTypesActivity";
	
	/**
	 * Document kinds sent to the photo activity as the "typeDocument" extra and compared
	 * throughout openPhotoActivity.
	 */
	public static final int TYPE_ORDONNANCE 		= 100;
	public static final int TYPE_COMPLEMENTAIRE 	= 101;
	public static final int TYPE_AUTRE_DOCUMENT 	= 102;
	/**
	 * NONE marks that no sub-type is chosen. TRAITEMENT (0) and PATIENT (1) equal the ids given to
	 * the two "autre document" radio buttons, so a button's id can be stored directly as the
	 * selection.
	 */
	public static final 	int TYPE_AUTRE_DOCUMENT_NONE = -1;	
	public static final 	int TYPE_AUTRE_DOCUMENT_TRAITEMENT = 0;
	public static final 	int TYPE_AUTRE_DOCUMENT_PATIENT = 1;
	
	/**
	 * Tells reloadRadioGroupOrdo whether to fill a group with prescription dates or with the
	 * "autre document" sub-types.
	 */
	public static final int TYPE_GROUPE_ORDO      = 0;
	public static final int TYPE_GROUPE_AUTRE_DOC = 1;
	public static final int TYPE_DSI 			  = 103;
	public static final int TYPE_PIECE_JUSTIFICATIVE			  = 104;
	
	/**
	 * Never assigned here, so every launch uses the int default of 0; onActivityResult does not
	 * look at it.
	 */
	private int requestCode;
	private String ref;
	private RadioGroup radioGroupOrdo, radioGroupOrdoDSI, radioGroupOrdoPJ, radioAutreDoc;
	private Button buttonOrdo, buttonDSI, buttonPJ , btOk, buttonCom, buttonAutreDoc;
	private int nTxtColor=Color.BLACK;
	/**
	 * The prescription the next photo is attached to. It is null for the complementary type, for
	 * "pour ce patient", and after every launch, because putExtraFilePicture resets it.
	 */
	private NVSOrdonnance ordoSelected = null;
	/**
	 * Refetched by every reloadRadioGroupOrdo call; radio ids and dialog row ids are indexes into
	 * it.
	 */
	private NVSOrdonnanceArray ordonnanceArray;
	private int selectedTypeAutreDocument = TYPE_AUTRE_DOCUMENT_NONE;
	/**
	 * Stays 0 until a type button is pressed; the OK button is hidden until then, so OK always
	 * sees one of the TYPE_ constants.
	 */
	private int typePhotoDocument = 0;
	/**
	 * Built once on the first reload and kept, so later reloads reuse the same two labels.
	 */
	private ArrayList<String> typesAutreDocument = null;
	/**
	 * Kept in a field so the row listeners in displayMenuOrdo can dismiss the dialog that contains
	 * them.
	 */
	private AlertDialog alertDialog = null;
	/**
	 * Nature code ("ORD", "CMP", "AUT", "DSI", "PJ") set by openPhotoActivity and read later by
	 * the replace dialog's listener.
	 */
	String detail = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);       
    	setContentView(R.layout.detailphoto_documents);
    	Log.d("Creation","DocumentsTypesActivity");

    	// ref du patient
    	Bundle extras = getIntent().getExtras();        
		// No null check: the activity must be started with a Bundle holding "ref", or getExtras
		// returns null and this line throws.
		ref=extras.getString("ref");

		// Layout
		LinearLayout detailphoto_top=(LinearLayout) this.findViewById(R.id.include1);
		// Listener
    	Button buttonCancel=(Button)detailphoto_top.findViewById(R.id.btnCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		this.btOk=(Button)detailphoto_top.findViewById(R.id.btnOk);
		// Stays hidden until one of the type buttons sets typePhotoDocument and shows it.
		btOk.setVisibility(View.INVISIBLE);
		btOk.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				
				if (typePhotoDocument == TYPE_AUTRE_DOCUMENT) 
				{
					// "Pour ce traitement" needs a prescription, so with none on file the flow
					// stops here with a toast.
					if (  (ordonnanceArray.size() == 0) && (selectedTypeAutreDocument == TYPE_AUTRE_DOCUMENT_TRAITEMENT) )
					{
						Toast.makeText(getApplicationContext(), "Action impossible, ce patient n'a aucune ordonnance en cours.",Toast.LENGTH_SHORT).show();
					}
					else 
					{
						// With several prescriptions the user picks one from a dialog. With
						// exactly one, the radio listener has already set ordoSelected. "Pour ce
						// patient" goes straight on with ordoSelected null.
						if ((selectedTypeAutreDocument == TYPE_AUTRE_DOCUMENT_TRAITEMENT) && (ordonnanceArray.size() > 1))
							displayMenuOrdo();
						else
							openPhotoActivity(typePhotoDocument);
					}
				}
				else
					openPhotoActivity(typePhotoDocument);
			}
		});
   	
		
		TextView txtBarTitle=(TextView)findViewById(R.id.txtBarTitle);
		txtBarTitle.setText("Photo");
		
		
		this.buttonOrdo=(Button)findViewById(R.id.buttonOrdo);
		buttonOrdo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				btOk.setVisibility(View.VISIBLE);
				// Ordonnance photos are tied to a prescription, so with none on file nothing else
				// changes: the type is not set and the radio group stays as it was.
				if (ordonnanceArray.size() == 0)
				{
					Toast.makeText(getApplicationContext(), "Action impossible, ce patient n'a aucune ordonnance en cours.",Toast.LENGTH_SHORT).show();
				}
				else
				{
					displayDateOrdo(View.VISIBLE, buttonOrdo);
					
					// Matches the first radio button, which reloadRadioGroupOrdo always checks, so
					// what the user sees and ordoSelected agree until another date is tapped.
					ordoSelected = ordonnanceArray.get(0);
					
					typePhotoDocument = TYPE_ORDONNANCE;
					// With a single prescription there is nothing to choose, so the photo flow
					// starts at once; otherwise the user picks a date and presses OK.
					if (ordonnanceArray.size() == 1)
						openPhotoActivity(typePhotoDocument);
				}
			}			
		});

		this.buttonDSI=(Button)findViewById(R.id.buttonDSI);
		buttonDSI.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				btOk.setVisibility(View.VISIBLE);
				if (ordonnanceArray.size() == 0)
				{
					Toast.makeText(getApplicationContext(), "Action impossible, ce patient n'a aucune ordonnance en cours.",Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Same flow as the ordonnance button, but the DSI radio group expands and the
					// type becomes TYPE_DSI.
					displayDateOrdo(View.VISIBLE, buttonDSI);
					
					ordoSelected = ordonnanceArray.get(0);
					
					typePhotoDocument = TYPE_DSI;
					if (ordonnanceArray.size() == 1)
						openPhotoActivity(typePhotoDocument);
				}
			}			
		});

		this.buttonPJ=(Button)findViewById(R.id.buttonPJ);
		buttonPJ.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				btOk.setVisibility(View.VISIBLE);
				if (ordonnanceArray.size() == 0)
				{
					Toast.makeText(getApplicationContext(), "Action impossible, ce patient n'a aucune ordonnance en cours.",Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Same flow again, for the pièce justificative group and type.
					displayDateOrdo(View.VISIBLE, buttonPJ);
					
					ordoSelected = ordonnanceArray.get(0);
					
					typePhotoDocument = TYPE_PIECE_JUSTIFICATIVE;
					if (ordonnanceArray.size() == 1)
						openPhotoActivity(typePhotoDocument);
				}
			}			
		});
		
		this.buttonCom=(Button)findViewById(R.id.buttonCom);
		buttonCom.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				btOk.setVisibility(View.VISIBLE);
				// Complementary photos are not tied to a prescription: every group is collapsed
				// and the flow opens at once.
				ordoSelected = null;
				displayDateOrdo(View.INVISIBLE, null);
				
				typePhotoDocument = TYPE_COMPLEMENTAIRE;
				openPhotoActivity(typePhotoDocument);
			}			
		});

		this.buttonAutreDoc=(Button)findViewById(R.id.buttonAutreDoc);
		buttonAutreDoc.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				btOk.setVisibility(View.VISIBLE);
				// Expands the two-choice sub-type group. The first prescription, if any, is
				// preselected so that "pour ce traitement" works without a further tap when only
				// one exists.
				displayTypeAutreDocument(View.VISIBLE, buttonAutreDoc);
				if (ordonnanceArray.size() >= 1) {
					ordoSelected = ordonnanceArray.get(0);
				} else {
					ordoSelected = null;
				}
				
				typePhotoDocument = TYPE_AUTRE_DOCUMENT;
				// typesAutreDocument is filled with two entries by reload during onResume, so this
				// shortcut applies only if that list holds a single entry.
				if (typesAutreDocument.size() == 1)
					openPhotoActivity(typePhotoDocument);
			}			
		});
	}
	
	/**
	 * Shows a dialog that lists every prescription date of the patient. Tapping a row selects that
	 * prescription and continues straight into openPhotoActivity with the current
	 * typePhotoDocument.
	 */
	private void displayMenuOrdo()
	{
		ScrollView menu_scroll = new ScrollView(this);
    	LinearLayout.LayoutParams params_scrollview =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    	menu_scroll.setLayoutParams(params_scrollview);
    	
    	TableLayout table = new TableLayout(this); 
    	table.setBackgroundColor(Color.WHITE);
    	menu_scroll.addView(table, menu_scroll.getLayoutParams());


    	ArrayList<String> choiceDateOrdoArray = new ArrayList<String>();
    	for (int x=0; x<ordonnanceArray.size(); x++) 
    	{
    		// One label per prescription, in the same order as ordonnanceArray, so the row index
    		// below is also the array index.
    		choiceDateOrdoArray.add(NVSDate.formatDate(ordonnanceArray.get(x).dateOrdonnance, "dd/MM/yyyy"));
    	}
		for (int i=0;i<choiceDateOrdoArray.size();i++)
		{
			TableRow row=new TableRow(this);			
			row.setBackgroundResource(android.R.drawable.list_selector_background);
			// The row id is the index used by the listener to look up the prescription; it is not
			// a resource id.
			row.setId(i);
			
			View.OnClickListener listener=new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					int iNum = v.getId();
					ordoSelected = ordonnanceArray.get(iNum);         	
					// alertDialog is assigned below, after the rows are built, but before any row
					// can be tapped, so it is set by the time this runs.
					alertDialog.dismiss();
					openPhotoActivity(typePhotoDocument);
				}
			};
			row.setOnClickListener(listener);
			
			TextView text=new TextView(this);
			text.setPadding(20, 10, 10, 20);
			text.setTextColor(Color.BLACK);
			text.setText(choiceDateOrdoArray.get(i));
			text.setTextSize(18);
			text.setBackgroundColor(Color.TRANSPARENT);
			
			row.addView(text);
			table.addView(row,new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			
			// A 1-pixel grey separator is added after each row.
			View line = new View(this);
			line.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,1));
	        line.setBackgroundColor(Color.rgb(153, 153, 153));
	        table.addView(line);
		}
	
		alertDialog = new AlertDialog.Builder(this)
			.setTitle("Sélectionner une ordonnance")
			.setMessage(null)
			.setView(menu_scroll)
			.setNegativeButton("Annuler", 
					new DialogInterface.OnClickListener() 
					{ 
						public void onClick(DialogInterface dialog, int whichButton) 
						{ 
							/* User clicked Cancel */ 
						}  
					 }).show();
		
		
	}
	
	/**
	 * Returns true when any entry, trimmed and lowercased, contains search lowercased as a
	 * substring, stopping at the first hit. For example, ["Ordo_du_X_1.jpg "] with
	 * "ordo_du_x_1.JPG" gives true. An empty list gives false.
	 */
	@SuppressLint("DefaultLocale")
	  public boolean stringlistContains(List<String> list, String search)
	  {
	      boolean res = false; // Assume not found
	      search = search.toLowerCase(); // Make it case-insensitive

	      for(String listItem : list)
	      {
	          if(listItem.trim().toLowerCase().contains(search))
	          {
	              res = true; // Found it so we bail
	              break;
	          }
	      }
	      return res;
	  }
	
	/**
	 * Actions après le retour de l'activité photo
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// The photo activity signals completion with CLOSE; this screen then passes VALIDATE back
		// to its own caller and closes. Any other result leaves it open for another choice.
		if (resultCode == VegaDataContainer.CLOSE)
		{
			setResult(VegaDataContainer.VALIDATE);
			finish();
		}
	}
	
	/**
	 * Supprime les photos du patient de la nature donnée (et de l'ordonnance donnée si précisée)
	 * @param detail
	 * @param refOrdo
	 */
	void deletePicturesFile(String detail, String refOrdo)
	{
		// Set when at least one record is removed, so the data file is written once at the end
		// rather than once per photo.
		boolean saveNeeded=false;

		// Récupère toutes les photos de cette nature du patient
		NVSPhotoArray photosarray=VegaDataContainer.photosArray.getPhotosOfNature(ref, true, detail);
		for (int index =0;index<photosarray.size();index++)
		{
			if(refOrdo!=null)
			{
				// Only photos tied to the given prescription are removed. When refOrdo is null,
				// the else branch below removes every photo of this nature for the patient.
				if (photosarray.get(index).refOrdonance.equalsIgnoreCase(refOrdo))
 				{	
					// Récupére le filename
					VegaDataContainer.taskArray.removeAllTasksForObject(photosarray.get(index));
					String filePic=(photosarray.get(index)).filename;
					String fullPath=FileTools.getSDCardPath() + filePic;
					// supprime le fichier
					File file = new File( fullPath );
					boolean deleted= file.delete();
					// Si fichier supprimé ok supprime l'enregistrement
					if (deleted)
					{
						// Looked up by reference in the global array, because photosarray is a
						// separate result whose indexes need not match the global ones.
						int position=VegaDataContainer.photosArray.find(photosarray.get(index).ref);
						if (position!=-1) 
						{
							VegaDataContainer.photosArray.remove(position);
							saveNeeded=true;
						}
					}

		 		}
			}
			else 
			{
				// Récupére le filename
				VegaDataContainer.taskArray.removeAllTasksForObject(photosarray.get(index));
				String filePic=(photosarray.get(index)).filename;
				String fullPath=FileTools.getSDCardPath() + filePic;
				// supprime le fichier
				File file = new File( fullPath );
				boolean deleted= file.delete();
				// Si fichier supprimé ok supprime l'enregistrement
				if (deleted)
					{
						int position=VegaDataContainer.photosArray.find(photosarray.get(index).ref);
						if (position!=-1) 
						{
							VegaDataContainer.photosArray.remove(position);
							saveNeeded=true;
						}
					}


			}

		}

		// Sauvegarde des données
		if(saveNeeded) 
		{
 			try {
 				VegaDataIO.saveDataFile(getApplicationContext());
 			} catch (IOException e) {
 				e.printStackTrace();
 				// A failed save is logged and reported to the user; the in-memory removals are
 				// kept.
 				VegaDataIO.warnSaveFailed(getApplicationContext());
 			}
		}
	}
	
	private void openPhotoActivity(final int typePhotoDocument)
	{
		// Ordonnance, DSI, pièce justificative and "autre document / pour ce traitement" all need
		// a chosen prescription; without one, only a notice is shown and no photo is prepared.
		if (ordoSelected == null && ((typePhotoDocument == TYPE_AUTRE_DOCUMENT && selectedTypeAutreDocument == TYPE_AUTRE_DOCUMENT_TRAITEMENT) || typePhotoDocument == TYPE_ORDONNANCE || typePhotoDocument == TYPE_DSI || typePhotoDocument == TYPE_PIECE_JUSTIFICATIVE) )
		{
			new AlertDialog.Builder(this)
			.setTitle("Vega")
			.setMessage("Vous devez sélectionner un type de document")
			.setPositiveButton("OK", 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
						}
					}).show();
		}
		else
		{
			// A fresh photo record with its own generated reference; it travels to the photo
			// activity only through the ref and the extras, not through photosArray here.
			final NVSPhoto addphotos=new NVSPhoto();		

			// genere reference 
			String ref_photo=addphotos.generateReference();
			// Init les diff attributs
			addphotos.ref=ref_photo;
			addphotos.refPatient=ref;
			boolean editTextInput=true;

			String libelle = null;
			Date date=new Date();
			int nbExistingPhotos = 0;
			String fileName = null;
			String message = null;
    	
			final SimpleDateFormat formatDate1 = new SimpleDateFormat("dd-MM-yyyy");
			// formatDate2 is for the displayed label, down to the minute. formatDate3 is for the
			// "autre document" file name and adds seconds, so two photos in the same minute still
			// get different names.
			final SimpleDateFormat formatDate2 = new SimpleDateFormat("dd-MM-yyyy HH'h'mm");
			final SimpleDateFormat formatDate3 = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss");
			if (typePhotoDocument == TYPE_ORDONNANCE)
			{
				libelle = "Ordo du "+ NVSDate.formatDate(ordoSelected.dateOrdonnance,"dd-MM-yyyy");
				fileName =  "Ordo du "+ NVSDate.formatDate(ordoSelected.dateOrdonnance,"dd-MM-yyyy") + "-" + ref;
				detail = "ORD";
				// Counts this patient's existing ordonnance photos for the chosen prescription.
				// The count picks the plural or singular wording and, below, whether to ask about
				// replacing.
				nbExistingPhotos = VegaDataContainer.photosArray.getPhotosCountOfNature(ref, true, detail, ordoSelected.ref);
				if(nbExistingPhotos > 1){
					message = "Des photos de l'ordonnance existent déjà pour ce traitement. Désirez-vous les remplacer ?";
				}else{
					message = "Une photo de l'ordonnance existe déjà pour ce traitement. Désirez-vous la remplacer ?";
				}
				editTextInput = false;
			}
			else if (typePhotoDocument == TYPE_COMPLEMENTAIRE) 
			{
				libelle = "Complementaire du "+ formatDate1.format(date);
				fileName =  "Attestation du "+ formatDate1.format(date) + "-" + ref;
				detail = "CMP";
				// Complementary photos are counted for the patient alone, with no prescription,
				// which is why deletion for this type also passes null.
				nbExistingPhotos = VegaDataContainer.photosArray.getPhotosCountOfNature(ref, true, detail, null);
				if(nbExistingPhotos > 1){
					message = "Des photos de la complémentaire existent déjà pour ce traitement. Désirez-vous les remplacer ?";
				}else{
					message = "Une photo de la complémentaire existe déjà pour ce traitement. Désirez-vous la remplacer ?";
				}
				editTextInput = false;
			}
			else if (typePhotoDocument == TYPE_AUTRE_DOCUMENT) 
			{
				// Every "autre document" photo gets a new time-stamped name and is never checked
				// against existing ones, so the replace dialog below never appears for it.
				libelle = "Photo du "+ formatDate2.format(date);
				fileName =  "Photo du "+ formatDate3.format(date);
				editTextInput = true;
				detail = "AUT";
				message = null;
				nbExistingPhotos = 0;
			}
			else if (typePhotoDocument == TYPE_DSI) 
			{
				libelle = "DSI du "+ NVSDate.formatDate(ordoSelected.dateOrdonnance,"dd-MM-yyyy");
				// Unlike the ordonnance name, which ends with the patient ref, DSI and pièce
				// justificative names end with the prescription ref.
				fileName =  "DSI du "+ NVSDate.formatDate(ordoSelected.dateOrdonnance,"dd-MM-yyyy") + "-" + ordoSelected.ref;
				detail = "DSI";
				nbExistingPhotos = VegaDataContainer.photosArray.getPhotosCountOfNature(ref, true, detail, ordoSelected.ref);
				if(nbExistingPhotos > 1){
					message = "Des photos de la DSI existent déjà pour ce traitement. Désirez-vous les remplacer ?";
				}else{
					message = "Une photo de la DSI existe déjà pour ce traitement. Désirez-vous la remplacer ?";
				}
				editTextInput = false;
			}
			else if (typePhotoDocument == TYPE_PIECE_JUSTIFICATIVE) 
			{
				libelle = "Piece justificative du "+ NVSDate.formatDate(ordoSelected.dateOrdonnance,"dd-MM-yyyy");
				fileName =  "Piece justificative du "+ NVSDate.formatDate(ordoSelected.dateOrdonnance,"dd-MM-yyyy") + "-" + ordoSelected.ref;
				detail = "PJ";
				nbExistingPhotos = VegaDataContainer.photosArray.getPhotosCountOfNature(ref, true, detail, ordoSelected.ref);
				if(nbExistingPhotos > 1){
					message = "Des photos de la Pièce justificative existent déjà pour ce traitement. Désirez-vous les remplacer ?";
				}else{
					message = "Une photo de la Pièce justificative existe déjà pour ce traitement. Désirez-vous la remplacer ?";
				}
				editTextInput = false;
			}

			// Spaces become underscores in both the stored path and the name sent to the photo
			// activity; for example, "Ordo du <date>-R" becomes "Ordo_du_<date>-R" and the path
			// "vega/pic/Ordo_du_<date>-R.jpg".
			String fileNameUnderscore = fileName.replace(" ", "_");
			final String urlFileName="vega/pic/"+fileNameUnderscore+".jpg";

			if (nbExistingPhotos > 0) {						
				// Final copies so the dialog listeners, which run later, can use these values.
				final String libelleF = libelle;
				final Boolean editTextInputF = editTextInput;
				final String fileNameF = fileNameUnderscore;
				new AlertDialog.Builder(this)
					.setTitle("Vega")
					.setMessage(message)
					.setPositiveButton("OUI", 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) { 
									// Deletion reads the detail field and the current ordoSelected
									// when the button is clicked. ordoSelected is still set at
									// that point, because putExtraFilePicture, which clears it,
									// runs only after.
									if (typePhotoDocument != TYPE_COMPLEMENTAIRE) {
										deletePicturesFile(detail, ordoSelected.ref);
									} else {
										deletePicturesFile(detail, null);
									}
									// false for addToArray: this photo replaces the deleted ones
									// rather than adding to them.
									putExtraFilePicture( addphotos, libelleF, urlFileName, editTextInputF, fileNameF, typePhotoDocument, false);
								}
					}).setNegativeButton("NON", 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) { 
									
									// Pour les ordo et les pièces justificatives, un deuxième message propose d'ajouter des photos complémentaires
									if ((typePhotoDocument == TYPE_ORDONNANCE) || (typePhotoDocument == TYPE_PIECE_JUSTIFICATIVE)) {
										String doc = "";
										if (typePhotoDocument == TYPE_ORDONNANCE) {
											doc = "l'ordonnance";
										}
										else if (typePhotoDocument == TYPE_PIECE_JUSTIFICATIVE) {
											doc = "la pièce justificative";
										}
										new AlertDialog.Builder(DocumentsTypesActivity.this)
											.setTitle("Vega")
											.setMessage("Voulez-vous ajouter une photo afin de compléter " + doc + " ?")
											.setPositiveButton("OUI", 
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) { 
															// Cherche le prochain nom de fichier libre
															String nextFileName = getNextFileName(fileNameF);
															putExtraFilePicture( addphotos, libelleF, urlFileName, editTextInputF, nextFileName, typePhotoDocument, true);
														}

														// Finds a free name in vega/pic for an extra page.
														// It only adds numbered suffixes when the base
														// "<name>.jpg" exists. Example: with "N.jpg" and
														// "N_1.jpg" present, it tries "N_1", finds it, moves
														// to "N_2", finds nothing, and returns "N_2".
														private String getNextFileName(String fileName) 
														{
															// Cherche les fichiers similaires, c'est à dire ceux commençant par le même nom
															File[] tabfold = new File(FileTools.getSDCardPath() + "vega/pic/").listFiles();
															String fileNameTempo = null;
															List<String> listT  = new ArrayList<String>();
															boolean findFileName = false;
															int compteur = 1;
															
															for (int i=0; i<tabfold.length; i++) 
															{
																fileNameTempo=new String(tabfold[i].getName());
																// Collects only names starting with the base, so the
																// suffix checks below compare against this family of
																// files.
																if (fileNameTempo.startsWith(fileName)) 
																{	
																	listT.add(fileNameTempo);
																}
															}
															
															// Vérifie si le fichier principal existe
															for (int j=0; j<listT.size(); j++) 
															{
																if (listT.get(j).startsWith(fileName+ ".jpg")) 
																{
																	findFileName = true;
																	// The first suffix always starts at _1 once the base
																	// file is taken.
																	fileName += "_"+compteur;
																	break;
																}
															}
															
															if (findFileName)
															{
																while (findFileName) 
																{
																	// Vérifie si le fichier avec le compteur (fileName_compteur) existe déjà, si oui alors incrémente le compteur
																	findFileName = stringlistContains(listT, fileName+ ".jpg");
																	if (findFileName) {
																		compteur++;
																		// Cuts at the last underscore to drop the old
																		// counter before appending the new one; the counter
																		// was added with "_", so this never reaches the
																		// underscores inside the base name.
																		fileName = fileName.substring(0, fileName.lastIndexOf("_"));
																		fileName += "_"+compteur;
																	}
																}
																return fileName;
															} 
															else
																return fileName;
														}																
													}).setNegativeButton("NON", new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) { 

														}
											}).show();							
									}
								}
					}).show();				
			}
			else 
			{
				// No earlier photo of this kind, so the new one is added to the array under the
				// computed name.
				putExtraFilePicture(addphotos, libelle, urlFileName, editTextInput, fileNameUnderscore, typePhotoDocument, true);
			}
		}
	}
	
	private void putExtraFilePicture(NVSPhoto addphotos, String libelle, String urlFileName, Boolean editTextInput, String fileName, int typePhotoDocument, boolean addToArray)
	{
		addphotos.libelle = libelle;

			// Checks whether a photo record already exists for this path and patient; the result
			// goes to the photo activity as "isPhoto".
			NVSPhoto refphoto = VegaDataContainer.photosArray.getPhotoPatient(urlFileName,addphotos.refPatient);
			Boolean isPhoto=false;
			if (refphoto != null) {
				isPhoto=true;
			}
			// Appel de l'activité pour prendre les photos et rentrer les données
			Intent intent=new Intent(this,Edition_PhotoActivity.class);
			intent.putExtra("ref",addphotos.ref);
			intent.putExtra("newphoto", true);
			intent.putExtra("editTextInput", editTextInput);
			Log.d("DocumentsTypesActivity","Fichier : "+fileName+".jpg");
			// fileName arrives without an extension; ".jpg" is added here.
			intent.putExtra("filePicturename",fileName+".jpg");
			intent.putExtra("typeDocument", typePhotoDocument);
			intent.putExtra("isPhoto",isPhoto);
			intent.putExtra("libelle",libelle);
			intent.putExtra("refPatient",ref);
			// An empty string, not null, marks a photo with no prescription.
			intent.putExtra("refOrdonance", ordoSelected==null ? "" : ordoSelected.ref);
			intent.putExtra("addPhotoToArray", addToArray);
			intent.putExtra("selectedTypeAutreDocument", selectedTypeAutreDocument);
			startActivityForResult(intent,requestCode);
			
			// Cleared after each launch, so the next document must have its prescription selected
			// again by a button, radio or dialog.
			ordoSelected = null;
		
	}
	
	private void displayTypeAutreDocument(int value, Button button)
	{
		displayDateOrdo(value, button);
	}
	
	
	/**
	 * Sets the visibility of the ordonnance group, re-enables the four selectable buttons and
	 * collapses all four radio groups to zero height. When value is VISIBLE and a button is given,
	 * that button is disabled and only its matching group is expanded.
	 */
	private void displayDateOrdo(int value, Button button)
	{
		radioGroupOrdo.setVisibility(value);
		
		buttonAutreDoc.setEnabled(true);
		buttonOrdo.setEnabled(true);
		buttonDSI.setEnabled(true);
		buttonPJ.setEnabled(true);
		// One zero-height params object is shared by all four groups; the expanded group gets a
		// fresh object below, so the others stay collapsed.
		LayoutParams params_menu=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,0);
		radioGroupOrdo.setLayoutParams(params_menu);
		radioGroupOrdoDSI.setLayoutParams(params_menu);
		radioGroupOrdoPJ.setLayoutParams(params_menu);
		radioAutreDoc.setLayoutParams(params_menu);
		if (value == View.VISIBLE && button != null) {
			button.setEnabled(false);
			params_menu=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			if(button.equals(buttonOrdo)){
				radioGroupOrdo.setLayoutParams(params_menu);
			}else if(button.equals(buttonDSI)){
				radioGroupOrdoDSI.setLayoutParams(params_menu);
			}else if(button.equals(buttonPJ)){
				radioGroupOrdoPJ.setLayoutParams(params_menu);
			}else if(button.equals(buttonAutreDoc)){
				radioAutreDoc.setLayoutParams(params_menu);
			}
		}
	}
	
	/**
	 * Rebuilds all four groups from the current prescription list. Each call resets
	 * selectedTypeAutreDocument, and the "autre document" group is built last, so the selection
	 * always ends as TRAITEMENT after a reload.
	 */
	private void reload(String ref)	
	{    	
    	radioGroupOrdo = reloadRadioGroupOrdo(R.id.radioGroupOrdo, TYPE_GROUPE_ORDO);
    	radioGroupOrdoDSI = reloadRadioGroupOrdo(R.id.radioGroupOrdoDSI, TYPE_GROUPE_ORDO);
    	radioGroupOrdoPJ = reloadRadioGroupOrdo(R.id.radioGroupOrdoPJ, TYPE_GROUPE_ORDO);
    	radioAutreDoc = reloadRadioGroupOrdo(R.id.radioAutreDoc, TYPE_GROUPE_AUTRE_DOC);
		
		buttonOrdo.setEnabled(true);
		buttonDSI.setEnabled(true);
		buttonPJ.setEnabled(true);
		buttonAutreDoc.setEnabled(true);
		
	}
	
	private RadioGroup reloadRadioGroupOrdo(int id, int type)
	{
		RadioGroup group = (RadioGroup)findViewById(id);
		group.setGravity(Gravity.CENTER_HORIZONTAL);
		// The prescription list is refetched on every call, so after a reload all groups reflect
		// the latest data.
		ordonnanceArray=VegaDataContainer.ordoArray.getBeneficiaireOrdonnances(ref,"");
    	group.removeAllViews();
    	if (type == TYPE_GROUPE_ORDO)
    	{
    		// A prescription group has no sub-type, so any earlier choice is cleared.
    		selectedTypeAutreDocument = TYPE_AUTRE_DOCUMENT_NONE;
    		NVSOrdonnance ordo;
    		RadioButton radio;
    		for(int i=0;i<ordonnanceArray.size();i++)
    		{
    			ordo=ordonnanceArray.get(i);
				radio=new RadioButton(this);
				radio.setText(NVSDate.formatDate(ordo.dateOrdonnance, "dd/MM/yyyy"));
				radio.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				radio.setGravity(Gravity.CENTER);
				radio.setTextColor(nTxtColor);
				// The radio id is the index into ordonnanceArray; the listener relies on this to
				// find the prescription.
				radio.setId(i);
				// The first date is checked by default, matching the get(0) preselection in the
				// button handlers.
				if(i==0)radio.setChecked(true);
				
				View.OnClickListener listener=new View.OnClickListener() 
				{
					@Override
					public void onClick(View v)
					{
						int iNum = v.getId();
						ordoSelected = ordonnanceArray.get(iNum);         	
					}
				};			
				radio.setOnClickListener(listener);
				group.addView(radio);
    		}
    	}
    	else if (type == TYPE_GROUPE_AUTRE_DOC)
    	{
    		if (typesAutreDocument == null) {
    			typesAutreDocument = new ArrayList<String>();
    			// Order matters: index 0 must be "traitement" and index 1 "patient" to match
    			// TYPE_AUTRE_DOCUMENT_TRAITEMENT and TYPE_AUTRE_DOCUMENT_PATIENT.
    			typesAutreDocument.add("Pour ce traitement");
    			typesAutreDocument.add("Pour ce patient      ");
    		}
    		selectedTypeAutreDocument = TYPE_AUTRE_DOCUMENT_TRAITEMENT;
    		RadioButton radio;
    		for(int i=0;i<typesAutreDocument.size();i++)
    		{
				radio=new RadioButton(this);
				radio.setText(typesAutreDocument.get(i));
				radio.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				radio.setGravity(Gravity.CENTER);
				radio.setTextColor(nTxtColor);
				radio.setId(i);
				if(i==0)radio.setChecked(true);
				
				View.OnClickListener listener=new View.OnClickListener() 
				{
					@Override
					public void onClick(View v)
					{
						int iNum = v.getId();
						selectedTypeAutreDocument = iNum;  
	    				if (iNum == TYPE_AUTRE_DOCUMENT_PATIENT) {
	    					ordoSelected = null;
	    				} else if (iNum == TYPE_AUTRE_DOCUMENT_TRAITEMENT) {
	    					// With one prescription it is chosen automatically. With several it
	    					// stays null so that the OK handler shows the selection dialog; with
	    					// none the OK handler refuses.
	    					if (ordonnanceArray.size() == 1) {
		    					ordoSelected = ordonnanceArray.get(0);
	    					} else {
	    						ordoSelected = null;
	    					}
	    				}
	    				radioGroupOrdo.setVisibility(View.VISIBLE);
					}
				};
				radio.setOnClickListener(listener);
				group.addView(radio);
    		}
    	}
    	// Every rebuilt group starts collapsed until displayDateOrdo expands one.
    	group.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,0));
		return group;
	}
	
	@Override
	public void onResume() 	
    {
		super.onResume();

		TableLayout tablelayout=(TableLayout) this.findViewById(R.id.tableLayout1);
		
		Drawable btnCancelColor 		= null;
		Drawable btnOkColor 			= null;
		Drawable btnOrdoColor 			= null;
		Drawable btnComColor			= null;
		Drawable btnAutreDocument       = null;
		Drawable btnDSIColor 			= null;
		Drawable btnPJColor 			= null;
		Drawable backgroundLayoutColor 	= null;      

		// Lit la couleur choisie dans les préférences
		int color=Integer.parseInt(VegaDataContainer.sp.getString("colorList","1"));

		// Les différentes couleurs fond de boutons
		if (color==1)
		{
			btnCancelColor=getResources().getDrawable(R.drawable.defaultcolor);
			btnOkColor= getResources().getDrawable(R.drawable.defaultcolor);
			btnOrdoColor=getResources().getDrawable(R.drawable.defaultcolor);
			btnComColor=getResources().getDrawable(R.drawable.defaultcolor);
			btnAutreDocument=getResources().getDrawable(R.drawable.defaultcolor);
			btnDSIColor=getResources().getDrawable(R.drawable.defaultcolor);
			btnPJColor=getResources().getDrawable(R.drawable.defaultcolor);
			backgroundLayoutColor=getResources().getDrawable(R.drawable.header);
			nTxtColor = Color.rgb(76, 93, 141);
		}
		else if (color==2)
		{
			btnCancelColor=getResources().getDrawable(R.drawable.green);
			btnOkColor= getResources().getDrawable(R.drawable.green);
			btnOrdoColor=getResources().getDrawable(R.drawable.green);
			btnComColor=getResources().getDrawable(R.drawable.green);
			btnAutreDocument=getResources().getDrawable(R.drawable.green);
			btnDSIColor=getResources().getDrawable(R.drawable.green);
			btnPJColor=getResources().getDrawable(R.drawable.green);
			backgroundLayoutColor=getResources().getDrawable(R.drawable.header_green);
			nTxtColor = Color.rgb(97, 145, 83); 
		}
		else if (color==3)
		{
			btnCancelColor=getResources().getDrawable(R.drawable.red);
			btnOkColor= getResources().getDrawable(R.drawable.red);
			btnOrdoColor=getResources().getDrawable(R.drawable.red);
			btnComColor=getResources().getDrawable(R.drawable.red);
			btnAutreDocument=getResources().getDrawable(R.drawable.red);
			btnDSIColor=getResources().getDrawable(R.drawable.red);
			btnPJColor=getResources().getDrawable(R.drawable.red);
			backgroundLayoutColor=getResources().getDrawable(R.drawable.header_red);
			nTxtColor = Color.rgb(193, 71, 72);
		}
		else if (color==4)
		{
			btnCancelColor=getResources().getDrawable(R.drawable.purple);
			btnOkColor= getResources().getDrawable(R.drawable.purple);
			btnOrdoColor= getResources().getDrawable(R.drawable.purple);
			btnComColor= getResources().getDrawable(R.drawable.purple);
			btnAutreDocument= getResources().getDrawable(R.drawable.purple);
			btnDSIColor= getResources().getDrawable(R.drawable.purple);
			btnPJColor= getResources().getDrawable(R.drawable.purple);
			backgroundLayoutColor=getResources().getDrawable(R.drawable.header_purple);
			nTxtColor = Color.rgb(107, 76, 141);
		}
		else if (color==5)
		{
			btnCancelColor=getResources().getDrawable(R.drawable.pink);
			btnOkColor= getResources().getDrawable(R.drawable.pink);
			btnOrdoColor= getResources().getDrawable(R.drawable.pink);
			btnComColor= getResources().getDrawable(R.drawable.pink);
			btnAutreDocument= getResources().getDrawable(R.drawable.pink);
			btnDSIColor= getResources().getDrawable(R.drawable.pink);
			btnPJColor= getResources().getDrawable(R.drawable.pink);
			backgroundLayoutColor=getResources().getDrawable(R.drawable.header_pink);
			nTxtColor = Color.rgb(184, 61, 116);
		}

		// modification de la couleur des boutons & des menus
		if (backgroundLayoutColor!=null)
    	{
			Button btnCancel = ((Button)this.findViewById(R.id.btnCancel)); btnCancel.setBackgroundDrawable(btnCancelColor);
			Button btnOk = ((Button)this.findViewById(R.id.btnOk)); btnOk.setBackgroundDrawable(btnOkColor);
			buttonOrdo.setBackgroundDrawable(btnOrdoColor);
			buttonDSI.setBackgroundDrawable(btnDSIColor);
			buttonPJ.setBackgroundDrawable(btnPJColor);
			buttonCom.setBackgroundDrawable(btnComColor);
			buttonAutreDoc.setBackgroundDrawable(btnAutreDocument);
    	}
		if (backgroundLayoutColor!=null)tablelayout.setBackgroundDrawable(backgroundLayoutColor);

		((TextView) this.findViewById(R.id.titleTextView)).setTextColor(nTxtColor);

		// Runs after nTxtColor is chosen so the new radio buttons use the theme colour, and on
		// every resume so the groups reflect photos or prescriptions changed while the photo
		// activity was open.
		reload(ref);
    }	
}
