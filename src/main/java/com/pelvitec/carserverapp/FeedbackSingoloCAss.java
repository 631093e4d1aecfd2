/*
 * Shows one service centre and lets the user send a rating and a note about it. onCreate reads the
 * login codes from "MyLogin" and, if a connection is available, reads the centre id that the list
 * screen stored under idCAss in "FeedbackSCAss". It then starts MyAsyncTaskGetCAss, which fetches
 * the centre through Utilty.callWebService and displays its name. The send button starts
 * MyAsyncTask, which takes the note and rating on the UI thread and builds a SOAP 1.1 request with
 * an AuthHeader. It posts that request over HTTPS and shows the reply. The two tasks keep separate
 * progress dialogs, dialog2 for loading and dialog for sending.
 */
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
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.KeepAliveHttpsTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class FeedbackSingoloCAss extends SherlockActivity {

	public static final String PREFS_NAME = "MyLogin";
	/**
	 * Same file the list screen writes the centre id to; the send task also reads and clears idInt
	 * and cdVerb here.
	 */
	public static final String PREFS_NAME3="FeedbackSCAss";

	/**
	 * Used by the send task; dialog2 is used by the load task, so each task dismisses only its own
	 * dialog.
	 */
	ProgressDialog dialog;
	ProgressDialog dialog2;
	/**
	 * IDSCAss is set only in the connected branch of onCreate, and the send task sends it as
	 * cd_fornitore.
	 */
	String CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, IDSCAss,nomeCAss;
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_IDCASS="idCAss";
	private static String PREF_IDINT="idInt";
	private static String PREF_CDVERB="cdVerb";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Restore preferences
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);

		// Prendo CodFiscale
		CodFiscale = pref.getString(PREF_CODFISCALE, null);

		// Prendo CodContratto
		CodContratto = pref.getString(PREF_CODCONTRATTO,
				null);

		// Prendo CodContratto CQ
		CodContrattoCQ = pref.getString(
				PREF_CODCONTRATTOCQ, null);

		// Prendo CodVerifica
		CodVerifica = pref.getString(PREF_CODVERIFICA,
				null);

		
		

		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_singolocentroassistenza);

		 // Keeps the soft keyboard closed when the screen opens, even though it contains the note
		 // field.
		 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		//Abilito la back-navigation
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Controllo connessione
		if (Utilty.isConnected(getApplicationContext())) {
			
			//Prendo idCAss in preferences
			SharedPreferences pref2 = getSharedPreferences(PREFS_NAME3, 0);
			// Defaults to "0" when no centre was stored, and that value is then sent as the id
			// parameter.
			IDSCAss = pref2.getString(PREF_IDCASS, "0");
			
						new MyAsyncTaskGetCAss().execute(this);

					} else {
						// The centre is not loaded without a connection, and OK closes the screen.
						new AlertDialog.Builder(this)
								.setTitle("Attenzione")
								.setMessage(
										"Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.")
								.setNeutralButton("OK",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
												finish();
											}
										}).show();

					}
		
			
			// The send button is wired on both paths above, including while the no-connection
			// dialog is showing.
			ImageView btnInvia= (ImageView)findViewById(R.id.feedbackSCAss_BtnInvia);
			btnInvia.setOnClickListener(new View.OnClickListener(){
				
			@Override
			public void onClick(View v) {
				
				//Controllo connessione
				if (Utilty.isConnected(getApplicationContext())) {
					// The connection is checked again at click time, since it may have changed
					// since the screen opened.
					new MyAsyncTask().execute(FeedbackSingoloCAss.this);
					
				} 
				else{
					new AlertDialog.Builder(FeedbackSingoloCAss.this)
					.setTitle("Attenzione")
					.setMessage(
							"Non è presente alcuna connessione, quindi non è possibile inviare il feedback.")
					.setNeutralButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int id) {
									// OK here closes the whole screen, discarding the typed note
									// and rating.
									finish();
								}
							}).show();
					
			}}});
			
			
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.maintot, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up navigation just finishes; since the list screen finished itself before starting this
		// one, the user returns to the activity below it.
		case android.R.id.home: // Se l'utente fa click sul pulsante
			// della Home
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	
	/////////////////Classe asincrona per uso Web Service/////////////////////////////////
	private class MyAsyncTaskGetCAss extends AsyncTask<Context, Integer, String> {
		SoapObject result;

		@Override
		protected void onPreExecute() {
			dialog2 = new ProgressDialog(FeedbackSingoloCAss.this);
			dialog2.setMessage("Attendere prego...");
			dialog2.setCanceledOnTouchOutside(false);
			dialog2.show();

		}

		@Override
		protected String doInBackground(Context... params) {
			
			// Creo l'oggetto di ricerca per il Web Service
			String SOAP_ACTION = "https://webservice.example/webservices/getServManutenzioneSingolo";
			String METHOD_NAME = "getServManutenzioneSingolo";
			// A single parameter, the centre id, identifies which centre to fetch.
			String[][] ParametriWS = new String[1][2];

			ParametriWS[0][0] = "id";
			ParametriWS[0][1] = IDSCAss;

			

			result = Utilty.callWebService(SOAP_ACTION, METHOD_NAME,
					CodFiscale, CodContratto, CodContrattoCQ, CodVerifica,
					ParametriWS);

			return "";
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result2) {
			
				// An empty ksoap2 response prints as "anyType{}" and is handled like null, showing
				// the not-found dialog that closes the screen.
				if (result != null && !result.toString().equals("anyType{}")) {
					
					// Only the centre's name is used from the response.
					nomeCAss = result.getPropertyAsString("nome");
					
					//Stampo nome
					TextView txNome= (TextView)findViewById(R.id.feedbackSCAss_TESTO0);
					txNome.setText(nomeCAss);

			} else {

				// Avvisa
				new AlertDialog.Builder(FeedbackSingoloCAss.this)
						.setTitle("Attenzione!")
						.setMessage("Nessun centro di assistenza trovato!")
						.setNeutralButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										finish();
									}
								}).show();

			}
				// Runs after either branch, so the loading dialog is closed whether or not a
				// centre was found.
				if (dialog2.isShowing()) {
					dialog2.dismiss();
				}}
	}
	
	// Classe asincrona per uso Web Service - Insert FeedBack

	private class MyAsyncTask extends AsyncTask<Context, Integer, String> {
		/**
		 * This stays null if the call throws, and onPostExecute then shows the failure dialog.
		 */
		String resultWS;
		// letti dalla schermata sul thread principale
		String note, punteggio;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(FeedbackSingoloCAss.this);
			dialog.setMessage("Attendere prego...");
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			EditText txtNote= (EditText)findViewById(R.id.feedbackSCAss_Note);
			note = txtNote.getText().toString();
			
			punteggio="";
			//Prendo value Ratingbar
			RatingBar ratingBar= (RatingBar)findViewById(R.id.feedbackSCAss_ratingBar);
			// getRating returns a float, so String.valueOf gives text such as "3.5" or "5.0".
			punteggio=String.valueOf(ratingBar.getRating());
			
			// Keeps only the first character: "3.5" becomes "3" and "5.0" becomes "5", so a half
			// star is dropped.
			punteggio=punteggio.substring(0,1);
		}

		@Override
		protected String doInBackground(Context... params) {
			
			//Prendo dati dalle preference
			SharedPreferences pref = getSharedPreferences(PREFS_NAME3, 0);
			// The intervention and report codes default to empty strings when none were stored.
			// They are cleared again once the service has answered.
			String cdInterv = pref.getString(PREF_IDINT,"");
			String cdVerb = pref.getString(PREF_CDVERB,"");
			
			String SOAP_ACTION = "https://webservice.example/webservices/insertFeedBack";

			// Namespace, host and service path come from Utilty, and the request is built here
			// instead of through Utilty.callWebService.
			String NAMESPACE = Utilty.getNAMESPACE();
			String METHOD_NAME = "insertFeedBack";
			String HOST = Utilty.getHost();
			String FILE = Utilty.getFile();
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

			request.addProperty("cd_fornitore", IDSCAss);
			request.addProperty("nu_punteggio", punteggio);
			// This screen always sends feedback type "1".
			request.addProperty("cd_tipo_feedback", "1");
			request.addProperty("de_note", note);
			request.addProperty("cd_intervento", cdInterv);
			request.addProperty("cd_verbale", cdVerb);

			// SOAP 1.1
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapSerializationEnvelope.VER11);
			
			
			
			// HeaderT and HeaderTVal are paired by index; each pair becomes a child of AuthHeader
			// carrying the value as text, e.g. CodFis holding CodFiscale.
			String HeaderT[] = new String[] { "CodFis", "CodContratto",
					"CodcontrattoCQ", "CodVerifica", "User", "Password" };
			String HeaderTVal[] = new String[] { CodFiscale, CodContratto,
					CodContrattoCQ, CodVerifica, Utilty.getUSER(), Utilty.getPASSWORD() };
			Element eHeaderT = new Element().createElement(NAMESPACE,
					"AuthHeader");
			for (int i = 0; i < HeaderT.length; i++) {
				Element eHeaderTsub = new Element().createElement(NAMESPACE,
						HeaderT[i]);
				eHeaderTsub.addChild(Node.TEXT, HeaderTVal[i]);
				eHeaderT.addChild(Node.ELEMENT, eHeaderTsub);
			}
			// AuthHeader is the only outgoing SOAP header.
			envelope.headerOut = new Element[1];
			envelope.headerOut[0] = eHeaderT;
			envelope.setOutputSoapObject(request);
			// Selects ksoap2's .NET-compatible form of the request body.
			envelope.dotNet = true;
			
			try {
				
				// Connects to HOST on the fixed HTTPS port 443, with the timeout taken from
				// Utilty.
				KeepAliveHttpsTransportSE httpTransport = new KeepAliveHttpsTransportSE(HOST, 443, FILE,Utilty.getTimeOut());
				httpTransport.call(SOAP_ACTION, envelope);
				
				// The response's string form is shown to the user as the dialog message.
				resultWS=envelope.getResponse().toString();
			
			} catch (Exception e) {
				 // resultWS stays null, so onPostExecute tells the user of the failure.
				 e.printStackTrace();
			     System.out.println("CATCH");
			}
			
			return "";
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		
		@Override
		protected void onPostExecute(String result) {
		
			// A failed send keeps the saved codes and the screen, so the user can send again.
			if (resultWS == null) {
				new AlertDialog.Builder(FeedbackSingoloCAss.this)
				.setTitle("Attenzione")
				.setMessage("Non è stato possibile inviare il feedback.\nRiprovare più tardi.")
				.setNeutralButton("OK", null)
				.show();
			} else {
			//Cancello dati
			SharedPreferences pref = getSharedPreferences(PREFS_NAME3, 0);
			// Once the service has answered, the saved intervention and report codes are
			// cleared, so they are never reused for a later feedback.
			pref.edit().putString(PREF_IDINT, "").putString(PREF_CDVERB, "").commit();
		
			//Stampo il risultato ottenuto
			new AlertDialog.Builder(FeedbackSingoloCAss.this)
			.setMessage(resultWS)                  
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) { //Se l'utente cliccare su Ok..
					finish(); //Ritorna alla finestra precedente
				}})
			.show(); //MOSTRA LA DIALOG
			}
				
			// Runs after either branch, so the sending dialog is always dismissed once the task
			// completes.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

	}

}
