/*
 * Builds the first page of a pager from the mainaliv2 layout and gives each of its four buttons a
 * listener. Each listener starts one activity (IlMioNoleggio, Manutenzione, Sinistri or Multe)
 * from the hosting activity, with no extras. The fragment holds no state of its own.
 */
package com.pelvitec.carserverapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * First page of Main's pager: opens Il mio noleggio, Manutenzione, Sinistri and Multe. Each
 * section checks the user's level itself.
 */
public class MainALiv2 extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A null container means the fragment has no place in a layout, so no view is built and no
		// listeners are set.
		if (container == null) {
			return null;
		}
		// attachToRoot is false because the fragment's host adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.mainaliv2, container, false);

		Button btnNoleggio = (Button) view.findViewById(R.id.mainA_btnIlMioNoleggio);
		btnNoleggio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), IlMioNoleggio.class);
				startActivity(i);
			}
		});

		Button btnManutenzione = (Button) view.findViewById(R.id.mainA_btnManutenzione);
		btnManutenzione.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), Manutenzione.class);
				startActivity(i);
			}
		});

		Button btnSinistri = (Button) view.findViewById(R.id.mainA_btnSinistri);
		btnSinistri.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), Sinistri.class);
				startActivity(i);
			}
		});

		Button btnMulte = (Button) view.findViewById(R.id.mainA_btnMulte);
		btnMulte.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), Multe.class);
				startActivity(i);
			}
		});

		return view;
	}
}
