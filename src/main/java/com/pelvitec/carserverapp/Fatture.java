/*
 * Lists the user's invoices. They are fetched from the SOAP service on open, saved to a local
 * fatture table, and can then be filtered by date range from that table. onCreate reads the login
 * codes from the "MyLogin" preferences and goes on only for level "2"; any other level finishes
 * the activity. MyAsyncTask calls the service with those codes, rebuilds the table with dates
 * stored as yyyy-mm-dd, and binds three parallel arrays to AdapterFatture. The six-month, one-year
 * and all buttons run MyAsyncTaskSearchDB, which queries that table and turns the dates back into
 * dd/mm/yyyy. Tapping a row stores its invoice number in the "Fatture" preferences and opens
 * FattureDettaglio.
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

import org.ksoap2.serialization.SoapObject;

public class Fatture extends SherlockActivity {
	
	/**
	 * Preferences file holding the login codes and level read in onCreate.
	 */
	public static final String PREFS_NAME = "MyLogin";
	/**
	 * Separate preferences file; this class writes only the selected invoice number into it.
	 */
	public static final String PREFS_NAME2 = "Fatture";
	
	TextView nothingFound;
	
	private static String PREF_CODFISCALE 	= "CodFiscale";
	private static String PREF_CODCONTRATTO	= "CodContratto";
	private static String PREF_CODCONTRATTOCQ	= "CodContrattoCQ";
	private static String PREF_CODVERIFICA 	= "CodVerifica";
	private static String PREF_LIVELLO		= "Livello";
	
	private static String ID_FATTURA = "IdFattura";
	
	ListView listFatture;
	
	/**
	 * One-element placeholders; MyAsyncTask replaces all three with arrays sized to the number of
	 * invoices in the response.
	 */
	String[] dataFatt 		= new String[1];
	String[] numeroFatt		= new String[1];
	String[] importoFatt 	= new String[1];
	
	
	/**
	 * Shared by both tasks; each onPreExecute replaces it and each onPostExecute dismisses the
	 * current one.
	 */
	ProgressDialog dialog;


	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
		// The codes land in instance fields that MyAsyncTask later passes to the web service.
		SharedPreferences pref = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		String Livello = pref.getString(PREF_LIVELLO, null);
		CodFiscale = pref.getString(PREF_CODFISCALE, null);
		CodContratto = pref.getString(PREF_CODCONTRATTO, null);
		CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);
		CodVerifica = pref.getString(PREF_CODVERIFICA, null);
		
		// Comparing from the literal side means a missing (null) level simply counts as not level
		// 2.
		if ("2".equals(Livello)) {
			super.onCreate(savedInstanceState);
	        setContentView(R.layout.fatture);
	        
	        // enable ActionBar app icon to navigate up
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        
	        listFatture = (ListView) findViewById(R.id.fatture_list);
	        nothingFound = (TextView) findViewById(R.id.fatture_norecordfound);
	        
	        
	        
	        
			// Without a connection no cached invoices are shown; the alert finishes the activity
			// on OK.
			if (Utilty.isConnected(getApplicationContext())) {
				new MyAsyncTask().execute(Fatture.this);
			} else {
				new AlertDialog.Builder(this).setTitle("Attenzione").setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.").setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) { finish(); } }).show();
			}
			
			
			listFatture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, 	int position, long id) { 
					// The invoice number is taken from the tapped row's text view, not from the
					// list position.
					String idFattura = ((TextView) view.findViewById(R.id.fatture_numero)).getText().toString();
					// commit writes synchronously, so the value is stored before FattureDettaglio
					// starts.
					getSharedPreferences(PREFS_NAME2, Context.MODE_PRIVATE).edit().putString(ID_FATTURA, idFattura).commit();
					
					
					Intent i = new Intent(getApplicationContext(), FattureDettaglio.class);
		 			startActivity(i);
				} 
			});
			
		} else {
			// The layout is set in this branch too because the button lookups after the if run in
			// both cases and need the views to exist.
			super.onCreate(savedInstanceState);
	        setContentView(R.layout.fatture);
			finish();
		}
        
        
        // The three buttons work as a radio group: the chosen one is disabled and drawn blue, the
        // other two are enabled and drawn grey.
        final ImageView btnSei = (ImageView) findViewById(R.id.fatture_SeiMesi);
        final ImageView btnAnno = (ImageView) findViewById(R.id.fatture_Anno);
        final ImageView btnTutti = (ImageView) findViewById(R.id.fatture_All);
        
        
        btnSei.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
	        	btnSei.setEnabled(false);
	        	btnAnno.setEnabled(true);
	        	btnTutti.setEnabled(true);
	        	 
	        	btnSei.setImageResource(R.drawable.ic_6mesi_blu);
	        	btnAnno.setImageResource(R.drawable.ic_anno_grigio);
	        	btnTutti.setImageResource(R.drawable.ic_tutti_grigio);
	        	
	        	// The keys "seiMesi", "unAnno" and "tutti" must match the strings
	        	// MyAsyncTaskSearchDB compares against.
	        	new MyAsyncTaskSearchDB("seiMesi").execute(Fatture.this);
		    }
        });
        
        
        btnAnno.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
	        	btnAnno.setEnabled(false);
	        	btnSei.setEnabled(true);
	        	btnTutti.setEnabled(true);
	        	 
	        	btnAnno.setImageResource(R.drawable.ic_anno_blu);
	        	btnSei.setImageResource(R.drawable.ic_6mesi_grigio);
	        	btnTutti.setImageResource(R.drawable.ic_tutti_grigio);
	        	
	        	new MyAsyncTaskSearchDB("unAnno").execute(Fatture.this);
		    }
		});
        
        
        btnTutti.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
	        	btnTutti.setEnabled(false);
	        	btnSei.setEnabled(true);
	        	btnAnno.setEnabled(true);
	        	 
	        	btnTutti.setImageResource(R.drawable.ic_tutti_blu);
	        	btnSei.setImageResource(R.drawable.ic_6mesi_grigio);
	        	btnAnno.setImageResource(R.drawable.ic_anno_grigio);
	        	
	        	new MyAsyncTaskSearchDB("tutti").execute(Fatture.this);
		    }
		});
        
       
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
	        	NavUtils.navigateUpFromSameTask(this);
	        	return true;
	        default: 
	        	return super.onOptionsItemSelected(item);
        }
    }
    
    
    /**
     * Queries the local fatture table for the chosen period in the background, then shows either
     * the list or the empty-result label.
     */
    private class MyAsyncTaskSearchDB extends AsyncTask<Context, Integer, String> {
		String[] data;
        String[] numero;
        String[] importo;
        /**
         * Row count of the last query; onPostExecute uses it to decide whether the arrays were
         * filled.
         */
        int tot = 0;
        String fromString = "";

        public MyAsyncTaskSearchDB(String from) {
        	fromString = from;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(Fatture.this);
            dialog.setMessage("Caricamento in corso...");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
 
        @Override
        protected String doInBackground(Context... params) {
        	
        	String sql = "";
        	
        	// "tutti" selects every row and adds no ORDER BY.
        	if (fromString.equals("tutti")) {
        		sql = "SELECT * FROM fatture";
        	} else {
        		java.util.Calendar cal = java.util.Calendar.getInstance();
        		int annoAttuale = cal.get(java.util.Calendar.YEAR);
        		// Calendar.MONTH is zero-based, hence the +1 to get 1 to 12.
        		int meseAttuale = cal.get(java.util.Calendar.MONTH);
        		meseAttuale += 1;
        		int giorAttuale = cal.get(java.util.Calendar.DAY_OF_MONTH);
        		
        		int annoQuery = 0;
        		int meseQuery = 0;
        		
        		if (fromString.equals("seiMesi")) {
        			// Wraps into the previous year: in month 3 the remainder is 3, so the range
        			// starts at month 9 of the previous year; month 6 gives month 12 of the
        			// previous year, and month 8 gives month 2 of the same year.
        			if (meseAttuale <= 6) {
        				int mesiRimanenti = 6 - meseAttuale;
        				meseQuery = 12 - mesiRimanenti;
        				annoQuery = annoAttuale - 1;
        			} else {
        				meseQuery = meseAttuale - 6;
        				annoQuery = annoAttuale;
        			}
        		} else if (fromString.equals("unAnno")) {
        			// The one-year range starts at the first day of the current month in the
        			// previous year.
        			meseQuery = meseAttuale;
        			annoQuery = annoAttuale - 1;
        		}
        		
        		String meseAttS = "";
        		// Zero-padding keeps every part two digits wide, so the text comparison in BETWEEN
        		// follows the yyyy-mm-dd order.
        		if (meseAttuale <= 9) 	meseAttS = "0" + String.valueOf(meseAttuale); 		else meseAttS = String.valueOf(meseAttuale);
        		
        		String giorAttualeS = "";
        		if (giorAttuale <= 9) 	giorAttualeS = "0" + String.valueOf(giorAttuale); 	else giorAttualeS = String.valueOf(giorAttuale);
        		
        		String meseQueryS = "";
        		if (meseQuery <= 9) 	meseQueryS = "0" + String.valueOf(meseQuery);  		else meseQueryS = String.valueOf(meseQuery);
        		
        		// The range runs from day 01 of the start month to today inclusive; values are
        		// compared as text, so this depends on fatt_data being stored as yyyy-mm-dd.
        		sql = "SELECT * FROM fatture WHERE fatt_data BETWEEN '" + annoQuery + "-" + meseQueryS + "-01' " +
					  "AND '" + annoAttuale + "-" + meseAttS + "-" + giorAttualeS + "' " +
					  "ORDER BY fatt_data DESC";
        		
        	}
        	
        	DataBase db = new DataBase(getApplicationContext());
			db.open();
			Cursor c = db.generalQuery(sql, null);
			startManagingCursor(c);
			
			// When the count is 0 the arrays stay null, and onPostExecute checks tot before using
			// them.
			tot = c.getCount();
			
			if (c.getCount() > 0) {
				data = new String[c.getCount()];
				numero= new String[c.getCount()];
				importo= new String[c.getCount()];
			  
				int i = 0;                  
				if	(c.moveToFirst()){ 
					do { 
						String dataFromDB = c.getString(1);
						// Converts the stored yyyy-mm-dd back to dd/mm/yyyy: characters 8–9 are
						// the day, 5–6 the month and 0–3 the year.
						String dataPerListView = dataFromDB.substring(8, 10) + "/" + dataFromDB.substring(5, 7) + "/" + dataFromDB.substring(0, 4);
						data[i]		= dataPerListView;
						// Columns 2 and 3 hold the number and the amount, in the order MyAsyncTask
						// inserts them.
						numero[i]	= c.getString(2);
						importo[i]	= c.getString(3);
						
			    	 	i++;                    
			     	} while (c.moveToNext()); 
			 	}
			 	
			 	
			}
			
			// The cursor is released from activity management before the database is closed.
			stopManagingCursor(c);
			db.close();
            
            return "";
        }
 
        @Override
        protected void onProgressUpdate(Integer... progress) { }
 
        @Override
        protected void onPostExecute(String resultss) {
            if (tot > 0) {
            	AdapterFatture adapter = new AdapterFatture(Fatture.this, data, numero, importo); 
				listFatture.setAdapter(adapter);
				listFatture.setVisibility(View.VISIBLE);
				nothingFound.setVisibility(View.GONE);
            } else {
            	listFatture.setVisibility(View.GONE);
				nothingFound.setVisibility(View.VISIBLE);
            }
            
            // For "tutti" the list is kept visible and the empty label hidden even when tot is 0.
            if (fromString.equals("tutti")) {
            	listFatture.setVisibility(View.VISIBLE);
				nothingFound.setVisibility(View.GONE);
            }
            
            
            if (dialog.isShowing()) dialog.dismiss();
        }
        

    }
    
    
    /**
     * Filled in onCreate from preferences and passed to the invoice web service.
     */
    String CodFiscale;
	String CodContratto;
	String CodContrattoCQ;
	String CodVerifica;
    
	private class MyAsyncTask extends AsyncTask<Context, Integer, String> {
		
		
        
        SoapObject result;
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(Fatture.this);
            dialog.setMessage("Caricamento fatture in corso...");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
 
        @Override
        protected String doInBackground(Context... params) {
        	String SOAP_ACTION = "https://fleetservice.example/webservices/getFattureElenco";
			String METHOD_NAME = "getFattureElenco";
			
			
			// The login codes identify whose invoices the service returns.
			result = Utilty.callWebService(SOAP_ACTION, METHOD_NAME, CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, null);
            
            return "";
        }
 
        @Override
        protected void onProgressUpdate(Integer... progress) { }
 
        @Override
        protected void onPostExecute(String results) {
        	//INIZIO PARSING
        	
        	int tot = result != null ? result.getPropertyCount() : 0;
        	
        	
        	// A null result, or one whose string form is the empty "anyType{}", shows the alert
        	// and finishes the activity.
        	if (result != null && !result.toString().equals("anyType{}")) {
        		dataFatt 	= new String[tot];
        		numeroFatt	= new String[tot];
        		importoFatt = new String[tot];
        		
        		//AGGIORNAMENTO DATABASE
	    		DataBase db = new DataBase(getApplicationContext());
	    		db.open();
	    		// The table is dropped and refilled, so the local copy matches this response only.
	    		db.dropTable(db.mDb, 1, 2, "fatture");
	    		
        		for (int i = 0; i < tot; i++) {
        			SoapObject fattura 	 = (SoapObject) result.getProperty(i);
        			
        			// The first ten characters are the dd/mm/yyyy date, which the list shows as
        			// is.
        			dataFatt[i] 	= fattura.getProperty("data").toString().substring(0, 10);
        			numeroFatt[i] 	= fattura.getProperty("id").toString();
        			importoFatt[i] 	= fattura.getProperty("importo").toString();
        			
        			
        			//Scrittura SQLite
        			String date = fattura.getProperty("data").toString().substring(0, 10);// formato gg/mm/aaaa
        			
        			
        			// Characters 0–1 are the day, 3–4 the month and 6–9 the year; reordering them
        			// gives yyyy-mm-dd, which the range queries compare as text.
        			String giorno = date.substring(0, 2);
							final String mese = date.substring(3, 5);
							final String anno = date.substring(6, 10);
							date = anno + "-" + mese + "-" + giorno;
        			
        			db.insertFatture(date, fattura.getProperty("id").toString(), fattura.getProperty("importo").toString());
	    		}
        		db.close();
				// The list shows the arrays built from the response, not rows read back from the
				// table.
				AdapterFatture adapter = new AdapterFatture(Fatture.this, dataFatt, numeroFatt, importoFatt); 
				listFatture.setAdapter(adapter);
				
		    }else{
				new AlertDialog.Builder(Fatture.this).setTitle("Attenzione").setMessage("Non sono presenti dati relativi alle fatture.\nL'applicazione tornerà alla schermata precedente.").setNeutralButton("OK", new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int id) { finish(); } }).show();
			}
        	
            // Dismissed on both the success and the alert path.
            if (dialog.isShowing())dialog.dismiss();
        }
    }
}
