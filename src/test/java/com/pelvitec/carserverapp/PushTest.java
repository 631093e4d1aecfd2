package com.pelvitec.carserverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Push notices as the push service delivers them to the app's receiver: the notification, its
 * tap and calendar action, the numbered ids, the send-error notice, the logged-out user.
 */
public class PushTest extends AppTestBase {

	/**
	 * An appointment notice for a logged-in user: its tap opens the messages, its action the
	 * calendar at the appointment's time; a send error comes next with the next id and opens
	 * Main; a second appointment's action has its own event. From the messages opened by the
	 * notice, back goes to Main.
	 */
	@Test
	public void noticeOpensMessagesAndBackGoesToMain() throws Exception {
		login(LEVEL1);
		deliver("message", "[" + new JSONObject().put("message_type", "com_intervento").put("alert", "Intervento programmato")
				.put("contenuto", "Il tagliando è fissato presso Autofficina Prenestina.").put("dt_intervento", "03/20/2026 09:30:00") + "]");
		Notification notice = notice(1);
		assertEquals("Intervento programmato", notice.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Il tagliando è fissato presso Autofficina Prenestina.", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Aggiungi al Calendario", notice.actions[0].title.toString());
		Intent calendar = shadowOf(notice.actions[0].actionIntent).getSavedIntent();
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals("vnd.android.cursor.item/event", calendar.getType());
		assertEquals("Il tagliando è fissato presso Autofficina Prenestina.", calendar.getStringExtra("title"));
		assertEquals(new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH).parse("03/20/2026 09:30").getTime(), calendar.getLongExtra("beginTime", 0));
		Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(ComunicazioniCS.class.getName(), tap.getComponent().getClassName());

		deliver("message_type", "send_error");
		assertEquals(Main.class.getName(), shadowOf(notice(2).contentIntent).getSavedIntent().getComponent().getClassName());
		deliver("message", "[" + new JSONObject().put("message_type", "com_intervento").put("alert", "Intervento programmato")
				.put("contenuto", "Il cambio pneumatici è fissato presso Gommista Navigli.").put("dt_intervento", "03/27/2026 10:00:00") + "]");
		assertEquals("Il cambio pneumatici è fissato presso Gommista Navigli.", shadowOf(notice(3).actions[0].actionIntent).getSavedIntent().getStringExtra("title"));

		ComunicazioniCS messages = (ComunicazioniCS) open(tap);
		messages.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Main.class.getName(), next(messages).getComponent().getClassName());
		assertEquals("false", messages.getSharedPreferences("Notifica", 0).getString("CheckNotifica", null));
	}

	/**
	 * After the logout a notice's tap opens Configurazione, and the login that follows opens
	 * the messages.
	 */
	@Test
	public void loggedOutNoticeOpensConfigurazione() throws Exception {
		Main main = (Main) open(login(LEVEL1));
		shadowOf(main).clickMenuItem(R.id.menu_exit);
		dialogAfter(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Configurazione.class.getName(), next(main).getComponent().getClassName());
		deliver("message", "[" + new JSONObject().put("message_type", "info").put("alert", "Benvenuto")
				.put("contenuto", "Benvenuto nell'area riservata.") + "]");
		assertEquals(Configurazione.class.getName(), shadowOf(notice(1).contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(ComunicazioniCS.class.getName(), login(LEVEL1).getComponent().getClassName());
	}

	/**
	 * Nobody ever logged in: a notice's tap opens Configurazione, and so does NotificaPush; the
	 * messages screens close.
	 */
	@Test
	public void noLoginSaved() throws Exception {
		deliver("message", "[" + new JSONObject().put("message_type", "info").put("alert", "Benvenuto")
				.put("contenuto", "Benvenuto nell'area riservata.") + "]");
		assertEquals(Configurazione.class.getName(), shadowOf(notice(1).contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(Configurazione.class.getName(), next(start(NotificaPush.class)).getComponent().getClassName());
		assertTrue(start(ComunicazioniCS.class).isFinishing());
		assertTrue(start(ComunicazioniCSSingola.class).isFinishing());
	}

	/** A push as the service delivers it: an ordered broadcast to the app's receiver, its data in the extras. */
	private static void deliver(String key, String value) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context().getPackageName())
				.putExtra("from", "YOUR_GCM_SENDER_ID").putExtra("collapse_key", "do_not_collapse").putExtra(key, value);
		context().sendOrderedBroadcast(push, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Notification notice(int id) {
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}
}
