/*
 * Shows the contract's mileage history as a list, using the same "MyLogin" access check and login
 * codes as the mileage screen. With level "1" or "2" and a connection, MyAsyncTask asks the
 * service for the list through Utilty.callWebService. Its onPostExecute turns each child of the
 * reply into a row map with the keys km, data, tipo and motivazione. A SimpleAdapter then binds
 * those maps to the km_singolores row layout in listKM.
 */
package com.pelvitec.carserverapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class KmResoconto extends SherlockActivity {
	
	public static final String PREFS_NAME = "MyLogin";
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_LIVELLO = "Livello";
	String CodFiscale,CodContratto, CodContrattoCQ, CodVerifica;
	
	ProgressDialog dialog;
	/**
	 * Set only on the permitted path in onCreate; onPostExecute sets the adapter on it.
	 */
	ListView listRescoconto;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		final String Livello= pref.getString(PREF_LIVELLO, null);
		this.CodFiscale = pref.getString(PREF_CODFISCALE, null);
		this.CodContratto = pref.getString(PREF_CODCONTRATTO, null);
		this.CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);
		this.CodVerifica = pref.getString(PREF_CODVERIFICA, null);
		
		// A missing level is null and simply fails the check.
		if("1".equals(Livello) || "2".equals(Livello)){		// Permesso di accedere a questa activity
		
			super.onCreate(savedInstanceState);
			setContentView(R.layout.kmresconto);
		
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
			listRescoconto = (ListView) findViewById(R.id.listKM);
			
			// AVVIO L'ASYNCTASK PER IL SUC CARICAMENTO
			
			if (Utilty.isConnected(getApplicationContext())) {    // Se c'è connessione
				
				new MyAsyncTask().execute(KmResoconto.this);
				
			} else {											// Se non ci sono dati e la connessione è assente
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Attenzione")
				       .setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.")
				       .setNeutralButton("OK",  new DialogInterface.OnClickListener() {
				
						@Override
						public void onClick(DialogInterface dialog, int which) {					
							finish();
						}
					});
				builder.show();
			}
		
		
		} else{
			// The layout is set before finish on the refused path, so the activity has content
			// when it closes.
			super.onCreate(savedInstanceState);
			setContentView(R.layout.kmresconto);
			finish();
		}
	
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.maintot, menu);
	    return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
	        case android.R.id.home:
	            NavUtils.navigateUpFromSameTask(this);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }	
	}
	
	
	private class MyAsyncTask extends AsyncTask<Context, Integer, String> {
		
		/**
		 * Reply from the web service; null means no data.
		 */
		SoapObject result;
		
		@Override																									
		protected void onPreExecute(){																								
			dialog = new ProgressDialog(KmResoconto.this);													
			dialog.setMessage("Attendere prego...");
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		 }
		 
		@Override																							
		protected String doInBackground(Context... arg0) {										
						
			String SOAP_ACTION = "https://ws.example/webservices/getChilometraggioElenco";													
			String METHOD_NAME = "getChilometraggioElenco";				
			
			
			String[][] ParametriWS = new String[1][2];		//SE DEVO INSERIRE PARAMETRI  extra metto [1][x soggeto a modifica]
		
			ParametriWS[0][0] = "CodContratto";					//NOME PARAMETRO SENZA @	
			ParametriWS[0][1] = CodContratto;					// VALORE STRINGA
						
						
			// The same call shape as the mileage screen, with a different method name and the same
			// single CodContratto parameter.
			result = Utilty.callWebService(SOAP_ACTION, METHOD_NAME, CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, ParametriWS);
			
						 
			return "";
			
			
		}
		
		@Override																						
		protected void onProgressUpdate(Integer... values){
		 
		}
		 
		@Override																					
		protected void onPostExecute(String result0){	
			// With no reply tot is 0, so no rows are added, but an empty adapter is still set
			// below.
			int tot = result != null ? result.getPropertyCount() : 0;
			ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
			
			
			if (result != null) {				
				SoapObject resoconto;		
				int i = 0;
				
				
				for (i=0;i< tot;i++) {
					
					// Each property of the reply is read as one record with the four named fields.
					resoconto= (SoapObject)result.getProperty(i);
					HashMap<String, Object> personMap = new HashMap<String, Object>();
					
					// ksoap2 prints an empty element as "anyType{}", so such fields become blank
					// text in the row.
					if(resoconto.getProperty("km").toString().equals("anyType{}")){
						personMap.put("km", "");
					} else{
						personMap.put("km", resoconto.getProperty("km").toString());
					}
					
					if(resoconto.getProperty("data").toString().equals("anyType{}")){
						personMap.put("data", "");
					} else{
						// Only the first 10 characters of the date are kept, the same as on the
						// mileage screen.
						personMap.put("data", resoconto.getProperty("data").toString().substring(0,10));
					}
					
					if(resoconto.getProperty("tipo").toString().equals("anyType{}")){
						personMap.put("tipo", "");
					} else{
						personMap.put("tipo", resoconto.getProperty("tipo").toString());
					}
					
					if(resoconto.getProperty("motivazione").toString().equals("anyType{}")){
						personMap.put("motivazione", "");
					} else{
						personMap.put("motivazione", resoconto.getProperty("motivazione").toString());
					}
					
					
					data.add(personMap);		
				}	
			}
			
			
			// Keys and view ids are paired by position: km goes to listkm_km, data to listkm_data,
			// tipo to listkm_tipo and motivazione to listkm_motivazione.
			String[] from = { "km", "data", "tipo", "motivazione" };
				
			SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), data,
					R.layout.km_singolores, from, new int[] { R.id.listkm_km, R.id.listkm_data, R.id.listkm_tipo, R.id.listkm_motivazione });
			listRescoconto.setAdapter(adapter);
			
			// Dismissed only if still showing.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
		}
	 
	}
	
	
}
