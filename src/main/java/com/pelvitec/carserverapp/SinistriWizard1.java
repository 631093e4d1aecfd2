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
import android.widget.EditText;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.KeepAliveHttpsTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class SinistriWizard1 extends SherlockFragmentActivity {
	public static final String PREFS_NAME = "MyLogin";
	public static final String PREFS_NAME2 = "SinistroNuovo";
	public static final String PREFS_NAME3 = "SinistroNuovo";
	
	private static String PREF_CODFISCALE= "CodFiscale";
	private static String PREF_CODCONTRATTO= "CodContratto";
	private static String PREF_CODCONTRATTOCQ= "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_LIVELLO = "Livello";
	
	private static String ID_SINISTRO_NEW="IdSinistroNew";
	private static String LUOGO_SINISTRO_NEW="LuogoSinistroNew";
	private static String DINAMICA_SINISTRO_NEW="DinamicaSinistroNew";
	private static String CONDUCENTE_SINISTRO_NEW="ConducenteSinistroNew";
	private static String TARGA_SINISTRO_NEW="TargaSinistroNew";
	private static String DATA_SINISTRO_NEW="DataSinistroNew";
	private static String KM_SINISTRO_NEW="KmSinistroNew";
	private static String FLAG_CID="FlagCID";
	
	String CodFiscale;
	String CodContratto;
	String CodContrattoCQ;
	String CodVerifica;
	
	EditText txtLuogo;
	EditText txtDiamica;
	EditText txtControparte;
	EditText txtTargaControparte;
	EditText txtData;
	EditText txtKm;
	
	String IDSX = "";
	String LuogoSX = "";
	String DinamicaSX = "";
	String ConducenteSX = "";
	String TargaSX = "";
	String DataSX = "";
	String KmSX = "";

	ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Ripristino login
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
		String Livello = pref.getString(PREF_LIVELLO,null);
		CodFiscale = pref.getString(PREF_CODFISCALE,null);
		CodContratto = pref.getString(PREF_CODCONTRATTO,null);
		CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ,null);
		CodVerifica = pref.getString(PREF_CODVERIFICA,null);

		// Apro la preference che contiene i dati per generare un nuovo sinistro
		SharedPreferences pref2 = getSharedPreferences(PREFS_NAME2, 0);    	
		IDSX = pref2.getString(ID_SINISTRO_NEW,"");
		LuogoSX = pref2.getString(LUOGO_SINISTRO_NEW,"");
		DinamicaSX = pref2.getString(DINAMICA_SINISTRO_NEW,"");
		ConducenteSX = pref2.getString(CONDUCENTE_SINISTRO_NEW,"");
		TargaSX = pref2.getString(TARGA_SINISTRO_NEW,"");
		DataSX = pref2.getString(DATA_SINISTRO_NEW,"");
		KmSX = pref2.getString(KM_SINISTRO_NEW,"");
		
		CodFiscale = pref.getString(PREF_CODFISCALE,null);
		CodContratto = pref.getString(PREF_CODCONTRATTO,null);
		CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ,null);
		CodVerifica = pref.getString(PREF_CODVERIFICA,null);

		// Only levels "1" and "2" may use the wizard. Any other level closes the activity, and the
		// early return keeps the listeners from being attached.
		if("1".equals(Livello) || "2".equals(Livello)){
			super.onCreate(savedInstanceState);
			setContentView(R.layout.sinistri_wizard1);	

			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			this.txtLuogo = (EditText) findViewById(R.id.sxWizard_Localita);
			this.txtDiamica = (EditText) findViewById(R.id.sxWizard_Dinamica);
			this.txtControparte = (EditText) findViewById(R.id.sxWizard_ContControp);
			this.txtTargaControparte = (EditText) findViewById(R.id.sxWizard_TargaControp);
			this.txtData = (EditText) findViewById(R.id.sxWizard_Data);
			this.txtKm = (EditText) findViewById(R.id.sxWizard_Km);
			
			if(LuogoSX.length()>0){
				txtLuogo.setText(LuogoSX);
			}
			
			if(DinamicaSX.length()>0){
				txtDiamica.setText(DinamicaSX);
			}
			
			if(ConducenteSX.length()>0){
				txtControparte.setText(ConducenteSX);
			}

			if(TargaSX.length()>0){
				txtTargaControparte.setText(TargaSX);
			}
			
			if(DataSX.length()>0){
				txtData.setText(DataSX); 
			}else{
				// Prendo la data attuale
				Calendar c = Calendar.getInstance(); 
				String anno = String.valueOf(c.get(Calendar.YEAR));
				String mese = String.valueOf(c.get(Calendar.MONTH));
				String giorno = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
				
				// Ora riempo la data di default
				if(String.valueOf(giorno).length()==1){
					giorno = "0" + giorno;
				}else{
					giorno = String.valueOf(giorno);
				}
				
				// Calendar.MONTH is zero-based, so 1 is added before padding. For example, day 7
				// with month index 2 gives "07/03/" plus the year.
				int mes = Integer.parseInt(mese);
				if(String.valueOf(mes+1).length()==1){
					mese = "0" + String.valueOf(mes+1);
				}else{
					mese = String.valueOf(mes+1);
				}
				
				txtData.setText(giorno + "/" +mese + "/" + anno);
			}
			
			if(KmSX.length()>0){
				txtKm.setText(KmSX);
			}
			
		}else{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.sinistri_wizard1);	
			finish();
			return;
		}
		
		// Cliccando sul campo data mi richiama la data picker con la data attualmente inserita, o con la data attuale
		txtData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Richiamo la data picker
				String datAttuale = txtData.getText().toString();
				String giorno;
				String mese;
				String anno;
				if(datAttuale.length()>0){
					// Se la data nel campo data è stata inserita dall'utente, vuol dire che esiste e quindi mi prendo i valori da quel campo
					giorno = datAttuale.substring(0, 2);
					int ms = Integer.valueOf(datAttuale.substring(3, 5));
					// The month is shifted back to zero-based, so both branches hand the picker
					// the same numbering that Calendar.MONTH gives.
					mese = String.valueOf(ms-1);
					anno = datAttuale.substring(6, 10);
				}else{
					// Se il campo di default è vuoto mi prendo la data corrente
					Calendar c = Calendar.getInstance(); 
					anno = String.valueOf(c.get(Calendar.YEAR));
					mese = String.valueOf(c.get(Calendar.MONTH));
					giorno = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
				}
				
				// Richiamo il DatePicker
				DatePickerFragment newFragment = new DatePickerFragment(txtData, anno, mese, giorno);
				newFragment.show(getSupportFragmentManager(), "datePicker");
			}
		});
		
		// The same picker opens when the field gains focus, so it also appears when focus arrives
		// without a click.
		txtData.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// Richiamo la data picker
					String datAttuale = txtData.getText().toString();
					String giorno;
					String mese;
					String anno;
					if(datAttuale.length()>0){
						// Se la data nel campo data è stata inserita dall'utente, vuol dire che esiste e quindi mi prendo i valori da quel campo
						giorno = datAttuale.substring(0, 2);
						int ms = Integer.valueOf(datAttuale.substring(3, 5));
						mese = String.valueOf(ms-1);
						anno = datAttuale.substring(6, 10);
					}else{
						// Se il campo di default è vuoto mi prendo la data corrente
						Calendar c = Calendar.getInstance(); 
						anno = String.valueOf(c.get(Calendar.YEAR));
						mese = String.valueOf(c.get(Calendar.MONTH));
						giorno = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
					}
					
					// Richiamo il DatePicker
					DatePickerFragment newFragment = new DatePickerFragment(txtData, anno, mese, giorno);
					newFragment.show(getSupportFragmentManager(), "datePicker");
				}
			}
		});
		
		// Bottone indietro
		ImageView btnIndietro = (ImageView)findViewById(R.id.sxWizard_btnInterrompi);
		btnIndietro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Bottone avanti
		ImageView btnAvanti = (ImageView)findViewById(R.id.sxWizard_btnContinua);
		btnAvanti.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int Errore = 0;
				// Controllo i campi che sono obbligatori
				if(txtLuogo.getText().toString().trim().length() == 0) {
					AlertDialog.Builder builder1 = new AlertDialog.Builder(SinistriWizard1.this)
					.setTitle("Attenzione")
					.setMessage("Il campo Località è obbliagorio.");
					builder1.show();
				}else if(txtDiamica.getText().toString().trim().length() == 0){
					AlertDialog.Builder builder1 = new AlertDialog.Builder(SinistriWizard1.this)
					.setTitle("Attenzione")
					.setMessage("Il campo Dinamica è obbliagorio.");
					builder1.show();
				}else if(txtData.getText().toString().trim().length() == 0){
					AlertDialog.Builder builder1 = new AlertDialog.Builder(SinistriWizard1.this)
					.setTitle("Attenzione")
					.setMessage("Il campo Data è obbliagorio.");
					builder1.show();
				}else{
					// Controllo che l'indirizzo sia ben scritto
					final String exp1 = "[\\sa-zA-Z0-9\\.,'°/àèìòùéáíóú]*";
					Pattern pattern1;
					Matcher matcher1;
					pattern1 = Pattern.compile(exp1);
					matcher1 = pattern1.matcher(txtLuogo.getText().toString());
					// The format checks are not chained, so several alerts can appear at once.
					// Errore records whether any of them failed.
					if(!matcher1.matches()){
						Errore = 1;
						AlertDialog.Builder builder = new AlertDialog.Builder(SinistriWizard1.this)
						.setTitle("Attenzione")
						.setMessage("Il campo Località non è corretto");
						builder.show();
					}

					matcher1 = pattern1.matcher(txtDiamica.getText().toString());
					if(!matcher1.matches()){
						Errore = 1;
						AlertDialog.Builder builder = new AlertDialog.Builder(SinistriWizard1.this)
						.setTitle("Attenzione")
						.setMessage("Il campo Dinamica non è corretto");
						builder.show();
					}

					matcher1 = pattern1.matcher(txtControparte.getText().toString());
					if(!matcher1.matches()) {
						Errore = 1;
						AlertDialog.Builder builder = new AlertDialog.Builder(SinistriWizard1.this)
						.setTitle("Attenzione")
						.setMessage("Il campo Conducente Controparte non è corretto");
						builder.show();
					}

					// Controllo che la targa controparte contenga solo caratteri alfanumerici (senza spazi)
					final String exp2 = "[a-zA-Z0-9]*";
					Pattern pattern2;
					Matcher matcher2;
					pattern2 = Pattern.compile(exp2);
					matcher2 = pattern2.matcher(txtTargaControparte.getText().toString());
					if(!matcher2.matches()) {
						Errore = 1;
						AlertDialog.Builder builder = new AlertDialog.Builder(SinistriWizard1.this)
						.setTitle("Attenzione")
						.setMessage("Il campo Targa Controparte pò contenere soltanto caratteri alfanumerici (senza spazi).");
						builder.show();
					}

					// Controllo che il campo Km contenga solo cifre
					final String exp3 = "[0-9]*";
					Pattern pattern3;
					Matcher matcher3;
					pattern3 = Pattern.compile(exp3);
					matcher3 = pattern3.matcher(txtKm.getText().toString());
					if(!matcher3.matches()) {
						Errore = 1;
						AlertDialog.Builder builder = new AlertDialog.Builder(SinistriWizard1.this)
						.setTitle("Attenzione")
						.setMessage("Il campo Km può contenere soltanto caratteri numerici.");
						builder.show();
					}


					if(Errore == 0){
						// Se è tutto ok, chiedo conferma prima di mandare i campi al web service
						String messaggio ="";
						// An empty IDSX means no claim has been created yet on this device.
						if(IDSX.length()==0){
							// Se il sinistro è nuovo
							messaggio = "Stai per creare un nuovo sinistro, sei sicuro?";
						}else{
							// Se il sinistro è da aggiornare
							messaggio = "Stai per aggiornare il sinistro, sei sicuro?";
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(SinistriWizard1.this);
						builder.setTitle("Attenzione").setMessage(messaggio)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Connectivity is checked only after confirmation. Without a
								// connection nothing is sent and nothing is saved.
								if (Utilty.isConnected(getApplicationContext())) {
									new MyAsyncTask().execute(SinistriWizard1.this);
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(SinistriWizard1.this)
									.setTitle("Attenzione")
									.setMessage("Non è presente alcuna connessione dati, quindi non è possibile creare il sinistro.");
									builder.show();
								}
							}
						})

						.setNegativeButton("Annulla",
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Se schiaccio su no, il dialog si chiude
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			}
		});
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu a schermata
		getSupportMenuInflater().inflate(R.menu.maintot, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case android.R.id.home:
			// this takes the user 'back', as if within the app hierarchy
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Prendo l'ID del sinistro che deve essere creato o aggiornato
		SharedPreferences pref2 = getSharedPreferences(PREFS_NAME2, 0);    	
		// IDSX is reread on every resume, so an id saved after a submission counts when this
		// screen is shown again. That decides the create or update wording.
		IDSX = pref2.getString(ID_SINISTRO_NEW,"");
		System.out.println("IDSX - onResume: " + IDSX);
	}

	private class MyAsyncTask extends AsyncTask<Context, Integer, String> {
		String result = "";
		@Override
		protected void onPreExecute() {
			// The progress dialog is kept in the activity field so onPostExecute can dismiss it.
			// Touches outside it do not close it while the call runs.
			dialog = new ProgressDialog(SinistriWizard1.this);
			dialog.setMessage("Attendere prego...");
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(Context... params) {
			// The server's answer is kept in the field result, not returned: doInBackground always
			// returns "", and onPostExecute reads the field. If the call throws, result stays ""
			// and onPostExecute tells the user, saving nothing.
			String SOAP_ACTION = "https://soap-service.example/webservices/insertNuovoSinistro";
			String NAMESPACE = Utilty.getNAMESPACE();	
			String METHOD_NAME = "insertNuovoSinistro";
			String HOST = Utilty.getHost();
			String FILE = Utilty.getFile();
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

			request.addProperty("luogo", txtLuogo.getText().toString());

			request.addProperty("dinamica", txtDiamica.getText().toString());

			request.addProperty("controparte", txtControparte.getText().toString());

			request.addProperty("targaControparte", txtTargaControparte.getText().toString());

			// An empty idSinistro goes with a new claim, a stored id with an update.
			request.addProperty("idSinistro", IDSX);

			request.addProperty("dataSinistro", txtData.getText().toString());

			request.addProperty("kmSinistro", txtKm.getText().toString());

			// SOAP 1.1
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapSerializationEnvelope.VER11);

			new MarshalBase64().register(envelope); // serialization
			// Labels and values are paired by index, so both arrays keep the same entries in the
			// same order.
			String[] authLabel = { "CodFis", "CodContratto", "CodcontrattoCQ", "CodVerifica", "User", "Password"};
			String[] authValue = {CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, Utilty.getUSER(), Utilty.getPASSWORD()};
			Element h = new Element().createElement(NAMESPACE, "AuthHeader");
			for (int i = 0; i < authLabel.length; i++) {
				Element el = new Element().createElement(NAMESPACE, authLabel[i]);
				el.addChild(Node.TEXT, authValue[i]);
				h.addChild(Node.ELEMENT, el);
			}

			// The auth header is the only SOAP header sent.
			envelope.headerOut = new Element[1];
			envelope.headerOut[0] = h;
			envelope.setOutputSoapObject(request);
			// With dotNet set, ksoap serializes the request in the form .NET web services expect.
			envelope.dotNet = true;
			try {
				// The connection always uses HTTPS on port 443. Host, path and timeout come from
				// Utilty.
				KeepAliveHttpsTransportSE androidHttpTransport = new KeepAliveHttpsTransportSE(
						HOST, 443, FILE, Utilty.getTimeOut());

				androidHttpTransport.call(SOAP_ACTION, envelope);
				result = envelope.getResponse().toString();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return "";
		}

		@Override
		protected void onPostExecute(final String results) {
			System.out.println("L'ID del nuovo sinistro è: " + result);
			// Chiamata fallita: avviso l'utente, tengo i dati salvati e resto sulla pagina
			if(result.length() == 0){
				dialog.dismiss();
				new AlertDialog.Builder(SinistriWizard1.this)
				.setTitle("Attenzione")
				.setMessage("Si è verificato un errore di comunicazione con il server, quindi non è possibile salvare il sinistro.")
				.show();
				return;
			}
			// Apro la preference che contiene i dati per generare un nuovo sinistro
			SharedPreferences pref3 = SinistriWizard1.this.getSharedPreferences(PREFS_NAME3, 0);
			SharedPreferences.Editor editor = pref3.edit();    	
			editor.putString(ID_SINISTRO_NEW, result)
			.putString(LUOGO_SINISTRO_NEW, txtLuogo.getText().toString())
			.putString(DINAMICA_SINISTRO_NEW, txtDiamica.getText().toString())
			.putString(CONDUCENTE_SINISTRO_NEW, txtControparte.getText().toString())
			.putString(TARGA_SINISTRO_NEW, txtTargaControparte.getText().toString())
			.putString(DATA_SINISTRO_NEW, txtData.getText().toString())
			.putString(KM_SINISTRO_NEW, txtKm.getText().toString())
			.commit();

			// Se sono stati inseriti dati della controparte salvo l'informazione che è stata inserita la CID
			if(txtControparte.getText().length()>0 || txtTargaControparte.getText().length()>0 ){
				SharedPreferences pref2 = getSharedPreferences(PREFS_NAME3, 0);
				SharedPreferences.Editor editor2 = pref2.edit();    	  
				editor2.putString(FLAG_CID, "yes").commit();	
			}
			
			// Tolgo il loader
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// Mando alla pagina successiva
			// Avvio la seconda activity
			Intent i = new Intent(getApplicationContext(), SinistriWizard2.class);
			startActivity(i);
		}
	}
}
