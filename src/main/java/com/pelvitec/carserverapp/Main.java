package com.pelvitec.carserverapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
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

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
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
 * Home screen shown after login. It loads the news gallery either from the web service or from the
 * local database, keeps the push registration current, and for levels "1" and "2" adds a two-page
 * pager below the gallery.
 */
public class Main extends SherlockFragmentActivity{
	
	private static PagerAdapter mPagerAdapter;
	private ViewPager mPager;
	List<Fragment> fragments = new Vector<Fragment>();
	
	ImageView pallino1, pallino2;
	
	GoogleCloudMessaging gcm;
	
	Timer swipeTimer;	
	private Context mContext;
	private ViewFlipper mViewFlipper;
	private Animation.AnimationListener mAnimationListener;
			
	ProgressDialog dialog;
	String regid;
	
	// Variabili login
	public static final String PREFS_NAME = "MyLogin";
	public static final String PREFS_NAME2 = "SingolaNews";
	public static final String PREFS_NAME3 = "NotifichePush";
	public static final String PREFS_NAME5 = "NumeroEmergenze";
	public static final String PREFS_NAME6 = "Comunicazioni";
	private static String PREF_LIVELLO = "Livello";
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	
	private static String PREF_SAVE = "CheckSave";
	private static String ID_NEWS = "IdNews";
	
	private static String NUM_EMERGENZE = "NUM_EMERGENZE";
	private static String COM_DALEGGERE = "ComDaLeggere";
	  
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	AtomicInteger msgId = new AtomicInteger();
	
	String Livello="";
	String CodFiscale="";
	String CodContratto="";
	String CodContrattoCQ="";
	String CodVerifica="";
	String NumeroEmergenze="";
	
	ImageView btnComunicazioni;
	
	// Gallery Slide
	Bitmap[] iconNews = new Bitmap [1];
	String[] titoloNews = new String[1];
	String[] idNews = new String[1];
	int totNews=0;
	
	Bitmap icona = null;
	
