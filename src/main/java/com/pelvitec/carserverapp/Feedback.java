package com.pelvitec.carserverapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Entry screen for feedback. One button opens feedback on the app; the other opens the search for
 * service centres, which needs a connection.
 */
public class Feedback extends SherlockActivity 
{	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// imposto il testo introduttivo
	    TextView TestoBlu = (TextView) findViewById(R.id.feedback_TESTO1);
	    TestoBlu.setText(Html.fromHtml("<p>Il tuo parere è molto" +
	    	"<br/>importante per noi!" +
	    	"<br/><b>Dai il tuo feedback</b>" +
	    	"<br/>e aiutaci a migliorare</p>"));
    	
	    // instanzio il bottone che permette di passare al feedback sull'app
	    ImageView btnFBCars = (ImageView) findViewById(R.id.feedback_IMG2);
		  
	    // App feedback opens without a connection check; FeedbackCars checks the connection only
	    // when sending.
	    btnFBCars.setOnClickListener(new View.OnClickListener()
	    {	
	        public void onClick(View v)
	        {	        	
	        	//Apro l'Activity del feedback sull'app
	        	Intent i = new Intent(getApplicationContext(), FeedbackCars.class); 
				startActivity(i);
	        }	    	
	    });
	    
	    // instanzio il bottone che permette di passare al feedback sui centri assistenza
	    ImageView btnFBAss = (ImageView) findViewById(R.id.feedback_IMG3);
		  
	    btnFBAss.setOnClickListener(new View.OnClickListener()
	    {	
	        public void onClick(View v)
	        {	        	
	        	Boolean Connessione = false;
	        	
	        	// Controllo la presenza di connessione
    			Connessione = Utilty.isConnected(getApplicationContext());
    			if (Connessione) {
	        	
		        	//Apro l'Activity per la ricerca dei centri assistenza
		        	Intent i = new Intent(getApplicationContext(), FeedbackCentriAssistenza.class); 
					startActivity(i);
    			} else {
    				// Here OK only closes the dialog and leaves the user on this screen.
    				new AlertDialog.Builder(Feedback.this).setTitle("Attenzione").setMessage("Non è presente alcuna connessione perciò non è possibile ricercare centri assistenza.")
			        .setNeutralButton("OK", new DialogInterface.OnClickListener()
			        {
			            @Override
			            public void onClick(DialogInterface dialog, int id) {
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
	    // The action bar's up arrow closes this screen; returning true marks the item as handled.
	    case android.R.id.home:
	    	finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
}
