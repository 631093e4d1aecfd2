/*
 * Gates a screen on a login level stored in the "MyLogin" preferences. Only level "2" gets the
 * layout with its two buttons: one shows a notice, the other opens MulteArchiviate. Any other
 * value, including a missing one, finishes the activity at once.
 */
package com.pelvitec.carserverapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class Multe extends SherlockActivity{
	
	public static final String PREFS_NAME = "MyLogin";
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_LIVELLO = "Livello";
	String CodFiscale;
	String CodContratto;
	String CodContrattoCQ;
	String CodVerifica;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		//Recupero e setto le variabili locali con i dati di login
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Each read returns null when the key is absent; "2".equals(Livello) then evaluates to
		// false without a null check.
		String Livello = pref.getString(PREF_LIVELLO, null);
		CodFiscale=pref.getString(PREF_CODFISCALE, null);
		CodContratto=pref.getString(PREF_CODCONTRATTO, null);
		CodContrattoCQ=pref.getString(PREF_CODCONTRATTOCQ, null);
		CodVerifica=pref.getString(PREF_CODVERIFICA, null);
		//--------------------------------------------

		if ("2".equals(Livello)) {
			// super.onCreate runs in both branches because an activity must call it before
			// returning from onCreate.
			super.onCreate(savedInstanceState);
			setContentView(R.layout.multe);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			
			ImageView btnInCorso = (ImageView) findViewById(R.id.multe_InCorso);
			btnInCorso.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// This button only shows an informational alert; OK closes it and nothing else
					// happens.
					new AlertDialog.Builder(Multe.this)
	    			.setTitle("Attenzione")
	    			.setMessage("Funzione disponibile nelle prossime release dell'App di AutoFleet.")
	    			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int id) {
	    				}
	    			})
	    			.show();
				}
			});
			
			ImageView btnArchiviate = (ImageView) findViewById(R.id.multe_Archiviate);
			btnArchiviate.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Opens the archived screen with no extras attached.
					Intent i = new Intent(getApplicationContext(), MulteArchiviate.class);
					startActivity(i);

				}
			});
		} else {

			super.onCreate(savedInstanceState);
			setContentView(R.layout.multe);
			// Finishing right after setting the layout sends the user back to the previous screen.
			finish();

		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.maintot, menu);
		return true;
	}
		
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        
	        // The action bar's home arrow closes this screen; all other items go to the
	        // superclass.
	        case android.R.id.home:
	           
	            finish();
	            return( true );
	            
	        default:
	            return( super.onOptionsItemSelected( item ) );
	    }
	 
	}
	
}
