/*
 * Shows the details of one service centre, fetched from a SOAP web service, and offers call,
 * email, website, directions and feedback actions for it. onCreate reads the credentials and user
 * level from the "MyLogin" preferences and the centre id from the "Feedback" preferences, then
 * starts MyAsyncTask. In onPostExecute the task copies the response into the ...ASS fields and
 * fills the views. The button listeners read those same fields when clicked, so before the
 * response arrives they see empty strings. The feedback button stores the centre and intervention
 * ids in the "FeedbackSCAss" preferences before opening FeedbackSingoloCAss.
 */
package com.pelvitec.carserverapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;

/**
 * Schermata con dati relativi al centro di assistenza, gestione intervento.
 */
@SuppressLint("CutPasteId")
public class CentroAssistenzaSingolo extends Activity {

	/**
	 * Preferences file holding the login credentials and the user level read at the start of
	 * onCreate.
	 */
	public static final String PREFS_NAME = "MyLogin"; 

	/**
	 * Centre id taken from the "Feedback" preferences, "0" when none is stored; it is sent as the
	 * "id" service parameter and later stored for the feedback screen.
	 */
	String IDAssistenza;
	/**
	 * Shown in onPreExecute and dismissed only at the very end of onPostExecute, after the views
	 * are filled.
	 */
	ProgressDialog dialog2;

	/**
	 * Credentials passed unchanged to Utilty.callWebService; each is null if it was never stored.
	 */
	String CodFiscale;
	String CodContratto;
	String CodContrattoCQ;
	String CodVerifica;

	/**
	 * Centre details copied from the response; until the task finishes they stay empty strings,
	 * which is what the click handlers and the length checks then see.
	 */
	String idASS = "";
	String nomeASS = "";
	String telASS = "";
	String mailASS = "";
	String urlASS = "";
	String indASS = "";
	String capASS = "";
	String cittaASS = "";
	String provASS = "";
	String regASS = "";

	/**
	 * Preferences file that supplies the selected centre id and intervention id.
	 */
	public static final String PREFS_NAME2 = "Feedback";

	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_LIVELLO = "Livello";

	private static String PREF_IDCENTRO = "idCentro";
	private static String PREF_IDINTERVENTO = "idIntervento";

	private static String PREF_IDCASS = "idCAss";
	private static String PREF_IDINT = "idInt";

	/**
	 * Preferences file written by the feedback button just before FeedbackSingoloCAss is started.
	 */
	public static final String PREFS_NAME3 = "FeedbackSCAss";

	RatingBar ratingBar;

