package com.pelvitec.carserverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * First start, verification code and login against the stand-in server: the splash online,
 * offline and with a saved login; "Richiedi" and its refusals; "Accedi" to Main or to
 * ComunicazioniCS, and a wrong code.
 */
public class FirstStartLoginTest extends AppTestBase {

	/** Online, the splash fills faq, filiali and immagininews, stamps each once and opens Configurazione. */
	@Test
	public void onlineStartFillsLocalTables() {
		long before = System.currentTimeMillis();
		SplashScreen splash = start(SplashScreen.class);
		assertEquals(Configurazione.class.getName(), next(splash).getComponent().getClassName());
		assertTrue(splash.isFinishing());
		DataBase db = new DataBase(context());
		db.open();
		assertEquals(4, db.selectFaq().getCount());
		assertEquals(3, db.selectFiliali().getCount());
		assertEquals(3, db.selectImmaginiNews().getCount());
		List<String> stamped = new ArrayList<String>();
		Cursor t = db.selectTimeStamp();
		while (t.moveToNext()) {
			stamped.add(t.getString(1));
			assertTrue(t.getLong(2) >= before);
		}
		db.close();
		Collections.sort(stamped);
		assertEquals(Arrays.asList("faq", "filiali", "immagininews"), stamped);
	}

	/** A failed refresh of stale tables keeps their rows and their download time, so the next start tries again. */
	@Test
	public void failedRefreshKeepsTablesAndTime() throws Exception {
		next(start(SplashScreen.class));
		long stale = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
		DataBase db = new DataBase(context());
		db.open();
		ContentValues cv = new ContentValues();
		cv.put("data_download", stale);
		db.mDb.update("timestamp", cv, null, null);
		db.close();
		try {
			serverFails(true);
			next(start(SplashScreen.class));
		} finally {
			serverFails(false);
		}
		db.open();
		assertEquals(Arrays.asList(4, 3, 3), Arrays.asList(db.selectFaq().getCount(), db.selectFiliali().getCount(), db.selectImmaginiNews().getCount()));
		Cursor t = db.selectTimeStamp();
		while (t.moveToNext())
			assertEquals(stale, t.getLong(2));
		assertEquals(3, t.getCount());
		db.close();
	}

