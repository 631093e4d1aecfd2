package com.pelvitec.carserverapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;

import org.joda.time.LocalDate;
import org.joda.time.PeriodType;
import org.ksoap2.serialization.SoapObject;

/**
 * Screen showing the distance and the months and days since the last service. It is filled by one
 * web call made when the activity opens.
 */
public class UltimoTagliando extends SherlockActivity {
	
	/**
	 * Preferences file that holds the level and the codes sent with every web call.
	 */
	public static final String PREFS_NAME = "MyLogin";
	
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";	
	private static String PREF_LIVELLO = "Livello";
	
	String CodContratto = "";
	String CodContrattoCQ = "";
	String CodFiscale = "";
	String CodVerifica = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
    	/** -------------------------------------------------
		 * LEGGO LIVELLO E CODICI DALLE SHARED PREFERENCE
		 *  -------------------------------------------------
		 */
		String Livello = pref.getString(PREF_LIVELLO, null);
		CodFiscale = pref.getString(PREF_CODFISCALE, null);
		CodContratto = pref.getString(PREF_CODCONTRATTO, null);
		CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);
		CodVerifica = pref.getString(PREF_CODVERIFICA, null);
		
		// Only levels "1" and "2" build the screen; any other level, or none, closes it.
		if ("1".equals(Livello) || "2".equals(Livello)){
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.ultimotagliando);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // There is no local copy of this data. Without a connection the alert is shown and OK
        // closes the activity.
        Boolean online = false;
        if (Utilty.isConnected(getApplicationContext()))
				online = true;
			if (online)
				new MyAsyncTask().execute(this);
		else{
			/** ---------------------------------------------------------
			 * Costruisco un Alert che informa Che non è presente alcuna
			 * connessione in uso e non dispone di dati precedentemente
			 * consultati, nel caso si torna alla schermata precedente
			 *  --------------------------------------------------------
			 */				
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Attenzione")
			.setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\n" +
						"L'applicazione tornerà alla schermata precedente.")
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Closing returns the user to the screen that opened this one.
					finish();
			}}).show();					
		}
	 } else {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ultimotagliando);
		finish();
	 }
    }
    
    /** ---------------------------------------------------------
	 * 				INSERISCO IL MENU NELL'ACTION BAR
	 *  ---------------------------------------------------------
	 */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.maintot, menu);
		return true;
    } 
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
	    switch (item.getItemId()){
	        case android.R.id.home:
	            // Goes to the parent activity declared for this screen rather than simply popping
	            // the back stack.
	            NavUtils.navigateUpFromSameTask(this);
	            result = true;
	            break;
	        default:
	            result = super.onOptionsItemSelected(item);
	            break;
	    }
	    return result;
	}       
    /** ---------------------------------------------------------
	 * 	    OTTENGO I CHILOMETRI DALL'ULTIMO TAGLIANDO
	 *  ---------------------------------------------------------
	 */
    ProgressDialog dialog;
	/**
	 * Runs the SOAP call off the UI thread. The reply is kept in the field result and read in
	 * onPostExecute on the UI thread; the returned String carries nothing.
	 */
	private class MyAsyncTask extends AsyncTask<Context, Integer, String> {
		
		String dataUltimaRilevazione = "";
		String dataUltimoTagliando = "";
		int kmTrascorsi;
		
		@Override
		protected void onPreExecute() {			
			// Kept on the activity so onPostExecute can dismiss it. Touches outside the dialog do
			// not close it while the call runs.
			dialog = new ProgressDialog(UltimoTagliando.this);
			dialog.setMessage("Attendere prego...");
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();			
		}

		SoapObject result;
		@Override
		protected String doInBackground(Context... params) {
			  
			/** -----------------------------------------------------
			 * INSERISCO L'URL DEL WS & LE PROPRIETA' DELLA CHIAMATA
			 *  -----------------------------------------------------
			 */		 
			String SOAP_ACTION = "https://service.example/webservices/getChilometraggioUltimoTagliando";
			String METHOD_NAME = "getChilometraggioUltimoTagliando";
			
			// PASSO I PARAMETRI AL WEBSERVICE
			String[][] ParametriWS = new String[1][2];
			ParametriWS [0][0] = "CodContratto";
			// callWebService calls toString on every value, so a null contract code fails there.
			ParametriWS [0][1] = CodContratto;
			/** ----------------------------------------
			 * CHIAMATA E OTTENIMENTO DEL RISULTATO
			 *  ----------------------------------------
			 */
			result = Utilty.callWebService(
					SOAP_ACTION, METHOD_NAME,
					CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, ParametriWS);
			
			// Ignored; onPostExecute reads the field result instead.
			return "";
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) { }
		
		@Override
		protected void onPostExecute(String risultato) {	
			
			// Null means the call failed or the reply was not an object. "anyType{}" is the text
			// of an object with no fields.
			if (result != null && !result.toString().equals("anyType{}")){
				// A zero distance or the literal text "null" as the date both mean no service is
				// on record.
				if (result.getPropertyAsString("kmTagliando").equals("0") 
						|| result.getPropertyAsString("dataTagliando").equals("null")){		
					/** ---------------------------------------------------------
					 * Costruisco un Alert che informa che non sono presenti
					 * rilevazioni chilometriche per il tagliando, nel caso
					 * si torna alla schermata precedente
					 *  --------------------------------------------------------
					 */				
					AlertDialog.Builder alert = new AlertDialog.Builder(UltimoTagliando.this);
					alert.setTitle("Attenzione")
					.setMessage("Non sono presenti rilevazioni chilometriche per il tagliando.")
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
					}}).show();
					
				} else {			
					// parseInt throws on anything but a whole number, so these fields must hold
					// plain integers.
					int kmTagliando = Integer.parseInt(result.getPropertyAsString("kmTagliando"));
					dataUltimoTagliando = result.getPropertyAsString("dataTagliando");
					int kmUltimi = Integer.parseInt(result.getPropertyAsString("kmUltimi"));
					dataUltimaRilevazione = result.getPropertyAsString("dataUltima");
					
					// Example: a latest reading of 45000 and a service reading of 30000 show
					// 15000. A lower latest reading is shown as negative.
					kmTrascorsi = kmUltimi - kmTagliando;
					
					TextView txtKM = (TextView) findViewById(R.id.tagliando_KM);
		            txtKM.setText(String.valueOf(kmTrascorsi));
		            
		       	    TextView txtDataAgg = (TextView) findViewById(R.id.tagliando_Data);
		            // Shows the first ten characters, the dd/MM/yyyy part. A shorter string
		            // throws.
		            txtDataAgg.setText(dataUltimaRilevazione.substring(0, 10));
		     
		       	    /**
				    * ----------------------------------------------------------------------------------------------
				    * 	CALCOLO LA DIFFERENZA GIORNI E MESI TRA LE DUE DATE PRENDENDO LA DATA ATTUALE 
				    * ----------------------------------------------------------------------------------------------
				    */
	
			
			     	/** ----------------------------------------------------------
					 *						 DATA ATTUALE
					 *  ----------------------------------------------------------
					 */
			        // PRENDO LA DATA ATTUALE
			        Calendar calAttuale = Calendar.getInstance();
			        
			        // Giorno corrente
					int dayLastint = calAttuale.get(Calendar.DAY_OF_MONTH);
			        // Mese corrente più uno
					int monthLastint = calAttuale.get(Calendar.MONTH) + 1;
			        // Anno corrente
					int yearLastint = calAttuale.get(Calendar.YEAR);
					
					// Imposto la data che andrà a sostituire quella corrente
					calAttuale.set(yearLastint, monthLastint, dayLastint);
	
					// Prendo il timestamp della data specificata
					long dt1 = calAttuale.getTimeInMillis();
					
					
					/** ----------------------------------------------------------
					 *						 DATA TAGLIANDO
					 *  ----------------------------------------------------------
					 */
					// Prendo il giorno dalla data del tagliando
					String dayTagliando = dataUltimoTagliando.substring(0, 2);
				    // Prendo il mese dalla data del tagliando
					String monthTagliando= dataUltimoTagliando.substring(3, 5);
					// Prendo l'anno dalla data del tagliando
					String yearTagliando = dataUltimoTagliando.substring(6, 10);
						
					// Giorno
					int dayTagliandoint = Integer.valueOf(dayTagliando);
					// Mese
					int monthTagliandoint = Integer.valueOf(monthTagliando);
					// Anno
					int yearTagliandoint = Integer.valueOf(yearTagliando);
												
					Calendar calTagliando = Calendar.getInstance();
					calTagliando.set(yearTagliandoint, monthTagliandoint, dayTagliandoint);
					
					// Prendo il timestamp della data specificata
					long dt2 = calTagliando.getTimeInMillis();
				     		     
					// Ottengo il totale rappresentato dalla differenza delle due date
					long dttot = (dt1 - dt2);
					
				    Calendar calTot = Calendar.getInstance();
				    calTot.setFirstDayOfWeek(Calendar.MONDAY);
				    calTot.setMinimalDaysInFirstWeek(4);
					
				    calTot.setTimeInMillis(dttot);
			        
				    // Joda months run from 1. monthLastint already has one added, so date2 is
				    // today. date1 takes day, month and year from characters 0-1, 3-4 and 6-9 of
				    // dataTagliando.
				    LocalDate date1 = new LocalDate(yearTagliandoint,monthTagliandoint,dayTagliandoint);
					LocalDate date2 = new LocalDate(yearLastint,monthLastint,dayLastint);
							
					// With years removed, whole years are folded into months. One year, two months
					// and three days gives months 14 and days 3.
					PeriodType monthDay = PeriodType.yearMonthDay().withYearsRemoved();
	
					/** a partire dai due oggetti data senza ora
					* Ottengo l'oggetto Period che contiene i periodi
					* Calcolati in mesi e giorni con gli anni rimossi
					*/
	
					org.joda.time.Period difference = new org.joda.time.Period(date1, date2, monthDay);
	
				    /** Ottengo la differenza in mesi tra le due date
					*  effettuata dall'oggetto Period
					*/	
					int months = difference.getMonths();
	
				    /** Ottengo la differenza in giorni tra le due date
					* effettuata dall'oggetto Period
					*/
					int days = difference.getDays();	    
		         
				    // Months are not capped at 11; see the period type above.
				    TextView txtMesti = (TextView) findViewById(R.id.tagliando_Mesi);
		            txtMesti.setText(String.valueOf(months));
		         
		       	    TextView txtGiorni = (TextView) findViewById(R.id.tagliando_Giorni);
		            txtGiorni.setText(String.valueOf(days));
	            }
			} else {
				/** ---------------------------------------------------------
				 * Costruisco un Alert che informa che non sono presenti dati
				 * relativi all'ultimo tagliando, nel caso si torna alla
				 * schermata precedente
				 *  --------------------------------------------------------
				 */				
				AlertDialog.Builder alert = new AlertDialog.Builder(UltimoTagliando.this);
				alert.setTitle("Attenzione")
				.setMessage("Non sono presenti dati relativi all'ultimo tagliando effettuato.\n" +
							"L'applicazione tornerà alla schermata precedente.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
				}}).show();	
			}
			// Runs after any alert is shown. The dialog is never null here because onPreExecute
			// runs first.
			if (dialog.isShowing()){
				dialog.dismiss();
			}
	    }
	}
}
