/*
 * Shows a list of FAQ entries. They come either from the local SQLite cache or, when the cache is
 * missing or more than seven days old, from the SOAP service. onCreate reads the stored download
 * time from the timestamp table and starts one of two background tasks. The web task rebuilds the
 * faq table and its timestamp, while the SQL task only reads the table back. Both tasks share the
 * activity's progress dialog field and fill listaFaq through a SimpleAdapter keyed by "domanda"
 * and "risposta". cercaFAQ runs a substring search over the cached table, and tapping the list
 * label brings the full list back.
 */
package com.pelvitec.carserverapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class FAQ extends SherlockActivity {
    
	/**
	 * Holds no data of its own: each loader task and each search replaces its adapter.
	 */
	ListView listaFaq;
	/**
	 * Shared by both tasks: each onPreExecute overwrites it with a new dialog, and each
	 * onPostExecute dismisses whatever dialog the field holds at that moment.
	 */
	ProgressDialog dialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq);
        // Keeps the soft keyboard closed when the screen opens, even though the layout contains
        // the search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        listaFaq = (ListView) findViewById(R.id.listaFaq);
        
        //Data del sistema
        Date DataAttuale = new Date(System.currentTimeMillis());
        
        
        DataBase db = new DataBase(getApplicationContext());
		db.open();
		// Looks only at the row whose nome_tabella is "faq"; column 1 is data_download, which
		// MyAsyncTaskWS writes in milliseconds.
		Cursor cDate = db.selectSingleTimeStamp("timestamp", new String[] {"nome_tabella","data_download"}, "nome_tabella = ?", new String[]{"faq"}, null, null, null, null);
		// No row means the FAQ has never been downloaded, so there is nothing to show offline.
		if (cDate.getCount() > 0) {
			cDate.moveToFirst();
			long dataDB = cDate.getLong(1);
			Date data2 = new Date(dataDB);
			
			// The day count comes from Utilty.getDateDiffDays; a download 9 days old gives 9 > 7
			// and triggers a new fetch, while one 7 days old is still read from the cache.
			Long delta = Utilty.getDateDiffDays(DataAttuale, data2);
			
			//Se l'ultimo download è troppo vecchio riscarica dal server, altrimenti leggi dal db
			if (delta > 7) {
				// The database is closed on every branch before a task starts, because each task
				// opens its own DataBase instance.
				db.close();

				// A stale cache with no connection does not fall back to the cached rows; the
				// dialog closes the activity when OK is pressed.
				if (Utilty.isConnected(getApplicationContext())) {
					new MyAsyncTaskWS().execute(FAQ.this);
				} else {
					new AlertDialog.Builder(this).setTitle("Attenzione").setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.").setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) { finish(); } }).show();
				}
			} else {
				db.close();
				// The cache is fresh enough, so the rows are read in the background without
				// contacting the server.
				new MyAsyncTaskSQL().execute(FAQ.this);
			}
		} else { // Se siamo in assenza di db
			if (Utilty.isConnected(getApplicationContext())) {
				
				db.close();
				new MyAsyncTaskWS().execute(FAQ.this);
			} else {
				db.close();
				new AlertDialog.Builder(this).setTitle("Attenzione").setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.").setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) { finish(); } }).show();
			}
		}
        
        
        
        
        // The search icon and the keyboard's search action both lead to cercaFAQ.
        ImageView btnCerca = (ImageView) findViewById(R.id.iconCercaFAQ);
        btnCerca.setOnClickListener(new View.OnClickListener() {
 		    public void onClick(View v) {
 		    	cercaFAQ();
 		    }
        });
        
        TextView txtElencoFaq = (TextView) findViewById(R.id.lblElencoFAQ);
        // This label is made visible only after a search; tapping it reloads the full list, and
        // that reload hides the label again.
        txtElencoFaq.setOnClickListener(new TextView.OnClickListener() {
 		    public void onClick(View v) {
 		   		new MyAsyncTaskSQL().execute(FAQ.this);
 		    }
        });
        
        
        EditText txtSerch = (EditText) findViewById(R.id.txtFilterFAQ);
        txtSerch.setOnEditorActionListener(new EditText.OnEditorActionListener() {
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	if (actionId == EditorInfo.IME_ACTION_SEARCH) { // Esegue solo se il parametro corrisponde a quello prestabilito
		    		cercaFAQ();
		    	}
		        // Returning false leaves the editor's default handling of the action in place.
		        return false;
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
	        	// Goes to the parent activity declared for this one in the manifest.
	        	NavUtils.navigateUpFromSameTask(this);
	        	return true;
	        default: 
	        	return super.onOptionsItemSelected(item);
        }
    }

    
    
    
    
    
    /**
     * Filters the cached FAQ by the search text. It matches the text as a substring of either the
     * question or the answer and replaces the list with the hits; an empty or rejected filter, or
     * no match, only shows an alert.
     */
    public void cercaFAQ() {
    	
    	EditText txtSerch = (EditText) findViewById(R.id.txtFilterFAQ);
    	String filter = txtSerch.getText().toString();
		
    	
    	// The pattern ends in * and so also accepts the empty string, which is why the length
    	// check is needed; "bollo" passes, while "bollo auto" is rejected because of the space.
    	if (filter.matches("[a-zA-Z0-9]*") && filter.length() != 0) { // se è una stringa alfanumerica non vuota
    		DataBase db = new DataBase(getApplicationContext());
			db.open();
			
			// The filter is concatenated into the LIKE pattern and relies on the check above
			// allowing only ASCII letters and digits; "bollo" becomes '%bollo%'. SQLite LIKE
			// ignores case for ASCII letters.
			String sqlQuery = "SELECT de_domanda, de_risposta FROM faq WHERE de_domanda LIKE '%" + filter.trim() + "%' OR de_risposta LIKE '%" + filter.trim() + "%'";
			Cursor c = db.generalQuery(sqlQuery, null);
			
			if (c.getCount() > 0) {
				ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
				// Ties the cursor to the activity lifecycle instead of closing it here.
				startManagingCursor(c);
			     if (c.moveToFirst()){
				     do{
				    	 HashMap<String, Object> personMap = new HashMap<String, Object>();
				    	 // Indexes 0 and 1 follow the column order of the SELECT above.
				    	 personMap.put("domanda", c.getString(0));
				    	 personMap.put("risposta", c.getString(1));
				         data.add(personMap);
				     }while(c.moveToNext());
			     }
			
			     String[] from = { "domanda", "risposta" };
			     SimpleAdapter adapter =new SimpleAdapter(getApplicationContext(), data, R.layout.faq_singola, from, new int[] { R.id.txtDomanda, R.id.txtRisposta });
			     listaFaq.setAdapter(adapter);
			     ((TextView) findViewById(R.id.lblElencoFAQ)).setVisibility(View.VISIBLE);
			} else {
				// With no hits the previous list stays on screen unchanged.
				new AlertDialog.Builder(this).setTitle("Attenzione").setMessage("La ricerca non ha prodotto risultati.").show();
			}
			db.close();
    	} else {
    		new AlertDialog.Builder(this).setTitle("Attenzione").setMessage("Il campo di ricerca può contenere solo caratteri alfanumerici").show();
    	}
    }
    
    
    
    
    
    
    /**
     * Reads every cached FAQ row on a background thread and binds the rows on the UI thread.
     */
    private class MyAsyncTaskSQL extends AsyncTask<Context, Integer, String> {
		
		
        
        /**
         * Filled in doInBackground and read in onPostExecute; AsyncTask runs the two in that
         * order.
         */
        ArrayList<HashMap<String, Object>> data;
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(FAQ.this);
            dialog.setMessage("Caricamento delle F.A.Q. in corsro...");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
 
        @Override
        protected String doInBackground(Context... params) {
        	
        	DataBase db = new DataBase(getApplicationContext());
			db.open();
			// Only columns 1 and 2 of this cursor are read; column 0 is skipped.
			Cursor c = db.selectFaq();
			startManagingCursor(c);
			
			data = new ArrayList<HashMap<String, Object>>();
			// An empty table yields an empty list, and onPostExecute then binds an empty adapter.
			if (c.getCount() > 0 && c.moveToFirst()){
			     do{
			    	 HashMap<String, Object> personMap = new HashMap<String, Object>();
			    	 personMap.put("domanda", c.getString(1));
			    	 personMap.put("risposta", c.getString(2));
			         data.add(personMap);
			     }while(c.moveToNext());
		     }
			db.close();
            
            return "";
        }
 
        @Override
        protected void onProgressUpdate(Integer... progress) { }
 
        @Override
        protected void onPostExecute(String result) {
        	String[] from = { "domanda", "risposta" };
            SimpleAdapter adapter =new SimpleAdapter(getApplicationContext(), data, R.layout.faq_singola, from, new int[] { R.id.txtDomanda, R.id.txtRisposta });
            listaFaq.setAdapter(adapter);
            ((TextView) findViewById(R.id.lblElencoFAQ)).setVisibility(View.GONE);
            
            EditText txtSerch = (EditText) findViewById(R.id.txtFilterFAQ);
            txtSerch.setHint("Cerca nelle F.A.Q.");
            txtSerch.setText("");
 
            if (dialog.isShowing()) dialog.dismiss();
        }
    }
	
	
	
	
    /**
     * Fetches the FAQ from the SOAP service, rewrites the local cache and its timestamp, and shows
     * the entries.
     */
    private class MyAsyncTaskWS extends AsyncTask<Context, Integer, String> {
		
		
        
        SoapObject result;
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(FAQ.this);
            dialog.setMessage("Caricamento delle F.A.Q. in corsro...");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
 
        @Override
        protected String doInBackground(Context... params) {
        	String SOAP_ACTION = "https://fleetservice.example/webservices/getFAQ";
			String METHOD_NAME = "getFAQ";
			
			
			// A null result leaves the cache and list untouched; onPostExecute then only dismisses
			// the dialog.
			result = Utilty.callWebServicePublic(SOAP_ACTION, METHOD_NAME, null);
            
            return "";
        }
 
        @Override
        protected void onProgressUpdate(Integer... progress) { }
 
        @Override
        protected void onPostExecute(String results) {
        	if (result != null) {
				
				ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
				// Each property is one FAQ SoapObject carrying de_domanda and de_risposta.
				int totFaq = result.getPropertyCount();
				
				
				//AGGIORNAMENTO DATABASE
	    		DataBase db = new DataBase(getApplicationContext());
	    		db.open();
	    		// The faq table is dropped before the loop re-inserts every entry, so the cache
	    		// holds only this response.
	    		db.dropTable(db.mDb, 1, 2, "faq");
	    		
	    		
				for (int i = 0; i < totFaq; i++) {
					SoapObject faq = (SoapObject) result.getProperty(i);
					HashMap<String, Object> personMap = new HashMap<String, Object>();
			    	personMap.put("domanda", faq.getProperty("de_domanda").toString());
			    	personMap.put("risposta", faq.getProperty("de_risposta").toString());
			    	
			    	
			    	//Scrittura sul db
			    	db.insertFaq(faq.getProperty("de_domanda").toString(), faq.getProperty("de_risposta").toString());
			    	
			    	data.add(personMap);
				}
				
				
				// Milliseconds, the same unit onCreate reads back with getLong for the seven-day
				// check.
				ContentValues cv = new ContentValues();
				cv.put("data_download", System.currentTimeMillis());
	    		// update() only changes an existing row; when there is none, the "faq" timestamp
	    		// row is inserted.
	    		if (db.mDb.update("timestamp", cv, "nome_tabella = ?", new String[]{"faq"}) == 0)
	    			db.insertTimeStamp("faq", System.currentTimeMillis());
	    		db.close();
				
				
		     
		    	String[] from = { "domanda", "risposta" };
		    	SimpleAdapter adapter =new SimpleAdapter(getApplicationContext(), data, R.layout.faq_singola, from, new int[] { R.id.txtDomanda, R.id.txtRisposta });
		    	listaFaq.setAdapter(adapter);	
		    }
        	
            // Dismissed whether or not the call returned data.
            if (dialog.isShowing())dialog.dismiss();
        }
    }
}
