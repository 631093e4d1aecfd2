/*
 * Lets a logged-in user of level 1 or 2 choose a service category, brand, region and province from
 * spinners filled by SOAP calls, then opens the map screen. Login codes are read from the
 * "MyLogin" preferences and passed to every web service call. Before loading, the device location
 * is geocoded into region and province names, which MyAsyncTask matches against the server lists
 * to preselect entries; the contract's brand preselects the brand. Changing the region runs
 * MyAsyncTaskProvinceFromRegione to reload the provinces, while checkFlag skips the first
 * selection event that comes from the initial load. The search button saves the chosen ids to the
 * "CentriAssistenza" preferences before starting the map activity.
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
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;

public class CentriAssistenza extends SherlockActivity {

	/**
	 * Preferences file holding the login codes and user level read in onCreate.
	 */
	public final static String PREFS_NAME="MyLogin";
	/**
	 * Preferences file the search button writes the chosen filter ids to before the map activity
	 * starts.
	 */
	public final static String PREFS_NAME2="CentriAssistenza";
	
	private static String PREF_CODFISCALE="CodFiscale";
	String CodFiscale;
	private static String PREF_CODCONTRATTO="CodContratto";
	String CodContratto;
	private static String PREF_CODCONTRATTOCQ="CodContrattoCQ";
	String CodContrattoCQ;
	private static String PREF_CODVERIFICA="CodVerifica";
	String CodVerifica;
	private static String PREF_LIVELLO="Livello";
	private static String PREF_IDCATEGORIA="idCategoria";
	private static String PREF_IDMARCA="idMarca";
	private static String PREF_IDREGIONE="idRegione";
	private static String PREF_IDPROVINCIA="idProvincia";
	
	/**
	 * Shared by both tasks: each one replaces it in onPreExecute and dismisses it in
	 * onPostExecute.
	 */
	ProgressDialog dialog;
	Spinner spinnerCat;
	Spinner spinnerMarc;
	Spinner spinnerReg;
	Spinner spinnerProv;
	/**
	 * Stay empty unless geocoding finds names; MyAsyncTask compares them with server region and
	 * province names.
	 */
	String gProvincia="";
	String gRegione="";
	/**
	 * Starts at -1 so that, with no matching province, the +1 placeholder shift in onPostExecute
	 * gives position 0.
	 */
	int indiceSpinProv=-1;
	int indiceSpinReg=0;
	int indiceSpinMarc=0;
	
	/**
	 * False while the initial load is pending; the first region selection event then sets it to
	 * true instead of reloading provinces.
	 */
	private boolean checkFlag=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/*
		Controllo del Login e del livello utente
		*/
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
		// Null when nothing is stored, which fails the level check below.
		String Livello = pref.getString(PREF_LIVELLO, null);
		CodFiscale = pref.getString(PREF_CODFISCALE, null);
		CodContratto = pref.getString(PREF_CODCONTRATTO, null);
		CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);
		CodVerifica = pref.getString(PREF_CODVERIFICA, null);
		// Only levels "1" and "2" get the spinners and the search button built; any other level, or
		// none stored, closes the screen.
		if("1".equals(Livello) || "2".equals(Livello)){

		super.onCreate(savedInstanceState);
		setContentView(R.layout.centriassistenza);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		spinnerCat = (Spinner) findViewById(R.id.CentriAss_spinCategoria);
		spinnerMarc = (Spinner) findViewById(R.id.CentriAss_spinMarca);
		spinnerReg = (Spinner) findViewById(R.id.CentriAss_spinRegione);
		spinnerProv = (Spinner) findViewById(R.id.CentriAss_spinProvincia);

		
		//Recupero le coordinate Geografiche
		GPSTracker mGPS = new GPSTracker(this);
		// Reverse geocoding is attempted only when the tracker reports it can provide a position.
		if(mGPS.canGetLocation)
		{
			double mLat= mGPS.getLatitude();
			double mLong=mGPS.getLongitude();
			Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
			try {
			    // Asks for at most one address; its admin area is taken as the region and its
			    // sub-admin area as the province.
			    List<Address> addresses = geocoder.getFromLocation(mLat, mLong, 1);
			    if (addresses.size() > 0) {
			    	gRegione=addresses.get(0).getAdminArea();
			    	gProvincia=addresses.get(0).getSubAdminArea();
			    }
			    // Address getters may return null; "" keeps the equals calls in MyAsyncTask from
			    // throwing.
			    if(gRegione==null) gRegione="";
			    if(gProvincia==null) gProvincia="";
			}
			catch (IOException e) 
			{         
				e.printStackTrace();
				// Geocoder throws IOException when its service or the network is unavailable; both
				// names then stay "".
				Toast.makeText(this, "Non è possibile rilevare le coordinate attuali",Toast.LENGTH_LONG).show();
			}   
		}
		else{
			Toast.makeText(this, "Non è possibile rilevare le coordinate attuali",Toast.LENGTH_LONG).show();
			
		}
		
		if(gRegione=="" || gProvincia==""){
			Toast toast = Toast.makeText(this, "Non è possibile rilevare le coordinate attuali", Toast.LENGTH_LONG);
			toast.show();
		}
		
		if (Utilty.isConnected(getApplicationContext()))
		{
		
			// Started after geocoding, so gRegione and gProvincia are already set when
			// doInBackground compares them.
			new MyAsyncTask().execute(this);
		}else{
			new AlertDialog.Builder(this)
			.setTitle("Attenzione")
			.setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.")
			.setNeutralButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int id) {
					CentriAssistenza.this.finish();
					}
			})
			.show();
			
		}
		
		
		

		
		ImageView btnCerca = (ImageView)findViewById(R.id.CentriAss_btnCerca);
		btnCerca.setOnClickListener(new View.OnClickListener() {

			

			@Override
			public void onClick(View v) {
				// Each cast relies on the adapters set in MyAsyncTask.onPostExecute holding these
				// types. An empty list (its call failed) searches any, as "Nessuna" does.
				Categories cat = (Categories) spinnerCat.getSelectedItem();
		    	String idCategoria=cat != null ? String.valueOf(cat.id) : "0";

		    	
		    	Marche marc = (Marche) spinnerMarc.getSelectedItem();
		    	// The brand list always starts with "Nessuna" (id 0), so a selection exists once
		    	// the load has finished.
		    	String idMarca=String.valueOf(marc.id);
		    	
		    	Regions reg = (Regions) spinnerReg.getSelectedItem();
		    	String idRegione=reg != null ? String.valueOf(reg.id) : "0";
		    	
		    	Provin prov = (Provin) spinnerProv.getSelectedItem();
		    	// Like brands, provinces always include "Nessuna" with id 0, meaning any province.
		    	String idProvincia=String.valueOf(prov.id);

		    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME2, 0);
		    	SharedPreferences.Editor edit=prefs.edit();
		    	edit.putString(PREF_IDCATEGORIA, idCategoria);
		    	edit.putString(PREF_IDMARCA, idMarca);
		    	edit.putString(PREF_IDREGIONE, idRegione);
		    	edit.putString(PREF_IDPROVINCIA, idProvincia);
		    	// commit writes synchronously, so the ids are stored before the map screen starts.
		    	edit.commit();


				
				Intent i = new Intent(getApplicationContext(), com.pelvitec.carserverapp.CentriAssistenzaMappa.class);
				startActivity(i);
				
			}
		});
		}else{
			// super.onCreate must still run before finish, or Android rejects the activity; the
			// return also skips registering the region listener.
			super.onCreate(savedInstanceState);
			setContentView(R.layout.centriassistenza);
			finish();
			return;
		}
		
		spinnerReg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(
		    AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// la prima selezione arriva dal caricamento iniziale e viene ignorata
				if (checkFlag){
					
					// Reloads the province list for the newly chosen region id.
					new MyAsyncTaskProvinceFromRegione(((Regions) parentView.getItemAtPosition(position)).id).execute(CentriAssistenza.this);
				}else{
					checkFlag=true;
				}
		    	
		    	
		    }

		    public void onNothingSelected(AdapterView<?> parentView) {
		    	
		    }

		});
		
	}
	
	/**
	 * Spinner item with a server id; toString returns the name, which ArrayAdapter shows as the
	 * row text.
	 */
	public class Regions
    {
            public int id = 0;
            public String name = "";
           
            public Regions(int _id, String _name)
            {
                    id = _id;                        
                    name = _name;
           }
            
            public String toString(){
            	return name;
            }
    }
	/**
	 * Province item, shown by name and saved by id.
	 */
	public class Provin
    {
            public int id = 0;
            public String name = "";
           
            public Provin(int _id, String _name)
            {
                    id = _id;                        
                    name = _name;
           }
            
            public String toString(){
            	return name;
            }
            
    }
	/**
	 * Brand item; id 0 is the "Nessuna" placeholder.
	 */
	public class Marche
    {
            public int id = 0;
            public String name = "";
           
            public Marche(int _id, String _name)
            {
                    id = _id;                        
                    name = _name;
           }
            
            public String toString(){
            	return name;
            }
            
    }
	/**
	 * Category item; its list has no placeholder entry.
	 */
	public class Categories
    {
            public int id = 0;
            public String name = "";
           
            public Categories(int _id, String _name)
            {
                    id = _id;                        
                    name = _name;
           }
            
            public String toString(){
            	return name;
            }
            
    }
	
    
    /**
     * Refetches the provinces of one region and replaces the province spinner's adapter.
     */
    private class MyAsyncTaskProvinceFromRegione extends AsyncTask<Context, Integer, String> {
    	List<Provin> provinc;
    	long idRegione;
    	public MyAsyncTaskProvinceFromRegione(long idRegione){
    		this.idRegione=idRegione;
    	}
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(CentriAssistenza.this);
			dialog.setMessage("Attendere prego...");
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
        }
		protected String doInBackground(Context... contextes) {
	
			String SOAP_ACTION3 = "https://assistenza.example/webservices/getProvince";
			String METHOD_NAME3 = "getProvince";
			String[][] ParametriWS2 = new String[1][2];
			ParametriWS2[0][0] = "cdRegione";
			// The chosen region's own id is the region code sent.
			ParametriWS2[0][1] = String.valueOf(idRegione);

			SoapObject result3 = Utilty.callWebService(SOAP_ACTION3,METHOD_NAME3,CodFiscale,CodContratto,CodContrattoCQ,CodVerifica,ParametriWS2);
			// A failed call (null) counts as zero provinces, leaving only the placeholder.
			int totProv = result3 != null ? result3.getPropertyCount() : 0;
			provinc =new ArrayList<Provin>();

			// Placeholder at position 0, so server province x ends up at position x + 1.
			Provin provEmpty=new Provin(0,"Nessuna");
			provinc.add(provEmpty);

			if (result3 != null) {
				for(int x=0;x<totProv;x++){
					SoapObject provincia = (SoapObject) result3.getProperty(x);
					// Each property is a SoapObject with "id" and "provincia"; a non-numeric id
					// makes parseInt throw.
					Provin provMap=new Provin(Integer.parseInt(provincia.getProperty("id").toString()),provincia.getProperty("provincia").toString());
					provinc.add(provMap);
				}
			}
				
			// The lists are handed to onPostExecute through fields, not through this return value.
			return "";
		}
		@Override
	    protected void onPostExecute(String results) {
	    	// Runs on the UI thread, so the spinner can be changed here.
	    	ArrayAdapter<Provin> dataAdapter2 = new ArrayAdapter<Provin>(CentriAssistenza.this,android.R.layout.simple_spinner_item, provinc);
			dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerProv.setAdapter(dataAdapter2); 	
			
			
	        // Position 1 is the first real province, skipping the "Nessuna" placeholder; without
	        // provinces "Nessuna" stays selected.
	        spinnerProv.setSelection(Math.min(1, provinc.size() - 1));	 
	        if (dialog.isShowing()) {
	        	dialog.dismiss();
			}
  }
    	
    
    }
    	

	/**
	 * Initial load of all lists in a fixed order: the contract brand first, then categories,
	 * brands, regions and the provinces of the region picked from the regions loop.
	 */
	private class MyAsyncTask extends AsyncTask<Context, Integer, String> {
		List<Regions> region;
		List<Provin> provinc;
		List<Marche> marc;
		List<Categories> categ;
		
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(CentriAssistenza.this);
			dialog.setMessage("Attendere prego...");
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
        }
        @Override
        protected String doInBackground(Context... contextes) {

			//SET VALUE FALSE OF FLAG
			checkFlag=false;
			
			//RECUPERO L'IDMARCA SE PRESENTE
			String SOAP_ACTIONM = "https://assistenza.example/webservices/getMarcaModelloContratto";
			String METHOD_NAMEM = "getMarcaModelloContratto";
			String[][]ParametriWS = new String[1][2];
			ParametriWS[0][0] = "CodContratto";
			ParametriWS[0][1] = CodContratto;
			SoapObject resultM = Utilty.callWebService(SOAP_ACTIONM,METHOD_NAMEM,CodFiscale,CodContratto,CodContrattoCQ,CodVerifica,ParametriWS);
			// "0" when the contract call fails; with no brand id 0 on the server, no brand
			// matches.
			String IDMarca=resultM != null ? resultM.getProperty("marca").toString() : "0";
			//CATEGORIE---------------------------------------------
			String SOAP_ACTION = "https://assistenza.example/webservices/getServManutenzioneCategoria";
			String METHOD_NAME = "getServManutenzioneCategoria";
			// No extra parameters beyond the login codes.
			SoapObject result = Utilty.callWebService(SOAP_ACTION,METHOD_NAME,CodFiscale,CodContratto,CodContrattoCQ,CodVerifica,null);
			int totCat = result != null ? result.getPropertyCount() : 0;
			// Without a placeholder, a failed call leaves this list empty.
			categ = new ArrayList<Categories>();
			
			
			if (result != null) {
				for(int z=0;z<totCat;z++){
					SoapObject categoria = (SoapObject) result.getProperty(z);
					Categories cateMap=new Categories(Integer.parseInt(categoria.getProperty("id").toString()),categoria.getProperty("nome").toString());
					categ.add(cateMap);
				}
			}
			
			//MARCHE----------------------------------------------------------

			String SOAP_ACTION1 = "https://assistenza.example/webservices/getMarche";
			String METHOD_NAME1 = "getMarche";
			SoapObject result1 = Utilty.callWebService(SOAP_ACTION1,METHOD_NAME1,CodFiscale,CodContratto,CodContrattoCQ,CodVerifica,null);
			int totMarc = result1 != null ? result1.getPropertyCount() : 0;
			marc = new ArrayList<Marche>();

			Marche marcEmpty=new Marche(0,"Nessuna");
			marc.add(marcEmpty);
			if (result1 != null) {
	
				for(int w=0;w<totMarc;w++){
					SoapObject marca = (SoapObject) result1.getProperty(w);
					Marche cateMarc=new Marche(Integer.parseInt(marca.getProperty("id").toString()),marca.getProperty("marca").toString());
					marc.add(cateMarc);

					
					//verifico quale marca è uguale a quella del contratto
					int idMarcCont=Integer.valueOf(IDMarca.trim());
					int idMarcCorrente=Integer.valueOf(marca.getProperty("id").toString().trim());
					// Keeps the server index of the last match; onPostExecute shifts it by one.
					// With no match it stays 0, so position 1, the first real brand, is selected.
					if(idMarcCont==idMarcCorrente) indiceSpinMarc=w;
				}
			}
						
			//REGIONI----------------------------------------------------------
			String cdRegione="";
			String SOAP_ACTION2 = "https://assistenza.example/webservices/getRegioni";
			String METHOD_NAME2 = "getRegioni";
			SoapObject result2 = Utilty.callWebService(SOAP_ACTION2,METHOD_NAME2,CodFiscale,CodContratto,CodContrattoCQ,CodVerifica,null);
			int tot = result2 != null ? result2.getPropertyCount() : 0;
			region =new ArrayList<Regions>();
							
			if (result2 != null) {

				for(int y=0;y<tot;y++){
					SoapObject regione = (SoapObject) result2.getProperty(y);
					Regions personMap=new Regions(Integer.parseInt(regione.getProperty("id").toString()),regione.getProperty("regione").toString());
					// The last region whose trimmed name equals gRegione wins; with no match the
					// first region stays chosen.
					region.add(personMap);
					//seleziono di default la regione corrente
					// The first region, shown when none matches, also gives its id, so that its
					// provinces fill the province spinner.
					if(y==0 || gRegione.equals(regione.getProperty("regione").toString().trim())){
						indiceSpinReg=y;
						// Its id is the region code for the province call below, which therefore
						// must come after this loop.
						cdRegione=regione.getProperty("id").toString();
					}
					
				}
			}
			//PROVINCE--------------------------------------------------------------
			String SOAP_ACTION3 = "https://assistenza.example/webservices/getProvince";
			String METHOD_NAME3 = "getProvince";
			String[][]ParametriWS2 = new String[1][2];
			ParametriWS2[0][0] = "cdRegione";
			// Stays "" when no regions were returned.
			ParametriWS2[0][1] = cdRegione;
			SoapObject result3 = Utilty.callWebService(SOAP_ACTION3,METHOD_NAME3,CodFiscale,CodContratto,CodContrattoCQ,CodVerifica,ParametriWS2);
			int totProv = result3 != null ? result3.getPropertyCount() : 0;
			provinc =new ArrayList<Provin>();
			
			Provin provEmpty=new Provin(0,"Nessuna");
			provinc.add(provEmpty);
			
			if (result3 != null) {
				for(int x=0;x<totProv;x++){
					SoapObject provincia = (SoapObject) result3.getProperty(x);
					Provin provMap=new Provin(Integer.parseInt(provincia.getProperty("id").toString()),provincia.getProperty("provincia").toString());
					provinc.add(provMap);
					
					//seleziono di default la provincia corrente
					if(gProvincia.equals(provincia.getProperty("provincia").toString().trim())){
						indiceSpinProv=x;
					}
					
				}
			}
				
			return "";
        }

		@Override
		protected void onProgressUpdate(Integer... progress){
			
		}

        @Override
        protected void onPostExecute(String results) {
        
        	// Categories have no placeholder, so an empty list leaves nothing selected.
        	ArrayAdapter<Categories> dataAdapterCat = new ArrayAdapter<Categories>(CentriAssistenza.this,android.R.layout.simple_spinner_item, categ);
			dataAdapterCat.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerCat.setAdapter(dataAdapterCat); 	

        	ArrayAdapter<Marche> dataAdapterMarc = new ArrayAdapter<Marche>(CentriAssistenza.this,android.R.layout.simple_spinner_item, marc);
			dataAdapterMarc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerMarc.setAdapter(dataAdapterMarc); 	
			// The brand list starts with the "Nessuna" placeholder, so server index w is spinner
			// position w + 1. For example, a match at w = 4 selects position 5. Without brands
			// "Nessuna" stays selected.
			indiceSpinMarc=indiceSpinMarc+1;
	        spinnerMarc.setSelection(Math.min(indiceSpinMarc, marc.size() - 1));	
			
        	ArrayAdapter<Regions> dataAdapter = new ArrayAdapter<Regions>(CentriAssistenza.this,android.R.layout.simple_spinner_item, region);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerReg.setAdapter(dataAdapter); 
			
			
			// Region positions match server indexes directly because this list has no placeholder.
			spinnerReg.setSelection(indiceSpinReg);	
			
	    	ArrayAdapter<Provin> dataAdapter2 = new ArrayAdapter<Provin>(CentriAssistenza.this,android.R.layout.simple_spinner_item, provinc);
			dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerProv.setAdapter(dataAdapter2); 	
			// The same placeholder offset applies here as for brands. If no province matched, it
			// stays -1 and selects position 0, "Nessuna" (any province).
			indiceSpinProv=indiceSpinProv+1;
	        spinnerProv.setSelection(indiceSpinProv);	
	        // Closes the dialog opened in onPreExecute once all four spinners are filled.
	        if (dialog.isShowing()) {
	        	dialog.dismiss();
			}
        }
    }
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu){
		// Builds the action bar menu from the maintot resource.
		getSupportMenuInflater().inflate(R.menu.maintot, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {

			boolean res=false;
			switch (item.getItemId()) {

			case android.R.id.home:
			// Goes back to the parent activity declared for this screen in the manifest.
			NavUtils.navigateUpFromSameTask(this);
			res=true;
			break;

			default:
			// Other items are left to the superclass, whose result is returned.
			res=super.onOptionsItemSelected(item);
			break;
			}
			return res;
	}	
	
}
