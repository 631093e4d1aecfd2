/*
 * Shows a user's archived fines. After a login-level check, it fetches the list from a SOAP web
 * service, stores each fine in the local multe table and lists it. Three filter buttons then
 * re-read that table for the last six months, the last year or all rows. The four login codes from
 * the "MyLogin" preferences go with every web-service call. Tapping a row writes that fine's id
 * into the "Multe" preferences and opens MulteDettaglio, which reads it back. The filters query
 * only what the online load stored, so that load has to run first.
 */
package com.pelvitec.carserverapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;

import org.ksoap2.serialization.SoapObject;

public class MulteArchiviate extends SherlockActivity {
	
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
	
	ListView listMulte;	
	TextView nothingFound;
	
	/**
	 * One-element placeholders that MyAsyncTask replaces with arrays sized to the response; index
	 * i of all three describes the same fine.
	 */
	String [] idMulta = new String[1];
	String [] dataMulta = new String[1];
	String [] importoMulta = new String[1];	
		
	/**
	 * Shared by both tasks: each onPreExecute replaces it with a new dialog, and the matching
	 * onPostExecute dismisses whichever one is current.
	 */
	ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The level and the four codes come from the login preferences; a key never saved reads as
		// null and is passed on as-is.
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String Livello = pref.getString(PREF_LIVELLO, null);		
		
