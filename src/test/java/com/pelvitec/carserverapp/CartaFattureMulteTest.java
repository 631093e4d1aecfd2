package com.pelvitec.carserverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Fuel card, invoices and fines of a level 2 user against the stand-in server: the lists, their
 * six months / year / all filters on the local tables, and a row's detail.
 */
public class CartaFattureMulteTest extends AppTestBase {

	/** The fuel card lists the refuels; the filters read the local table; a row opens its detail. */
	@Test
	public void fuelCardFiltersAndDetail() throws Exception {
		login(LEVEL2);
		CartaCarburante carta = start(CartaCarburante.class);
		int list = R.id.cartacarburante_list, id = R.id.cartacarb_id;
		assertEquals(Arrays.asList("6", "7", "8", "9", "10"), ids(carta, list, id));
		filter(carta, R.id.cartacarburante_SeiMesi);
		assertEquals(Arrays.asList("6", "7", "8"), ids(carta, list, id));
		filter(carta, R.id.cartacarburante_Anno);
		assertEquals(Arrays.asList("6", "7", "8", "9"), ids(carta, list, id));
		filter(carta, R.id.cartacarburante_All);
		assertEquals(Arrays.asList("6", "7", "8", "9", "10"), ids(carta, list, id));

		Activity detail = openRow(carta, list, id, "6");
		waitFor(() -> text(detail, R.id.ccDett_Km).length() > 0);
		assertEquals(day(-3), text(detail, R.id.ccDett_Data));
		assertEquals("48,30", text(detail, R.id.ccDett_Litri));
		assertEquals("€ 1,799", text(detail, R.id.ccDett_importoLitro));
		assertEquals("€ 86,89", text(detail, R.id.ccDett_importo));
		assertEquals("61800", text(detail, R.id.ccDett_Km));
	}

	/** Invoices list with the same filters; a row opens the invoice's detail. */
	@Test
	public void invoicesFiltersAndDetail() throws Exception {
		login(LEVEL2);
		Fatture fatture = start(Fatture.class);
		int list = R.id.fatture_list, id = R.id.fatture_numero;
		assertEquals(Arrays.asList("6", "7", "8", "9", "10"), ids(fatture, list, id));
		filter(fatture, R.id.fatture_SeiMesi);
		assertEquals(Arrays.asList("6", "7", "8"), ids(fatture, list, id));
		filter(fatture, R.id.fatture_Anno);
		assertEquals(Arrays.asList("6", "7", "8", "9"), ids(fatture, list, id));
		filter(fatture, R.id.fatture_All);
		assertEquals(Arrays.asList("6", "7", "8", "9", "10"), ids(fatture, list, id));

		Activity detail = openRow(fatture, list, id, "6");
		waitFor(() -> text(detail, R.id.fattureDett_numero).length() > 0);
		assertEquals("FT-2102", text(detail, R.id.fattureDett_numero));
		assertEquals(day(-14), text(detail, R.id.fattureDett_data));
		assertEquals("€ 640,00", text(detail, R.id.fattureDett_imponibile));
		assertEquals("€ 780,80", text(detail, R.id.fattureDett_importo));
		assertEquals("Canone di noleggio", text(detail, R.id.fattureDett_tipologia));
	}

	/**
	 * The invoices' six-month filter starts on the first day of the month six months back: an
	 * invoice of that day is listed, one of the day before is not.
	 */
	@Test
	public void invoicesSixMonthFilterStartsOnFirstOfMonthSixMonthsBack() throws Exception {
		login(LEVEL2);
		String[] bounds = sixMonthsBack();
		String first = bounds[0], before = bounds[1];

		Fatture fatture = start(Fatture.class);
		ids(fatture, R.id.fatture_list, R.id.fatture_numero);
		DataBase db = new DataBase(context());
		db.open();
		db.insertFatture(first, "901", "10,00");
		db.insertFatture(before, "902", "10,00");
		db.close();
		filter(fatture, R.id.fatture_SeiMesi);
		assertEquals(Arrays.asList("6", "7", "8", "901"), ids(fatture, R.id.fatture_list, R.id.fatture_numero));
	}

	/**
	 * Multe: the open fines come in a later release; the archived ones list with the same
	 * filters, and a row opens the fine's detail.
	 */
	@Test
	public void archivedFinesFiltersAndDetail() throws Exception {
		login(LEVEL2);
		Multe multe = start(Multe.class);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		multe.findViewById(R.id.multe_InCorso).performClick();
		assertEquals("Funzione disponibile nelle prossime release dell'App di AutoFleet.", message(dialogAfter(before)));
		multe.findViewById(R.id.multe_Archiviate).performClick();
		Activity archiviate = open(next(multe));
		int list = R.id.multeArch_list, id = R.id.multeArch_id;
		assertEquals(Arrays.asList("8", "9", "10"), ids(archiviate, list, id));
		filter(archiviate, R.id.multeArch_SeiMesi);
		assertEquals(Arrays.asList("8"), ids(archiviate, list, id));
		filter(archiviate, R.id.multeArch_Anno);
		assertEquals(Arrays.asList("8", "9"), ids(archiviate, list, id));
		filter(archiviate, R.id.multeArch_All);
		assertEquals(Arrays.asList("8", "9", "10"), ids(archiviate, list, id));

		Activity detail = openRow(archiviate, list, id, "8");
		waitFor(() -> text(detail, R.id.multeDett_numero).length() > 0);
		assertEquals("V-3120", text(detail, R.id.multeDett_numero));
		assertEquals(day(-70), text(detail, R.id.multeDett_dataInf));
		assertEquals(day(-60), text(detail, R.id.multeDett_dataNot));
		assertEquals("€ 173,00", text(detail, R.id.multeDett_Importo));
		assertEquals("Art. 142 - Eccesso di velocità", text(detail, R.id.multeDett_Violazione));
		assertEquals("Polizia Stradale", text(detail, R.id.multeDett_Ente));
	}

	/** A filtered list can be left for a row's detail and come back to. */
	@Test
	public void filteredListsComeBackFromDetail() throws Exception {
		login(LEVEL2);
		List<Class<? extends Activity>> screens = Arrays.asList(CartaCarburante.class, Fatture.class, MulteArchiviate.class);
		int[][] views = {{R.id.cartacarburante_list, R.id.cartacarb_id, R.id.cartacarburante_SeiMesi},
				{R.id.fatture_list, R.id.fatture_numero, R.id.fatture_SeiMesi}, {R.id.multeArch_list, R.id.multeArch_id, R.id.multeArch_SeiMesi}};
		for (int i = 0; i < views.length; i++) {
			Activity screen = start(screens.get(i));
			ids(screen, views[i][0], views[i][1]);
			filter(screen, views[i][2]);
			openRow(screen, views[i][0], views[i][1], ids(screen, views[i][0], views[i][1]).get(0));
			comeBack(screen);
		}
	}

	/**
	 * What the system does when a screen comes back after another: it requeries the cursors that
	 * the screen manages, and a failed requery crashes it.
	 */
	static void comeBack(Activity screen) {
		for (Cursor c : shadowOf(screen).getManagedCursors())
			assertTrue("managed cursor requeried", c.requery());
	}

	/** A level 1 user is sent back from the fuel card, the invoices and the fines. */
	@Test
	public void levelOneIsSentBack() throws Exception {
		login(LEVEL1);
		assertTrue(start(CartaCarburante.class).isFinishing());
		assertTrue(start(Fatture.class).isFinishing());
		assertTrue(start(Multe.class).isFinishing());
		assertTrue(start(MulteArchiviate.class).isFinishing());
	}
}
