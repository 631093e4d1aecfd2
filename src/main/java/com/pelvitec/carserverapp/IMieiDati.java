/*
 * Shows and edits the logged-in user's personal record through SOAP web service calls. Credentials
 * and an access level come from the "MyLogin" preferences, and the screen stays open only for
 * level "1" or "2". On opening, MyAsyncTaskGetAna fetches the record and the list of nations, then
 * fills the text fields, the two nation spinners and the sex spinner. It also keeps the name and
 * surname in fields, because the form does not edit them. The three date fields share year, month,
 * day and setdata, which tell the single date picker dialog which field to write back into. The
 * update button checks every field into the activity's fields, then MyAsyncTaskSetAna sends them
 * all; on success it stores the new tax code and reloads through MyAsyncTaskGetAna.
 */
package com.pelvitec.carserverapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.KeepAliveHttpsTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * The activity is registered as the item-selected listener of all three spinners, but it reacts to
 * nothing there; selections are only read when the update button is pressed.
 */
public class IMieiDati extends SherlockActivity implements AdapterView.OnItemSelectedListener {

	
	/**
	 * spinner1 holds the nation of residence and spinner2 the state of birth; MyAsyncTaskGetAna
	 * gives both the same adapter.
	 */
	Spinner spinner1, spinner2, spinnerSesso;
	/**
	 * These fields carry form values from the update button's click handler to
	 * MyAsyncTaskSetAna.doInBackground, which reads them on the background thread. NOME and
	 * COGNOME start as "" and are set only from the loaded record, then sent back unchanged; a
	 * part the server reports as "null" keeps its earlier value.
	 */
	String NOME="", COGNOME="", Telefono, Fax, CodFiscale, CodFisA, Mail, Indirizzo, Citta, Cap, CittaN, ProvN, DataNascita, Motor;
	String DataEmiss, DataScad, Paente, CodVerifica, CodContrattoCQ, CodContratto;
	/**
	 * Ids taken from the selected State or Sex objects, sent as integer properties.
	 */
	int StatoNascita, Sesso, Nazione;
	/**
	 * year, month and day are set by a date field's click handler just before showDialog, and read
	 * by onCreateDialog. month is zero-based, as DatePickerDialog expects.
	 */
	private int year;
	private int month;
	private int day;
	/**
	 * Target of the next picked date: 0 none, 1 birth date, 2 licence issue date, 3 licence expiry
	 * date. onDateSet resets it to 0 after writing.
	 */
	private int setdata=0;
	/**
	 * Both async tasks share this progress dialog: each onPreExecute replaces it and each
	 * onPostExecute dismisses it.
	 */
	ProgressDialog dialog;
	static final int DATE_DIALOG_ID = 999;

