/*
 * Shows branch locations as map markers, with data taken either from a SOAP web service or from a
 * local table. onCreate checks for Google Play services, wires the search box, reads the stored
 * download time and starts MyAsyncTask. It skips the task only when there is neither stored data
 * nor a connection. The task fills the parallel arrays (filialeM, indirizzoM, telefonoM,
 * coordinateM) with totFiliali as their shared count, and onPostExecute builds the suggestions,
 * markers and camera from them. The search box gets suggestions only once onPostExecute sets its
 * adapter, so its click handler runs after map is assigned.
 */
package com.pelvitec.carserverapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@SuppressLint("NewApi")
public class Mappa extends SherlockFragmentActivity implements GoogleMap.OnInfoWindowClickListener, TextWatcher {

	/**
	 * Assigned in onPostExecute from the map fragment; the search box click handler animates its
	 * camera.
	 */
	private GoogleMap map;
	private Fragment fragment;
	ProgressDialog dialog;
	AutoCompleteTextView autoComplete;
	
	/**
	 * Count of filled entries in the parallel arrays; every loop is bounded by it rather than by
	 * array length, so the initial length-1 arrays are never read while it is 0.
	 */
	int totFiliali=0; 
	
	/**
	 * The arrays are parallel: index i in each describes the same branch, and coordinateM holds
	 * text of the form "lat,lng" that is split and parsed wherever a position is needed.
	 */
	String[] filialeM = new String[ 1 ];
	String[] indirizzoM = new String[ 1 ];
	String[] telefonoM = new String[ 1 ];
	String[] coordinateM = new String[ 1 ];
	String[] labelAutoComplete=new String[1];
	String[] fruits ={"apple", "banana", "graps", "orrange", "berry"};
	
	DataBase db;
	
