/*
 * Screen for creating or editing one photo document. For a new photo it asks for camera permission
 * and captures a picture into vega/pic/ under the name the caller passes; it then re-encodes the
 * picture until it is at most 768000 bytes. For an existing photo it loads the photo from the
 * shared VegaDataContainer.photosArray. The title field, the NVSPhoto in currentPhoto and the
 * static photoTaken flag are the shared state: onPause and savePhoto both copy the title into the
 * photo and flag changed fields, and savePhoto then queues an add or modify task and closes with a
 * result code. onResume applies the colour theme and calls reload, so title and image are redrawn
 * after every return from the camera or viewer, while deleting goes through Dlg_DelDoc and then
 * SaveDataTask.
 */
package com.obnezo.vega;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.vega.classes.NVSPhoto;
import com.obnezo.vega.classes.NVSTasks;
import com.tools.FileTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Edition_PhotoActivity extends Activity {

  private static final String LOG_TAG = "Edition_PhotoActivity";

  /**
   * Photo being edited: looked up by ref for an existing photo, built fresh for a new one, and
   * read or updated by every handler below.
   */
  private NVSPhoto currentPhoto = null;
  
  /**
   * Request code for the camera permission request, matched in onRequestPermissionsResult;
   * separate from CAMERA_ACTIVITY, which tags the capture intent matched in onActivityResult.
   */
  private static final int CAMERA_REQUEST_CODE = 10005;
  private static final int CAMERA_ACTIVITY = 0;

  /**
   * Static, so it is shared by every instance of this screen and overwritten by each onCreate.
   */
  private static String ref;
  boolean newphoto = false;
  boolean editTextInput = true;
    
  /**
   * Time of the last warning toast in milliseconds; it starts at 0, so the first warning always
   * shows.
   */
  protected long lastBackPressTime;
  protected Toast WarningToast;
  
  int typeDocument;
  private int selectedTypeAutreDocument;

  boolean bDeleteFile = false;
  
  /**
   * Title text saved by takePicture before the camera opens, so reload can put it back on resume;
   * empty means reload falls back to currentPhoto.libelle.
   */
  String oldTitle = "";
  
  EditText edt;
  ImageView mImageView;
  ImageButton bt;
  
  TextView tv;
  
  /**
   * Bare file name of the picture inside vega/pic/, given by the caller; capture, cancel and
   * compression all build their paths from it.
   */
  String filePicturename = "";
  
  Boolean addPhotoToArray = true;
  private String refOrdonance=null;
  
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.detailphoto);

    Log.d(LOG_TAG, "onCreate");
    
    photoTaken = false;
    
    // All values come from the launching intent; a missing boolean reads as false and a missing
    // int as 0.
    Bundle extras = getIntent().getExtras();
    ref = extras.getString("ref");
    newphoto = extras.getBoolean("newphoto");
    editTextInput = extras.getBoolean("editTextInput");
    filePicturename = extras.getString("filePicturename");
    typeDocument = extras.getInt("typeDocument");
    addPhotoToArray = extras.getBoolean("addPhotoToArray");
    selectedTypeAutreDocument = extras.getInt("selectedTypeAutreDocument");
    refOrdonance = extras.getString("refOrdonance");
    
    // Listener pour faire disparaître les claviers :
    LinearLayout tableNote = (LinearLayout) findViewById(R.id.layouttablenote);
    // Touching the background hides the soft keyboard; returning false leaves the touch
    // unconsumed.
    tableNote.setOnTouchListener(new OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        edt = (EditText) findViewById(R.id.edtTitreNote);
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
        return false;
      }
    });
    
    TextView txtBarTitle = (TextView) findViewById(R.id.txtBarTitle);
    txtBarTitle.setText("Photo");
    
    // An existing photo is fetched from the shared array by ref, and clearModifyField is called on
    // it before any edit made here.
    if (!newphoto) {
      currentPhoto = VegaDataContainer.photosArray.getPhoto(ref);
      currentPhoto.clearModifyField();
    }
    else {
      // A new photo gets the caller's ref, patient ref and label, and the current date as eight
      // digits: year, then month, then day.
      currentPhoto = new NVSPhoto();
      currentPhoto.ref = ref;
      Date date = new Date();
      SimpleDateFormat curFormater = new SimpleDateFormat("yyyyMMdd");
      currentPhoto.dateDocument = curFormater.format(date);
      Log.d(LOG_TAG, "Référence photo = " + currentPhoto.ref);
      currentPhoto.refPatient = extras.getString("refPatient");
      currentPhoto.libelle = extras.getString("libelle");
    }
    
    mImageView = (ImageView) findViewById(R.id.imageView1);
    mImageView.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent newIntent = new Intent();
        newIntent.setAction(android.content.Intent.ACTION_VIEW);
        
        // The stored filename is relative, so it is appended to the SD card path.
        File file = new File(FileTools.getSDCardPath() + currentPhoto.filename);
        
        if (!file.exists()) {
          // With no file on disk, a raw resource named after the file's base name is tried: for
          // "vega/pic/abc.jpg" the substring runs from after the last '/' to before the last '.',
          // giving "abc". getIdentifier returns 0 when there is no such resource, and then the
          // R.drawable.no image is copied to temp.jpg instead.
          int resourceId = getApplicationContext().getResources().getIdentifier(
              currentPhoto.filename.substring(currentPhoto.filename.lastIndexOf('/') + 1, currentPhoto.filename.lastIndexOf('.')),
              "raw", "com.obnezo.vega");
          if (resourceId != 0) {
            FileTools.SaveResourceToFile(getApplicationContext(), resourceId, FileTools.getSDCardPath(), "temp.jpg");
            file = new File(FileTools.getSDCardPath() + "temp.jpg");
          }
          else {
            FileTools.SaveResourceToFile(getApplicationContext(), R.drawable.no, FileTools.getSDCardPath(), "temp.jpg");
            try {
              file = new File(FileTools.getSDCardPath() + "temp.jpg");
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
        
        // The viewer is always given a JPEG type, whether the file is the real picture or the
        // temp.jpg copy.
        newIntent.setDataAndType(Uri.fromFile(file), "image/jpeg");
        startActivity(newIntent);
      }
    });
    
    ((Button) findViewById(R.id.btnCancel)).setOnClickListener(new Button.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Only a new photo is undone here: its picture file is deleted and it is taken out of the
        // shared array.
        if (newphoto) {
          String path = Environment.getExternalStorageDirectory().toString() + "/vega/pic/";
          File fdelete = new File(path, filePicturename);
          fdelete.delete();
          VegaDataContainer.photosArray.remove(currentPhoto);
        }
        
        finish();
      }
    });
    
    Button btnDel = (Button) findViewById(R.id.btnDel);
    // Deleting is offered only for an existing photo.
    if (newphoto)
      btnDel.setVisibility(Button.GONE);
    
    btnDel.setOnClickListener(new Button.OnClickListener() {
        @Override
        public void onClick(View v) { 
                                     
          // The dialog reports the chosen mode back through OnReadyListenerModif.ready.
          Dlg_DelDoc dlg_delDoc = new Dlg_DelDoc(v.getContext(), new OnReadyListenerModif(), "P", ref);
          dlg_delDoc.setTitle("Supprimer le document :");
          dlg_delDoc.show();
        }
    });
    
    Button btnPhoto = (Button) findViewById(R.id.btnPhoto);
    // Taking a picture is offered only while creating a photo.
    if (newphoto)
      btnPhoto.setVisibility(Button.VISIBLE);
    else
      btnPhoto.setVisibility(Button.GONE);
    
    btnPhoto.setOnClickListener(new Button.OnClickListener() {
      @Override
      public void onClick(View v) {

        checkCameraPermission();
      }
    });
    
    ((Button) findViewById(R.id.btnOk)).setOnClickListener(new Button.OnClickListener() {
      @Override
      public void onClick(View v) { 
                                     
        // The photo is added to the shared array as soon as a picture exists, once only: a second
        // OK after "Le titre est obligatoire" does not list it again.
        if (photoTaken && !VegaDataContainer.photosArray.contains(currentPhoto))
          VegaDataContainer.photosArray.add(currentPhoto);
          
        // With no picture yet for a new photo, OK only warns. The 1500 ms check throttles the
        // toast: a press at t=0 shows it and stores the time, a press at t=1000 only cancels it,
        // and a press at t=2000 shows it again.
        if ((newphoto) && (photoTaken==false)) {
          if (lastBackPressTime < System.currentTimeMillis() - 1500) {
            WarningToast = Toast.makeText(getBaseContext(), "Le document est incomplet.\nVérifiez les informations ou annulez votre saisie.", Toast.LENGTH_LONG);
            WarningToast.show();
            lastBackPressTime = System.currentTimeMillis();
          } else {
            if (WarningToast != null) {
              WarningToast.cancel();
            }
          }
        }
        else {
          savePhoto();
        }
      
      }
    });
    
    // The field is editable only when the caller passed editTextInput as true.
    edt = (EditText) findViewById(R.id.edtTitreNote);
    edt.setEnabled(editTextInput);
    edt.setOnFocusChangeListener(new OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {

        // On gaining focus the hint is cleared and the keyboard shown; on losing it with an empty
        // field the hint goes back to the photo's label, which savePhoto and onPause then use as
        // the title of a new photo.
        switch (v.getId()) {
          case R.id.edtTitreNote: {
            EditText et = (EditText) findViewById(R.id.edtTitreNote);
            if (hasFocus) {
              et.setHint("");
              InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
              imm.showSoftInput(et, 0);
            }
            else {
              if (et.getText().toString().equals("")) {
                et.setHint(currentPhoto.libelle);
              }
              InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            }
            break;
          }
        }
      }
    });

    // Keeps the keyboard hidden when the screen opens, even though the title field can take focus.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    
    // A new photo goes straight to the camera, asking for the permission first if needed.
    if (newphoto)
      checkCameraPermission();

  }
  
  /**
   * Applies the title and, when anything changed, queues a task and closes; with no usable title
   * it only warns. The title comes from the field or, for a new photo with an empty field, from
   * the hint that reload set to the caller's label.
   */
  private void savePhoto() {
    // The flag is reset first to the fields flagged since the screen opened (onPause may already
    // have applied the title), so only those, a changed title or a taken picture below can set it
    // here. addedStatut uses OR, so once true it stays true.
    currentPhoto.modifiedStatut = !currentPhoto.getModifiedFields().isEmpty();
    currentPhoto.addedStatut |= newphoto;
    
    // A prescription ref from the caller replaces the photo's own; without one the photo keeps its
    // value.
    if(refOrdonance!=null)
    	currentPhoto.refOrdonance = refOrdonance;
    
    String title = getEditText(R.id.edtTitreNote);
    
    if ((newphoto) && (title.equalsIgnoreCase("")))
      title = getHint(R.id.edtTitreNote);
    
    if (!title.equalsIgnoreCase("")) {
      if (!title.equals(currentPhoto.libelle)) {
        currentPhoto.modifyItem("LIBELLE");
        currentPhoto.libelle = title;
      }
      
      // A taken picture always counts as a change, even when the title is unchanged.
      if (photoTaken)
        currentPhoto.modifiedStatut =true;
      
      // Modification d'un champ donc exécution d'une tâche
      if (currentPhoto.modifiedStatut) {
        // Every changed photo flags the same fixed set of fields; NUMORDO is added only for a
        // non-empty prescription ref.
        currentPhoto.modifyItem("TYPE");
        currentPhoto.modifyItem("REFBENEF");
        currentPhoto.modifyItem("FILENAME");
        currentPhoto.modifyItem("LIBELLE");
        
        currentPhoto.modifyItem("DETAIL");
        if(refOrdonance!=null && !refOrdonance.equalsIgnoreCase(""))
        	currentPhoto.modifyItem("NUMORDO");
        // The document type is stored as a short code in detail; a type matching none of these
        // leaves detail as it was.
        if (typeDocument==DocumentsTypesActivity.TYPE_ORDONNANCE)
          currentPhoto.detail="ORD";
        else if (typeDocument==DocumentsTypesActivity.TYPE_COMPLEMENTAIRE)
          currentPhoto.detail="CMP";
        else if (typeDocument==DocumentsTypesActivity.TYPE_AUTRE_DOCUMENT)
          currentPhoto.detail="AUT";
        else if (typeDocument==DocumentsTypesActivity.TYPE_DSI)
          currentPhoto.detail="DSI";
        else if (typeDocument==DocumentsTypesActivity.TYPE_PIECE_JUSTIFICATIVE)
          currentPhoto.detail="PJ";
        
        // The task nature follows how the screen was opened: added for a new photo, modified
        // otherwise.
        if (newphoto)
          VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureAdded,currentPhoto);
        else
          VegaDataContainer.taskArray.addTasks(NVSTasks.kTaskNatureModified,currentPhoto);
        
        // CLOSE tells the caller a task was queued; VALIDATE that nothing changed.
        setResult(VegaDataContainer.CLOSE);
      }
      else
        setResult(VegaDataContainer.VALIDATE);
      
      finish();
    } else {
      // Same 1500 ms toast throttle as the OK button's incomplete-photo warning.
      if (lastBackPressTime < System.currentTimeMillis() - 1500) {
          WarningToast = Toast.makeText(getBaseContext(), "Le titre est obligatoire", Toast.LENGTH_LONG);
          WarningToast.show();
          lastBackPressTime = System.currentTimeMillis();
      } else {
        if (WarningToast != null) {
          WarningToast.cancel();
        }
      }
    }
  }
  
  private void checkCameraPermission() {
    // Check for the camera permission before accessing the camera.  If the
    // permission is not granted yet, request permission.
    int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
    // Granted: capture now. Otherwise the system prompt appears and onRequestPermissionsResult
    // resumes the capture.
    if (rc == PackageManager.PERMISSION_GRANTED) {
      takePicture();
    } else {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    // Only a grant for this request continues to the camera; a denial or an empty result leaves
    // the screen open with no picture.
    if (requestCode == CAMERA_REQUEST_CODE && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      takePicture();
    }
  }
  
  private void takePicture() {

    Log.d(LOG_TAG, "takePicture");
    
    TextView etTitrePhoto = (TextView) findViewById(R.id.edtTitreNote);
    // Saves the typed title before the camera opens, because reload runs on resume and would
    // otherwise reset the field.
    oldTitle = etTitrePhoto.getText().toString();

    
    String outputFile = FileTools.getSDCardPath() + "vega/pic/" + filePicturename;
    
    Log.d(LOG_TAG, "Fichier : " + filePicturename);

    File imageFile = new File(outputFile);

    try {
      if (!imageFile.exists()) {
        // The file is created empty beforehand so the camera writes into a path that already
        // exists; a creation failure is only logged and the capture still starts.
        imageFile.getParentFile().mkdirs();
        imageFile.createNewFile();
        Log.d(LOG_TAG, "Fichier créé :" + outputFile);
      }
    }
    catch (IOException e) {
      Log.e(LOG_TAG, "Could not create file : " + outputFile, e);
    }

    Uri outputFileUri = Uri.fromFile(imageFile);
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
    StrictMode.setVmPolicy(builder.build());

    // The result comes back in onActivityResult with request code CAMERA_ACTIVITY, with onPause
    // and onResume running around it.
    startActivityForResult(intent, CAMERA_ACTIVITY);

  }

  /**
   * Called from every onResume to refresh title and preview. An empty oldTitle shows the label as
   * text for an existing photo and as a black hint for a new one; a saved oldTitle always wins.
   */
  private void reload() {
    Log.d(LOG_TAG, "reload");
    
    tv = (TextView) findViewById(R.id.edtTitreNote);
    
    if (oldTitle.equalsIgnoreCase("")) {
      if (!newphoto)
        tv.setText(currentPhoto.libelle);
      else
        setHint(R.id.edtTitreNote, currentPhoto.libelle);
    }
    else {
      tv.setText(oldTitle);
    }
    
    // When the picture file is missing, the same base-name raw resource lookup as the image click
    // is used, falling back to R.drawable.no; either copy is written to temp.jpg and previewed
    // from there.
    File file = new File(FileTools.getSDCardPath() + currentPhoto.filename);
    
    if (!file.exists()) {
      
      int resourceId = getApplicationContext().getResources().getIdentifier(
          currentPhoto.filename.substring(currentPhoto.filename.lastIndexOf('/') + 1, currentPhoto.filename.lastIndexOf('.')),
          "raw", "com.obnezo.vega");
      
      if (resourceId != 0) {
        FileTools.SaveResourceToFile(getApplicationContext(), resourceId, FileTools.getSDCardPath(), "temp.jpg");
        try {
          file = new File(FileTools.getSDCardPath() + "temp.jpg");
          Bitmap b = FileTools.decodeFile(file, 200);
          mImageView.setImageBitmap(b);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      else {
        FileTools.SaveResourceToFile(getApplicationContext(), R.drawable.no, FileTools.getSDCardPath(), "temp.jpg");
        try {
          file = new File(FileTools.getSDCardPath() + "temp.jpg");
          Bitmap b = FileTools.decodeFile(file, 200);
          mImageView.setImageBitmap(b);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    else {
      
      // A decoding failure is only logged, and the image view is not updated.
      try {
        Bitmap b = FileTools.decodeFile(file, 200);
        mImageView.setImageBitmap(b);
      } catch (Exception e) {
        Log.i(LOG_TAG, "Exception " + e.getStackTrace());
      }
    }
  }
  
  /**
   * Clears the text so the hint shows, then sets the hint in black; a missing view is ignored.
   */
  private void setHint(int uiId,String str) {
    EditText etv = (EditText) findViewById(uiId);
    if (etv!=null)
    {
      etv.setText("");
      etv.setHintTextColor(Color.BLACK);
      etv.setHint(str);    
    }
  }
  
  /**
   * Returns an empty string when the view is missing, which callers treat as no title.
   */
  private String getEditText(int resid) {
    EditText etv = (EditText) findViewById(resid);
    if (etv!=null) return etv.getText().toString();
    
    return "";
  }
  
  private String getHint(int resid) {
    EditText etv = (EditText) findViewById(resid);
    if (etv!=null) return etv.getHint().toString();
    
    return "";  
  }
  
  @Override
  protected void onDestroy() {
    
    Log.d(LOG_TAG, "onDestroy");
    super.onDestroy();
  }
  
  @Override
  public void onPause() {
    
    Log.d(LOG_TAG, "onPause");
    // Applies the title whenever the screen pauses, including when the camera opens, by the same
    // rules as savePhoto but without queuing a task or setting a result.
    String title = getEditText(R.id.edtTitreNote);
    
    if ((newphoto) && (title.equalsIgnoreCase("")))
      title = getHint(R.id.edtTitreNote);
    
    if (!title.equalsIgnoreCase("")) {
      if (!title.equals(currentPhoto.libelle)) {
        currentPhoto.modifyItem("LIBELLE");
        currentPhoto.libelle = title;
      }
      
      if (photoTaken)
        currentPhoto.modifiedStatut =true;
      
      // Modification d'un champ donc exécution d'une tâche
      if (currentPhoto.modifiedStatut) {
        // Only these three fields are flagged here; savePhoto adds the rest when OK is pressed.
        currentPhoto.modifyItem("TYPE");
        currentPhoto.modifyItem("REFBENEF");
        currentPhoto.modifyItem("FILENAME");
      }
    }
    
    super.onPause();
  }

  
  /**
   * The path is appended directly to the external storage directory, so it must start with '/', as
   * in "/vega/pic/a.jpg". Returns false when storage is not mounted.
   */
  public boolean fileIsOk(String path) {
    // On vérifie que le stockage externe est bien monté
    String state = Environment.getExternalStorageState();

    if(!Environment.MEDIA_MOUNTED.equals(state))
      return false;
    
    //Puis on vérifie que notre fichier existe :
    File layoutFile = new File(Environment.getExternalStorageDirectory()+path);          
    if(layoutFile.exists())
      return true;
    else
      return false;
  }
 
  @Override
  public void onResume() {
    super.onResume();

    Log.d(LOG_TAG, "onResume");
    
    int color = Color.BLACK;
    Drawable drawableTable = null;
    Drawable drawableOk = null;
    Drawable drawableCancel = null;
    // Stored in the static VegaDataContainer.sp before the theme is read from it.
    VegaDataContainer.sp = PreferenceManager.getDefaultSharedPreferences(this);
    
    // The theme is kept as a string: 1 to 5 pick a background drawable and a label colour, while
    // any other number keeps black labels and leaves backgrounds untouched. A non-numeric value
    // throws NumberFormatException.
    int colorprefs = Integer.parseInt(VegaDataContainer.sp.getString("colorList", "1"));
    
    if (colorprefs==1) {
      drawableCancel = getResources().getDrawable(R.drawable.defaultcolor);
      drawableOk = getResources().getDrawable(R.drawable.defaultcolor);
      drawableTable = getResources().getDrawable(R.drawable.defaultcolor);
      color = Color.rgb(76, 93, 141);
    }
    else
    if (colorprefs==2) {
      drawableCancel = getResources().getDrawable(R.drawable.green);
      drawableOk = getResources().getDrawable(R.drawable.green);
      drawableTable = getResources().getDrawable(R.drawable.green);
      color = Color.rgb(97, 145, 83);
    }
    else
    if (colorprefs==3) {
      drawableCancel = getResources().getDrawable(R.drawable.red);
      drawableOk = getResources().getDrawable(R.drawable.red);
      drawableTable = getResources().getDrawable(R.drawable.red);
      color = Color.rgb(193, 71, 72);
    }
    else
    if (colorprefs==4) {
      drawableCancel = getResources().getDrawable(R.drawable.purple);
      drawableOk = getResources().getDrawable(R.drawable.purple);
      drawableTable = getResources().getDrawable(R.drawable.purple);
      color = Color.rgb(107, 76, 141);
    }
    else
    if (colorprefs==5) {
      drawableCancel = getResources().getDrawable(R.drawable.pink);
      drawableOk = getResources().getDrawable(R.drawable.pink);
      drawableTable = getResources().getDrawable(R.drawable.pink);
      color = Color.rgb(184, 61, 116);
    }
    
    // drawableCancel stands for all three drawables, since each branch sets them together.
    if (drawableCancel!=null) {
      ((Button) findViewById(R.id.btnCancel)).setBackgroundDrawable(drawableCancel);
      ((Button) findViewById(R.id.btnOk)).setBackgroundDrawable(drawableOk);
      ((TableLayout) findViewById(R.id.tableLayout1)).setBackgroundDrawable(drawableTable);
    }
    
    ChangeColor(R.id.lblTitre,color);
    ChangeColor(R.id.lblContenu,color);
    
    // Redrawn on every resume so a picture just taken is shown.
    reload();
  }
  
  private void ChangeColor(int uiid,int color) {
    TextView tv = (TextView) findViewById(uiid);
    if (tv!=null) {
      tv.setTextColor(color);
    }
  }


  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event){
    
    if(keyCode == KeyEvent.KEYCODE_BACK) { // Si l'utilisateur appuie sur le bouton retour de l'Android
      // Back on a new photo removes it from the shared array before the default handling closes
      // the screen.
      if (newphoto) {
        VegaDataContainer.photosArray.remove(currentPhoto);
      }
    }
    return super.onKeyDown(keyCode, event); 
  }
  
  /**
   * Static, so shared across instances; onCreate resets it to false and a finished capture sets it
   * true. The OK handler and savePhoto read it to tell whether a picture exists.
   */
  static boolean photoTaken;// ce boléen va permettre de savoir si la photo a été prise ou non 
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);

    Log.d(LOG_TAG, "onActivityResult");
    // Any cancelled result closes the whole screen, so backing out of the camera leaves this
    // screen too.
    if (resultCode == RESULT_CANCELED) {
      // No picture taken:
      finish();
    }
    else {
      if (requestCode == CAMERA_ACTIVITY) {
        
        if (currentPhoto == null) {
          new AlertDialog.Builder(this).setTitle("Erreur").setMessage("Votre photo n'a pas pu être sauvegardée").setPositiveButton("OK",
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
  
            }
          }).show();
        }
        
        // Stored relative to the SD card path, as the preview and viewer expect.
        currentPhoto.filename = "vega/pic/" + filePicturename;
        photoTaken = true;
        
        // Réduction de la taille de l'image :
        
        String imageAbsolutePath = FileTools.getSDCardPath() + "vega/pic/" + filePicturename;

        File imageFile = new File(imageAbsolutePath);

        BitmapFactory.Options bfOptions = new BitmapFactory.Options();
        int orientation = FileTools.getOrientationFile(imageAbsolutePath);

        // inSampleSize 2 halves width and height, so 4000x3000 becomes 2000x1500, a quarter of the
        // pixels, before the bitmap is rotated to the file's orientation.
        bfOptions.inSampleSize = 2; // Taille de l'image, plus le chiffre est grand, plus l'image en sortie sera moche.
        Bitmap bmpImage = BitmapFactory.decodeFile(imageAbsolutePath, bfOptions); // Lecture du fichier
        bmpImage = FileTools.restoreOrientationImage(bmpImage, orientation);

        int qualite = 90;

        Log.d(LOG_TAG, "Taille de l'image : " + imageFile.length() / 1024);

        // Re-encodes the bitmap into temp.jpg until the file is at most 768000 bytes, at quality
        // 90, then 88, 86 and so on. After the first pass imageFile points at temp.jpg, so its
        // size is the one checked, and a write failure ends the loop.
        while (imageFile.length() > 768000) { // 768000 = 750 Ko
          FileOutputStream out = null;
          try {
            out = new FileOutputStream(FileTools.getSDCardPath() + "temp.jpg");
            bmpImage.compress(Bitmap.CompressFormat.JPEG, qualite, out);
            out.close(); // On ferme le flux de données
  
            imageFile = new File(FileTools.getSDCardPath() + "temp.jpg"); // Et on met a jour image avec la nouvelle image
  
            // Lowered only after a successful write, so a failure on the first pass leaves it at
            // 90 and nothing is copied below.
            qualite -= 2; // On retire 2 points de qualité a chaque reduction du fichier.
          } catch (Exception e) {
            e.printStackTrace();
            try { if (out != null) out.close(); } catch (IOException e2) { e2.printStackTrace(); }
            break;
          }
        }

        // The bitmap's memory is released as soon as compression is done.
        if (bmpImage != null) {
          bmpImage.recycle();
          bmpImage = null;
        }
        
        try {
  
          Log.d(LOG_TAG, "Qaulité de l'image retenue : " + qualite);
          Log.d(LOG_TAG, "Taille de l'image : " + imageFile.length() / 1024);
  
          // Only when the loop re-encoded does temp.jpg replace the captured file and then get
          // deleted; a picture already under the limit is left untouched.
          if (qualite != 90) {
            FileTools.CopyFile(FileTools.getSDCardPath() + "temp.jpg", FileTools.getSDCardPath() + "vega/pic/" + filePicturename); // On déplace la nouvelle image a
                                                                                                                               // la place de l'ancienne
            File file = new File(FileTools.getSDCardPath() + "temp.jpg"); // On supprime temp.jpg
            file.delete();
          }
  
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Writes the data file off the main thread. An IOException is reported to the user, and the screen closes
   * afterwards only when a deletion started the save.
   */
  private class SaveDataTask extends AsyncTask<String, Void, Void> {
    /**
     * Built with the activity as context, since a dialog needs a window.
     */
    private final ProgressDialog dialog = new ProgressDialog(Edition_PhotoActivity.this);

    @Override
    protected void onPreExecute() {
      dialog.setMessage("Enregistrement...");
      dialog.show();
    }

    @Override
    protected Void doInBackground(final String... args_) {
      try {
        // Runs on a background thread while the progress dialog shows; a failure is reported
        // through warnSaveFailed rather than thrown.
        VegaDataIO.saveDataFile(getApplicationContext());
      }
      catch (IOException ex_) {
        ex_.printStackTrace();
        VegaDataIO.warnSaveFailed(getApplicationContext());
      }
      return null;
    }

    @Override
    protected void onPostExecute(final Void unused_) {
      if (dialog.isShowing()) {
        dialog.dismiss();
      }

      // Only the delete listener sets the flag, so a save started any other way leaves the screen
      // open; the flag is reset after use.
      if (bDeleteFile) {
        finish();
        bDeleteFile = false;
      }
    }
  }
  
  private class OnReadyListenerModif implements Dlg_DelDoc.ReadyListener {

    @Override
    public void ready(String refPhoto, String mode) {
      
      // The mode picks the removeItem argument, and TELONLY also drops the photo's pending tasks
      // first; any other mode skips both and only deletes the file and saves.
      if (currentPhoto != null) {
        Log.d(LOG_TAG, "Suppression de la note vocale :" + ref + " " + mode);
        if (mode=="TELONLY") {
          VegaDataContainer.taskArray.removeAllTasksForObject(currentPhoto);
          currentPhoto.removeItem(false);
        }
        else if(mode=="TELANDVEGA"){
          currentPhoto.removeItem(true);
        }
      
        // The local picture file is deleted in every mode.
        File f = new File(FileTools.getSDCardPath()+currentPhoto.filename);
        
        if (f.exists())
          f.delete();
        
        // On met à jour le fichier de données :
        bDeleteFile = true;
        new SaveDataTask().execute();
      }
    }
  }

  
  @Override
  public boolean onSearchRequested () {
    // Returning false keeps the search key from opening a search UI on this screen.
    return false;
  }
  
  

}
