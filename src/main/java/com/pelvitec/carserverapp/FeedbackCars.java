package com.pelvitec.carserverapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.KeepAliveHttpsTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * Sends a rating and a note about the app, tied to the intervention and report ids stored in the
 * "Feedback" preferences. Those ids are cleared once the service has answered.
 */
public class FeedbackCars extends SherlockActivity 
{	
	// nomi delle preferenze utilizzate per salvare i valori del LOGIN e dell'intervento selezionato
	public static final String PREFS_NAME = "MyLogin";
	public static final String PREFS_NAME4 = "Feedback";
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_IDINTERVENTO = "idIntervento";
	private static String PREF_CDVERBALE = "cdVerbale";
	
	// parametri per il webservice
	String CodFiscale, CodContratto, CodContrattoCQ, CodVerifica;
	
	// oggetto che mostra il messaggio di attesa in attesa di ricevere dati dal WS
	ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
				
		// setto i valori delle variabili leggendo dalle preferenze
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //nasconde la tastiera virtuale
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		CodFiscale = pref.getString(PREF_CODFISCALE, null);
		CodContratto = pref.getString(PREF_CODCONTRATTO, null);
		CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);
		CodVerifica = pref.getString(PREF_CODVERIFICA, null);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_cars);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //nasconde la tastiera virtuale
		
		// instanzio il bottone che invia il feedback
		ImageView btnInvia = (ImageView) findViewById(R.id.feedbackCars_BtnInvia);
		  
		btnInvia.setOnClickListener(new View.OnClickListener()
	    {	
	        public void onClick(View v)
	        {	        			  
	        	Boolean Connessione = false;
	        	    	        	
	            // Controllo la presenza di connessione
				Connessione = Utilty.isConnected(getApplicationContext());
				
				// Controllo che ci sia una connessione dati
				if (Connessione) {	
				
		        	// A new task is created on each click, because an AsyncTask instance can be
		        	// executed only once.
		        	new MyAsyncTask().execute(FeedbackCars.this);
					
				} else {
					new AlertDialog.Builder(FeedbackCars.this).setTitle("Attenzione").setMessage("Non è presente alcuna connessione, quindi non è possibile inviare il feedback.")
			        .setNeutralButton("OK", new DialogInterface.OnClickListener()
			        {
			            @Override
			            public void onClick(DialogInterface dialog, int id) {
			            	// When offline, OK closes the screen, so the typed note and rating are
			            	// not kept.
			            	finish();
			            }
			        }).show();	
				}
	        }    	
	    });
	    
	}
	
	// -----------------------------------------------------------------------------------------------
	// ---- Metodi e procedure per gestione MENU' presente nell'ActionBar, che viene costruita tramite il 
	// ---- metodo onCreateOptionsMenu
	// -----------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.maintot, menu);
	    return true;
	}
	
  	// -----------------------------------------------------------------------------------------------
	// ---- Intercetto cosa accade quando si seleziona un item dell'Action Bar
	// -----------------------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId())
	    {
	    case android.R.id.home:
	    	finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	// -----------------------------------------------------------------------------------------------
	// ---- Task Assicnrono per eseguire il richimamo al Webservice in BACKGROUND
	// -----------------------------------------------------------------------------------------------
	private class MyAsyncTask extends AsyncTask<Context, Integer, String> {

		String resultWS;
		// letti dalla schermata sul thread principale
		String note, punteggio;
		
		@Override
        protected void onPreExecute() 
        {
        	dialog = new ProgressDialog(FeedbackCars.this);
    		// impostazioni progress bar per l'inserimento
    		dialog.setMessage("Attendere prego...");
    		dialog.setCanceledOnTouchOutside(false);
    		dialog.show();
			
			EditText txtNote = (EditText) findViewById(R.id.feedbackCars_Note);
			note = txtNote.getText().toString();
			RatingBar ratingBar = (RatingBar) findViewById(R.id.feedbackCars_ratingBar);
			// getRating returns a float, so String.valueOf gives text such as "3.5" or "4.0".
			punteggio = String.valueOf(ratingBar.getRating());
			// Keeps only the first character, so "3.5" is sent as "3" and "4.0" as "4".
			punteggio = punteggio.substring(0, 1);
        }

		@Override
		protected String doInBackground(Context... params) 
		{
			
			SharedPreferences pref = getSharedPreferences(PREFS_NAME4, 0);
			// Empty string when no intervention is stored; it is sent to the service as is.
			String cdInterv = pref.getString(PREF_IDINTERVENTO, "");	    				
			String cdVerb = pref.getString(PREF_CDVERBALE, "");
			
			String SOAP_ACTION = "https://service.example/webservices/insertFeedBack";
			String NAMESPACE = Utilty.getNAMESPACE();
			String METHOD_NAME = "insertFeedBack";
			
			String HOST = Utilty.getHost();
			String FILE = Utilty.getFile();	
					
			// specificare la request e i parametri che si vogliono passare al WS
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			// Supplier and feedback type are fixed for this screen; only the score, the note and
			// the two ids change between calls.
			request.addProperty("cd_fornitore", "0");
			request.addProperty("nu_punteggio", punteggio);
			request.addProperty("cd_tipo_feedback", "2");
			request.addProperty("de_note", note);
			request.addProperty("cd_intervento", cdInterv);
			request.addProperty("cd_verbale", cdVerb);
			
			// 110 = SOAP 1.1
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);

			// labels[i] is sent with values[i], so both arrays must keep the same order. The loop
			// runs over labels.length, so values needs at least as many entries.
			String[] labels = { "CodFis", "CodContratto",
				"CodcontrattoCQ", "CodVerifica", "User", "Password" };
			String[] values = { CodFiscale, CodContratto,
		    		    CodContrattoCQ, CodVerifica, Utilty.getUSER(), Utilty.getPASSWORD()};

			// DEFINIZIONE E INIZIALIZZAZIONE DEL HEADER
			Element authHeader = new Element().createElement(NAMESPACE, "AuthHeader");

			// PASSO IN FOR PER INSERIRE TUTTE LE VARIABILI
			int numEl = labels.length; // or values.length; make sure labels and
			// values are of same length
			for (int i = 0; i < numEl; i++) {
				// variabile temporanea per poter creare il campo da inserire nel
				// xml dell'header
				Element utentele = new Element().createElement(NAMESPACE,
						labels[i]);
				// inserisco il valore dell'elemento
				utentele.addChild(Node.TEXT, values[i]);
				// Each pair becomes a child element of AuthHeader, in the order listed above.
				authHeader.addChild(Node.ELEMENT, utentele);
			}

			Element[] headers = new Element[1];
			headers[0] = authHeader;
			envelope.headerOut = headers;
			// setto l'envelope come una busta che contiene tutta la REQUEST
			envelope.setOutputSoapObject(request);
			// Sets ksoap2 to the encoding that .NET web services expect.
			envelope.dotNet = true;

			// The call goes over HTTPS on port 443 with the timeout from Utilty. On any failure
			// resultWS stays null, and onPostExecute tells the user.
			try {
					// effettuo chiamata
					KeepAliveHttpsTransportSE androidHttpTransport = new KeepAliveHttpsTransportSE(HOST, 443, FILE, Utilty.getTimeOut());

					androidHttpTransport.call(SOAP_ACTION, envelope);

					// ora che la chiamata è andata a buon fine leggo il messaggio 
					resultWS = envelope.getResponse().toString();
				
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("CATCH");
				
			}
			return "";
	    }
		
		@Override
        protected void onProgressUpdate(Integer... progress) {
			
        }


        @Override
        protected void onPostExecute(String result) {	        	
        	
        	// A failed call keeps the stored ids and the screen, so the user can send again.
        	if (resultWS == null) {
        		new AlertDialog.Builder(FeedbackCars.this).setTitle("Attenzione").setMessage("Non è stato possibile inviare il feedback.\nRiprovare più tardi.")
        		.setNeutralButton("OK", null).show();
        	} else {
        	// Once the service has answered, the stored ids are cleared, so a later send from
        	// this screen goes out with empty ids.
        	SharedPreferences pref = getSharedPreferences(PREFS_NAME4, 0);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(PREF_IDINTERVENTO, "");
			editor.putString(PREF_CDVERBALE, "");
			editor.commit();
        	
	    	// Shows the text returned by the service; OK closes the screen.
	    	new AlertDialog.Builder(FeedbackCars.this).setMessage(resultWS)
            .setNeutralButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                	finish();
                }
            }).show();	
        	}
						
			if (dialog.isShowing()) {
				dialog.dismiss();							
			}
			
        }
	}
}
