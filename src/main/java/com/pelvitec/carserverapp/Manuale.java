/*
 * Shows a manual as a list of title and text pairs, kept in a local database table and refreshed
 * from a SOAP web service. onCreate reads the "manuale" row of the "timestamp" table. If that row
 * is more than 7 days old, or missing while a connection exists, MyAsyncTaskWS downloads the
 * entries, rewrites the table and records the time. If the row is recent, MyAsyncTaskSQL lists the
 * stored rows. With no row and no connection, an alert closes the screen. cercaManuale filters the
 * stored rows, and the label it shows reloads the full list through MyAsyncTaskSQL.
 */
package com.pelvitec.carserverapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class Manuale extends SherlockActivity  {
	public static final String PREFS_NAME = "MyLogin";
	private static String PREF_CODFISCALE = "CodFiscale"; 
	private static String PREF_CODCONTRATTO = "CodContratto"; 
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ"; 
	private static String PREF_CODVERIFICA = "CodVerifica";
	/**
	 * Codes read from the "MyLogin" preferences in onCreate and sent with every web service call;
	 * each is null when its key was never saved.
	 */
	String CodFiscale, CodContratto, CodContrattoCQ, CodVerifica;
	/**
	 * Shared by both tasks: each onPreExecute replaces it with a new dialog, and each
	 * onPostExecute dismisses whichever dialog is current.
	 */
	ProgressDialog dialog;
	ListView listaManuale;
	/**
	 * True when a timestamp row for the manual already exists. The download task then updates that
	 * row instead of inserting one, and falls back to the cached list if the download returns
	 * nothing.
	 */
	boolean checkEsistenzaManuale=false;
	
	/** Called when the activity is first created. */	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manuale);
		// Keeps the keyboard hidden when the screen opens, even though the layout contains the
		// search field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		//Leggo le preferenze
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
		CodFiscale = pref.getString(PREF_CODFISCALE, null); CodContratto = pref.getString(PREF_CODCONTRATTO, null);		
		CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null); CodVerifica = pref.getString(PREF_CODVERIFICA, null);
		
		// Bound to a new SimpleAdapter by each task and by each successful search; nothing else
		// fills it.
		listaManuale = (ListView) findViewById(R.id.listaManuale);
		
		Date DataAttuale=new Date(System.currentTimeMillis());
		
		//Controllo sul database del telefono per vedere se ci sono dati salvati 
		DataBase db = new DataBase(getApplicationContext());
		db.open();	
		
		//controllo se manuale è presente nel database con la data dell'ultimo download
		Cursor cDate=db.selectSingleTimeStamp(
				"timestamp",
				new String[] {
						"nome_tabella", 
						"data_download"
				},
				"nome_tabella = ?", 
				new String[]{"manuale"},
				null,null,null,null);
		
		// A row here means the manual was downloaded at least once, so a cached copy can be listed
		// even when offline.
		if(cDate.getCount()>0){ //manuale presente in db, controllo se è da aggiornare
			
			cDate.moveToFirst();
			// Column 1 is data_download, following the projection order above; it holds the
			// milliseconds written by the download task.
			long dataDB=cDate.getLong(1);			
			Date data2=new Date(dataDB);
			Long delta= Utilty.getDateDiffDays(DataAttuale, data2);
			// Only a gap of more than 7 days triggers a download. For example, 8 days fetches
			// again, while exactly 7 still reads the cache.
			if(delta>7)
			{
				// The database is closed before either task starts, because each task opens its
				// own DataBase instance.
				db.close();
				checkEsistenzaManuale=true;
				new MyAsyncTaskWS().execute(this);// aggiornamento manuale
			}
			else
			{	
				db.close();
				checkEsistenzaManuale=true;
				new MyAsyncTaskSQL().execute(this);//caricamento manuale dal db
			}
		}		
		else //se manuale non è nel db, controllo connessione
		{
			Boolean isConnesso = false;
			isConnesso=Utilty.isConnected(getApplicationContext());
			if(isConnesso){
			db.close();
			// No cached copy exists, so after a download the timestamp row is inserted rather than
			// updated.
			checkEsistenzaManuale=false;
			new MyAsyncTaskWS().execute(this);
			}
			else{
			//non ho dati nè tramite connessione nè tramite db salvato in memoria 						
			db.close();
			// With neither a connection nor a cached copy there is nothing to show, so pressing OK
			// finishes the activity.
			new AlertDialog.Builder(this)
			.setTitle("Attenzione")			
			.setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.")
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Manuale.this.finish();
				}
			})			
			.show();

			}
		}
		
		ImageView btnCerca = (ImageView) findViewById(R.id.iconCercaManuale);
		btnCerca.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				cercaManuale();	
			}
	    });
		
		TextView txtElencoManuale = (TextView) findViewById(R.id.lblElencoManuale);
		// The label appears only after a search and restores the full list from the database.
		txtElencoManuale.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				new MyAsyncTaskSQL().execute(Manuale.this);
			}
		});
		
		EditText txtSerch = (EditText) findViewById(R.id.txtFilterManuale);
		txtSerch.setOnEditorActionListener(new TextView.OnEditorActionListener() {        

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Identifier of the action. This will be either the identifier you supplied,
                // or EditorInfo.IME_NULL if being called due to the enter key being pressed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                	// Only the keyboard's search action runs the search; other editor actions are
                	// ignored.
                	cercaManuale();
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });
	}
	/**
	 * The result field is written in doInBackground and read in onPostExecute on the UI thread;
	 * the returned string is not used.
	 */
	private class MyAsyncTaskWS extends AsyncTask<Context, Integer, String> {
		SoapObject result;
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(Manuale.this);
			dialog.setMessage("Caricamento del manuale in corso...");
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();				
		}
		@Override
		protected String doInBackground(Context... params) {

			String SOAP_ACTION="https://service.example/webservices/getManuale";
			String METHOD_NAME="getManuale";
			// A one-row table of name and value pairs that Utilty.callWebService receives as the
			// call's parameters.
			String [][] ParametriWS=new String[1][2];
			ParametriWS[0][0]="RicercaManuale";
			ParametriWS[0][1]="";


			result = Utilty.callWebService(
					SOAP_ACTION,
					METHOD_NAME,
					CodFiscale,
					CodContratto ,
					CodContrattoCQ,
					CodVerifica, 
					ParametriWS);

			return "";
		}
		protected void onProgressUpdate(Integer... progress) {}
		protected void onPostExecute(String results) {			
			// A null result leaves the table and the timestamp untouched, so the next open tries the
			// download again. The dialog is still dismissed, and a cached copy is then listed.
			if(result!=null){
				//ora che ho i dati recuperati da web services, posso inserirli nel db
				ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
				// Each property of the result is one entry, read through its de_titolo and
				// de_manuale properties.
				int totManuale = result.getPropertyCount();				

				DataBase db = new DataBase(getApplicationContext());
				db.open();		
				// Runs once, before any insert, so the rows of this download are written only
				// after it.
				db.dropTable(db.mDb, 1, 2, "manuale");
				
				for(int i =0; i < totManuale; i++)
				{
					SoapObject manual = (SoapObject) result.getProperty(i);							  
					HashMap<String, Object> personMap = new HashMap<String, Object>();
					// The keys "titolo" and "manuale" must match the from array below, which maps
					// them to the two text views.
					personMap.put("titolo", manual.getProperty("de_titolo").toString());
					personMap.put("manuale", manual.getProperty("de_manuale").toString());
					db.insertManuale(
							manual.getProperty("de_titolo").toString(), 
							manual.getProperty("de_manuale").toString()
							); //inserimento nel DB
					data.add(personMap);
				}
				
				// This choice keeps a single timestamp row for "manuale", so onCreate's query
				// finds the latest download time.
				if(checkEsistenzaManuale)//se manuale già esiste, aggiorno solo la data dell'ultimo download
				{
					ContentValues cv = new ContentValues();
					cv.put("data_download", System.currentTimeMillis());
					db.mDb.update("timestamp", cv, "nome_tabella = ?", new String[]{"manuale"});	
				}
				else//se manuale non esiste, lo inserico insieme alla data dell'ultimo download
				{
					db.insertTimeStamp(
							"manuale", 
							System.currentTimeMillis()
							);
				}

				db.close();
				// Keys and view ids pair by position: titolo fills txtDomanda, and manuale fills
				// txtRisposta.
				String[] from = {"titolo","manuale"};
				SimpleAdapter adapter = new       
						SimpleAdapter
						(getApplicationContext(),data,  R.layout.manuale_singola,from,
								new int[] {R.id.txtDomanda, R.id.txtRisposta});		
				listaManuale.setAdapter(adapter);

			}
			if(dialog.isShowing()) dialog.dismiss();
			// If the download returned nothing, the stored rows are listed only when a cached copy
			// exists; on a first run the list stays empty.
			if(result==null && checkEsistenzaManuale) new MyAsyncTaskSQL().execute(Manuale.this);
		}			
		
	}	
	/**
	 * Reads every stored row off the UI thread and binds them in onPostExecute. It serves both the
	 * initial load and the label that undoes a search.
	 */
	private class MyAsyncTaskSQL extends AsyncTask<Context, Integer, String> {
		ArrayList<HashMap<String, Object>> data;
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(Manuale.this);
			dialog.setMessage("Caricamento del manuale in corso...");
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();		
		}
		@Override
		protected String doInBackground(Context... params) {			

			DataBase db = new DataBase(getApplicationContext());
			db.open();	
			Cursor c = db.selectManuale();
			startManagingCursor(c);
			data = new ArrayList<HashMap<String, Object>>();
			// Reads columns 1 and 2 of selectManuale's cursor; the search query instead reads 0
			// and 1 from its own two-column SELECT.
			if (c.getCount() > 0 && c.moveToFirst()) 
			{
				do{
					HashMap<String, Object> personMap = new HashMap<String, Object>();
					personMap.put("titolo", c.getString(1));
					personMap.put("manuale", c.getString(2)); 
					data.add(personMap);
				} while (c.moveToNext()); 	        	
			} 	        	

			stopManagingCursor(c);
			db.close();
			return "";
		}
		protected void onProgressUpdate(Integer... progress) {}
		protected void onPostExecute(String results) {
			String[] from = {"titolo","manuale"};
			SimpleAdapter adapter = new SimpleAdapter
					(getApplicationContext(),data,R.layout.manuale_singola,from,
							new int[] {R.id.txtDomanda, R.id.txtRisposta});		
			listaManuale.setAdapter(adapter);
			TextView txtElencoManuale =(TextView) findViewById(R.id.lblElencoManuale);
			// Hides the label and clears the search text, because the full list is now shown.
			txtElencoManuale.setVisibility(View.GONE);
			EditText txtSerch = (EditText) findViewById(R.id.txtFilterManuale);
			txtSerch.setHint("Cerca nel Manuale");
			txtSerch.setText("");
			if(dialog.isShowing()) dialog.dismiss();
		}			

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.maintot, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:	
			finish();			
			return true;					
		default:
			return super.onOptionsItemSelected(item);
		}

	}
	
	/**
	 * Searches the stored manual, not the web service, so it works offline once a copy exists.
	 */
	public void cercaManuale(){
		EditText txtSerch = (EditText) findViewById(R.id.txtFilterManuale);			
		String filter= txtSerch.getText().toString();
		// The text must be non-empty and match the character class. For example, "freni" passes,
		// while "" or "olio motore" (which contains a space) raise the alert below.
		if(filter.matches("[a-zA-z0-9]*") && filter.length()!=0)
		{
			DataBase db = new DataBase(getApplicationContext());
			db.open();	
			// An entry matches when the text occurs anywhere in either its title or its body.
			String sqlQuery="SELECT de_titolo, de_manuale FROM manuale WHERE de_titolo LIKE '%"+filter.trim()+"%' OR de_manuale LIKE '%"+filter.trim()+"%'";
			Cursor c =db.generalQuery(sqlQuery, null);
			// With no match the current list is left as it was and only an alert is shown.
			if(c.getCount()>0){
				SimpleAdapter adapter;
				ArrayList<HashMap<String, Object>> data= new ArrayList<HashMap<String, Object>>();
				this.startManagingCursor(c);
				if(c.moveToFirst())
					do{
						HashMap<String, Object> personMap = new HashMap<String, Object>();
						personMap.put("titolo", c.getString(0));
						personMap.put("manuale", c.getString(1)); 
						data.add(personMap);
					}while(c.moveToNext());
				String[] from = {"titolo","manuale"}; //prendo i dati dal db
				adapter = new       
						SimpleAdapter
						(getApplicationContext(),data,  R.layout.manuale_singola,from,
								new int[] {R.id.txtDomanda, R.id.txtRisposta});		
				listaManuale.setAdapter(adapter);
				TextView txtElencoManuale =(TextView) findViewById(R.id.lblElencoManuale);
				// Shows the label so the user can return to the full list.
				txtElencoManuale.setVisibility(View.VISIBLE);
			}else
				new AlertDialog.Builder(this).setTitle("Attenzione").setMessage("La ricerca non ha prodotto risultati.")
				.show();

			stopManagingCursor(c);
			db.close();
		}	
		else{
			new AlertDialog.Builder(this).setTitle("Attenzione").setMessage("Il campo di ricerca può contenere solo caratteri alfanumerici").show();
		}
	}

}
