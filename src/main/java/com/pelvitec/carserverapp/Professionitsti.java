/*
 * Shows a fixed information screen. onCreate fills two TextViews with HTML-formatted text, and the
 * second of them ends in a clickable link. The action bar's up arrow leads back to the parent
 * activity, and the options menu comes from the shared maintot resource.
 */
package com.pelvitec.carserverapp;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class Professionitsti extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.professionisti);
		
		// Mostro l'action bar con la freccia per ritornare indietro
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		
		TextView Testo = (TextView) findViewById(R.id.txtProfessionisti);
		
		// Html.fromHtml turns the markup into styled spans, so the b runs show bold and each p
		// becomes its own paragraph.
		Testo.setText(Html.fromHtml(
				"<p>Fleet Service offre a liberi professionisti, artigiani, studi associati, agenti di commercio, "+ 
				"commercianti il noleggio a lungo termine di un autoveicolo nuovo, " + 
				"<b>a condizioni innovative e vantaggiose per una mobilità garantita</b>."+
				"I veicoli sono a disposizione a fronte di un <b>canone mensile tutto incluso</b>." +
				"</p>"
		));
		
		TextView TestoBlu = (TextView) findViewById(R.id.txtProfessionistiblue);
		
		TestoBlu.setText(Html.fromHtml(
				"<h3>VANTAGGI</h3>"+
				"<p>&#183 Un'auto nuova e sempre in perfetto stato manutentivo </p>" +
				"<p>&#183 Mobilità garantita sempre grazie alla disponibilità di un veicolo sostitutivo </p>" + 
				"<p>&#183 Affidare all'esterno tutte le pratiche di gestione della propria auto </p>" +
				"<p>&#183 Costi certi e pianificabili nel tempo </p>" +
				"<p>&#183 Nessun immobilizzo di capitale </p>" +
				"<p>&#183 Trasferimento dei rischi legati al veicolo e al suo utilizzo </p>" +
				"<p>&#183 Nessun onere e preoccupazione per la vendita dell'usato. </p>" +
				"<p><a href=\"http://www.fleet-service.example/professionisti.aspx\">Vuoi saperne di più? Clicca qui.</a></p>"
		));
		
		// Without a LinkMovementMethod the anchor is drawn as a link, but tapping it does nothing.
		// With it, a tap opens the URL.
		TestoBlu.setMovementMethod(LinkMovementMethod.getInstance());
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    //Need to use MenuInflater to inflate your menu
		MenuInflater inflater = getSupportMenuInflater();
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.maintot, menu);
	    // Returning true makes the inflated menu appear.
	    return true;
	}
	    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // This id comes from the up arrow enabled in onCreate. NavUtils goes to the parent
	        // activity declared for this one.
	        case android.R.id.home:
	            NavUtils.navigateUpFromSameTask(this);
	            return true;
	        default:
	            // Any item not handled here is passed to the superclass.
	            return super.onOptionsItemSelected(item);
	    }
	}

}
