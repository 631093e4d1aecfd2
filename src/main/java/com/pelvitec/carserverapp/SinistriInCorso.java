/*
 * Screen listing a user's open claims, shown only when the stored login level is "1" or "2"; any
 * other level finishes the activity. With a connection, MyAsyncTask loads the claims from a web
 * service using stored credentials and fills parallel id/date/place arrays. It also writes every
 * row into the local sinistricorso table with dates as yyyy-MM-dd. The three filter buttons run
 * MyAsyncTaskSearchDB, which queries that table for the last six months, the last year or all
 * rows. The filter only sees what the web-service load last stored. Tapping a row saves its id and
 * origin in preferences and opens SinistriInCorsoDettaglio, which reads them from there.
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
import android.view.KeyEvent;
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

public class SinistriInCorso extends SherlockActivity{
	
	/**
	 * Preferences file holding the login values read in onCreate.
	 */
	public static final String PREFS_NAME = "MyLogin";
	/**
	 * Preferences file the detail screen reads the chosen claim from.
	 */
	public static final String PREFS_NAME2 = "SxDettt";
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_LIVELLO = "Livello";
	private static String ID_SINISTRO = "IdSinistro";	// Preferences per la schermata dei dettagli (nuova activity)
	private static String FROM_SX = "FromSinistro";
	String CodFiscale;
	String CodContratto;
	String CodContrattoCQ;
	String CodVerifica;
	
	ProgressDialog dialog;	// Caricamento
	
	/**
	 * Parallel arrays: index i of each describes the same claim and the same list row.
	 */
	String idSX[] = new String [1]; 
	String dataSX[] = new String [1];
	String luogoSX[] = new String [1];
	
	ListView listSX;
	TextView nothingFound;
	
	protected void onCreate(Bundle savedInstanceState) {
		
		SharedPreferences pref = getSharedPreferences(PREFS_NAME,0);
		// Compared with "1"/"2" via equals on the literal, so a missing value (null) just takes
		// the finishing branch.
		final String Livello = pref.getString(PREF_LIVELLO, null);
		CodFiscale = pref.getString(PREF_CODFISCALE,null);
		CodContratto = pref.getString(PREF_CODCONTRATTO,null);
		CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ,null);
		CodVerifica = pref.getString(PREF_CODVERIFICA,null);
		
		if("1".equals(Livello) || "2".equals(Livello)){
			super.onCreate(savedInstanceState);
			setContentView(R.layout.sinistri_incorso);
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
			listSX = (ListView)findViewById(R.id.sinistri_list);
			nothingFound = (TextView)findViewById(R.id.sinistri_norecordfound);
			
			if(Utilty.isConnected(getApplicationContext())){
				// Without a connection no load starts and the dialog's OK closes the screen.
				new MyAsyncTask().execute(SinistriInCorso.this);
			} else {
				new AlertDialog.Builder(SinistriInCorso.this)
				.setTitle("Attenzione")
				.setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}})
				.show();
			}
			
			listSX.setOnItemClickListener(new AdapterView.OnItemClickListener() { // CLICCO SU UNA RIGA
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					TextView sinistroID = (TextView) view.findViewById(R.id.sinistri_id);
					// The id is read back from the row's own view rather than from the arrays.
					String stringID = sinistroID.getText().toString();
					
					// commit() writes synchronously, so the values are stored before the detail
					// activity starts.
					getSharedPreferences(PREFS_NAME2, 0).edit()	// Preferences per la schermata dei dettagli (nuova activity)
					.putString(ID_SINISTRO, stringID)
					.putString(FROM_SX, "inCorso")
					.commit();
					
					Intent i = new Intent(getApplicationContext(), SinistriInCorsoDettaglio.class);
					startActivity(i);
					
		        }
		    });
		} else{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.sinistri_archiviati);
			finish();
		} 
		
		final ImageView btnSei = (ImageView)findViewById(R.id.sinistri_SeiMesi);
		final ImageView btnAnno = (ImageView)findViewById(R.id.sinistri_Anno);
		final ImageView btnTutti = (ImageView)findViewById(R.id.sinistri_All);
		
		
		btnSei.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnSei.setEnabled(false);
				btnAnno.setEnabled(true);
				btnTutti.setEnabled(true);
				btnSei.setImageResource(R.drawable.ic_6mesi_blu);
		    	btnAnno.setImageResource(R.drawable.ic_anno_grigio);
		    	btnTutti.setImageResource(R.drawable.ic_tutti_grigio);
		    	// Each filter button disables itself and enables the other two, so the active
		    	// filter cannot be re-run until another is chosen.
		    	new MyAsyncTaskSearchDB("seiMesi").execute(SinistriInCorso.this);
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
		    	new MyAsyncTaskSearchDB("unAnno").execute(SinistriInCorso.this);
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
		    	new MyAsyncTaskSearchDB("tutti").execute(SinistriInCorso.this);
			}
		});

	} // ****** onCreate *******
	
	
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.maintot, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		boolean resultClick = false;
	    switch(item.getItemId()) {
			case android.R.id.home:
				// Up and Back both go to the parent activity through NavUtils instead of
				// finishing.
				NavUtils.navigateUpFromSameTask(this);
	        	resultClick = true;
				break;
			default:
				resultClick = super.onOptionsItemSelected(item);
		}
	    return resultClick;
	}
	
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			NavUtils.navigateUpFromSameTask(this);
		}
		// False is returned for every key and super.onKeyDown is never called.
		return false;
    }
	
	@Override
	protected void onRestart() {
		super.onRestart();
		System.out.println("On Restart");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("On onResume");
	}
	
	

