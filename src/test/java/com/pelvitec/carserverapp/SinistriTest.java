package com.pelvitec.carserverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Claims against the stand-in server: the wizard (step 1, the photos, sent), the open and the
 * archived claims with their filters, details and photos.
 */
public class SinistriTest extends AppTestBase {

	/** The phone: its storage mounted for the album, its media provider for the camera's intent. */
	@Before
	public void phone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	/** The media provider as the camera's intent uses it (scanFile of the file): its Uri. */
	public static class Media extends ContentProvider {
		@Override public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	/**
	 * Step 1 stores a claim with a counterpart; step 2 takes a CID and a damage photo and sends
	 * them. The claim is then an open claim with its photos from the server. The next new claim
	 * starts from an empty draft: today's date, no km, no CID group.
	 */
	@Test
	public void wizardMakesClaimWithPhotos() throws Exception {
		login(LEVEL2);
		Sinistri menu = start(Sinistri.class);
		SinistriWizard1 step1 = newClaim(menu, "Milano, Via Padova 8", "Urto in uscita dal parcheggio", "ZZ999AA");
		type(step1, R.id.sxWizard_Km, "62000");
		SinistriWizard2 step2 = (SinistriWizard2) open(proceed(step1));
		String id = step2.IDSX;
		assertEquals(id + "_1_CID.jpg", takePhoto(step2, grid(step2, R.id.sxDett_GridView1)));
		assertEquals(id + "_2_SX.jpg", takePhoto(step2, grid(step2, R.id.sxDett_GridView2)));
		step2.findViewById(R.id.sxDett_btnInvia).performClick();
		Intent end = next(step2);
		assertEquals(Sinistri.class.getName(), end.getComponent().getClassName());
		assertTrue((end.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		SinistriInCorsoDettaglio detail = (SinistriInCorsoDettaglio) openClaim(start(SinistriInCorso.class), id);
		grid(detail, R.id.sxDett_GridView1);
		assertTrue(screen(detail).contains("Milano, Via Padova 8"));
		assertEquals(Arrays.asList(id + "_1_CID.jpg"), Arrays.asList(detail.FromWSCID));
		assertEquals(Arrays.asList(id + "_2_SX.jpg"), Arrays.asList(detail.FromWSSX));

		step1 = newClaim(menu, "Milano, Via Padova 9", "Grandine", "");
		assertEquals("", ((TextView) step1.findViewById(R.id.sxWizard_Km)).getText().toString());
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime()),
				((TextView) step1.findViewById(R.id.sxWizard_Data)).getText().toString());
		step2 = (SinistriWizard2) open(proceed(step1));
		assertEquals(View.GONE, grid(step2, R.id.sxDett_GridView1).getVisibility());
	}

	/**
	 * Open claims of a level 1 user, the six-month filter, a claim's detail: two photos taken (and a
	 * cancelled one that leaves nothing), one deleted in full screen, Invia sends the other, which
	 * the server then lists.
	 */
	@Test
	public void openClaimGetsPhotoSent() throws Exception {
		login(LEVEL1);
		SinistriInCorso list = start(SinistriInCorso.class);
		assertEquals(Arrays.asList("101", "102"), ids(list));
		filter(list, R.id.sinistri_SeiMesi);
		assertEquals(Arrays.asList("101", "102"), ids(list));
		SinistriInCorsoDettaglio detail = (SinistriInCorsoDettaglio) openClaim(list, "101");
		GridView sx = grid(detail, R.id.sxDett_GridView2);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.sxDett_btnInvia).getVisibility());
		assertEquals("101_3_SX.jpg", takePhoto(detail, sx));
		assertEquals("101_4_SX.jpg", takePhoto(detail, sx));
		sx.performItemClick(null, 3, 0);
		shadowOf(detail).receiveResult(next(detail), Activity.RESULT_CANCELED, null);
		assertEquals(4, sx.getAdapter().getCount());

		sx.performItemClick(null, Arrays.asList(detail.pathImmagini2).indexOf(new File(detail.targetDirector, "101_3_SX.jpg").getPath()), 0);
		Intent viewer = next(detail);
		View delete = open(viewer).findViewById(R.id.sxWizardImgFull_btnCancella);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		shadowOf(detail).receiveResult(viewer, Activity.RESULT_CANCELED, null);
		assertEquals(3, sx.getAdapter().getCount());

