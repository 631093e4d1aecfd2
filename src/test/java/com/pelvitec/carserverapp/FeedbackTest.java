package com.pelvitec.carserverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Feedback against the stand-in server: on the company, and on a service centre found by the
 * search (one match, several, none).
 */
@Config(shadows = ManutenzioneTest.Places.class)
public class FeedbackTest extends AppTestBase {

	/** The company's feedback sends the rating and the note and shows the server's answer. */
	@Test
	public void companyFeedbackIsSent() throws Exception {
		login(LEVEL2);
		Feedback feedback = start(Feedback.class);
		feedback.findViewById(R.id.feedback_IMG2).performClick();
		Activity cars = open(next(feedback));
		((RatingBar) cars.findViewById(R.id.feedbackCars_ratingBar)).setRating(4);
		type(cars, R.id.feedbackCars_Note, "Tutto bene");
		assertEquals("Grazie! Il suo feedback è stato registrato.", send(cars, R.id.feedbackCars_BtnInvia));
	}

	/**
	 * A search that one centre matches opens it; its rating is sent. (Without the device's
	 * location, the search offers the first region, Lombardia, and its first province.)
	 */
	@Test
	public void oneCentreFoundGetsRated() throws Exception {
		login(LEVEL2);
		Activity search = search();
		type(search, R.id.FeedbackCentriAss_TxtNOME, "Sempione");
		search.findViewById(R.id.FeedbackCentriAss_btnCerca).performClick();
		Activity centre = open(next(search));
		waitFor(() -> text(centre, R.id.feedbackSCAss_TESTO0).equals("Officina Sempione"));
		((RatingBar) centre.findViewById(R.id.feedbackSCAss_ratingBar)).setRating(5);
		assertEquals("Grazie! Il suo feedback su Officina Sempione è stato registrato.", send(centre, R.id.feedbackSCAss_BtnInvia));
	}

	/**
	 * With the device in Rome (Lazio): no match says so; several matches, in any province, are
	 * listed, and a row opens its centre.
	 */
	@Test
	public void noneOrSeveralCentresFound() throws Exception {
		login(LEVEL2);
		ManutenzioneTest.at(41.90, 12.50);
		Activity search = search();
		type(search, R.id.FeedbackCentriAss_TxtNOME, "Nessuno");
		assertEquals("Nessun centro di assistenza trovato per i parametri di ricerca inseriti!", send(search, R.id.FeedbackCentriAss_btnCerca));

		type(search, R.id.FeedbackCentriAss_TxtNOME, "");
		((Spinner) search.findViewById(R.id.FeedbackCentriAss_spinCategoria)).setSelection(2);
		((Spinner) search.findViewById(R.id.FeedbackCentriAss_spinMarca)).setSelection(0);
		((Spinner) search.findViewById(R.id.FeedbackCentriAss_spinProvincia)).setSelection(0);
		search.findViewById(R.id.FeedbackCentriAss_btnCerca).performClick();
		Activity lista = open(next(search));
		ListView list = (ListView) lista.findViewById(R.id.feedback_listCAss);
		waitFor(() -> list.getAdapter() != null);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.fbList_Nome)).getText().toString());
		assertEquals(Arrays.asList("Autofficina Prenestina", "Pneus Pontina"), names);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Activity centre = open(next(lista));
		waitFor(() -> text(centre, R.id.feedbackSCAss_TESTO0).equals("Pneus Pontina"));
	}

	/** The search and its list close when nobody is logged in. */
	@Test
	public void searchScreensCloseWithoutLogin() {
		assertTrue(start(FeedbackCentriAssistenza.class).isFinishing());
		assertTrue(start(FeedbackCentriAssistenzaLista.class).isFinishing());
	}

	/** A feedback that fails to go says so and keeps the message's codes for another try. */
	@Test
	public void failedFeedbackKeepsCodes() throws Exception {
		login(LEVEL2);
		SharedPreferences company = context().getSharedPreferences("Feedback", 0);
		company.edit().putString("idIntervento", "5002").putString("cdVerbale", "7002").commit();
		SharedPreferences supplier = context().getSharedPreferences("FeedbackSCAss", 0);
		supplier.edit().putString("idCAss", "1").putString("idInt", "5001").putString("cdVerb", "7001").commit();
		Activity cars = start(FeedbackCars.class);
		Activity centre = start(FeedbackSingoloCAss.class);
		waitFor(() -> text(centre, R.id.feedbackSCAss_TESTO0).length() > 0);
		try {
			serverFails(true);
			assertEquals(NOT_SENT, send(cars, R.id.feedbackCars_BtnInvia));
			assertEquals(NOT_SENT, send(centre, R.id.feedbackSCAss_BtnInvia));
		} finally {
			serverFails(false);
		}
		assertEquals("5002 7002 5001 7001", company.getString("idIntervento", null) + " " + company.getString("cdVerbale", null)
				+ " " + supplier.getString("idInt", null) + " " + supplier.getString("cdVerb", null));
	}

	static final String NOT_SENT = "Non è stato possibile inviare il feedback.\nRiprovare più tardi.";

	/**
	 * A region whose provinces fail to load offers only "Nessuna"; a search whose lists fail to
	 * load says so and closes.
	 */
	@Test
	public void searchLoadFails() throws Exception {
		login(LEVEL2);
		Activity search = search();
		Spinner province = (Spinner) search.findViewById(R.id.FeedbackCentriAss_spinProvincia);
		Feedback feedback = start(Feedback.class);
		feedback.findViewById(R.id.feedback_IMG3).performClick();
		try {
			serverFails(true);
			int shown = ShadowDialog.getShownDialogs().size();
			((Spinner) search.findViewById(R.id.FeedbackCentriAss_spinRegione)).setSelection(1);
			waitForDialogsClosed(shown, 2);
			waitFor(() -> province.getAdapter().getCount() == 1);
			open(next(feedback));
			assertEquals("Non è stato possibile caricare i dati per la ricerca.\nL'applicazione tornerà alla schermata precedente.", message(dialogAfter(null)));
		} finally {
			serverFails(false);
		}
	}

	/** Feedback's search screen, loaded. */
	static Activity search() {
		Feedback feedback = start(Feedback.class);
		feedback.findViewById(R.id.feedback_IMG3).performClick();
		int shown = ShadowDialog.getShownDialogs().size();
		Activity search = open(next(feedback));
		// The load's dialog and that of the provinces' second load.
		waitForDialogsClosed(shown, 2);
		return search;
	}

	/** Taps the button and returns the message that the screen shows. */
	static String send(Activity screen, int button) {
		Dialog before = ShadowAlertDialog.getLatestAlertDialog();
		screen.findViewById(button).performClick();
		return message(dialogAfter(before));
	}
}
