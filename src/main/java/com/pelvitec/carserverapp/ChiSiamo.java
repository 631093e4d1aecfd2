/*
 * Shows a menu screen whose five image buttons each start a separate activity: GrandiAziende, PMI,
 * Professionitsti, CompanyProfile and FAQ. The action bar's up arrow simply finishes this
 * activity, which returns to whatever screen opened it.
 */
package com.pelvitec.carserverapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class ChiSiamo extends SherlockActivity {

	/**
	 * Inizia l~'activity.
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chisiamo);
		// With home-as-up enabled, tapping the icon arrives as android.R.id.home in
		// onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ImageView btnGrandiAziende = (ImageView) findViewById(R.id.btnGrandiAziende);  	    
		btnGrandiAziende.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), GrandiAziende.class);
				startActivity(i);
			}
		});

		ImageView btnPMI = (ImageView) findViewById(R.id.btnPmi);  	    
		btnPMI.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), PMI.class);
				startActivity(i);
			}
		});

		ImageView btnProfessionisti = (ImageView) findViewById(R.id.btnProfessioniti);  	    
		btnProfessionisti.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), Professionitsti.class);
				startActivity(i);
			}
		});

		ImageView btnCompanyProfile = (ImageView) findViewById(R.id.btnCompanyProfile);  	    
		btnCompanyProfile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), CompanyProfile.class);
				startActivity(i);
			}
		});

		ImageView btnFaq = (ImageView) findViewById(R.id.btnFaq);  	    
		btnFaq.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), FAQ.class);
				startActivity(i);
			}
		});


	}


	/**
	 * Oggetto che gestisce il menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		// Inflates the same maintot menu that CompanyProfile uses; returning true makes it
		// visible.
		inflater.inflate(R.menu.maintot, menu);
		return true;
	}

	/**
	 * Ciascun elemento di menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Calling finish() here, rather than NavUtils as CompanyProfile does, goes back to the
		// caller instead of to a declared parent.
		case android.R.id.home:
			finish();
			return true;
		default:
			// Any other item is left to the superclass to handle.
			return super.onOptionsItemSelected(item);
		}
	}

}
