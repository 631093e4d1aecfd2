package com.pelvitec.carserverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

/**
 * The public area against the stand-in server: the news gallery and a single news, the branches
 * on the map, who we are with the FAQ, the app guide, and the contact form with the branches'
 * phone list.
 */
public class PublicAreaTest extends AppTestBase {

	static final String[] TITLES = {"Nuovi centri convenzionati in Lombardia", "Cambio gomme invernali", "Comunica i chilometri ogni mese"};

	/**
	 * "Area pubblica" opens MainPublic: three news from the server, flipping every 6 s and
	 * swiped both ways; its buttons open the sections; "Leggi" stops the flipping. "Leggi" opens the news with its title,
	 * date, HTML body and icon, which is fetched once and then read from the cache.
	 */
	@Test
	public void publicAreaShowsNewsAndOpensOne() throws Exception {
		Configurazione conf = start(Configurazione.class);
		conf.findViewById(R.id.btnAccediPublic).performClick();
		MainPublic home = (MainPublic) open(next(conf));
		assertEquals(Arrays.asList(TITLES), gallery(home));
		for (int id : new int[] {R.id.galleryIcon1, R.id.galleryIcon2, R.id.galleryIcon3})
			assertNotNull(((ImageView) home.findViewById(id)).getDrawable());
		// Under Robolectric the window never tells the flipper it is visible, so its timer does
		// not run: the flipping is checked as started, every 6 s.
		ViewFlipper flipper = (ViewFlipper) home.findViewById(R.id.view_flipper);
		assertTrue(flipper.isFlipping());
		assertEquals(6000, flipper.getFlipInterval());
		int shown = flipper.getDisplayedChild();
		swipe(flipper, 400, 50);
		assertEquals((shown + 1) % 3, flipper.getDisplayedChild());
		swipe(flipper, 50, 400);
		assertEquals(shown, flipper.getDisplayedChild());

		int[] buttons = {R.id.btnMappa, R.id.btnChiSiamo, R.id.btnGuidaApp, R.id.btnConsulente};
		Class<?>[] screens = {Mappa.class, ChiSiamo.class, GuidaApp.class, ContattaConsulente.class};
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), next(home).getComponent().getClassName());
		}

		NewsSingola news = leggi(home, R.id.galleryLeggi2);
		assertFalse(flipper.isFlipping());
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -10);
		assertTrue(screen(news).contains(TITLES[1] + "\n" + new SimpleDateFormat("dd/MM/yyyy").format(day.getTime())
				+ "\nDal 15 novembre è obbligatorio montare pneumatici invernali o avere le catene a bordo.\n\nPrenota il cambio"));
		assertNotNull(((ImageView) news.findViewById(R.id.news_imgIcona)).getDrawable());
		assertEquals("", context().getSharedPreferences("SingolaNews", 0).getString("IdNews", null));

		File cached = context().getFileStreamPath("news2.jpg");
		FileOutputStream out = new FileOutputStream(cached);
		Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		news = leggi(home, R.id.galleryLeggi2);
		assertEquals(7, ((BitmapDrawable) ((ImageView) news.findViewById(R.id.news_imgIcona)).getDrawable()).getBitmap().getWidth());
	}

	/** After the first start the gallery is read from the local table while it is fresh. */
	@Test
	public void freshNewsComeFromLocalTable() {
		open(next(start(SplashScreen.class)));
		DataBase db = new DataBase(context());
		db.open();
		ContentValues cv = new ContentValues();
		cv.put("de_titolonews", "Titolo salvato sul telefono");
		db.mDb.update("immagininews", cv, "de_idnews = ?", new String[] {"3"});
		db.close();
		assertEquals(Arrays.asList(TITLES[0], TITLES[1], "Titolo salvato sul telefono"), gallery(start(MainPublic.class)));
	}

	/**
	 * Mappa puts a marker per branch (from the server without a download time); the search box
	 * moves the camera to the branch chosen by name; its info window shows the branch and opens
	 * directions from where the user is.
	 */
	@Test
	public void mapShowsBranchesAndFindsOne() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.07);
		here.setLongitude(7.68);
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		Mappa mappa = start(Mappa.class);
		List<Marker> markers = markers(mappa);
		assertEquals(Arrays.asList("Filiale di Milano", "Filiale di Roma", "Filiale di Bologna"), titles(markers));

		AutoCompleteTextView search = (AutoCompleteTextView) mappa.findViewById(R.id.menu_searchAuto);
		search.setText("Rom");
		waitFor(() -> search.getAdapter().getCount() == 1);
		search.showDropDown();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
		assertEquals("Filiale di Roma", search.getText().toString());
		assertEquals(41.9009, map(mappa).getCameraPosition().target.latitude, 1e-9);
		assertEquals(12.4933, map(mappa).getCameraPosition().target.longitude, 1e-9);

		View window = mappa.new CustomInfoWindowAdapter().getInfoWindow(markers.get(1));
		assertEquals("Filiale di Roma", ((TextView) window.findViewById(R.id.maker_filiali1)).getText().toString());
		assertEquals("Via Nazionale 200\nTel: 0648765432", ((TextView) window.findViewById(R.id.maker_filiali2)).getText().toString());
		mappa.onInfoWindowClick(markers.get(1));
		assertEquals("http://maps.google.com/maps?saddr=45.07,7.68&daddr=41.9009,12.4933",
				shadowOf(mappa).getNextStartedActivity().getData().toString());
	}

	/** After the first start Mappa reads the local table; once the download is stale, the server. */
	@Test
	public void mapReadsLocalTableUntilStale() {
		open(next(start(SplashScreen.class)));
		DataBase db = new DataBase(context());
		db.open();
		ContentValues cv = new ContentValues();
		cv.put("de_filiale", "Filiale di Roma Termini");
		db.mDb.update("filiali", cv, "de_filiale = ?", new String[] {"Filiale di Roma"});
		db.close();
		assertEquals(Arrays.asList("Filiale di Milano", "Filiale di Roma Termini", "Filiale di Bologna"), titles(markers(start(Mappa.class))));

		db.open();
		cv = new ContentValues();
		cv.put("data_download", System.currentTimeMillis() - 8L * 24 * 3600 * 1000 - 1000);
		db.mDb.update("timestamp", cv, "nome_tabella = ?", new String[] {"filiali"});
		db.close();
		assertEquals(Arrays.asList("Filiale di Milano", "Filiale di Roma", "Filiale di Bologna"), titles(markers(start(Mappa.class))));
	}

	/** ChiSiamo opens its five sections; FAQ lists the server's questions, its search filters them. */
	@Test
	public void chiSiamoOpensSectionsAndFaqSearch() {
		ChiSiamo chi = start(ChiSiamo.class);
		int[] buttons = {R.id.btnCompanyProfile, R.id.btnGrandiAziende, R.id.btnPmi, R.id.btnProfessioniti, R.id.btnFaq};
		String[] texts = {"Esempio Spa nasce nel 1994", "VANTAGGI", "VANTAGGI", "VANTAGGI", "Cerca"};
		Activity[] sections = new Activity[buttons.length];
		for (int i = 0; i < buttons.length; i++) {
			chi.findViewById(buttons[i]).performClick();
			sections[i] = open(next(chi));
			assertTrue(screen(sections[i]).contains(texts[i]));
		}
		Activity faq = sections[4];
		assertEquals(FAQ.class, faq.getClass());
		assertEquals(4, questions(faq).size());

		type(faq, R.id.txtFilterFAQ, "sinistro");
		faq.findViewById(R.id.iconCercaFAQ).performClick();
		assertEquals(Arrays.asList("Cosa faccio in caso di sinistro?"), questions(faq));
		assertEquals(View.VISIBLE, faq.findViewById(R.id.lblElencoFAQ).getVisibility());
		faq.findViewById(R.id.lblElencoFAQ).performClick();
		waitFor(() -> faq.findViewById(R.id.lblElencoFAQ).getVisibility() == View.GONE);
		assertEquals(4, questions(faq).size());
		// The download was stamped, so offline the FAQ come from the local table.
		FirstStartLoginTest.offline();
		assertEquals(4, questions(start(FAQ.class)).size());
	}

	/** FAQ reads the local table after the first start; a search with no hit or a bad character is refused. */
	@Test
	public void faqFromLocalTableAndRefusedSearch() {
		open(next(start(SplashScreen.class)));
		DataBase db = new DataBase(context());
		db.open();
		db.insertFaq("Posso cambiare auto?", "Alla scadenza del contratto.");
		db.close();
		Activity faq = start(FAQ.class);
		assertEquals(5, questions(faq).size());

		String[] filters = {"xyz", "caso di"};
		String[] messages = {"La ricerca non ha prodotto risultati.", "Il campo di ricerca può contenere solo caratteri alfanumerici"};
		for (int i = 0; i < filters.length; i++) {
			type(faq, R.id.txtFilterFAQ, filters[i]);
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			faq.findViewById(R.id.iconCercaFAQ).performClick();
			assertEquals(messages[i], message(dialogAfter(before)));
			assertEquals(5, questions(faq).size());
		}
	}

	/** GuidaApp shows its five pages, one swipe at a time. */
	@Test
	public void guideSwipesThroughFivePages() {
		GuidaApp guida = start(GuidaApp.class);
		ViewPager pager = (ViewPager) guida.findViewById(R.id.pager);
		assertEquals(5, pager.getAdapter().getCount());
		for (int page = 0; page < 5; page++) {
			View shown = guida.fragments.get(page).getView();
			assertEquals(pager.getScrollX(), shown.getLeft());
			assertTrue(text(shown).contains("Pagina " + (page + 1) + " di 5"));
			swipeNext(pager);
		}
		assertEquals(4, pager.getCurrentItem());
	}

	/**
	 * ContattaConsulente sends the form and says so, the server keeps it; its button opens ParlaCon,
	 * whose row calls that branch.
	 */
	@Test
	public void contactFormIsSentAndBranchCalled() throws Exception {
		ContattaConsulente form = fillForm("Giulia Verdi", "giulia.verdi@example.com");
		assertEquals("Richiesta inviata con successo!", message(invia(form)));
		List<String> log = serverLog();
		assertEquals("REGISTRAZIONE Giulia Verdi <giulia.verdi@example.com>", log.get(log.size() - 1));

		form.findViewById(R.id.cons_btnParlaCon).performClick();
		Activity phones = open(next(form));
		ListView list = (ListView) phones.findViewById(R.id.filialiTel);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(screen(phones).contains("Filiale di Roma\nVia Nazionale 200 - Roma\n0648765432"));
		list.performItemClick(null, 1, 1);
		Intent call = shadowOf(phones).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0648765432", call.getData().toString());
	}

	/** An empty required field or a bad e-mail is refused and nothing is sent. */
	@Test
	public void contactFormRefusesEmptyFieldAndBadEmail() throws Exception {
		String[][] cases = {{"", "paolo.neri@example.com"}, {"Paolo Neri", "paolo.neri@example"}};
		String[] messages = {"Il campo Nominativo è obbligatorio", "Il campo E-Mail non è corretto"};
		int sent = serverLog().size();
		for (int i = 0; i < cases.length; i++) {
			ContattaConsulente form = fillForm(cases[i][0], cases[i][1]);
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			form.findViewById(R.id.cons_btnInvia).performClick();
			assertEquals(messages[i], message(dialogAfter(before)));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		}
		assertEquals(sent, serverLog().size());
	}

	/** At 420 dpi, a density not listed, the gallery's icons and the news' icon are 100 dp wide. */
	@Test
	@Config(qualifiers = "420dpi")
	public void iconsAtUnlistedDensity() {
		MainPublic home = start(MainPublic.class);
		gallery(home);
		assertEquals(262, home.findViewById(R.id.galleryIcon1).getLayoutParams().width);
		assertEquals(262, leggi(home, R.id.galleryLeggi2).findViewById(R.id.news_imgIcona).getLayoutParams().width);
	}

	/**
	 * With the service down: Mappa closes its progress with no stored branches and with stale
	 * ones; the contact form, a news and ParlaCon with stale branches say that the call failed,
	 * and ParlaCon still lists the stored branches.
	 */
	@Test
	public void serverDownIsReported() throws Exception {
		try {
			serverFails(true);
			Mappa empty = start(Mappa.class);
			waitFor(() -> !empty.dialog.isShowing());
			assertEquals("Errore durante l'invio della richiesta", message(invia(fillForm("Giulia Verdi", "giulia.verdi@example.com"))));

			serverFails(false);
			open(next(start(SplashScreen.class)));
			DataBase db = new DataBase(context());
			db.open();
			ContentValues cv = new ContentValues();
			cv.put("data_download", System.currentTimeMillis() - 8L * 24 * 3600 * 1000 - 1000);
			db.mDb.update("timestamp", cv, "nome_tabella = ?", new String[] {"filiali"});
			db.close();
			MainPublic home = start(MainPublic.class);
			gallery(home);

			serverFails(true);
			Mappa stale = start(Mappa.class);
			waitFor(() -> !stale.dialog.isShowing());
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			home.findViewById(R.id.galleryLeggi2).performClick();
			open(next(home));
			assertEquals("Non è stato possibile scaricare la notizia.", message(dialogAfter(before)));
			before = ShadowAlertDialog.getLatestAlertDialog();
			ParlaCon phones = start(ParlaCon.class);
			assertEquals("Non è stato possibile scaricare l'elenco delle filiali.", message(dialogAfter(before)));
			assertEquals(3, ((ListView) phones.findViewById(R.id.filialiTel)).getAdapter().getCount());
		} finally {
			serverFails(false);
		}
	}

	/** The titles of the gallery's three slots, once loaded. */
	static List<String> gallery(Activity home) {
		int[] ids = {R.id.galleryTesto1, R.id.galleryTesto2, R.id.galleryTesto3};
		waitFor(() -> ((TextView) home.findViewById(ids[2])).getText().length() > 0);
		List<String> titles = new ArrayList<String>();
		for (int id : ids)
			titles.add(((TextView) home.findViewById(id)).getText().toString());
		return titles;
	}

	/** A horizontal fling on the view, from x1 to x2 in 50 ms. */
	static void swipe(View view, float x1, float x2) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 25, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, 50, 0));
	}

	/** A swipe to the pager's next page, and the frames in which it settles there. */
	static void swipeNext(ViewPager pager) {
		pager.beginFakeDrag();
		pager.fakeDragBy(-pager.getWidth() * 0.7f);
		pager.endFakeDrag();
		for (int frame = 0; frame < 3; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			pager.computeScroll();
		}
	}

	/** The texts in a view, one a line. */
	static String text(View view) {
		StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			out.append(text(((ViewGroup) view).getChildAt(i)));
		return out.toString();
	}

	/** Taps a "Leggi" of the gallery: NewsSingola, once its news is shown. */
	static NewsSingola leggi(MainPublic home, int leggi) {
		home.findViewById(leggi).performClick();
		NewsSingola news = (NewsSingola) open(next(home));
		waitFor(() -> ((TextView) news.findViewById(R.id.news_txtTitolo)).getText().length() > 0);
		return news;
	}

	static GoogleMap map(Mappa mappa) {
		return ((SupportMapFragment) mappa.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** The map's markers, once the branches are loaded. */
	static List<Marker> markers(Mappa mappa) {
		waitFor(() -> !map(mappa).getMarkers().isEmpty());
		return map(mappa).getMarkers();
	}

	static List<String> titles(List<Marker> markers) {
		List<String> titles = new ArrayList<String>();
		for (Marker m : markers)
			titles.add(m.getTitle());
		return titles;
	}

	/** The questions that the FAQ list shows, once loaded. */
	static List<String> questions(Activity faq) {
		ListView list = (ListView) faq.findViewById(R.id.listaFaq);
		waitFor(() -> list.getAdapter() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
		List<String> questions = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			questions.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtDomanda)).getText().toString());
		return questions;
	}

	static ContattaConsulente fillForm(String nominativo, String email) {
		ContattaConsulente form = start(ContattaConsulente.class);
		type(form, R.id.cons_txtNominativo, nominativo);
		type(form, R.id.cons_txtAzienda, "Verdi Trasporti");
		type(form, R.id.cons_txtTelefono, "0212345678");
		type(form, R.id.cons_txtEmail, email);
		return form;
	}

	/** "Invia", and the 3 s the form waits before sending: the answer's dialog. */
	static AlertDialog invia(ContattaConsulente form) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		form.findViewById(R.id.cons_btnInvia).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		return dialogAfter(before);
	}

	/** The lines of the server's log (none before its first line). */
	static List<String> serverLog() throws Exception {
		File log = new File(System.getProperty("wsstub.log", "target/wsstub.log"));
		return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
	}
}
