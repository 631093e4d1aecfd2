/*
 * Shows a list of service centres fetched from a SOAP web service and opens the feedback screen
 * for the one the user taps. onCreate reads the login codes from the "MyLogin" preferences and, if
 * a connection is available, starts MyAsyncTask. That task reads the search filters from the
 * "CentriAssistenzaFB" preferences, calls Utilty.callWebService in the background and fills the
 * ListView in onPostExecute. Tapping a row stores that row's id under idCAss in the
 * "FeedbackSCAss" preferences, where FeedbackSingoloCAss reads it. It then closes this screen and
 * starts that one.
 */
package com.pelvitec.carserverapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class FeedbackCentriAssistenzaLista extends Activity {
	
	public static final String PREFS_NAME = "MyLogin";
	/**
	 * Preference file holding the region, province, category, brand and name filters that the
	 * background task sends.
	 */
	public static final String PREFS_NAME2="CentriAssistenzaFB";
	/**
	 * Preference file shared with FeedbackSingoloCAss; the tapped centre's id is written here
	 * under PREF_IDCASS.
	 */
	public static final String PREFS_NAME4="FeedbackSCAss";
	/**
	 * Created in onPreExecute and dismissed at the end of onPostExecute.
	 */
	ProgressDialog dialog;
	/**
	 * Login codes read in onCreate and passed to Utilty.callWebService by the background task.
	 */
	String CodFiscale,CodContratto,CodContrattoCQ,CodVerifica;
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_LIVELLO = "Livello";
	private static String PREF_IDCATEGORIA="idCategoria";
	private static String PREF_IDMARCA="idMarca";
	private static String PREF_IDREGIONE="idRegione";
	private static String PREF_IDPROVINCIA="idProvincia";
	private static String PREF_NOME="filterNome";
	private static String PREF_IDCASS="idCAss";
	/**
	 * Assigned only on the permitted-level path; the other path returns before the click listener
	 * is attached, so the listener never sees it unset.
	 */
	ListView listCAss;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		// Restore preferences
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
		// Stays null when no level was saved; the equals checks below are called on the constants,
		// so a null level simply fails them.
		String Livello = pref.getString(PREF_LIVELLO, null);

		// Prendo CodFiscale
		CodFiscale = pref.getString(PREF_CODFISCALE, null);

		// Prendo CodContratto
		CodContratto = pref.getString(PREF_CODCONTRATTO,
				null);

		// Prendo CodContratto CQ
		CodContrattoCQ = pref.getString(
				PREF_CODCONTRATTOCQ, null);

		// Prendo CodVerifica
		CodVerifica = pref.getString(PREF_CODVERIFICA,
				null);
		
		// The layout and the data request are only set up for Livello "1" or "2"; any other
		// level, or none, closes the screen.
		if("1".equals(Livello) || "2".equals(Livello)){
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_centriassistenzalista);
		
		listCAss = (ListView)findViewById(R.id.feedback_listCAss);

		// Controllo connessione
		if (Utilty.isConnected(getApplicationContext())) {
			// Passes this activity as the Context argument, but doInBackground does not read it
			// and uses the enclosing activity directly.
			new MyAsyncTask().execute(this);
			
		}
		else
		{
			// Without a connection the list is never requested, and the dialog's OK button closes
			// the screen.
			new AlertDialog.Builder(this)
			.setTitle("Attenzione")
			.setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.")
			.setNeutralButton("OK",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int id) {		
					finish();
				}
			}).show();
			
		}
		
		} else {
			// super.onCreate and a layout are still set before finish(), and the return skips the
			// listener setup.
			super.onCreate(savedInstanceState);
			setContentView(R.layout.feedback_centriassistenzalista);
			finish();
			return;
		}
		
		listCAss.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Azione al click di un elemento della lista
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id){ 
						
					// The centre id is read back from the fbList_ID view, which the adapter filled
					// from the row's "id" entry.
					TextView textView = (TextView)view.findViewById(R.id.fbList_ID);
					String idCAss = textView.getText().toString();
					
					//Salvo l'id in preferences
					SharedPreferences pref = getSharedPreferences(PREFS_NAME4, 0);
					// commit() writes synchronously, so the id is stored before the next activity
					// starts and reads it.
					pref.edit().putString(PREF_IDCASS, idCAss).commit();
						
						Intent i = new Intent(getApplicationContext(), FeedbackSingoloCAss.class);
						// Finishing first removes the list from the back stack, so leaving the
						// detail screen returns to the activity below this one.
						finish();
						startActivity(i);
				}
		});
		
	}
	
	
	/////////////////Classe asincrona per uso WebService/////////////////////////////////
	private class MyAsyncTask extends AsyncTask<Context, Integer, String> {
		SoapObject resultFB;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(FeedbackCentriAssistenzaLista.this);
			dialog.setMessage("Attendere prego...");
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(Context... params) {
			// Restore preferences
			SharedPreferences pref = getSharedPreferences(PREFS_NAME2, 0);
			
			String idRegione = pref.getString(PREF_IDREGIONE, null);
			String idProvincia=pref.getString(PREF_IDPROVINCIA,null);
			String idMarca=pref.getString(PREF_IDMARCA,null);
			String idCategoria=pref.getString(PREF_IDCATEGORIA,null);
			// The name filter defaults to an empty string, while the id filters stay null when
			// nothing was saved.
			String filterNome=pref.getString(PREF_NOME,"");
			
			
			// Creo l'oggetto di ricerca per il Web Service
			String SOAP_ACTION = "https://webservice.example/webservices/getServManutenzione";
			String METHOD_NAME = "getServManutenzione";
			// Each row is a name/value pair: index 0 holds the service parameter name, index 1 its
			// value.
			String[][] ParametriWS=new String[5][2];
			
			ParametriWS[0][0]="id_regione";
			ParametriWS[0][1]=idRegione;
			ParametriWS[1][0]="id_provincia";
			ParametriWS[1][1]=idProvincia;
			ParametriWS[2][0]="id_categoria";
			ParametriWS[2][1]=idCategoria;
			ParametriWS[3][0]="id_marca";
			ParametriWS[3][1]=idMarca;
			ParametriWS[4][0]="ricercacentriass";
			ParametriWS[4][1]=filterNome;
			
			
			// The response is kept in the field for onPostExecute; the returned empty string is
			// not used there.
			resultFB = Utilty.callWebService(SOAP_ACTION,METHOD_NAME,CodFiscale,CodContratto,CodContrattoCQ,CodVerifica,ParametriWS);
						
			return "";
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			
			ArrayList<HashMap<String, Object>> data= new ArrayList<HashMap<String,Object>>();
			
			if (resultFB != null) {
				
				// Each top-level property of the response is one centre; a response with none
				// leaves the list empty.
				int totCAss = resultFB.getPropertyCount();
				
				for(int i=0;i<totCAss;i++){
					SoapObject centriAss=(SoapObject) resultFB.getProperty(i);
					
					HashMap<String, Object> personMap = new HashMap<String, Object>();
				    
					// The keys match the from array below, so each value lands in the matching
					// view of feedback_list.
					personMap.put("nome", centriAss.getProperty("nome").toString());
					personMap.put("indirizzo",centriAss.getProperty("indirizzo").toString());
					personMap.put("citta", centriAss.getProperty("citta").toString());
					personMap.put("id", centriAss.getProperty("id").toString());
					
					    data.add(personMap);
				}
				
			        }
			    
			    // List Column
				String[] from = {"nome","indirizzo","citta","id"};
				
			    // List Column Value ID
			    int[] to = {R.id.fbList_Nome,R.id.fbList_Indirizzo,R.id.fbList_Citta,R.id.fbList_ID};
			    
			    // from and to are paired by index, e.g. "nome" to fbList_Nome and "id" to
			    // fbList_ID, which the click listener reads.
			    SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), data, R.layout.feedback_list, from, to);
			    listCAss.setAdapter(adapter);
				
			// Reached whether or not resultFB was null, so the progress dialog is closed in both
			// cases; a null result shows an empty list.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

}
