package com.pelvitec.carserverapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Second page of Main's pager: opens ComunicazioniCS (with the unread count Main stores),
 * Feedback and Manuale, and calls the emergency number Main stores.
 */
public class MainBLiv2 extends Fragment {

	public static final String PREFS_NAME5 = "NumeroEmergenze";
	public static final String PREFS_NAME6 = "Comunicazioni";
	private static String NUM_EMERGENZE = "NUM_EMERGENZE";
	private static String COM_DALEGGERE = "ComDaLeggere";

	TextView txtComDaLeggere;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (container == null) {
			return null;
		}
		View view = inflater.inflate(R.layout.mainbliv2, container, false);

		txtComDaLeggere = (TextView) view.findViewById(R.id.mainB_comDaLeggere);

		Button btnComunicazioni = (Button) view.findViewById(R.id.mainB_btnComunicazioni);
		btnComunicazioni.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), ComunicazioniCS.class);
				startActivity(i);
			}
		});

		Button btnFeedback = (Button) view.findViewById(R.id.mainB_btnFeedback);
		btnFeedback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), Feedback.class);
				startActivity(i);
			}
		});

		Button btnManuale = (Button) view.findViewById(R.id.mainB_btnManuale);
		btnManuale.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), Manuale.class);
				startActivity(i);
			}
		});

		Button btnEmergenza = (Button) view.findViewById(R.id.mainB_btnEmergenza);
		btnEmergenza.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The number is read on each tap, so a value Main stores later is used.
				String numero = getActivity().getSharedPreferences(PREFS_NAME5, 0).getString(NUM_EMERGENZE, "");
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + numero));
				startActivity(callIntent);
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read here rather than in onCreateView so the count is the stored one each time the
		// page comes back.
		if (txtComDaLeggere != null) {
			txtComDaLeggere.setText(getActivity().getSharedPreferences(PREFS_NAME6, 0).getString(COM_DALEGGERE, ""));
		}
	}
}
