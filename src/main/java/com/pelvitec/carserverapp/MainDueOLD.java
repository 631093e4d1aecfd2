/*
 * Home screen activity for a logged-in user. onCreate reads the login codes from preferences, adds
 * a two-page fragment pager for levels "1" and "2", and starts one of two background tasks: one
 * loads news from the web service, the other from the local database. A web load is chosen only
 * when the device is connected and either no download timestamp exists or the last one is more
 * than 2 days old. Both tasks also fetch the emergency number and the unread-communication count,
 * store them in preferences, and then fill three gallery slots inside an auto-flipping ViewFlipper
 * that also responds to swipes. Separately, the device registers for Google Cloud Messaging push
 * and sends its token to the server over SOAP, keeping the token, app version and expiry in
 * preferences so a later launch can tell whether to register again.
 */
package com.pelvitec.carserverapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.KeepAliveHttpsTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * The codes loaded in onCreate, the news arrays and the shared progress dialog are fields, so the
 * background tasks and their UI callbacks read the same values the activity set up.
 */
public class MainDueOLD extends SherlockFragmentActivity {

	private PagerAdapter mPagerAdapter;
	private ViewPager mPager;
	/**
	 * Pages for the ViewPager; filled only when the login level is "1" or "2".
	 */
	List<Fragment> fragments = new Vector<Fragment>();

	/**
	 * Shared by all three AsyncTasks; each onPreExecute replaces it with a new dialog, and
	 * onPostExecute dismisses whichever dialog is current.
	 */
	ProgressDialog dialog;
	private ViewFlipper mViewFlipper;
	/**
	 * Assigned in onCreate before any animation is loaded, because both onCreate and the swipe
	 * detector pass it to AnimationUtils.loadAnimation.
	 */
	private Context mContext;
	private Animation.AnimationListener mAnimationListener;

	ImageView btnComunicazioni;

	GoogleCloudMessaging gcm;
	Timer swipeTimer;

	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	AtomicInteger msgId = new AtomicInteger();

	/**
	 * Holds "" when no token is stored, the marker "expired" when the stored token must be
	 * renewed, and otherwise the token itself; the registration tasks overwrite it from a
	 * background thread.
	 */
	String regid;

	/**
	 * The four login codes start as "" but are replaced in onCreate with the stored values, then
	 * sent in the SOAP AuthHeader and to Utilty.callWebService.
	 */
	String CodFiscale = "";
	String CodContratto = "";
	String CodContrattoCQ = "";
	String CodVerifica = "";
	/**
	 * While this is empty, both loading tasks ask the service for the emergency number before
	 * loading news.
	 */
	String NumeroEmergenze = "";
	/**
	 * Unread-communication count returned by the service; the tasks save it to PREFS_NAME6 under
	 * COM_DALEGGERE.
	 */
	String com2Read;

	/**
	 * A fling counts as a swipe only if it moves more than 80 pixels horizontally and its
	 * horizontal speed exceeds 200 pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 80;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
	/**
	 * 1000 * 3600 * 24 * 7 = 604,800,000 ms. The product fits in an int, so nothing overflows
	 * before the value is widened to long.
	 */
	public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7; // 7
																					// Giorni

	public static final String PREFS_NAME = "MyLogin";
	/**
	 * Keys in the login preferences file. Logout clears Livello, CodVerifica and CheckSave but
	 * keeps the fiscal and contract codes.
	 */
	private static String PREF_LIVELLO = "Livello";
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_SAVE = "CheckSave";

	/**
	 * Passes the chosen news id to NewsSingola through preferences rather than through the Intent.
	 */
	public static final String PREFS_NAME2 = "SingolaNews";
	private static String ID_NEWS = "IdNews";
	
	/**
	 * Holds the push registration token, the app version it was saved under and its expiry time.
	 */
	public static final String PREFS_NAME3 = "NotifichePush";
	
	/**
	 * onRestart refreshes the unread count only when this flag reads "true".
	 */
	public static final String PREFS_NAME4 = "FromComunicazioni";
	private static String FLAG_COM = "FlagComunicazioni";
	
	public static final String PREFS_NAME5 = "NumeroEmergenze";
	private static String NUM_EMERGENZE = "NUM_EMERGENZE";
	