	/**
	 * Set in onCreate; MyAsyncTask reads it on its worker thread to decide whether a download is
	 * allowed.
	 */
	Boolean connessione = false;
	/**
	 * Time of the last download from the timestamp row, or null when no row exists; null plus a
	 * connection triggers a fresh download.
	 */
	Date data2 = null;

	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mappa);
		ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
		
		//per nascondere la tastiera all'apertura della pagina 
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		//------------------------------------
		
		//Testo l'installazione dei componenti Google Play, in caso negativo visualizzo un alert di avviso
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			// A failed check only shows an alert; onCreate carries on and still sets up the
			// screen.
			if (resultCode != ConnectionResult.SUCCESS) {								
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				  builder.setTitle("ATTENZIONE")
				         .setMessage("Il Servizio Google Maps non è installato, non è possibile visualizzare la mappa.")
				         .setNeutralButton("OK", new DialogInterface.OnClickListener() {
				             public void onClick(DialogInterface dialog, int id) {
				             }
				         });
				   
				builder.create();
				builder.show();
			}
			//--------------------------------------------------------------------------------------------------
		
		
		autoComplete=(AutoCompleteTextView) findViewById(R.id.menu_searchAuto);
		// Registers this activity as TextWatcher, whose three callbacks at the end of the class
		// have empty bodies.
		autoComplete.addTextChangedListener(this);
		
		autoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				
				for(int i=0;i<totFiliali;i++){
					// Compares the tapped suggestion text with each name; every index whose name
					// matches triggers a keyboard hide and camera move.
					if (filialeM[i].equals(arg0.getItemAtPosition(arg2))){
						
							RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.mappa_layout);
							InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							keyboard.hideSoftInputFromWindow(mainLayout.getWindowToken(), 0);
							// The limit of 2 splits at the first comma only, e.g. "45.1,9.2" gives
							// "45.1" and "9.2" for the two parseDouble calls.
							String[] latlngZoom = coordinateM[i].split(",", 2);
							double latiZoom = Double.parseDouble(latlngZoom[0]);
							double lngiZoom = Double.parseDouble(latlngZoom[1]);
							
							CameraPosition selectedZoom = new CameraPosition.Builder()
							.target(new LatLng(latiZoom, lngiZoom))      // Sets the center of the map to the selected branch
							.zoom(15.50f)                   // Sets the zoom
							.bearing(300)                // Sets the orientation of the camera
							.tilt(50)                   // Sets the tilt of the camera to 50 degrees
							.build();                   // Creates a CameraPosition from the builder
							CameraUpdate cu = CameraUpdateFactory.newCameraPosition(selectedZoom);
							// Animates over 4000 ms with no completion callback.
							map.animateCamera(cu, 4000, null);
						}
					}
					
				}
			
		});
		
		db= new DataBase(getApplicationContext());
		db.open();
		// Looks up the timestamp row whose nome_tabella is "filiali"; column 1 (data_download) is
		// read below as epoch milliseconds.
		Cursor cDate=db.selectSingleTimeStamp("timestamp", new String[]{"nome_tabella","data_download"}, "nome_tabella = ?", new String[]{"filiali"}, null, null, null, null);
		connessione = false;
		connessione=Utilty.isConnected(getApplicationContext());
		// With no stored row and no connection there is nothing to show: the alert's OK finishes
		// the activity and the task is never started.
		if(cDate.getCount()<=0 && connessione==false){
			db.close();
			new AlertDialog.Builder(this)
			.setTitle("Attenzione")
			.setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.")
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			})
			.show();
		}else{
		// When a row exists, data2 is always set here, so the task's else branch below sees a
		// non-null date.
		if (cDate.moveToFirst()) {
		long dataDB=cDate.getLong(1);
		data2=new Date(dataDB);
		}
		db.close();
		new MyAsyncTask().execute(this);
		}
		
	}

	/**
	 * onPreExecute shows the progress dialog on the UI thread, doInBackground fills the shared
	 * arrays, and onPostExecute builds the map and dismisses the dialog; the returned string is
	 * always empty.
	 */
	private class MyAsyncTask extends AsyncTask<Context, Integer, String>{
        @Override
        protected void onPreExecute() {
            
        	dialog = new ProgressDialog(Mappa.this);
            dialog.setMessage("Caricamento della mappa in corso...");
			dialog.setCanceledOnTouchOutside(false);	
			dialog.show();
            
        }

        @Override
        protected String doInBackground(Context... params) {
        	
           
        	SoapObject result;
        	String SOAP_ACTION="https://rental.example/webservices/getListFiliali";  	
        	String METHOD_NAME="getListFiliali";
        	
        	// First run while online: download the whole list, since nothing is stored.
        	if (data2==null && connessione){
        		result = Utilty.callWebServicePublic(SOAP_ACTION,METHOD_NAME,null);
        		
        		// The arrays are sized to the number of branch objects in the response (none for a
        		// null response). labelAutoComplete gets the same names as filialeM.
        		totFiliali=result != null ? result.getPropertyCount() : 0; //Conto 
        		// Each array is replaced, not appended to, so a second run discards the earlier
        		// contents.
        		filialeM = new String[totFiliali]; 
        		indirizzoM = new String[totFiliali]; 
        		telefonoM = new String[totFiliali]; 
        		coordinateM = new String[totFiliali];
        		labelAutoComplete= new String[totFiliali];
        		
        		
        		if (result!=null){
        			for (int i=0;i<totFiliali;i++){
            			SoapObject filiali = (SoapObject) result.getProperty(i); // recupero l'oggetto i-esimo
            			
            			filialeM[i]=filiali.getProperty("de_filiale").toString();
            			indirizzoM[i]=filiali.getProperty("de_indirizzo").toString();
            			telefonoM[i]=filiali.getProperty("de_telefono").toString();
            			coordinateM[i]=filiali.getProperty("de_coordinate").toString();
            			labelAutoComplete[i]=filiali.getProperty("de_filiale").toString();//preparo in un array di stringhe la lista delle filiali per l'autocomplete
            		}
        		}
        	}else{
        		// Data is re-downloaded only when it is older than the limit and a connection
        		// exists; otherwise, whether fresh or stale but offline, the local table is read.
        		Date DataAttuale = new Date(System.currentTimeMillis());
        		// The result is compared with 7 in the unit returned by Utilty.getDateDiffDays.
        		Long delta=Utilty.getDateDiffDays(DataAttuale,data2);
        		// E.g. with a delta of 10 and a connection, the service is called; with 10 but
        		// offline, or with 3, the local table is used.
        		if (delta>7 && connessione){
        			result = Utilty.callWebServicePublic(SOAP_ACTION,METHOD_NAME,null);
                		
                	totFiliali=result != null ? result.getPropertyCount() : 0; //Conto 
        			filialeM = new String[ totFiliali ]; 
        			indirizzoM = new String[ totFiliali ]; 
        			telefonoM = new String[ totFiliali ]; 
        			coordinateM = new String[ totFiliali ];
        			labelAutoComplete=new String[totFiliali];//preparo in un array di stringhe la lista delle filiali per l'autocomplete
                		
                		if (result != null) {
                			for (int i=0;i<totFiliali;i++){
                				SoapObject filiali = (SoapObject) result.getProperty(i); // recupero l'oggetto i-esimo
                				filialeM[i]=filiali.getProperty("de_filiale").toString();
                				indirizzoM[i]=filiali.getProperty("de_indirizzo").toString();
                				telefonoM[i]=filiali.getProperty("de_telefono").toString();
                				coordinateM[i]=filiali.getProperty("de_coordinate").toString();
                				labelAutoComplete[i]=filiali.getProperty("de_filiale").toString();//preparo in un array di stringhe la lista delle filiali per l'autocomplete
                			}
        				}
                		
                }else{//caricare la tabella  
                	db.open();
        			// Reads the stored branches; columns 1, 2, 5 and 6 supply name, address, phone
        			// and coordinates.
        			Cursor c = db.selectFiliali();
        			startManagingCursor(c);
        			
        			// An empty table leaves totFiliali and the arrays as they were, so no markers
        			// are added.
        			if (c.getCount() > 0) {
        				
        				totFiliali=c.getCount();
        				filialeM = new String[totFiliali]; 
                		indirizzoM = new String[totFiliali]; 
                		telefonoM = new String[totFiliali]; 
                		coordinateM = new String[totFiliali];
                		int j=0;
        				if (c.moveToFirst()) {
        					do {
        						filialeM[j]=c.getString(1);
        						indirizzoM[j]=c.getString(2);
        						telefonoM[j]=c.getString(5);
        						coordinateM[j]=c.getString(6);
        						j++;	
        					} while (c.moveToNext());
                		}
        				
        			}
        		}
        	}
        		
            return "";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(String result) {
        	// Suggestions come from filialeM, so only names are searchable; a threshold of 1 shows
        	// matches after the first typed character.
        	autoComplete.setAdapter(new ArrayAdapter<String>(Mappa.this, android.R.layout.simple_list_item_1, filialeM));
        	autoComplete.setThreshold(1);//attiva l'autocompletamento alla pressione della prima lettera
                    
                	// The map comes from the layout's fragment, so this must run on the UI thread
                	// after setContentView, which onPostExecute guarantees.
                	fragment = getSupportFragmentManager().findFragmentById(R.id.map);
                    SupportMapFragment mapFragment = (SupportMapFragment) fragment;
                    map = mapFragment.getMap();
                    map.setMyLocationEnabled(true);
                    

                    
                    LatLng TuSeiQui;
                    
        			// Uses this class's static getLocation; if no provider has a last fix, a fixed
        			// point is used as the starting center.
        			Location coordinate =getLocation(getApplicationContext());
        			if (coordinate!=null){
        				TuSeiQui=new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
        				
        			}else{//punto sulla mappa in cui ti trovi attualmente (nel caso in cui non riesca a localizzarti)
        				TuSeiQui = new LatLng(44.723135,10.560326);
        			}
        			
                    
                	for(int i=0;i<totFiliali;i++){
                    	// Same first-comma split as the search handler; each marker gets the
                    	// branch name as title.
                    	String[] latlngStr = coordinateM[i].toString().split(",", 2);
                		double lati = Double.parseDouble(latlngStr[0]);
                		double lngi = Double.parseDouble(latlngStr[1]);
                		
                	
                	LatLng makfiliale = new LatLng(lati, lngi);
	
					Marker filiale = map.addMarker(new MarkerOptions().position(makfiliale));
	
					filiale.setTitle(filialeM[i].toString());
					// The snippet puts the phone on a second line after the address;
					// CustomInfoWindowAdapter copies it into the custom window.
					filiale.setSnippet(indirizzoM[i] + "\nTel: " + telefonoM[i]);
						
                	}
                    
                    // Jumps instantly to the user's point at zoom 20, then animates out to zoom 7
                    // over 2000 ms around the same center.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(TuSeiQui, 20f));
                    map.animateCamera(CameraUpdateFactory.zoomTo(7), 2000, null);
                    
                    // Set after the markers so that every marker's info window uses the custom
                    // layout and tap handler.
                    map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
                    map.setOnInfoWindowClickListener(Mappa.this);
                    
                    
                    
                    // Dismisses the dialog only if it is still showing.
                    if (dialog.isShowing())
        				dialog.dismiss();
        }
    }
	
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.maintot, menu);
		return true;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        
	        case android.R.id.home:
	           
	            finish();
	            return( true );
	            
	        default:
	            return( super.onOptionsItemSelected( item ) );
	    }
	 
	}
	

	/**
	 * Restituisce l'ultima posizione nota tra i provider attivi.
	 * 
	 * @param ctx
	 * @return l'ultima posizione nota, oppure null
	 */
	
