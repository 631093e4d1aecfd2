/*
 * Shows the logged-in user's vehicle data on one screen. onCreate reads the login level and four
 * codes from the "MyLogin" preferences and continues only for levels "1" and "2". If a connection
 * exists it starts MyAsyncTask, which calls the getDatiAuto SOAP method with those codes and
 * copies each returned property into a string. On the UI thread the task then writes those strings
 * into the layout's TextViews. The progress dialog in the outer field is shown in onPreExecute and
 * dismissed in onPostExecute, so the two steps share it.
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
import android.view.WindowManager;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.ksoap2.serialization.SoapObject;

public class LaMiaAuto extends SherlockActivity {

	/**
	 * Shared by the task's onPreExecute and onPostExecute; the local AlertDialog.Builder named
	 * dialog inside onCreate hides this field only within that branch.
	 */
	ProgressDialog dialog;
	/**
	 * Filled in onCreate before the task starts and read later by doInBackground on the worker
	 * thread; each is null when its key is absent from the preferences.
	 */
	String CodFiscale, CodContratto, CodContrattoCQ, CodVerifica;
	private static String PREF_CODFISCALE = "CodFiscale";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Mode 0 is Context.MODE_PRIVATE; the file name and the keys are the static constants
		// declared at the end of the class.
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);  

		String Livello = pref.getString(PREF_LIVELLO, null);
		CodFiscale = pref.getString(PREF_CODFISCALE, null);
		CodContratto = pref.getString(PREF_CODCONTRATTO, null);
		CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);
		CodVerifica = pref.getString(PREF_CODVERIFICA, null);

		// Livello, CodFiscale and the contract codes are read from the MyLogin preferences,
		// defaulting to null. Any level other than "1" or "2" finishes the activity.
		if ("1".equals(Livello) || "2".equals(Livello)) {

			super.onCreate(savedInstanceState);
			setContentView(R.layout.lamiaauto);
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			// The web service is contacted only when Utilty reports a connection; otherwise an
			// alert explains that no offline data exists, and its OK button closes the activity.
			if (Utilty.isConnected(getApplicationContext())) {

				MyAsyncTask call = new MyAsyncTask();
				// The Context argument is passed but doInBackground never reads it; the task uses
				// the outer fields instead.
				call.execute(this);                
			}
			else{  

				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle("Attenzione");
				dialog.setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.");
				dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						LaMiaAuto.this.finish(); 
					}});
				dialog.show(); 

			}  
		}
		else {
			// The layout is still set before finish(), so a user without level "1" or "2" sees the
			// screen close with no message.
			super.onCreate(savedInstanceState);
			setContentView(R.layout.lamiaauto);
			finish();   
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.maintot, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Returns to the parent activity declared for this screen, clearing this one from the
			// task.
			NavUtils.navigateUpFromSameTask(this);
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	private class MyAsyncTask extends AsyncTask<Context, Integer, String> {

		SoapObject result;

		/**
		 * Each field starts as "" and keeps that value when the service sends the text "null", so
		 * the screen shows a blank rather than the word null.
		 */
		String targa = "";
		String marca = "";
		String modello = "";
		String allestimento = "";
		String alimentazione = "";
		String inquinamento = "";
		String emissioni = "";
		String cilindrata = "";
		String serbatotio = "";
		String kw = "";
		String hp = "";

		protected void onPreExecute(){

			dialog = new ProgressDialog(LaMiaAuto.this);
			dialog.setMessage("Attendere prego...");
			dialog.setCanceledOnTouchOutside(false);

			dialog.show();
		}

		/**
		 * Runs off the UI thread, so it only stores strings; the views are touched later in
		 * onPostExecute. The returned "" is not used.
		 */
		protected String doInBackground(Context... ct) { 

			String SOAP_ACTION = "https://fleetportal.example/webservices/getDatiAuto";
			String METHOD_NAME = "getDatiAuto"; 

			result = Utilty.callWebService(SOAP_ACTION, METHOD_NAME, 
					CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, null); 			

			// The comparison is on the property's text: a value whose toString() is "null" counts
			// as missing, for example marca "null" leaves marca as "".
			if (!result.getProperty("targa").toString().equals("null")){
				targa = result.getProperty("targa").toString();
			} 

			if (!result.getProperty("marca").toString().equals("null")){
				marca = result.getProperty("marca").toString();
			} 

			if (!result.getProperty("modello").toString().equals("null")){
				modello = result.getProperty("modello").toString();
			} 

			if (!result.getProperty("allestimento").toString().equals("null")){
				allestimento = result.getProperty("allestimento").toString();
			} 

			if (!result.getProperty("alimentazione").toString().equals("null")){
				alimentazione = result.getProperty("alimentazione").toString();
			}

			if (!result.getProperty("inquinamento").toString().equals("null")){
				inquinamento = result.getProperty("inquinamento").toString();
			} 

			if (!result.getProperty("emissioni").toString().equals("null")){
				emissioni = result.getProperty("emissioni").toString();
			} 

			if (!result.getProperty("cilindrata").toString().equals("null")){
				cilindrata = result.getProperty("cilindrata").toString();
			} 

			if (!result.getProperty("serbatotio").toString().equals("null")){
				serbatotio = result.getProperty("serbatotio").toString();
			} 

			if (!result.getProperty("kw").toString().equals("null")){
				kw = result.getProperty("kw").toString();
			} 

			if (!result.getProperty("hp").toString().equals("null")){
				hp = result.getProperty("hp").toString();
			} 

			return "";
		}

		protected void onProgressUpdate(Integer... progress) {}

		/**
		 * Runs on the UI thread after doInBackground, and relies on setContentView in onCreate
		 * having created every auto_ view.
		 */
		protected void onPostExecute(String results) { 

			TextView txtTarga = (TextView) findViewById(R.id.auto_Targa);
			txtTarga.setText(targa);

			TextView txtMarca = (TextView) findViewById(R.id.auto_Marca);
			txtMarca.setText(marca);

			TextView txtModello = (TextView) findViewById(R.id.auto_Modello);
			txtModello.setText(modello);

			TextView txtAllestimento = (TextView) findViewById(R.id.auto_Allestimento);
			txtAllestimento.setText(allestimento);

			TextView txtAlimentazione = (TextView) findViewById(R.id.auto_Alimentazione);
			txtAlimentazione.setText(alimentazione);

			TextView txtInquinamento = (TextView) findViewById(R.id.auto_Inquinamento);
			txtInquinamento.setText(inquinamento);

			TextView txtEmissioni = (TextView) findViewById(R.id.auto_Emissioni);
			// The unit is appended even to an empty value: "120" shows as "120 (g/km)", while ""
			// shows as " (g/km)". The same holds for cilindrata and the tank value below.
			txtEmissioni.setText(emissioni + " (g/km)");

			TextView txtCilindrata = (TextView) findViewById(R.id.auto_Cilindrata);
			txtCilindrata.setText(cilindrata + " (cm3)");

			TextView txtSerbatoio = (TextView) findViewById(R.id.auto_Serbatoio);
			txtSerbatoio.setText(serbatotio + " (l)");

			TextView txtKW = (TextView) findViewById(R.id.auto_KW);
			txtKW.setText(kw);

			TextView txtHP = (TextView) findViewById(R.id.auto_HP);
			txtHP.setText(hp);

			// The check avoids dismissing a dialog that is no longer showing.
			if (dialog.isShowing())			
				dialog.dismiss();

		}
	}

	/**
	 * Preference file name and keys read by onCreate; only PREFS_NAME is public.
	 */
	public static final String PREFS_NAME = "MyLogin";
	private static String PREF_LIVELLO = "Livello";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
}
