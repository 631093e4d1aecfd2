/*
 * Runs a login screen that prefills the code fields from the "MyLogin" preferences, validates them
 * and sends one of two SOAP 1.1 calls over HTTPS on an AsyncTask: one asks the service to generate
 * a verification code, the other checks the credentials. Both tasks share the activity's
 * ProgressDialog field and read the text fields directly rather than taking parameters. A login
 * answered with "1" or "2" stores the entered values, the level and the save-toggle state, then
 * finishes this activity and opens ComunicazioniCS or Main depending on a flag in "Notifica",
 * which it resets. The save toggle is a Switch from API 14 and a CheckBox before, and turning it
 * on asks for confirmation.
 */
package com.pelvitec.carserverapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.KeepAliveHttpsTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

@SuppressLint("CutPasteId")
public class Configurazione extends SherlockActivity {
	/**
	 * Preference file holding the login values written after a successful login and read back in
	 * onCreate; PREFS_NAME2 is a separate file holding only the notification flag.
	 */
	public static final String PREFS_NAME = "MyLogin";
	public static final String PREFS_NAME2 = "Notifica";
	/**
	 * Keys inside the MyLogin file; CHECK_NOTIFICA is the one key used inside the Notifica file.
	 */
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";	
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_LIVELLO = "Livello";
	private static String PREF_SAVE = "CheckSave";
	private static String CHECK_NOTIFICA = "CheckNotifica";
	/**
	 * Shared by both tasks: each onPreExecute replaces it with a new dialog and the matching
	 * onPostExecute dismisses whichever one is current.
	 */
	ProgressDialog dialog;
	/**
	 * Assigned only on the connected path of onCreate; both listeners and both tasks read these
	 * views directly.
	 */
	TextView txtCodFis,txtCodContratto,txtCodVerifica,txtCodContrattoQD;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configurazione);
	
		// When offline, the text fields and the Accedi and Richiedi listeners are never set up;
		// the user only gets a dialog whose OK finishes the activity.
		Boolean internetPresent = false;
		internetPresent = Utilty.isConnected(getApplicationContext());
		if(internetPresent){
			txtCodFis = (TextView) findViewById(R.id.txtCodFiscale);
			txtCodContratto = (TextView) findViewById(R.id.txtCodContratto);
			txtCodContrattoQD = (TextView) findViewById(R.id.txtCodContrattoQuadro);
			txtCodVerifica = (TextView) findViewById(R.id.txtCodVerifica);
			SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
		    String CodFiscale  = pref.getString(PREF_CODFISCALE, null);
		    String CodContratto = pref.getString(PREF_CODCONTRATTO,null);
		    String CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ,null);
		    String CodVerifica = pref.getString(PREF_CODVERIFICA,null);
		    String CheckSave = pref.getString(PREF_SAVE, "");
		    // Prefill needs all three required values stored; the framework-contract field is
		    // optional and may be null here.
		    if(CodFiscale != null && CodContratto != null && CodVerifica != null){
		    	txtCodFis.setText(CodFiscale);
		    	txtCodContratto.setText(CodContratto);
		    	txtCodContrattoQD.setText(CodContrattoCQ);
		    	// The verification code and the toggle are restored only if the last successful
		    	// login stored "save". This runs before the toggle's listener is attached further
		    	// down, so restoring the checked state does not pop the confirmation dialog.
		    	if(CheckSave.equals("save")){
		    		txtCodVerifica.setText(CodVerifica);
		    		// Cast to CompoundButton so the same line works for both the Switch and the
		    		// CheckBox variant of the layout.
		    		CompoundButton cBox = (CompoundButton) findViewById(R.id.login_checkBox);
					cBox.setChecked(true);
		    	}
		    	
		    }
			
			ImageView btnAccedi = (ImageView)findViewById(R.id.btnAccedi);
			btnAccedi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Login needs fiscal code, contract and verification code; the framework-contract
				// field may stay empty.
				if(txtCodFis.getText().toString().length() != 0 && txtCodContratto.getText().toString().length() != 0 && txtCodVerifica.getText().toString().length()!= 0){
					// The "*" quantifier lets empty strings match, and only the framework-contract
					// field also accepts underscores, so "AB_12" passes there but fails in the
					// others.
					if(txtCodFis.getText().toString().matches("[a-zA-Z0-9]*") && txtCodContratto.getText().toString().matches("[a-zA-Z0-9]*") && txtCodVerifica.getText().toString().matches("[a-zA-Z0-9]*") && txtCodContrattoQD.getText().toString().matches("[a-zA-Z0-9_]*")){
						
						Boolean internetPresent = false;
						// Connectivity is checked again at click time because it may have changed
						// since onCreate.
						internetPresent = Utilty.isConnected(getApplicationContext());
						if(internetPresent){
			                 new MyAsyncTaskLogin().execute(Configurazione.this);
						}else{
							new AlertDialog.Builder(Configurazione.this)
								.setTitle("Attenzione")
								.setMessage("Non è presente alcuna connessione.\nIn mancanza di connessione non è possibile eseguire l'accesso.")
								.setNeutralButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {

									}
								})
								.show();
						}
					}else{
						new AlertDialog.Builder(Configurazione.this)
							.setTitle("Attenzione")
							.setMessage("I campi possono contenere solo caratteri alfanumerici")
							.show();
					}
				} else {
					// Only the first missing field, in this order, is reported.
					if(txtCodFis.getText().toString().length() == 0){
						new AlertDialog.Builder(Configurazione.this)
							.setTitle("Attenzione")
							.setMessage("Per effettuare l'accesso bisogna inserire il Codice Fiscale")
							.show();
					} else if(txtCodContratto.getText().toString().length() == 0){
						new AlertDialog.Builder(Configurazione.this)
							.setTitle("Attenzione")
							.setMessage("Per effettuare l'accesso bisogna inserire il Codice Contratto")
							.show();
					} else if(txtCodVerifica.getText().toString().length() == 0){
						new AlertDialog.Builder(Configurazione.this)
							.setTitle("Attenzione")
							.setMessage("Per effettuare l'accesso bisogna inserire il Codice Verifica")
							.show();
					}					
				}
			}
			});
			
			ImageView btnRichiedi = (ImageView)findViewById(R.id.btnRichiedi);
			btnRichiedi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A code may be requested only while the verification field is empty, so a
					// user who has already typed a code cannot trigger a new request.
					if(txtCodFis.getText().toString().length() != 0 && txtCodContratto.getText().toString().length() != 0 && txtCodVerifica.getText().toString().length()== 0){
						// The verification field is not pattern-checked here because this branch
						// already requires it to be empty.
						if(txtCodFis.getText().toString().matches("[a-zA-Z0-9]*") && txtCodContratto.getText().toString().matches("[a-zA-Z0-9]*") && txtCodContrattoQD.getText().toString().matches("[a-zA-Z0-9_]*")){
							
							Boolean internetPresent = false;
							internetPresent = Utilty.isConnected(getApplicationContext());
							if(internetPresent){
				                 new MyAsyncTaskRichiediCodice().execute(Configurazione.this);
							}else{
								new AlertDialog.Builder(Configurazione.this)
									.setTitle("Attenzione")
									.setMessage("Non è presente alcuna connessione.\nIn mancanza di connessione non è possibile richiedere il codice di verifica.")
									.setNeutralButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {

										}
									})
									.show();
							}
						}else{
							new AlertDialog.Builder(Configurazione.this)
								.setTitle("Attenzione")
								.setMessage("I campi possono contenere solo caratteri alfanumerici")
								.show();
						}
					} else {
						if(txtCodFis.getText().toString().length() == 0){
							new AlertDialog.Builder(Configurazione.this)
								.setTitle("Attenzione")
								.setMessage("Per richiedere il Codice di Verifica bisogna inserire il Codice Fiscale")
								.show();
						} else if(txtCodContratto.getText().toString().length() == 0){
							new AlertDialog.Builder(Configurazione.this)
								.setTitle("Attenzione")
								.setMessage("Per richiedere il Codice di Verifica bisogna inserire il Codice Contratto")
								.show();
						} else if(txtCodVerifica.getText().toString().length() != 0){
							new AlertDialog.Builder(Configurazione.this)
								.setTitle("Attenzione")
								.setMessage("E' già inserito un Codice di Verifica")
								.show();
						}					
					}
				}
			});
		}else{
			new AlertDialog.Builder(Configurazione.this)
				.setTitle("Attenzione")
				.setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Configurazione.this.finish();
					}
				})
				.show();
		}
		// Wired on both paths, so public access is reachable even before the offline dialog closes
		// the activity.
		ImageView btnFiliale = (ImageView)findViewById(R.id.btnAccediPublic);
		btnFiliale.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getApplicationContext(), MainPublic.class);
            startActivity(i);			 
		}
		});
		
		// The layout must provide a Switch at login_checkBox on API 14+ and a CheckBox below it;
		// MyAsyncTaskLogin uses the same version test when casting.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			 final Switch swBox = (Switch) findViewById(R.id.login_checkBox);
		     
			 swBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Only turning the toggle on asks for confirmation. Ok leaves it on;
						// Annulla turns it off, which calls this listener again with false and
						// does nothing.
						if(isChecked){
			         
							
							AlertDialog.Builder builder = new AlertDialog.Builder(Configurazione.this);
							builder.setTitle("Attenzione")
							.setMessage("Stai per salvare i tuoi dati di accesso sul telefono, sei sicuro di voler continuare?")
						       .setPositiveButton("Ok",  new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
							

								 }
								
							})
						       .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
							        swBox.setChecked(false);
								 }
								
							});
							
							builder.create();
							builder.show();
							
						 }
					}
				});
		} else {
			// Same confirmation flow as the Switch branch, for devices below API 14.
			final CheckBox cBox = (CheckBox) findViewById(R.id.login_checkBox);
	        
			
			cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
		         
						
						AlertDialog.Builder builder = new AlertDialog.Builder(Configurazione.this);
						builder.setTitle("Attenzione")
						.setMessage("Stai per salvare i tuoi dati di accesso sul telefono, sei sicuro di voler continuare?")
					       .setPositiveButton("Ok",  new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
						

							 }
							
						})
					       .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
						        cBox.setChecked(false);
							 }
							
						});
						
						builder.create();
						builder.show();
						
					 }
				}
			});
		}
	}
	
	/**
	 * The action bar uses the maintot menu; returning true makes it show.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu items for use in the action bar
	    getSupportMenuInflater().inflate(R.menu.maintot, menu);
	    return true;
	}
	
	
	 /**
	  * Sends generaCodice with the fiscal code and both contract codes in the body and the service
	  * credentials in an AuthPublicHeader, then shows the service's reply text in a dialog.
	  */
	 private class MyAsyncTaskRichiediCodice extends AsyncTask<Context, Integer, String> {
		 /**
		  * Holds the reply for onPostExecute; stays "" when the call throws, so the dialog then
		  * has an empty message.
		  */
		 String risultato="";
		 @Override
		 protected void onPreExecute() {
			 dialog = new ProgressDialog(Configurazione.this);
		     dialog.setMessage("Attendere prego...");
		     // Tapping outside does not dismiss the progress dialog, so it stays until
		     // onPostExecute.
		     dialog.setCanceledOnTouchOutside(false);
		     dialog.show();
		 }
		
		 @Override
		 protected String doInBackground(Context... params) {
			 // Create request	             	               
			 String SOAP_ACTION = "https://service.example/webservices/generaCodice";
			 String NAMESPACE = Utilty.getNAMESPACE();
			 String METHOD_NAME = "generaCodice";
			 String HOST = Utilty.getHost();
			 String FILE = Utilty.getFile();
		 	 int SOCKET_TIMEOUT = Utilty.getTimeOut();
			 // Property names must match the service's parameter names as written, including the
			 // lowercase "c" in CodcontrattoCQ.
			 SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			 request.addProperty("CodFis",txtCodFis.getText().toString());
			 request.addProperty("CodContratto", txtCodContratto.getText().toString());
			 request.addProperty("CodcontrattoCQ", txtCodContrattoQD.getText().toString());			 			
			 // Create envelope (SOAP 1.1)
			 final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
			 // Parallel arrays: index i pairs a header element name with its value, e.g. "User"
			 // with Utilty.getUSER().
			 String[] authLabel = {"User","Password"};
			  String[] authValue = {Utilty.getUSER(),Utilty.getPASSWORD()};
			  Element header = new Element().createElement(NAMESPACE, "AuthPublicHeader");
			 
			  for(int i=0;i<authLabel.length;i++){
			   Element elemento = new Element().createElement(NAMESPACE, authLabel[i]);
			   elemento.addChild(Node.TEXT,authValue[i]);
			   //Add the element header
			   header.addChild(Node.ELEMENT, elemento);         
			  }
			 
			    //Add the header to SoapEnvelope
			    envelope.headerOut = new Element[1];
			    // The envelope carries exactly one header element, the auth block built above.
			    envelope.headerOut[0]=header;
				
			   // Set output SOAP object
			   envelope.setOutputSoapObject(request);
			   // Makes ksoap2 serialize the request in the form .NET web services expect.
			   envelope.dotNet = true;
			   try {
				   
				  // Port is fixed at 443; host, service path and timeout come from Utilty.
				  HttpTransportSE androidHttpTransport = new KeepAliveHttpsTransportSE(HOST, 443, FILE,SOCKET_TIMEOUT);
	                                
		          androidHttpTransport.call(SOAP_ACTION, envelope);
		          // getResponse returns the first property of the response body, whose string form
		          // becomes the message.
		          risultato= envelope.getResponse().toString();
		     } catch (Exception e) {
		            e.printStackTrace();
		     }
			   // The return value is ignored by onPostExecute; results travel through the task's
			   // fields instead.
			   return "";
		 }
		
		 @Override
		 protected void onProgressUpdate(Integer... progress) {
			 
		 }
		
		 @Override
		 protected void onPostExecute(String result2) {
			 // Dismisses only if the dialog is still up.
			 if (dialog.isShowing()) {
				    dialog.dismiss();
			 }   
			 new AlertDialog.Builder(Configurazione.this)
				.setTitle("Richiesta Codice di Verifica")
				.setMessage(this.risultato)
				.show();
		 }
	 }
	
	 /**
	  * Checks the entered codes with loginControl and, on success, persists them and moves to the
	  * next screen.
	  */
	 private class MyAsyncTaskLogin extends AsyncTask<Context, Integer, String> {
		 SoapObject result ;
		 SoapSerializationEnvelope envelope;
		 /**
		  * Set to "save" or "notsave" from the toggle in doInBackground and stored under
		  * CheckSave; onCreate compares it with "save".
		  */
		 String valueCheck="";
		 @Override
		 protected void onPreExecute() {
			 dialog = new ProgressDialog(Configurazione.this);
		     dialog.setMessage("Verifica delle credenziali in corso...");
		     dialog.setCanceledOnTouchOutside(false);
		     dialog.show();
		 }
		
		 @SuppressLint("NewApi")
		@Override
		 protected String doInBackground(Context... params) {
			//Controllo se è attivo il login saved
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				 Switch swBox = (Switch) findViewById(R.id.login_checkBox);
				
				 if(swBox.isChecked()){
				    valueCheck ="save";
				 } else {
					 valueCheck ="notsave";
				 }
			 } else {
			     CheckBox cBox = (CheckBox) findViewById(R.id.login_checkBox);
			     if(cBox.isChecked()){
				    valueCheck ="save";
			     } else {
			    	 valueCheck ="notsave";
			     }
			}
				
			 // Create request	             	               
			 String SOAP_ACTION = "https://service.example/webservices/loginControl";
			 String NAMESPACE = Utilty.getNAMESPACE();
			 String METHOD_NAME = "loginControl";
			 String HOST = Utilty.getHost();
			 String FILE = Utilty.getFile();
		 	 int SOCKET_TIMEOUT = Utilty.getTimeOut();
			 SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			// Create envelope (SOAP 1.1); credentials travel in the header
			 envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
			 // Six parallel entries: the user's four codes and the service credentials all go in
			 // the AuthHeader, while the request body carries no properties.
			 String[] authLabel = {"CodFis","CodContratto","CodcontrattoCQ","CodVerifica","User","Password"};
			  String[] authValue = {txtCodFis.getText().toString(),txtCodContratto.getText().toString(),txtCodContrattoQD.getText().toString(),txtCodVerifica.getText().toString(),Utilty.getUSER(),Utilty.getPASSWORD()};
			  Element header = new Element().createElement(NAMESPACE, "AuthHeader");
			 
			  for(int i=0;i<authLabel.length;i++){
			   Element elemento = new Element().createElement(NAMESPACE, authLabel[i]);
			   elemento.addChild(Node.TEXT,authValue[i]);
			   //Add the element header
			   header.addChild(Node.ELEMENT, elemento);         
			  }
			 
			    //Add the header to SoapEnvelope
			    envelope.headerOut = new Element[1];
			    envelope.headerOut[0]=header;
				
			   // Set output SOAP object
			   envelope.setOutputSoapObject(request);
			   envelope.dotNet = true;
			  try {
				   
				  HttpTransportSE androidHttpTransport = new KeepAliveHttpsTransportSE(HOST, 443, FILE,SOCKET_TIMEOUT);
	                                
		          androidHttpTransport.call(SOAP_ACTION, envelope);
		          // only set when the call succeeded
		          result = (SoapObject) envelope.bodyOut;
			  } catch (Exception e) {
		            e.printStackTrace();
			  }
			   return "";
		 }
		
		 @Override
		 protected void onProgressUpdate(Integer... progress) {
			 
		 }
		
		 @Override
		 protected void onPostExecute(String result2) {
			 boolean redirection = false;
			 String level = "";
			 // Non-null only when the call finished without throwing; otherwise no response is
			 // read and no message is shown.
			 if(result != null){
				 try {
					 // A reply of "1" or "2" counts as success and becomes the stored level, e.g.
					 // "2" is saved under Livello; any other reply shows the failure dialog.
					 if(envelope.getResponse().toString().equals("1")||envelope.getResponse().toString().equals("2")){
						 redirection = true;
						 level = envelope.getResponse().toString();
					 } else {
						 redirection = false;
						 new AlertDialog.Builder(Configurazione.this)
							.setTitle("Attenzione")
							.setMessage("Login non riuscito\nControllare i dati di accesso")
							.show();
					 }
				} catch (SoapFault e) {
					// A fault reply leaves redirection false, so nothing is saved and only the
					// stack trace records it.
					e.printStackTrace();
				}
			 }
			 
			 // Dismissed after the reply is evaluated and before any navigation.
			 if (dialog.isShowing()) {
				    dialog.dismiss();
			 } 
			
			 // On failure nothing is persisted and the user stays on this screen.
			 if(redirection){
						   // Writing data to SharedPreferences
					    SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
					    SharedPreferences.Editor editor2 = settings.edit();
					    editor2.putString(PREF_CODFISCALE, txtCodFis.getText().toString());
					    editor2.putString(PREF_CODCONTRATTO,txtCodContratto.getText().toString());
					    editor2.putString(PREF_CODCONTRATTOCQ,txtCodContrattoQD.getText().toString());	
					    editor2.putString(PREF_CODVERIFICA,txtCodVerifica.getText().toString());
					    editor2.putString(PREF_LIVELLO, level);
					    editor2.putString(PREF_SAVE, valueCheck);
					    // commit writes synchronously, so the values are on disk before the next
					    // activity reads them.
					    editor2.commit(); 
					    SharedPreferences settings2 = getSharedPreferences(PREFS_NAME2, 0);
					    String value_notific = settings2.getString(CHECK_NOTIFICA,"");
					    // Only the exact string "true" routes to ComunicazioniCS; a missing key
					    // gives "" and goes to Main.
					    if(value_notific.equals("true")){
					    	// create new Intent
				            Intent mainInt = new Intent(getApplicationContext(), ComunicazioniCS.class);
				            // Writing data to SharedPreferences
				        	settings2 = getSharedPreferences(PREFS_NAME2, 0);
				    	    SharedPreferences.Editor editor3 = settings2.edit();
				    	    // Reset so the next successful login goes to Main unless the flag is
				    	    // set to "true" again.
				    	    editor3.putString(CHECK_NOTIFICA, "false");
				    	    editor3.commit();
				    	    // Finishing before starting the next screen removes this activity from
				    	    // the back stack, so Back does not return to the login.
				    	    Configurazione.this.finish();
					    	startActivity(mainInt);
					    	
					    } else {
				            // create new Intent
				            Intent mainInt = new Intent(getApplicationContext(), Main.class);
				            Configurazione.this.finish();
				            startActivity(mainInt);
					    }
					 
			} 
		 }
	 }		
}