        CodFiscale = pref.getString(PREF_CODFISCALE, null);
        CodContratto = pref.getString(PREF_CODCONTRATTO, null); 
        CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);        
        CodVerifica = pref.getString(PREF_CODVERIFICA, null);
		
		// Only level "2" gets the screen. A missing level reads as null and, like any other value,
		// falls to the branch that finishes at once.
		if ("2".equals(Livello)) {
			super.onCreate(savedInstanceState);		         
			setContentView(R.layout.multe_archiviate);			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			listMulte = (ListView) findViewById(R.id.multeArch_list);					
			nothingFound = (TextView) findViewById(R.id.multeArch_norecordfound);
			
			Boolean connessione = false;
			connessione = Utilty.isConnected(getApplicationContext()); 			
			
			
			// Without a connection no local data is shown; the alert's OK button closes the
			// activity.
			if(connessione)
				new MyAsyncTask().execute(this);
			else{			
				
				AlertDialog.Builder altBx = new AlertDialog.Builder(this);
				altBx.setTitle("Attenzione").setMessage("Non è presente alcuna connessione e non si dispone " +
						"di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.")				   
				   .setNeutralButton("OK", new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				            	   finish();
				               }
				   }).show();		
				
			}	
			
			listMulte.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				  public void onItemClick(AdapterView<?> parent, View view,
				    int position, long id) {	
					
					  // The id is read from the tapped row's view rather than from idMulta, so it
					  // matches whichever adapter is currently set, online or filtered.
					  TextView txt = (TextView) view.findViewById(R.id.multeArch_id);
					  String idMulta = txt.getText().toString();
					  //aggiorno SharedPreferences mettendo idMulta
					  
					  SharedPreferences settings = getSharedPreferences(PREFS_NAME2, MODE_PRIVATE);
				      SharedPreferences.Editor editor = settings.edit();
				      editor.putString(ID_MULTA, idMulta);        		
				      // commit completes the write before startActivity, so MulteDettaglio finds
				      // the id when its onCreate reads the same preferences.
				      editor.commit();
				      
				      Intent i = new Intent(getApplicationContext(), MulteDettaglio.class);
				      startActivity(i);
				  }
				});			
						
		}
		else{
			// The layout is still set here, so the button lookups below return views even though
			// the activity is finishing.
			super.onCreate(savedInstanceState);
			setContentView(R.layout.multe_archiviate);
			finish();
		}
		
		
		// Each filter button disables itself, enables the other two and swaps icons so the chosen
		// range shows blue and the rest grey, then re-queries the local table.
		final ImageView btnSei = (ImageView) findViewById(R.id.multeArch_SeiMesi);
		final ImageView btnAnno = (ImageView) findViewById(R.id.multeArch_Anno);
		final ImageView btnTutti = (ImageView) findViewById(R.id.multeArch_All);
		
		btnSei.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				btnSei.setEnabled(false);
				btnAnno.setEnabled(true);
				btnTutti.setEnabled(true);
				
				btnSei.setImageResource(R.drawable.ic_6mesi_blu);
				btnAnno.setImageResource(R.drawable.ic_anno_grigio);
				btnTutti.setImageResource(R.drawable.ic_tutti_grigio);
				
				// The key must match one of the strings MyAsyncTaskSearchDB tests: "seiMesi",
				// "unAnno" or "tutti".
				new MyAsyncTaskSearchDB("seiMesi").execute(MulteArchiviate.this);
			}
		});		
		
		btnAnno.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				btnAnno.setEnabled(false);
				btnSei.setEnabled(true);
				btnTutti.setEnabled(true);
				
				btnAnno.setImageResource(R.drawable.ic_anno_blu);
				btnSei.setImageResource(R.drawable.ic_6mesi_grigio);
				btnTutti.setImageResource(R.drawable.ic_tutti_grigio);
				
				new MyAsyncTaskSearchDB("unAnno").execute(MulteArchiviate.this);
			}
		});		
		
		btnTutti.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				btnTutti.setEnabled(false);
				btnSei.setEnabled(true);
				btnAnno.setEnabled(true);
				
				btnTutti.setImageResource(R.drawable.ic_tutti_blu);
				btnSei.setImageResource(R.drawable.ic_6mesi_grigio);
				btnAnno.setImageResource(R.drawable.ic_anno_grigio);
				
				new MyAsyncTaskSearchDB("tutti").execute(MulteArchiviate.this);
			}
		});	
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();	    
	    inflater.inflate(R.menu.maintot, menu);
	    return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        // Up navigation goes to the parent activity declared for this one in the manifest.
        case android.R.id.home:
                // app icon in action bar clicked; go up
        	NavUtils.navigateUpFromSameTask(this);
                break;                 
        default:
                result = super.onOptionsItemSelected(item);
        }           
       
        return result;
    }
	
	
	private class MyAsyncTask extends AsyncTask <Context, Integer, String> {	
        
		SoapObject result; 
		
		@Override
		protected void onPreExecute() {
		    dialog = new ProgressDialog(MulteArchiviate.this);
		    dialog.setMessage("Caricamento multe in corso...");
		    dialog.setCanceledOnTouchOutside(false);
		    dialog.show();
		}

		@Override
		protected String doInBackground(Context... params) {
			
			final String SOAP_ACTION = "https://fleet-portal.example/webservices/getMulteElenco";
		    final String METHOD_NAME = "getMulteElenco"; // nome del metodo del WS da chiamare
		    String [][] ParametriWS = new String[1][2];
		    ParametriWS[0][0] = "flagMulta"; //tipo di lista da recuperare dal WS
	    	// Asks the service for the archived list; the request also carries the four login
	    	// codes read in onCreate.
	    	ParametriWS[0][1] = "archiviate";
		    // The SoapObject is kept in a field so onPostExecute, on the UI thread, can read it;
		    // the returned empty string is not used.
		    result = Utilty.callWebService(SOAP_ACTION, METHOD_NAME, 
		    		CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, ParametriWS);
			
			return "";
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(String sResponse) {
			
			// A null result, or an empty SOAP object that prints as "anyType{}", counts as no data
			// and leads to the alert that closes the screen.
			if(result != null && !result.toString().equals("anyType{}")) {
				int tot = result.getPropertyCount();
				// The arrays are sized to the property count, one child SoapObject per fine.
				idMulta = new String[tot];
				dataMulta = new String[tot];
				importoMulta = new String[tot];
				
				DataBase db = new DataBase(getApplicationContext());
			    db.open();
			    //prima di caricare le nuove rimuovo quelle vecchie
			    db.dropTable(db.mDb, 1, 2, "multe");
			    
			    if(result != null){
					for (int i = 0; i < tot; i++) {
						SoapObject multa = (SoapObject) result.getProperty(i);
						
				        idMulta[i] = multa.getProperty("id").toString(); 
				        // Characters 0-1 are expected to be the day, 3-4 the month and 6-9 the
				        // year; the characters at positions 2 and 5 are skipped.
				        dataMulta[i] = multa.getProperty("dataInfrazione").toString().substring(0, 10); //pesco solo i primi 10 caratteri
				        importoMulta[i] = multa.getProperty("importo").toString();
				        
				        
				        String date = multa.getProperty("dataInfrazione").toString().substring(0, 10);
				        String giorno = date.substring(0, 2);
				        String mese = date.substring(3, 5);
				        String anno = date.substring(6, 10);
				        // Reordered to yyyy-mm-dd so SQLite's date() and BETWEEN in the filter
				        // queries compare correctly; for example, day 07 and month 11 become
				        // yyyy-11-07.
				        date = anno+"-"+mese+"-"+giorno;
				        //salvo la multa sul DB nella tabella multe
				        db.insertMulte(multa.getProperty("id").toString(), date, multa.getProperty("importo").toString());
					}
			    }
			    
			    db.close();
		
			    // The list shows the response's own date form, not the reordered database form.
			    AdapterMulteArchiviate adapter = new AdapterMulteArchiviate(MulteArchiviate.this, idMulta, dataMulta, importoMulta);
		        listMulte.setAdapter(adapter);	
			}		
			else
			{				
				AlertDialog.Builder altBx = new AlertDialog.Builder(MulteArchiviate.this);
				altBx.setTitle("Attenzione").setMessage("Non sono presenti dati relativi alle multe.\nL'applicazione " +
						"tornerà alla schermata precedente.")				   
				   .setNeutralButton("OK", new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				            	   finish();
				               }
				   }).show();		
			}
			
			// Reached in both branches; with no data it runs right after the alert is shown.
			if (dialog.isShowing()){
				dialog.dismiss();
			}
		}		
    }
	
	
	/**
	 * Reads fines back from the local table for one range and rebinds the list; it needs no
	 * connection.
	 */
	private class MyAsyncTaskSearchDB extends AsyncTask <Context, Integer, String> {	
        
		String [] id; 
		String [] data;
		String [] importo;
		/**
		 * Row count of the query; onPostExecute uses it to choose between the list and the
		 * empty-text view.
		 */
		int tot = 0;
		String fromString = "";
		
		public MyAsyncTaskSearchDB(String from){
			this.fromString = from;
		}
			
		@Override
		protected void onPreExecute() {
		    dialog = new ProgressDialog(MulteArchiviate.this);
		    dialog.setMessage("Caricamento in corso...");
		    dialog.setCanceledOnTouchOutside(false);
		    dialog.show();
		}

		@Override
		protected String doInBackground(Context... params) {
			
			String sql;
			
			
			// "tutti" reads every stored row with no date filter and no ORDER BY.
			if(fromString.equals("tutti")){
				sql = "SELECT * FROM multe";
			}
			else
			{			
				//recupero la data odierna
				java.util.Calendar c = java.util.Calendar.getInstance(); //data corrente
				int annoAttuale = c.get(Calendar.YEAR);
				int meseAttuale = c.get(Calendar.MONTH) + 1; //Calendar.MONTH va da 0 a 11
				int giorAttuale = c.get(Calendar.DAY_OF_MONTH);
				
				int annoQuery = 0;
				int meseQuery = 0;
				
				// Six months back: month 3 gives mesiRestanti 3, so meseQuery 9 of the previous
				// year. Month 8 gives meseQuery 2 of the same year, and month 6 gives 12 of the
				// previous year.
				if(fromString.equals("seiMesi")){				
					if(meseAttuale <= 6){
						int mesiRestanti = 6 - meseAttuale; //restituisce il numero di mesi da aggiungere per avere 6 mesi precedenti
						meseQuery = 12 - mesiRestanti;
						annoQuery = (annoAttuale - 1);					
					}
					else
					{
						meseQuery = (meseAttuale - 6);
						annoQuery = annoAttuale;
					}
				}
				else
				if(fromString.equals("unAnno")){
						// One year back keeps the current month but in the previous year.
						meseQuery = meseAttuale;
						annoQuery = annoAttuale - 1;
				}
				
				
				//scrivo la query
				String meseAttS="";
				// Month and day are zero-padded so the literals are valid yyyy-mm-dd strings for
				// date(); for example, month 4 becomes "04".
				if(meseAttuale <= 9) // controlla che il mese sia formato da 2 cifre
					meseAttS = "0"+String.valueOf(meseAttuale);
				else
					meseAttS = String.valueOf(meseAttuale);
				
				String giorAttualeS="";
				if(giorAttuale <= 9) // controlla che il giorno sia formato da 2 cifre
					giorAttualeS = "0"+String.valueOf(giorAttuale);
				else
					giorAttualeS = String.valueOf(giorAttuale);
				
				String meseQueryS="";
				if(meseQuery <= 9) // controlla che il mese sia formato da 2 cifre
					meseQueryS = "0"+String.valueOf(meseQuery);
				else
					meseQueryS = String.valueOf(meseQuery);
				
				// The range runs from the first day of the computed month to today, both
				// inclusive. For example, "seiMesi" on day 15 of month 8 gives month 2, day 01
				// through month 8, day 15.
				sql = "SELECT * FROM multe WHERE date(multa_data) BETWEEN date('"+annoQuery
						+"-"+meseQueryS+"-01') AND date('"+annoAttuale+"-"+meseAttS+"-"+giorAttualeS+"') "
						+	"ORDER BY multa_data DESC";
			}
			System.out.println("sql: "+sql);
			
			DataBase db = new DataBase(getApplicationContext());
		    db.open();
		    
		    Cursor c = db.generalQuery(sql, null);
		    
		    startManagingCursor(c);
		    tot = c.getCount();
		    System.out.println("c.getCount(): "+c.getCount());
		    if(c.getCount()>0){
				id = new String [c.getCount()];
				data = new String [c.getCount()];
				importo = new String [c.getCount()];
				int i = 0;
			    if (c.moveToFirst()) { //Scorro i risultati
			        do {
			        	// Columns are read by position: 1 is the id, 2 the stored yyyy-mm-dd date,
			        	// 3 the amount.
			        	id[i] = c.getString(1);
			        	String dataFromDB = c.getString(2);
			        	// Turns the stored yyyy-mm-dd back into dd/mm/yyyy for display; for
			        	// example, yyyy-11-07 becomes 07/11/yyyy.
			        	String dataPerListView = dataFromDB.substring(8, 10) + "/" + dataFromDB.substring(5, 7) + "/" + dataFromDB.substring(0, 4);
			        	data[i] = dataPerListView;
			        	importo[i] = c.getString(3);
			        	i++;			        	
			        } while(c.moveToNext()); //Muovo alla riga successiva
			    }
		    }
		    stopManagingCursor(c);
		    db.close();		    	
		
			 
			 return "";
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(String sResponse) {
			// With rows, the new adapter replaces the list and the empty text is hidden; with
			// none, only the empty text shows.
			if(tot>0){
				AdapterMulteArchiviate adapter = new AdapterMulteArchiviate(MulteArchiviate.this, id, data, importo);
		        listMulte.setAdapter(adapter);
		        listMulte.setVisibility(View.VISIBLE);
		        nothingFound.setVisibility(View.GONE);
			}
			else
			{
				listMulte.setVisibility(View.GONE);
				nothingFound.setVisibility(View.VISIBLE);
			}	
			
			// For "tutti" the list is made visible and the empty text hidden whatever the row
			// count.
			if(fromString.equals("tutti")){
				listMulte.setVisibility(View.VISIBLE);
				nothingFound.setVisibility(View.GONE);
			}
			
			if (dialog.isShowing()){
				dialog.dismiss();
			}
		}		
    }
	
}
