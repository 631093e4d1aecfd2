package com.pelvitec.carserverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * My rental against the stand-in server: the hub, the km readings, the personal data, the car,
 * the contract with its services and the delivery forecast.
 */
public class NoleggioTest extends AppTestBase {

	/** Level 2 opens all seven sections of IlMioNoleggio; level 1 has no contract, fuel card or invoices. */
	@Test
	public void hubOpensSectionsByLevel() throws Exception {
		login(LEVEL2);
		IlMioNoleggio hub = start(IlMioNoleggio.class);
		int[] buttons = {R.id.btnInserimentoKM, R.id.btnIMieiDati, R.id.btnLaMiaAuto, R.id.btnServiziContratto,
				R.id.btnPrevConsegna, R.id.btnCartaCarburante, R.id.btnFatture};
		Class<?>[] screens = {Km.class, IMieiDati.class, LaMiaAuto.class, ServiziContratto.class,
				PrevisioneConsegna.class, CartaCarburante.class, Fatture.class};
		for (int i = 0; i < buttons.length; i++) {
			hub.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), next(hub).getComponent().getClassName());
		}

		login(LEVEL1);
		hub = start(IlMioNoleggio.class);
		List<Integer> levelTwoOnly = Arrays.asList(R.id.btnServiziContratto, R.id.btnCartaCarburante, R.id.btnFatture);
		for (int i = 0; i < buttons.length; i++) {
			View button = hub.findViewById(buttons[i]);
			assertEquals(levelTwoOnly.contains(buttons[i]) ? View.GONE : View.VISIBLE, button.getVisibility());
			if (button.getVisibility() == View.VISIBLE) {
				button.performClick();
				assertEquals(screens[i].getName(), next(hub).getComponent().getClassName());
			}
		}
	}

	/** A new reading above the last is sent, then shown as the last, dated today, and listed first in KmResoconto. */
	@Test
	public void kmReadingIsSentAndListed() throws Exception {
		login(LEVEL2);
		Km km = start(Km.class);
		int last = lastKm(km);
		assertTrue(text(km, R.id.lbl_kmData).matches("\\d\\d/\\d\\d/\\d{4}"));
		type(km, R.id.txt_kmNewKM, String.valueOf(last + 150));
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		km.findViewById(R.id.btn_kmAggiungi).performClick();
		dialogAfter(before).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		km = (Km) open(next(km));
		assertEquals(last + 150, lastKm(km));
		assertEquals(day(0), text(km, R.id.lbl_kmData));

		km.findViewById(R.id.btn_kmResoconto).performClick();
		Activity resoconto = open(next(km));
		ListView list = (ListView) resoconto.findViewById(R.id.listKM);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(Arrays.asList(String.valueOf(last + 150), day(0)), row(list, 0, R.id.listkm_km, R.id.listkm_data));
		assertEquals(String.valueOf(last), row(list, 1, R.id.listkm_km).get(0));
	}

	/** Readings equal to the last, below it, or more than 100000 above it are refused and not sent. */
	@Test
	public void kmRefusesReadingNotAboveOrTooFarAbove() throws Exception {
		login(LEVEL1);
		Km km = start(Km.class);
		int last = lastKm(km);
		for (int value : new int[] {last, last - 1, last + 100001}) {
			type(km, R.id.txt_kmNewKM, String.valueOf(value));
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			km.findViewById(R.id.btn_kmAggiungi).performClick();
			assertEquals("Il kilometraggio inserito non può essere uguale, inferiore o superiore di 100.000 km a quello attuale",
					message(dialogAfter(before)));
		}
		assertEquals(last, lastKm(start(Km.class)));
	}

	/**
	 * The personal data show with the nations; edits saved with setAnagrafica show on reload,
	 * which runs with the corrected fiscal code. The old code is put back at the end.
	 */
	@Test
	public void personalDataEditedAndReloaded() throws Exception {
		login(LEVEL2);
		IMieiDati dati = loaded(start(IMieiDati.class));
		assertEquals("Lucia Bianchi", text(dati, R.id.lblNomeCognome));
		assertEquals("0287651234", text(dati, R.id.txtTelefono));
		Spinner nazione = (Spinner) dati.findViewById(R.id.SpinNazione);
		assertEquals(6, nazione.getAdapter().getCount());
		assertEquals("Italia", nazione.getSelectedItem().toString());

		type(dati, R.id.txtTelefono, "0287659999");
		type(dati, R.id.txtCitta, "Monza");
		type(dati, R.id.txtCodFis, "BNCLCU75M41F205R");
		nazione.setSelection(5);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		dati.findViewById(R.id.btnAggiorna).performClick();
		assertEquals("Aggiornamento dei dati completato con successo!", message(dialogAfter(before)));

		dati = loaded(start(IMieiDati.class));
		assertEquals("0287659999", text(dati, R.id.txtTelefono));
		assertEquals("Monza", text(dati, R.id.txtCitta));
		assertEquals("Svizzera", ((Spinner) dati.findViewById(R.id.SpinNazione)).getSelectedItem().toString());
		assertEquals("01/08/1975", text(dati, R.id.txtDataNascita));
		assertEquals("BNCLCU75M41F205R", text(dati, R.id.txtCodFis));

		type(dati, R.id.txtCodFis, LEVEL2[0]);
		before = ShadowAlertDialog.getLatestAlertDialog();
		dati.findViewById(R.id.btnAggiorna).performClick();
		assertEquals("Aggiornamento dei dati completato con successo!", message(dialogAfter(before)));
	}

	/** An empty phone or fiscal code is refused with its message, and nothing is saved. */
	@Test
	public void personalDataRefusesEmptyPhoneOrFiscalCode() throws Exception {
		login(LEVEL1);
		int[] fields = {R.id.txtTelefono, R.id.txtCodFis};
		String[] messages = {"Il campo Telefono è obbligatorio", "Il campo Codice Fiscale è obbligatorio"};
		for (int i = 0; i < fields.length; i++) {
			IMieiDati dati = loaded(start(IMieiDati.class));
			type(dati, R.id.txtCitta, "Tivoli");
			type(dati, fields[i], "");
			int shown = ShadowDialog.getShownDialogs().size();
			dati.findViewById(R.id.btnAggiorna).performClick();
			List<String> said = new ArrayList<String>();
			for (Object d : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size()))
				said.add(message((AlertDialog) d));
			assertEquals(Arrays.asList(messages[i], "Errore nell'inserimento dei dati."), said);
		}
		assertEquals("Roma", text(loaded(start(IMieiDati.class)), R.id.txtCitta));
	}

	/** LaMiaAuto shows the car; ServiziContratto the contract period and its services. */
	@Test
	public void carAndContractServicesShown() throws Exception {
		login(LEVEL2);
		LaMiaAuto auto = start(LaMiaAuto.class);
		waitFor(() -> text(auto, R.id.auto_Targa).length() > 0);
		assertEquals("GA456CD", text(auto, R.id.auto_Targa));
		assertEquals("Volkswagen", text(auto, R.id.auto_Marca));
		assertEquals("Golf", text(auto, R.id.auto_Modello));
		assertEquals("1968 (cm3)", text(auto, R.id.auto_Cilindrata));
		assertEquals("112 (g/km)", text(auto, R.id.auto_Emissioni));

		ServiziContratto servizi = start(ServiziContratto.class);
		waitFor(() -> text(servizi, R.id.sercontr_TXTMese).length() > 0);
		assertEquals("48", text(servizi, R.id.sercontr_TXTMese));
		assertEquals(month(-25), text(servizi, R.id.sercontr_PerContrInizioData));
		assertEquals(month(23), text(servizi, R.id.sercontr_PerContrFineData));
		assertEquals(month(-24), text(servizi, R.id.sercontr_PerEffInizioData));
		assertEquals("", text(servizi, R.id.sercontr_PerEffFineData));
		String shown = screen(servizi);
		assertTrue(shown, shown.contains("Pneumatici\nCambio stagionale Quattro treni invernali inclusi\n"));
		assertTrue(shown, shown.contains("Auto sostitutiva\n"));
	}

	/**
	 * PrevisioneConsegna: one row a week from the order to the delivery, each milestone in its
	 * column, and the forecast's bar ends after the planned delivery.
	 */
	@Test
	public void deliveryForecastWeekByWeek() throws Exception {
		login(LEVEL2);
		PrevisioneConsegna prev = start(PrevisioneConsegna.class);
		ListView list = (ListView) prev.findViewById(R.id.listaPrev);
		waitFor(() -> list.getAdapter() != null);
		List<String> planned = new ArrayList<String>(), actual = new ArrayList<String>();
		int plannedEnd = -1, actualEnd = -1, weekBefore = 0, rows = list.getAdapter().getCount();
		for (int i = 0; i < rows; i++) {
			View row = list.getAdapter().getView(i, null, list);
			TempiConsegnaTextView p = (TempiConsegnaTextView) row.findViewById(R.id.listPrev_Prev);
			TempiConsegnaTextView e = (TempiConsegnaTextView) row.findViewById(R.id.listPrev_Eff);
			int week = Integer.parseInt(((TextView) row.findViewById(R.id.listPrev_Sett)).getText().toString());
			assertTrue(i == 0 || week == weekBefore + 1 || week == 1);
			weekBefore = week;
			if (p.getText().length() > 0)
				planned.add(p.getText().toString());
			if (e.getText().length() > 0)
				actual.add(e.getText().toString());
			if (p.getText().toString().endsWith("Consegna Auto"))
				plannedEnd = i;
			if (e.getText().toString().endsWith("Consegna Auto"))
				actualEnd = i;
			assertEquals(plannedEnd >= 0 && plannedEnd < i, p.ffPrev);
		}
		String milestones = "Firma Ordine\nAuto In Produzione\nAuto In Approntamento\nConsegna Auto";
		assertEquals(milestones, String.join("\n", planned));
		assertEquals(milestones, String.join("\n", actual));
		assertEquals(rows - 1, actualEnd);
	}

	/** With no login saved, each screen of the area closes, and the hub hides the level 2 sections. */
	@Test
	public void screensCloseWithNoLoginSaved() {
		List<Class<? extends Activity>> screens = Arrays.asList(IMieiDati.class, Km.class, KmResoconto.class, LaMiaAuto.class,
				PrevisioneConsegna.class, ServiziContratto.class, CartaCarburante.class, CartaCarburanteDettaglio.class, MulteInCorso.class);
		for (Class<? extends Activity> screen : screens)
			assertTrue(screen.getSimpleName(), start(screen).isFinishing());
		assertEquals(View.GONE, start(IlMioNoleggio.class).findViewById(R.id.btnFatture).getVisibility());
	}

	/** The texts of a list row's views. */
	static List<String> row(ListView list, int position, int... ids) {
		View row = list.getAdapter().getView(position, null, list);
		List<String> texts = new ArrayList<String>();
		for (int id : ids)
			texts.add(((TextView) row.findViewById(id)).getText().toString());
		return texts;
	}

	/** The last reading that Km shows, once loaded. */
	static int lastKm(Km km) {
		waitFor(() -> text(km, R.id.lbl_kmNumero).length() > 0);
		return Integer.parseInt(text(km, R.id.lbl_kmNumero));
	}

	/** IMieiDati once its data and nations are in. */
	static IMieiDati loaded(IMieiDati dati) {
		waitFor(() -> ((Spinner) dati.findViewById(R.id.SpinSesso)).getAdapter() != null);
		return dati;
	}

	/** Today plus the months, dd/MM/yyyy. */
	static String month(int months) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, months);
		return new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
	}
}
