package com.pelvitec.carserverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Messages: the list with the unread ones marked, a message read from it (the list and Main's
 * count follow), pull to refresh, and the action each kind of message offers.
 */
public class ComunicazioniTest extends AppTestBase {

	/**
	 * From Main's page, the list marks as many messages unread as Main counts; a row opens the
	 * message (date, title, text); back in the list it is read, and so is Main's count. A pull
	 * reloads the list from the server: a message read elsewhere shows read.
	 */
	@Test
	public void readingMessageMarksItRead() throws Exception {
		ActivityController<Main> home = Robolectric.buildActivity(Main.class, login(LEVEL2)).setup();
		Main main = home.get();
		waitFor(() -> main.findViewById(R.id.mainB_comDaLeggere) != null);
		int unread = Integer.parseInt(text(main, R.id.mainB_comDaLeggere));
		main.findViewById(R.id.mainB_btnComunicazioni).performClick();
		ActivityController<ComunicazioniCS> messages = Robolectric.buildActivity(ComunicazioniCS.class, next(main)).setup();
		home.pause().stop();
		ComunicazioniCS list = messages.get();
		ListView rows = rows(list);
		assertEquals(unread, unreadIds(rows).size());
		assertTrue(unreadIds(rows).contains("6"));

		View row = row(rows, "6");
		rows.performItemClick(row, rows.getPositionForView(row), 0);
		ComunicazioniCSSingola message = (ComunicazioniCSSingola) open(next(list));
		messages.pause().stop();
		waitFor(() -> text(message, R.id.comSingola_Data).length() > 0);
		assertEquals(text(row, R.id.comCS_Data), text(message, R.id.comSingola_Data));
		assertEquals("Intervento programmato", text(message, R.id.comSingola_Testo));
		assertEquals("Il cambio pneumatici è fissato presso Gommista Navigli.", text(message, R.id.comSingola_Titolo));

		message.finish();
		ListAdapter shown = rows.getAdapter();
		messages.restart().resume();
		waitFor(() -> rows.getAdapter() != shown);
		assertEquals(unread - 1, unreadIds(rows).size());
		assertFalse(unreadIds(rows).contains("6"));
		home.restart().resume();
		assertEquals(String.valueOf(unread - 1), text(main, R.id.mainB_comDaLeggere));

		String other = unreadIds(rows).get(0);
		SharedPreferences login = list.getSharedPreferences("MyLogin", 0);
		Utilty.callWebService("", "getComunicazioneCSSingola", LEVEL2[0], LEVEL2[1], LEVEL2[2],
				login.getString("CodVerifica", null), new String[][] {{"id", other}});
		pull(list);
		assertEquals(unread - 2, unreadIds(rows).size());
		assertFalse(unreadIds(rows).contains(other));
	}

	/**
	 * Each kind of message offers its action: an appointment goes to the calendar, a supplier's
	 * or the company's feedback and a claim open their screens with the message's codes; a
	 * plain message offers none.
	 */
	@Test
	public void messageTypesOfferTheirAction() throws Exception {
		login(LEVEL1);
		ComunicazioniCS list = start(ComunicazioniCS.class);

		ComunicazioniCSSingola message = read(list, "1");
		message.findViewById(R.id.comSingola_AggiungiAlCalendario).performClick();
		Intent calendar = next(message);
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals("vnd.android.cursor.item/event", calendar.getType());
		assertEquals("Il tagliando è fissato presso Autofficina Prenestina.", calendar.getStringExtra("title"));
		long begin = LocalDateTime.now().toLocalDate().plusDays(5).atTime(9, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		assertEquals(begin / 60000, calendar.getLongExtra("beginTime", 0) / 60000);
		assertEquals(calendar.getLongExtra("beginTime", 0) + 3600000, calendar.getLongExtra("endTime", 0));

		message = read(list, "2");
		message.findViewById(R.id.comSingola_FeedBackFornitore).performClick();
		assertEquals(FeedbackSingoloCAss.class.getName(), next(message).getComponent().getClassName());
		SharedPreferences supplier = message.getSharedPreferences("FeedbackSCAss", 0);
		assertEquals("1 5001 7001", supplier.getString("idCAss", null) + " " + supplier.getString("idInt", null) + " " + supplier.getString("cdVerb", null));

		message = read(list, "3");
		message.findViewById(R.id.comSingola_FeedBackCS).performClick();
		assertEquals(FeedbackCars.class.getName(), next(message).getComponent().getClassName());
		SharedPreferences company = message.getSharedPreferences("Feedback", 0);
		assertEquals("5002 7002", company.getString("idIntervento", null) + " " + company.getString("cdVerbale", null));

		message = read(list, "4");
		message.findViewById(R.id.comSingola_VaiAlSinistro).performClick();
		assertEquals(SinistriInCorsoDettaglio.class.getName(), next(message).getComponent().getClassName());
		assertEquals("101", message.getSharedPreferences("SxDettt", 0).getString("IdSinistro", null));

		message = read(list, "5");
		for (int button : new int[] {R.id.comSingola_AggiungiAlCalendario, R.id.comSingola_FeedBackFornitore, R.id.comSingola_FeedBackCS, R.id.comSingola_VaiAlSinistro})
			assertEquals(View.GONE, message.findViewById(button).getVisibility());
	}

	/** Opens the message of the list's row with the id, as a tap does, and waits for it. */
	private static ComunicazioniCSSingola read(ComunicazioniCS list, String id) {
		ListView rows = rows(list);
		View row = row(rows, id);
		rows.performItemClick(row, rows.getPositionForView(row), 0);
		ComunicazioniCSSingola message = (ComunicazioniCSSingola) open(next(list));
		waitFor(() -> text(message, R.id.comSingola_Data).length() > 0);
		return message;
	}

	/** The list's rows, once loaded. */
	private static ListView rows(ComunicazioniCS list) {
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.comCS_lista)).getRefreshableView();
		waitFor(() -> rows.getAdapter() != null);
		return rows;
	}

	private static View row(ListView rows, String id) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView rowId = (TextView) rows.getChildAt(i).findViewById(R.id.comCS_ID);
			if (rowId != null && rowId.getText().toString().equals(id))
				return rows.getChildAt(i);
		}
		throw new AssertionError("no row " + id);
	}

	/** The ids of the rows marked unread: the unread background and a white title. */
	private static List<String> unreadIds(ListView rows) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (row.findViewById(R.id.comCS_ID) != null && ((TextView) row.findViewById(R.id.comCS_Titolo)).getCurrentTextColor() == Color.WHITE) {
				assertEquals(R.drawable.sfondorigacomcs, shadowOf(row.getBackground()).getCreatedFromResId());
				ids.add(text(row, R.id.comCS_ID));
			}
		}
		return ids;
	}

	/** Pulls the list down as the library does on release: refreshing, then the app's listener. */
	@SuppressWarnings("unchecked")
	private static void pull(ComunicazioniCS list) {
		PullToRefreshListView view = (PullToRefreshListView) list.findViewById(R.id.comCS_lista);
		ListAdapter shown = view.getRefreshableView().getAdapter();
		view.setRefreshing(false);
		((PullToRefreshBase.OnRefreshListener<ListView>) ReflectionHelpers.getField(view, "mOnRefreshListener")).onRefresh(view);
		waitFor(() -> view.getRefreshableView().getAdapter() != shown && !view.isRefreshing());
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
