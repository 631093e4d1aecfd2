/*
 * Shows a static information screen: two text views filled from inline HTML, with the link in the
 * second one made clickable. The action bar's home button navigates up, and the options menu comes
 * from the shared maintot resource.
 */
package com.pelvitec.carserverapp;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class GrandiAziende extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grandiaziende);
		// The home arrow enabled here is handled as android.R.id.home in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		TextView Testo = (TextView) findViewById(R.id.txtGrandiAziende);
		// Html.fromHtml turns the markup into styled spans, so bold text and paragraphs show
		// without a WebView.
		Testo.setText(Html.fromHtml("<p>Il noleggio a lungo termine è la <b>soluzione ideale per la gestione della flotta aziendale</b>, garantendo pieno controllo dei costi " +
				"grazie alla consulenza personalizzata e alla possibilità di godere di un <b>referente dedicato</b>.</p>" +
				"</p>Car Server permette di scegliere <b>veicoli fra tutte le marche</b> e sottoscrivere la migliore formula di noleggio a fronte di un canone mensile tutto incluso.</p>" +
				"<br/>"));
		TextView TestoBlu = (TextView) findViewById(R.id.txtGrandiAziendeblue);
		TestoBlu.setText(Html.fromHtml("<h3>VANTAGGI</h3>"+
				"<p>&#183 Esternalizzazione di tutte le attività non core business riconducibili al parco auto </p>"+
				"<p>&#183 Costi certi e pianificabili nel tempo </p>"+
				"<p>&#183 Nessun immobilizzo di capitale </p>"+
				"<p>&#183 Nessun onere e preoccupazione per la vendita dell'usato </p>"+
				"<p>&#183 Mobilità garantita ai propri collaboratori in totale sicurezza. </p>"+
				"<p><a href=\"http://www.noleggio.example/grandi-aziende.aspx\">Vuoi saperne di più? Clicca qui.</a></p>"));
		// Without LinkMovementMethod the anchor would be styled as a link but taps on it would do
		// nothing.
		TestoBlu.setMovementMethod(LinkMovementMethod.getInstance());
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.maintot, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Unlike screens that just call finish(), this navigates up to the parent activity.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	
}
