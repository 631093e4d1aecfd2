/*
 * Shows the scheduled interventions for the stored contract. onCreate reads login values from the
 * MyLogin preferences; only for level 1 or 2 does it build the screen and, when a connection
 * exists, start a background task, and otherwise the screen closes. The task shows a progress
 * dialog, calls the web service with the contract code and keeps the reply in a task field. Back
 * on the UI thread it turns each returned element into a date and intervention row, or shows an
 * alert that closes the screen when nothing came back.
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
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class CalendarioInterventi extends SherlockActivity {
	
	public static final String PREFS_NAME = "MyLogin";
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_LIVELLO = "Livello";
	String CodFiscale;
	String CodContratto;
	String CodContrattoCQ;
	String CodVerifica;

	//Elementi grafici
	ListView listCal;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute; it is kept on the activity so both
	 * task callbacks can reach it.
	 */
	ProgressDialog dialog;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{

		SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		String Livello = pref.getString(PREF_LIVELLO, null);
		CodFiscale = pref.getString(PREF_CODFISCALE, null);
		CodContratto = pref.getString(PREF_CODCONTRATTO, null);
		CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);
		CodVerifica = pref.getString(PREF_CODVERIFICA, null);

		// Any other level, including a missing one (null), takes the else branch; calling equals
		// on the literal keeps a null value from throwing.
		if("1".equals(Livello) || "2".equals(Livello))
		{
			// super.onCreate runs inside each branch before setContentView, so both paths
			// initialise the activity before touching its views.
			super.onCreate(savedInstanceState);

			setContentView(R.layout.calendariointerventi);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			listCal = (ListView) findViewById(R.id.calint_lista);
			
			if (Utilty.isConnected(getApplicationContext())) {
				new MyAsyncTask().execute(this);	
				}
				else
				{
					new AlertDialog.Builder(CalendarioInterventi.this)
					.setTitle("Attenzione")
					.setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline." +
							"\nL'applicazione tornerà alla schermata precedente.")
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					}).show();
				}
		}
		else
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.calendariointerventi);
			// The layout is set and the activity is finished at once, so a user without level 1 or
			// 2 sees no data.
			finish();
		}
	}//OnCreate()

	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.maintot, menu);
		return true;
	}
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Navigates to the parent activity declared for this one, within the same task.
			NavUtils.navigateUpFromSameTask(CalendarioInterventi.this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	//CalendarioInterventi Web Service Call START
	private class MyAsyncTask extends AsyncTask<Context, Integer, String>
	{
		/**
		 * Holds the SOAP reply between doInBackground and onPostExecute; the String that
		 * doInBackground returns is empty and unused.
		 */
		SoapObject result;
		@Override
		protected void onPreExecute()
		{
			dialog = new ProgressDialog(CalendarioInterventi.this);
			dialog.setMessage("Attendere prego...");
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(Context... params)
		{
			
			//Parametri come array di coppie nome/valore
			final String SOAP_ACTION = "https://fleetapp.example/webservices/getInterventiProgrammati";
			final String METHOD_NAME = "getInterventiProgrammati";

			// One name/value pair, so CodContratto is the only parameter sent besides the
			// credential values passed separately.
			String[][] ParametriWS = new String[1][2];

			ParametriWS[0][0] = "CodContratto";
			ParametriWS[0][1] = CodContratto;

			result = Utilty.callWebService(SOAP_ACTION, METHOD_NAME, CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, ParametriWS);
			return "";
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
		}

		@Override
		protected void onPostExecute(String result2)
		{
			ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String,Object>>();
			// A null reply, or one whose text is anyType{} (an empty SOAP element), counts as no
			// scheduled interventions.
			if(result!=null && !result.toString().equals("anyType{}"))
			{	
				int totCal = result.getPropertyCount();

				for (int i=0; i < totCal; i++){

					SoapObject intervento = (SoapObject)result.getProperty(i);
					
					HashMap<String, Object> personMap = new HashMap<String, Object>();

					// Keeps only the first ten characters of dataprog, so that property must be at
					// least ten characters long or substring throws.
					personMap.put("data", intervento.getProperty("dataprog").toString().substring(0,10));
					personMap.put("intervento", intervento.getProperty("intervento"));
										
					data.add(personMap);
				}

				// The keys map in order onto the two text view IDs of the row layout.
				String[] from = { "data", "intervento" };
				SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), data, R.layout.calendariointerventilist, 
						from, new int[]{R.id.calInt_TXTData, R.id.calInt_Intervento});

				listCal.setAdapter(adapter);
				listCal.setDivider(null);
			}
			else
			{
				new AlertDialog.Builder(CalendarioInterventi.this)
				.setTitle("Attenzione")
				.setMessage("Non è in programma nessun intervento!")
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				}).show();
			}

			// Runs after either branch, so the progress dialog closes whether the list or the
			// alert is shown.
			if(dialog.isShowing()){
				dialog.dismiss();
			}
		}
	}
	//CalendarioInterventi Web Service Call END
}//class END
