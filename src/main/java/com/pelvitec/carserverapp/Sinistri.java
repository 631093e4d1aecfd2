/*
 * Menu screen for claims, open only to users whose stored level is "1" or "2". Three image buttons
 * start the new-claim wizard, the in-progress list and the archived list. Before the wizard
 * starts, the "SinistroNuovo" store that holds the draft of a new claim is reset to empty values.
 */
package com.pelvitec.carserverapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class Sinistri extends SherlockActivity {
	public static final String PREFS_NAME = "MyLogin";
	/**
	 * Separate store for the new-claim draft, filled in by the wizard; the eight keys below belong
	 * to it.
	 */
	public static final String PREFS_NAME2 = "SinistroNuovo";
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_LIVELLO = "Livello";	
	private static String ID_SINISTRO_NEW = "IdSinistroNew";
	private static String LUOGO_SINISTRO_NEW = "LuogoSinistroNew";
	private static String DINAMICA_SINISTRO_NEW = "DinamicaSinistroNew";
	private static String CONDUCENTE_SINISTRO_NEW = "ConducenteSinistroNew";
	private static String TARGA_SINISTRO_NEW = "TargaSinistroNew";
	private static String DATA_SINISTRO_NEW = "DataSinistroNew";
	private static String KM_SINISTRO_NEW = "KmSinistroNew";
	private static String FLAG_CID = "FlagCID";
	
	String CodFiscale;
	String CodContratto;
	String CodContrattoCQ;
	String CodVerifica;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		final SharedPreferences pref;
		pref = getSharedPreferences(PREFS_NAME, 0);
		// The level is read only for the check below, so unlike the codes it is kept in a local.
		String Livello = pref.getString(PREF_LIVELLO, null);
		CodFiscale = pref.getString(PREF_CODFISCALE, null);
		CodContratto = pref.getString(PREF_CODCONTRATTO, null);
		CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);
		CodVerifica = pref.getString(PREF_CODVERIFICA, null);
		// Levels other than "1" or "2", null included, close the screen at once.
		if ("1".equals(Livello) || "2".equals(Livello)){
			super.onCreate(savedInstanceState);
			setContentView(R.layout.sinistri);
			// Tasto Indietro
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			ImageView btnNew = (ImageView) findViewById(R.id.sinistri_nuovo);
			btnNew.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) {
					Intent i;
					i = new Intent(getApplicationContext(), SinistriWizard1.class);
					final SharedPreferences prefver = getSharedPreferences(PREFS_NAME2, 0);
					// Every draft key is reset to "" so that nothing from an earlier claim carries
					// into the wizard; commit writes synchronously, so the values are stored
					// before startActivity runs.
					prefver.edit().putString(ID_SINISTRO_NEW, "").commit();
					prefver.edit().putString(LUOGO_SINISTRO_NEW,"").commit();
					prefver.edit().putString(DINAMICA_SINISTRO_NEW,"").commit();		
					prefver.edit().putString(CONDUCENTE_SINISTRO_NEW, "").commit();
					prefver.edit().putString(TARGA_SINISTRO_NEW, "").commit();
					// The last three keys are cleared in one editor and a single commit.
					prefver.edit().putString(DATA_SINISTRO_NEW, "").putString(KM_SINISTRO_NEW, "").putString(FLAG_CID, "").commit();
					startActivity(i);	
				}
			});
			ImageView btnInCorso = (ImageView) findViewById(R.id.sinistri_inCorso);
			btnInCorso.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) {
					Intent i;
					i = new Intent(getApplicationContext(), SinistriInCorso.class);
					startActivity(i);	
				}
			});
			ImageView btnArchiviati = (ImageView) findViewById(R.id.sinistri_archiviati);
			btnArchiviati.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) {
					Intent i;
					i = new Intent(getApplicationContext(), SinistriArchiviati.class);
					startActivity(i);	
				}
			});
		}else{
			// super.onCreate is still called because Android requires it on every path before
			// finish.
			super.onCreate(savedInstanceState);
			setContentView(R.layout.sinistri);
			finish();
		}
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.maintot,
				menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home simply finishes, returning to whichever screen opened this one.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}	
}
