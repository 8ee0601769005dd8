/*
 * Receives a synchronisation file over Wi-Fi through an embedded HTTP server and reloads the app
 * data from it. onCreate checks for Wi-Fi, shows the device IP address and starts a NanoHTTPD on
 * port 8080, which reports a finished upload to ServerMessageHandler. Without Wi-Fi, or if the
 * server cannot be created, the screen closes. On upload, the handler stops the server, clears the
 * stored lists and the task file, calls loadXML to parse the data file and then the task file with
 * SAX, and shows a dialog whose button returns NEW_FILE. onResume applies the colorList theme and
 * onDestroy stops any server still held.
 */
package com.obnezo.vega;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tools.FileTools;
import com.vega.netutils.NetInfo;
import com.vega.webserver.NanoHTTPD;

import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SynchroActivity extends Activity {
	
	/**
	 * Time the last "WIFI non activé" toast was shown. It starts at 0, so a new instance shows the
	 * toast the first time.
	 */
	protected long lastBackPressTime;
	protected Toast WarningToast;

	/**
	 * Created in onCreate only on Wi-Fi; stopped once a file is uploaded and again in onDestroy.
	 */
	private NanoHTTPD webS;
	/**
	 * True only when the current network type is Wi-Fi; it decides whether onCreate creates the
	 * server.
	 */
	private boolean bOk =  false;  
	
	/**
	 * Parses the stored data file with VegaXMLHandler, or the bundled demo resource when no data
	 * file exists. It then parses the task file with VegaTaskXMLHandler on the same reader and
	 * returns the first handler's results. A data file that fails to read is parsed as an empty
	 * string. A SAX error in the data shows a toast asking the user to contact support, while one
	 * in the task file is only logged.
	 */
	public String loadXML() 
	{
		
		  VegaDataIO vegaIO = new VegaDataIO();  
	      
	       //-- We get the file as a stream from filesystem if it exists, or from raw resources otherwise
	     
	       InputSource source = null;
	       
		   try
	       {
	    	   if (!vegaIO.dataFileExists(getBaseContext()))
	    	   {
	    		   source = new InputSource(getResources().openRawResource(R.raw.demo_file_synchronisation));
	    	   }
	    	   else
		       {    
	    		    String dataXMLContents = "";
	    		    try 
	    		    {
	    		    	dataXMLContents = vegaIO.loadDataFile(getBaseContext());
	    		    } 
	    		    catch (IOException e) 
	    		    {
	    		    	dataXMLContents = "";
	    		    	e.printStackTrace();
	    		    }
	    		    
	               source = new InputSource(new StringReader(dataXMLContents));
		       }
	       }
	       catch (Resources.NotFoundException e1)
	       {
	    	  e1.printStackTrace();
		      source = null;

	       } catch (IOException e) {
	    	   e.printStackTrace();
		       source = null;
			}

		   
		   // Holds the task file contents; an IOException while reading leaves them empty.
		   InputSource source2 = null;
		   
		   try
	       {
			   	String sTaskContents = "";
		
				try 
				{
					sTaskContents = VegaDataContainer.taskArray.loadTaskFile();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				
				source2 = new InputSource(new StringReader(sTaskContents));
		   }
		   catch(Resources.NotFoundException e)
		   {
			    // If loading the task file raises Resources.NotFoundException, an empty task file
			    // is created and source2 stays null.
			    VegaDataContainer.taskArray.createEmptyFile();
			    e.printStackTrace();
				source2 = null;
		   }
	       
	       //-- The parsing control object
	       
	       /* Get a SAXParser from the SAXPArserFactory. */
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
				sp = null;
	        }
	        catch (SAXException e)
	        {
				e.printStackTrace();
				sp = null;
	        } 

	        /* Get the XMLReader of the SAXParser we created. */
	        XMLReader xr = null;
	        
			try {
				xr = sp.getXMLReader();
			} catch (SAXException e) {
				e.printStackTrace();
			}

	        /* Create a new ContentHandler and apply it to the XML-Reader*/
	        VegaXMLHandler XmlHandler = new VegaXMLHandler();
	        // The reader is reused for the task file below, so the data parse has finished before
	        // any task is parsed.
	        xr.setContentHandler(XmlHandler);

	        /* External entities are never resolved: the received file may come from the network. */
	        xr.setEntityResolver(new EntityResolver() {
	        	public InputSource resolveEntity(String publicId, String systemId) {
	        		return new InputSource(new StringReader(""));
	        	}
	        });


	        try {
	            /* Parse the xml-data. */
	        	
	            xr.parse(source);
	            /* Parsing has finished. */
	        }
	        catch (IOException e) {
				e.printStackTrace();
	        }
	        catch (SAXException e) 
	        {
	        	Log.d(e.getMessage(), e.getStackTrace().toString());
	            Toast.makeText(getApplicationContext(), "Le fichier de synchronisation comporte des erreurs. Merci de contacter le support.", Toast.LENGTH_LONG).show();
	        }
	        
	        /* now lets handle the task to do*/
	        
	        VegaTaskXMLHandler XmlHandlerTask = new VegaTaskXMLHandler();
	        // Swapping the content handler on the same XMLReader keeps the entity resolver set
	        // above for the task parse.
	        xr.setContentHandler(XmlHandlerTask);


	        try {
	        
	        	xr.parse(source2);
	     
	        }
	        catch (IOException e) 
	        {	
				e.printStackTrace();
	        }
	        catch (SAXException e) 
	        {
	        	Log.d(e.getMessage(), e.getStackTrace().toString());
	        	
	        }
	        
	        /* returns results to be displayed */
	        return XmlHandler.getResults();

	}
	
	
	/**
	 * Created without a Looper, so it is bound to the thread that builds the activity, the main
	 * thread. The server's message is therefore handled where showing the dialog is allowed.
	 */
	@SuppressLint("HandlerLeak")
	private Handler ServerMessageHandler = new Handler() 
	{
		 @Override
         public void handleMessage(Message msg) 
         {
			 // 100 : the synchronisation file has been received by the web server
             if ( msg.what == VegaDataContainer.FILE_UPLOADED )
             {
            	VegaDataContainer.newFileReceived = true; 
            	VegaDataContainer.AfterSynchro = true;
            	// The server is stopped right away, so each opening of this screen takes a single
            	// upload.
            	if (webS != null) 
            	{
            		webS.stop();
            	}
            	
            	VegaDataContainer.FDRCurrentDate = null;

            	// FDRCurrentDate is set to the time the file was received.
            	VegaDataContainer.FDRCurrentDate =  Calendar.getInstance().getTime();
             	   // c'est la démo on supprime le répertoire
                  if (VegaDataContainer.demo == true)
                  {
                	  // In demo mode, emptyList(true) runs and the data directory is deleted
                	  // before the normal clearing; a failure to delete is only logged.
                	  VegaDataContainer.emptyList(true);
	            	   try {
						    VegaDataIO.deleteDataDirectory();
					 } catch (IOException e) {
							e.printStackTrace();
					 }
                   }
            	// The task file and lists are cleared before loadXML reads them, so the data is
            	// reloaded from the received file. loadXML's return value is not used here.
            	VegaDataContainer.taskArray.deleteTaskFile();
            	VegaDataContainer.emptyList(false);
            	loadXML();
            	
            	AlertDialog alertDialog =  new AlertDialog.Builder(new ContextThemeWrapper( SynchroActivity.this,
                        R.style.Theme_AppCompat_Light_Dialog )).create();
            	
            	// Setting Dialog Title
            	alertDialog.setTitle("VEGA Synchronisation");
            	// Setting Dialog Message
            	alertDialog.setMessage("Les nouvelles informations envoyées en WIFI ont été synchronisées.");

            	// Setting OK Button
            	alertDialog.setCancelable(false);
            	// This button is the only way to leave the dialog, and it always closes the
            	// activity.
            	alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
            	    
            		// NEW_FILE (102): the screen that opened this one, built on the old data, closes
            		setResult(VegaDataContainer.NEW_FILE);
            		finish();
            		
            	}});
            	
            	// Showing Alert Message
            	alertDialog.show();
            	
             }
			 
             // Messages with other codes get only the default handling.
             super.handleMessage(msg);
         }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
       
		setContentView(R.layout.synchro);
		
        LinearLayout actionbar =(LinearLayout) findViewById(R.id.included_topbar);
        
        ImageButton imgBtnL = (ImageButton) actionbar.findViewById(R.id.imgBarL);
        // Both bar image buttons are hidden, but onResume still applies the theme to them.
        imgBtnL.setVisibility(View.INVISIBLE);
        
        ImageButton imgBtnroute = (ImageButton) actionbar.findViewById(R.id.imgBarR);
        imgBtnroute.setVisibility(View.INVISIBLE);
        
        TextView barTitleAction = (TextView) actionbar.findViewById(R.id.txtBarTitle);	
        barTitleAction.setText("Synchronisation");
        
        //-----------------------------------------------------------------
        NetInfo netInfo = new NetInfo(this);
        
        // The comparison ignores case, so any casing of "WIFI" qualifies.
        if (netInfo.getCurrentNetworkType().compareToIgnoreCase("WIFI") == 0)
        {
        	
        	String ipAddress = netInfo.getLocalIpAddress(this);

            TextView txtIpAddress = (TextView) findViewById(R.id.txtIPAddress);	
            txtIpAddress.setText(ipAddress);
            
             bOk =  true;  
        }
        else
        {
        
	        // If this runs again within 1.5 s on the same instance, the earlier toast is cancelled
	        // instead of a new one being shown.
	        if (lastBackPressTime < System.currentTimeMillis() - 1500) 
	        {
	        	WarningToast = Toast.makeText(getBaseContext(),  "WIFI non activé.", Toast.LENGTH_LONG);
	        	WarningToast.show();
	             
	            lastBackPressTime = System.currentTimeMillis();
	        } 
	        else 
	        {
	        	if (WarningToast != null) 
	        	{
	        		WarningToast.cancel();
	             }
	         }
	        
        	 // finish does not end onCreate: the model name is still set below, but bOk stays
        	 // false, so no server starts.
        	 finish();
        }

        TextView telName = (TextView) findViewById(R.id.txtTelName);	
        telName.setText(android.os.Build.MODEL);
        
        //-----------------------------------------------------------------
        if (bOk == true)
        {
        	if ( webS == null)
	        {
	            
	        	try
		        {
		            
		        	// Serves from the SD card path on port 8080. The server is given the
		        	// application context, the SynchroFileName to use and this activity's handler,
		        	// which receives FILE_UPLOADED.
		        	webS = new NanoHTTPD(FileTools.getSDCardPath(), 8080);
			        
			        //-- We forward the context object to webserver.
		        	
			        webS.setContext(getApplicationContext());
			     	webS.setFilename(VegaDataContainer.SynchroFileName);
			     	webS.setHandler(ServerMessageHandler);
		        }
		        catch(Exception e)
		        {
		        	Log.d(e.toString(), e.getMessage());
		        	// No server, no file can come: say so and close, as without Wi-Fi
		        	Toast.makeText(getBaseContext(), "Serveur de synchronisation indisponible.", Toast.LENGTH_LONG).show();
		        	// No server means no upload can arrive, so the screen closes after the toast.
		        	finish();
		        }
	        }
	    }    

	}// fin onCreate
	
	
	/**
	 * Reloads the default SharedPreferences into VegaDataContainer.sp on every resume, then maps
	 * colorList (default "1") values 1 to 5 to button and header drawables; any other value leaves
	 * the bar unchanged.
	 */
	public void onResume() {
		super.onResume();
		
		LinearLayout actionbar =(LinearLayout) findViewById(R.id.included_topbar);
		TableLayout tableLayoutAction = (TableLayout) actionbar.findViewById(R.id.tableLayout1);
		
		Drawable dw = null; 
		Drawable BgDrawableAction = null;
		Drawable dw2 = null; 	        
		
		ImageButton imgBtnR = null;
		ImageButton imgBtnL = null;
		
		imgBtnL = (ImageButton) actionbar.findViewById(R.id.imgBarL);
		imgBtnR = (ImageButton) actionbar.findViewById(R.id.imgBarR);
		
		VegaDataContainer.sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		int color = Integer.parseInt(VegaDataContainer.sp.getString("colorList", "1"));
    	
		if ( color == 1 ) //defaut
        {
			dw = getResources().getDrawable( R.drawable.defaultcolor);
			BgDrawableAction = getResources().getDrawable( R.drawable.header);
			dw2 = getResources().getDrawable( R.drawable.defaultcolor);
		        
		}
    	else if ( color == 2 ) //green
        {
    		 dw = getResources().getDrawable( R.drawable.green);
    		 BgDrawableAction = getResources().getDrawable( R.drawable.header_green);    
	         dw2 = getResources().getDrawable( R.drawable.green);
	    }
        else if ( color == 3 ) //red
        {
        	 dw = getResources().getDrawable( R.drawable.red);
        	 BgDrawableAction = getResources().getDrawable( R.drawable.header_red);    
	         dw2 = getResources().getDrawable( R.drawable.red);
        }
    	else if ( color == 4 ) //purple
        {
    		 dw = getResources().getDrawable( R.drawable.purple);
    		 BgDrawableAction = getResources().getDrawable( R.drawable.header_purple);    
	         dw2 = getResources().getDrawable( R.drawable.purple);
	    }
	    else if ( color == 5 ) // rose
	    {
	    	 dw = getResources().getDrawable( R.drawable.pink);
	    	 BgDrawableAction = getResources().getDrawable( R.drawable.header_pink);    
	         dw2 = getResources().getDrawable( R.drawable.pink);
       }
		
		// Each drawable is applied only if a branch above set it.
		if ( dw != null ) imgBtnL.setBackgroundDrawable(dw);     
		if ( BgDrawableAction != null ) tableLayoutAction.setBackgroundDrawable(BgDrawableAction);
		if ( dw2 != null ) imgBtnR.setBackgroundDrawable(dw2);
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the server if one was created, even when the upload handler already stopped it.
		if (webS != null) webS.stop();
	}

	@Override
	public boolean onSearchRequested() {
	    // Returning false keeps the search key from starting a search on this screen.
	    return false;
	}
}