	/** Offline, the splash opens Configurazione at once, blanking the stored code and level. */
	@Test
	public void offlineStartOpensConfigurazioneAtOnce() {
		myLogin().edit().putString("CodVerifica", "123456").putString("Livello", "1").commit();
		offline();
		SplashScreen splash = start(SplashScreen.class);
		assertEquals(Configurazione.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", myLogin().getString("CodVerifica", null));
		assertEquals("", myLogin().getString("Livello", null));
	}

	/** "Richiedi" with the codes typed shows the server's message; the server made a code. */
	@Test
	public void richiediShowsServerMessage() throws Exception {
		Configurazione conf = start(Configurazione.class);
		typeCodes(conf, LEVEL1);
		assertEquals("Il codice di verifica è stato inviato con un SMS al numero ******4567.", message(richiedi(conf)));
		assertTrue(codeFromServerLog(LEVEL1[1]).matches("[0-9]{6}"));

		type(conf, R.id.txtCodContratto, "999999");
		assertTrue(message(richiedi(conf)).startsWith("I dati inseriti non corrispondono a nessun contratto."));
	}

	/** "Richiedi" is refused with a verification code already typed, or a code outside its characters. */
	@Test
	public void richiediRefusesFilledCodeAndBadCharacters() {
		Configurazione conf = start(Configurazione.class);
		typeCodes(conf, LEVEL1);
		type(conf, R.id.txtCodVerifica, "123456");
		assertEquals("E' già inserito un Codice di Verifica", message(richiedi(conf)));
		type(conf, R.id.txtCodVerifica, "");
		type(conf, R.id.txtCodContrattoQuadro, "QC-100");
		assertEquals("I campi possono contenere solo caratteri alfanumerici", message(richiedi(conf)));
		type(conf, R.id.txtCodContrattoQuadro, LEVEL1[2]);
		type(conf, R.id.txtCodFiscale, "RSSMRA80A01_501U");
		assertEquals("I campi possono contenere solo caratteri alfanumerici", message(richiedi(conf)));
	}

	/** "Accedi" stores the codes, the level and CheckSave "notsave" (switch off) and opens Main. */
	@Test
	public void loginStoresCodesAndOpensMain() throws Exception {
		assertEquals(Main.class.getName(), login(LEVEL2).getComponent().getClassName());
		SharedPreferences p = myLogin();
		assertEquals(Arrays.asList(LEVEL2), Arrays.asList(p.getString("CodFiscale", null), p.getString("CodContratto", null), p.getString("CodContrattoCQ", null)));
		assertEquals(codeFromServerLog(LEVEL2[1]), p.getString("CodVerifica", null));
		assertEquals("2", p.getString("Livello", null));
		assertEquals("notsave", p.getString("CheckSave", null));
	}

	/** With the switch on (confirmed), CheckSave is "save", Configurazione shows it, and the next start opens Main, online or offline. */
	@Test
	public void savedLoginStartsInMain() throws Exception {
		Configurazione conf = start(Configurazione.class);
		typeCodes(conf, LEVEL1);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		((CompoundButton) conf.findViewById(R.id.login_checkBox)).setChecked(true);
		dialogAfter(before).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		richiedi(conf);
		type(conf, R.id.txtCodVerifica, codeFromServerLog(LEVEL1[1]));
		conf.findViewById(R.id.btnAccedi).performClick();
		assertEquals(Main.class.getName(), next(conf).getComponent().getClassName());
		assertEquals("save", myLogin().getString("CheckSave", null));
		assertEquals("1", myLogin().getString("Livello", null));
		// Configurazione shows the saved login with the switch on.
		assertTrue(((CompoundButton) start(Configurazione.class).findViewById(R.id.login_checkBox)).isChecked());

		assertEquals(Main.class.getName(), next(start(SplashScreen.class)).getComponent().getClassName());
		offline();
		SplashScreen splash = start(SplashScreen.class);
		assertEquals(Main.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1", myLogin().getString("Livello", null));
	}

	/** A pending notification (Notifica/CheckNotifica "true") sends the login to ComunicazioniCS once. */
	@Test
	public void loginWithPendingNotificationOpensComunicazioni() throws Exception {
		SharedPreferences notifica = context().getSharedPreferences("Notifica", Context.MODE_PRIVATE);
		notifica.edit().putString("CheckNotifica", "true").commit();
		assertEquals(ComunicazioniCS.class.getName(), login(LEVEL1).getComponent().getClassName());
		assertEquals("false", notifica.getString("CheckNotifica", null));
	}

	/** A wrong verification code shows "Login non riuscito", stores nothing and stays on Configurazione. */
	@Test
	public void wrongCodeFailsLogin() {
		Configurazione conf = start(Configurazione.class);
		typeCodes(conf, LEVEL2);
		type(conf, R.id.txtCodVerifica, "ABC123");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		conf.findViewById(R.id.btnAccedi).performClick();
		assertEquals("Login non riuscito\nControllare i dati di accesso", message(dialogAfter(before)));
		assertNull(shadowOf(conf).getNextStartedActivity());
		assertNull(myLogin().getString("Livello", null));
	}

	/** Wi-Fi and mobile both disconnected, as Utilty.isConnected reads them. */
	static void offline() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
	}

	static SharedPreferences myLogin() {
		return context().getSharedPreferences("MyLogin", Context.MODE_PRIVATE);
	}

	static void typeCodes(Configurazione conf, String[] contract) {
		type(conf, R.id.txtCodFiscale, contract[0]);
		type(conf, R.id.txtCodContratto, contract[1]);
		type(conf, R.id.txtCodContrattoQuadro, contract[2]);
	}

	/** Taps "Richiedi": the dialog that follows (the server's message or a refusal). */
	static AlertDialog richiedi(Configurazione conf) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		conf.findViewById(R.id.btnRichiedi).performClick();
		return dialogAfter(before);
	}

}
