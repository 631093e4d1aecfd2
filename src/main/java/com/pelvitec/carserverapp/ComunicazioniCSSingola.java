package com.pelvitec.carserverapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;

import org.ksoap2.serialization.SoapObject;

//Classe per la visione della comunicazione selezionata
public class ComunicazioniCSSingola extends SherlockActivity {

	//Campi per l'acquisizione dei dati memorizzati sul dispositivo
	public static final String PREFS_NAME = "MyLogin";
	/**
	 * This name must match the file that ComunicazioniCS writes IdComunicazione into.
	 */
	public static final String PREFS_NAME2 = "Comunicazioni";
	public static final String PREFS_NAME3 = "FeedbackSCAss";
	public static final String PREFS_NAME4 = "Feedback";
	/**
	 * Each of these files carries values to the screen opened by the matching button. The keys
	 * written here are the ones those screens read.
	 */
	public static final String PREFS_NAME5 = "SxDettt";
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_LIVELLO = "Livello";
	private static String ID_COM = "IdComunicazione";
	private static String PREF_IDINTERVENTO = "idIntervento";
	private static String PREF_CDVERBALE = "cdVerbale";
	private static String PREF_IDCASS = "idCAss";
	private static String PREF_IDINT = "idInt";
	private static String PREF_CDVERB = "cdVerb";
	private static String ID_SINISTRO = "IdSinistro";
	
	//Strutture dati per l'inserimento dei parametri
	String CodFiscale;
	String CodContratto;	
	String CodContrattoCQ;
	String CodVerifica;
	
	//Strutture dati per i dettagli della comunicazione
	String dataCom;
	String titoloCom;
	String testoCom;
	
	//Stringhe per i dati extra della comunicazione usati dai bottoni
	String cd_Fornitore;
	String cd_Intervento;
	String cd_verbale;
	String dt_Intervento;
	String cd_sinistro;
	
	//Varibili dichiarate a livello di classe 
	ProgressDialog dialog;
	ImageView btnFB_Cars;
	ImageView btnFB_Forn;
	ImageView btnAgg_Cal;
	ImageView btnVai_Sx;