	public static final String PREFS_NAME = "MyLogin"; 
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_LIVELLO = "Livello";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		//leggo le preferenze, se il livello non è 1 o 2 chiudo la schermata.
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
        // The level and the four codes are read before super.onCreate, because the level decides
        // whether the layout is built at all.
        String Livello = pref.getString(PREF_LIVELLO, null);  
        CodFiscale = pref.getString(PREF_CODFISCALE, null);
        CodContratto = pref.getString(PREF_CODCONTRATTO, null);
        CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);
        CodVerifica = pref.getString(PREF_CODVERIFICA, null);
		
		// A missing level (null) or any value other than "1" or "2" takes the else branch and
		// closes the screen.
		if ("1".equals(Livello) || "2".equals(Livello)) {
		
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.imieidati);

	        //nasconde la tastiera all'apertura della shermata
	    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);			
	        
	        //Casino per creare l'indietro nell'actionbar
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        
	        //Recupero gli spinner di Nazione, Stato di nascita e Sesso e inserisco un solo listener.
			spinner1  = (Spinner) findViewById(R.id.SpinNazione);
			spinner2 = (Spinner) findViewById(R.id.SpinStatoNascita);
			spinnerSesso = (Spinner) findViewById(R.id.SpinSesso);
			spinner1.setOnItemSelectedListener(this);	
			spinner2.setOnItemSelectedListener(this);
			spinnerSesso.setOnItemSelectedListener(this);
			// Without a connection, nothing is loaded and the OK button closes the screen.
			if (Utilty.isConnected(getApplicationContext())) {
				new MyAsyncTaskGetAna().execute(this);
			} else {
				new AlertDialog.Builder(this)
				 .setTitle("Attenzione")
				 .setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.")
				 .setNeutralButton("OK", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			            	finish();
			            }}).show();
			} 
		} else {
			// super.onCreate is still required before finish. The return keeps the listener setup
			// below from looking up views that were never inflated.
			super.onCreate(savedInstanceState);
			finish();
			return;
		}
		

		//Creo i Listener per Data Nascita, Emissione e Scandenza della Patente
		final EditText txtDataNascita = (EditText) findViewById(R.id.txtDataNascita);
		// With focus turned off, a tap only fires the click listener, so these fields change only
		// through the date picker.
		txtDataNascita.setFocusable(false);
	    txtDataNascita.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	String data;
	        	if (txtDataNascita.getText().length()!=0) {
	        		// The text is taken as dd/MM/yyyy in its first ten characters. For example,
	        		// "07/03/1985" gives year 1985, month 2 (zero-based) and day 7.
	        		data = txtDataNascita.getText().toString().substring(0, 10);
		    		setdata = 1;
		    		year = Integer.parseInt(data.substring(6, 10));
		    		month = Integer.parseInt(data.substring(3, 5)) - 1;
		    		day = Integer.parseInt(data.substring(0, 2));
		    	} else {
		    		setdata = 1;
		        	//Quando la data è vuota imposto la Data a...
		    		year = 1900;
		    		month = 0;
		    		day = 1;
		       	}
	       		// onCreateDialog builds DATE_DIALOG_ID using the year, month and day set just above.
	       		// The picker shown before is dropped first, as it keeps its date.
	       		removeDialog(DATE_DIALOG_ID);
	       		showDialog(DATE_DIALOG_ID);
	        }
	    });
	    
	    final EditText txtPatEmiss = (EditText) findViewById(R.id.txtDataEmiss);
	    txtPatEmiss.setFocusable(false);
	    txtPatEmiss.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	String data;
	        	if (txtPatEmiss.getText().length()!=0) {
	        		data = txtPatEmiss.getText().toString().substring(0, 10);
		    		// Same parsing as the birth date, but setdata 2 routes the picked date to the
		    		// licence issue field.
		    		setdata = 2;
		    		year = Integer.parseInt(data.substring(6, 10));
		    		month = Integer.parseInt(data.substring(3, 5)) - 1;
		    		day = Integer.parseInt(data.substring(0, 2));
		    	} else {
		    		setdata = 2;
		        	//Quando la data è vuota imposto la Data a...
		    		year = 1900;
		    		month = 0;
		    		day = 1;
		       	}
	       		removeDialog(DATE_DIALOG_ID);
	       		showDialog(DATE_DIALOG_ID);
	        }
	    });
	    
	    final EditText txtPatScad = (EditText) findViewById(R.id.txtDataScad);
	    txtPatScad.setFocusable(false);
	    txtPatScad.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	String data;
	        	if (txtPatScad.getText().length()!=0) {
	        		data = txtPatScad.getText().toString().substring(0, 10);
		    		// setdata 3 routes the picked date to the licence expiry field.
		    		setdata = 3;
		    		year = Integer.parseInt(data.substring(6, 10));
		    		month = Integer.parseInt(data.substring(3, 5)) - 1;
		    		day = Integer.parseInt(data.substring(0, 2));
		    	} else {
		    		setdata = 3;
		        	//Quando la data è vuota imposto la Data a...
		    		year = 1900;
		    		month = 0;
		    		day = 1;
		       	}
	       		removeDialog(DATE_DIALOG_ID);
	       		showDialog(DATE_DIALOG_ID);
	        }
	    });
	    
	    //Quando preme nel bottone per aggiornare i dati dell'anagrafica.
		ImageView btnAggiorna = (ImageView)findViewById(R.id.btnAggiorna);
	    btnAggiorna.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Each failing check sets Errore and shows its own alert, so several alerts can
	        	// stack before the final one. ErroreSpin records a spinner that has no child
	        	// views.
	        	int Errore = 0;
	        	boolean ErroreSpin = false;
				//Recupero il Telefoni e lo metto dentro la stringa
				EditText txtTel = (EditText) findViewById(R.id.txtTelefono);
				Telefono = txtTel.getText().toString();
				//Controllo che il campo telefono sia valorizzato.
				if (Telefono.toString().equals("") || Telefono.toString().length()==0 ) 
				{
					Telefono = "";
					Errore = 1;
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IMieiDati.this);
				    //Setto il titolo
				    alertDialogBuilder.setTitle("Attenzione");
				    alertDialogBuilder.setMessage("Il campo Telefono è obbligatorio");
			    	alertDialogBuilder.show();
				} else if (!Telefono.toString().matches("[0-9]*")) {
					Errore = 1;
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IMieiDati.this);
				    alertDialogBuilder.setTitle("Attenzione");
				    alertDialogBuilder.setMessage("Il campo Telefono può contenere soltanto caratteri numerici");
			    	alertDialogBuilder.show();
				}
				//Recupero il CodFis e lo metto dentro la stringa
				EditText txtCodFisA = (EditText) findViewById(R.id.txtCodFis);
				CodFisA = txtCodFisA.getText().toString();
				// The tax code is required and may hold only ASCII letters and digits.
				if (CodFisA.toString().equals("") || CodFisA.toString().length()==0 ) 
				{
					CodFisA = "";
					Errore = 1;
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IMieiDati.this);
				    //Setto il titolo
				    alertDialogBuilder.setTitle("Attenzione");
				    alertDialogBuilder.setMessage("Il campo Codice Fiscale è obbligatorio");
			    	alertDialogBuilder.show();
				} else if (!CodFisA.toString().matches("[a-zA-Z0-9]*")) {
					Errore = 1;
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IMieiDati.this);
				    alertDialogBuilder.setTitle("Attenzione");
				    alertDialogBuilder.setMessage("Il campo Codice Fiscale può contenere soltanto caratteri alfanumerici");
			    	alertDialogBuilder.show();
				}
				//Recupero il Fax e lo metto dentro la stringa
				EditText txtFax = (EditText) findViewById(R.id.txtFax);
				Fax = txtFax.getText().toString();
				// Fax is optional. When filled it must be digits only.
				if (Fax.toString().equals("") || Fax.toString().length()==0 ) 
				{
					Fax = "";
				} else {
					if (!Fax.toString().matches("[0-9]*")) {
						Errore = 1;
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IMieiDati.this);
					    alertDialogBuilder.setTitle("Attenzione");
					    alertDialogBuilder.setMessage("Il campo Fax può contenere soltanto caratteri numerici");
				    	alertDialogBuilder.show();
					}	
				}
				//Recupero la E_Mail e lo metto dentro la stringa
				EditText txtMail = (EditText) findViewById(R.id.txtEMail);
				Mail = txtMail.getText().toString();
				// Mail is optional. When filled it must pass Utilty.emailValidator.
				if (Mail.toString().equals("") || Mail.toString().length()==0 ) 
				{
					Mail = "";
				} else {
					if (!Utilty.emailValidator(Mail.toString())) {
						Errore = 1;
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IMieiDati.this);
					    alertDialogBuilder.setTitle("Attenzione");
					    alertDialogBuilder.setMessage("Il campo E-Mail non è corretto");
				    	alertDialogBuilder.show();
					}	
				}
				//Recupero l'INdirizzo e lo metto dentro la stringa
				EditText txtInd = (EditText) findViewById(R.id.txtIndLeg);
				Indirizzo = txtInd.getText().toString();
				if (Indirizzo.toString().equals("") || Indirizzo.toString().length()==0 ) 
				{
					Indirizzo = "";
				} else if (!Indirizzo.toString().matches("[\\sa-zA-Z0-9\\.,'°/àèìòùéáíóú]*")) {
					Errore = 1;
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IMieiDati.this);
				    alertDialogBuilder.setTitle("Attenzione");
				    alertDialogBuilder.setMessage("Il campo Indirizzo non è corretto");
			    	alertDialogBuilder.show();
				}
				//Recupero la Citta e lo metto dentro la stringa
				EditText txCitta = (EditText) findViewById(R.id.txtCitta);
				Citta = txCitta.getText().toString();
				if (Citta.toString().equals("") || Citta.toString().length()==0 ) 
				{
					Citta = "";
				} else if (!Citta.toString().matches("[\\sa-zA-Z0-9'.àèìòùéáíóú]*")) {
					Errore = 1;
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IMieiDati.this);
				    alertDialogBuilder.setTitle("Attenzione");
				    alertDialogBuilder.setMessage("Il campo Citta può contenere soltanto caratteri alfanumerici e spazi");
			    	alertDialogBuilder.show();
				}
				//Recupero il CAP e lo metto dentro la stringa
				EditText txtCap = (EditText) findViewById(R.id.txtCap);
				Cap = txtCap.getText().toString();
				if (Cap.toString().equals("") || Cap.toString().length()==0 ) 
				{
					Cap = "";
				} else if (!Cap.toString().matches("[0-9]*")) {
					Errore = 1;
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IMieiDati.this);
				    alertDialogBuilder.setTitle("Attenzione");
				    alertDialogBuilder.setMessage("Il campo Cap può contenere soltanto caratteri numerici");
			    	alertDialogBuilder.show();
				}
				//Recupero selezione Spinner Nazione e metto dentro la stringa
				Spinner spinner1  = (Spinner) findViewById(R.id.SpinNazione);
				// A spinner has child views only after MyAsyncTaskGetAna has set an adapter with
				// items and the spinner has been laid out. Otherwise the update is refused through
				// ErroreSpin.
				if (spinner1.getChildCount()>0) {
					// Going through String.valueOf and parseInt gives back the same int id of the
					// selected State.
					State st = (State)spinner1.getSelectedItem();
					final String idN = String.valueOf(st.id);
					Nazione = Integer.parseInt(idN);
				} else {
					ErroreSpin = true;
				}
				//Recupero la Data di nascita e lo metto dentro la stringa
				EditText txtDataNascita = (EditText) findViewById(R.id.txtDataNascita);
				DataNascita = txtDataNascita.getText().toString();
				if (DataNascita.length()==0) 
				{
					DataNascita = "";
				} else {
					// A filled date is converted by Utilty.convertDataForWS before being sent; an
					// empty date is sent as "".
					DataNascita = Utilty.convertDataForWS(DataNascita);
				}
				//Recupero la Citta di nascita e lo metto dentro la stringa
				EditText txCittaN = (EditText) findViewById(R.id.txtCittaNascita);
				CittaN = txCittaN.getText().toString();
				if (CittaN.toString().equals("") || CittaN.toString().length()==0 ) 
				{
					CittaN = "";
				} else if (!CittaN.toString().matches("[\\sa-zA-Z0-9'.àèìòùéáíóú]*")) {
					Errore = 1;
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IMieiDati.this);
				    alertDialogBuilder.setTitle("Attenzione");
				    alertDialogBuilder.setMessage("Il campo Citta di Nascita può contenere soltanto caratteri alfanumerici e spazi");
			    	alertDialogBuilder.show();
				}
				//Recupero la Provincia di nascita e lo metto dentro la stringa
				EditText txProvN = (EditText) findViewById(R.id.txtProvinciaNascita);
				ProvN = txProvN.getText().toString();
				if (ProvN.toString().equals("") || ProvN.toString().length()==0 ) 
				{
					ProvN = "";
				} else if (!ProvN.toString().matches("[\\sa-zA-Z0-9]*")) {
					Errore = 1;
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IMieiDati.this);
				    alertDialogBuilder.setTitle("Attenzione");
				    alertDialogBuilder.setMessage("Il campo Provincia di Nascita può contenere soltanto caratteri alfanumerici e spazi");
			    	alertDialogBuilder.show();
				}
				//Recupero selezione Spinner StatoNascita e metto dentro la stringa
				Spinner spinner2 = (Spinner) findViewById(R.id.SpinStatoNascita);
				if (spinner2.getChildCount()>0) {
					State st2 = (State)spinner2.getSelectedItem();
					final String idS = String.valueOf(st2.id);
					StatoNascita = Integer.parseInt(idS);
				} else {
					ErroreSpin = true;
				}
				//Recupero selezione Spinner Sesso e metto dentro la stringa
				Spinner spinnerSex = (Spinner) findViewById(R.id.SpinSesso);
				// The Sex id (0 or 1) becomes the Sesso value sent to the service.
				if (spinnerSex.getChildCount()>0) {
					Sex stSex = (Sex)spinnerSex.getSelectedItem();
					final String idSex = String.valueOf(stSex.id);
					Sesso = Integer.parseInt(idSex);
				} else {
					ErroreSpin = true;
				}
				//Recupero il Patente e lo metto dentro la stringa
				EditText txtPatente = (EditText) findViewById(R.id.txtPatente);
				Paente = txtPatente.getText().toString();
				if (Paente.toString().equals("") || Paente.toString().length()==0 ) 
				{
					Paente = "";
				} else if (!Paente.toString().matches("[a-zA-Z0-9]*")) {
					Errore = 1;
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IMieiDati.this);
				    alertDialogBuilder.setTitle("Attenzione");
				    alertDialogBuilder.setMessage("Il campo Paente può contenere soltanto caratteri alfanumerici");
			    	alertDialogBuilder.show();
				}
				//Recupero la Data di emissione della patente e metto nella stringa
				EditText txtDataEmiss = (EditText) findViewById(R.id.txtDataEmiss);
				DataEmiss = txtDataEmiss.getText().toString();
				if (DataEmiss.length()==0) 
				{
					DataEmiss = "";
				} else {
					DataEmiss = Utilty.convertDataForWS(DataEmiss);
				}
				//Recupero la Data di scadenza della patente e la metto nella stringa
				EditText txtDataScad = (EditText) findViewById(R.id.txtDataScad);
				DataScad = txtDataScad.getText().toString();
				if (DataScad.length()==0) 
				{
					DataScad = "";
				} else {
					DataScad = Utilty.convertDataForWS(DataScad);
				}
				//Recupero il Motorizzazzione e lo metto dentro la stringa
				EditText txMotor = (EditText) findViewById(R.id.txtMotorizzazzione);
				Motor = txMotor.getText().toString();
				if (Motor.toString().equals("") || Motor.toString().length()==0 ) 
				{
					Motor = "";
				} else if (!Motor.toString().matches("[\\sa-zA-Z0-9]*")) {
					Errore = 1;
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IMieiDati.this);
				    alertDialogBuilder.setTitle("Attenzione");
				    alertDialogBuilder.setMessage("Il campo Motorizzazzione può contenere soltanto caratteri alfanumerici e spazi");
			    	alertDialogBuilder.show();
				}

				// Controllo gli errori e segnalo l'errore o procedo all'aggiornamento. 
				if (ErroreSpin) {
					new AlertDialog.Builder(IMieiDati.this)
					 .setTitle("Attenzione")
					 .setMessage("Non è possibile aggiornare i dati.\nContattare la filiale di Flotta Esempio di riferimento per maggiori dettagli")
					 .setNeutralButton("OK", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				            }}).show();
				} else if (Errore==0) {

					// When offline, the OK button closes the screen instead of keeping the edits.
					if (Utilty.isConnected(getApplicationContext())) {
						new MyAsyncTaskSetAna().execute(IMieiDati.this);
					} else {
						new AlertDialog.Builder(IMieiDati.this)
						 .setTitle("Attenzione")
						 .setMessage("Non è presente alcuna connessione.\nSenza connessione non è possibile aggiornare i propri dati.")
						 .setNeutralButton("OK", new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int id) {
					            	finish();
					            }}).show();
					}
				} else {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IMieiDati.this);
				    alertDialogBuilder.setTitle("Attenzione");
				    alertDialogBuilder.setMessage("Errore nell'inserimento dei dati.");
			    	alertDialogBuilder.show();
				}
	        }
	    });

	}


    /**
     * Sends every form field in one setAnagrafica call. valResult holds the service's reply parsed
     * as an integer: 1 means success, and it stays 0 if the call or the parsing throws.
     */
    private class MyAsyncTaskSetAna extends AsyncTask<Context, Integer, String> {


    	int valResult=0;
		
		/**
		 * Runs on the UI thread before doInBackground. The progress dialog is stored in the shared
		 * field so that onPostExecute can dismiss it.
		 */
		protected void onPreExecute() {
			//Creo il dialog
	    	dialog = new ProgressDialog(IMieiDati.this);
	    	dialog.setMessage("Salvataggio dati in corso...");
	    	dialog.setCanceledOnTouchOutside(false);
	    	dialog.show();
    	}
		
		@Override
		protected String doInBackground(Context... params) {
		
			// invoke WS
			String SOAP_ACTION = "https://soap-provider.example/webservices/setAnagrafica";
			String NAMESPACE = Utilty.getNAMESPACE();
			String METHOD_NAME = "setAnagrafica";
			String HOST = Utilty.getHost();
			String FILE = Utilty.getFile();
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME); 
			// The four codes go both in the request body and in the authentication header below.
			request.addProperty("CodFis", CodFiscale);
			request.addProperty("CodContratto", CodContratto);
			request.addProperty("CodcontrattoCQ", CodContrattoCQ);
			request.addProperty("CodVerifica", CodVerifica);


			request.addProperty("Nome", NOME);
			request.addProperty("Cognome", COGNOME);
			request.addProperty("DataNascita", DataNascita);
			request.addProperty("CittaNascita", CittaN);
			request.addProperty("ProvinciaNascita", ProvN);
			request.addProperty("StatoNascita", StatoNascita);
			request.addProperty("Sesso", Sesso);
			request.addProperty("Fax", Fax);
			request.addProperty("Tel", Telefono);
			request.addProperty("Mail", Mail);
			request.addProperty("Indirizzo", Indirizzo);
			request.addProperty("Citta", Citta);
			request.addProperty("Cap", Cap);
			request.addProperty("Nazione", Nazione);
			request.addProperty("Patente", Paente);
			request.addProperty("DataEmiss", DataEmiss);
			request.addProperty("DataScad", DataScad);
			request.addProperty("Motorizzazzione", Motor);
			// CodFisAna carries the tax code typed in the form, while CodFis keeps the one stored
			// in preferences.
			request.addProperty("CodFisAna", CodFisA);

			// SOAP 1.1
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);

			//Costruisco l'header per autenticare la chiamata al Web Service
			String[] authLabel ={"CodFis","CodContratto","CodcontrattoCQ","CodVerifica","User","Password"};
			String[] authValue ={
					CodFiscale,
					CodContratto,
					CodContrattoCQ,
					CodVerifica,
					Utilty.getUSER(),
					Utilty.getPASSWORD()
				};
			// AuthHeader gets one child element per label, with its value as text, and becomes the
			// only outgoing SOAP header.
			Element h = new Element().createElement(NAMESPACE,"AuthHeader");
			for (int i=0,j=authLabel.length;i<j;i++){
				Element h2 = new Element().createElement(NAMESPACE,authLabel[i]);
				h2.addChild(Node.TEXT,authValue[i]);
				h.addChild(Node.ELEMENT,h2);
			}
			envelope.headerOut  = new Element[1];
			envelope.headerOut[0] = h;
		    
			
				envelope.setOutputSoapObject(request);
			    // dotNet switches ksoap2 to the .NET style of encoding the request.
			    envelope.dotNet=true;
						    
			    try{
				    // HTTPS on port 443, with host, path and timeout taken from Utilty.
				    KeepAliveHttpsTransportSE androidHttpTransport = new KeepAliveHttpsTransportSE(HOST,443, FILE,Utilty.getTimeOut());
					androidHttpTransport.call(SOAP_ACTION, envelope);
					String result = envelope.getResponse().toString();	
					// A non-numeric reply throws NumberFormatException, which is caught here, so
					// valResult stays 0 and onPostExecute shows the failure message.
					valResult = Integer.parseInt(result);

				} catch(Exception e){
					e.printStackTrace();
				}
				// The returned string is not used; the outcome reaches onPostExecute through
				// valResult.
				return "";
			
		}

		protected void onProgressUpdate (Integer... progress) {

		}

		protected void onPostExecute(String result) {

			// Only a reply of exactly 1 counts as success; 0, any other number or an exception
			// shows the error alert.
			if (valResult==1) {

				SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
				SharedPreferences.Editor editor = settings.edit();
				// The edited tax code replaces the stored CodFiscale preference as soon as the
				// service reports success.
				editor.putString(PREF_CODFISCALE, CodFisA).commit();
				AlertDialog.Builder builder = new AlertDialog.Builder(IMieiDati.this);
		        builder.setTitle("Aggiornamento Riuscito")
		        .setMessage("Aggiornamento dei dati completato con successo!")
		        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	//Ricarico l'anagrafica aggiornata
		    			new MyAsyncTaskGetAna().execute(IMieiDati.this);
		            }});
		        builder.create();
		        builder.show();
			} else {
				new AlertDialog.Builder(IMieiDati.this)
				 .setTitle("Attenzione")
				 .setMessage("Errore durante l'aggiornamento!\nAggiornamento dei dati non completato!")
				 .show();
			}
			// The progress dialog is dismissed after either outcome alert has been shown.
			if(dialog.isShowing()){
				dialog.dismiss(); 
			}
		}
    }    	
    

    /**
     * Makes two web service calls in the background: result holds the user's record and result2
     * the nation list. onPostExecute copes with either being null.
     */
    private class MyAsyncTaskGetAna extends AsyncTask<Context, Integer, String> {

    	SoapObject result = null;
    	SoapObject result2 = null;

    	@Override
    	protected void onPreExecute() {
    		//Creo il dialog
	    	dialog = new ProgressDialog(IMieiDati.this);
	    	dialog.setMessage("Caricamento anagrafica in corso...");
	    	dialog.setCanceledOnTouchOutside(false);
	    	dialog.show();
    	}

    	@Override
    	protected String doInBackground(Context... params) {
    		String SOAP_ACTION = "https://soap-provider.example/webservices/getAnagrafica";
    		String METHOD_NAME = "getAnagrafica";
    		// Four name/value pairs that identify the user for getAnagrafica; getNazioni below is
    		// called with null parameters.
    		String ParametriWS[][] = new String[4][2];
			ParametriWS[0][0]="CodFis";
			ParametriWS[0][1]=CodFiscale;
			ParametriWS[1][0]="CodContratto";
			ParametriWS[1][1]=CodContratto;
			ParametriWS[2][0]="CodcontrattoCQ";
			ParametriWS[2][1]=CodContrattoCQ;
			ParametriWS[3][0]="CodVerifica";
			ParametriWS[3][1]=CodVerifica;
    		result = Utilty.callWebService(SOAP_ACTION,METHOD_NAME,CodFiscale,CodContratto,CodContrattoCQ,CodVerifica, ParametriWS);
			
    		String SOAP_ACTION2 = "https://soap-provider.example/webservices/getNazioni";
    		String METHOD_NAME2 = "getNazioni";
    		result2 = Utilty.callWebService(SOAP_ACTION2,METHOD_NAME2,CodFiscale,CodContratto,CodContrattoCQ,CodVerifica, null);

    		return "";
    	}
    	protected void onProgressUpdate (Integer... progress) {

    	}

    	protected void onPostExecute(String resultsss) {
			// When the record did not arrive, the fields and spinners stay as they were and only
			// the progress dialog is closed.
			if (result!=null) {
				TextView txtNomeCongome = (TextView) findViewById(R.id.lblNomeCognome);
				// An absent property is compared here as the text "null". Each such value maps to
				// an empty field, and the name label joins whichever of name and surname are
				// present.
				if (result.getProperty("nome").toString().equals("null") && result.getProperty("cognome").toString().equals("null")) {
					txtNomeCongome.setText("");
				} else if (result.getProperty("nome").toString().equals("null")) {
					txtNomeCongome.setText(result.getProperty("cognome").toString());
					COGNOME = result.getProperty("cognome").toString();
				} else if (result.getProperty("cognome").toString().equals("null")) {
					txtNomeCongome.setText(result.getProperty("nome").toString());
					NOME = result.getProperty("nome").toString();
				} else {
					txtNomeCongome.setText(result.getProperty("nome").toString()+" "+result.getProperty("cognome").toString());
					NOME = result.getProperty("nome").toString();
					COGNOME = result.getProperty("cognome").toString();
				}
				
				EditText txtFax = (EditText) findViewById(R.id.txtFax);
				if (result.getProperty("fax").toString().equals("null")) {
					txtFax.setText("");
				} else {
					txtFax.setText(result.getProperty("fax").toString());
				}
				EditText txtTel = (EditText) findViewById(R.id.txtTelefono);
				if (result.getProperty("telefono").toString().equals("null")) {
					txtTel.setText("");
				} else {
					txtTel.setText(result.getProperty("telefono").toString());
				}
				EditText txtCodFis = (EditText) findViewById(R.id.txtCodFis);
				if (result.getProperty("codfis").toString().equals("null")) {
					txtCodFis.setText("");
				} else {
					txtCodFis.setText(result.getProperty("codfis").toString());
				}
				EditText txtEmail = (EditText) findViewById(R.id.txtEMail);
				if (result.getProperty("email").toString().equals("null")) {
					txtEmail.setText("");
				} else {
					txtEmail.setText(result.getProperty("email").toString());
				}
				EditText txtInd = (EditText) findViewById(R.id.txtIndLeg);
				if (result.getProperty("indlegale").toString().equals("null")) {
					txtInd.setText("");
				} else {
					txtInd.setText(result.getProperty("indlegale").toString());
				}
				EditText txtCitta = (EditText) findViewById(R.id.txtCitta);
				if (result.getProperty("citta").toString().equals("null")) {
					txtCitta.setText("");
				} else {
					txtCitta.setText(result.getProperty("citta").toString());
				}
				EditText txtCap = (EditText) findViewById(R.id.txtCap);
				if (result.getProperty("cap").toString().equals("null")) {
					txtCap.setText("");
				} else {
					txtCap.setText(result.getProperty("cap").toString());
				}
				// The residence nation and the birth state arrive as nation names. They are
				// matched by name against the list below to choose the spinner positions.
				String valNazione = result.getProperty("nazione").toString();
				EditText txtDataNascita = (EditText) findViewById(R.id.txtDataNascita);
				if (result.getProperty("datanascita").toString().equals("null")) {
					txtDataNascita.setText("");
				} else {
					// Only the first ten characters of the server dates are shown, which is also
					// what the date click handlers parse.
					txtDataNascita.setText(result.getProperty("datanascita").toString().substring(0, 10));
				}
				EditText txtCittaNascita = (EditText) findViewById(R.id.txtCittaNascita);
				if (result.getProperty("cittanascita").toString().equals("null")) {
					txtCittaNascita.setText("");
				} else {
					txtCittaNascita.setText(result.getProperty("cittanascita").toString());
				}
				EditText txtProvNascita = (EditText) findViewById(R.id.txtProvinciaNascita);
				if (result.getProperty("provincianascita").toString().equals("null")) {
					txtProvNascita.setText("");
				} else {
					txtProvNascita.setText(result.getProperty("provincianascita").toString());
				}
				String valStatoNascita = result.getProperty("statonascita").toString();
				int flagsesso;
				// A missing sex is read as 1. After loading, 0 selects "Donna" and any other value
				// selects "Uomo".
				if (result.getProperty("sesso").toString().equals("null")) {
					flagsesso = 1;
				} else {
					flagsesso = Integer.parseInt(result.getProperty("sesso").toString());
				}
				EditText txtPatente = (EditText) findViewById(R.id.txtPatente);
				if (result.getProperty("patente").toString().equals("null")) {
					txtPatente.setText("");
				} else {
					txtPatente.setText(result.getProperty("patente").toString());
				}
				EditText txtPatEmiss = (EditText) findViewById(R.id.txtDataEmiss);
				if (result.getProperty("dataemissione").toString().equals("null")) {
					txtPatEmiss.setText("");
				} else {
					txtPatEmiss.setText(result.getProperty("dataemissione").toString().substring(0, 10));
				}
				EditText txtPatScad = (EditText) findViewById(R.id.txtDataScad);
				if (result.getProperty("datascadenza").toString().equals("null")) {
					txtPatScad.setText("");
				} else {
					txtPatScad.setText(result.getProperty("datascadenza").toString().substring(0, 10));
				}
				EditText txtMotorizzazzione = (EditText) findViewById(R.id.txtMotorizzazzione);
				// The property key is used exactly as the service returns it and must match the
				// server's spelling.
				if (result.getProperty("mororizzazzione").toString().equals("null")) {
					txtMotorizzazzione.setText("");
				} else {
					txtMotorizzazzione.setText(result.getProperty("mororizzazzione").toString());
				}


				// Carico le nazioni negli Spinner di Nazione e Stato di nascita
				List<State> stati = new ArrayList<State>();

				int indiceSpin = 0;
				int indiceSpin2 = 0;
				// When the nation list is missing, tot is 0 and both nation spinners get an empty
				// adapter, which later makes the update report ErroreSpin.
				int tot = result2 != null ? result2.getPropertyCount() : 0;
				if (result2!=null) {

					// Each item is a SoapObject with "id" and "nazione". An unmatched name leaves
					// its index at 0, the first nation, and with duplicate names the last match
					// wins.
					for (int y=0; y<tot;y++) {
					
						SoapObject nazione = (SoapObject)result2.getProperty(y);
						State stato = new State(Integer.parseInt(nazione.getProperty("id").toString()), nazione.getProperty("nazione").toString());	
						stati.add(stato);
						if (valNazione.equals(nazione.getProperty("nazione").toString())) {
							indiceSpin = y;
						}
						if (valStatoNascita.equals(nazione.getProperty("nazione").toString())) {
							indiceSpin2 = y;
						}
					}
				}

				// The same adapter instance backs both nation spinners, so they list the same
				// entries in the same order.
				ArrayAdapter<State> dataAdapter = new ArrayAdapter<State>(IMieiDati.this, android.R.layout.simple_spinner_item, stati); 
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner1.setAdapter(dataAdapter);
				spinner1.setSelection(indiceSpin);
				spinner2.setAdapter(dataAdapter);
				spinner2.setSelection(indiceSpin2);
				
				// Fixed choices: position 0 is id 0 "Donna" and position 1 is id 1 "Uomo", so the
				// position equals the id.
				ArrayAdapter<Sex> dataAdapterS = new ArrayAdapter<Sex>(IMieiDati.this, android.R.layout.simple_spinner_item, new Sex[]{new Sex(0,"Donna"), new Sex(1,"Uomo")});
				dataAdapterS.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerSesso.setAdapter(dataAdapterS);
				if (flagsesso == 0) {
					spinnerSesso.setSelection(0);
				} else {
					spinnerSesso.setSelection(1);
				}
			}
			// Dismissed whether or not the record arrived.
			if(dialog.isShowing()){
				dialog.dismiss(); 
			}
    	}
    }    


	/**
	 * Pairs a sex id with its label. toString returns the label, which is what ArrayAdapter shows
	 * in the spinner.
	 */
	public class Sex {
		public int id = 0;
		public String name = "";
		public Sex(int _id, String _name) {
			id = _id;
			name = _name;
		}
		public String toString() {
			return name;
		}
	}

    //Creo una classe con l'ID e Nome della Nazione per il popolamento dello spinner.
	public class State {
		/**
		 * id is parsed from the service's nation "id" and sent back as Nazione or StatoNascita;
		 * toString gives the spinner text.
		 */
		public int id = 0;
		public String name = "";
		public State(int _id, String _name) {
			id = _id;
			name = _name;
		}
		public String toString() {
			return name;
		}
	}
	

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		// Do nothing
	}
	
	/**
	 * Left empty on purpose of the flow: spinner values are read only in the update button's click
	 * handler.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
	    // Inflates the maintot menu into the ActionBarSherlock bar; returning true makes it
	    // visible.
	    inflater.inflate(R.menu.maintot, menu);
	    return true;
	}

	// Gestisco il tocco della freccina nell'action bar
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The home arrow, enabled in onCreate, leads through NavUtils to the parent activity
	    // declared for this one.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // app icon in action bar clicked; go home
	            NavUtils.navigateUpFromSameTask(this);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * Receives the date picked in the dialog and writes it, as day/month/year, into the field
	 * chosen by setdata.
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener 
	    = new DatePickerDialog.OnDateSetListener() {

			// Scatenato quando seleziono una data dal datepickerdialog
			@Override
	            public void onDateSet(DatePicker view, int selectedYear,
	            		int selectedMonth, int selectedDay) {

		       		String newdata;
		       		// The picked date is also kept in year, month and day, although each click
		       		// handler sets them again before the next show.
		       		year = selectedYear;
		       		month = selectedMonth;
		       		day = selectedDay;

		       		// Chiamo la TextView di riferimento.
		       		switch (setdata) {
		       			//Caso 1: Data Nascita.
		       			case 1:
		       				EditText txtDataNascita = (EditText) findViewById(R.id.txtDataNascita);
		       				// month is zero-based in the picker, so month+1 writes March (2) as 3,
		       				// and both day and month go through Utilty.addZero.
		       				newdata = Utilty.addZero(day)+"/"+Utilty.addZero(month+1)+"/"+year;
		       				txtDataNascita.setText(newdata);
		       				// Resetting to 0 means a date set with no pending target matches no
		       				// case and writes nothing.
		       				setdata=0;
		       				break;
		       			//Caso 2: Data Emissione Patente.
		       			case 2:
		       				EditText txtPatEmiss = (EditText) findViewById(R.id.txtDataEmiss);
		       				newdata = Utilty.addZero(day)+"/"+Utilty.addZero(month+1)+"/"+year;
		       				txtPatEmiss.setText(newdata);
		       				setdata=0;
		       				break;
		       			//Caso 3: Data Scadenza Patente.
		       			case 3:
		       				EditText txtPatScad = (EditText) findViewById(R.id.txtDataScad);
		       				newdata = Utilty.addZero(day)+"/"+Utilty.addZero(month+1)+"/"+year;
		       				txtPatScad.setText(newdata);
		       				setdata=0;
		       				break;
		       		}
	    }
	};

   // Creo il datepickerdialog per "triggerare" l'evento on clik su una delle date.
   @Override
   protected Dialog onCreateDialog(int id) {
       // Called by showDialog: the picker opens on the current year, month and day fields, which
       // the click handlers have just set.
       switch (id) {
       case DATE_DIALOG_ID:
          // imposto il date picker sulla data memorizzata
          return new DatePickerDialog(this, datePickerListener, 
                                year, month,day);
           
       }
       // Any id other than DATE_DIALOG_ID gets no dialog.
       return null;
   }


}
