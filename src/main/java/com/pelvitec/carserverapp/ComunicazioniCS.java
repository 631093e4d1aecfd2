package com.pelvitec.carserverapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.ksoap2.serialization.SoapObject;

//Classe per la visione globale delle comunicazioni ricevute
public class ComunicazioniCS extends SherlockActivity {

	//Campi per l'acquisizione dei dati memorizzati sul dispositivo
	public static final String PREFS_NAME = "MyLogin";
	/**
	 * The same file name is read by ComunicazioniCSSingola, which takes IdComunicazione from it to
	 * know which message to load. Both classes must keep the file name and key in step.
	 */
	public static final String PREFS_NAME2 = "Comunicazioni";
	public static final String PREFS_NAME3 = "Notifica";
	public static final String PREFS_NAME4 = "FromComunicazioni";
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_LIVELLO = "Livello";
	private static String ID_COM = "IdComunicazione";
	private static String CHECK_NOTIFICA = "CheckNotifica";
	private static String FLAG_COM = "FlagComunicazioni";
	private static String COM_DALEGGERE = "ComDaLeggere";
	
	//Strutture dati per l'inserimento dei parametri
	String CodFiscale;
	String CodContratto;
	String CodContrattoCQ;
	String CodVerifica;
	
	//Varibili dichiarate a livello di classe 
	PullToRefreshListView listComunicazioni;
	LazyAdapterComunicazioni adapterL;
	ProgressDialog dialog;
	
	//Strutture dati dichiarate a livello di classe per le informazioni principali delle comunicazioni
	String[] comID = new String[1];
	String[] comTITOLO = new String[1];
	String[] comDATA = new String[1];
	String[] comLETTO = new String[1];
	/**
	 * This chooses how the loading state is shown. When true, the pull-to-refresh indicator is
	 * used and the modal dialog is skipped. Only onRefresh sets it, and onPostExecute clears it.
	 */
	boolean flagRefresh = false;

