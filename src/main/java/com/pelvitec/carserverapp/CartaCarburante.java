/*
 * Shows the fuel card transaction list for a user whose stored login level is "2". On start it
 * loads the rows from a SOAP web service, stores them in a local SQLite table and lists them. The
 * three filter images then re-query that local table for the last six months, the last year or
 * every row. Login codes come from the "MyLogin" preferences and are sent with the web-service
 * call. Tapping a row saves its id to the "CartaCarburante" preferences and opens
 * CartaCarburanteDettaglio, which reads that id back.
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

public class CartaCarburante extends SherlockActivity 
{
	/**
	 * Preference file holding the login level and the four codes read in onCreate.
	 */
	public static final String PREFS_NAME = "MyLogin";
	/**
	 * Preference file used to hand the tapped row's id to CartaCarburanteDettaglio, which reads
	 * the same file and key.
	 */
	public static final String PREFS_NAME2 = "CartaCarburante";
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_LIVELLO = "Livello";
	private static String ID_CARTACARBURANTE = "IdCartaCarburante";
	
	String CodFiscale;
	String CodContratto;
	String CodContrattoCQ;
	String CodVerifica;
    
	/**
	 * Row arrays for the web-service load. They start with one slot each and are replaced by
	 * arrays sized to the response in MyAsyncTask.onPostExecute.
	 */
	String dataCC[] = new String[1]; 
	String litriCC[] = new String[1];
	String idCC[] = new String[1];       
	String importoCC[] = new String[1];
	
	ListView listCarburante;
	TextView nothingFound;
	
	/**
	 * Progress dialog shared by both background tasks. Each onPreExecute replaces it, and each
	 * onPostExecute dismisses whatever it holds at that moment.
	 */
	ProgressDialog dialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String Livello = pref.getString(PREF_LIVELLO, null);
		CodFiscale = pref.getString(PREF_CODFISCALE, null);
		CodContratto = pref.getString(PREF_CODCONTRATTO, null);
		CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);
		CodVerifica = pref.getString(PREF_CODVERIFICA, null);
		
		// Only level "2" gets the screen. Any other level, including no stored level, finishes the
		// activity right after the layout is set.
		if ("2".equals(Livello))
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.cartacarburante);
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true); //azionapulsantehome
			
			listCarburante = (ListView) findViewById(R.id.cartacarburante_list);
			nothingFound = (TextView) findViewById(R.id.cartacarburante_norecordfound);
			
			Boolean connessione = false;
			connessione = Utilty.isConnected(getApplicationContext());
			
			// Without a connection nothing is loaded, and the alert's OK button closes the screen.
			if (connessione) 
			{
				new MyAsyncTask().execute(CartaCarburante.this);
			}
			else
			{
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(CartaCarburante.this);
		    	alertDialog.setTitle("Attenzione");
		    	alertDialog.setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.");
		    	
		    	alertDialog.setNeutralButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CartaCarburante.this.finish();
                    }
                });
             
		    	alertDialog.show();
			}
			
			listCarburante.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
	            // Each row's layout carries the record id in the cartacarb_id view. The id is
	            // committed to preferences before the detail activity starts, so that activity
	            // finds it in its onCreate.
	            TextView txtID = (TextView) v.findViewById(R.id.cartacarb_id);
	            String idCartaCarb = txtID.getText().toString();
	            
	            SharedPreferences settings = getSharedPreferences(PREFS_NAME2, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(ID_CARTACARBURANTE, idCartaCarb);
				editor.commit();
	            
	            Intent i = new Intent(getApplicationContext(), CartaCarburanteDettaglio.class);
	            startActivity(i);
	            }
	        });
		}
		else
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.cartacarburante);
			finish();	
		}
		
		
		///// FILTRI RICERCA
		
		final ImageView btnSei = (ImageView) findViewById(R.id.cartacarburante_SeiMesi);
		final ImageView btnAnno = (ImageView) findViewById(R.id.cartacarburante_Anno);
		final ImageView btnTutti = (ImageView) findViewById(R.id.cartacarburante_All);
		
		// Each filter image disables itself and turns blue while the other two are re-enabled in
		// grey. The active filter therefore can't be run again until another one is chosen; each
		// tap then searches the local table with its key.
		btnSei.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	
            	btnSei.setEnabled(false);
            	btnAnno.setEnabled(true);
            	btnTutti.setEnabled(true);
            	
            	btnSei.setImageResource(R.drawable.ic_6mesi_blu);
            	btnAnno.setImageResource(R.drawable.ic_anno_grigio);
            	btnTutti.setImageResource(R.drawable.ic_tutti_grigio);
            	
            	new MyAsyncTaskSearchDB("seiMesi").execute(CartaCarburante.this);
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
            	
            	new MyAsyncTaskSearchDB("unAnno").execute(CartaCarburante.this);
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
            	
            	new MyAsyncTaskSearchDB("tutti").execute(CartaCarburante.this);
            }
        });
	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getSupportMenuInflater().inflate(R.menu.maintot, menu);
	    return true;
	}
	
	/**
	 * The up arrow enabled in onCreate navigates to the parent activity; every other item goes to
	 * the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    switch (item.getItemId()){
		    case android.R.id.home:
		        NavUtils.navigateUpFromSameTask(this);
		        break;
			default:
	        result = super.onOptionsItemSelected(item);
	    }
	    return result;
	}
	
	
	
	  /**
	   * Re-reads the local cartacarburante table filled by MyAsyncTask, filtered by the key given
	   * to the constructor ("seiMesi", "unAnno" or "tutti"). It then shows the rows or the
	   * empty-state text. Results go into the task's own arrays, not the activity's.
	   */
	  private class MyAsyncTaskSearchDB extends AsyncTask<Context, Integer, String> {
		  String[] data;
		  String[] litri;       
		  String[] id;
		  String[] importo;
		  String fromString = ""; 
		  /**
		   * Row count of the query, checked in onPostExecute to choose between the list and the
		   * empty-state text.
		   */
		  int tot = 0;
		  
		  public MyAsyncTaskSearchDB(String from){
			  fromString = from;
		  }
		  
		  protected void onPreExecute() {
		   dialog = new ProgressDialog(CartaCarburante.this);
		   dialog.setMessage("Caricamento in corso...");
		   dialog.setCanceledOnTouchOutside(false);
		   dialog.show();
		  }

		  protected String doInBackground(final Context... args) 
		  { 
			  String sql = "";
			  
			  // The "tutti" query has no date filter and no ORDER BY.
			  if (fromString.equals("tutti"))
			  {
			  	sql = "SELECT * FROM cartacarburante";
			  }
			  else
			  {
				  Calendar cal=Calendar.getInstance();
			      int annoAttuale = cal.get(Calendar.YEAR);
			      int meseAttuale = cal.get(Calendar.MONTH) + 1;
			      int giorAttuale = cal.get(Calendar.DAY_OF_MONTH);
			      
			      int annoQuery = 0;
			      int meseQuery = 0;
			      
			      if (fromString.equals("seiMesi"))
			      {
			    	  // Six months back, counted to the first of that month. In month 2, 6-2=4 and
			    	  // 12-4=8, so the range starts on the 1st of month 8 of last year. In month
			    	  // 9, 9-6=3, so it starts on the 1st of month 3 of this year.
			    	  if (meseAttuale <= 6)
			    	  {
			    		  meseQuery = 6-meseAttuale; 		  //ES 4
			    		  meseQuery = 12 - meseQuery; 	  //ES 8
			    		  annoQuery = annoAttuale - 1;
			    	  }
			    	  else
			    	  {
			    		  meseQuery = meseAttuale - 6; 		  //ES 6
			    		  annoQuery = annoAttuale;
			    	  }
			      }
			      else if (fromString.equals("unAnno"))
			      {
			    	  // One year back means the first of the current month in the previous year.
			    	  meseQuery = meseAttuale;
			    	  annoQuery = annoAttuale - 1;
			      }
			      
			      // Month and day are zero-padded to two digits so the strings form YYYY-MM-DD,
			      // the format SQLite's date() parses; month 3 becomes "03".
			      String meseAttS = "";
			      if (meseAttuale <=9) meseAttS = "0" + String.valueOf(meseAttuale);
				  else meseAttS = String.valueOf(meseAttuale);
			      
			      String giorAttualeS = "";
			      if (giorAttuale <=9) giorAttualeS = "0" + String.valueOf(giorAttuale);
				  else giorAttualeS = String.valueOf(giorAttuale);
			      
			      String meseQueryS = "";
			      if (meseQuery <=9) meseQueryS = "0" + String.valueOf(meseQuery);
				  else meseQueryS = String.valueOf(meseQuery);
			      
			      // The range runs from the first of the start month up to today inclusive, newest
			      // first.
			      sql = "SELECT * FROM cartacarburante WHERE date(cc_data) BETWEEN date('";
			      sql += annoQuery+"-"+meseQueryS+"-01') ";
			      sql += "AND date('"+annoAttuale+"-"+meseAttS+"-"+giorAttualeS+"') ";
			      sql += "ORDER BY cc_data DESC";
			  	}
			  	
			  	
			  	DataBase db = new DataBase(getApplicationContext());
				db.open();
				Cursor c = db.generalQuery(sql, null);
				// The activity manages the cursor only while it is read, and releases it before
				// the database is closed.
				CartaCarburante.this.startManagingCursor(c);
				tot = c.getCount();
				  
				  if (c.getCount() > 0)
					{
					  	data = new String[c.getCount()];
					  	litri = new String[c.getCount()];
		  				id = new String[c.getCount()];
		  				importo = new String[c.getCount()];
					 
			            int i = 0;        
			                          
			            if (c.moveToFirst()) 
			            {
			            do 
			            { 	
			            	// Column 1 holds the date stored as YYYY-MM-DD and is rearranged to
			            	// DD/MM/YYYY for display. Columns 2 to 4 are read as litres, id and
			            	// amount, the same order as insertCartaCarburante's arguments after
			            	// the date.
			            	String dataFromDB = c.getString(1);	            	
			            	String dataPerListView = dataFromDB.substring(8, 10)+"/"+dataFromDB.substring(5, 7)+"/"+dataFromDB.substring(0, 4);
			            	data[i] = dataPerListView;
			            	litri[i] = c.getString(2);
			            	id[i] = c.getString(3);
			            	importo[i] = c.getString(4);
			            	i++;
			            } while (c.moveToNext());
			            }
				  
					}
				
				CartaCarburante.this.stopManagingCursor(c);
				db.close();
				return "";
				
		  }
		  
		 
		  protected void onProgressUpdate(Integer... progress) {
		  }

		  @Override
		  protected void onPostExecute(final String resultss) {
			    
			    // With no rows the adapter is left as it was and the empty-state text is shown.
			    if (tot > 0)
			    {
			    	AdapterCartaCarburante adapter = new AdapterCartaCarburante(CartaCarburante.this, data, litri, id, importo);
					listCarburante.setAdapter(adapter);
					listCarburante.setVisibility(View.VISIBLE);
					nothingFound.setVisibility(View.GONE);
			    }
			    else
			    {
			    	listCarburante.setVisibility(View.GONE);
					nothingFound.setVisibility(View.VISIBLE);
			    }
			    
			    // For "tutti" the list is shown and the empty text hidden even when the query
			    // found nothing.
			    if (fromString.equals("tutti"))
			    {
			    	listCarburante.setVisibility(View.VISIBLE);
					nothingFound.setVisibility(View.GONE);
			    }
			   
			    
			   if(dialog.isShowing())
			   {
				   dialog.dismiss();
			   }
		  }
	  }
	
	
	
	
	//LOGICHE
	private class MyAsyncTask extends AsyncTask<Context, Integer, String> {
		  /**
		   * Response of getCartaCarburante, written on the background thread and read in
		   * onPostExecute.
		   */
		  SoapObject result;
		  
		  protected void onPreExecute() {
			   dialog = new ProgressDialog(CartaCarburante.this);
		  	   dialog.setMessage("Caricamento carta carburante in corso...");
		  	   dialog.setCanceledOnTouchOutside(false);
		  	   dialog.show();
			  }
			 
	
	
	
		  protected String doInBackground(final Context... args) 
		  {
			 
			  	String SOAP_ACTION = "https://service.example/webservices/getCartaCarburante";
			  	String METHOD_NAME = "getCartaCarburante";
			  	
			  	// Only the four login codes are sent; the null last argument means no extra
			  	// parameters.
			  	result = Utilty.callWebService(SOAP_ACTION, METHOD_NAME, CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, null);
				return "";
				
		  }
		  
		 
		  protected void onProgressUpdate(Integer... progress) {
		  }

		  @Override
		  protected void onPostExecute(final String resultss) {
			  // A null result and one whose string form is anyType{}, an empty SOAP object, are
			  // handled alike. Both show an alert whose OK button closes the screen.
			  if(result != null && !result.toString().equals("anyType{}"))
			  {
					  // Each top-level property is one transaction, so the four display arrays get
					  // one slot per property.
					  int tot = result.getPropertyCount();
					  dataCC = new String[tot];
					  litriCC = new String[tot];
					  idCC = new String[tot];
					  importoCC = new String[tot];
					  
					  DataBase db = new DataBase(getApplicationContext());
					  db.open();
					  db.dropTable(db.mDb, 1, 2, "cartacarburante");
					  
					  for (int i=0; i<tot; i++) 
					  {
						  SoapObject riforinmenti = (SoapObject) result.getProperty(i);
						  
						  idCC[i] = riforinmenti.getProperty("id").toString();
						  // The display arrays keep the first 10 characters of data exactly as
						  // sent, while the database gets the reordered form built below.
						  dataCC[i] = riforinmenti.getProperty("data").toString().substring(0, 10);
						  litriCC[i] = riforinmenti.getProperty("litri").toString();
						  // importoCC holds the "importo" property, which is the fourth value passed
						  // to the adapter.
						  importoCC[i] = riforinmenti.getProperty("importo").toString();
						  
						  
						  //DATA FORMATTATA CORRETTAMENTE PER DB AAAA-MM-GG
						  String pre = riforinmenti.getProperty("data").toString().substring(0, 10);
						  // The first 10 characters are read as day, month and year at positions
						  // 0-1, 3-4 and 6-9. They are rebuilt as YYYY-MM-DD so the date() filters
						  // in MyAsyncTaskSearchDB can compare them.
						  String giorno = pre.substring(0, 2);
						  String mese = pre.substring(3, 5);
						  String anno = pre.substring(6, 10);
						  String data = anno+"-"+mese+"-"+giorno;
						  
						  //INSERIMENTO DATABASE
						  db.insertCartaCarburante(data, riforinmenti.getProperty("litri").toString(), riforinmenti.getProperty("id").toString(),  riforinmenti.getProperty("importo").toString());
					  }
					  
					  db.close();
					  
					  // The list is filled straight from the response arrays, not from the
					  // database.
					  AdapterCartaCarburante adapter = new AdapterCartaCarburante(CartaCarburante.this, dataCC, litriCC, idCC, importoCC);
					  listCarburante.setAdapter(adapter);

			  }
			  else
			  {
				  AlertDialog.Builder alertDialog = new AlertDialog.Builder(CartaCarburante.this);
			    	alertDialog.setTitle("Attenzione");
			    	alertDialog.setMessage("Non sono presenti dati relativi alla carta carburante.\nL'applicazione tornerà alla schermata precedente.");
			    	
			    	alertDialog.setNeutralButton("OK",
	                        new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int id) {
	                                CartaCarburante.this.finish();
	                            }
	                        });
	             
			    	alertDialog.show();
			  }
	    	
			  
			   if(dialog.isShowing())
			   {
				   dialog.dismiss();
			   }
		  }
	  }
	
	
	
}
