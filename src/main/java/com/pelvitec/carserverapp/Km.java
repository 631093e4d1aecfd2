/*
 * Shows the contract's current mileage and lets the user send a new reading, but only when the
 * access level stored in the "MyLogin" preferences is "1" or "2". Any other level closes the
 * activity right after setting the layout. When a connection is available, MyAsyncTask fetches the
 * current km and date through Utilty.callWebService and fills the labels. The add button checks
 * the typed value against that label, then runs MyAsynTaskAggiorna, which builds its own SOAP
 * request with an AuthHeader and sends it over HTTPS. Both tasks use the codes read in onCreate
 * and share the dialog field, and a "true" reply restarts the screen so the new value is loaded.
 */
package com.pelvitec.carserverapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.KeepAliveHttpsTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class Km extends SherlockActivity{
	
	// DICHIARAZIONE ACTIVITY e UTILITA
	public static final String PREFS_NAME = "MyLogin";
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_LIVELLO = "Livello";
	/**
	 * Login codes copied from preferences in onCreate; each is null if its key was never stored,
	 * and all four go into every web service call.
	 */
	String CodFiscale,CodContratto, CodContrattoCQ, CodVerifica;
	/**
	 * Last accepted reading, set on the UI thread just before MyAsynTaskAggiorna starts and read
	 * by its doInBackground as nu_km.
	 */
	int valAttuale;
	
	/**
	 * Shared by both tasks: each onPreExecute replaces it with a new dialog and each onPostExecute
	 * dismisses it.
	 */
	ProgressDialog dialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		final SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		final String Livello= pref.getString(PREF_LIVELLO, null);
		this.CodFiscale = pref.getString(PREF_CODFISCALE, null);
		this.CodContratto = pref.getString(PREF_CODCONTRATTO, null);
		this.CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);
		this.CodVerifica = pref.getString(PREF_CODVERIFICA, null);
		
		// The constant goes first in equals, so a missing Livello (null) just fails the check
		// instead of throwing.
		if("1".equals(Livello) || "2".equals(Livello)){		// Permesso di accedere a questa activity
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.km);
        // Keeps the soft keyboard hidden when the screen opens, even though the layout has an
        // input field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        
        // AVVIO L'ASYNCTASK PER IL SUC CARICAMENTO
        
        if (Utilty.isConnected(getApplicationContext())) {    // Se c'è connessione
			
            // The km label stays as in the layout until this task's onPostExecute fills it.
            new MyAsyncTask().execute(Km.this);
			
		} else {											// Se non ci sono dati e la connessione è assente
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Attenzione")
			       .setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.")
			       .setNeutralButton("OK",  new DialogInterface.OnClickListener() {
				
						@Override
						public void onClick(DialogInterface dialog, int which) {					
							// Closing returns to the previous screen, because without a connection
							// nothing can be shown.
							finish();
						}
					});
			builder.show();
		}
        
		} else{
			// The layout is set even on the refused path, because the button lookups after this
			// if/else run in both branches and need their views.
			super.onCreate(savedInstanceState);
			setContentView(R.layout.km);
			finish();
		}
        
        
        // BOTTONE PER RESOCONTO KM INSERITI
        ImageView btnResoconto = (ImageView) findViewById(R.id.btn_kmResoconto);
        btnResoconto.setOnClickListener(new View.OnClickListener() {						
			@Override																	
			public void onClick(View arg0) {											
				Intent i = new Intent(getApplicationContext(), KmResoconto.class);			
		    	startActivity(i);									
			}										
		});
        
        // BOTTONE PER INSERIMENTO NUOVO VALORE 
    	ImageView btnAgg = (ImageView) findViewById(R.id.btn_kmAggiungi);
    	btnAgg.setOnClickListener(new View.OnClickListener() {						// Aggiorno
			@Override																
			public void onClick(View arg0) {
				
				TextView txtNewKm = (TextView)findViewById(R.id.txt_kmNewKM);
				
				// An empty field only shows a message, and nothing is sent.
				if (txtNewKm.getText().toString().length() == 0) {			// Se il valore è vuoto
					AlertDialog.Builder builder = new AlertDialog.Builder(Km.this);
						
					builder.setTitle("Attenzione").setMessage("Prima di effettuare l'aggiornamento bisogna inserire i KM");
						 
					AlertDialog alert = builder.show();
						 
				} else {
					// matches needs the whole text to be digits; the empty case is already handled
					// above, so at least one digit is present here.
					if(txtNewKm.getText().toString().matches("[0-9]*")) {	// Se contiene solo cifre
						TextView valPrec = (TextView)findViewById(R.id.lbl_kmNumero);
						// The previous value comes from the label that MyAsyncTask filled, so this
						// relies on that label holding plain digits.
						int	valPrecNum = Integer.parseInt(valPrec.getText().toString());
						valAttuale = Integer.parseInt(txtNewKm.getText().toString());
						int deltaValori = valAttuale - valPrecNum;
						
						// Only an increase of at most 100000 is accepted. With 50000 shown, 50001
						// to 150000 pass, while 50000 (no change) and 150001 are rejected.
						if(valAttuale > valPrecNum && deltaValori <= 100000){
							
							// AVVIO L'ASYNCTASK PER IL SUC CARICAMENTO
					        
					        if (Utilty.isConnected(getApplicationContext())) {    // Se c'è connessione
								
					            // The task reads valAttuale, which was set just above.
					            new MyAsynTaskAggiorna().execute(Km.this);
								
							} else {											// Se non ci sono dati e la connessione è assente
								AlertDialog.Builder builder = new AlertDialog.Builder(Km.this);
								builder.setTitle("Attenzione")
								       .setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.")
								       .setNeutralButton("OK",  new DialogInterface.OnClickListener() {
									
											@Override
											public void onClick(DialogInterface dialog, int which) {					
												finish();
											}
										});
								builder.show();
							}
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(Km.this);
							builder.setTitle("Attenzione").setMessage("Il kilometraggio inserito non può essere uguale, inferiore o superiore di 100.000 km a quello attuale");
							AlertDialog alert = builder.show();
						}
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(Km.this);
						 builder.setTitle("Attenzione")
						 	    .setMessage("Il chilometraggio attuale deve essere un valore numerico!")
						 	    .setNeutralButton("OK",  new DialogInterface.OnClickListener() {
								
									@Override
									public void onClick(DialogInterface dialog, int which) {		
									}
								});					
						 AlertDialog alert = builder.show();
					}
				}
			}
		});
	}
	
	// BARRA SUPERIORE APPLICAZIONE
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.maintot, menu);
	    return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
	        case android.R.id.home:
	            // Goes back to the parent activity of this screen rather than simply finishing it.
	            NavUtils.navigateUpFromSameTask(this);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }	
	}
	
	// FINE BARRA SOPRIORE  APPLICAZIONE
	
	
	// FUNZIONI PER GESTIRE LA CHIUSURA ALTERNATIVA LA PRINCIPALE
    protected void onResume(Bundle savedInstanceState){
    	// Ends the whole application process at once.
    	android.os.Process.killProcess(android.os.Process.myPid());
    }
    protected void onRestart(Bundle savedInstanceState){
    	android.os.Process.killProcess(android.os.Process.myPid());
    }
	
	
    
    // ASYNCTASK KM
	private class MyAsyncTask extends AsyncTask<Context, Integer, String> {
				
		/**
		 * Reply from Utilty.callWebService, written in doInBackground and read in onPostExecute;
		 * null means no data.
		 */
		SoapObject result;
			
		@Override																									
		protected void onPreExecute(){																								
			dialog = new ProgressDialog(Km.this);													
			dialog.setMessage("Attendere prego...");
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
		 
		@Override																							
		protected String doInBackground(Context... arg0) {										
							
				String SOAP_ACTION = "https://ws.example/webservices/getChilometraggio";													
				String METHOD_NAME = "getChilometraggio";				
				
				
				// Each row is a name/value pair for the service; adding a parameter means adding a
				// row.
				String[][] ParametriWS = new String[1][2];		//SE DEVO INSERIRE PARAMETRI  extra metto [1][x soggeto a modifica]
			
				ParametriWS[0][0] = "CodContratto";					//NOME PARAMETRO SENZA @	
				ParametriWS[0][1] = CodContratto;					// VALORE STRINGA
							
							
				// The reply is kept in the field rather than returned, so the returned String
				// carries nothing.
				result = Utilty.callWebService(SOAP_ACTION, METHOD_NAME, CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, ParametriWS);
				
				return "";
		}
		
		@Override																						
	    protected void onProgressUpdate(Integer... values){
			 
	    }
		 
		@Override																					
		protected void onPostExecute(String result0){
			
			if (result != null) {			 
				TextView txtKm  = (TextView)findViewById(R.id.lbl_kmNumero);
				txtKm.setText("");
				// The add button later parses this text as the previous reading.
				txtKm.setText(result.getProperty("km").toString());
				
				TextView txtKmData  = (TextView)findViewById(R.id.lbl_kmData);

				// Only the first 10 characters of the date value are shown.
				txtKmData.setText(result.getProperty("data").toString().substring(0, 10));
			} else {
				ImageView btn = (ImageView)findViewById(R.id.btn_kmResoconto);
				// With no reply the history button is hidden, and the km label keeps its layout
				// text.
				btn.setVisibility(View.GONE);
			}
			// Dismissed only if still showing.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
		}

	}
	
	// ASYNCTASK INSERIMENTO KM
		private class MyAsynTaskAggiorna extends AsyncTask<Context, Integer, String> {
		
			/**
			 * Stays "" if the call throws, so onPostExecute matches neither branch and only closes
			 * the progress dialog.
			 */
			String resultBol = "";
		
			@Override																									
			protected void onPreExecute(){																								
				dialog = new ProgressDialog(Km.this);													
				dialog.setMessage("Inserimento KM in corso...");
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
			
			@Override																							
			protected String doInBackground(Context... arg0) {										
			
				String SOAP_ACTION = "https://ws.example/webservices/insertChilometraggio";													
				String NAMESPACE = Utilty.getNAMESPACE();
				String METHOD_NAME = "insertChilometraggio";			 
				String HOST= Utilty.getHost();
				String FILE = Utilty.getFile();

				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME); 
				
				// PARAMETRI WS
				request.addProperty("nu_km", valAttuale);
				request.addProperty("CodContratto", CodContratto);
		
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope (SoapEnvelope.VER11);
				// The two arrays are paired by index: element k is named authHeaderElementName[k]
				// and holds authHeaderValue[k], so they must keep the same length and order.
				String authHeaderElementName[] = new String[]{"CodFis", "CodContratto", "CodcontrattoCQ", "CodVerifica", "User", "Password"};
				
				String authHeaderValue[] = new String[]{CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, Utilty.getUSER(), Utilty.getPASSWORD()};
				
				int authHeaderLength = authHeaderElementName.length;
				Element[] header = new Element[1];
				// A single AuthHeader element gets one child per pair and becomes the only
				// outgoing SOAP header.
				Element AuthHeader = new Element().createElement(NAMESPACE, "AuthHeader"); 
				Element soapuser = null;
				
				for(int k=0; k < authHeaderLength;k++){
					soapuser = new Element().createElement(NAMESPACE, authHeaderElementName[k]);        
					soapuser.addChild(Node.TEXT, authHeaderValue[k]);         
					AuthHeader.addChild(Node.ELEMENT, soapuser);
				}
				header[0] = AuthHeader;
				envelope.headerOut = header;
				
				envelope.setOutputSoapObject(request);   
				
				// Makes ksoap2 serialize the request in the form .NET web services expect.
				envelope.dotNet=true;
				try {
					// The port is fixed at 443, while host, path and timeout come from Utilty.
					KeepAliveHttpsTransportSE ht = new KeepAliveHttpsTransportSE(HOST, 443 , FILE, Utilty.getTimeOut());									
					ht.call(SOAP_ACTION, envelope);
						
					// The response text is compared with "true" and "false" after the task
					// finishes.
					resultBol = envelope.getResponse().toString();
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure is only logged and leaves resultBol at "".
					System.out.println("CATCH");
		
				}  
		
				return "";
		
			}
	 
			@Override																						
		    protected void onProgressUpdate(Integer... values){
		 
		    }
	 
			@Override																					
			protected void onPostExecute(String result){													
			
				// matches needs the whole text to be exactly "true"; any other value shows no
				// message.
				if(resultBol.matches("true")){
					AlertDialog.Builder builder = new AlertDialog.Builder(Km.this);
					 builder.setTitle("Aggiornamento chilometraggio eseguito con successo")
					 		.setMessage("Grazie per avere inserito i KM" + "\n"
					 				+ "Grazie ad un aggiornamento periodico del chilometraggio puoi aiutarci a fornirti un servizio migliore.")
					 		.setNeutralButton("OK",  new DialogInterface.OnClickListener() {
							
					 			public void onClick(DialogInterface dialog, int which) {					
					 				// Finishing and relaunching with the same intent runs onCreate
					 				// again, so MyAsyncTask reloads the updated km.
					 				finish();
					 				startActivity(getIntent());
					 			}
					 		});
					 builder.create();
					 builder.show();
				} else if(resultBol.matches("false")){
					AlertDialog.Builder builder = new AlertDialog.Builder(Km.this);
					 builder.setTitle("Attenzione")
					        .setMessage("Errore durante l'aggiornamento del chilometraggio");
					 builder.create();
					 builder.show();
				}		 
				
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				 
			}
	 
		}
	
}
