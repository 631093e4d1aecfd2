package com.pelvitec.carserverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Maintenance against the stand-in server: the menu, the service centres found from the device's
 * location, a booking, the scheduled interventions and the last service.
 */
@Config(shadows = ManutenzioneTest.Places.class)
public class ManutenzioneTest extends AppTestBase {

	/** Manutenzione opens the centres' search, the booking, the calendar and the last service. */
	@Test
	public void menuOpensItsScreens() throws Exception {
		login(LEVEL2);
		Manutenzione menu = start(Manutenzione.class);
		int[] buttons = {R.id.manutenzione_Centri, R.id.manutenzione_Prenota, R.id.manutenzione_Calendario, R.id.manutenzione_UltimoTagliando};
		List<String> opened = new ArrayList<String>();
		for (int b : buttons) {
			menu.findViewById(b).performClick();
			opened.add(next(menu).getComponent().getShortClassName());
		}
		assertEquals(Arrays.asList(".CentriAssistenza", ".PrenotaIntervento", ".CalendarioInterventi", ".UltimoTagliando"), opened);
	}

	/**
	 * The search preselects the contract's brand and the device's region and province; "Cerca"
	 * puts the centres found on the map, and an info window opens the centre with its contacts.
	 */
	@Test
	public void centreFoundNearDevice() throws Exception {
		login(LEVEL2);
		at(41.90, 12.50);
		CentriAssistenza search = start(CentriAssistenza.class);
		waitFor(() -> spinner(search, R.id.CentriAss_spinProvincia).getAdapter() != null);
		assertEquals("[Meccanica, Volkswagen, Lazio, Roma]", selected(search, R.id.CentriAss_spinCategoria,
				R.id.CentriAss_spinMarca, R.id.CentriAss_spinRegione, R.id.CentriAss_spinProvincia));
		spinner(search, R.id.CentriAss_spinMarca).setSelection(0);
		search.findViewById(R.id.CentriAss_btnCerca).performClick();
		CentriAssistenzaMappa mappa = (CentriAssistenzaMappa) open(next(search));
		List<Marker> markers = markers(mappa);
		assertEquals(1, markers.size());
		assertEquals("Autofficina Prenestina", markers.get(0).getTitle());
		assertEquals(41.903, markers.get(0).getPosition().latitude, 1e-9);
		CentroAssistenzaSingolo centre = infoWindow(mappa, markers.get(0));
		assertTrue(screen(centre).contains("Autofficina Prenestina\nVia Prenestina 300\n00177 - Roma\n"));

		centre.findViewById(R.id.CentriAssSingolo_BtnTel).performClick();
		assertEquals("tel:0621701234", next(centre).getDataString());
		centre.findViewById(R.id.CentriAssSingolo_BtnMail).performClick();
		Intent mail = next(centre).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("prenestina@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		centre.findViewById(R.id.CentriAssSingolo_BtnSito).performClick();
		assertEquals("http://prenestina.example.com", next(centre).getDataString());
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		shadowOf(context().getPackageManager()).installPackage(maps);
		centre.findViewById(R.id.CentriAssSingolo_BtnVaiA).performClick();
		assertEquals("http://maps.google.com/maps?saddr=41.9,12.5&daddr=41.903,12.496", next(centre).getDataString());
	}

	/**
	 * Without the device's location the search says so and offers the first region with its
	 * provinces; no centre for the choice says so; a region change reloads its provinces, and a
	 * centre whose phone, mail and site are null shows them off.
	 */
	@Test
	public void searchBranches() throws Exception {
		login(LEVEL2);
		int shown = ShadowDialog.getShownDialogs().size();
		CentriAssistenza search = start(CentriAssistenza.class);
		// The provinces' second load selects the first one.
		waitForDialogsClosed(shown, 2);
		assertEquals("Non è possibile rilevare le coordinate attuali", ShadowToast.getTextOfLatestToast());
		assertEquals("[Meccanica, Volkswagen, Lombardia, Milano]", selected(search, R.id.CentriAss_spinCategoria,
				R.id.CentriAss_spinMarca, R.id.CentriAss_spinRegione, R.id.CentriAss_spinProvincia));
		spinner(search, R.id.CentriAss_spinCategoria).setSelection(3);
		Dialog before = ShadowAlertDialog.getLatestAlertDialog();
		search.findViewById(R.id.CentriAss_btnCerca).performClick();
		open(next(search));
		assertEquals("Non sono presenti centri assistenza per la selezione effettuata.", message(dialogAfter(before)));

		Spinner province = spinner(search, R.id.CentriAss_spinProvincia);
		spinner(search, R.id.CentriAss_spinRegione).setSelection(1);
		waitFor(() -> province.getAdapter().getCount() == 3 && !province.getAdapter().getItem(1).toString().equals("Milano"));
		assertEquals("Roma Latina", province.getAdapter().getItem(1) + " " + province.getAdapter().getItem(2));
		province.setSelection(2);
		spinner(search, R.id.CentriAss_spinCategoria).setSelection(2);
		search.findViewById(R.id.CentriAss_btnCerca).performClick();
		CentriAssistenzaMappa mappa = (CentriAssistenzaMappa) open(next(search));
		Marker marker = markers(mappa).get(0);
		assertEquals("Pneus Pontina", marker.getTitle());
		CentroAssistenzaSingolo centre = infoWindow(mappa, marker);
		for (int id : new int[] {R.id.CentriAssSingolo_Telefono, R.id.CentriAssSingolo_Mail, R.id.CentriAssSingolo_Sito})
			assertEquals(View.GONE, centre.findViewById(id).getVisibility());
		for (int id : new int[] {R.id.CentriAssSingolo_BtnTel, R.id.CentriAssSingolo_BtnMail, R.id.CentriAssSingolo_BtnSito})
			assertFalse(centre.findViewById(id).isEnabled());
	}

	/**
	 * When the service fails, a region change leaves no province, the search's own load leaves
	 * empty choices, and "Cerca" still opens the map.
	 */
	@Test
	public void searchSurvivesFailedCalls() throws Exception {
		login(LEVEL2);
		CentriAssistenza search = start(CentriAssistenza.class);
		Spinner province = spinner(search, R.id.CentriAss_spinProvincia);
		waitFor(() -> province.getAdapter() != null);
		try {
			serverFails(true);
			spinner(search, R.id.CentriAss_spinRegione).setSelection(1);
			waitFor(() -> province.getAdapter().getCount() == 1);
			CentriAssistenza failed = start(CentriAssistenza.class);
			waitFor(() -> spinner(failed, R.id.CentriAss_spinProvincia).getAdapter() != null);
			assertEquals(0, spinner(failed, R.id.CentriAss_spinCategoria).getAdapter().getCount());
			failed.findViewById(R.id.CentriAss_btnCerca).performClick();
			assertEquals(".CentriAssistenzaMappa", next(failed).getComponent().getShortClassName());
		} finally {
			serverFails(false);
		}
	}

	/**
	 * A geocoder that fails leaves the centres off the map, and a centre that it can't find any
	 * more is still shown the way to.
	 */
	@Test
	public void centresSurviveGeocoderFailures() throws Exception {
		login(LEVEL2);
		at(45.46, 9.19);
		CentriAssistenza search = start(CentriAssistenza.class);
		waitFor(() -> spinner(search, R.id.CentriAss_spinProvincia).getAdapter() != null);
		search.findViewById(R.id.CentriAss_btnCerca).performClick();
		Intent toMap = next(search);
		try {
			Places.down = true;
			CentriAssistenzaMappa failed = (CentriAssistenzaMappa) open(toMap);
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			assertTrue(((SupportMapFragment) failed.getSupportFragmentManager().findFragmentById(R.id.mapCentriAss)).getMap().getMarkers().isEmpty());
			Places.down = false;
			CentriAssistenzaMappa mappa = (CentriAssistenzaMappa) open(toMap);
			CentroAssistenzaSingolo centre = infoWindow(mappa, markers(mappa).get(0));
			PackageInfo maps = new PackageInfo();
			maps.packageName = "com.google.android.apps.maps";
			shadowOf(context().getPackageManager()).installPackage(maps);
			Places.none = true;
			centre.findViewById(R.id.CentriAssSingolo_BtnVaiA).performClick();
			assertTrue(next(centre).getDataString().startsWith("http://maps.google.com/maps?saddr="));
		} finally {
			Places.down = false;
			Places.none = false;
		}
	}

	/** A booking sends the chosen type and the note, and says that it was sent. */
	@Test
	public void bookingIsSent() throws Exception {
		login(LEVEL2);
		PrenotaIntervento booking = start(PrenotaIntervento.class);
		Spinner type = spinner(booking, R.id.prenota_spinCategoria);
		waitFor(() -> type.getAdapter() != null);
		type.setSelection(1);
		type(booking, R.id.prenota_Note, "Gomme invernali");
		Dialog before = ShadowAlertDialog.getLatestAlertDialog();
		booking.findViewById(R.id.prenota_BtnInvia).performClick();
		AlertDialog sent = dialogAfter(before);
		assertTrue(message(sent).startsWith("La sua richiesta di intervento è stata inviata con successo"));
		List<String> log = Files.readAllLines(Paths.get(System.getProperty("wsstub.log", "target/wsstub.log")));
		assertEquals("RICHIESTA 200578 Cambio pneumatici", log.get(log.size() - 1));
	}

	/** The calendar lists the interventions still to come, the soonest first. */
	@Test
	public void calendarListsScheduledInterventions() throws Exception {
		login(LEVEL2);
		CalendarioInterventi calendar = start(CalendarioInterventi.class);
		ListView list = (ListView) calendar.findViewById(R.id.calint_lista);
		waitFor(() -> list.getAdapter() != null);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.calInt_TXTData)).getText() + " " + ((TextView) row.findViewById(R.id.calInt_Intervento)).getText());
		}
		assertEquals(Arrays.asList(day(7) + " Cambio pneumatici stagionale", day(45) + " Tagliando dei 75.000 km"), rows);
	}

	/** The last service: km since it, the date of the last reading, months and days since it. */
	@Test
	public void lastServiceShown() throws Exception {
		login(LEVEL2);
		UltimoTagliando last = start(UltimoTagliando.class);
		waitFor(() -> text(last, R.id.tagliando_Giorni).length() > 0);
		java.time.Period since = java.time.Period.between(LocalDate.now().minusDays(60), LocalDate.now());
		assertEquals(Arrays.asList("1600", day(-10), String.valueOf(since.toTotalMonths()), String.valueOf(since.getDays())),
				Arrays.asList(text(last, R.id.tagliando_KM), text(last, R.id.tagliando_Data), text(last, R.id.tagliando_Mesi), text(last, R.id.tagliando_Giorni)));
	}

	/** The centres' search, map and single centre, booking, calendar and last service close when nobody is logged in. */
	@Test
	public void screensCloseWithoutLogin() {
		assertTrue(start(CentriAssistenza.class).isFinishing());
		assertTrue(start(CentriAssistenzaMappa.class).isFinishing());
		assertTrue(start(CentroAssistenzaSingolo.class).isFinishing());
		assertTrue(start(PrenotaIntervento.class).isFinishing());
		assertTrue(start(CalendarioInterventi.class).isFinishing());
		assertTrue(start(UltimoTagliando.class).isFinishing());
	}

	/** A booking without the types (their load failed), or whose sending fails, says it was not sent. */
	@Test
	public void bookingFailuresAreTold() throws Exception {
		login(LEVEL2);
		PrenotaIntervento[] booking = new PrenotaIntervento[2];
		try {
			serverFails(true);
			booking[0] = start(PrenotaIntervento.class);
			waitFor(() -> spinner(booking[0], R.id.prenota_spinCategoria).getAdapter() != null);
			serverFails(false);
			assertTrue(FeedbackTest.send(booking[0], R.id.prenota_BtnInvia).startsWith("Nessuna tipologia di intervento selezionata"));
			booking[1] = start(PrenotaIntervento.class);
			waitFor(() -> spinner(booking[1], R.id.prenota_spinCategoria).getAdapter() != null);
			serverFails(true);
			assertEquals("Non è stato possibile inviare la richiesta di intervento.\nRiprovare più tardi.", FeedbackTest.send(booking[1], R.id.prenota_BtnInvia));
		} finally {
			serverFails(false);
		}
	}

	/** The markers on the map, once the search has put them there. */
	static List<Marker> markers(CentriAssistenzaMappa mappa) {
		GoogleMap map = ((SupportMapFragment) mappa.getSupportFragmentManager().findFragmentById(R.id.mapCentriAss)).getMap();
		waitFor(() -> !map.getMarkers().isEmpty());
		return map.getMarkers();
	}

	/**
	 * Taps the marker's info window: the map calls the listener that the app set, the screen
	 * itself. Waits for the centre that it opens.
	 */
	static CentroAssistenzaSingolo infoWindow(CentriAssistenzaMappa mappa, Marker marker) {
		mappa.onInfoWindowClick(marker);
		CentroAssistenzaSingolo centre = (CentroAssistenzaSingolo) open(next(mappa));
		waitFor(() -> text(centre, R.id.CentriAssSingolo_Nome).length() > 0);
		return centre;
	}

	static String selected(Activity a, int... spinners) {
		List<Object> items = new ArrayList<Object>();
		for (int id : spinners)
			items.add(spinner(a, id).getSelectedItem());
		return items.toString();
	}

	/** Puts the device at the position. */
	static void at(double lat, double lng) {
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	static Spinner spinner(Activity a, int id) {
		return (Spinner) a.findViewById(id);
	}

	/**
	 * The geocoder of these tests: it knows a few places of the server's provinces. (Robolectric's
	 * own can't serve the app: its places are set per Geocoder, and the app makes its own inside
	 * onCreate; and on SDK 35 it leaves the app's getFromLocationName(String, int) to the platform.)
	 */
	@Implements(Geocoder.class)
	public static class Places {
		static final String[][] PLACES = {
				{"Lombardia", "Milano", "45.464", "9.190"},
				{"Lazio", "Roma", "41.903", "12.496"},
				{"Lazio", "Latina", "41.467", "12.904"}};

		static Address address(String[] p) {
			Address a = new Address(Locale.ITALY);
			a.setAdminArea(p[0]);
			a.setSubAdminArea(p[1]);
			a.setLocality(p[1]);
			a.setLatitude(Double.parseDouble(p[2]));
			a.setLongitude(Double.parseDouble(p[3]));
			return a;
		}

		/** The nearest place. */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			String[] best = PLACES[0];
			for (String[] p : PLACES)
				if (Math.hypot(lat - Double.parseDouble(p[2]), lng - Double.parseDouble(p[3]))
						< Math.hypot(lat - Double.parseDouble(best[2]), lng - Double.parseDouble(best[3])))
					best = p;
			return new ArrayList<Address>(Arrays.asList(address(best)));
		}

		/** While down, name lookups fail; while none, they find nothing. */
		static boolean down, none;

		/** The places that the name mentions. */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) throws IOException {
			if (down)
				throw new IOException("Service not Available");
			List<Address> found = new ArrayList<Address>();
			if (none)
				return found;
			for (String[] p : PLACES)
				if (name.contains(p[1]) && found.size() < max)
					found.add(address(p));
			return found;
		}
	}
}
