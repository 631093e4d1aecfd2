/*
 * Acts as a menu screen for the user's rental. It reads the saved login values from the "MyLogin"
 * preferences and wires each image button to start its own activity. Three buttons (contract
 * services, fuel card, invoices) get a click handler only when Livello is "2"; otherwise they are
 * hidden. The kilometres, my data, my car and delivery forecast buttons are active at every level.
 */
package com.pelvitec.carserverapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class IlMioNoleggio extends SherlockActivity {

	ProgressDialog dialog;
	String CodFiscale = "";
	String CodContratto = "";
	String CodContrattoCQ = "";
	String CodVerifica = "";
	String Livello = "";
	public static final String PREFS_NAME = "MyLogin";
	private static String PREF_LIVELLO = "Livello";
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ilmionoleggio);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);

		// Each of these is null when the key was never saved, which replaces the empty-string
		// initial values.
		Livello = pref.getString(PREF_LIVELLO, null);
		CodFiscale = pref.getString(PREF_CODFISCALE, null);
		CodContratto = pref.getString(PREF_CODCONTRATTO, null);
		CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);
		CodVerifica = pref.getString(PREF_CODVERIFICA, null);
					
		

		// Each listener starts its activity from the application context as a new entry on top of
		// this one.
		ImageView btnKM = (ImageView) findViewById(R.id.btnInserimentoKM);
		btnKM.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), Km.class);
				startActivity(i);
			}

		});

		ImageView btnIMieiDati = (ImageView) findViewById(R.id.btnIMieiDati);
		btnIMieiDati.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), IMieiDati.class);
				startActivity(i);

			}

		});

		ImageView btnLaMiaAuto = (ImageView) findViewById(R.id.btnLaMiaAuto);
		btnLaMiaAuto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), LaMiaAuto.class);
				startActivity(i);
			}

		});

		ImageView btnIServContr = (ImageView) findViewById(R.id.btnServiziContratto);
		// Any other Livello, including null from a missing preference, takes the else branch,
		// because the comparison is constant-first.
		if ("2".equals(Livello)) {
			btnIServContr.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(),
							ServiziContratto.class);
					startActivity(i);
				}

			});
						
		} else {
			// GONE, unlike INVISIBLE, also frees the button's space in the layout.
			btnIServContr.setVisibility(View.GONE);
		}
		
		// Unlike its neighbours, this button is not tied to Livello, so every user can open
		// PrevisioneConsegna.
		ImageView btnIPrevCons = (ImageView) findViewById(R.id.btnPrevConsegna);
			btnIPrevCons.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(),
							PrevisioneConsegna.class);
					startActivity(i);
				}

			});

		ImageView btnCartaCarburante = (ImageView) findViewById(R.id.btnCartaCarburante);
		if ("2".equals(Livello)) {
			btnCartaCarburante.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(),
							CartaCarburante.class);
					startActivity(i);
				}

			});
						
		} else {
			btnCartaCarburante.setVisibility(View.GONE);
		}
		
		ImageView btnFatture = (ImageView) findViewById(R.id.btnFatture);
		// Same rule as the two buttons above: only level "2" gets a working invoices button.
		if ("2".equals(Livello)) {
			btnFatture.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(),
							Fatture.class);
					startActivity(i);
				}

			});
						
		} else {
			btnFatture.setVisibility(View.GONE);
		}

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
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
