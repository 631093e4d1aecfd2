/*
 * Shows a list of archived records (id, date, place) for a user whose stored level is "1" or "2",
 * and closes the screen for anyone else. On start, if the device is online, MyAsyncTask calls a
 * SOAP web service with the login codes read from the MyLogin preferences. It rebuilds the local
 * sinistriarchiviati table from the response and fills the list. The three filter buttons run
 * MyAsyncTaskSearchDB, which queries only that local table by date range. Tapping a row stores its
 * id in the SxDettt preferences and opens SinistriArchiviatiDettaglio. Both tasks share the dialog
 * field and listSX.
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

//########## SinistriArchiviati ##########

public class SinistriArchiviati extends SherlockActivity {
	
	/**
	 * These four codes are read from the MyLogin preferences in onCreate and passed unchanged to
	 * the web service; each is null if its key was never stored.
	 */
	String CodFiscale;
	String CodContratto;
	String CodContrattoCQ;
	String CodVerifica;
	/**
	 * These one-element arrays are placeholders that MyAsyncTask replaces with arrays sized to the
	 * number of records in the response.
	 */
	String[] idSX = new String[1];
	String[] dataSX = new String[1];
	String[] luogoSX = new String[1];
	ListView listSX;
	TextView nothingFound;
	
	/**
	 * Each task's onPreExecute creates a new dialog here, and the same task's onPostExecute
	 * dismisses it.
	 */
	ProgressDialog dialog;
	
	public static final String PREFS_NAME = "MyLogin";
	//nome del file in cui vengono salvate le shared preferences
	public static final String PREFS_NAME2 = "SxDettt";
	//nome del file in cui vengono salvate le shared preferences
	
	private static String PREF_CODFISCALE="CodFiscale";
	private static String PREF_CODCONTRATTO="CodContratto";
	private static String PREF_CODCONTRATTOCQ="CodContrattoCQ";
	private static String PREF_CODVERIFICA="CodVerifica";
	private static String PREF_LIVELLO="Livello";
	
	/**
	 * These keys are written into the SxDettt preferences when a row is tapped.
	 */
	private static String ID_SINISTRO = "IdSinistro";
	private static String FROM_SX = "FromSinistro";
	
	protected void onCreate(Bundle savedInstanceState) {	
		
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0); 
		// Livello is null when nobody is logged in: the screen then closes.
		String Livello = pref.getString(PREF_LIVELLO, null);
		CodFiscale = pref.getString(PREF_CODFISCALE, null);
		CodContratto = pref.getString(PREF_CODCONTRATTO, null);
		CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);
		CodVerifica = pref.getString(PREF_CODVERIFICA, null);
		
		//in base al livello di assicurazione, propongo una schermata o un'altra
		if("1".equals(Livello) || "2".equals(Livello)){ //elenco dei sinistri
			super.onCreate(savedInstanceState);
			setContentView(R.layout.sinistri_archiviati);
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	
			listSX = (ListView) findViewById(R.id.sinistri_list);
			nothingFound = (TextView) findViewById(R.id.sinistri_norecordfound);
			
            // Offline there is no fallback to the local table, even if an earlier run filled it;
            // the alert closes the screen instead.
            if(Utilty.isConnected(getApplicationContext()) ){
            	new MyAsyncTask().execute(this);
            }else{
            	new AlertDialog.Builder(this)
    			.setTitle("Attenzione")
				.setMessage("Non è presente alcuna connessione e non si " +
						    "dispone di dati per la consultazione offline.\n" +
						    "L'applicazione tornerà alla schermata precedente.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
						finish();
					}
				})
				.show();
            }
			
			// The id is read from the tapped row's own TextView rather than from the arrays, so
			// this works for whichever adapter is currently set, filtered or not.
			listSX.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					//recupero l'id del sinistro artchiviato e chiamo la view del dettaglio del sinistro
					
					String idSinistro = ((TextView) view.findViewById(R.id.sinistri_id)).getText().toString();
        			
					// commit() writes synchronously, so both values are stored before the detail
					// activity is started.
					getSharedPreferences(PREFS_NAME2, 0).edit()
							 .putString(ID_SINISTRO, idSinistro)
				 			 .putString(FROM_SX, "")
				 			 .commit();
					
					Intent i = new Intent(getApplicationContext(), SinistriArchiviatiDettaglio.class);
					startActivity(i);
           
				}
				
			});
		}else{
			// The layout is still inflated before finish(), because the button lookups below run
			// in both branches; without it findViewById would return null and setOnClickListener
			// would throw.
			super.onCreate(savedInstanceState);
			setContentView(R.layout.sinistri_archiviati);
			finish();
			}
		
		final ImageView btnSei = (ImageView) findViewById(R.id.sinistri_SeiMesi);
		final ImageView btnAnno = (ImageView) findViewById(R.id.sinistri_Anno);
		final ImageView btnTutti = (ImageView) findViewById(R.id.sinistri_All);
		
		// Each filter button disables and highlights itself and re-enables the other two, so the
		// active filter cannot be run twice in a row. It then starts a query with its filter key.
		btnSei.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnSei.setEnabled(false);
				btnAnno.setEnabled(true);
				btnTutti.setEnabled(true);
				
				btnSei.setImageResource(R.drawable.ic_6mesi_blu);
				btnAnno.setImageResource(R.drawable.ic_anno_grigio);
				btnTutti.setImageResource(R.drawable.ic_tutti_grigio);
				
				new MyAsyncTaskSearchDB("seiMesi").execute(SinistriArchiviati.this);
			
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
			
				new MyAsyncTaskSearchDB("unAnno").execute(SinistriArchiviati.this);
			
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
			
				new MyAsyncTaskSearchDB("tutti").execute(SinistriArchiviati.this);
				
			
			}
		});
		
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.maintot, menu);

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
            	// Returns to the parent activity declared for this one in the manifest, instead of
            	// relying on the back stack.
            	NavUtils.navigateUpFromSameTask(this);
            	result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
	
	//VERSIONE UNICA PER TUTTI I DATI RELATIVI A TUTTI I SINISTRI
    //__________________________________________________________________________________
    private class MyAsyncTask extends AsyncTask<Context, Integer, String>{
        
        /**
         * Set in doInBackground and read in onPostExecute; the returned string is always empty and
         * is ignored.
         */
        SoapObject result;
        
    	@Override
		protected void onPreExecute() {
    		dialog = new ProgressDialog(SinistriArchiviati.this);
		    dialog.setMessage("Caricamento sinistri in corso...");
		    dialog.setCanceledOnTouchOutside(false);
	        dialog.show();
			
		}


		@Override
		protected String doInBackground(Context... params) {
	    	String SOAP_ACTION="https://soap.example/webservices/getSinistriArchiviatiElenco";
	    	String METHOD_NAME = "getSinistriArchiviatiElenco";
	    	
	    	result = Utilty.callWebService(SOAP_ACTION, METHOD_NAME, CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, null);
	    	
		return "";
		}	
        
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}


		@Override
		protected void onPostExecute(String resultss) {
			// se ho qualcosa mostro i dati, altrimenti mostro un messaggio di errore
			if(result != null && !result.toString().equals("anyType{}")) {
				int tot = result.getPropertyCount();
				    //setto gli array
					idSX = new String[tot];
					dataSX = new String[tot];
					luogoSX = new String[tot];
				
				//se ci sono sinistri li cancello dal database
				DataBase db = new DataBase(getApplicationContext());
				db.open();
				// The table is cleared before the inserts, so the local copy mirrors only the
				// latest response.
				db.dropTable(db.mDb, 1, 2, "sinistriarchiviati");
		    	if (result != null) {
		    		
		    		//valorizzo gli array
		    		for (int i=0; i<tot; i++) {
		    			SoapObject sinistro = (SoapObject) result.getProperty(i); //con questa passo tutti gli elementi
		    			idSX[i] = sinistro.getProperty("id").toString();
		    			
		    			// Only the first ten characters of "data" are kept for display.
		    			dataSX[i] = sinistro.getProperty("data").toString().substring(0, 10);
		    			
		    			luogoSX[i] = sinistro.getProperty("luogo").toString();
		    			 
		    			//inserisco i dati dei sinistri archiviati ricevuti nel database
		    			String date = sinistro.getProperty("data").toString().substring(0, 10);
		    			// Characters 0-1 are taken as the day, 3-4 as the month and 6-9 as the
		    			// year. They are rebuilt as year-month-day so that SQLite date() and the
		    			// date ordering in the filter queries work on the stored text.
		    			String giorno = date.substring(0,2);
		    			String mese = date.substring(3,5);
		    			String anno = date.substring(6,10);
		    			date = anno+"-"+mese+"-"+giorno; //per evitare problemi di conversione
		    			db.insertSinistriArchiviati(sinistro.getProperty("id").toString(), date, sinistro.getProperty("luogo").toString());
		    			
		    		}
			  }
		    	db.close();
				
				AdapterSinistriArchiviati adapter = new AdapterSinistriArchiviati(SinistriArchiviati.this, idSX, dataSX, luogoSX);
				listSX.setAdapter(adapter);
			
			}else{
				//gestione assenza di un risultato
				new AlertDialog.Builder(SinistriArchiviati.this)
    			.setTitle("Attenzione")
				.setMessage("Non sono presenti dati relativi ai sinistri.\n" +
						    "L'applicazione tornerà alla schermata precedente.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
						finish();
					}
				})
				.show();
				}
			
			// The dialog is dismissed in both branches, including when the alert is shown.
			if(dialog.isShowing()){
		    	dialog.dismiss();
		    }

		}	
    }
