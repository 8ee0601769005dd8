package com.obnezo.vega;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources.NotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Splash screen: waits for the storage permission, prepares first-run files, loads the data file
 * (or the bundled demo) and the task file, then opens LoginActivity and finishes when
 * LoginActivity returns.
 */
public class MainSplashActivity extends Activity
{
	/**
	 * Never assigned here, so every launch from this activity uses request code 0.
	 */
	private int requestCode;
	
	protected boolean _active = true;
 
    /**
     * Message codes for splashHandler: STARTXML loads the data, and STOPSPLASH leaves the splash.
     */
    private static final int STOPSPLASH = 0;

    private static final int STARTXML = 1;
    /**
     * Both request codes are distinct from 0, the code used for LoginActivity.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 10002;
    private static final int SETTINGS_REQUEST_CODE = 10003;

    /**
     * Set by start() so that onResume does not run the startup a second time.
     */
    private boolean isStartAlreadyCalled;
    /**
     * Set in onPause and cleared at the end of onResume, so the checks in onResume only run after
     * a real pause, not on the first resume after onCreate.
     */
    private boolean isOnPause;

    // Duration of wait
    private static final long SPLASHTIME = 1000;

    /**
     * The short delay lets onCreate return and the splash layout draw before loadXML blocks the
     * main thread.
     */
    private static final long XMLTIME = 100;

    /**
     * Kept so that showAlertDialogPermission can tell whether a dialog is already on screen.
     */
    AlertDialog alertDialog = null;