	String com2Read;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maindue);
		
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		Livello = pref.getString(PREF_LIVELLO, null);
		CodFiscale = pref.getString(PREF_CODFISCALE, null);
		CodContratto = pref.getString(PREF_CODCONTRATTO, null);
		CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);
		CodVerifica = pref.getString(PREF_CODVERIFICA, null);
		
		Date DataAttuale = new Date(System.currentTimeMillis());							
		DataBase db = new DataBase(getApplicationContext());
		db.open();
		Cursor cDate = db.selectSingleTimeStamp("timestamp", new String[] {"nome_tabella", "data_download"}, "nome_tabella = ?", new String[] {"immagininews"}, null, null, null, null);
		
		// The "timestamp" table holds one row per cached data set, keyed by nome_tabella. A row
		// for "immagininews" means the news was downloaded at least once.
		if (cDate.getCount()>0) {
			cDate.moveToFirst();
			long dataDB = cDate.getLong(1);
			
			Date data2 = new Date (dataDB);					
			Long delta = Utilty.getDateDiffDays(DataAttuale, data2);
			// When the difference from Utilty.getDateDiffDays exceeds 2, the news is fetched
			// again from the web service, or read from the local database while offline. Otherwise
			// it is read from the local database. The database is closed first in every branch
			// because each task opens its own.
			if (delta > 2) {				
					db.close();
					if (Utilty.isConnected(getApplicationContext())) {
						new MyAsyncTaskWS().execute(this);
					} else {
						new MyAsyncTaskSQL().execute(this);
					}					
				} else {
					db.close();
					new MyAsyncTaskSQL().execute(this);
				}					
		} else {
			// No timestamp row means there is no local copy, so without a connection there is
			// nothing to show and only the alert appears.
			if (Utilty.isConnected(getApplicationContext())) {
				db.close();
				new MyAsyncTaskWS().execute(this);
			} else {
				db.close();
				new AlertDialog.Builder (Main.this)
				.setTitle("Attenzione")
				.setMessage ("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.")
	    		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
				       }
				   })
				   .show();
			}
		}
		
		mContext = this;
		mViewFlipper = (ViewFlipper)this.findViewById(R.id.main_viewFlipper);				
		mViewFlipper.setOnTouchListener(new View.OnTouchListener() {
		    // Returning true consumes every touch on the flipper so that all of them reach the
		    // swipe detector. The detector is an instance field, so it already exists when
		    // onCreate runs.
		    public boolean onTouch(View v, MotionEvent event) {
		            detector.onTouchEvent(event);
		        return true;
		    }
		});
			
		mViewFlipper.setAutoStart(true);
    	// 6000 ms, so slides advance every 6 seconds. showNext below moves one slide ahead
    	// straight away, using the left animations set just before it.
    	mViewFlipper.setFlipInterval(6000);
        mViewFlipper.startFlipping();
        mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(
                mContext, R.anim.left_in));
        mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
                mContext, R.anim.left_out));
        mViewFlipper.getInAnimation().setAnimationListener(mAnimationListener);
 		mViewFlipper.showNext();
		
		// Verifica registrazione notifiche Push
		regid = getRegistrationId(getApplicationContext());		            
		// getRegistrationId returns "" when no id is stored and "expired" for a stale one or one
		// from another app version: both are registered again.
		if (regid.length() == 0) {
			registerBackground();									
		} else if (regid.equals("expired")) {
			registerBackgroundExpired();
		}
		
		// registerBackground may already be running at this point. It creates its own instance
		// when gcm is still null.
		gcm = GoogleCloudMessaging.getInstance(this);
	
		TextView rel1 = (TextView) findViewById(R.id.galleryLeggi);
		rel1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TextView txID1 = (TextView) findViewById(R.id.galleryID1);
				String ID1 = txID1.getText().toString();
				
				// The selected news id is handed to NewsSingola through the SingolaNews
				// preferences rather than through the Intent. Flipping stops before leaving and
				// restarts in onRestart.
				getSharedPreferences(PREFS_NAME2, 0).edit().putString(ID_NEWS, ID1).commit();
				
				Intent i = new Intent(getApplicationContext(), NewsSingola.class);
				mViewFlipper.stopFlipping();
				startActivity(i);							
			}
		});
		
		TextView rel2 = (TextView) findViewById(R.id.galleryLeggi2);
		rel2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TextView txID2 = (TextView) findViewById(R.id.galleryID2);
				String ID2 = txID2.getText().toString();

				getSharedPreferences(PREFS_NAME2, 0).edit().putString(ID_NEWS, ID2).commit();
				
				Intent i = new Intent(getApplicationContext(), NewsSingola.class);
				mViewFlipper.stopFlipping();
				startActivity(i);						
			}
		});
		
		TextView rel3 = (TextView) findViewById(R.id.galleryLeggi3);
		rel3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TextView txID3 = (TextView) findViewById(R.id.galleryID3);
				String ID3 = txID3.getText().toString();
				
				getSharedPreferences(PREFS_NAME2, 0).edit().putString(ID_NEWS, ID3).commit();				
				
				Intent i = new Intent(getApplicationContext(), NewsSingola.class);
				mViewFlipper.stopFlipping();
				startActivity(i);						
			}
		});						
		
	}
		
	/**
	 * Downloads the gallery news and the unread communications count, then fills the three gallery
	 * slots. The fields written in doInBackground are read in onPostExecute, which AsyncTask runs
	 * afterwards on the UI thread.
	 */
	private class MyAsyncTaskWS extends AsyncTask<Context, Integer, String>{
		SoapObject resultNews;
		int dimIcona;
		Bitmap bmp;
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(Main.this);
			dialog.setMessage ("Caricamento news in corso...");						
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(Context... params) {
			
			// Runs here because it may make a network call, which cannot run on the UI thread.
			numeroEmergenze();
			
			//Prima SOAP prendo le Immagini
			String SOAP_ACTION1 = "https://service.example/webservices/getImmaginiTitoloNews";
			String METHOD_NAME1 = "getImmaginiTitoloNews";			
			resultNews = Utilty.callWebServicePublic(SOAP_ACTION1, METHOD_NAME1, null);
			
			// With a null result, totNews stays at its previous value and the arrays keep their
			// old contents.
			if (resultNews != null) {
				totNews = resultNews.getPropertyCount();
				iconNews = new Bitmap [totNews];			
				titoloNews = new String[totNews];
				idNews = new String[totNews];
									
				for(int i=0; i<totNews; i++) {
					SoapObject newsCS = (SoapObject) resultNews.getProperty(i);									
					titoloNews[i] = newsCS.getProperty("titoloNews").toString();
					idNews[i] = newsCS.getProperty("idNews").toString();
					String URL = newsCS.getProperty("iconaNews").toString();
					
					try {						
						// The image is requested under the name "news" plus the id. MyAsyncTaskSQL
						// uses the same name. A failed load leaves iconNews[i] null, and
						// setImageBitmap(null) then shows no image.
						bmp = Utilty.ImgFromUrl (URL, "news"+newsCS.getProperty("idNews").toString(), getApplicationContext());
						iconNews[i] = bmp;
						
					} catch(Exception e) {
						System.out.println("CATCH " + e);	
					}		
					
				}
			}
			
			String SOAP_ACTION = "https://service.example/webservices/getComunicazioniCSNonLetteNumero";
			String METHOD_NAME = "getComunicazioniCSNonLetteNumero";			
			SoapObject resultCOM = Utilty.callWebService(SOAP_ACTION, METHOD_NAME, CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, null);
						
			// A failed call keeps the count saved earlier.
			if (resultCOM != null) {
				com2Read = resultCOM.getPropertyAsString("numero").toString();					
				getSharedPreferences(PREFS_NAME6, 0).edit().putString(COM_DALEGGERE, com2Read).commit();
			}
			
			return "";
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Each size is 100 dp in pixels for its bucket, e.g. hdpi 1.5 × 100 = 150, xxhdpi 3 ×
			// 100 = 300. TV is given 100. Any density not listed gets 100 dp by its own scale.
			dimIcona = 0;
			switch(getResources().getDisplayMetrics().densityDpi) {
			    case DisplayMetrics.DENSITY_LOW:            
			                       dimIcona = 75; // ldpi 
			                        break;
			    case DisplayMetrics.DENSITY_MEDIUM:            
			    				   dimIcona = 100; // mdpi 
			    					break;
			    case DisplayMetrics.DENSITY_TV: 
			    				   dimIcona = 100; //HDMI		
		    				    break;
			    case DisplayMetrics.DENSITY_HIGH:            
			    				   dimIcona = 150; // hdpi 
			    				    break;
			    case DisplayMetrics.DENSITY_XHIGH:           
			    				   dimIcona = 200; // xhdpi 
			    				    break;
			    case DisplayMetrics.DENSITY_XXHIGH:          
			    				   dimIcona = 300; // xxhdpi 
			    				    break;
			    default:
			    				   dimIcona = (int) (100 * getResources().getDisplayMetrics().density);
			    				    break;
			}
			
			// The layout has three gallery slots, so the loops below require totNews to be at most
			// 3.
			TextView[] txtArr = new TextView[3];
			int arr[] = new int[3];
			arr[0] = R.id.galleryTesto1;
			arr[1] = R.id.galleryTesto2;
			arr[2] = R.id.galleryTesto3;
			
			TextView[] txtArrID = new TextView[3];
			int arrID[] = new int[3];
			arrID[0] = R.id.galleryID1;
			arrID[1] = R.id.galleryID2;
			arrID[2] = R.id.galleryID3;
			
			ImageView[] imgArr = new ImageView[3];
			int arrImg[] = new int[3];
			arrImg[0] = R.id.galleryIcon1;
			arrImg[1] = R.id.galleryIcon2;
			arrImg[2] = R.id.galleryIcon3;
			
			for (int i=0; i<totNews; i++) {
				txtArr[i] = (TextView) findViewById(arr[i]);
				String titolo = titoloNews[i];
				// Titles longer than 50 characters are cut to 47 characters plus "...", giving
				// exactly 50. For example, a 60-character title shows its first 47.
				if (titoloNews[i].toString().length()>50) {
					titolo = titoloNews[i].toString().substring(0,47)+"...";
				}
				txtArr[i].setText(titolo);
				
				txtArrID[i] = (TextView) findViewById(arrID[i]);
				txtArrID[i].setText(idNews[i].toString());
				
				imgArr[i] = (ImageView) findViewById(arrImg[i]);						
				imgArr[i].setImageBitmap(iconNews[i]);
				
				imgArr[i].getLayoutParams().height = dimIcona;
				imgArr[i].getLayoutParams().width = dimIcona;
			}
			
			// Livello comes from preferences with a null default, so a level must have been saved
			// before this screen opens. Only levels "1" and "2" get the home button and the
			// two-page pager.
			if (Livello.equals("1") || Livello.equals("2")) {
				getSupportActionBar().setHomeButtonEnabled(true);
				
				fragments.add(Fragment.instantiate(Main.this, MainALiv2.class.getName()));
				fragments.add(Fragment.instantiate(Main.this, MainBLiv2.class.getName()));
				
				mPagerAdapter = new PagerAdapter(getSupportFragmentManager(),
						fragments);
				mPager = (ViewPager) findViewById(R.id.main_pager);	
				
				mPager.setAdapter(mPagerAdapter);	
														
				// The dots follow the page, as in MyAsyncTaskSQL.
				pallino1 = (ImageView) findViewById(R.id.mainDueA_point1);
				pallino2 = (ImageView) findViewById(R.id.mainDueA_point2);
				mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						pallino1.setImageResource(position == 0 ? R.drawable.pallino_slide_1 : R.drawable.pallino_slide_3);
						pallino2.setImageResource(position == 0 ? R.drawable.pallino_slide_3 : R.drawable.pallino_slide_1);
					}
				});
			}	
			
			// The dialog field is shared with MyAsyncTaskSQL. Whichever task created it last is
			// the one dismissed.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	};
	
	public void onPage1 (String POS) {
		
		
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return true;
    }
		
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {							
			case R.id.menu_exit:						
				new AlertDialog.Builder (Main.this)
				.setTitle("Attenzione")
				.setMessage ("Sei sicuro di voler effettuare il Logout\ne cancellare i dati di autenticazione salvati in memoria?")
				.setPositiveButton("Si", new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {				    	   
				    	   // Logout blanks only the verification code, level and save flag. The
				    	   // fiscal code and contract codes stay stored for the next login.
				    	   getSharedPreferences(PREFS_NAME, 0).edit().putString(PREF_CODVERIFICA, "").putString(PREF_LIVELLO, "").putString(PREF_SAVE, "").commit();				           				      
				    	   
				    	   Intent i = new Intent(getApplicationContext(), Configurazione.class);
				           // The activity finishes before Configurazione starts, so Back does not
				           // return to this screen.
				           finish();
				           startActivity(i);										
				       }
				   })
				   .setNegativeButton("No", new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {				    	   
				       }
				   })
				   .show();				
				return true;																	
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	protected void onRestart() {       
	      super.onRestart();	            
	      mViewFlipper.startFlipping();  	      
	}
	
	protected void onStop(){
        super.onStop();  
        mViewFlipper.stopFlipping();       
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    			// Back is handled here. Returning false for every key leaves other keys to default
    			// handling.
    			Main.this.onBackPressed();
    		}
    	return false;		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();		
		finish();
	}
	
	/**
	 * Returns "" when nothing is stored, "expired" when the stored id belongs to another app
	 * version or is past its expiry time, and otherwise the stored id. Integer.MIN_VALUE as the
	 * default can never equal a real version code, so a missing version counts as changed.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.length() == 0) {
			System.out.println("Registration not found");
			return "";
		}
		// a registration from another app version, or past its expiry time, is reported as "expired"
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);		
		if (registeredVersion != currentVersion || isRegistrationExpired()) {
			System.out.println("App version changed or registration expired");
			return "expired";
		}
		return registrationId;	
	}
	
	private SharedPreferences getGCMPreferences(Context context) {
	    return getSharedPreferences(PREFS_NAME3, Context.MODE_PRIVATE);
	}
	
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed, so this exception is treated as
			// unrecoverable.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}	
	
	/**
	 * 1000 × 3600 × 24 × 7 = 604,800,000 ms, i.e. 7 days. The product is computed in int and fits
	 * below 2,147,483,647.
	 */
	public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
	private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	
	private boolean isRegistrationExpired() {
		final SharedPreferences prefs = getGCMPreferences(getApplicationContext());
		// checks if the information is not stale
		long expirationTime =
				prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
		// A missing expiry key gives -1, so a registration that was never saved always counts as
		// expired.
		return System.currentTimeMillis() > expirationTime;
	}
	
	/**
	 * First-time registration: obtains a GCM id, sends it to the server with an empty old token,
	 * then stores it locally.
	 */
	private void registerBackground() {
		new AsyncTask() {
			
			@Override
			protected Object doInBackground(Object... params) {
				String msg = "";
				try {
					// gcm is assigned in onCreate only after this task has been started, so it may
					// still be null here.
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
					}
					
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration id=" + regid;
					
					String SOAP_ACTION = "https://service.example/webservices/registerUserDevice";
					String NAMESPACE = Utilty.getNAMESPACE();
					String METHOD_NAME = "registerUserDevice";
					String HOST = Utilty.getHost();
					String FILE = Utilty.getFile();
									
					SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);								
					request.addProperty("old_device_token", "");    
					request.addProperty("new_device_token", regid);				
					request.addProperty("system", "android");				
					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					
					// The labels and values are paired by index. Both arrays must keep the same
					// length and order, since each label becomes a child of AuthHeader holding the
					// value at the same position.
					String authLabel[] = {"CodFis", "CodContratto", "CodcontrattoCQ", "CodVerifica", "User", "Password"};
					String authValue[] = {CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, Utilty.getUSER(), Utilty.getPASSWORD()};
					Element h = new Element().createElement(NAMESPACE, "AuthHeader");
					for(int i=0; i<authLabel.length; i++) {
						Element elemento = new Element().createElement(NAMESPACE, authLabel[i]);
						elemento.addChild(Node.TEXT, authValue[i]);
						h.addChild(Node.ELEMENT, elemento);
					}
					
					envelope.headerOut = new Element[1];
					envelope.headerOut[0] = h;  
					
					envelope.setOutputSoapObject(request);
					// Makes ksoap2 write the request in the form expected by a .NET web service.
					envelope.dotNet = true;
					
					try {
						// crea il trasport di tipo HttpTransportSE
						HttpTransportSE androidHttpTransport2 = new KeepAliveHttpsTransportSE(HOST, 443, FILE, Utilty.getTimeOut());
						// compila il trasport
						androidHttpTransport2.call(SOAP_ACTION, envelope);													
					
						Object result2 = envelope.getResponse();
						if (result2.toString().equals("True")) {
							// Only a token that the server took is stored, with its version and
							// expiry; else nothing is stored and the next start registers again.
							getSharedPreferences(PREFS_NAME3, 0).edit().putString(PROPERTY_REG_ID, regid).commit();
							setRegistrationId(getApplicationContext(), regid);
						}
							
					} catch (Exception e) {					
						e.printStackTrace();
						// il web services non è raggiungibile
						System.out.println("CATCH");
					}					
				} catch (IOException e) {
					msg = "Error :" + e.getMessage();
				}
				return msg;
			}		
			@Override
			protected void onPostExecute(Object msg) {
				System.out.println((String)msg + "\n");			
			}
		}.execute(null, null, null);
	}
	
	/**
	 * Re-registration. The previous id is read before gcm.register replaces regid, so the server
	 * receives both the old and the new token.
	 */
	private void registerBackgroundExpired() {
		new AsyncTask() {
			
			@Override
			protected Object doInBackground(Object... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
					}
					SharedPreferences prefReg = getSharedPreferences(PREFS_NAME3, Activity.MODE_PRIVATE);
					// Null when no id was ever stored. It is then sent as old_device_token.
					String regidOLD = prefReg.getString(PROPERTY_REG_ID, null);
					
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration id=" + regid;
					
					String SOAP_ACTION = "https://service.example/webservices/registerUserDevice";
					String NAMESPACE = Utilty.getNAMESPACE();
					String METHOD_NAME = "registerUserDevice";
					String HOST = Utilty.getHost();
					String FILE = Utilty.getFile();
									
					SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);								
					request.addProperty("old_device_token", regidOLD);    
					request.addProperty("new_device_token", regid);				
					request.addProperty("system", "Android");				
					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					
					String authLabel[] = {"CodFis", "CodContratto", "CodcontrattoCQ", "CodVerifica", "User", "Password"};
					String authValue[] = {CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, Utilty.getUSER(), Utilty.getPASSWORD()};
					Element h = new Element().createElement(NAMESPACE, "AuthHeader");
					for(int i=0; i<authLabel.length; i++) {
						Element elemento = new Element().createElement(NAMESPACE, authLabel[i]);
						elemento.addChild(Node.TEXT, authValue[i]);
						h.addChild(Node.ELEMENT, elemento);
					}
					
									
					envelope.headerOut = new Element[1];
					envelope.headerOut[0] = h;  
					
					envelope.setOutputSoapObject(request);
					envelope.dotNet = true;
					
					try {
						// crea il trasport di tipo HttpTransportSE
						HttpTransportSE androidHttpTransport2 = new KeepAliveHttpsTransportSE(HOST, 443, FILE, Utilty.getTimeOut());
						// compila il trasport
						androidHttpTransport2.call(SOAP_ACTION, envelope);							
						Object result2 = envelope.getResponse();
						if (result2.toString().equals("True")) {
							getSharedPreferences(PREFS_NAME3, 0).edit().putString(PROPERTY_REG_ID, regid).commit();
							setRegistrationId(getApplicationContext(), regid);
						}	
							
							
					} catch (Exception e) {					
						e.printStackTrace();
						// il web services non è raggiungibile
						System.out.println("CATCH");		
					}					
				} catch (IOException e) {
					msg = "Error :" + e.getMessage();
				}
				return msg;
			}
			
			@Override
			protected void onPostExecute(Object msg) {
				System.out.println((String)msg + "\n");			
			}
		}.execute(null, null, null);
	}
	
	/**
	 * Stores the id together with the current app version and an expiry of now plus 7 days.
	 * getRegistrationId checks exactly these keys.
	 */
	private void setRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		System.out.println("Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
		System.out.println("Setting registration expiry time to " + new Timestamp(expirationTime));
		editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
		editor.commit();
	}
	
	/**
	 * Refreshes the emergency number stored in NumeroEmergenze when its timestamp row is more than
	 * 7 days old, or when it has no timestamp row at all. Both cases need a connection. It makes
	 * network calls, so it must run off the UI thread.
	 */
	private void numeroEmergenze() {							
		Date DataAttuale = new Date(System.currentTimeMillis());						
		DataBase db = new DataBase (getApplicationContext());
		db.open();
		Cursor cDate = db.selectSingleTimeStamp("timestamp", new String[] {"nome_tabella", "data_download"}, "nome_tabella = ?", new String[] {"numeroEmergenze"}, null, null, null, null);
		
		
		if (cDate.getCount()>0) {
			cDate.moveToFirst();
			long dataDB = cDate.getLong(1);
			
			Date data2 = new Date (dataDB);						
			
			Long delta = Utilty.getDateDiffDays(DataAttuale, data2);
			if (delta >7) {
				if (Utilty.isConnected(getApplicationContext())) {
					//##################   ACQUISIZIONE NUMERO EMERGENZE ################				
					String SOAP_ACTION3 = "https://service.example/webservices/getNumeroEmergenze";
					String NAMESPACE = Utilty.getNAMESPACE();
					String METHOD_NAME3 = "getNumeroEmergenze";
					String HOST = Utilty.getHost();
					String FILE = Utilty.getFile();
									
					SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME3);
					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);									
					// Registers base64 marshalling on this envelope so that byte array values can
					// be serialized.
					new MarshalBase64().register(envelope);
									
					String authLabel[] = {"CodFis", "CodContratto", "CodcontrattoCQ", "CodVerifica", "User", "Password"};
					String authValue[] = {CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, Utilty.getUSER(), Utilty.getPASSWORD()};
					Element h = new Element().createElement(NAMESPACE, "AuthHeader");
					for(int i=0; i<authLabel.length; i++) {
						Element elemento = new Element().createElement(NAMESPACE, authLabel[i]);
						elemento.addChild(Node.TEXT, authValue[i]);
						h.addChild(Node.ELEMENT, elemento);
					}
					
					envelope.headerOut = new Element[1];
					envelope.headerOut[0] = h;  
					
					envelope.setOutputSoapObject(request);
					envelope.dotNet = true;
					
					try {
						// crea il trasport di tipo HttpTransportSE
						HttpTransportSE androidHttpTransport2 = new KeepAliveHttpsTransportSE(HOST, 443, FILE, Utilty.getTimeOut());
						// compila il trasport
						androidHttpTransport2.call(SOAP_ACTION3, envelope);
						
						Object result2 = envelope.getResponse();
						String numEmer = result2.toString();
						
						getSharedPreferences(PREFS_NAME5, 0).edit().putString(NUM_EMERGENZE, numEmer).commit();
						
						// An existing timestamp row is updated in place. The branch without a row
						// inserts one instead, so there is only one row per nome_tabella.
						ContentValues cv = new ContentValues();
						cv.put("data_download", System.currentTimeMillis());
						String nt = "timestamp";
						String[] ntArr = new String[] {"numeroEmergenze"};
						String where = "nome_tabella = ?";
						db.mDb.update(nt, cv, where, ntArr);
						
					} catch (Exception e) {						
						e.printStackTrace();
					}			
				}	
			}
		} else {
			// No timestamp row yet, so the number is fetched without any age check.
			if (Utilty.isConnected(getApplicationContext())) {
				
				//##################   ACQUISIZIONE NUMERO EMERGENZE ################
				String SOAP_ACTION3 = "https://service.example/webservices/getNumeroEmergenze";
				String NAMESPACE = Utilty.getNAMESPACE();
				String METHOD_NAME3 = "getNumeroEmergenze";
				String HOST = Utilty.getHost();
				String FILE = Utilty.getFile();
								
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME3);				
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);			
				new MarshalBase64().register(envelope);
				
				String authLabel[] = {"CodFis", "CodContratto", "CodcontrattoCQ", "CodVerifica", "User", "Password"};
				String authValue[] = {CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, Utilty.getUSER(), Utilty.getPASSWORD()};
				Element h = new Element().createElement(NAMESPACE, "AuthHeader");
				for(int i=0; i<authLabel.length; i++) {
					Element elemento = new Element().createElement(NAMESPACE, authLabel[i]);
					elemento.addChild(Node.TEXT, authValue[i]);
					h.addChild(Node.ELEMENT, elemento);
				}
				
				envelope.headerOut = new Element[1];
				envelope.headerOut[0] = h; 
				
				envelope.setOutputSoapObject(request);
				envelope.dotNet = true;
				
				try {
					// crea il trasport di tipo HttpTransportSE
					HttpTransportSE androidHttpTransport2 = new KeepAliveHttpsTransportSE(HOST, 443, FILE, Utilty.getTimeOut());
					// compila il trasport
					androidHttpTransport2.call(SOAP_ACTION3, envelope);
					
					Object result2 = envelope.getResponse();
					String numEmer = result2.toString();
					
					getSharedPreferences(PREFS_NAME5, 0).edit().putString(NUM_EMERGENZE, numEmer).commit();
					
					db.insertTimeStamp("numeroEmergenze", System.currentTimeMillis());
					
				} catch (Exception e) {						
					e.printStackTrace();				
				}			
			}									
		}
		
		db.close();
	}	
	
	/**
	 * Fills the gallery from the news saved in the local database. The images are still loaded
	 * through Utilty.ImgFromUrl under the same names as in MyAsyncTaskWS.
	 */
	private class MyAsyncTaskSQL extends AsyncTask<Context, Integer, String> {
		
		String value_iconNews[] = new String [1];
		String value_titoloNews[] = new String[1];
		String value_idNews[] = new String[1];
		Bitmap value_bmp[] = new Bitmap[1];
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(Main.this);
			dialog.setMessage ("Caricamento news in corso...");						
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	
		@Override
		protected String doInBackground(Context... params) {
	
			numeroEmergenze();
			
			DataBase db = new DataBase (getApplicationContext());
			db.open();
			Cursor c = db.selectImmaginiNews();
			startManagingCursor(c);
			// totNews is taken from the row count before the arrays are sized, so y never exceeds
			// their length.
			totNews = c.getCount();
			
			value_iconNews = new String[totNews];			
			value_titoloNews = new String[totNews];
			value_idNews = new String[totNews];
			value_bmp = new Bitmap[totNews];
								
			int y = 0;
			
			if (c.getCount()>0) {
				if (c.moveToFirst()) {
					do {
						// Cursor column 1 is the news id, 2 the icon URL and 3 the title.
						value_iconNews[y] = c.getString(2).toString();
						value_titoloNews[y] = c.getString(3).toString();
						value_idNews[y] = c.getString(1).toString();		
						y++;
					} while (c.moveToNext());
				}
			}
			stopManagingCursor(c);
			db.close();
			
			for (int i=0; i<totNews; i++) {
				String URL = value_iconNews[i].toString();
				Bitmap bmp = null;
				try {						
					bmp = Utilty.ImgFromUrl (URL, "news"+value_idNews[i], getApplicationContext());
					value_bmp[i] = bmp;
				} catch(Exception e) {
					System.out.println("Errore Immagini: " + e);	
				}				
		    }
					
			// Unlike MyAsyncTaskWS, the unread communications count is fetched only when
			// connected. Offline, the value saved earlier stays as it is.
			if (Utilty.isConnected(getApplicationContext())) {
				String SOAP_ACTION = "https://service.example/webservices/getComunicazioniCSNonLetteNumero";
				String METHOD_NAME = "getComunicazioniCSNonLetteNumero";			
				SoapObject resultCOM = Utilty.callWebService(SOAP_ACTION, METHOD_NAME, CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, null);
							
				if (resultCOM != null) {
					com2Read = resultCOM.getPropertyAsString("numero").toString();					
					getSharedPreferences(PREFS_NAME6, 0).edit().putString(COM_DALEGGERE, com2Read).commit();
				}
			}
					
			return "";
		}
		@Override
		protected void onPostExecute(String results) {			
			int dimIcona = 0;
			switch(getResources().getDisplayMetrics().densityDpi) {
			    case DisplayMetrics.DENSITY_LOW:            
			                       dimIcona = 75; // ldpi 
			                        break;
			    case DisplayMetrics.DENSITY_MEDIUM:            
			    				   dimIcona = 100; // mdpi 
			    					break;
			    case DisplayMetrics.DENSITY_TV: 
			    				   dimIcona = 100; //HDMI		
		    				    break;
			    case DisplayMetrics.DENSITY_HIGH:            
			    				   dimIcona = 150; // hdpi 
			    				    break;
			    case DisplayMetrics.DENSITY_XHIGH:           
			    				   dimIcona = 200; // xhdpi 
			    				    break;
			    case DisplayMetrics.DENSITY_XXHIGH:          
			    				   dimIcona = 300; // xxhdpi 
			    				    break;
			    default:
			    				   dimIcona = (int) (100 * getResources().getDisplayMetrics().density);
			    				    break;
			}
			
			// titoloNews and idNews are resized here but not filled. The slots below read the
			// value_ arrays.
			titoloNews = new String[totNews];
			idNews = new String[totNews];
			
			TextView[] txtArr = new TextView[3];
			int arr[] = new int[3];
			arr[0] = R.id.galleryTesto1;
			arr[1] = R.id.galleryTesto2;
			arr[2] = R.id.galleryTesto3;
			
			TextView[] txtArrID = new TextView[3];
			int arrID[] = new int[3];
			arrID[0] = R.id.galleryID1;
			arrID[1] = R.id.galleryID2;
			arrID[2] = R.id.galleryID3;
			
			ImageView[] imgArr = new ImageView[3];
			int arrImg[] = new int[3];
			arrImg[0] = R.id.galleryIcon1;
			arrImg[1] = R.id.galleryIcon2;
			arrImg[2] = R.id.galleryIcon3;
			
			titoloNews = new String[totNews];
			idNews = new String[totNews];			
			
			for (int i=0; i<totNews; i++) {
								
				txtArr[i] = (TextView) findViewById(arr[i]);
				String titolo = value_titoloNews[i].toString();
				if (value_titoloNews[i].toString().length()>50) {
					titolo = value_titoloNews[i].toString().substring(0,47)+"...";
				}
				txtArr[i].setText(titolo);

				txtArrID[i] = (TextView) findViewById(arrID[i]);
				txtArrID[i].setText(value_idNews[i].toString());
				
				imgArr[i] = (ImageView) findViewById(arrImg[i]);
				
				imgArr[i].getLayoutParams().height = dimIcona;
				imgArr[i].getLayoutParams().width = dimIcona;
				
				imgArr[i].setImageBitmap(value_bmp[i]);
			}				
			
			if (Livello.equals("1") || Livello.equals("2")) {
				getSupportActionBar().setHomeButtonEnabled(true);
				
				fragments.add(Fragment.instantiate(Main.this, MainALiv2.class.getName()));
				fragments.add(Fragment.instantiate(Main.this, MainBLiv2.class.getName()));
				
				mPagerAdapter = new PagerAdapter(getSupportFragmentManager(),
						fragments);
				mPager = (ViewPager) findViewById(R.id.main_pager);	
				
				mPager.setAdapter(mPagerAdapter);	
				
				pallino1 = (ImageView) findViewById(R.id.mainDueA_point1);
				pallino2 = (ImageView) findViewById(R.id.mainDueA_point2);
				
				// The two dot images mark the current page. Only positions 0 and 1 exist because
				// exactly two fragments are added.
				mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					
					@Override
					public void onPageSelected(int position) {
						System.out.println("Cambio di Fragment: "+position);
						
						if (position == 0) {
							pallino1.setImageResource(R.drawable.pallino_slide_1);
							pallino2.setImageResource(R.drawable.pallino_slide_3);
						} else if (position == 1) {
							pallino1.setImageResource(R.drawable.pallino_slide_3);
							pallino2.setImageResource(R.drawable.pallino_slide_1);
						}
						
					}
					
					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}
					
					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});
											
			}			
				
			if (dialog.isShowing()) {
				dialog.dismiss();
			}		
		}
	};
	
	/**
	 * Turns horizontal flings on the gallery into slide changes. Right-to-left goes forward with
	 * the left animations, and left-to-right goes back with the right animations.
	 */
	class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // right to left swipe
            	if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_in));
                    mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_out));
                    // The listener is re-attached because loadAnimation returns a new Animation
                    // each time.
                    mViewFlipper.getInAnimation().setAnimationListener(mAnimationListener);
            		mViewFlipper.showNext();
            		return true;
                }
                // left to right swipe
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.right_in));
                    mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.right_out));
                    mViewFlipper.getInAnimation().setAnimationListener(mAnimationListener);
                    mViewFlipper.showPrevious();
                    return true;            
                }                                
            } catch (Exception e) {
            	e.printStackTrace();
            }
            // False for flings below either threshold, so they cause no slide change.
            return false;
        }
	}
	private static final int SWIPE_MIN_DISTANCE = 80;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private final GestureDetector detector = new GestureDetector(new SwipeGestureDetector());

}