	public static final String PREFS_NAME6 = "Comunicazioni";
	private static String COM_DALEGGERE = "ComDaLeggere";
	
	
	/**
	 * Mode 0 is private mode in every getSharedPreferences call here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maindue);

		SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);

		// The login level decides whether the pager is built.
		String Livello = pref.getString(PREF_LIVELLO, null);

		CodFiscale = pref.getString(PREF_CODFISCALE, null);
		CodContratto = pref.getString(PREF_CODCONTRATTO, null);
		CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);
		CodVerifica = pref.getString(PREF_CODVERIFICA, null);

		// For any level other than "1" or "2", the pager is never given an adapter, and the home
		// button is not enabled.
		if (Livello.equals("1") || Livello.equals("2")) {

			ActionBar actionBar = getSupportActionBar();
			actionBar.setHomeButtonEnabled(true);

			this.fragments.add(Fragment.instantiate(this,
					MainALiv2.class.getName()));
			this.fragments.add(Fragment.instantiate(this,
					MainBLiv2.class.getName()));

			this.mPagerAdapter = new PagerAdapter(
					super.getSupportFragmentManager(), fragments);

			this.mPager = (ViewPager) super.findViewById(R.id.main_pager);
			this.mPager.setAdapter(this.mPagerAdapter);
		}

		// Chooses the data source from the "immagininews" row of the timestamp table. For example,
		// a reported difference of 3 days with a connection goes to the web service, while a
		// difference of 2 loads from the local database.
		Date DataAttuale = new Date(System.currentTimeMillis());

		DataBase db = new DataBase(getApplicationContext());
		db.open();

		// The projection is nome_tabella and data_download, so column index 1 below is the
		// download time, read as epoch milliseconds.
		Cursor cDate = db.selectSingleTimeStamp("timestamp", new String[] {
				"nome_tabella", "data_download" }, "nome_tabella = ?",
				new String[] { "immagininews" }, null, null, null, null);

		if (cDate.getCount() > 0) {
			cDate.moveToFirst();
			long dataDB = cDate.getLong(1);
			Date data2 = new Date(dataDB);

			Long delta = Utilty.getDateDiffDays(DataAttuale, data2);

			if (delta > 2) {
				// The database is closed before either task starts, because each task opens its
				// own connection.
				db.close();
				if (Utilty.isConnected(getApplicationContext())) {
					new MyAsyncTaskWS().execute(this);
				} else {
					new MyAsyncTaskSQL().execute(this);
				}
			} else { // Recupera da SQLLite
				db.close();
				new MyAsyncTaskSQL().execute(this);
			}

		} else {
			// Recupero connettività
			if (Utilty.isConnected(getApplicationContext())) {
				db.close();
				new MyAsyncTaskWS().execute(this);
			} else {
				db.close();
				new AlertDialog.Builder(this)
						.setTitle("Attenzione")
						.setMessage(
								"Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.")
						.setNeutralButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
									}
								}).show();
			}
		}

		mContext = this;

		mViewFlipper = (ViewFlipper) this.findViewById(R.id.main_viewFlipper);
		// Every touch goes to the gesture detector. Returning true consumes the down event, which
		// is what lets the detector see the rest of the gesture and report a fling.
		mViewFlipper.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				return true;
			}

		});
		// Auto-advance every 6000 ms. showNext moves on one child right away, using the left-slide
		// animations loaded just before it.
		mViewFlipper.setAutoStart(true);
		mViewFlipper.setFlipInterval(6000);
		mViewFlipper.startFlipping();

		mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.left_in));
		mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.left_out));
		mViewFlipper.getInAnimation().setAnimationListener(mAnimationListener);
		mViewFlipper.showNext();

		// An empty result triggers a first registration, and "expired" triggers a re-registration
		// that sends the old token. Both tasks create the gcm instance themselves if it is still
		// null, so they can run before the assignment below.
		regid = getRegistrationId(getApplicationContext());

		if (regid.length() == 0) {
			registerBackground();
		} else if (regid.equals("expired")) {
			registerBackgroundExpired();
		}
		gcm = GoogleCloudMessaging.getInstance(this);

		// Each "read" label takes the news id from the hidden ID view filled by the loading task,
		// passes it to NewsSingola through PREFS_NAME2, and stops flipping until onRestart starts
		// it again.
		TextView rel1 = (TextView) this.findViewById(R.id.galleryLeggi);
		rel1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				TextView txID1 = (TextView) findViewById(R.id.galleryID1);
				String ID1 = txID1.getText().toString();

				SharedPreferences settings = getSharedPreferences(PREFS_NAME2,
						0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(ID_NEWS, ID1).commit();
				Intent i = new Intent(getApplicationContext(), NewsSingola.class);
				mViewFlipper.stopFlipping();
				startActivity(i);
			}
		});

		// Same handoff as the first slot, using the second hidden ID view.
		TextView rel2 = (TextView) this.findViewById(R.id.galleryLeggi2);
		rel2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				TextView txID2 = (TextView) findViewById(R.id.galleryID2);
				String ID2 = txID2.getText().toString();

				SharedPreferences settings = getSharedPreferences(PREFS_NAME2,
						0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(ID_NEWS, ID2).commit();
				Intent i = new Intent(getApplicationContext(), NewsSingola.class);
				mViewFlipper.stopFlipping();
				startActivity(i);
			}
		});

		// Same handoff as the first slot, using the third hidden ID view.
		TextView rel3 = (TextView) this.findViewById(R.id.galleryLeggi3);
		rel3.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				TextView txID3 = (TextView) findViewById(R.id.galleryID3);
				String ID3 = txID3.getText().toString();

				SharedPreferences settings = getSharedPreferences(PREFS_NAME2,
						0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(ID_NEWS, ID3).commit();
				Intent i = new Intent(getApplicationContext(), NewsSingola.class);
				mViewFlipper.stopFlipping();
				startActivity(i);
			}
		});

	}

	public void onPage1(String string) {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.

		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Only the exit item is handled here; any other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;
		switch (item.getItemId()) {
		case R.id.menu_exit:

			// On "Si" the verification code, level and save flag are blanked, so the next start
			// has to go through Configurazione again. finish() runs before the new activity
			// starts, which removes this screen from the back stack.
			new AlertDialog.Builder(this)
					.setTitle("Attenzione")
					.setMessage(
							"Sei sicuro di voler effettuare il Logout\ne cancellare i dati di autenticazione salvati in memoria?")
					.setPositiveButton("Si",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									SharedPreferences settings = getSharedPreferences(
											PREFS_NAME, 0);
									SharedPreferences.Editor editor = settings
											.edit();
									editor.putString(PREF_CODVERIFICA, "")
											.putString(PREF_LIVELLO, "")
											.putString(PREF_SAVE, "").commit();
									Intent i = new Intent(
											getApplicationContext(),
											Configurazione.class);
									finish();
									startActivity(i);
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							}).show();
			retValue = true;
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		return retValue;
	}

	/**
	 * Flipping is restarted here because onStop stopped it. The flag is cleared before the refresh
	 * task starts, so repeated restarts do not fetch again; if there is no connection, the flag
	 * stays set and the next restart tries again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		mViewFlipper.startFlipping();
		
		System.out.println("ON RESUME COMUNICAZIONI");

		SharedPreferences pref = getSharedPreferences(PREFS_NAME4, 0);
		String fromcom = pref.getString(FLAG_COM, "");
		if (fromcom.equals("true")) {
			if (Utilty.isConnected(getApplicationContext())) {
				SharedPreferences settings = getSharedPreferences(PREFS_NAME4,
						0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(FLAG_COM, "").commit();
				new MyAsyncTaskgestisciComunicazioni2().execute(this);
			}
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		mViewFlipper.stopFlipping();
	}

	/**
	 * The back key is routed to onBackPressed, and false is returned for every key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	/**
	 * Returns "" when no token is stored, and "expired" when the stored app version differs from
	 * the current one or the expiry time has passed. A token saved without a version reads as
	 * Integer.MIN_VALUE, so it counts as expired.
	 */
	private String getRegistrationId(Context context) {

		SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");

		if (registrationId.length() == 0) {
			System.out.println("Registration not found");
			return "";
		} else {
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
					Integer.MIN_VALUE);
			int currentVersion = getAppVersion(context);
			if (registeredVersion != currentVersion || isRegistrationExpired()) {
				System.out.println("App version changed or registration expired");
				return "expired";
			}
		}
		return registrationId;

	}

	private SharedPreferences getGCMPreferences(Context context) {

		return getSharedPreferences(PREFS_NAME3, 0);

	}

	/**
	 * Returns versionCode from the package manager. A NameNotFoundException for the app's own
	 * package is rethrown as a RuntimeException.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * A missing expiry reads as -1, so any current time is later and the registration counts as
	 * expired.
	 */
	private boolean isRegistrationExpired() {

		final SharedPreferences prefs = getGCMPreferences(getApplicationContext());

		long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME,
				-1);
		return System.currentTimeMillis() > expirationTime;
	}

	/**
	 * In the background, this gets a push token, then calls registerUserDevice with an empty old
	 * token, the new token and "android". The token is saved only if the server answers "True";
	 * otherwise nothing is saved and the next launch tries again. An IOException from gcm.register
	 * ends the task with an error message, while SOAP failures are only printed.
	 */
	private void registerBackground() {

		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... arg0) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging
								.getInstance(getApplicationContext());
					}
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration id=" + regid;

					// Ora si invia il regId all'Admin Portal

					String SOAP_ACTION = "https://portale.example/webservices/registerUserDevice";
					String NAMESPACE = Utilty.getNAMESPACE();
					String METHOD_NAME = "registerUserDevice";
					String FILE;
					String HOST;

					HOST = Utilty.getHost();
					FILE = Utilty.getFile();

					SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

					// Imposto i Parametri del WebServize
					request.addProperty("old_device_token", "");
					request.addProperty("new_device_token", regid);
					request.addProperty("system", "android");

					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);

					// Labels and values are parallel arrays: element i of the AuthHeader is named
					// authLabel[i] and holds authValue[i]. A change to one array needs the
					// matching change in the other.
					final String[] authLabel = { "CodFis", "CodContratto",
							"CodcontrattoCQ", "CodVerifica", "User", "Password" };
					final String[] authValue = {

					CodFiscale, CodContratto, CodContrattoCQ, CodVerifica,
							Utilty.getUSER(), Utilty.getPASSWORD() };

					Element h = new Element().createElement(NAMESPACE,
							"AuthHeader");
					for (int index = 0; index < authLabel.length; index++) {
						Element elemento = new Element()
								.createElement(NAMESPACE, authLabel[index]);
						elemento.addChild(Node.TEXT, authValue[index]);
						h.addChild(Node.ELEMENT, elemento);
					}
					// The header array holds exactly one element, the AuthHeader built above.
					envelope.headerOut = new Element[1];
					envelope.headerOut[0] = h;

					envelope.setOutputSoapObject(request);
					// dotNet = true makes ksoap2 serialize the request in the style expected by
					// .NET services.
					envelope.dotNet = true;

					try {

						// The call goes over HTTPS on port 443 to the host and path from Utilty,
						// with Utilty's timeout.
						HttpTransportSE androidHttpTransport = new KeepAliveHttpsTransportSE(
								HOST, 443, FILE, Utilty.getTimeOut());
						androidHttpTransport.call(SOAP_ACTION, envelope);

						// The response text must equal "True" exactly, including case, before
						// anything is saved.
						if (envelope.getResponse().toString().equals("True")) {

							SharedPreferences settings = getSharedPreferences(
									PREFS_NAME3, 0);
							SharedPreferences.Editor editor = settings.edit();
							// setRegistrationId writes the token again together with the app
							// version and expiry that getRegistrationId checks.
							editor.putString(PROPERTY_REG_ID, regid).commit();

							// Persist the regID - no need to register again.
							setRegistrationId(getApplicationContext(), regid);
						}

					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("CATCH");
					}
				} catch (IOException ex) {

					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			// Runs on the UI thread and only prints the message built in doInBackground.
			protected void onPostExecute(Object msg) {
				System.out.println((String) msg + "\n");
			}
		}.execute(null, null, null);

	}

	/**
	 * Works like registerBackground, but it reads the stored token before asking for a new one and
	 * sends it as old_device_token with the new token. It also sends the system as "Android".
	 */
	private void registerBackgroundExpired() {

		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... arg0) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging
								.getInstance(getApplicationContext());
					}

					SharedPreferences prefReg = getSharedPreferences(
							PREFS_NAME3, 0);
					final String regidOLD = prefReg.getString(PROPERTY_REG_ID,
							null);

					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration id=" + regid;

					// Ora si invia il regId all'Admin Portal

					String SOAP_ACTION = "https://portale.example/webservices/registerUserDevice";
					String NAMESPACE = Utilty.getNAMESPACE();
					String METHOD_NAME = "registerUserDevice";
					String FILE;
					String HOST;

					HOST = Utilty.getHost();
					FILE = Utilty.getFile();

					SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

					// Imposto i Parametri del WebServize
					request.addProperty("old_device_token", regidOLD);
					request.addProperty("new_device_token", regid);
					request.addProperty("system", "Android");

					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);

					final String[] authLabel = { "CodFis", "CodContratto",
							"CodcontrattoCQ", "CodVerifica", "User", "Password" };
					final String[] authValue = {

					CodFiscale, CodContratto, CodContrattoCQ, CodVerifica,
							Utilty.getUSER(), Utilty.getPASSWORD() };

					Element h = new Element().createElement(NAMESPACE,
							"AuthHeader");
					for (int index = 0; index < authLabel.length; index++) {
						Element elemento = new Element()
								.createElement(NAMESPACE, authLabel[index]);
						elemento.addChild(Node.TEXT, authValue[index]);
						h.addChild(Node.ELEMENT, elemento);
					}
					envelope.headerOut = new Element[1];
					envelope.headerOut[0] = h;

					envelope.setOutputSoapObject(request);
					envelope.dotNet = true;

					try {

						HttpTransportSE androidHttpTransport = new KeepAliveHttpsTransportSE(
								HOST, 443, FILE, Utilty.getTimeOut());
						androidHttpTransport.call(SOAP_ACTION, envelope);

						if (envelope.getResponse().toString().equals("True")) {

							SharedPreferences settings = getSharedPreferences(
									PREFS_NAME3, 0);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString(PROPERTY_REG_ID, regid).commit();

							// Persist the regID - no need to register again.
							setRegistrationId(getApplicationContext(), regid);
						}

					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("CATCH");
					}
				} catch (IOException ex) {

					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			protected void onPostExecute(Object msg) {
				System.out.println((String) msg + "\n");
			}
		}.execute(null, null, null);

	}

	/**
	 * The expiry is the current time plus 604,800,000 ms. For example, a token saved at time t
	 * reads as expired once the clock passes t + 604,800,000. All three values are committed
	 * together.
	 */
	private void setRegistrationId(Context context, String regId) {

		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		System.out.println("Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);

		long expirationTime = System.currentTimeMillis()
				+ REGISTRATION_EXPIRY_TIME_MS;

		System.out.println("Setting registration expiry time to "
				+ new Timestamp(expirationTime));
		editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
		editor.commit();

	}

	/**
	   * Async Task che aggiorna il numero di comunicazioni da leggere.
	   * */

	private class MyAsyncTaskgestisciComunicazioni2 extends
			AsyncTask<Context, Integer, String> {

		/**
		 * Blocks the screen with the shared dialog while the unread count is fetched.
		 */
		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(MainDueOLD.this);
			dialog.setMessage("Attendere prego...");
			dialog.setCanceledOnTouchOutside(false);

			dialog.show();

		}

		@Override
		protected String doInBackground(Context... params) {

			String SOAP_ACTION = "https://portale.example/webservices/getComunicazioniCSNonLetteNumero";
			String METHOD_NAME = "getComunicazioniCSNonLetteNumero";

			SoapObject resultCOM = Utilty.callWebService(SOAP_ACTION,
					METHOD_NAME, CodFiscale, CodContratto, CodContrattoCQ,
					CodVerifica, null);
			// With a null result, com2Read keeps its previous value, and onPostExecute stores that
			// value anyway.
			if (resultCOM != null)
				com2Read = resultCOM.getPropertyAsString("numero").toString();
			return "";
		}

		@Override
		protected void onPostExecute(String result) {

			SharedPreferences settings = getSharedPreferences(PREFS_NAME6, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(COM_DALEGGERE, com2Read).commit();

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

	}

	/**
	   * Async Task to load news from the local database and their images.
	   * */

	private class MyAsyncTaskSQL extends AsyncTask<Context, Integer, String> {

		/**
		 * Sized for one item at first, then resized in doInBackground to the number of database
		 * rows.
		 */
		Bitmap[] value_bmp = new Bitmap[1];
		String[] value_iconNews = new String[1];
		String[] value_titoloNews = new String[1];
		String[] value_idNews = new String[1];

		String numEmer = "";

		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(MainDueOLD.this);
			dialog.setMessage("Caricamento news in corso...");
			dialog.setCanceledOnTouchOutside(false);

			dialog.show();

		}

		// Accedo al WEB

		@Override
		protected String doInBackground(Context... params) {

			// The emergency-number request uses the same AuthHeader as registration. A successful
			// answer is stored in PREFS_NAME5; on failure the exception is printed and the stored
			// value stays as it was.
			if (NumeroEmergenze.length() <= 0) {

				System.out.println("NumeroEmergenze neel Asynk WS: "
						+ NumeroEmergenze);

				String SOAP_ACTION3 = "https://portale.example/webservices/getNumeroEmergenze";

				String NAMESPACE = Utilty.getNAMESPACE();
				String METHOD_NAME3 = "getNumeroEmergenze";
				String FILE;
				String HOST;

				HOST = Utilty.getHost();
				FILE = Utilty.getFile();

				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME3);

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				// Registers base64 marshalling on the envelope so it can carry byte-array values.
				new MarshalBase64().register(envelope);
				final String[] authLabel = { "CodFis", "CodContratto",
						"CodcontrattoCQ", "CodVerifica", "User", "Password" };
				final String[] authValue = {

				CodFiscale, CodContratto, CodContrattoCQ, CodVerifica,
						Utilty.getUSER(), Utilty.getPASSWORD() };

				Element h = new Element().createElement(NAMESPACE,
						"AuthHeader");
				for (int index = 0; index < authLabel.length; index++) {
					Element elemento = new Element().createElement(NAMESPACE,
							authLabel[index]);
					elemento.addChild(Node.TEXT, authValue[index]);
					h.addChild(Node.ELEMENT, elemento);
				}
				envelope.headerOut = new Element[1];
				envelope.headerOut[0] = h;

				envelope.setOutputSoapObject(request);
				envelope.dotNet = true;

				try {

					HttpTransportSE androidHttpTransport2 = new KeepAliveHttpsTransportSE(
							HOST, 443, FILE, Utilty.getTimeOut());
					androidHttpTransport2.call(SOAP_ACTION3, envelope);

					numEmer = envelope.getResponse().toString();

					SharedPreferences settings = getSharedPreferences(
							PREFS_NAME5, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(NUM_EMERGENZE, numEmer).commit();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Gestisco SQL Lite

			DataBase db = new DataBase(getApplicationContext());
			db.open();

			// In this result, column 1 is the news id, column 2 the icon URL and column 3 the
			// title.
			Cursor c = db.selectImmaginiNews();
			startManagingCursor(c);
			// totNews is a field, which lets onPostExecute loop over the same count on the UI
			// thread.
			totNews = c.getCount();
			value_iconNews = new String[totNews];
			value_titoloNews = new String[totNews];
			value_idNews = new String[totNews];

			value_bmp = new Bitmap[totNews];

			int y = 0;
			if (c.getCount() > 0) {
				if (c.moveToFirst()) {

					do {

						value_iconNews[y] = c.getString(2).toString();
						value_titoloNews[y] = c.getString(3).toString();
						value_idNews[y] = c.getString(1).toString();
						y++;
					} while (c.moveToNext());
				}
			}
			stopManagingCursor(c);
			db.close();

			// Each icon is fetched through Utilty.ImgFromUrl under the name "news" plus its id. A
			// failure leaves that slot null, so its ImageView gets a null bitmap.
			for (int i = 0; i < totNews; i++) {
				final String URL = value_iconNews[i].toString();
				try {
					Bitmap bmp = Utilty.ImgFromUrl(URL,
							"news" + value_idNews[i], getApplicationContext());
					value_bmp[i] = bmp;
				} catch (Exception e) {
					System.out.println("Errore Immagini: " + e);
				}
			}

			// The unread count is fetched with the login codes and saved only when the call
			// returns a result.
			String SOAP_ACTION = "https://portale.example/webservices/getComunicazioniCSNonLetteNumero";
			String METHOD_NAME = "getComunicazioniCSNonLetteNumero";

			SoapObject resultCOM = Utilty.callWebService(SOAP_ACTION,
					METHOD_NAME, CodFiscale, CodContratto, CodContrattoCQ,
					CodVerifica, null);
			if (resultCOM != null) {
				com2Read = resultCOM.getPropertyAsString("numero").toString();
				SharedPreferences settings = getSharedPreferences(PREFS_NAME6, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(COM_DALEGGERE, com2Read).commit();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String results) {

			int densityDpi; // densità.
			int dimIcona = 0;

			// Icon edge in pixels by density bucket; for example, DENSITY_HIGH gives 150. Any
			// other density uses 100 times the scale factor, so a scale of 2.5 gives 250.
			densityDpi = getResources().getDisplayMetrics().densityDpi;

			// Definisco la dimensione Icona in base alla densità del device su
			// cui si applicherà il calcolo.
			switch (densityDpi) {

			case DisplayMetrics.DENSITY_LOW:
				dimIcona = 75;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				dimIcona = 100;
				break;
			case DisplayMetrics.DENSITY_TV:
				dimIcona = 100;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				dimIcona = 150;
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				dimIcona = 200;
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				dimIcona = 300;
				break;
			default:
				dimIcona = (int) (100 * getResources().getDisplayMetrics().density);
				break;

			}

			titoloNews = new String[totNews];
			idNews = new String[totNews];

			TextView[] txtArr = new TextView[3];
			final int[] arr = { R.id.galleryTesto1, R.id.galleryTesto2,
					R.id.galleryTesto3 };

			TextView[] txtArrID = new TextView[3];
			final int[] arrID = { R.id.galleryID1, R.id.galleryID2,
					R.id.galleryID3 };

			ImageView[] imgArr = new ImageView[3];
			final int[] arrImg = { R.id.galleryIcon1, R.id.galleryIcon2,
					R.id.galleryIcon3 };

			titoloNews = new String[totNews];
			idNews = new String[totNews];

			// News i fills gallery slot i with its title, its id in the hidden view read by the
			// click handlers, and its icon at the computed size.
			for (int i = 0; i < totNews; i++) {

				txtArr[i] = (TextView) findViewById(arr[i]);
				String titolo = value_titoloNews[i].toString();
				// A title longer than 50 characters is cut to 47 characters plus "...". For
				// example, a 60-character title becomes exactly 50 characters.
				if (value_titoloNews[i].toString().length() > 50) {
					titolo = value_titoloNews[i].toString().substring(0, 47)
							+ "...";
				}
				txtArr[i].setText(titolo);
				txtArrID[i] = (TextView) findViewById(arrID[i]);
				txtArrID[i].setText(value_idNews[i].toString());
				imgArr[i] = (ImageView) findViewById(arrImg[i]);
				imgArr[i].getLayoutParams().height = dimIcona;
				imgArr[i].getLayoutParams().width = dimIcona;
				imgArr[i].setImageBitmap(value_bmp[i]);

			}

			// The check avoids dismissing a dialog that is no longer shown.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

	}

	private class MyAsyncTaskWS extends AsyncTask<Context, Integer, String> {

		/**
		 * Raw list returned by getImmaginiTitoloNews; each property is a news object.
		 */
		SoapObject resultNews;
		int dimIcona;
		Bitmap bmp;

		String numEmer = "";

		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(MainDueOLD.this);
			dialog.setMessage("Caricamento news in corso...");
			dialog.setCanceledOnTouchOutside(false);

			dialog.show();

		}

		// Accedo al WEB

		@Override
		protected String doInBackground(Context... params) {

			// Same emergency-number request and storage as in MyAsyncTaskSQL.
			if (NumeroEmergenze.length() <= 0) {

				String SOAP_ACTION3 = "https://portale.example/webservices/getNumeroEmergenze";

				String NAMESPACE = Utilty.getNAMESPACE();
				String METHOD_NAME3 = "getNumeroEmergenze";
				String FILE;
				String HOST;

				HOST = Utilty.getHost();
				FILE = Utilty.getFile();

				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME3);

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				new MarshalBase64().register(envelope);
				final String[] authLabel = { "CodFis", "CodContratto",
						"CodcontrattoCQ", "CodVerifica", "User", "Password" };
				final String[] authValue = {

				CodFiscale, CodContratto, CodContrattoCQ, CodVerifica,
						Utilty.getUSER(), Utilty.getPASSWORD() };

				Element h = new Element().createElement(NAMESPACE,
						"AuthHeader");
				for (int index = 0; index < authLabel.length; index++) {
					Element elemento = new Element().createElement(NAMESPACE,
							authLabel[index]);
					elemento.addChild(Node.TEXT, authValue[index]);
					h.addChild(Node.ELEMENT, elemento);
				}
				envelope.headerOut = new Element[1];
				envelope.headerOut[0] = h;

				envelope.setOutputSoapObject(request);
				envelope.dotNet = true;

				try {

					HttpTransportSE androidHttpTransport2 = new KeepAliveHttpsTransportSE(
							HOST, 443, FILE, Utilty.getTimeOut());
					androidHttpTransport2.call(SOAP_ACTION3, envelope);

					numEmer = envelope.getResponse().toString();

					SharedPreferences settings = getSharedPreferences(
							PREFS_NAME5, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(NUM_EMERGENZE, numEmer).commit();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			String SOAP_ACTION1 = "https://portale.example/webservices/getImmaginiTitoloNews";
			String METHOD_NAME1 = "getImmaginiTitoloNews";

			// This call passes no login codes, unlike the unread-count call.
			resultNews = Utilty.callWebServicePublic(SOAP_ACTION1,
					METHOD_NAME1, null);
			// With a null result, totNews and the news arrays keep their earlier values; at
			// startup totNews is 0, so onPostExecute fills no slots.
			if (resultNews != null) {
				totNews = resultNews.getPropertyCount();
				iconNews = new Bitmap[totNews];
				titoloNews = new String[totNews];
				idNews = new String[totNews];

				for (int i = 0; i < totNews; i++) {

					// Each news object supplies titoloNews, idNews and iconaNews; the icon is
					// cached under "news" plus the id.
					SoapObject newsCS = (SoapObject) resultNews.getProperty(i);
					titoloNews[i] = newsCS.getProperty("titoloNews").toString();
					idNews[i] = newsCS.getProperty("idNews").toString();

					final String URL = newsCS.getProperty("iconaNews")
							.toString();
					try {
						bmp = Utilty.ImgFromUrl(URL,
								"news" + newsCS.getProperty("idNews").toString(),
								getApplicationContext());
						iconNews[i] = bmp;
					} catch (Exception e) {
						// A failed image load leaves that iconNews slot null, and the loop
						// continues with the next item.
						System.out.println("CATCH " + e);
					}
				}
			}

			String SOAP_ACTION = "https://portale.example/webservices/getComunicazioniCSNonLetteNumero";
			String METHOD_NAME = "getComunicazioniCSNonLetteNumero";

			SoapObject resultCOM = Utilty.callWebService(SOAP_ACTION,
					METHOD_NAME, CodFiscale, CodContratto, CodContrattoCQ,
					CodVerifica, null);
			if (resultCOM != null) {
				com2Read = resultCOM.getPropertyAsString("numero").toString();
				SharedPreferences settings = getSharedPreferences(PREFS_NAME6, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(COM_DALEGGERE, com2Read).commit();
			}
			return "";
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(String result) {

			int densityDpi; // densità.
			// Same density-to-size table as in MyAsyncTaskSQL.
			dimIcona = 0;

			densityDpi = getResources().getDisplayMetrics().densityDpi;

			// Definisco la dimensione Icona in base alla densità del device su
			// cui si applicherà il calcolo.
			switch (densityDpi) {

			case DisplayMetrics.DENSITY_LOW:
				dimIcona = 75;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				dimIcona = 100;
				break;
			case DisplayMetrics.DENSITY_TV:
				dimIcona = 100;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				dimIcona = 150;
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				dimIcona = 200;
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				dimIcona = 300;
				break;
			default:
				dimIcona = (int) (100 * getResources().getDisplayMetrics().density);
				break;

			}

			TextView[] txtArr = new TextView[3];
			final int[] arr = { R.id.galleryTesto1, R.id.galleryTesto2,
					R.id.galleryTesto3 };

			TextView[] txtArrID = new TextView[3];
			final int[] arrID = { R.id.galleryID1, R.id.galleryID2,
					R.id.galleryID3 };

			ImageView[] imgArr = new ImageView[3];
			final int[] arrImg = { R.id.galleryIcon1, R.id.galleryIcon2,
					R.id.galleryIcon3 };

			// Fills the gallery slots from the shared fields that doInBackground set, applying the
			// same 50-character title cut.
			for (int i = 0; i < totNews; i++) {

				txtArr[i] = (TextView) findViewById(arr[i]);
				String titolo = titoloNews[i];
				if (titoloNews[i].toString().length() > 50) {
					titolo = titoloNews[i].toString().substring(0, 47) + "...";
				}

				txtArr[i].setText(titolo);
				txtArrID[i] = (TextView) findViewById(arrID[i]);
				txtArrID[i].setText(idNews[i].toString());
				imgArr[i] = (ImageView) findViewById(arrImg[i]);
				imgArr[i].setImageBitmap(iconNews[i]);
				imgArr[i].getLayoutParams().height = dimIcona;
				imgArr[i].getLayoutParams().width = dimIcona;

			}

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

	}

	/**
	 * A right-to-left fling shows the next child with the left animations, and a left-to-right
	 * fling shows the previous child with the right animations. For example, a fling from x=300 to
	 * x=150 at -900 px/s gives 150 > 80 and 900 > 200, so it calls showNext.
	 */
	class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Any exception is printed and the fling is reported as not handled.
			try {
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(
							mContext, R.anim.left_in));
					mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
							mContext, R.anim.left_out));
					mViewFlipper.getInAnimation().setAnimationListener(
							mAnimationListener);
					mViewFlipper.showNext();

					return true;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(
							mContext, R.anim.right_in));
					mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
							mContext, R.anim.right_out));
					mViewFlipper.getInAnimation().setAnimationListener(
							mAnimationListener);
					mViewFlipper.showPrevious();

					return true;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Flings that are too short, too slow or mostly vertical are not consumed.
			return false;
		}

	}

	/**
	 * News data shared by MyAsyncTaskWS and its onPostExecute; MyAsyncTaskSQL sets totNews but
	 * reads its own value_ arrays.
	 */
	int totNews = 0;
	Bitmap icona = null;
	Bitmap[] iconNews = new Bitmap[1];
	String[] titoloNews = new String[1];
	String[] idNews = new String[1];

	/**
	 * Created in a field initializer, so it already exists when onCreate attaches the touch
	 * listener that uses it.
	 */
	private final GestureDetector detector = new GestureDetector(
			new SwipeGestureDetector());

}
