/*
 * Builds a search form for service centres and opens either a list of matches or the detail of the
 * only match. onCreate reads the login data, reverse-geocodes the device position into region and
 * province names, and starts MyAsyncTask. That task calls the SOAP services in the background,
 * then fills four spinners and preselects the contract's brand and the geocoded region and
 * province. Picking another region runs MyAsyncTaskProvinceFromRegione to reload the provinces,
 * and the search button runs MyAsyncTaskFind. All three tasks share the dialog field, and each
 * replaces it in onPreExecute.
 */
package com.pelvitec.carserverapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;

public class FeedbackCentriAssistenza extends SherlockActivity {

	/**
	 * Preference files: MyLogin is only read, for the login data; CentriAssistenzaFB receives the
	 * search filters and FeedbackSCAss the chosen centre id, each written just before the next
	 * screen starts.
	 */
	public static final String PREFS_NAME = "MyLogin";
	public static final String PREFS_NAME3 = "CentriAssistenzaFB";
	public static final String PREFS_NAME4 = "FeedbackSCAss";
	private static String PREF_CODFISCALE = "CodFiscale"; 
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_LIVELLO = "Livello";
	private static String PREF_IDCATEGORIA = "idCategoria";
	private static String PREF_IDMARCA = "idMarca";
	private static String PREF_IDREGIONE = "idRegione";
	private static String PREF_IDPROVINCIA = "idProvincia";
	private static String PREF_NOME = "filterNome";
	private static String PREF_IDCASS = "idCAss";
	/**
	 * Login values from MyLogin, passed unchanged to every Utilty.callWebService call in the three
	 * tasks; null when the key is missing.
	 */
	String CodFiscale, CodContratto, CodContrattoCQ, CodVerifica;
	Spinner spinnerCat, spinnerMarc, spinnerReg, spinnerProv;
	/**
	 * Geocoded region and province names, compared with the server names in MyAsyncTask; "" when
	 * the position could not be resolved.
	 */
	String gProvincia = "", gRegione = "";
	/**
	 * Server-list indexes for preselection; indiceSpinProv starts at -1 so that, with no province
	 * match, the shift by one in onPostExecute lands on position 0.
	 */
	int indiceSpinProv = -1, indiceSpinReg = 0, indiceSpinMarc = 0;
	ProgressDialog dialog;
	/**
	 * False until the region spinner has reported its first selection after being filled;
	 * MyAsyncTask resets it before filling.
	 */
	private boolean checkFlag = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Mode 0 is Context.MODE_PRIVATE.
		final SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
		String Livello = pref.getString(PREF_LIVELLO, null);
		CodFiscale = pref.getString(PREF_CODFISCALE, null);		
		CodContratto = pref.getString(PREF_CODCONTRATTO, null);	
		CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);
		CodVerifica = pref.getString(PREF_CODVERIFICA, null);
		// Only Livello 1 or 2 builds the screen and starts loading; any other level, or none,
		// closes it.
		if("1".equals(Livello) || "2".equals(Livello))
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.feedback_centriassistenza);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			spinnerCat = (Spinner) findViewById(R.id.FeedbackCentriAss_spinCategoria);
			spinnerMarc = (Spinner) findViewById(R.id.FeedbackCentriAss_spinMarca);
			spinnerReg = (Spinner) findViewById(R.id.FeedbackCentriAss_spinRegione);
			spinnerProv = (Spinner) findViewById(R.id.FeedbackCentriAss_spinProvincia);

			// Coordinates are read and geocoded only when canGetLocation is true; otherwise a
			// toast is shown and both names stay "".
			GPSTracker mGPS = new GPSTracker(this);
			if(mGPS.canGetLocation ){
			      double mLat = mGPS.getLatitude();
			      double mLong = mGPS.getLongitude();
			      Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
			      try {
					  // At most one address is requested; getFromLocation throws IOException when
					  // the geocoding service cannot be reached, which lands in the catch below.
					  List<Address> addresses = geocoder.getFromLocation(mLat, mLong, 1);
					  if(addresses.size() > 0) {
						  // Admin area is used as the region name and sub-admin area as the
						  // province name, matched later against the names returned by getRegioni
						  // and getProvince.
						  gRegione = addresses.get(0).getAdminArea();
						  gProvincia = addresses.get(0).getSubAdminArea();
					  }
					  // Address fields can be null; turning them into "" keeps the later
					  // gRegione.equals and gProvincia.equals calls in MyAsyncTask from throwing.
					  if(gRegione == null) gRegione = "";
					  if(gProvincia == null) gProvincia = "";
			      } catch (IOException e) {
			    	  e.printStackTrace();
					  Toast.makeText(this, "Non è possibile rilevare le coordinate attuali", Toast.LENGTH_LONG).show();
			      }
			}
			else{
				Toast.makeText(this, "Non è possibile rilevare le coordinate attuali", Toast.LENGTH_LONG).show();
			}
			if(gRegione == "" || gProvincia == ""){
				Toast toast = Toast.makeText(this, "Non è possibile rilevare le coordinate attuali", Toast.LENGTH_LONG);
				toast.show();
			}
			
			Boolean isInternetPresent = false;
			isInternetPresent = Utilty.isConnected(getApplicationContext()); 
			if (isInternetPresent) {
				// The initial load runs only when a connection is present; otherwise the dialog
				// below closes the screen when OK is pressed.
				new MyAsyncTask().execute(this);
			}else{
				new AlertDialog.Builder(this).setTitle("Attenzione")
				.setMessage("Non è presente alcuna connessione e non si dispone di dati per la"
				+ " consultazione offline.\nL'applicazione tornerà alla schermata precedente.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				}).show();
			}
			
			// The search button starts a new MyAsyncTaskFind on every tap.
			ImageView btnCerca = (ImageView)findViewById(R.id.FeedbackCentriAss_btnCerca);
			btnCerca.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {				
					
					Boolean isInternetPresent = false;
					isInternetPresent = Utilty.isConnected(getApplicationContext()); 
					if (isInternetPresent) {
						new MyAsyncTaskFind().execute(FeedbackCentriAssistenza.this);
					}else{
						new AlertDialog.Builder(FeedbackCentriAssistenza.this).setTitle("Attenzione")
						.setMessage("Non è presente alcuna connessione e non si dispone di dati per la"
						+ " consultazione offline.\nL'applicazione tornerà alla schermata precedente.")
						.setNeutralButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Without a connection the whole screen is closed, not only the
								// dialog.
								finish();
							}
						}).show();
					}
				}
			});
		}
		else
		{
			// super.onCreate and setContentView still run before finish, and the return skips the
			// listener setup below, since spinnerReg was never assigned on this path.
			super.onCreate(savedInstanceState);
			setContentView(R.layout.feedback_centriassistenza);
			finish();
			return;
		}
		// Changing the region reloads only the province spinner; brand and category stay as they
		// are.
		spinnerReg.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// the first selection comes from filling the spinner, not from the user
				if(checkFlag) {
					// The chosen region's own id is the region code sent by the task.
					new MyAsyncTaskProvinceFromRegione(((Regions) parentView.getItemAtPosition(position)).id)
					.execute(FeedbackCentriAssistenza.this);
				} else {
					checkFlag = true;
				}
			}
			public void onNothingSelected(AdapterView<?> parentView) {}
		});
	}
	/**
	 * Inflates the maintot menu into the action bar; returning true lets it be shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.maintot, menu);		
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		// This is the up arrow enabled in onCreate; it returns to the previous screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	/**
	 * Loads all search options: the contract brand, categories, brands, regions and the provinces
	 * of the preselected region, one SOAP call after another. The lists are built in
	 * doInBackground and handed to the spinners in onPostExecute on the UI thread.
	 */
	private class MyAsyncTask extends AsyncTask<Context, Integer, String>{   	
		List<Provin> provinc;
		List<Marche> marc;
		List<Categories> categ;
		List<Regions> region;
    	
    	@Override
		protected void onPreExecute() {
			// Stored in the shared field so that onPostExecute, or another task's onPostExecute,
			// dismisses the dialog that is currently shown.
			dialog = new ProgressDialog(FeedbackCentriAssistenza.this);
			dialog.setMessage("Attendere prego...");
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
 	// Automatically called
     	 @SuppressWarnings("null")
		@Override
 	protected String doInBackground(Context... params) 
     	 {    
    		 // Reset before the region spinner is filled, so that the selection event caused by
    		 // setAdapter and setSelection only sets the flag again and does not fetch again the
    		 // provinces that this task already loads.
    		 checkFlag = false;
    		 String cdRegione = "";
  			//Marca Modello Contratto
    		 String SOAP_ACTIONM = "https://soap-host.example/webservices/getMarcaModelloContratto";
    		 String METHOD_NAMEM = "getMarcaModelloContratto";
    		 // Service parameters are rows of {name, value}; here the single row sends the
    		 // contract code.
    		 String ParametriWS[][] = new String[1][2];
    		 ParametriWS[0][0] = "CodContratto";
    		 ParametriWS[0][1] = CodContratto;
    		 // A null result is treated as a failed call here and in every later call of this
    		 // task.
    		 SoapObject resultM = Utilty.callWebService(SOAP_ACTIONM, METHOD_NAMEM, 
    				 CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, ParametriWS);
    		 // This is the brand id of the current contract, used only to preselect the brand
    		 // spinner; "0" (no brand) when the call failed.
    		 String IDMarca = resultM != null ? resultM.getProperty("marca").toString() : "0"; 
  			///////// CATEGORIE
  		String SOAP_ACTION = "https://soap-host.example/webservices/getServManutenzioneCategoria";
   		String METHOD_NAME = "getServManutenzioneCategoria";
   		SoapObject result = Utilty.callWebService(SOAP_ACTION, METHOD_NAME, CodFiscale, CodContratto, 
   				CodContrattoCQ, CodVerifica, null);
   		// With a failed call totCat is 0 and the category list stays empty, which onPostExecute
   		// reports and then closes the screen.
   		int totCat = result != null ? result.getPropertyCount() : 0;
    			categ = new ArrayList<Categories>();
    			if(result != null)
     		{    
 	    		for (int categoryIndex = 0; categoryIndex < totCat; categoryIndex++) {
 	    			// Each child is a SoapObject with "id" and "nome"; the id must be an integer
 	    			// string for parseInt.
 	    			SoapObject categoria = (SoapObject) result.getProperty(categoryIndex);
 	    			Categories cateMap = new Categories(Integer.parseInt(categoria.getProperty("id").toString()), 
 	    					categoria.getProperty("nome").toString());
 	    			categ.add(cateMap);
 	    		}
     		}
    		 /////////////MARCHE
    		String SOAP_ACTION1 = "https://soap-host.example/webservices/getMarche";
   		String METHOD_NAME1 = "getMarche";    			
   		SoapObject result1 = Utilty.callWebService(SOAP_ACTION1, METHOD_NAME1, CodFiscale, CodContratto, 
   				CodContrattoCQ, CodVerifica, null);
   		int totMarc = result1 != null ? result1.getPropertyCount() : 0;
    			marc = new ArrayList<Marche>();
    			// aggiungo il valore di default alla spinner marche
    		Marche marcEmpty = new Marche(0, "Nessuna");
    		marc.add(marcEmpty);
    		if(result1 != null)
     		{    
 	    		for (int w = 0; w < totMarc; w++) {
 	    			SoapObject marca = (SoapObject) result1.getProperty(w);
 	    			Marche cateMarc = new Marche(Integer.parseInt(marca.getProperty("id").toString()), 
 	    					marca.getProperty("marca").toString());
 	    			marc.add(cateMarc);
 	    			// The contract brand id is parsed again for each brand; when the contract call
 	    			// failed it is 0 and matches only a brand whose id is 0.
 	    			int idMarcCont = Integer.valueOf(IDMarca.trim()); 
 	    			int idMarcCorrente = Integer.valueOf(marca.getProperty("id").toString().trim());
 	    			// w is the index in the server list, not in the spinner; if several brands
 	    			// match, the last one wins.
 	    			if(idMarcCont == idMarcCorrente)
 	    				indiceSpinMarc = w;
 	    		}
     		}
   			//REGIONI
  		String SOAP_ACTION2 = "https://soap-host.example/webservices/getRegioni";
		String METHOD_NAME2 = "getRegioni";
		SoapObject result2 = Utilty.callWebService(SOAP_ACTION2, METHOD_NAME2, CodFiscale, CodContratto, 
				CodContrattoCQ, CodVerifica, null);
		int tot = result2 != null ? result2.getPropertyCount() : 0;
	 		// Regions get no placeholder, so MyAsyncTaskFind always sends a real region id.
	 		region = new ArrayList<Regions>();  
	 		if(result2 != null)
	  		{    
		    		for (int y = 0; y < tot; y++) {
		    			SoapObject regione = (SoapObject) result2.getProperty(y); 
		    			Regions personMap = new Regions(Integer.parseInt(regione.getProperty("id").toString()), 
		    					regione.getProperty("regione").toString());
		    			region.add(personMap);   
	    				// y == 0 seeds the defaults, and an exact name match later in the loop
	    				// replaces them. For example, a geocoded name equal to the element at y =
	    				// 4 gives indiceSpinReg 4 and that region's id as cdRegione.
	    				if(y == 0 || gRegione.equals(regione.getProperty("regione").toString().trim())){
		    				indiceSpinReg = y;
		    				// The region code is the one of the geocoded region name, matched
		    				// exactly after trimming, or else of the first region, which is then
		    				// shown, so that the province request carries its cdRegione.
		    				cdRegione = regione.getProperty("id").toString();
	    				}
		    		}
	  		}
			//PROVINCE
  		String SOAP_ACTION3 = "https://soap-host.example/webservices/getProvince";
		String METHOD_NAME3 = "getProvince";
		String ParametriWS2[][] = new String[1][2];
		ParametriWS2[0][0] = "cdRegione";
		// cdRegione is still "" when getRegioni returned nothing.
		ParametriWS2[0][1] = cdRegione;
  		SoapObject result3 = Utilty.callWebService(SOAP_ACTION3, METHOD_NAME3, 
  				CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, ParametriWS2);
		int totProv = result3 != null ? result3.getPropertyCount() : 0;
	 		provinc = new ArrayList<Provin>();
	 		// aggiungo il valore di default alla spinner provincia
    		Provin provEmpty = new Provin(0, "Nessuna");
    		provinc.add(provEmpty);
	 		if(result3 != null)
	  		{    
		    		for (int x = 0; x < totProv; x++) {
		    			SoapObject provincia = (SoapObject) result3.getProperty(x); 
		    			Provin provMap = new Provin(Integer.parseInt(provincia.getProperty("id").toString()), 
		    					provincia.getProperty("provincia").toString());
		    			provinc.add(provMap);     
	    				// Only an exact match with the geocoded province name sets the index, with
	    				// no fallback; if several match, the last one wins.
	    				if(gProvincia.equals(provincia.getProperty("provincia").toString().trim())){
		    				indiceSpinProv = x;
	    				}
		    		}
	  		}
			return "";
     	 }
	 
     	@Override
     	protected void onProgressUpdate(Integer... values) {
     	}	
 	// Automatically called after the processing at backend has finished
     	@Override
     	protected void onPostExecute(String result) 
     	{
      	// Adapters show each item's toString, which returns the name.
      	ArrayAdapter<Categories> dataAdapterCat = new ArrayAdapter<Categories>(FeedbackCentriAssistenza.this, 
     			android.R.layout.simple_spinner_item, categ); 
      	dataAdapterCat.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
     		spinnerCat.setAdapter(dataAdapterCat);  
      	ArrayAdapter<Marche> dataAdapterMarc = new ArrayAdapter<Marche>(FeedbackCentriAssistenza.this, 
     			android.R.layout.simple_spinner_item, marc); 
      	dataAdapterMarc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
      	spinnerMarc.setAdapter(dataAdapterMarc);  
     	    // The brand list starts with the "Nessuna" placeholder, so server index w sits at
     	    // spinner position w + 1. For example, a contract brand found at w = 2 selects
     	    // position 3. Without brands "Nessuna" stays selected.
     	    indiceSpinMarc = indiceSpinMarc + 1;
     		// With brands but no match, indiceSpinMarc was 0 and became 1, so the first server
     		// brand is selected; Math.min clamps to 0 when only "Nessuna" exists.
     		spinnerMarc.setSelection(Math.min(indiceSpinMarc, marc.size() - 1));
      	ArrayAdapter<Regions> dataAdapter = new ArrayAdapter<Regions>(FeedbackCentriAssistenza.this, 
     			android.R.layout.simple_spinner_item, region); 
      	dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
	 	spinnerReg.setAdapter(dataAdapter);  
	 	// This selection makes the spinner report an item, which finds checkFlag false and only
	 	// sets it to true.
	 	spinnerReg.setSelection(indiceSpinReg);
      	ArrayAdapter<Provin> dataAdapter2 = new ArrayAdapter<Provin>(FeedbackCentriAssistenza.this, 
     			android.R.layout.simple_spinner_item, provinc); 
      	dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
      	spinnerProv.setAdapter(dataAdapter2); 
      	// The province list also starts with "Nessuna", so the matched server index is shifted by
      	// one. With no match it stays -1 and selects position 0, "Nessuna" (any province).
      	indiceSpinProv = indiceSpinProv + 1;
      	// No clamp is needed: with 3 provinces a match at x = 2 becomes position 3, and the list
      	// with "Nessuna" has 4 items.
      	spinnerProv.setSelection(indiceSpinProv);

  		 // Dismissed only after all four spinners are filled, so the user cannot pick from
  		 // half-filled lists.
  		 if (dialog.isShowing())
  				dialog.dismiss();
  		 // Without categories or regions (a failed load) there is nothing to search by.
  		 if (categ.isEmpty() || region.isEmpty())
  			 new AlertDialog.Builder(FeedbackCentriAssistenza.this).setTitle("Attenzione")
  			 .setMessage("Non è stato possibile caricare i dati per la ricerca.\nL'applicazione tornerà alla schermata precedente.")
  			 .setNeutralButton("OK", new DialogInterface.OnClickListener() {
  				 public void onClick(DialogInterface dialog, int id) {
  					 finish();
  				 }
  			 }).show();
     	}
    }
	/**
	 * Sends the current spinner choices and the typed name to getServManutenzione. The chosen ids
	 * stay in the fields so that onPostExecute can save them for the list screen.
	 */
	private class MyAsyncTaskFind extends AsyncTask<Context, Integer, String>{
    	String idCategoria;
    	String idMarca;
    	String idRegione;
    	String idProvincia;
    	String nome;
    	SoapObject result;
    	
    	@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(FeedbackCentriAssistenza.this);
			dialog.setMessage("Attendere prego...");
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	  	// Automatically called
	     	 @Override
	 	protected String doInBackground(Context... params) 
	     	 {  
     		// Each selected item's id becomes the filter value; a "Nessuna" brand or province
     		// sends "0".
     		Categories cat = (Categories) spinnerCat.getSelectedItem();
     		idCategoria = String.valueOf(cat.id);
     		Marche marc = (Marche) spinnerMarc.getSelectedItem();
     		idMarca = String.valueOf(marc.id);
     		Regions reg = (Regions) spinnerReg.getSelectedItem();
     		idRegione = String.valueOf(reg.id);
     		Provin prov = (Provin) spinnerProv.getSelectedItem();
     		idProvincia = String.valueOf(prov.id);
     		EditText nom = (EditText)findViewById(R.id.FeedbackCentriAss_TxtNOME);	
     		// The name is sent as typed, including an empty string, as the ricercacentriass
     		// parameter.
     		nome = nom.getText().toString();
     		
     		String SOAP_ACTION = "https://soap-host.example/webservices/getServManutenzione";
   		String METHOD_NAME = "getServManutenzione";
   		// Five {name, value} rows, one per filter.
   		String ParametriWS[][] = new String[5][2];
   		ParametriWS[0][0] = "id_regione";
   		ParametriWS[0][1] = idRegione;
   		ParametriWS[1][0] = "id_provincia";
   		ParametriWS[1][1] = idProvincia; 
   		ParametriWS[2][0] = "id_categoria";
   		ParametriWS[2][1] = idCategoria;
   		ParametriWS[3][0] = "id_marca";
   		ParametriWS[3][1] = idMarca;
   		ParametriWS[4][0] = "ricercacentriass";
   		ParametriWS[4][1] = nome;
   		result = Utilty.callWebService(SOAP_ACTION, METHOD_NAME, CodFiscale, CodContratto, 
   				CodContrattoCQ, CodVerifica, ParametriWS);
    			
			 return "";
	     	 }	 
		public void onProgressUpdate(Integer ...progress){			 
		}
	     		// Automatically called after the processing at backend has finished
	 	     	@Override
	     	protected void onPostExecute(String results) 
	     	{
    			// A null result, or one that prints as "anyType{}" (ksoap2's text for an empty
    			// object), is treated as no centres found.
    			if(result != null && !result.toString().equals("anyType{}"))
	    		{  
	    			// Several centres: the five filters are saved and the list screen is opened;
	    			// commit writes synchronously, so the values are stored before startActivity
	    			// runs.
	    			if(result.getPropertyCount() > 1)
	    			{ // SCELTA TRA PIU' CENTRI DI ASSISTENZA
	    				// salvo in sharedpref
	    				SharedPreferences settings = getSharedPreferences(PREFS_NAME3, 0);	    				
	    				SharedPreferences.Editor editor = settings.edit();
	    				editor.putString(PREF_IDCATEGORIA,idCategoria);
	    				editor.putString(PREF_IDMARCA,idMarca);
	    				editor.putString(PREF_IDREGIONE,idRegione);
	    				editor.putString(PREF_IDPROVINCIA,idProvincia);
	    				editor.putString(PREF_NOME,nome);
	    				editor.commit();
	    				Intent i = new Intent(getApplicationContext(), FeedbackCentriAssistenzaLista.class);
	    				startActivity(i); 
	    			}
	    			else
	    			{ // VISUALIZZO DIRETTAMENTE IL DETTAGLIO
	    				// Otherwise only the first result's "id" is saved, under idCAss, before
	    				// the detail screen opens.
	    				SoapObject result_obj = (SoapObject) result.getProperty(0);
	    				String idCass = result_obj.getProperty("id").toString();
	    				SharedPreferences settings = getSharedPreferences(PREFS_NAME4, 0);
	    				SharedPreferences.Editor editor = settings.edit();
	    				editor.putString(PREF_IDCASS,idCass);
	    				editor.commit();
	    				Intent i = new Intent(getApplicationContext(),FeedbackSingoloCAss.class);
	    				startActivity(i); 
	    			}
	    		}
	    		else
	    		{
	    			// After no match the OK button only closes the dialog, so the user can change
	    			// the filters and search again.
	    			new AlertDialog.Builder(FeedbackCentriAssistenza.this)
        			.setTitle("Attenzione!")
        			.setMessage("Nessun centro di assistenza trovato per i parametri di ricerca inseriti!")				
        			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {							
        				}
        			}).show(); 
	    		}
	    		// Runs in all three branches, after the next screen has been started.
	    		if (dialog.isShowing())
	    			dialog.dismiss();
	     	}	
		}
	
	/**
	 * Pairs a server id with the name shown in the category spinner; toString returns the name,
	 * which ArrayAdapter displays.
	 */
	public class Categories {
   	    public int id = 0;
   	    public String name = "";
   	    public Categories(int _id, String _name) {
   	        id = _id;
   	        name = _name;
   	    }
   	    public String toString(){
   	    	return name;
   	    }
	}   
	//------------------------------------------
	public class Marche {
   	    /**
   	     * Same shape as Categories for brands; id 0 is the "Nessuna" placeholder.
   	     */
   	    public int id = 0;
   	    public String name = "";
   	    public Marche(int _id, String _name) {
   	        id = _id;
   	        name = _name;
   	    }
   	    public String toString(){
   	    	return name;
   	    }
	}   
	//------------------------------------------
	public class Provin {
   	    /**
   	     * Same shape for provinces; id 0 is again the "Nessuna" placeholder.
   	     */
   	    public int id = 0;
   	    public String name = "";
   	    public Provin(int _id, String _name) {
   	        id = _id;
   	        name = _name;
   	    }
   	    public String toString(){
   	    	return name;
   	    }
	}   
	//------------------------------------------
	public class Regions {
   	    /**
   	     * Same shape for regions; the id is sent both as cdRegione and as id_regione.
   	     */
   	    public int id = 0;
   	    public String name = "";
   	    public Regions(int _id, String _name) {
   	        id = _id;
   	        name = _name;
   	    }
   	    public String toString(){
   	    	return name;
   	    }
	}   
	//------------------------------------------
	private class MyAsyncTaskProvinceFromRegione extends AsyncTask<Context, Integer, String>{   	
		long idRegione;
		List<Provin> provinc;
    	
		public MyAsyncTaskProvinceFromRegione(long idRegione) {
			this.idRegione = idRegione;
		}
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(FeedbackCentriAssistenza.this);
			dialog.setMessage("Attendere prego...");
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	 	// Automatically called
	     	 @Override
	 	protected String doInBackground(Context... params) 
	     	 {    
    			//PROVINCE
      		String SOAP_ACTION3 = "https://soap-host.example/webservices/getProvince";
    		String METHOD_NAME3 = "getProvince";
      		String ParametriWS2[][] = new String[1][2];
      		ParametriWS2[0][0] = "cdRegione";
    		// The region id is sent in the same cdRegione parameter as in the first load.
    		ParametriWS2[0][1] = String.valueOf(idRegione);
      		SoapObject result3 = Utilty.callWebService(SOAP_ACTION3, METHOD_NAME3, 
      				CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, ParametriWS2);
    		int totProv = result3 != null ? result3.getPropertyCount() : 0;
       		provinc = new ArrayList<Provin>();
       		// aggiungo il valore di default alla spinner provincia
        		Provin provEmpty = new Provin(0, "Nessuna");
        		// The placeholder is added first, so "Nessuna" remains at position 0 even when the
        		// call fails.
        		provinc.add(provEmpty);
       		if(result3 != null)
        		{    
    	    		for (int x = 0; x < totProv; x++) {
    	    			SoapObject provincia = (SoapObject) result3.getProperty(x); 
    	    			Provin provMap = new Provin(Integer.parseInt(provincia.getProperty("id").toString()), 
    	    					provincia.getProperty("provincia").toString());
    	    			provinc.add(provMap);     
    		    	}
        		}
				return "";
	     	 }
	     		// Automatically called after the processing at backend has finished
    	@Override
    	protected void onPostExecute(String results) 
    	{
      	ArrayAdapter<Provin> dataAdapter2 = new ArrayAdapter<Provin>(FeedbackCentriAssistenza.this, 
     			android.R.layout.simple_spinner_item, provinc); 
      	dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
      	spinnerProv.setAdapter(dataAdapter2); 
      	// Position 0 is the "Nessuna" placeholder, so this selects the first province returned for
      	// the new region, or "Nessuna" alone when none came back.
      	spinnerProv.setSelection(Math.min(1, provinc.size() - 1));
      	// Dismisses the dialog opened in this task's onPreExecute, after the new provinces are in
      	// place.
      	if (dialog.isShowing())
				dialog.dismiss();
    	}
	}	
}
