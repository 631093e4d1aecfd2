package com.pelvitec.carserverapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import org.ksoap2.serialization.SoapObject;

/**
 * Shows the details of the invoice whose id is stored under IdFattura in the "Fatture"
 * preferences. Only login level "2" loads the details; any other level closes the screen at once.
 */
public class FattureDettaglio extends Activity
{
	// nomi delle preferenze utilizzate per salvare i valori del LOGIN e della fattura selezionata
	public static final String PREFS_NAME = "MyLogin";
	public static final String PREFS_NAME2 = "Fatture";
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_LIVELLO = "Livello";
	private static String ID_FATTURA = "IdFattura";
	
	// parametri per il webservice
	String CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, IDFattura;
	
	ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		// setto i valori delle variabili leggendo dalle preferenze
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
		String Livello = pref.getString(PREF_LIVELLO, null);
		CodFiscale = pref.getString(PREF_CODFISCALE, null);
		CodContratto = pref.getString(PREF_CODCONTRATTO, null);
		CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);
		CodVerifica = pref.getString(PREF_CODVERIFICA, null);
		
		// Livello is read with a null default, so a missing login falls into the else branch and
		// the activity closes.
		if ("2".equals(Livello)) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE); 
			setContentView(R.layout.fatture_dettaglio);
			
			Boolean Connessione = false;
			
			// Controllo la presenza di connessione
			Connessione = Utilty.isConnected(this.getApplicationContext());

			SharedPreferences preff = this.getSharedPreferences(PREFS_NAME2, 0);
			// The default "" makes a missing id fail the length check below, so the alert is shown
			// instead of calling the service.
			IDFattura = preff.getString(ID_FATTURA, "");
			
			if (Connessione && IDFattura.length() > 0)
			{		
				MyAsyncTask task = new MyAsyncTask();
				task.execute(this);
			} else {
				// Reached both when there is no connection and when no invoice id is stored; OK
				// closes the activity.
				new AlertDialog.Builder(this).setTitle("Attenzione").setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.")
				        .setNeutralButton("OK", new DialogInterface.OnClickListener()
				        {
				            @Override
				            public void onClick(DialogInterface dialog, int id) {
				            	finish();
				            }
				        }).show();	
			}			
		} else {
			super.onCreate(savedInstanceState);
			// The layout is set here too, so the findViewById for the close button below still
			// finds its view while the activity is finishing.
			setContentView(R.layout.fatture_dettaglio);
			finish();
		}

		// instanzio il bottone di chiusura
		ImageView btnEsci = (ImageView) findViewById(R.id.fattureDett_chiudi);		
		
		// chiude l'activity e torna alla schermata precedente
		btnEsci.setOnClickListener(new View.OnClickListener() 
		{				
			public void onClick(View v) 
			{
				finish();
			}	
		});
	}	

	// -----------------------------------------------------------------------------------------------
	// ---- Task Assicnrono per eseguire il richimamo al Webservice in BACKGROUND
	// -----------------------------------------------------------------------------------------------
	private class MyAsyncTask extends AsyncTask<Context, Integer, String> 
	{						
		SoapObject result;
		
		@Override
		protected void onPreExecute() 
	    {
        	// Kept in the activity field so onPostExecute can dismiss it.
        	dialog = new ProgressDialog(FattureDettaglio.this);
    		// impostazioni progress bar per il caricamento
    		dialog.setMessage("Caricamento dettaglio fattura in corso...");
    		dialog.setCanceledOnTouchOutside(false);
    		dialog.show();
        }
		
		@Override
		protected String doInBackground(Context... params) 
		{
			String SOAP_ACTION = "https://service.example/webservices/getFatturaDettagli";
			String METHOD_NAME = "getFatturaDettagli"; 
					
			// AGGIUNGO ALLA CHIAMATA L'ID DELLA FATTURA
			String[][] ParametriWS = new String[1][2];
			// One name/value pair per row; besides the login codes, the service receives only the
			// invoice id.
			ParametriWS[0][0] = "idFattura"; ParametriWS[0][1] = IDFattura;
			
			// effettua la chiamata al WS tramite la funzione presente in Utility
			result = Utilty.callWebService(SOAP_ACTION, METHOD_NAME, CodFiscale, CodContratto, 
					CodContrattoCQ, CodVerifica, ParametriWS);
			
			return "";
		}
		
		@Override
        protected void onProgressUpdate(Integer... progress) {
			
        }


        @Override
        protected void onPostExecute(String resultss) 
        {			
			// Controllo se la WEBSERVICE ha restituito un VERO risultato 
			if (result != null) {				
				// Imposto il numero della fattura
				TextView txtNum = (TextView) findViewById(R.id.fattureDett_numero);
	    		txtNum.setText(result.getPropertyAsString("numero").toString());
	    		// Imposto la data della fattura
				TextView txtData = (TextView) findViewById(R.id.fattureDett_data);
	    		// Only the first 10 characters of the date are shown; a shorter value is shown whole.
	    		String data = result.getPropertyAsString("data").toString();
	    		txtData.setText(data.substring(0, Math.min(10, data.length())));
	    		// Imposto l'imponibile della fattura
				TextView txtImpnibile = (TextView) findViewById(R.id.fattureDett_imponibile);
	    		txtImpnibile.setText("€ " + result.getPropertyAsString("imponibile").toString());
	    		// Imposto il totale della fattura
				TextView txtImporto = (TextView) findViewById(R.id.fattureDett_importo);
	    		txtImporto.setText("€ " + Utilty.convertNullString(result.getPropertyAsString("importo").toString()));
	    		// Imposto tipologia della fattura
				TextView txtTipologia = (TextView) findViewById(R.id.fattureDett_tipologia);
	    		txtTipologia.setText(result.getPropertyAsString("tipologia").toString());
			}

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
		}
	}	
}
