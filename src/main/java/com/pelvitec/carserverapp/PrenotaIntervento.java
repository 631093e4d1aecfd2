/*
 * Lets a logged-in user request a service intervention by choosing a category and adding a note.
 * onCreate reads the login codes and level from the "MyLogin" preferences and closes the screen
 * unless the level is "1" or "2". One task downloads the categories into the spinner as Tipolog
 * items. Pressing send starts a second task that posts the selected category id and the note, with
 * a header holding the login codes and service credentials. Both tasks share the dialog field for
 * progress, and the reply text picks the closing message.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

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
 * The four login codes are copied into fields once in onCreate and read by the tasks off the UI
 * thread. A code missing from preferences stays null.
 */
public class PrenotaIntervento extends SherlockActivity{	
	
	
	/**
	 * The preferences file holding the login data. The key names below must match the ones used
	 * where these values are stored.
	 */
	public static final String PREFS_NAME = "MyLogin";

	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_LIVELLO = "Livello";
	
	//Utente
	
	String CodFiscale;
	String CodContratto;
	String CodContrattoCQ;
	String CodVerifica;
	
	// Spinner
	Spinner spinnerTipo;
	/**
	 * Shared by both tasks: each onPreExecute replaces it, and each onPostExecute dismisses it if
	 * it is still showing.
	 */
	ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Inizio Preferenze Login
	
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0); // 0 - for private mode

		// Null when no login has stored Livello.
		String Livello = pref.getString(PREF_LIVELLO, null);
		
		// Keeps the keyboard hidden when the screen opens, even though the screen has a notes
		// field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		CodFiscale = pref.getString(PREF_CODFISCALE, null);
		CodContratto = pref.getString(PREF_CODCONTRATTO, null);
		CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);
		CodVerifica = pref.getString(PREF_CODVERIFICA, null);
		
		// Only levels "1" and "2" get the booking screen; any other level, or none, closes it.
		if(!("1".equals(Livello) || "2".equals(Livello)))
		{
			// super.onCreate must run in every onCreate, including this one. The screen then
			// closes without any message.
			super.onCreate(savedInstanceState);
			setContentView(R.layout.prenotaintervento);
			finish();
		}
		else
		{				
			super.onCreate(savedInstanceState);
			setContentView(R.layout.prenotaintervento);
			
			spinnerTipo = (Spinner) findViewById(R.id.prenota_spinCategoria);
			
			// Spinner Tipologia Interventi
			
			
			
			if(Utilty.isConnected(getApplicationContext()))
			{
				// Only the category load waits for a connection. The send button is wired either
				// way, and its null-selection check stops a send when no categories arrived.
				new MyAsyncTaskSpin().execute(this);
				
			}
			else
			{
				//Alert per necessità connessione:
				new AlertDialog.Builder(this) .setTitle("Attenzione").setMessage("Non è presente alcuna connessione, quindi non è possibile inviare la richiesta di prenotazione per un intervento.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				    
					public void onClick(DialogInterface dialog, int id) {
						PrenotaIntervento.this.finish();
				    }
				}).show();
				
			}
			
			
			// Sending reads the spinner selection at click time, as the category load left it.
			ImageView btnInvia = (ImageView)findViewById(R.id.prenota_BtnInvia);
			btnInvia.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					// Without a category (none loaded) nothing is sent. Connectivity is checked
					// again at send time because it can change after loading.
					if(spinnerTipo.getSelectedItem() == null)
					{
						// A null listener only dismisses the dialog, so the screen stays open.
						new AlertDialog.Builder(PrenotaIntervento.this) .setTitle("Attenzione").setMessage("Nessuna tipologia di intervento selezionata, quindi non è possibile inviare la richiesta di prenotazione per un intervento.")
						.setNeutralButton("OK", null).show();
					}
					else if(Utilty.isConnected(getApplicationContext()))
					{
						// Each press starts a new send task, whose progress dialog covers the
						// screen while the request runs.
						new MyAsyncTask().execute(PrenotaIntervento.this);
					}
					else
					{
						//Alert per necessità connessione:
						new AlertDialog.Builder(PrenotaIntervento.this) .setTitle("Attenzione").setMessage("Non è presente alcuna connessione, quindi non è possibile inviare la richiesta di prenotazione per un intervento.")
						.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						    
							public void onClick(DialogInterface dialog, int id) {
								// Losing the connection at send time closes the screen. A failed
								// call, by contrast, leaves it open.
								PrenotaIntervento.this.finish();
						    }
						}).show();
						
					}
				}
			});
		}	
	}
	
	// classe interna con id associato al nome per caricare in maniera corretta lo spinner
	public class Tipolog{
	 
		/**
		 * The server's category id, posted by the send task as tp_intervento. The name is only
		 * displayed.
		 */
		public int id = 0;
		public String name = "";
		
		
		public Tipolog(int _id, String _name) 
		{
		  id =_id; 
		  name = _name;
		}
		
		    
		/**
		 * ArrayAdapter shows each item through toString, so each spinner row shows the category
		 * label.
		 */
		public String toString() {
		  return name;
		}
	 
	}
	
	// AsincTask per caricare categorie interventi in modo asincrono non bloccante (spinner)
	private class MyAsyncTaskSpin extends AsyncTask<Context, Integer, String>
	{
		/**
		 * Filled in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
		 * the UI thread. It is empty, not null, when the call returns nothing.
		 */
		List<Tipolog> tipo;
		@Override
        protected void onPreExecute() {
			// Shown on the UI thread before doInBackground starts. A touch outside does not
			// dismiss it.
			dialog = new ProgressDialog(PrenotaIntervento.this);
			dialog.setMessage("Attendere prego...");
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
        }
		@Override
		protected String doInBackground(Context... params) 
		{
			// Web server
			
			String SOAP_ACTION1  = "https://fleetservice.example/webservices/getInterventiTipologie";

			String METHOD_NAME1  = "getInterventiTipologie";
						
			// No extra request parameters are passed.
			SoapObject result1 = Utilty.callWebService(SOAP_ACTION1,METHOD_NAME1 ,CodFiscale,CodContratto, CodContrattoCQ, CodVerifica, null);
			
			// A null result gives zero categories and an empty spinner, and the send button's
			// null-selection check then blocks sending.
			int totInterv = result1 != null ? result1.getPropertyCount() : 0; 
	        tipo = new ArrayList<Tipolog>();  
	   		   
	        if (result1!=null)
		  		{			  
		  			 
		  			for (int w=0; w<totInterv; w++)
		  			{
		  				 SoapObject interv = (SoapObject) result1.getProperty(w);
		  				// The id arrives as text and is parsed to an int, and "intervento" becomes
		  				// the label.
		  				Tipolog cateInterventi = new Tipolog(Integer.parseInt(interv.getProperty("id").toString()),interv.getProperty("intervento").toString());
		  			 	 tipo.add(cateInterventi);
		  			}
		  		}
		 
			// The list reaches onPostExecute through the tipo field, not through this return
			// value.
			return "";
		}
		
		@Override
        protected void onProgressUpdate(Integer... progress) {
        }
 
		@Override
        protected void onPostExecute(String result) {
			// Attaching an adapter selects its first item, so with at least one category a send
			// works without touching the spinner.
			ArrayAdapter dataAdapterCat = new ArrayAdapter(PrenotaIntervento.this, android.R.layout.simple_spinner_item, tipo);
		    dataAdapterCat.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spinnerTipo.setAdapter(dataAdapterCat);
		  
			// The isShowing check covers a dialog already dismissed, for example with the back
			// key.
			if(dialog.isShowing())
			{
				dialog.dismiss();
			}
        }
	
	}
	
	

	  
	// AsincTask per l'invio della richiesta di intervento
	private class MyAsyncTask extends AsyncTask<Context, Integer, String>
	{
		/**
		 * Stays "" when the call throws, so onPostExecute shows the failure dialog.
		 */
		String resultWS = "";
		@Override
        protected void onPreExecute() {
			dialog = new ProgressDialog(PrenotaIntervento.this);
			dialog.setMessage("Invio richiesta intervento in corso");
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
        }
		@Override
		protected String doInBackground(Context... params) 
		{
			// Web server
			Tipolog tip = (Tipolog) spinnerTipo.getSelectedItem();
			// The click handler starts this task only after getSelectedItem is non-null, so this
			// is a Tipolog from the category load. Example: category id 3 is sent as the string
			// "3".
			String tipologia = String.valueOf(tip.id);
			EditText txtNote = (EditText) findViewById(R.id.prenota_Note);
			// The note is sent as typed and may be empty.
			String note = txtNote.getText().toString();
			
			String SOAP_ACTION = "https://fleetservice.example/webservices/insertInterventoRichiesta";
			String NAMESPACE = Utilty.getNAMESPACE();
			String METHOD_NAME = "insertInterventoRichiesta";
			String HOST = Utilty.getHost();	
			String FILE= Utilty.getFile();
			
			SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);	

			// These property names must match the service's parameter names, and both values go as
			// strings.
			request.addProperty("tp_intervento",tipologia);			
			request.addProperty("note",note);
			SoapSerializationEnvelope envelope = 
			    new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);							            

			//AuthHeader
			String[] authLabel = {"CodFis", "CodContratto", "CodcontrattoCQ", "CodVerifica", "User", "Password"};
			// Six labels pair by index with six values: the four login codes from preferences,
			// then the service user and password.
			String[] authValue = {CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, Utilty.getUSER(), Utilty.getPASSWORD()};
			
			Element authHeader = new Element().createElement(NAMESPACE, "AuthHeader");
			
            for (int i = 0; i < authLabel.length; i++) 
            {
                Element element;

                element = new Element().createElement(NAMESPACE, authLabel[i]);
                element.addChild(Node.TEXT, authValue[i]);
                authHeader.addChild(Node.ELEMENT, element);
            }

		    Element[] header = new Element[1];
		    header[0] = authHeader;        
		    envelope.headerOut = header;
			
			envelope.setOutputSoapObject(request);
			
			envelope.dotNet = true;
		             
			            
			try 
			{				
				KeepAliveHttpsTransportSE androidHttpTransport =
						new KeepAliveHttpsTransportSE(HOST, 443 , FILE,Utilty.getTimeOut());
				androidHttpTransport.call(SOAP_ACTION, envelope);				
				// Keeps the reply's text for onPostExecute, which compares it with "true" and
				// "false". It stays "" if anything above throws.
				resultWS = envelope.getResponse().toString();
			}
			catch (Exception e) 
			{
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
			// Exact "true" or "false" shows its outcome. Any other value, a failed call, says that
			// the request was not sent and leaves the screen open.
			if(resultWS.equals("true"))
			{
				 // Either definite answer closes the screen once OK is pressed.
				 new AlertDialog.Builder(PrenotaIntervento.this) .setTitle("Richiesta Inviata").setMessage("La sua richiesta di intervento è stata inviata con successo a Flotta Servizi.\nRicerverà una notifica appena fissato l'intervento.")
				 .setNeutralButton("OK", new DialogInterface.OnClickListener() {
				    
					public void onClick(DialogInterface dialog, int id) {
						PrenotaIntervento.this.finish();
				    }
				    }).show();
			}
			else if (resultWS.equals("false"))
			{
				new AlertDialog.Builder(PrenotaIntervento.this) .setTitle("Attenzione").setMessage("La richiesta di intervento non è andata a buon fine.\nContattare Flotta Servizi per maggiori dettagli.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				    
					public void onClick(DialogInterface dialog, int id) {
						PrenotaIntervento.this.finish();
				    }
				}).show();
			}
			else
			{
				new AlertDialog.Builder(PrenotaIntervento.this) .setTitle("Attenzione").setMessage("Non è stato possibile inviare la richiesta di intervento.\nRiprovare più tardi.")
				.setNeutralButton("OK", null).show();
			}
			// The progress dialog is dismissed after the result dialog is shown, leaving only the
			// result on screen.
			if(dialog.isShowing())
			{
				dialog.dismiss();
			}
        }
	
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the same maintot menu as the branch list; returning true makes it show.
		getSupportMenuInflater().inflate(R.menu.maintot, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		// Up closes the screen without sending anything, and other items go to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:			
			finish();
			break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}
}
