/*
 * Shows a static company profile: three TextViews are filled from HTML strings turned into styled
 * text by Html.fromHtml. LinkMovementMethod makes the anchor in the last text open when tapped.
 * The action bar's up arrow goes to the declared parent activity.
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

public class CompanyProfile extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.companyprofile);     
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView TestoBlu = (TextView) findViewById(R.id.txtCompanyProfileBlue);
		// fromHtml turns the <p> and <b> tags into paragraph breaks and bold spans rather than
		// showing them as text.
		TestoBlu.setText(Html.fromHtml(
				"<p>Esempio Spa nasce nel 1994 per offrire soluzioni di mobilità per grandi aziende," +
				" piccole medie imprese e professionisti.</p>"));

		TextView Testo = (TextView) findViewById(R.id.txtCompanyProfile);
		Testo.setText(Html.fromHtml(	
				"<p><b>è la prima società di noleggio a lungo termine a capitale interamente italiano</b> con" +
				" una rete di 20 filiali a gestione diretta distribuite su tutto il territorio nazionale.</p>" +
				"<p>Accordi diretti con tutti i costruttori permettono la più <b>ampia scelta di marche e modelli</b> presenti sul mercato" +
				" e la sicurezza di una manutenzione garantita dalla rete delle stesse case costruttrici.</p>" +
				"<p>Dotata di una flotta di <b>25.000 veicoli di tutte le marche</b>, un Parco vetture sostitutive di circa 2.000 veicoli a disposizione" +
				" e oltre 3.000 clienti.</p>"
				));
		// Without a LinkMovementMethod, any anchor in this text would be drawn but would not
		// respond to taps.
		Testo.setMovementMethod(LinkMovementMethod.getInstance());

		TextView TestoBluLink = (TextView) findViewById(R.id.txtCompanyProfileLINK);
		// The anchor's href becomes a URLSpan, and tapping it opens the address through an
		// ACTION_VIEW intent.
		TestoBluLink.setText(Html.fromHtml(
				"<p><a href=\"http://www.company.example/azienda.aspx\">Vuoi saperne di più? Clicca qui.</a></p>"));
		TestoBluLink.setMovementMethod(LinkMovementMethod.getInstance());

	}

	/**
	 * Oggetto che gestisce il menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.maintot, menu);
		return true;
	}

	/**
	 * Ciascun elemento di menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Goes to the parent activity declared for this one, rather than simply finishing as
			// ChiSiamo does.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
