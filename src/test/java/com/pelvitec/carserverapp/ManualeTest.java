package com.pelvitec.carserverapp;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The manual against the stand-in server: its entries, the local copy and the search. */
public class ManualeTest extends AppTestBase {

	static final List<String> ALL = Arrays.asList("Accesso", "Il mio noleggio", "Sinistri", "Centri assistenza");

	/** The first opening downloads the entries; the search filters them and its label lists all again. */
	@Test
	public void manualListsAndSearches() throws Exception {
		login(LEVEL1);
		Manuale manuale = start(Manuale.class);
		assertEquals(ALL, titles(manuale));
		type(manuale, R.id.txtFilterManuale, "sinistro");
		manuale.findViewById(R.id.iconCercaManuale).performClick();
		assertEquals(Arrays.asList("Sinistri"), titles(manuale));
		View label = manuale.findViewById(R.id.lblElencoManuale);
		assertEquals(View.VISIBLE, label.getVisibility());
		label.performClick();
		waitFor(() -> label.getVisibility() == View.GONE);
		assertEquals(ALL, titles(manuale));

		String[] searches = {"nulla", "sin istro"};
		String[] messages = {"La ricerca non ha prodotto risultati.", "Il campo di ricerca può contenere solo caratteri alfanumerici"};
		for (int i = 0; i < searches.length; i++) {
			type(manuale, R.id.txtFilterManuale, searches[i]);
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			manuale.findViewById(R.id.iconCercaManuale).performClick();
			assertEquals(messages[i], message(dialogAfter(before)));
			assertEquals(ALL, titles(manuale));
		}
	}

	/**
	 * Within seven days of the download the manual comes from the local table; older, from the
	 * server again, or from the local table when the download fails.
	 */
	@Test
	public void manualFromLocalTableUntilStale() throws Exception {
		login(LEVEL1);
		titles(start(Manuale.class));
		DataBase db = new DataBase(context());
		db.open();
		db.insertManuale("Solo nel telefono", "Voce della copia locale");
		db.close();
		List<String> local = new ArrayList<String>(ALL);
		local.add("Solo nel telefono");
		assertEquals(local, titles(start(Manuale.class)));

		db.open();
		ContentValues cv = new ContentValues();
		cv.put("data_download", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
		db.mDb.update("timestamp", cv, "nome_tabella = ?", new String[] {"manuale"});
		db.close();
		assertEquals(ALL, titles(start(Manuale.class)));

		db.open();
		db.mDb.update("timestamp", cv, "nome_tabella = ?", new String[] {"manuale"});
		db.close();
		serverFails(true);
		try {
			assertEquals(ALL, titles(start(Manuale.class)));
		} finally {
			serverFails(false);
		}
	}

	/** The manual from the local table, then a search's result, can be left and come back to. */
	@Test
	public void manualComesBack() throws Exception {
		login(LEVEL1);
		titles(start(Manuale.class));
		Manuale manuale = start(Manuale.class);
		assertEquals(ALL, titles(manuale));
		CartaFattureMulteTest.comeBack(manuale);
		type(manuale, R.id.txtFilterManuale, "sinistro");
		manuale.findViewById(R.id.iconCercaManuale).performClick();
		assertEquals(Arrays.asList("Sinistri"), titles(manuale));
		CartaFattureMulteTest.comeBack(manuale);
	}

	/** The titles that the manual's list shows, once loaded. */
	static List<String> titles(Manuale manuale) {
		ListView list = (ListView) manuale.findViewById(R.id.listaManuale);
		waitFor(() -> list.getAdapter() != null);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtDomanda)).getText().toString());
		return titles;
	}
}
