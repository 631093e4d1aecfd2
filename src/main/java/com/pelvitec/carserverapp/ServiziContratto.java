/*
 * Shows the contract's duration, its planned and effective periods and its list of services, but
 * only to users whose stored level is "1" or "2". onCreate reads the login values from shared
 * preferences and, when a connection is present, starts MyAsyncTask. The task makes two SOAP calls
 * in the background, keeps their results in its own fields, then fills the layout on the UI
 * thread. A progress dialog held by the activity is shown before the calls and dismissed after the
 * views are filled.
 */
package com.pelvitec.carserverapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.ksoap2.serialization.SoapObject;

@SuppressLint("ResourceAsColor")
public class ServiziContratto extends SherlockActivity {
	/**
	 * Name of the shared preferences store that holds the login values; the five keys below are
	 * read from it.
	 */
	public static final String PREFS_NAME = "MyLogin";
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_LIVELLO = "Livello";
	/**
	 * Shared between activity and task: created in onPreExecute and dismissed at the end of
	 * onPostExecute.
	 */
	ProgressDialog dialog;
	/**
	 * Container to which one title view and one details view are appended per service.
	 */
	LinearLayout linLay;
	String Livello = "";
	String CodFiscale = "";
	String CodContratto = "";
	String CodContrattoCQ = "";
	String CodVerifica = "";
	
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		final SharedPreferences pref;
		pref = getSharedPreferences(PREFS_NAME, 0);
		// getString returns null for an absent key, so a user who never logged in has a null
		// Livello and fails the level check below.
		Livello = pref.getString(PREF_LIVELLO, null);
		CodFiscale = pref.getString(PREF_CODFISCALE, null);
		CodContratto = pref.getString(PREF_CODCONTRATTO, null);
		CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);
		CodVerifica = pref.getString(PREF_CODVERIFICA, null);
		// Only levels "1" and "2" may see this screen; any other value, null included, takes the
		// else branch and closes it.
		if("1".equals(Livello) || "2".equals(Livello)){
			super.onCreate(savedInstanceState);
			setContentView(R.layout.servizicontratto);
			// Tasto Indietro
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			linLay = (LinearLayout) findViewById(R.id.sercontr_top5);
			Boolean connessione = false;
			connessione = Utilty.isConnected(getApplicationContext());
			if (connessione) {
				new MyAsyncTask().execute(ServiziContratto.this);
			}else{
				// Without a connection there is nothing to show, so the user is told and the
				// activity finishes when OK is pressed.
				new AlertDialog.Builder(ServiziContratto.this)
					.setTitle("Attenzione")
					.setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.")
					.setNeutralButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int id) {	
										ServiziContratto.this.finish();
								}
					}).show();
			}
		}else{
			// super.onCreate must run on every path, since Android rejects an activity whose
			// onCreate skips it; finish then closes the screen at once.
			super.onCreate(savedInstanceState);
			setContentView(R.layout.servizicontratto);
			finish();
		}
	}
	
	/**
	 * Runs both web service calls off the UI thread and hands their results to onPostExecute
	 * through its fields; the String it returns is always "" and is not used.
	 */
	private class MyAsyncTask extends AsyncTask<Context, Integer, String>{
		SoapObject result2;
		/**
		 * These fields start as "" so that a failed first call leaves the period views blank.
		 */
		String durataC = "";
		String dataDA = "";
		String dataA = "";
		String daEFF = "";
        String aEFF = "";
		/**
		 * Number of child properties of result2, each one a service; stays 0 when the second call
		 * returns null.
		 */
		int totServizi = 0;
	    @Override
	    protected void onPreExecute() {
	        dialog = new ProgressDialog(ServiziContratto.this);
	        dialog.setMessage("Attendere prego...");
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.show();
	    }
	    
	    @Override
	    protected String doInBackground(Context... params) {
	    	final String SOAP_ACTION = "https://fleetservice.example/webservices/getDurataContratto";
			final String METHOD_NAME = "getDurataContratto";
		    final String[][] ParametriWS = new String[1][2];
    		ParametriWS[0][0] = "CodContratto";
    		ParametriWS[0][1] = CodContratto;
	        // The parameter array has one name/value row, the contract code; when the call returns
	        // null the five period fields keep their "" values.
	        SoapObject result = Utilty.callWebService(SOAP_ACTION, METHOD_NAME, CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, ParametriWS);
	        if(result != null){
	        	durataC = result.getPropertyAsString("durata");                                                      
	        	dataDA = result.getPropertyAsString("da");                                                      
		        dataA = result.getPropertyAsString("a");
		        daEFF = result.getPropertyAsString("daeffettivo"); 
		        aEFF = result.getPropertyAsString("aeffettivo"); 
	        }
	    	final String SOAP_ACTION2 = "https://fleetservice.example/webservices/getServiziContratto";
			final String METHOD_NAME2 = "getServiziContratto";
		    final String[][] ParametriWS2 = new String[1][2];
    		ParametriWS2[0][0] = "CodContratto";
    		ParametriWS2[0][1] = CodContratto;
	        result2 = Utilty.callWebService(SOAP_ACTION2, METHOD_NAME2,CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, ParametriWS2);
	        totServizi = result2 != null ? result2.getPropertyCount() : 0;
	        return "";
	    }

	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	    }
	    
	    @Override
	    protected void onPostExecute(final String result) {
			TextView txtDurata = (TextView) findViewById(R.id.sercontr_TXTMese);
			txtDurata.setText(Utilty.convertNullString(durataC));
			TextView txtDa = (TextView) findViewById(R.id.sercontr_PerContrInizioData);
			txtDa.setText(Utilty.convertNullString(dataDA));			
			TextView txtA = (TextView) findViewById(R.id.sercontr_PerContrFineData);
			txtA.setText(Utilty.convertNullString(dataA));
			TextView txtDaEff = (TextView) findViewById(R.id.sercontr_PerEffInizioData);
			txtDaEff.setText(Utilty.convertNullString(daEFF));			
			TextView txtAEff = (TextView) findViewById(R.id.sercontr_PerEffFineData);
			txtAEff.setText(Utilty.convertNullString(aEFF));
			// The service list is built only when the second call returned a non-empty object;
			// ksoap2 prints an empty SoapObject as "anyType{}". Otherwise the three service
			// sections are hidden.
			if(result2 != null && !result2.toString().equals("anyType{}")){
				for(int i=0;i<totServizi;i++){
					// Each child is expected to be a SoapObject with "titolo" and "dettagli"
					// properties.
					SoapObject resoconto = (SoapObject)result2.getProperty(i);
					LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				    // Margins are in pixels: 6 left and 2 top; one params object is shared by both
				    // views of a service.
				    lparams.setMargins(6, 2, 0, 0);
				    final TextView tvTitolo = new TextView(ServiziContratto.this);
				    tvTitolo.setLayoutParams(lparams); 
				    tvTitolo.setTextColor(getResources().getColor(R.color.sevcontr));
				    tvTitolo.setTypeface(Typeface.DEFAULT_BOLD);
				    tvTitolo.setText(resoconto.getProperty("titolo").toString());
                    final TextView tvDettagli = new TextView(ServiziContratto.this);
                    tvDettagli.setLayoutParams(lparams); 
                    tvDettagli.setTextColor(getResources().getColor(R.color.sevcontr));
                    final String dettagli = resoconto.getProperty("dettagli").toString();  
                    // Literal "<br/>" tags are replaced with newlines before the rest of the
                    // markup is parsed by Html.fromHtml.
                    tvDettagli.setText(Html.fromHtml(dettagli.replaceAll("<br\\/>", "\n")));
                    linLay.addView(tvTitolo);
                    linLay.addView(tvDettagli);
				}
			}else{
				RelativeLayout tx1 = (RelativeLayout)findViewById(R.id.sercontr_top4);
				tx1.setVisibility(View.GONE);
				// sercontr_top5 is the same layout held in linLay.
				LinearLayout tx2 = (LinearLayout)findViewById(R.id.sercontr_top5);
				tx2.setVisibility(View.GONE);
				RelativeLayout tx3 = (RelativeLayout)findViewById(R.id.sercontr_top6);
				tx3.setVisibility(View.GONE);
			}
			// The dialog is dismissed only if it is still on screen.
			if(dialog.isShowing()){
               	dialog.dismiss(); 
			}
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.maintot,
				menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up goes to the parent activity declared for this screen rather than just finishing.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