	//Metodo richiamato al caricamento dell'activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        //Recupero delle informazioni dal sistema registrate nel file della propria preferenza 
        SharedPreferences pref = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The level is read before super.onCreate. The list and the first download are set up
        // only for levels "1" and "2"; any other level, or none, closes the screen.
        String Livello = pref.getString(PREF_LIVELLO, null); 
        CodFiscale = pref.getString(PREF_CODFISCALE, null); 
        CodContratto = pref.getString(PREF_CODCONTRATTO, null); 
        CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null); 
        CodVerifica = pref.getString(PREF_CODVERIFICA, null); 
        
        //Controllo sul livello di login
        if("1".equals(Livello) || "2".equals(Livello))
        {
        	super.onCreate(savedInstanceState);
    		setContentView(R.layout.comunicazionics);
    		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
    		
    		//Acquisisco l'oggetto listview
    		listComunicazioni = (PullToRefreshListView)findViewById(R.id.comCS_lista);
    		
    		//Scrivo il flag che indica la proveneinza dell'utente
    		SharedPreferences prefFrom = getSharedPreferences(PREFS_NAME4, Context.MODE_PRIVATE);
			// The flag is stored as the string "true", not a boolean, and nothing in this class
			// ever resets it.
			prefFrom.edit().putString(FLAG_COM, "true").commit();
    		
    		//Controllo sulla connettività: se presente eseguo il metodo
    		// The download starts only when a connection is found. Otherwise the OK button closes
    		// the activity.
    		if(Utilty.isConnected (getApplicationContext()))
    			new MyAsyncTask().execute(this);
    		else
    		{
    			//Altrimenti comunico all'utente i limiti di funzionamento senza connessione
    			AlertDialog.Builder buildAlert = new AlertDialog.Builder(this);  
    		    buildAlert.setTitle("Attenzione").setMessage("Non \u00e8 presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione torner\u00e0 alla schermata precedente.")  
    		          .setNeutralButton("OK", new DialogInterface.OnClickListener() {  
    		          public void onClick(DialogInterface dialog, int id)  
    		          {
    		        	  finish();
    		          }  
    		          }).show();
    		}     	
        }
        else
        {
        	super.onCreate(savedInstanceState);
        	setContentView(R.layout.comunicazionics);
        	finish();
        	return;
        }
        
        //Setto il 'clicklistener' per il click sulle view della listview
        listComunicazioni.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//Recupero l'id della comunicazione dalla view
				String idComunicazione = ((TextView)view.findViewById(R.id.comCS_ID)).getText().toString();
				
				//Salvo l'id della comunicazione nelle SharedPreferences per recuperarla nella seconda activity
	    		SharedPreferences pref = getSharedPreferences(PREFS_NAME2, Context.MODE_PRIVATE);
	    		// commit() writes synchronously, so the id is stored before ComunicazioniCSSingola
	    		// starts and reads it.
	    		pref.edit().putString(ID_COM, idComunicazione).commit();
	    		
	    		//Creo l'intent per il passaggio di attività
	    		Intent i = new Intent(getApplicationContext(), ComunicazioniCSSingola.class);
				startActivity(i);
				
			}        	
        });
        
        //Setto il 'listener' per l'azione di refresh
        listComunicazioni.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

	      @Override
	      public void onRefresh(PullToRefreshBase<ListView> refreshView) {
	    	  // The flag must be set before execute() so that onPreExecute skips the modal dialog.
	    	  flagRefresh = true;
	    	  new MyAsyncTask().execute(ComunicazioniCS.this);
	      }
        });	
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retval = false;
        // A repeat count of 0 means only the first press is handled, so holding the key does not
        // trigger this again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        	//Controllo sull'activity di provenienza
    		SharedPreferences prefNot = getSharedPreferences(PREFS_NAME3, Context.MODE_PRIVATE);
        	String check = prefNot.getString(CHECK_NOTIFICA, "");
        	// A missing key defaults to "", which takes the finish() branch.
        	if(check.equals("true"))
        	{
        		// When the screen was opened from a notification, the flag is reset and Main is
        		// started instead of finishing this activity.
        		getSharedPreferences(PREFS_NAME3, Context.MODE_PRIVATE).edit().putString(CHECK_NOTIFICA, "false").commit();
        		Intent mainInt = new Intent(getApplicationContext(),Main.class);
    			startActivity(mainInt);
        	}
        	else	
        		finish();

            // Returning true in both branches stops the default back handling from also running.
            retval = true;
        } else {
            retval = super.onKeyDown(keyCode, event);
        }
        return retval;
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getSupportMenuInflater().inflate(R.menu.maintot, menu);
	    //Creo il menu a partire dal file XML
	    return true;
	}
	
	 @Override
	   public boolean onOptionsItemSelected(MenuItem item) {
	      boolean retval = false;
	      switch (item.getItemId()) {
	         case android.R.id.home: //Il tasto back
	        	 finish();
	            retval = true;
	            break;
	         default:
	            retval = super.onOptionsItemSelected(item);
	            break;
	      }
	      return retval;
	   }
	 
	 @Override
	 protected void onRestart() {
	   super.onRestart();
	   // The list reloads every time the activity returns after being stopped, for example back
	   // from the detail screen. This reload does not check connectivity.
	   new MyAsyncTask().execute(this);
	 }
    
    //Classe privata che estende AsyncTask e gestisce la comunicazione di rete
	private class MyAsyncTask extends AsyncTask<Context, Integer, String> {	
		//Dichiaro la struttura dati in cui si andranno a salvare i risultati
    	SoapObject result;
    	
    	protected void onPreExecute() {
    		//Modifico e visualizzo il progressDialog
    		if(!flagRefresh)
    		{
    			// The outer field always holds the last dialog created, and that is the one
    			// onPostExecute dismisses.
    			dialog = new ProgressDialog(ComunicazioniCS.this);
        		dialog.setMessage("Aggiornamento comunicazioni...");
        		dialog.setCanceledOnTouchOutside(false);
        		dialog.show();
    		}		
    	}
		@Override
		protected String doInBackground(Context... params) {   	     	
			//Definisco le variabili necessarie alla connessione con il WebService
	    	String SOAP_ACTION = "https://ws.example/webservices/getComunicazioniCS";
	    	String METHOD_NAME = "getComunicazioniCS";
	    	// Passing no extra parameters means the service gets only the four stored codes.
	    	String[][] ParametriWS = null;
	    	//Eseguo il WebService
	    	result = Utilty.callWebService(SOAP_ACTION, METHOD_NAME, CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, ParametriWS);      
	    	// The return value is unused; the response reaches onPostExecute through the result
	    	// field.
	    	return "";	
		}

		@Override
		protected void onProgressUpdate(Integer... pValue) {		
		}
		
		@Override
		protected void onPostExecute(String pResult) { 	
			//Setto le strutture dati per le informazioni relative alle comunicazioni
			int count = (result != null) ? result.getPropertyCount() : 0;
			comID = new String[count];
			comTITOLO = new String[count];
			comDATA = new String[count];
			comLETTO = new String[count];
			
			//Controllo sul risultato della chiamata
			if(result != null && !result.toString().equals("anyType{}"))
			{				
				int totCal = result.getPropertyCount(); 
				int nonLette = 0;
				for (int i=0;i<totCal;i++){
	                // Every property is cast to SoapObject, one per message.
	                SoapObject comuniC = (SoapObject)result.getProperty(i);
	                //Acquisisco le informazioni delle comunicazioni
	                comID[i] = comuniC.getProperty("id_comunicazione").toString(); //ID
	                comTITOLO[i] = comuniC.getProperty("titolo").toString(); //TITOLO
	                // Only the first 10 characters of the date are kept, so the value must be at
	                // least 10 characters long.
	                comDATA[i] = comuniC.getProperty("dt_inserimento").toString().substring(0, 10); //DATA
	                comLETTO[i] = comuniC.getProperty("letto").toString(); //LETTO
	                if (comLETTO[i].equals("0")) nonLette++;
	            }
				// Main's dashboard shows this unread count when the user goes back to it.
				getSharedPreferences(PREFS_NAME2, Context.MODE_PRIVATE).edit().putString(COM_DALEGGERE, String.valueOf(nonLette)).commit();
			}
			else
			{
				//Visualizzo il messaggio di errore
				AlertDialog.Builder buildAlert = new AlertDialog.Builder(ComunicazioniCS.this);  
			    // The OK button closes the activity, but the empty adapter below is still set
			    // first.
			    buildAlert.setTitle("Attenzione").setMessage("Non \u00e8 presente nessuna comunicazione!")  
			          .setNeutralButton("OK", new DialogInterface.OnClickListener() {  
			          public void onClick(DialogInterface dialog, int id)  
			          {
			        	  finish();
			          }  
			          }).show();
			}
			
			//Istanza della classe dell'adapter e riempimento della listview
			adapterL = new LazyAdapterComunicazioni(ComunicazioniCS.this, comID, comTITOLO, comDATA, comLETTO);
			// A new adapter is created on every load, replacing the previous one.
			listComunicazioni.setAdapter(adapterL);
			
			if(flagRefresh == true)
			{
				listComunicazioni.onRefreshComplete();
				flagRefresh = false;
			}
			else
			{
				if(dialog.isShowing())
					dialog.dismiss();
			}
		}
    }
	
}
