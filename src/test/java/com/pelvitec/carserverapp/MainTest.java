package com.pelvitec.carserverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The logged-in home: the news gallery (server or local table), the two dashboard pages and
 * their buttons, the unread count and emergency number, the logout, the push registration.
 */
public class MainTest extends AppTestBase {

	/**
	 * After login Main shows the three newest news and both pages; each button opens its screen,
	 * the emergency one calls the stored number, the count shown is the stored one; the dots
	 * follow the page; "Leggi" opens the news; the menu's exit logs out to Configurazione.
	 */
	@Test
	public void dashboardOpensEveryScreen() throws Exception {
		Main main = home(LEVEL2);
		assertEquals("Nuovi centri convenzionati in Lombardia", text(main, R.id.galleryTesto1));
		assertEquals("Cambio gomme invernali", text(main, R.id.galleryTesto2));
		assertEquals("Comunica i chilometri ogni mese", text(main, R.id.galleryTesto3));

		String unread = Utilty.callWebService("", "getComunicazioniCSNonLetteNumero", LEVEL2[0], LEVEL2[1], LEVEL2[2],
				main.getSharedPreferences("MyLogin", 0).getString("CodVerifica", null), null).getPropertyAsString("numero");
		assertEquals(unread, main.getSharedPreferences("Comunicazioni", 0).getString("ComDaLeggere", null));
		assertEquals(unread, text(main, R.id.mainB_comDaLeggere));

		int[] buttons = {R.id.mainA_btnIlMioNoleggio, R.id.mainA_btnManutenzione, R.id.mainA_btnSinistri, R.id.mainA_btnMulte,
				R.id.mainB_btnComunicazioni, R.id.mainB_btnFeedback, R.id.mainB_btnManuale};
		Class<?>[] screens = {IlMioNoleggio.class, Manutenzione.class, Sinistri.class, Multe.class,
				ComunicazioniCS.class, Feedback.class, Manuale.class};
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), next(main).getComponent().getClassName());
		}
		main.findViewById(R.id.mainB_btnEmergenza).performClick();
		Intent call = next(main);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:800654321", call.getDataString());
		assertEquals("800654321", main.getSharedPreferences("NumeroEmergenze", 0).getString("NUM_EMERGENZE", null));

		((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(1);
		assertEquals(R.drawable.pallino_slide_3, dot(main, R.id.mainDueA_point1));
		assertEquals(R.drawable.pallino_slide_1, dot(main, R.id.mainDueA_point2));

		main.findViewById(R.id.galleryLeggi).performClick();
		assertEquals(NewsSingola.class.getName(), next(main).getComponent().getClassName());
		assertEquals("1", main.getSharedPreferences("SingolaNews", 0).getString("IdNews", null));

		shadowOf(main).clickMenuItem(R.id.menu_exit);
		dialogAfter(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Configurazione.class.getName(), next(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
		SharedPreferences login = main.getSharedPreferences("MyLogin", 0);
		assertEquals("", login.getString("Livello", null));
		assertEquals("", login.getString("CodVerifica", null));
	}

	/**
	 * The gallery comes from the local table that the splash filled while it is fresh, and
	 * from the server again once the table is older than two days, but from the table while
	 * offline. On a density that the app doesn't list the icons are 100 dp.
	 */
	@Test
	@Config(qualifiers = "420dpi")
	public void galleryFromLocalTableUntilStale() throws Exception {
		next(start(SplashScreen.class));
		DataBase db = new DataBase(context());
		db.open();
		ContentValues title = new ContentValues();
		title.put("de_titolonews", "Titolo salvato sul telefono");
		assertEquals(1, db.mDb.update("immagininews", title, "de_idnews = ?", new String[] {"1"}));
		db.close();
		Main fresh = home(LEVEL1);
		assertEquals("Titolo salvato sul telefono", text(fresh, R.id.galleryTesto1));
		assertEquals(262, fresh.findViewById(R.id.galleryIcon1).getLayoutParams().width);

		db.open();
		ContentValues old = new ContentValues();
		old.put("data_download", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
		db.mDb.update("timestamp", old, "nome_tabella = ?", new String[] {"immagininews"});
		db.close();
		Main main = start(Main.class);
		waitFor(() -> ((ViewPager) main.findViewById(R.id.main_pager)).getAdapter() != null);
		assertEquals("Nuovi centri convenzionati in Lombardia", text(main, R.id.galleryTesto1));
		assertEquals(262, main.findViewById(R.id.galleryIcon1).getLayoutParams().width);

		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		Main offline = start(Main.class);
		waitFor(() -> ((ViewPager) offline.findViewById(R.id.main_pager)).getAdapter() != null);
		assertEquals("Titolo salvato sul telefono", text(offline, R.id.galleryTesto1));
	}

	/**
	 * Main registers the device and sends the token to the server, keeping id, version and
	 * expiry; a stored unexpired id is not registered again, an expired one is, with the old
	 * token, and so is one from another app version.
	 */
	@Test
	public void pushRegistrationKeptUntilExpired() throws Exception {
		int before = devices(LEVEL1[1]).size();
		Main main = home(LEVEL1);
		SharedPreferences push = main.getSharedPreferences("NotifichePush", 0);
		waitFor(() -> push.contains("onServerExpirationTimeMs"));
		String token = push.getString("registration_id", null);
		assertEquals(before + 1, devices(LEVEL1[1]).size());
		assertEquals("DEVICE " + LEVEL1[1] + " android " + token, last(devices(LEVEL1[1])));
		assertEquals(9, push.getInt("appVersion", 0));
		long expiry = push.getLong("onServerExpirationTimeMs", 0);
		assertTrue(Math.abs(System.currentTimeMillis() + Main.REGISTRATION_EXPIRY_TIME_MS - expiry) < 60000);

		start(Main.class);
		drainTasks();
		assertEquals(before + 1, devices(LEVEL1[1]).size());
		assertEquals(expiry, push.getLong("onServerExpirationTimeMs", 0));

		push.edit().putLong("onServerExpirationTimeMs", System.currentTimeMillis() - 1000).commit();
		start(Main.class);
		waitFor(() -> devices(LEVEL1[1]).size() == before + 2);
		assertEquals("DEVICE " + LEVEL1[1] + " Android " + token, last(devices(LEVEL1[1])));
		waitFor(() -> push.getLong("onServerExpirationTimeMs", 0) > System.currentTimeMillis());

		push.edit().putInt("appVersion", 8).commit();
		start(Main.class);
		waitFor(() -> devices(LEVEL1[1]).size() == before + 3);
		waitFor(() -> push.getInt("appVersion", 0) == 9);
	}

	/**
	 * With the service down Main still shows its pages and keeps no registration, nor renews
	 * an expired one; the next start with the service up registers.
	 */
	@Test
	public void serverDownRegistersLater() throws Exception {
		Intent home = login(LEVEL1);
		SharedPreferences push = context().getSharedPreferences("NotifichePush", 0);
		serverFails(true);
		try {
			Main main = (Main) open(home);
			waitFor(() -> main.findViewById(R.id.mainB_comDaLeggere) != null);
			drainTasks();
			assertFalse(push.contains("registration_id"));
		} finally {
			serverFails(false);
		}
		start(Main.class);
		waitFor(() -> push.contains("onServerExpirationTimeMs"));
		push.edit().putLong("onServerExpirationTimeMs", 0).commit();
		serverFails(true);
		try {
			start(Main.class);
			drainTasks();
		} finally {
			serverFails(false);
		}
		assertEquals(0, push.getLong("onServerExpirationTimeMs", -1));
	}

	/** Logs in and waits for Main's dashboard pages. */
	private static Main home(String[] contract) throws Exception {
		Main main = (Main) open(login(contract));
		waitFor(() -> main.findViewById(R.id.mainB_comDaLeggere) != null);
		return main;
	}

	private static int dot(Main main, int id) {
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The server's log lines of the devices registered for the contract. */
	private static List<String> devices(String contract) {
		try {
			return Files.readAllLines(Paths.get(System.getProperty("wsstub.log", "target/wsstub.log"))).stream()
					.filter(l -> l.startsWith("DEVICE " + contract + " ")).collect(Collectors.toList());
		} catch (IOException e) {
			return Collections.emptyList();
		}
	}

	private static String last(List<String> lines) {
		return lines.get(lines.size() - 1);
	}

	/** Waits until the background tasks started so far have run (they run one after another). */
	private static void drainTasks() {
		boolean[] done = new boolean[1];
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
		waitFor(() -> done[0]);
	}
}
