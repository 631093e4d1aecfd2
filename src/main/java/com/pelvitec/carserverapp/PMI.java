/*
 * Static information page about a long-term business rental offer, with formatted text, a tappable
 * link and an up button back to the parent screen.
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

public class PMI extends SherlockActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        /* Inizializzo */
        setContentView(R.layout.pmi); /* Imposto la view standard */
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        /* Riempio la pagina */
        TextView Testo = (TextView)findViewById(R.id.txtPMI);
        // Html.fromHtml turns the p and b tags into styled paragraphs with bold phrases.
        Testo.setText(Html.fromHtml("<p>" +
							        "AutoFlotta offre una formula personalizzata di noleggio a lungo termine con <b>costi certi, pianificabili e trasparenti.</b>" +
							        "</p>" +
						        	"<p>" +
							        "AutoFlotta permette di scegliere <b>veicoli fra tutte le marche</b> e sottoscrivere la migliore formula di noleggio a fronte di un canone mensile tutto incluso." +
							        "</p>"));
        TextView TestoBlu = (TextView)findViewById(R.id.txtPMIblue);
        // "&#183" renders as a middle-dot bullet in front of each advantage.
        TestoBlu.setText(Html.fromHtml("<h3>VANTAGGI</h3>" +
				        			   "<p>&#183 Esternalizzazione di tutte le attività non core business riconducibili al parco auto </p>" +
				        			   "<p>&#183 Costi certi e pianificabili nel tempo</p>" +
				        			   "<p>&#183 Nessun immobilizzo di capitale</p>" +
				        			   "<p>&#183 Trasferimento dei rischi legati al veicolo e al suo utilizzo</p>" +
				        			   "<p>&#183 Nessun onere e preoccupazione per la vendita dell'usato</p>" +
				        			   "<p>&#183 Mobilità garantita ai propri collaboratori in totale sicurezza.</p>" +
				        			   "<br/>" +
				        			   "<p><a href=\"http://www.rentalapp.example/pmi-impresa.aspx\">Vuoi saperne di più? Clicca qui.</a></p>"));
        // Without LinkMovementMethod, the anchor in the last paragraph would be styled as a link
        // but would not open when tapped.
        TestoBlu.setMovementMethod(LinkMovementMethod.getInstance());
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.maintot, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
			case android.R.id.home:
				// Goes to the parent activity declared for this screen, via NavUtils.
				NavUtils.navigateUpFromSameTask(this);
				return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
