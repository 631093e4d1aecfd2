package com.pelvitec.carserverapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app's screens under Robolectric against the stand-in web service (stubs/), as a
 * phone would: the background tasks call the server over HTTPS and the test waits for them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** Level 2 contract of stubs/wsstub-data.txt. */
	static final String[] LEVEL2 = {"BNCLCU75M41F205X", "200578", "QC_200"};
	/** Level 1 contract of stubs/wsstub-data.txt. */
	static final String[] LEVEL1 = {"RSSMRA80A01H501U", "100234", "QC_100"};

	@BeforeClass
	public static void startServer() {
		wsstub.StubServer.start();
	}

	/**
	 * While on, every call reaches a path that the server doesn't serve, so it answers with an
	 * HTTP error: a failed call, as the app meets it when its service is down.
	 */
	static void serverFails(boolean on) throws Exception {
		Field host = Utilty.class.getDeclaredField("host");
		host.setAccessible(true);
		host.set(null, System.getProperty("carserver.host") + (on ? "/missing" : ""));
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds; background tasks run meanwhile. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try { Thread.sleep(20); } catch (InterruptedException e) { break; }
		}
		fail("timed out waiting");
	}

	static <T extends Activity> T start(Class<T> screen) {
		return start(screen, new Intent(context(), screen));
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The next screen that the activity starts, waiting for it. */
	static Intent next(Activity activity) {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Opens the screen that the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	static Activity open(Intent intent) {
		try {
			return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts of the visible text views, one a line: what the user reads. */
	static String screen(Activity activity) {
		StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}

	/**
	 * Waits until more dialogs than the given count have been shown and the last is closed. A
	 * region spinner's selection loads its provinces twice under Robolectric, which calls the
	 * listener on setSelection and again from the spinner's own notice; each load shows a dialog.
	 */
	static void waitForDialogsClosed(int shown, int more) {
		waitFor(() -> ShadowDialog.getShownDialogs().size() >= shown + more && !ShadowDialog.getLatestDialog().isShowing());
	}

	/** The latest dialog, after waiting for one other than the given one and not a progress dialog. */
	static AlertDialog dialogAfter(Dialog before) {
		waitFor(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			return latest != null && latest != before && !(latest instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/**
	 * Logs in as a user does on Configurazione: the codes typed, "Richiedi", the code that the
	 * server sent (its log), "Accedi". Returns the screen that the login opens.
	 */
	static Intent login(String[] contract) throws Exception {
		Configurazione conf = start(Configurazione.class);
		type(conf, R.id.txtCodFiscale, contract[0]);
		type(conf, R.id.txtCodContratto, contract[1]);
		type(conf, R.id.txtCodContrattoQuadro, contract[2]);
		Dialog before = ShadowAlertDialog.getLatestAlertDialog();
		conf.findViewById(R.id.btnRichiedi).performClick();
		dialogAfter(before);
		type(conf, R.id.txtCodVerifica, codeFromServerLog(contract[1]));
		conf.findViewById(R.id.btnAccedi).performClick();
		return next(conf);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Today plus the days, dd/MM/yyyy. */
	static String day(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
	}

	/** The ids that a list shows, once loaded; none while it is hidden. */
	static List<String> ids(Activity screen, int listId, int idView) {
		ListView list = (ListView) screen.findViewById(listId);
		waitFor(() -> list.getAdapter() != null);
		List<String> ids = new ArrayList<String>();
		for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++)
			ids.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(idView)).getText().toString());
		return ids;
	}

	/** Taps a filter button and waits for its search. */
	static void filter(Activity screen, int button) {
		screen.findViewById(button).performClick();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Taps the row with the id: the detail screen it opens. */
	static Activity openRow(Activity screen, int listId, int idView, String id) {
		ListView list = (ListView) screen.findViewById(listId);
		int row = ids(screen, listId, idView).indexOf(id);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return open(next(screen));
	}

	/**
	 * The first day of the month six months back and the day before, as the local tables store
	 * dates (yyyy-MM-dd): the edges of the lists' six-month filter.
	 */
	static String[] sixMonthsBack() {
		Calendar start = Calendar.getInstance();
		start.add(Calendar.MONTH, -6);
		start.set(Calendar.DAY_OF_MONTH, 1);
		String first = new SimpleDateFormat("yyyy-MM-dd").format(start.getTime());
		start.add(Calendar.DAY_OF_MONTH, -1);
		return new String[] {first, new SimpleDateFormat("yyyy-MM-dd").format(start.getTime())};
	}

	/** The last verification code that the server sent for the contract, read from its log. */
	static String codeFromServerLog(String contract) throws Exception {
		List<String> lines = Files.readAllLines(Paths.get(System.getProperty("wsstub.log", "target/wsstub.log")));
		for (int i = lines.size() - 1; i >= 0; i--) {
			String[] w = lines.get(i).split(" ");
			if (w[0].equals("CODICE") && w[2].equals(contract))
				return w[3];
		}
		throw new AssertionError("no code for " + contract);
	}
}