		detail.findViewById(R.id.sxDett_btnInvia).performClick();
		waitFor(detail::isFinishing);
		detail = (SinistriInCorsoDettaglio) openClaim(start(SinistriInCorso.class), "101");
		grid(detail, R.id.sxDett_GridView2);
		assertEquals(Arrays.asList("101_1_SX.jpg", "101_4_SX.jpg"), Arrays.asList(detail.FromWSSX));
	}

	/**
	 * Archived claims of a level 2 user through the three filters; a claim's detail shows its
	 * photos from the server without Invia, and a photo opens full screen without delete (an
	 * empty page once its file is gone); with storage not mounted it shows without photos.
	 */
	@Test
	public void archivedClaimShowsPhotos() throws Exception {
		login(LEVEL2);
		SinistriArchiviati list = start(SinistriArchiviati.class);
		assertEquals(Arrays.asList("203", "204", "205"), ids(list));
		filter(list, R.id.sinistri_SeiMesi);
		assertEquals(Arrays.asList("203"), ids(list));
		filter(list, R.id.sinistri_Anno);
		assertEquals(Arrays.asList("203", "204"), ids(list));
		filter(list, R.id.sinistri_All);
		assertEquals(Arrays.asList("203", "204", "205"), ids(list));

		Activity detail = openClaim(list, "203");
		GridView sx = grid(detail, R.id.sxDett_GridView2);
		assertTrue(screen(detail).contains("Bergamo, Via Borgo Palazzo"));
		assertEquals(View.GONE, detail.findViewById(R.id.sxDett_btnInvia).getVisibility());
		assertEquals(2, grid(detail, R.id.sxDett_GridView1).getAdapter().getCount());
		assertEquals(2, sx.getAdapter().getCount());
		sx.performItemClick(null, 0, 0);
		Activity full = open(next(detail));
		assertEquals(1, ((ViewPager) full.findViewById(R.id.sxWizardImgFull_ViewPager)).getAdapter().getCount());
		assertEquals(View.INVISIBLE, full.findViewById(R.id.sxWizardImgFull_btnCancella).getVisibility());

		// The photo's file deleted meanwhile (no bitmap from it, as on a phone): an empty page.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		new File(((SinistriArchiviatiDettaglio) detail).pathImmagini2[0]).delete();
		sx.performItemClick(null, 0, 0);
		ViewPager pager = (ViewPager) open(next(detail)).findViewById(R.id.sxWizardImgFull_ViewPager);
		waitFor(() -> pager.getChildCount() == 1);

		// Storage not mounted: the claim's detail without its photos.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Activity unmounted = openClaim(list, "203");
		waitFor(() -> screen(unmounted).contains("Bergamo, Via Borgo Palazzo"));
		assertEquals(View.INVISIBLE, unmounted.findViewById(R.id.sxDett_FotoLBL).getVisibility());
	}

	/** Step 1 refuses each required field left empty (Località, Dinamica, Data) and sends nothing. */
	@Test
	public void wizardRefusesEmptyRequiredField() throws Exception {
		login(LEVEL1);
		Sinistri menu = start(Sinistri.class);
		int[] fields = {R.id.sxWizard_Localita, R.id.sxWizard_Dinamica, R.id.sxWizard_Data};
		String[] names = {"Località", "Dinamica", "Data"};
		for (int i = 0; i < fields.length; i++) {
			SinistriWizard1 step1 = newClaim(menu, "Roma, Via Nomentana 5", "Urto laterale", "");
			type(step1, fields[i], " ");
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			step1.findViewById(R.id.sxWizard_btnContinua).performClick();
			assertEquals("Il campo " + names[i] + " è obbliagorio.", message(dialogAfter(before)));
			assertEquals(null, shadowOf(step1).getNextStartedActivity());
		}
	}

	/**
	 * The archived claims' six-month filter starts on the first day of the month six months back:
	 * a claim of that day is listed, one of the day before is not.
	 */
	@Test
	public void sixMonthFilterStartsOnFirstOfMonthSixMonthsBack() throws Exception {
		login(LEVEL2);
		String[] bounds = sixMonthsBack();
		String first = bounds[0], before = bounds[1];

		SinistriArchiviati archived = start(SinistriArchiviati.class);
		ids(archived);
		DataBase db = new DataBase(context());
		db.open();
		db.insertSinistriArchiviati("901", first, "Primo giorno");
		db.insertSinistriArchiviati("902", before, "Giorno prima");
		db.close();
		filter(archived, R.id.sinistri_SeiMesi);
		assertEquals(Arrays.asList("203", "901"), ids(archived));
	}

	/**
	 * Step 1's call fails after the claim was stored: the user is told, step 2 doesn't open and
	 * the stored claim's id stays.
	 */
	@Test
	public void wizardTellsFailedCall() throws Exception {
		login(LEVEL2);
		SinistriWizard1 step1 = newClaim(start(Sinistri.class), "Torino, Corso Francia 3", "Tamponamento", "");
		proceed(step1);
		String id = context().getSharedPreferences("SinistroNuovo", 0).getString("IdSinistroNew", "");
		serverFails(true);
		try {
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			step1.findViewById(R.id.sxWizard_btnContinua).performClick();
			AlertDialog confirm = dialogAfter(before);
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals("Si è verificato un errore di comunicazione con il server, quindi non è possibile salvare il sinistro.", message(dialogAfter(confirm)));
		} finally {
			serverFails(false);
		}
		assertEquals(null, shadowOf(step1).getNextStartedActivity());
		assertEquals(id, context().getSharedPreferences("SinistroNuovo", 0).getString("IdSinistroNew", ""));
	}

	/** With no login saved, each claims screen closes. */
	/**
	 * Photos larger than the screen open full screen decoded to at most its size, and a page
	 * paged off releases its bitmap.
	 */
	@Test
	public void fullScreenPhotosFitScreenAndPagedOffOnesAreReleased() throws Exception {
		String[] photos = new String[3];
		for (int i = 0; i < photos.length; i++) {
			photos[i] = new File(context().getCacheDir(), "foto" + i + ".jpg").getPath();
			FileOutputStream out = new FileOutputStream(photos[i]);
			Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		}
		String pkg = context().getPackageName();
		Intent intent = new Intent(context(), SinistriImageFull.class).putExtra(pkg + ".immagineFull", photos[0]).putExtra(pkg + ".immaginiTot", photos);
		ViewPager pager = (ViewPager) start(SinistriImageFull.class, intent).findViewById(R.id.sxWizardImgFull_ViewPager);
		List<Bitmap> shown = bitmaps(pager);
		assertEquals(2, shown.size());
		DisplayMetrics screen = context().getResources().getDisplayMetrics();
		for (Bitmap b : shown)
			assertTrue(Math.max(b.getWidth(), b.getHeight()) <= Math.max(screen.widthPixels, screen.heightPixels));
		pager.setCurrentItem(2, false);
		shown.removeAll(bitmaps(pager));
		assertEquals(1, shown.size());
		assertTrue(shown.get(0).isRecycled());
	}

	@Test
	public void claimsScreensCloseWithoutLogin() {
		for (Class<? extends Activity> screen : Arrays.asList(Sinistri.class, SinistriInCorso.class, SinistriArchiviati.class, SinistriWizard1.class))
			assertTrue(screen.getSimpleName(), start(screen).isFinishing());
	}

	/** Sinistri's "new claim" button: SinistriWizard1 with the fields typed. */
	static SinistriWizard1 newClaim(Sinistri menu, String luogo, String dinamica, String targa) {
		menu.findViewById(R.id.sinistri_nuovo).performClick();
		SinistriWizard1 step1 = (SinistriWizard1) open(next(menu));
		type(step1, R.id.sxWizard_Localita, luogo);
		type(step1, R.id.sxWizard_Dinamica, dinamica);
		type(step1, R.id.sxWizard_TargaControp, targa);
		return step1;
	}

	/** Step 1's "Continua", confirmed: the claim is stored and step 2 started. */
	static Intent proceed(SinistriWizard1 step1) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		step1.findViewById(R.id.sxWizard_btnContinua).performClick();
		dialogAfter(before).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return next(step1);
	}

	/** The photo grid, once the screen has filled it. */
	static GridView grid(Activity screen, int id) {
		GridView grid = (GridView) screen.findViewById(id);
		waitFor(() -> grid.getAdapter() != null);
		return grid;
	}

	/** Taps the grid's add tile and plays the camera: a JPEG where it is asked, RESULT_OK. */
	static String takePhoto(Activity screen, GridView grid) throws Exception {
		grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
		Intent camera = next(screen);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		return file.getName();
	}

	/** The bitmaps of the full-screen pager's pages. */
	static List<Bitmap> bitmaps(ViewPager pager) {
		List<Bitmap> bitmaps = new ArrayList<Bitmap>();
		for (int i = 0; i < pager.getChildCount(); i++)
			bitmaps.add(((BitmapDrawable) ((ImageView) pager.getChildAt(i).findViewById(R.id.sxWizardImgFull_ImageView)).getDrawable()).getBitmap());
		return bitmaps;
	}

	/** The claim ids that a claims list shows, once loaded. */
	static List<String> ids(Activity screen) {
		return ids(screen, R.id.sinistri_list, R.id.sinistri_id);
	}

	/** Taps the claim's row of a claims list: the detail screen it opens. */
	static Activity openClaim(Activity screen, String id) {
		return openRow(screen, R.id.sinistri_list, R.id.sinistri_id, id);
	}
}