//________________END_____________________    
    
    //VERSIONE PER I BOTTONI DEI FILTRI
    //_________________________________
    private class MyAsyncTaskSearchDB extends AsyncTask<Context, Integer, String> {
    	
    	/**
    	 * The count and arrays are filled on the background thread and read in onPostExecute; the
    	 * arrays stay null when tot is 0.
    	 */
    	int tot = 0;
    	String[] id;
    	String[] data;
    	String[] luogo;
    	/**
    	 * Expected values are "tutti", "seiMesi" or "unAnno". Any other key leaves annoQuery and
    	 * meseQuery at 0, so the range would start at "0-00-01".
    	 */
    	String fromString = "";
    	
    	public MyAsyncTaskSearchDB(String from){
    		fromString = from;
    	}
    	
    	@Override
		protected void onPreExecute() {
    		dialog = new ProgressDialog(SinistriArchiviati.this);
		    dialog.setMessage("Caricamento in corso...");
		    dialog.setCanceledOnTouchOutside(false);
	        dialog.show();
			
		}


		@Override
		protected String doInBackground(Context... params) {
	    	
			
			//VERSIONE QUERY DB
	        String sql = "";
	    	// The "tutti" query has no WHERE and no ORDER BY, so rows come back in table order
	    	// rather than newest first.
	    	if(fromString.equals("tutti")){
	    		sql = "SELECT * FROM sinistriarchiviati";
	    	}else{
	    		Calendar cal = Calendar.getInstance();
	    		int annoAttuale = cal.get(Calendar.YEAR);
	    		// Calendar.MONTH is zero-based, so 1 is added to get 1 to 12.
	    		int meseAttuale = cal.get(Calendar.MONTH)+1;
	    		int giorAttuale = cal.get(Calendar.DAY_OF_MONTH);
	    		int annoQuery = 0;
	    		int meseQuery = 0;
	    		
	    		if(fromString.equals("seiMesi")){
		    		 
		    		// For January to June the start month wraps into the previous year. For March
		    		// this gives 6 - 3 = 3 and 12 - 3 = 9, so the range starts in September of
		    		// last year.
		    		if(meseAttuale<=6){
		    			int mesiAlSei = 6 - meseAttuale; //diciamo che se oggi è maggio è 6 - 5 = 1
		    			int meseInizio = 12 - mesiAlSei;
		    			meseQuery = meseInizio; // quindi meseInizio è 12 - 1 = 11
		    			annoQuery = annoAttuale -1;
		    		}else{
		    			// For months 7 to 12 the start stays in the same year; for September, 9 -
		    			// 6 = 3, so the range starts in March.
		    			meseQuery = meseAttuale - 6;
		    			annoQuery = annoAttuale;
		    		}
		    		
		    	}else if(fromString.equals("unAnno")){
		    		// "unAnno" starts at the same month of the previous year; for month 5 the
		    		// range starts on the first of month 5 last year.
		    		meseQuery = meseAttuale;
		    		annoQuery = annoAttuale - 1;
		    	}
	    		
	    		//anche il mese e il giorno attuali sono non validi se concatenati se sono <= 9
	    		String meseAttS = "";
	    		String giorAttualeS = "";
	    		String meseQueryS = "";
	    		// Values are zero-padded to two digits so the strings form YYYY-MM-DD, which
	    		// SQLite date() accepts; for example, 3 becomes "03".
	    		if(meseAttuale<=9){
	    			meseAttS = "0"+String.valueOf(meseAttuale);
	    		}else{
	    			meseAttS = String.valueOf(meseAttuale);
	    		}
	    		if(giorAttuale<=9){
	    			giorAttualeS = "0"+String.valueOf(giorAttuale);
	    		}else{
	    			giorAttualeS = String.valueOf(giorAttuale);
	    		}
	    		if(meseQuery<=9){
	    			meseQueryS = "0"+String.valueOf(meseQuery);
	    		}else{
	    			meseQueryS = String.valueOf(meseQuery);
	    		}
	    		
	    		 // The range always starts on day 01 of the start month and ends today, inclusive.
	    		 // On day 20 of month 8, "seiMesi" covers from the first of month 2 to day 20 of
	    		 // month 8.
	    		 sql = "SELECT * FROM sinistriarchiviati " +
	            		"WHERE date(sxArch_data) " +
	            		"BETWEEN date('"+annoQuery+"-"+meseQueryS+"-01') " +
	            		"AND date('"+annoAttuale+"-"+meseAttS+"-"+giorAttualeS+"') " +
	            		"ORDER BY sxArch_data DESC";
	    	}
			 
			 System.out.println("sql: "+sql);
			 
			 DataBase db = new DataBase(getApplicationContext());
			 db.open();
			 
			 // The whole SQL text is built by concatenation, so null is passed for the selection
			 // arguments.
			 Cursor c = db.generalQuery(sql,null);
			 
			 // The activity takes over the cursor's lifecycle, deactivating and requerying it
			 // along with its own lifecycle.
			 startManagingCursor(c);
			 

			 tot = c.getCount();
			 System.out.println("c.getCount(): "+c.getCount());
			 
			 if(c.getCount()>0){
				
				 id = new String[c.getCount()];
				 data = new String[c.getCount()];
				 luogo = new String[c.getCount()];
				 
				 int i = 0;
				 
		         if (c.moveToFirst()) {
		        	 
		             do {
		            	 // Columns are read by position 1, 2 and 3, so this depends on the column
		            	 // order of the sinistriarchiviati table.
		            	 id[i] = c.getString(1);
		            	 String dataFromDB = c.getString(2);
		            	 // The stored year-month-day is turned back into day/month/year for
		            	 // display, the same layout the web-service path shows.
		            	 String dataPerListView = dataFromDB.substring(8,10)+"/"+dataFromDB.substring(5,7)+"/"+dataFromDB.substring(0,4);
		            	 data[i] = dataPerListView;
		            	 luogo[i] = c.getString(3);
		            	 i++;
		             } while (c.moveToNext());
		         }
				 
			 }
			 
			 db.close();
	       
		 return "";
		}	
        
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}


		@Override
		protected void onPostExecute(String resultss) {
			// A count of 0 hides the list and shows the nothingFound text instead.
			if(tot>0){
				AdapterSinistriArchiviati adapter = new AdapterSinistriArchiviati(SinistriArchiviati.this, id, data, luogo);
				listSX.setAdapter(adapter);

		    	listSX.setVisibility(View.VISIBLE);
		    	nothingFound.setVisibility(View.GONE);
			}else{
		    	listSX.setVisibility(View.GONE);
		    	nothingFound.setVisibility(View.VISIBLE);
			}

			 //nel caso del tutti faccio nuovamente visibile l'elenco
			 if(fromString.equals("tutti")){
				 listSX.setVisibility(View.VISIBLE);
				 nothingFound.setVisibility(View.GONE);
			 }


			if(dialog.isShowing()){
		    	dialog.dismiss();
		    }


		}	
    }
}