	/**
	 * Inizia l~'activity.
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The level has to be known before super.onCreate, because it decides which branch runs.
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String Livello = pref.getString(PREF_LIVELLO, null);	
		CodFiscale =  pref.getString(PREF_CODFISCALE, null);
		CodContratto =  pref.getString(PREF_CODCONTRATTO, null);
		CodContrattoCQ =  pref.getString(PREF_CODCONTRATTOCQ, null);
		CodVerifica =  pref.getString(PREF_CODVERIFICA, null);

		// Only levels "1" and "2" get the web lookup; any other level, or none stored, closes the
		// screen.
		if ("1".equals(Livello) || "2".equals(Livello)) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.centroassistenzasingolo);	    
			// Without a connection no lookup is made; the alert's OK button closes the screen.
			if (Utilty.isConnected (getApplicationContext())) {
				SharedPreferences pref2 = getSharedPreferences(PREFS_NAME2, MODE_PRIVATE);
				IDAssistenza = pref2.getString(PREF_IDCENTRO, "0");
				// The call runs asynchronously, so the listeners below are attached before any
				// centre data exists.
				new MyAsyncTask().execute(CentroAssistenzaSingolo.this);
			} else {
				AlertDialog.Builder alertApp = new AlertDialog.Builder( this );
				alertApp.setTitle( "Attenzione" )
				.setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int id ) {
						finish();
					}
				});
				alertApp.show();
			}
		} else {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.centroassistenzasingolo);
			// The layout is still set before finish() because onCreate carries on and the
			// findViewById calls below need the buttons to exist.
			finish();
		}

		// Listeners are attached in every branch and read the fields only when a button is
		// clicked.
		ImageView btnInvia = (ImageView) findViewById(R.id.CentriAssSingolo_BtnInvia);  	    
		btnInvia.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences pref = getSharedPreferences(PREFS_NAME2, MODE_PRIVATE);
				String cdInterv = pref.getString(PREF_IDINTERVENTO, "");	
				SharedPreferences pref3 = getSharedPreferences(PREFS_NAME3, MODE_PRIVATE);
				// commit() writes synchronously, so both ids are saved before the feedback
				// activity starts; a missing intervention id is stored as "".
				pref3.edit().putString(PREF_IDCASS, IDAssistenza).putString(PREF_IDINT, cdInterv).commit();	

				Intent i = new Intent(getApplicationContext(), FeedbackSingoloCAss.class);
				startActivity(i);
			}

		});


		ImageView btnEsci = (ImageView) findViewById(R.id.CentriAssSingolo_Chiudi);
		btnEsci.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		ImageView btnChiama = (ImageView) findViewById(R.id.CentriAssSingolo_BtnTel);
		btnChiama.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_CALL dials the number directly, without the dialer asking first.
				Intent intent = new Intent(Intent.ACTION_CALL); 
				intent.setData(Uri.parse("tel:" + telASS.toString()));
				startActivity(intent);  
			}
		});

		ImageView btnMail = (ImageView) findViewById(R.id.CentriAssSingolo_BtnMail);
		btnMail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				String[] recipients2 = { mailASS,  ""};
				intent.putExtra(Intent.EXTRA_EMAIL, recipients2);
				// A chooser with no title lets the user pick the mail app.
				Intent mailer = Intent.createChooser(intent, null);
				startActivity(mailer);
			}
		});


		ImageView btnSito = (ImageView) findViewById(R.id.CentriAssSingolo_BtnSito);
		btnSito.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				String http = urlASS.substring(0, Math.min(7, urlASS.length()));
				String https = urlASS.substring(0, Math.min(8, urlASS.length()));
				if (http.matches("http://")) {    
					intent.setData(Uri.parse(urlASS)); 
				}
				else if (https.matches("https://")) {
					intent.setData(Uri.parse(urlASS));
				}
				else {
					String httpAdd = "http://" + urlASS;
					intent.setData(Uri.parse(httpAdd));
				}				
				startActivity(intent);
			}
		});

		ImageView btnVaiA = (ImageView) findViewById(R.id.CentriAssSingolo_BtnVaiA);
		btnVaiA.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {               	

				Boolean gMap = Utilty.isGoogleMapsInstalledandEnabled(getApplicationContext());
				// When Maps is missing or disabled, the alert's OK closes this whole screen, not
				// just the dialog.
				if (gMap == false) {
					AlertDialog.Builder builder1 = new AlertDialog.Builder(CentroAssistenzaSingolo.this);
					builder1.setTitle("ATTENZIONE")
					.setMessage("Google Maps non è installato sul dispositivo, oppure non è attivato.")
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
					builder1.create();
					builder1.show();                		
				} else {	                	
					// Joins the parts with spaces, e.g. "Via Roma 1 00100 Roma".
					String indirizz = indASS + " " +  capASS + " " + cittaASS;              
					// If the geocoder throws IOException, or finds neither the address nor the city,
					// the destination stays at 0,0.
					double lati = 0;
					double lngi = 0;
					Geocoder geoCoder = new Geocoder(getApplicationContext(), Locale.getDefault());
					try {
						List<Address> address = geoCoder.getFromLocationName( indirizz, 1);
						if (address.size() != 0) { 
							lati = address.get(0).getLatitude();
							lngi = address.get(0).getLongitude();
						} else {
							// Indirizzo non trovato: si ripiega sulla sola città
							address = geoCoder.getFromLocationName( cittaASS, 1);
							if (address.size() != 0) {
								lati = address.get(0).getLatitude();
								lngi = address.get(0).getLongitude();
							}
						}			
					} catch (IOException e) {
						e.printStackTrace();
					}
					LatLng centoAss = new LatLng(lati, lngi);

					// A null location means no position could be found; the user then gets an
					// alert whose button does nothing.
					Location coordinate = Utilty.getLocation(getApplicationContext());
					if (coordinate != null) { 

						LatLng dovesei = new LatLng(coordinate.getLatitude(),coordinate.getLongitude());

						// The URL gives the route start and end as lat,lng, e.g.
						// saddr=45.0,9.0&daddr=41.9,12.5.
						String mapsUrl = "http://maps.google.com/maps?saddr=" + dovesei.latitude + "," + dovesei.longitude + "&daddr="+centoAss.latitude + "," + centoAss.longitude;             		
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mapsUrl));
						// Naming the Maps activity explicitly keeps the intent from being handled
						// by a browser.
						intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
						startActivity(intent);


					} else {

						AlertDialog.Builder builder = new AlertDialog.Builder(CentroAssistenzaSingolo.this);
						builder.setTitle("ATTENZIONE")
						.setMessage("Non è possibile rilevare la posizione attuale.")
						.setNeutralButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
						builder.create();
						builder.show();

					}
				}
			}
		});    
	}

	/**
	 * Runs the SOAP call off the UI thread. The response goes back through the result field, and
	 * the returned string is always empty.
	 */
	private class MyAsyncTask extends AsyncTask<Context, Integer, String> {

		SoapObject result;