public static Location getLocation(Context ctx) {
	    // Only enabled providers are listed; the loop walks them from last to first and returns
	    // the first non-null last known location, or null if every provider has none or the list
	    // is empty.
	    LocationManager lm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
	    List<String> providers = lm.getProviders(true);

	    /* Loop over the array backwards, and if you get a location, then break out the loop*/
	    Location l = null;

	    for (int i=providers.size()-1; i>=0; i--) {
	        l = lm.getLastKnownLocation(providers.get(i));
	        if (l != null) break;
	    }

	    return l;
	}


	
	/**
	 * Class che definisce la finestra di visualizzazione
	 * della localizzazione cliccata
	 *
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		/**
		 * Inflated once per adapter and reused for every marker; render overwrites both text
		 * fields on each call, so no text carries over from a previous marker.
		 */
		private final View mWindow = getLayoutInflater().inflate(R.layout.markermappafiliali, null);

		@Override
		public View getInfoWindow(Marker marker) {

			render(marker, mWindow);
			return mWindow;
		}

		@Override
		public View getInfoContents(Marker marker) {
			// Because getInfoWindow never returns null, the map uses mWindow as the whole window
			// and this method's result is not used.
			return null;
		}

		/**
		 * @param marker
		 * @param view
		 *            vista che rappresenta l'oggetto.
		 */
		private void render(Marker marker, View view) {

			String title = marker.getTitle();
			TextView titleUi = ((TextView) view.findViewById(R.id.maker_filiali1));
			// A null title or snippet clears the field rather than leaving the previous marker's
			// text.
			if (title != null) {
			SpannableString titleText = new SpannableString(title);
			titleUi.setText(titleText);
			} else {
			titleUi.setText("");
			}

			String snippet = marker.getSnippet();
			TextView snippetUi = ((TextView) view.findViewById(R.id.maker_filiali2));
			if (snippet != null) {
			SpannableString snippetText = new SpannableString(snippet);
			snippetUi.setText(snippetText);

			} else {
			snippetUi.setText("");
			}
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		
		// Builds a directions request from the current position to the tapped marker, taking the
		// position from Utilty.getLocation rather than this class's method.
		LatLng destinazione = marker.getPosition();
		Location coordinate = Utilty.getLocation(getApplicationContext());
			if (coordinate != null) {					
				LatLng dovesei = new LatLng(coordinate.getLatitude(),coordinate.getLongitude());
				String uri = "http://maps.google.com/maps?" + "saddr=" +dovesei.latitude + "," + dovesei.longitude+ "&daddr="+ destinazione.latitude + "," + destinazione.longitude;
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(uri));
				// Pins the intent to a specific maps activity instead of letting the system choose
				// a handler.
				intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
				startActivity(intent);
		   }else {
			   
				// Without a current position no route can be built, so only an alert is shown.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				  builder.setTitle("ATTENZIONE")
				         .setMessage("Non è possibile rilevare la posizione attuale.")
				         .setNeutralButton("OK", new DialogInterface.OnClickListener() {
				             public void onClick(DialogInterface dialog, int id) {
				             }
				         });
				   
				builder.create();
				builder.show();
				
		  }
		
	}


	@Override
	public void afterTextChanged(Editable arg0) {
		
	}
	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
		
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{

	}
	
}
