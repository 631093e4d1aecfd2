/*
 * Shows the list of fines flagged as in progress to a logged-in user whose stored level is "2",
 * and closes at once for any other level. onCreate reads the login codes from the "MyLogin"
 * preferences and, when a connection exists, starts MyAsyncTask. The task fetches the list off the
 * main thread. Back on the main thread, it fills four parallel arrays and binds them to the list
 * through AdapterMulteInCorso. Tapping a row passes the fine's id to MulteDettaglio through the
 * "Multe" preferences rather than through the Intent.
 */
package com.pelvitec.carserverapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.ksoap2.serialization.SoapObject;

public class MulteInCorso extends SherlockActivity {
	public final static String PREFS_NAME = "MyLogin";
	/**
	 * Preference file shared with the detail screen; it carries the chosen fine id and the
	 * "InCorso" origin marker.
	 */
	public final static String PREFS_NAME2 = "Multe"; 
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_LIVELLO = "Livello";
	private static String ID_MULTA = "IdMulta";
	private static String FROM_MULTA = "FromMulta";
	
    /**
     * Login codes read once in onCreate and sent by MyAsyncTask with the web service call.
     */
    String CodFiscale;
	String CodContratto;
	String CodContrattoCQ;
	String CodVerifica;
	/**
	 * Parallel arrays where index i of each describes the same fine. They start at length one, so
	 * they are never null before a download replaces them.
	 */
	String[] idMulta = new String[1];
	String[] dataNotMulta = new String[1];
	String[] dataScadMulta = new String[1];
	String[] importoMulta = new String[1];	
    ListView listMulte;
    /**
     * Held by the activity but created and dismissed by MyAsyncTask.
     */
    ProgressDialog dialog;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String Livello = pref.getString(PREF_LIVELLO, null);
		CodFiscale = pref.getString(PREF_CODFISCALE, null);
		CodContratto = pref.getString(PREF_CODCONTRATTO, null);
		CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);
		CodVerifica = pref.getString(PREF_CODVERIFICA, null);

		// Any other level, including a missing one (null), still inflates the layout but calls
		// finish() straight away, so nothing is loaded.
		if ("2".equals(Livello)) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.multe_incorso);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			listMulte = (ListView) findViewById(R.id.multeCorso_list);
			if(Utilty.isConnected(getApplicationContext())) {
				/* carico l'elenco delle multe dal web service */
				 new MyAsyncTask().execute(this);
			} else {
				/* non risulta nessuna connessione attiva */
				new AlertDialog.Builder(this)
			    .setTitle("Attenzione")
			    .setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					// Without a connection the activity stays open until the user taps OK; the
					// click listener below is still set, but the list stays empty.
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				}).show();			
			}
			
			listMulte.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The id is taken from the tapped row's id TextView, so it is whatever text
					// the adapter put there for that position.
					String idMulta = ((TextView)view.findViewById(R.id.multeCors_ID)).getText().toString();
					SharedPreferences settings = getSharedPreferences(PREFS_NAME2, MODE_PRIVATE);
					// commit() writes synchronously, so both values are saved before
					// MulteDettaglio starts; FromMulta records "InCorso" as the origin.
					settings.edit().putString(ID_MULTA, idMulta).putString(FROM_MULTA, "InCorso").commit();
					Intent i = new Intent(getApplicationContext(), MulteDettaglio.class);
					startActivity(i);							
				}
			});
		} else {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.multe_incorso);
			finish();
		}
	}
    private class MyAsyncTask extends AsyncTask<Context, Integer, String> {
        SoapObject result;
 
        @Override
        protected void onPreExecute() {
            // Shown before the call and dismissed at the end of onPostExecute; a touch outside the
            // dialog does not cancel it.
            dialog = new ProgressDialog(MulteInCorso.this);
            dialog.setMessage("Caricamento multe in corso...");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
 
        @Override
        protected String doInBackground(Context... params) {
			String SOAP_ACTION = "https://rentalapp.example/webservices/getMulteElenco";
            String METHOD_NAME = "getMulteElenco";
            // Aggiungo parametri
            String[][] ParametriWS = new String[1][2];
            ParametriWS[0][0] = "flagMulta";
            ParametriWS[0][1] = "incorso";
            // result is written here on the worker thread and read in onPostExecute, which
            // AsyncTask runs on the main thread after this returns; the returned string is not
            // used.
            result = Utilty.callWebService(SOAP_ACTION, METHOD_NAME,
        		    									CodFiscale, CodContratto,
        		    									CodContrattoCQ, CodVerifica,
        		    									ParametriWS);
            return "";
        }
 
        @Override
        protected void onProgressUpdate(Integer... progress) {
            
        }
        @Override
        protected void onPostExecute(String output) {
            /* Verifico che devo avere almeno una multa prima di mostrare il lv. */
        	if(result != null && (!(result.toString().equals("anyType{}")))) {
        		// tot is the number of fines; each property is itself a SoapObject with id,
        		// dataNotifica, dataScadenza and importo fields.
        		int tot = result.getPropertyCount();
				/* ok, il web service ha ritornato dei valori */
				idMulta = new String[tot];
				dataNotMulta = new String[tot];
				dataScadMulta = new String[tot];
				importoMulta = new String[tot];
				if (result!=null) {   
					// k always equals i here, so the arrays are filled from index 0 to tot-1 with
					// no gaps.
					int k=0;                 
					for (int i=0; i<tot; i++) {
						SoapObject multa = (SoapObject)result.getProperty(i);
						idMulta[k] = multa.getProperty("id").toString();
						// Only the first 10 characters of each date are kept; a value shorter than
						// that throws StringIndexOutOfBoundsException.
						dataNotMulta[k] = multa.getProperty("dataNotifica").toString().substring(0,10);
						dataScadMulta[k] = multa.getProperty("dataScadenza").toString().substring(0,10);
						importoMulta[k] = multa.getProperty("importo").toString();
						k++;
				    		}
				    }
				/* Riempio la list view */
				AdapterMulteInCorso adapter = new AdapterMulteInCorso(MulteInCorso.this,
		        													  idMulta,
		        													  dataNotMulta,
		        													  dataScadMulta,
		        													  importoMulta);
				listMulte.setAdapter(adapter);
		    } else {
		    /* il web service non ha ritornato alcun dato o nullo. */
				new AlertDialog.Builder(MulteInCorso.this)
			    .setTitle("Attenzione")
			    .setMessage("Non sono presenti dati relativi alle multe.\nL'applicazione tornerà alla schermata precedente.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				}).show();		    	
		    }
        	
        	// Reached on both branches, so the progress dialog is closed even when the no-data
        	// alert is shown.
        	if (dialog.isShowing()) {
        		dialog.dismiss();
			    }

        }
 
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.maintot, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
			case android.R.id.home:
				// Goes to the parent activity declared for this screen, via NavUtils.
				NavUtils.navigateUpFromSameTask(this);
				return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}	
}