	//Metodo richiamato al caricamento dell'activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        //Recupero delle informazioni dal sistema registrate nel file della propria preferenza 
        SharedPreferences pref = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String Livello = pref.getString(PREF_LIVELLO, null); 
        CodFiscale = pref.getString(PREF_CODFISCALE, null); 
        CodContratto = pref.getString(PREF_CODCONTRATTO, null); 
        CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null); 
        CodVerifica = pref.getString(PREF_CODVERIFICA, null); 
        
        //Controllo sul livello di login
        if("1".equals(Livello) || "2".equals(Livello))
        {
        	super.onCreate(savedInstanceState);
    		setContentView(R.layout.comunicazionicssingola);
    		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
    		
    		//Istanza dei vari 'ImageView'
    		btnFB_Cars = (ImageView)findViewById(R.id.comSingola_FeedBackCS);
    		btnFB_Forn = (ImageView)findViewById(R.id.comSingola_FeedBackFornitore);
    		btnAgg_Cal = (ImageView)findViewById(R.id.comSingola_AggiungiAlCalendario);
    		btnVai_Sx = (ImageView)findViewById(R.id.comSingola_VaiAlSinistro);
    		
			//Ripulisco la variabile di questa activity
    		SharedPreferences prefService = getSharedPreferences(PREFS_NAME5, Context.MODE_PRIVATE);
    		// The sinistro id is cleared on every creation, so only btnVai_Sx writes a value here.
    		prefService.edit().putString(ID_SINISTRO, "").commit();
    		
    		//Controllo sulla connettività: se presente eseguo il metodo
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
        	setContentView(R.layout.comunicazionicssingola);
        	finish();
        	return;
        }
		
        //Listener per il click su Feedback fornitore
        btnFB_Forn.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
					//Salvo i dati del fornitore nelle SharedPreferences per recuperarli nell'activity del feedback
		    		SharedPreferences pref = getSharedPreferences(PREFS_NAME3, Context.MODE_PRIVATE);
		    		// The three codes are written in a single commit before the feedback screen
		    		// starts.
		    		pref.edit()
		    		.putString(PREF_IDCASS, cd_Fornitore)
		    		.putString(PREF_IDINT, cd_Intervento)
		    		.putString(PREF_CDVERB, cd_verbale).commit();
		    		
		    		//Creo l'intent per il passaggio di attività
		    		Intent i = new Intent(getApplicationContext(), FeedbackSingoloCAss.class);
					startActivity(i);
	            }
	        });
        
        //Listener per il click su Feedback CarServer
        btnFB_Cars.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
					//Salvo i dati dell'intervento nelle SharedPreferences per recuperarli nell'activity del feedback
		    		SharedPreferences pref = getSharedPreferences(PREFS_NAME4, Context.MODE_PRIVATE);
		    		pref.edit()
		    		.putString(PREF_IDINTERVENTO, cd_Intervento)
		    		.putString(PREF_CDVERBALE, cd_verbale)
		    		.commit();
		    		
		    		//Creo l'intent per il passaggio di attività
		    		Intent i = new Intent(getApplicationContext(), FeedbackCars.class);
					startActivity(i);
	            }
	        });
        
        //Listener per aggiungere l'intervento al calendario
        btnAgg_Cal.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {        	
	            	//Estraggo i dati della data dalla variabile di questa istanza
	            	String anno = dt_Intervento.substring(6,10);
	            	String mese = dt_Intervento.substring(3, 5);
	            	String giorno = dt_Intervento.substring(0, 2);
	            	String ora = dt_Intervento.substring(11, 13);
	            	String minuti = dt_Intervento.substring(14, 16);
	            	
	            	//Creo l'oggetto Calendar (necessita ore in formato 24h)
	            	Calendar cal = Calendar.getInstance();        
	            	// Calendar months start at 0, so a month text of "03" becomes 2. Seconds and
	            	// milliseconds keep the current time's values, because set() does not touch
	            	// them.
	            	cal.set(Integer.valueOf(anno), Integer.valueOf(mese)-1, Integer.valueOf(giorno), Integer.valueOf(ora), Integer.valueOf(minuti));

	           	 	//Eseguo l'intent
	            	Intent intent = new Intent(Intent.ACTION_EDIT);
	        	    // This opens the calendar app's event editor with prefilled values; the user
	        	    // still confirms the event there.
	        	    intent.setType("vnd.android.cursor.item/event");
	        	    intent.putExtra("beginTime", cal.getTimeInMillis());
	        	    intent.putExtra("allDay", false);
	        	    // The end time is the start plus 3,600,000 ms, which is one hour.
	        	    intent.putExtra("endTime", cal.getTimeInMillis()+60*60*1000); //Perdura un'ora
	        	    // The event title is the message content, not its title.
	        	    intent.putExtra("title", testoCom);
	        	    startActivity(intent);           	
	            }
	        });
        
        //Listener per andare al dettaglio del sinistro
        btnVai_Sx.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
					//Salvo l'id del sinistro nelle SharedPreferences per recuperarlo nell'activity di dettaglio
		    		SharedPreferences pref = getSharedPreferences(PREFS_NAME5, Context.MODE_PRIVATE);
		    		// commit() completes before the detail screen starts and reads IdSinistro.
		    		pref.edit().putString(ID_SINISTRO, cd_sinistro).commit();
		    		
		    		//Creo l'intent per il passaggio di attività
		    		Intent i = new Intent(getApplicationContext(), SinistriInCorsoDettaglio.class);
					startActivity(i);
	            }
	        });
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
    
    //Classe privata che estende AsyncTask e gestisce la comunicazione di rete
	private class MyAsyncTask extends AsyncTask<Context, Integer, String> {	
		//Dichiaro la struttura dati in cui si andranno a salvare i risultati
    	SoapObject result;
    	/**
    	 * The id is read in doInBackground. It is null if ComunicazioniCS never stored it.
    	 */
    	String idComunzicaz = "";
    	
    	protected void onPreExecute() {
    		//Modifico e visualizzo il progressDialog
    		dialog = new ProgressDialog(ComunicazioniCSSingola.this);
    		dialog.setMessage("Attendere prego...");
    		dialog.setCanceledOnTouchOutside(false);
    		dialog.show();
    	}
		@Override
		protected String doInBackground(Context... params) {   	     	
			//Acquisisco l'idx passato dalla precedente activity
	    	SharedPreferences pref = getSharedPreferences(PREFS_NAME2, Context.MODE_PRIVATE);
	    	idComunzicaz = pref.getString(ID_COM, null);
			//Definisco le variabili necessarie alla connessione con il WebService
	    	String SOAP_ACTION = "https://ws.example/webservices/getComunicazioneCSSingola";
	    	String METHOD_NAME = "getComunicazioneCSSingola";
	    	// This builds a single name/value pair, {"id", idComunzicaz}, passed to the service
	    	// along with the stored codes.
	    	String[][] ParametriWS = new String[1][2];
	    	int k = 0;
	    	ParametriWS[k][0] = "id";
	   	 	ParametriWS[k][1] = idComunzicaz;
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
			//Controllo sul risultato della chiamata
			if(result != null)
			{				
                //Acquisisco le informazioni della comunicazione
			    dataCom = result.getPropertyAsString("dt_inserimento");
                titoloCom = result.getPropertyAsString("titolo");
                testoCom = result.getPropertyAsString("contenuto");
                
                //Riempio le view con le informazioni scaricate
                TextView txtData = ((TextView)findViewById(R.id.comSingola_Data));
                // Only the first 10 characters of the date are shown, so the value needs at least
                // 10 characters.
                txtData.setText(dataCom.substring(0, 10));

                TextView txtTitolo = ((TextView)findViewById(R.id.comSingola_Testo));
                txtTitolo.setText(titoloCom);
                
                TextView txtTesto = ((TextView)findViewById(R.id.comSingola_Titolo));
                txtTesto.setText(testoCom);
                
                //Acquisisco il 'message_type
                String messageType = result.getPropertyAsString("message_type");
                
                //Controllo sul messaggio ed eventuale scaricamento dati extra
                if(messageType != null && messageType.length() != 0)
                {
                	//Messaggio FB fornitore
                	if(messageType.equals("fb_fornitore"))
                	{
                		cd_Fornitore = result.getPropertyAsString("cd_fornitore");
                		cd_Intervento = result.getPropertyAsString("cd_intervento");
                		cd_verbale = result.getPropertyAsString("cd_verbale");
                		
                		//Visualizzo il bottone corrispondente
                		btnFB_Forn.setVisibility(View.VISIBLE);
                	}
                	//Messaggio FB CarServer
                	else if(messageType.equals("fb_carserver"))
                	{
                		cd_Intervento = result.getPropertyAsString("cd_intervento");
                		cd_verbale = result.getPropertyAsString("cd_verbale");
                		
                		//Visualizzo il bottone corrispondente
                		btnFB_Cars.setVisibility(View.VISIBLE);
                	}
                	//Messaggio di intervento
                	else if(messageType.equals("com_intervento"))
                	{
                		dt_Intervento = result.getPropertyAsString("dt_intervento");
                		
                		//Visualizzo il bottone corrispondente
                		btnAgg_Cal.setVisibility(View.VISIBLE);
                	}
                	//Messaggio di dettaglio sinistro
                	else if(messageType.equals("dett_sx"))
                	{
                		cd_sinistro = result.getPropertyAsString("cd_sinistro");
                		
                		//Visualizzo il bottone corrispondente
                		btnVai_Sx.setVisibility(View.VISIBLE);
                	}
                }
			}

			//Faccio scomparire il progress
			if(dialog.isShowing())
				dialog.dismiss();
				
		}
    }
	
}
