package com.pelvitec.carserverapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

/**
 * New claim, step 2: the photos of the claim that step 1 stored (prefs SinistroNuovo), on the open
 * claim's detail screen; the CID group only when a counterpart was entered (FlagCID "yes").
 * Sending the photos ends the wizard.
 */
public class SinistriWizard2 extends SinistriInCorsoDettaglio {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences nuovo = getSharedPreferences("SinistroNuovo", 0);
		// The detail screen reads the claim's id from SxDettt/IdSinistro.
		getSharedPreferences(PREFS_NAME2, 0).edit().putString("IdSinistro", nuovo.getString("IdSinistroNew", "")).commit();
		super.onCreate(savedInstanceState);
		if (!"yes".equals(nuovo.getString("FlagCID", ""))) {
			findViewById(R.id.sxDett_CidLBL).setVisibility(View.GONE);
			findViewById(R.id.sxDett_GridView1).setVisibility(View.GONE);
		}
	}

	/** Back to the claims menu, closing both steps of the wizard. */
	@Override
	void fotoInviate() {
		startActivity(new Intent(this, Sinistri.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
}