		@Override
		protected void onPreExecute() {
			dialog2 = new ProgressDialog(CentroAssistenzaSingolo.this);
			dialog2.setMessage("Attendere prego...");
			// A touch outside the dialog does not dismiss it while the request is running.
			dialog2.setCanceledOnTouchOutside(false);
			dialog2.show();
		}

		@Override
		protected String doInBackground(Context... params) {


			String SOAP_ACTION = "https://service.example/webservices/getServManutenzioneSingolo";
			String METHOD_NAME = "getServManutenzioneSingolo";

			// A single name/value pair: "id" mapped to the centre id.
			String[][] ParametriWS = new String[1][2];
			ParametriWS[0][0] = "id";
			ParametriWS[0][1] = IDAssistenza;

			result = Utilty.callWebService(SOAP_ACTION, METHOD_NAME, CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, ParametriWS);  


			return "";
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(String results) {

			// A null result or an empty SOAP object ("anyType{}") counts as not found. The alert's
			// OK closes the screen, and the views below are still filled with the fields' current
			// values.
			if (result != null && !result.toString().equals("anyType{}")) {				

				idASS = result.getPropertyAsString("id");
				nomeASS= result.getPropertyAsString("nome");
				telASS = result.getPropertyAsString("tel");
				mailASS = result.getPropertyAsString("email");
				urlASS = result.getPropertyAsString("url");
				indASS = result.getPropertyAsString("indirizzo");
				capASS = result.getPropertyAsString("cap");
				cittaASS = result.getPropertyAsString("citta");
				provASS = result.getPropertyAsString("prov");
				regASS = result.getPropertyAsString("regione");

			} else {

				AlertDialog.Builder alert = new AlertDialog.Builder(CentroAssistenzaSingolo.this);
				alert.setTitle("Attenzione!").setMessage("Nessun centro di assistenza trovato!").setNeutralButton("OK",new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int id ) {
						finish();
					}
				});
				alert.show();
			}


			TextView txtNome = (TextView) findViewById(R.id.CentriAssSingolo_Nome);
			txtNome.setText(nomeASS);

			TextView txtInd = (TextView) findViewById(R.id.CentriAssSingolo_Indirizzo);
			// Formats the address as, e.g., "Via Roma 1\n00100 - Roma".
			txtInd.setText(indASS + "\n" + capASS + " - " + cittaASS);	

			// Any non-empty phone is shown and enables the button. The literal text "null" passes
			// this check too, so the next block then hides it and disables the button.
			if (telASS.length() != 0) {
				TextView txtTel = (TextView) findViewById(R.id.CentriAssSingolo_Telefono);
				txtTel.setText(telASS);

				ImageView btnTel = (ImageView) findViewById(R.id.CentriAssSingolo_BtnTel);
				btnTel.setEnabled(true);



			}

			if  (telASS.equals("null")) { 
				TextView txtTel = (TextView) findViewById(R.id.CentriAssSingolo_Telefono);
				txtTel.setVisibility(View.GONE);

				ImageView btnTel = (ImageView) findViewById(R.id.CentriAssSingolo_BtnTel);
				btnTel.setImageResource(R.drawable.ic_trovacentro_chiama_off); 
				btnTel.setEnabled(false);

			}

			// The email and the site below follow the same steps: show and enable when non-empty,
			// then hide and disable when the value is the text "null".
			if (mailASS.length() != 0) {
				TextView txtMail = (TextView) findViewById(R.id.CentriAssSingolo_Mail);
				txtMail.setText(mailASS);

				ImageView btnMail = (ImageView) findViewById(R.id.CentriAssSingolo_BtnMail);
				btnMail.setEnabled(true);

			}
			if (mailASS.equals("null")) {
				TextView txtMail = (TextView) findViewById(R.id.CentriAssSingolo_Mail);
				txtMail.setVisibility(View.GONE);

				ImageView btnMail = (ImageView) findViewById(R.id.CentriAssSingolo_BtnMail);
				btnMail.setImageResource(R.drawable.ic_trovacentro_email_off); 
				btnMail.setEnabled(false);

			}

			if (urlASS.length() != 0) {
				TextView txtSito = (TextView) findViewById(R.id.CentriAssSingolo_Sito);
				txtSito.setText(urlASS);

				ImageView btnSito = (ImageView) findViewById(R.id.CentriAssSingolo_BtnSito);
				btnSito.setEnabled(true);

			}

			if (urlASS.equals("null")) {
				TextView txtSito = (TextView) findViewById(R.id.CentriAssSingolo_Sito);
				txtSito.setVisibility(View.GONE);

				ImageView btnSito = (ImageView) findViewById(R.id.CentriAssSingolo_BtnSito);
				btnSito.setImageResource(R.drawable.ic_trovacentro_web_off); 
				btnSito.setEnabled(false);
			}			

			// Dismissed last, so the dialog covers the screen until every view has been updated.
			if (dialog2.isShowing())  
				dialog2.dismiss();
		}
	}


}