// --------------------- TASK CHIAMATA METODO WS -----------------------------------------------------------
	private class MyAsyncTask extends AsyncTask<Context, Integer, String> {
		
		/**
		 * Filled on the background thread and read in onPostExecute; doInBackground's return value
		 * is unused.
		 */
		SoapObject result;

		@Override
		protected void onPreExecute() {
			// Both tasks keep their progress dialog in the activity's shared dialog field, which
			// each onPostExecute dismisses.
			dialog = new ProgressDialog(SinistriInCorso.this);
			dialog.setMessage("Caricamento sinistri in corso...");
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(Context... params) {
			String SOAP_ACTION = "https://ws.example/webservices/getSinistriInCorsoElenco";
        	String  METHOD_NAME = "getSinistriInCorsoElenco";
        	
        	result = Utilty.callWebService(SOAP_ACTION, METHOD_NAME, CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, null);
			return "";
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			
		}
		
		@Override
		protected void onPostExecute(String resultss) {
			// A null result or one whose text is "anyType{}" ends the screen through the alert.
			if(result==null || result.toString().equals("anyType{}")){
				new AlertDialog.Builder(SinistriInCorso.this)
				.setTitle("Attenzione")
				.setMessage("Non sono presenti dati relativi ai sinistri.\nL'applicazione tornerà alla schermata precedente.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}})
				.show();
			}
			else {
				int tot = result.getPropertyCount();
				idSX = new String[tot];
				dataSX = new String[tot];
				luogoSX = new String[tot];

				DataBase db = new DataBase(getApplicationContext());
				db.open();
				// dropTable runs on sinistricorso before the loop inserts the new rows.
				db.dropTable(db.mDb, 1, 2, "sinistricorso");
				
				if (result != null) {
					SoapObject sinistro;
					for (int i = 0; i < tot; i++) {
						sinistro = (SoapObject) result.getProperty(i);

						String tmp;
						
						idSX[i] = sinistro.getProperty("id").toString();
						
						// Only the first 10 characters are kept, the day/month/year part shown in
						// the list.
						dataSX[i] = sinistro.getProperty("data").toString().substring(0, 10);
						
						luogoSX[i] = sinistro.getProperty("luogo").toString();
						
						// ***************** INSERT (record in Database per far funzionare i filtri) ***************
						tmp = sinistro.getProperty("data").toString().substring(0, 10);	
						// Day is characters 0-1, month 3-4, year 6-9; they are reordered into
						// yyyy-MM-dd so SQLite date() can compare them in the filter queries.
						String giorno = tmp.substring(0,2);
						String mese = tmp.substring(3,5);
						String anno = tmp.substring(6,10);
						tmp = anno + "-" + mese + "-" + giorno;	// yyyy-MM-dd
						
						db.insertSinistriInCorso(sinistro.getProperty("id").toString(), tmp, sinistro.getProperty("luogo").toString());
					}
				}
				db.close();
			
				// The list shows the web-service arrays directly, not rows read back from the
				// table.
				AdapterSinistriArchiviati adapter = new AdapterSinistriArchiviati(SinistriInCorso.this, idSX, dataSX, luogoSX);
				listSX.setAdapter(adapter);
			}
			
			if (dialog.isShowing()){	// Nasconde la dialog
				dialog.dismiss();
			}
			
		}
	}

	
	//--------------------- TASK PER RICERCA  -----------------------------------------------------------
	private class MyAsyncTaskSearchDB extends AsyncTask<Context, Integer, String> {
		
		/**
		 * One of "tutti", "seiMesi" or "unAnno"; any other value builds a range with month 0 and
		 * year 0.
		 */
		String fromString = "";
		/**
		 * Parallel arrays like idSX, left null when the query returns no rows.
		 */
		String id[];
		String data[];
		String luogo[];
		/**
		 * Row count of the query; onPostExecute reads it to choose between list and empty message.
		 */
		int tot = 0;
		
		public MyAsyncTaskSearchDB(String from){
			fromString = from;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(SinistriInCorso.this);
			dialog.setMessage("Caricamento in corso...");
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(Context... params) {
			
			String sql;
			
			if(fromString.equals("tutti")){
				sql = "SELECT * FROM sinistricorso";
			} else { 		// 6 Mesi e 12 Mesi
				
				Calendar cal = Calendar.getInstance();
			
				int annoAttuale = cal.get(Calendar.YEAR);		// ANNO ATTUALE
				int meseAttuale = cal.get(Calendar.MONTH) + 1;	// Calendar.MONTH parte da 0
				int giorAttuale = cal.get(Calendar.DAY_OF_MONTH);
				int annoQuery = 0;
				int meseQuery = 0;
				
				if(fromString.equals("seiMesi")){
					// Example: in month 3, mesiAlSei is 3 and meseInizio is 9, so the range starts
					// on day 01 of month 09 of the previous year; in month 6 it starts in month 12
					// of the previous year.
					if(meseAttuale <= 6){
						int mesiAlSei = 6 - meseAttuale;
						annoQuery = annoAttuale - 1;
						int meseInizio = 12 - mesiAlSei;
						
						meseQuery = meseInizio;				// Sei mesi indietro nell'anno precedente
					} else {
						// From month 7 on the start stays in the current year, e.g. month 8 gives
						// month 2.
						meseQuery = meseAttuale - 6;
						annoQuery = annoAttuale;
					}
				} else if(fromString.equals("unAnno")){
					// One year back starts on day 01 of the current month in the previous year.
					meseQuery = meseAttuale;
					annoQuery = annoAttuale - 1;
				}
				
				String meseAttS;
				// Months and days up to 9 get a leading zero, e.g. 3 becomes "03", to match
				// yyyy-MM-dd.
				if(meseAttuale<=9) meseAttS = "0" + String.valueOf(meseAttuale); 
				else meseAttS = String.valueOf(meseAttuale);
				
				String giorAttualeS;
				if(giorAttuale<=9) giorAttualeS = "0" + String.valueOf(giorAttuale); 
				else giorAttualeS = String.valueOf(giorAttuale);
				
				String meseQueryS;
				if(meseQuery<=9) meseQueryS = "0" + String.valueOf(meseQuery); 
				else meseQueryS = String.valueOf(meseQuery);
				
				
				// The range always starts on day 01 of the start month and ends today, inclusive;
				// only these filtered queries are ordered newest first.
				sql = "SELECT * FROM sinistricorso WHERE date(sx_data) BETWEEN date('" + annoQuery + "-" + meseQueryS + "-01') " + "AND date('" + annoAttuale + "-" + meseAttS + "-" + giorAttualeS + "') " + "ORDER BY sx_data DESC";
			}
			
			System.out.println("sql: " + sql);
			
			DataBase db = new DataBase(getApplicationContext());
			db.open();
			
			Cursor c = null;
			c = db.generalQuery(sql, null);
			// startManagingCursor ties the cursor to the activity lifecycle; it is called here
			// from the background thread.
			startManagingCursor(c);


			tot = c.getCount();
			System.out.println("c.getCount(): " + c.getCount());
			
			if(c.getCount()>0){
				id = new String[c.getCount()];
				data = new String[c.getCount()];
				luogo = new String[c.getCount()];

				String tmp;
				if (c.moveToFirst()) 
				{
					int count = 0;
					do 
					{
						// Colonne: 1 id sinistro, 2 data, 3 luogo
						id[count] = c.getString(1);
					
						tmp = c.getString(2);
						// Converts stored yyyy-MM-dd back to dd/MM/yyyy for display: characters
						// 8-9, 5-6, then 0-3.
						String dataPerListView = tmp.substring(8,10) + "/" + tmp.substring(5, 7) + "/" + tmp. substring(0, 4);
						data[count] = dataPerListView;
					
						luogo[count] = c.getString(3);
						count++;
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
			
			// With rows, a new adapter replaces the list contents; with none, the list is hidden
			// and the empty message shown.
			if(tot>0){
				AdapterSinistriArchiviati adapter = new AdapterSinistriArchiviati(SinistriInCorso.this, id, data, luogo);
				listSX.setAdapter(adapter);
				listSX.setVisibility(View.VISIBLE);
				nothingFound.setVisibility(View.GONE);
			} else {
				listSX.setVisibility(View.GONE);
				nothingFound.setVisibility(View.VISIBLE);
			}
			// For "tutti" the list stays visible and the empty message hidden even when no rows
			// were found.
			if(fromString.equals("tutti")){
				listSX.setVisibility(View.VISIBLE);
				nothingFound.setVisibility(View.GONE);
			}
			
			if (dialog.isShowing()){	// Nasconde la dialog
				dialog.dismiss();
			}
		}
	}
}
