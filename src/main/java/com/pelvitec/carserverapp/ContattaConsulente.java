/*
 * An Android contact form collects a name, a company, a phone number, an e-mail address, a
 * province from a spinner and optional notes, then sends them to a SOAP web service. Pressing the
 * send image checks every field. Each failing check opens its own alert. Only when no check failed
 * does a progress dialog appear; 3000 ms later the request is built on the UI thread and sent over
 * HTTPS from an AsyncTask, whose result picks a success dialog or an error alert. The public
 * string fields carry values from the click handler into that delayed runnable.
 */
package com.pelvitec.carserverapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.KeepAliveHttpsTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * The province is read straight from the spinner at send time, so the two selection callbacks
 * required by the listener interface have empty bodies.
 */
public class ContattaConsulente extends SherlockActivity implements AdapterView.OnItemSelectedListener {
	
	/**
	 * These four values are written by the send click and read again when the delayed runnable
	 * runs. A second valid click within the 3000 ms delay overwrites them before the earlier
	 * request is built.
	 */
	public String Telefono = "";
	public String Nominativo = "";
	public String Azienda = "";
	public String Note = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consulente);
		
		// The soft keyboard starts hidden, even though the first view is a text field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		ActionBar actionBar = getSupportActionBar();
		// Shows the Up arrow; its press arrives in onOptionsItemSelected as android.R.id.home.
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		Spinner spinner = (Spinner) findViewById(R.id.SpinProvincia);
		spinner.setOnItemSelectedListener(this);

		// Spinner Drop down elements
		final ArrayAdapter<Provincia> dataAdapter = new ArrayAdapter<Provincia>(this, android.R.layout.simple_spinner_item , new Provincia[] {
			new Provincia("Agrigento", "Agrigento"), new Provincia("Alessandria", "Alessandria"), new Provincia("Ancona", "Ancona"), 
			new Provincia("Aosta", "Aosta"), new Provincia("Arezzo", "Arezzo"), new Provincia("Ascoli Piceno", "Ascoli Piceno"), 
			new Provincia("Asti", "Asti"), new Provincia("Avellino", "Avellino"), new Provincia("Bari", "Bari"), 
			new Provincia("Barletta-Andria-Trani", "Barletta-Andria-Trani"), new Provincia("Belluno", "Belluno"), 
			new Provincia("Benevento", "Benevento"), new Provincia("Bergamo", "Bergamo"), new Provincia("Biella", "Biella"), 
			new Provincia("Bologna", "Bologna"), new Provincia("Bolzano", "Bolzano"), new Provincia("Brescia", "Brescia"), 
			new Provincia("Brindisi", "Brindisi"), new Provincia("Cagliari", "Cagliari"), new Provincia("Caltanissetta", "Caltanissetta"), 
			new Provincia("Campobasso", "Campobasso"), new Provincia("Carbonia-Iglesias", "Carbonia-Iglesias"), new Provincia("Caserta", "Caserta"), 
			new Provincia("Catania", "Catania"), new Provincia("Catanzaro", "Catanzaro"), new Provincia("Chieti", "Chieti"), 
			new Provincia("Como", "Como"), new Provincia("Cosenza", "Cosenza"), new Provincia("Cremona", "Cremona"), 
			new Provincia("Crotone", "Crotone"), new Provincia("Cuneo", "Cuneo"), new Provincia("Enna", "Enna"), 
			new Provincia("Fermo", "Fermo"), new Provincia("Ferrara", "Ferrara"), new Provincia("Firenze", "Firenze"), 
			new Provincia("Foggia", "Foggia"), new Provincia("Forl\u00ec-Cesena", "Forl\u00ec-Cesena"), new Provincia("Frosinone", "Frosinone"), 
			new Provincia("Genova", "Genova"), new Provincia("Gorizia", "Gorizia"), new Provincia("Grosseto", "Grosseto"), 
			new Provincia("Imperia", "Imperia"), new Provincia("Isernia", "Isernia"), new Provincia("L'Aquila", "L'Aquila"), 
			new Provincia("La Spezia", "La Spezia"), new Provincia("Latina", "Latina"), new Provincia("Lecce", "Lecce"), 
			new Provincia("Lecco", "Lecco"), new Provincia("Livorno", "Livorno"), new Provincia("Lodi", "Lodi"), 
			new Provincia("Lucca", "Lucca"), new Provincia("Macerata", "Macerata"), new Provincia("Mantova", "Mantova"), 
			new Provincia("Massa Carrara", "Massa Carrara"), new Provincia("Matera", "Matera"), new Provincia("Medio Campidano", "Medio Campidano"), 
			new Provincia("Messina", "Messina"), new Provincia("Milano", "Milano"), new Provincia("Modena", "Modena"), 
			new Provincia("Monza Brianza", "Monza Brianza"), new Provincia("Napoli", "Napoli"), new Provincia("Novara", "Novara"), 
			new Provincia("Nuoro", "Nuoro"), new Provincia("Ogliastra", "Ogliastra"), new Provincia("Olbia-Tempio", "Olbia-Tempio"), 
			new Provincia("Oristano", "Oristano"), new Provincia("Padova", "Padova"), new Provincia("Palermo", "Palermo"), 
			new Provincia("Parma", "Parma"), new Provincia("Pavia", "Pavia"), new Provincia("Perugia", "Perugia"), 
			new Provincia("Pesaro-Urbino", "Pesaro-Urbino"), new Provincia("Pescara", "Pescara"), new Provincia("Piacenza", "Piacenza"), 
			new Provincia("Pisa", "Pisa"), new Provincia("Pistoia", "Pistoia"), new Provincia("Pordenone", "Pordenone"), 
			new Provincia("Potenza", "Potenza"), new Provincia("Prato", "Prato"), new Provincia("Ragusa", "Ragusa"), 
			new Provincia("Ravenna", "Ravenna"), new Provincia("Reggio Calabria", "Reggio Calabria"), new Provincia("Reggio Emilia", "Reggio Emilia"), 
			new Provincia("Rieti", "Rieti"), new Provincia("Rimini", "Rimini"), new Provincia("Roma", "Roma"), 
			new Provincia("Rovigo", "Rovigo"), new Provincia("Salerno", "Salerno"), new Provincia("Sassari", "Sassari"), 
			new Provincia("Savona", "Savona"), new Provincia("Siena", "Siena"), new Provincia("Siracusa", "Siracusa"), 
			new Provincia("Sondrio", "Sondrio"), new Provincia("Taranto", "Taranto"), new Provincia("Teramo", "Teramo"), 
			new Provincia("Terni", "Terni"), new Provincia("Torino", "Torino"), new Provincia("Trapani", "Trapani"), 
			new Provincia("Trento", "Trento"), new Provincia("Treviso", "Treviso"), new Provincia("Trieste", "Trieste"), 
			new Provincia("Udine", "Udine"), new Provincia("Varese", "Varese"), new Provincia("Venezia", "Venezia"), 
			new Provincia("Verbano Cusio Ossola", "Verbano Cusio Ossola"), new Provincia("Vercelli", "Vercelli"), new Provincia("Verona", "Verona"), 
			new Provincia("Vibo Valentia", "Vibo Valentia"), new Provincia("Vicenza", "Vicenza"), new Provincia("Viterbo", "Viterbo"),
			
		});

		// Drop down layout style
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// Each Provincia has the same text as id and name. The adapter displays toString(), which
		// is the name, while the id is what gets sent. With this non-empty array the spinner
		// starts on the first entry, so getSelectedItem has a value at send time.
		spinner.setAdapter(dataAdapter);
		
		 ImageView btnInvia = (ImageView) findViewById(R.id.cons_btnInvia);
		 
		 btnInvia.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Stays 0 only if every check passes. Validation does not stop at the first
				// failure, so several alerts can open on top of each other for one click.
				int Errore = 0;

				EditText txtNominativo = (EditText) findViewById(R.id.cons_txtNominativo);
				Nominativo = txtNominativo.getText().toString();
				// Empty input fails first. Otherwise the regex allows only ASCII letters, digits
				// and whitespace: "Rossi 2" passes, but an apostrophe or an accented letter fails.
				if (Nominativo.toString().length() == 0)
				{
					Nominativo = "";
					Errore = 1;
					AlertDialog.Builder alert = new AlertDialog.Builder(ContattaConsulente.this);
					alert.setTitle("Attenzione").setMessage("Il campo Nominativo \u00e8 obbligatorio").show();
				}
				else
				if(!Nominativo.toString().matches("[\\sa-zA-Z0-9]*"))
				{
					Errore = 1;
					AlertDialog.Builder alert = new AlertDialog.Builder(ContattaConsulente.this);
					alert.setTitle("Attenzione").setMessage("Il campo Nominativo non \u00e8 corretto").show();
				}
				
				EditText txtAzienda = (EditText) findViewById(R.id.cons_txtAzienda);
				Azienda = txtAzienda.getText().toString();
				// Same rule as the name, plus the period, so a company such as "X S.r.l." passes
				// while "&" or "," fails.
				if (Azienda.toString().length() == 0)
				{
					Azienda = "";
					Errore = 1;
					AlertDialog.Builder alert = new AlertDialog.Builder(ContattaConsulente.this);
					alert.setTitle("Attenzione").setMessage("Il campo Azienda \u00e8 obbligatorio").show();
				}
				else
				if(!Azienda.toString().matches("[\\s\\.a-zA-Z0-9]*"))
				{
					Errore = 1;
					AlertDialog.Builder alert = new AlertDialog.Builder(ContattaConsulente.this);
					alert.setTitle("Attenzione").setMessage("Il campo Azienda non \u00e8 corretto").show();
				}
				
				
				EditText txtTelefono = (EditText) findViewById(R.id.cons_txtTelefono);
				Telefono = txtTelefono.getText().toString();
				// Non-empty plus "[0-9]*" means one or more digits only: "0612345" passes, while
				// "+39 06" fails on the plus sign and the space.
				if (Telefono.toString().length() == 0)
				{
					Telefono = "";
					Errore = 1;
					AlertDialog.Builder alert = new AlertDialog.Builder(ContattaConsulente.this);
					alert.setTitle("Attenzione").setMessage("Il campo Telefono \u00e8 obbligatorio").show();
				}
				else
				if(!Telefono.toString().matches("[0-9]*"))
				{
					Errore = 1;
					AlertDialog.Builder alert = new AlertDialog.Builder(ContattaConsulente.this);
					alert.setTitle("Attenzione").setMessage("Il campo Telefono pu\u00f2 contenere soltanto caratteri numerici").show();
				}
				
				
				EditText txtEmail = (EditText) findViewById(R.id.cons_txtEmail);
				final String EMail = txtEmail.getText().toString();
				// Kept as a final local rather than a field so the runnable and AsyncTask can
				// capture it. Format checking is delegated to Utilty.emailValidator; a false
				// result flags an error.
				if (EMail.toString().length() == 0)
				{
					Errore = 1;
					AlertDialog.Builder alert = new AlertDialog.Builder(ContattaConsulente.this);
					alert.setTitle("Attenzione").setMessage("Il campo E-Mail \u00e8 obbligatorio").show();
				}
				else
				if(!Utilty.emailValidator(EMail.toString()))
				{
					Errore = 1;
					AlertDialog.Builder alert = new AlertDialog.Builder(ContattaConsulente.this);
					alert.setTitle("Attenzione").setMessage("Il campo E-Mail non \u00e8 corretto").show();
				}
				
				
				Spinner spinner = (Spinner) findViewById(R.id.SpinProvincia);
				// The id of the currently selected entry is what the service receives as
				// "provincia", for example "Roma".
				final Provincia st = (Provincia) spinner.getSelectedItem();
				final String Provincia = String.valueOf(st.id);
				System.out.println("Provincia " + Provincia);
				
				
				EditText txtNote = (EditText) findViewById(R.id.cons_txtNote);
				Note = txtNote.getText().toString();
				// Notes are optional: empty text passes unchanged. Non-empty text must match the
				// same character set as the company field.
				if (Note.toString().length() == 0)
				{
					Note = "";
				}
				else
				if(!Note.toString().matches("[\\s\\.a-zA-Z0-9]*"))
				{
					Errore = 1;
					AlertDialog.Builder alert = new AlertDialog.Builder(ContattaConsulente.this);
					alert.setTitle("Attenzione").setMessage("Il campo Note pu\u00f2 contenere soltanto caratteri alfanumerici").show();
				}

				
				// Nothing is sent while any check failed; the alerts already shown explain why.
				if(Errore == 0)
				{	
					// The indeterminate progress dialog is final so onPostExecute can dismiss it.
					// It stays visible through the delay and the network call.
					final ProgressDialog MyDialog = ProgressDialog.show(ContattaConsulente.this, "", 
				                     " Attendere prego ... ", true);  
					MyDialog.show();
					
					Handler handler=new Handler();
					// The Handler belongs to the UI thread, so this runnable runs there about 3000
					// ms after the click. It builds the request there; the call runs in an AsyncTask,
					// whose onPostExecute shows and dismisses the dialogs.
					handler.postDelayed(new Runnable() 
					    {
							@Override
							public void run() 
							{
								
								    // The action URI is fixed here, while the namespace, host,
								    // endpoint path and credentials come from Utilty. The
								    // namespace is reused for the header elements.
								    String SOAP_ACTION = "https://carserver.example/webservices/insertRegistrazione";
								    String NAMESPACE = Utilty.getNAMESPACE();
								    String METHOD_NAME = "insertRegistrazione";
								    
								   	String HOST = Utilty.getHost();
								   	String FILE = Utilty.getFile();
									// Parameter names must match those the service's
									// insertRegistrazione method expects. The fields are read now,
									// at run time, not at click time.
									SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
								   	
									request.addProperty("nominativo",Nominativo);
									request.addProperty("azienda",Azienda);
									request.addProperty("email",EMail);
									request.addProperty("provincia",Provincia);
									request.addProperty("telefono",Telefono);
									request.addProperty("note",Note);

									// SOAP 1.1
									SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11); 
									
									String[] authLabel = {"User","Password"};
								    String[] authValue = {Utilty.getUSER(),Utilty.getPASSWORD()};
								    // Credentials go in a SOAP header, not in the body. Each authLabel[i]
								    // becomes a child element holding authValue[i], so both arrays must
								    // stay the same length and order.
								    Element header = new Element().createElement(NAMESPACE, "AuthPublicHeader");
								    
								    // Aggiungi al namespace l’oggetto Element	 
								    for (int i = 0; i < authLabel.length; i++) 
								    {
								        	Element elemento = new Element().createElement(NAMESPACE, authLabel[i]);
								        	elemento.addChild(Node.TEXT, authValue[i]);
								            header.addChild(Node.ELEMENT, elemento);
								    }
								   
								   	// The single header element is the AuthPublicHeader built
								   	// above. dotNet = true switches ksoap2 to the encoding it uses
								   	// for .NET services.
								   	envelope.headerOut = new Element[1];
								   	envelope.headerOut[0] = header;
							  	   	envelope.setOutputSoapObject(request);
								   	envelope.dotNet = true;
								          
								         
								   // doInBackground runs the blocking HTTP call on a worker
								   // thread. onPostExecute returns to the UI thread, where the
								   // dialogs can be touched.
								   new AsyncTask<Void, Integer, String>() {
								   @Override
								   protected String doInBackground(Void... params) {
								   try 
								   {
									    // A new transport is created for each send. It connects to
									    // HOST on the fixed HTTPS port 443 at the path FILE, with
									    // the timeout from Utilty.
									    KeepAliveHttpsTransportSE androidHttpTransport = new KeepAliveHttpsTransportSE(HOST, 443, FILE, Utilty.getTimeOut());

										androidHttpTransport.call(SOAP_ACTION, envelope);
										// The response's text form is returned, for example
										// "true". Any exception on this path, including one raised
										// while reading the response, falls into the catch below.
										return envelope.getResponse().toString(); 
								   }
								   catch(Exception e)
								   { 
									   // On any exception, including a timeout, the trace is
									   // printed and a null result reports the failure.
									   e.printStackTrace();
									   System.out.println("CATCH");
									   return null;
								   }
								   }

								   @Override
								   protected void onPostExecute(String result_bol) {
										// The response is compared as text; anything but "true",
										// a failed call included, is reported as an error.
										if("true".equals(result_bol))
										{
											// The success dialog's only button finishes the
											// activity, so a confirmed send closes the form.
											AlertDialog.Builder builder = new AlertDialog.Builder(ContattaConsulente.this);
										    builder.setTitle("Richiesta Inviata")
											   .setMessage("Richiesta inviata con successo!")
											    .setNeutralButton("OK",
												        new DialogInterface.OnClickListener()
												        {
												          @Override
												          public void onClick(DialogInterface dialog, int id)
												          {
												        	ContattaConsulente.this.finish();
												          }
												        });
											 builder.create();
											 // The progress dialog is dismissed before the result
											 // dialog opens, so the result is not hidden behind
											 // it.
											 MyDialog.dismiss(); 
											 builder.show();
										}
										else
										{
											// The activity stays open with the entered values
											// intact, so the user can press send again.
											MyDialog.dismiss();
											
											AlertDialog.Builder alert = new AlertDialog.Builder(ContattaConsulente.this);
											alert.setTitle("Attenzione").setMessage("Errore durante l'invio della richiesta").create();
											alert.show();
									    }
								   }
								   }.execute();
						
							}
					    }
					    , 3000);
				}

				
				
			}
		 });
		 
	        ImageView btnParlaC = 	(ImageView) findViewById(R.id.cons_btnParlaCon); 
	        
	        // Opens ParlaCon on top of this screen; the form stays on the back stack.
	        btnParlaC.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The intent is built from the application context but started from this
					// activity, so the new screen joins this task normally.
					Intent i = new Intent(getApplicationContext(), ParlaCon.class);
					ContattaConsulente.this.startActivity(i);
				}
			});
		 
		 
		
		
	}
	
	
	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // Inflate the menu items for use in the action bar
	        MenuInflater inflater = getSupportMenuInflater();
	        // The action bar items come from R.menu.maintot; returning true makes the menu show.
	        inflater.inflate(R.menu.maintot, menu);
	        return true;
	    }
	 
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle presses on the action bar items
	        switch (item.getItemId()) {
	       
			 // The Up arrow just finishes the activity, returning to whatever screen launched it.
			 case android.R.id.home:
			     // This is called when the Home (Up) button is pressed
			     // in the Action Bar.
			     finish();
			     return true;

	        default:
	            // Other items are left to the superclass, which reports them as unhandled.
	            return super.onOptionsItemSelected(item);
	        }        
	    }


	/**
	 * Intentionally empty: the selection is read with getSelectedItem when the send button is
	 * pressed.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
	
	
	/**
	 * An inner, non-static class, so each instance is tied to this activity. The adapter renders
	 * it through toString(); id is the value sent to the service.
	 */
	public class Provincia
	{
	    public String id="";
	    public String name="";
	    
	    public Provincia(String _id, String _name)
	    {
	        this.id = _id;
	        this.name = _name;
	    }
	    
	    @Override
	    public String toString()
	    {
	        return name;
	    }     
	    
	}
	

}
