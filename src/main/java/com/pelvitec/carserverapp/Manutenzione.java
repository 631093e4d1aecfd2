/*
 * Presents the maintenance menu, where each of four image buttons starts another activity. The
 * assistance-centres button first checks for a wifi or mobile connection through
 * Utilty.isConnected. Without one, it shows an alert whose OK button also closes this menu. The
 * booking, calendar and last-service buttons open their screens without any check. The action
 * bar's home button finishes the activity.
 */
package com.pelvitec.carserverapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class Manutenzione extends SherlockActivity {
	 	protected void onCreate(Bundle savedInstanceState) {
	       super.onCreate(savedInstanceState);
	       setContentView(R.layout.manutenzione);
	       getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	       
	       //click per chiamare l'activity CentriAssistenza
	       ImageView btnCentri = (ImageView) findViewById(R.id.manutenzione_Centri);
	       // The connection is checked on every click, not once in onCreate, so the check reflects
	       // the state at the moment of the click.
	       btnCentri.setOnClickListener(new View.OnClickListener() {

	          public void onClick(View v) {  
	        	  boolean isConnesso = false;
	        	  //controllo che ci sia la connessione wifi o mobile
	        	  isConnesso= Utilty.isConnected(getApplicationContext());
	        	  if(isConnesso){
	        		  Intent i = new Intent(getApplicationContext(),CentriAssistenza.class);               
		        	  startActivity(i);	        		  
	        	  }
	        	  else{
	        		  //gestisco la mancanza di connettività con alert
	        		  new AlertDialog.Builder(Manutenzione.this)
						.setTitle("Attenzione")			
						.setMessage("Non è presente alcuna connessione perciò non è possibile ricercare centri assistenza.")
					    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// OK closes the whole maintenance screen as well as the dialog,
								// returning to the previous activity.
								Manutenzione.this.finish();
							}
						})			
						.show();																					
	        	  }

	          }
	       });
	       
	       ImageView btnPrenota = (ImageView) findViewById(R.id.manutenzione_Prenota);
	       // Unlike the assistance-centres button, this one and the two below open their
	       // activities regardless of connectivity.
	       btnPrenota.setOnClickListener(new View.OnClickListener() {

	          public void onClick(View v) { 
	        	  Intent i = new Intent(getApplicationContext(),PrenotaIntervento.class);               
	        	  startActivity(i);
	          }	  
	       });
	       
	       ImageView btnCalendario = (ImageView) findViewById(R.id.manutenzione_Calendario);
	       btnCalendario.setOnClickListener(new View.OnClickListener() {

	          public void onClick(View v) {
	        	  Intent i = new Intent(getApplicationContext(),CalendarioInterventi.class);               
	        	  startActivity(i);
	          }
	       });
	       
	       ImageView btnUltimoTagliando = (ImageView) findViewById(R.id.manutenzione_UltimoTagliando);
	       btnUltimoTagliando.setOnClickListener(new View.OnClickListener() {

	          public void onClick(View v) {
	        	  Intent i = new Intent(getApplicationContext(),UltimoTagliando.class);               
	        	  startActivity(i);
	          }
	       });
	       
	 	}
	 	
	 	/**
	 	 * Inflates the same maintot menu as the manual screen.
	 	 */
	 	@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
			inflater.inflate(R.menu.maintot, menu);
			return true;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {

			switch (item.getItemId()) {
			// The up arrow enabled in onCreate finishes this activity instead of starting a
			// parent, which returns to the previous screen in the back stack.
			case android.R.id.home:	
				finish();		
			return true;					
			}

			// Every other item is passed to the superclass.
			return super.onOptionsItemSelected(item);
		}
}