    // Handler
  @SuppressLint("HandlerLeak")
private Handler splashHandler = new Handler()
    {
    	/**
    	 * Method to handle messages
    	 */
    	 public void handleMessage(Message msg)
    	 {
    		// Sequence: start() posts STARTXML after 100 ms; STARTXML parses, then posts
    		// STOPSPLASH after 1000 ms. Login therefore opens about 1.1 s plus the parse time
    		// after start().
    		switch (msg.what)
    		{
	    		case STOPSPLASH:
	            	// The flag is reset once the save has worked, so the file is written only once per
	            	// synchronisation.
	            	if(VegaDataContainer.AfterSynchro) // if the user is coming from a good synchronisation, we save the data file
	    	    	{
	    	    		try
	    				{
	    					// A failed save is reported to the user and keeps the flag, and the flow
	    					// still goes on to the login screen.
	    					VegaDataIO.saveDataFile(getBaseContext());
	    					VegaDataContainer.AfterSynchro = false;
	    				} catch (IOException e)
	    				{
	    					e.printStackTrace();
	    					VegaDataIO.warnSaveFailed(getBaseContext());
	    				}
	    	    	}
	
	            	// On vérifie le formalisme du XML
	            	if(VegaDataContainer.checkFormalisme())
	            	{
	            	// On lance le LoginActivity
	            	Intent intent = new Intent(MainSplashActivity.this, LoginActivity.class);
		    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            	// The result of LoginActivity reaches onActivityResult, which finishes this
	            	// activity.
	            	startActivityForResult(intent, requestCode);
	            	}
	            	
	            	else
	            	{
	            		// Show a warning when the synchro doesn't have the required version, then launch the LoginActivity
	        			AlertDialog.Builder builder = new AlertDialog.Builder(MainSplashActivity.this);
	        			builder.setTitle("Avertissement");
	        			builder.setMessage("Certaines fonctionnalités de Vega Mobile 2 ne seront disponibles qu'après avoir lancé une synchronisation avec Vega (version 5.56 ou supérieure requise).");
	        			// With no cancel, Ok is the only way out, and it always leads to
	        			// LoginActivity.
	        			builder.setCancelable(false);
	        			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
	        			{
	        				@Override
	        				public void onClick(DialogInterface dialog, int which)
	        				{
	        					dialog.cancel();

	        					Intent intent = new Intent(MainSplashActivity.this, LoginActivity.class);
	        		    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	            	startActivityForResult(intent, requestCode);
	        				}
	        			});
	        			
	        			builder.create().show();	
	            	}
	            	break;
	    		// Runs on the main thread, since the handler was created with the activity.
	    		case STARTXML:
	            	loadXML();	   
	            	
	            	((ImageView) findViewById(R.id.imageView1)).setImageResource(R.drawable.default2);
	            	
	            	Message newMsg = new Message();
	            	newMsg.what = MainSplashActivity.STOPSPLASH;
	            	// STOPSPLASH is scheduled only after loadXML has returned, so the login check
	            	// sees the parsed data.
	            	splashHandler.sendMessageDelayed(newMsg, SPLASHTIME);
	    			break;
    		}
    		
        	super.handleMessage(msg);
        }
	};
 
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.splash);
       
        this.isStartAlreadyCalled = false;
        this.isOnPause = false;
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Stored in dpi, for example 160 or 320, for use by other screens.
        VegaDataContainer.screenDensity = metrics.densityDpi;
        
        // Check the storage permission is granted before the launch of the app
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {

        	// The answer comes back in onRequestPermissionsResult, which calls start() or shows
        	// the permission dialog.
        	ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);                    
        }
    
        else
        {
    		// Start immediately if write external storage is accepted
    		this.start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // An empty grantResults, which happens when the request is interrupted, counts as a
            // refusal.
            case WRITE_EXTERNAL_STORAGE_REQUEST_CODE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                	// Start immediately if permission is accepted
                	this.start();                    
                }

                else
                {
                    // Permission denied. Ask or exit ?
                	showAlertDialogPermission();
                }
                break;
            }

            case SETTINGS_REQUEST_CODE:
            {
            	// Check if the permission is granted and start or show again the alert dialog
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {

                	showAlertDialogPermission();
                }
                
                else
                {
                	// Start immediately if permission is accepted
                	this.start();
                }


                break;
            }
        }
    }
    
    /**
     * Shows at most one permission dialog at a time. The dialog cannot be dismissed, so the user
     * must retry, open the settings or quit.
     */
    private void showAlertDialogPermission()
    {
		// Check if an alert dialog is showing
		if ((this.alertDialog != null) && (this.alertDialog.isShowing()))
		{

			return;
		}

		// Show alert dialog
		this.alertDialog  = new AlertDialog.Builder(this)
		.setTitle("Attention")
		.setMessage("Sans l'autorisation de stockage, l'application ne peut pas se lancer.\nRedemander l'autorisation ?")
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		{
			// The new answer goes through onRequestPermissionsResult again and may bring this
			// dialog back.
			public void onClick(DialogInterface dialog, int which)
			{
				// Ask for write external storage permission again...
				ActivityCompat.requestPermissions(MainSplashActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);                    
			}
		})
		.setNeutralButton("Paramètres", new DialogInterface.OnClickListener()
		{
			// After returning from the settings screen, onResume sees isOnPause and checks the
			// permission again.
			public void onClick(DialogInterface dialog, int which)
			{
				// Open the app info so the user can grant the permission
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				// Builds a "package:" URI that names this app for the app details screen.
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				intent.setData(uri);
				startActivity(intent);
			}
		})
		.setNegativeButton("Quitter", new DialogInterface.OnClickListener()
		{
			// Ends the whole process, not only this activity.
			public void onClick(DialogInterface dialog, int which)
			{
				// Close app
				System.exit(0);
			}
		})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setCancelable(false) // Cannot cancel
		.show();    	
	}

	/**
	 * Must run only once the storage permission is granted, because it touches the data files.
	 */
	private void start()
	{
		// Update the flag
        this.isStartAlreadyCalled = true;
		
		try
		{
			// A missing install file means setup has not been done. On an IOException part way
			// through, the remaining setup steps are skipped, but the splash still continues.
			if(!VegaDataIO.installFileExists(getBaseContext())) //première lancement de l'app
			{
				// if the install file does not exist, we reset the data directory and the task file
				VegaDataIO.deleteDataDirectory();
				VegaDataIO.createInstallFile(getBaseContext());
				VegaDataContainer.taskArray.createEmptyFile();
			}
		}
		
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		
		Message newMsg = new Message();
    	newMsg.what = MainSplashActivity.STARTXML;
    	splashHandler.sendMessageDelayed(newMsg, XMLTIME);  
	}

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning true consumes every touch on the splash.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {        	
            _active = false;
        }      
        
        return true;
    }
 
	/**
	 * Parses the data source with VegaXMLHandler, then the task file with VegaTaskXMLHandler on
	 * the same reader, and returns the first handler's results.
	 */
	public String loadXML()
	{
		InputSource is = null;
		XMLReader xr = null;
		InputSource is2 = null;
		
		VegaDataIO outil = new VegaDataIO();
		
		try
		{	
			// With no saved data file, the bundled demo synchronisation file is parsed instead.
			if(!outil.dataFileExists(this.getBaseContext())) //première installation
			{
				//read the copy of the xml in RAW
				is = new InputSource(this.getResources().openRawResource(R.raw.demo_file_synchronisation));
			}
			
			else // lecture de la sauvegarde
			{
				// If reading fails, the string stays empty. An empty input has no root element,
				// which SAX reports as a SAXException and leads to the toast below.
				String savedXML = "";
				
				try
				{
					savedXML = outil.loadDataFile(this.getBaseContext());
				}
				
				catch (IOException e)
				{
					e.printStackTrace();
				}
				
				// read the saved data file
				is = new InputSource(new StringReader (savedXML));
			}
		}
		
		catch(NotFoundException e)
		{
			e.printStackTrace();
		}
		
		catch (IOException e)
		{
		e.printStackTrace();
		}
		
		// Open the task file
		String output = "";// result of the task xml file

		try
		{
			try
			{
				// An unreadable task file also leaves an empty string, but its parse error is only
				// logged.
				output = VegaDataContainer.taskArray.loadTaskFile();
			}
			
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			is2 = new InputSource(new StringReader(output));
		}
		
		catch(NotFoundException e)
		{
			VegaDataContainer.taskArray.createEmptyFile();
			e.printStackTrace();
		}

		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true); // handlers read localName, which a non-namespace-aware parser leaves empty
		SAXParser sp = null;
				
		try
		{
			sp = spf.newSAXParser();
		}
		
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		
		catch (SAXException e)
		{
			e.printStackTrace();
		}

		try
		{
			// The reader is reused for the task file, so these features apply to both parses.
			xr = sp.getXMLReader();
			// Do not resolve external entities
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		
		catch (SAXException e1)
		{
			e1.printStackTrace();
		}

		VegaXMLHandler xmlHandler = new VegaXMLHandler();
		xr.setContentHandler(xmlHandler);

		try
		{
			xr.parse(is);
		}
	
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		catch (SAXException e)
		{

			Log.d(e.getMessage(), e.getStackTrace().toString());
			// Only errors in the data file are shown to the user; errors in the task file are
			// logged only.
			Toast.makeText(getApplicationContext(), "Le fichier de synchronisation comporte des erreurs. Merci de contacter le support.",Toast.LENGTH_LONG).show(); 
		}
	       
		// Parse task file
		xr.setContentHandler(new VegaTaskXMLHandler());
        
		// Same reader with a new handler, so the task results go only to VegaTaskXMLHandler.
		try
		{
			xr.parse(is2);
		}
		
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		catch (SAXException e)
		{
			Log.d(e.getMessage(), e.getStackTrace().toString());
		}	

		return xmlHandler.getResults();
	}
   

    @Override
	public void onDestroy()
	{
		// Messages still queued (STARTXML, STOPSPLASH) must not run on a screen that is gone
		splashHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onStart()
	{
		super.onStart();	
		
		VegaDataContainer.emptyList(false);
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
	}

	@Override
	public void onPause()
	{
		super.onPause();
        this.isOnPause = true;
	}

	@Override
	public void onResume()
	{
		super.onResume();

        // Coming back from a pause: ask again if the permission is still missing
        if (this.isOnPause && (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
		{
        	showAlertDialogPermission();
		}
        
		// Coming back from a pause with the permission granted: start if not done yet
		else if (this.isOnPause && !this.isStartAlreadyCalled)
		{
			this.start();
		}

        this.isOnPause = false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Any result, whatever its code, closes the splash, so Back from the login screen does not
		// return here.
		this.finish();
	}
}
