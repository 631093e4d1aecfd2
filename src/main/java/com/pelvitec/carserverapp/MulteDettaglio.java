/*
 * Shows one fine's details. After the same login-level check, it reads the fine id that
 * MulteArchiviate stored in the "Multe" preferences, then asks the web service for that fine using
 * the stored login codes. The returned fields fill the text views. Without a connection or an id,
 * an alert closes the screen, and the close button finishes it at any time.
 */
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

public class MulteDettaglio extends Activity {
	
	public static final String PREFS_NAME = "MyLogin";
	public static final String PREFS_NAME2 = "Multe";
	
	private static String PREF_CODFISCALE= "CodFiscale";
	private static String PREF_CODCONTRATTO= "CodContratto";
	private static String PREF_CODCONTRATTOCQ= "CodContrattoCQ";
	private static String PREF_CODVERIFICA= "CodVerifica";
	private static String PREF_LIVELLO = "Livello";
	private static String ID_MULTA = "IdMulta";
	
	String CodFiscale; 
	String CodContratto; 
	String CodContrattoCQ; 
	String CodVerifica;
	String FromMulta;

	/**
	 * Read from the "Multe" preferences; an empty string when nothing was stored, which blocks the
	 * web-service call.
	 */
	String IDMulta;
	
	ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String Livello = pref.getString(PREF_LIVELLO, null);		
		
        CodFiscale = pref.getString(PREF_CODFISCALE, null);
        CodContratto = pref.getString(PREF_CODCONTRATTO, null); 
        CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);        
        CodVerifica = pref.getString(PREF_CODVERIFICA, null);
        
        
        // Only level "2" loads the details; any other or missing level finishes right after the
        // layout is set.
        if ("2".equals(Livello)) {
	    	super.onCreate(savedInstanceState);
	    	// requestWindowFeature has to come before setContentView, or Android throws.
	    	requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.multe_dettaglio);
	        
	        Boolean connessione = false;
	        connessione = Utilty.isConnected(getApplicationContext());
	        
	        //leggo da SharedPreferences IDMulta
	        SharedPreferences pref2 = getSharedPreferences(PREFS_NAME2, MODE_PRIVATE);
	        IDMulta = pref2.getString(ID_MULTA, "");
	        
	        // The call is sent only when there is a connection and the id is non-empty; either
	        // failure shows the closing alert.
	        if(connessione && IDMulta.length()>0)
	        {	        	
		        new MyAsyncTask().execute(this);
	        }
	        else
	        {
	        	AlertDialog.Builder altBx = new AlertDialog.Builder(this);
	        	altBx.setTitle("Attenzione").setMessage("Non è presente alcuna connessione e non si dispone " +
	        			"di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.")				   
	        	.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	        					public void onClick(DialogInterface dialog, int id) {
	        						finish();
	        					}
	        			}).show();
	        }
		}			
		else{
			super.onCreate(savedInstanceState);
			// The layout is still set so the close-button lookup below finds its view.
			setContentView(R.layout.multe_dettaglio);
			finish();
		}
        
        final ImageView btnEsci = (ImageView) findViewById(R.id.multeDett_chiudi);
        
        btnEsci.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private class MyAsyncTask extends AsyncTask <Context, Integer, String> {	
        
		SoapObject result; 
		
		@Override
		protected void onPreExecute() {
		    dialog = new ProgressDialog(MulteDettaglio.this);
		    dialog.setMessage("Caricamento dettaglio multa in corso...");
		    dialog.setCanceledOnTouchOutside(false);
		    dialog.show();
		}

		@Override
		protected String doInBackground(Context... params) {

			final String SOAP_ACTION = "https://fleet-portal.example/webservices/getMulteDettaglio";
		    final String METHOD_NAME = "getMulteDettaglio"; // nome del metodo del WS da chiamare
		    String [][] ParametriWS = new String[1][2];
		    ParametriWS[0][0] = "idMulta"; //l'id della multa
	    	// The selected fine's id is the only request parameter besides the four login codes.
	    	ParametriWS[0][1] = IDMulta; 
		    
		    result = Utilty.callWebService(SOAP_ACTION, METHOD_NAME, 
		    		CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, ParametriWS);	     

			return "";
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(String sResponse) {
			
			// With a null result the views keep their layout text, and only the dialog is
			// dismissed.
			if(result != null){
				
				   TextView txtNum = (TextView) findViewById(R.id.multeDett_numero);
				   txtNum.setText(result.getPropertyAsString("numeroVerbale"));
				   
				   TextView txtDataInf = (TextView) findViewById(R.id.multeDett_dataInf);
				   // Only the first 10 characters of each date are shown; a shorter value is shown
				   // whole.
				   String dataInf = result.getPropertyAsString("dataInfrazione");
				   txtDataInf.setText(dataInf.substring(0, Math.min(10, dataInf.length())));
				   
				   TextView txtDataNot = (TextView) findViewById(R.id.multeDett_dataNot);
				   String dataNot = result.getPropertyAsString("dataNotifica");
				   txtDataNot.setText(dataNot.substring(0, Math.min(10, dataNot.length())));
				   
				   TextView txtImporto = (TextView) findViewById(R.id.multeDett_Importo);
				   // The amount is shown after the euro sign and a space.
				   txtImporto.setText("\u20ac "+result.getPropertyAsString("importo"));
				   
				   TextView txtViolazione = (TextView) findViewById(R.id.multeDett_Violazione);
				   txtViolazione.setText(result.getPropertyAsString("articoloViolazione"));
				   
				   TextView txtEnte = (TextView) findViewById(R.id.multeDett_Ente);
				   txtEnte.setText(result.getPropertyAsString("enteEmittente"));				
				
			}
			
			
			
			// Runs with or without a result, so the dialog closes on both outcomes.
			if (dialog.isShowing()){
				dialog.dismiss();
			}
		}		
    }
	
}
