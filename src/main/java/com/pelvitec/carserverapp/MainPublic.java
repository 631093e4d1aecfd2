/*
 * Shows a home screen with a three-slot news gallery inside an auto-flipping ViewFlipper, plus
 * image buttons that open other screens. onCreate reads the stored download time of the news
 * images table and picks a load path. If no time is stored, or it is more than two days old, it
 * fetches from the web service when a connection exists and shows an alert otherwise; recent data
 * is read from the local database. Both background tasks share the activity fields totNews,
 * titoloNews, idNews and dialog, and write titles, ids and sized icons into the gallery on the UI
 * thread. Tapping a gallery label saves that slot's id in shared preferences before opening
 * NewsSingola, and horizontal flings move the flipper.
 */
package com.pelvitec.carserverapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;

import java.net.URL;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

public class MainPublic extends SherlockActivity{

	
	/**
	 * Name of the shared preferences file that receives the chosen news id before NewsSingola
	 * starts; it is public, so other classes can open the same file.
	 */
	public static final String PREFS_NAME = "SingolaNews";
	/**
	 * Key under which the chosen news id string is written in PREFS_NAME.
	 */
	private static String ID_NEWS = "IdNews";
	/**
	 * One-element placeholders. MyAsyncTaskWS replaces them with arrays sized to the web-service
	 * result count, and index i in each array refers to the same news item.
	 */
	Bitmap[] 	iconNews = new Bitmap[1];
	String[]	titoloNews = new String[1];
	String[] 	idNews = new String[1];
	/**
	 * Count of loaded news, written by either task in doInBackground and read in its
	 * onPostExecute. AsyncTask runs these in that order, so the read sees the write.
	 */
	int totNews = 0;
	Bitmap icona = null;
	/**
	 * Progress dialog created by whichever task starts. It is dismissed in that task's
	 * onPostExecute through this shared field.
	 */
	ProgressDialog dialog;
	/**
	 * A fling counts only when horizontal travel exceeds 120 px and the horizontal speed exceeds
	 * 200 px/s. Example: a finger moving from x=400 to x=250 (150 px) at -600 px/s is a
	 * right-to-left swipe and calls showNext.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
    private ViewFlipper mViewFlipper;
    private Context mContext;
    /**
     * Built at field initialisation around the inner listener. It only sees events that the
     * flipper's touch listener forwards to it.
     */
    private final GestureDetector detector = new GestureDetector(new SwipeGestureDetector());
    private Animation.AnimationListener mAnimationListener;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainpublic);
		
		// PreInstallazione
		try {
			getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	
		// Controllo se la tabella delle immagini è già stata creata e ne ricavo la data
		Date DataAttuale = new Date(System.currentTimeMillis());
		// The database is opened here only to read the timestamp, and each branch below closes it
		// before starting a task or showing the alert.
		DataBase db = new DataBase(getApplicationContext());
        db.open();
        // Looks up the timestamp row whose nome_tabella is "immagininews". With no such row,
        // getCount is 0 and the first-download branch runs.
        Cursor cDate = db.selectSingleTimeStamp("timestamp", new String[] {"nome_tabella", "data_download"}, "nome_tabella = ?", new String[] {"immagininews"}, null, null, null, null);
        
		if (cDate.getCount() >0) {
			cDate.moveToFirst();
			// Index 1 is data_download, because the projection lists nome_tabella first. The value
			// is read as epoch milliseconds.
			long dataDB = cDate.getLong(1);
			cDate.close();
			Date data2 = new Date(dataDB);
			
			// The current date is passed first and the stored date second. A reported difference
			// of 3 days refreshes from the web service, while 2 or less reads the local copy.
			if (Utilty.getDateDiffDays(DataAttuale,data2) > 2) {
				// Se la data è più vecchia di 3 giorni rifaccio il download via WS (eseguo una asynctask)
				db.close();
				// Controllo se la connessione c'è per fare partire un metodo o l'altro
	    		if (Utilty.isConnected(getApplicationContext())) {
	    			new MyAsyncTaskWS().execute(MainPublic.this);
	    		} else {
	    			// Se la data è più vecchia di 3 giorni ma NON si dispone di connessione avviso l'utente
	    			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			 
					// set title
					alertDialogBuilder.setTitle("Attenzione");
		 
					// set dialog message
					alertDialogBuilder
						.setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.")
						.setNeutralButton("OK",new DialogInterface.OnClickListener() {
							// Empty handler: OK only closes the alert. No task runs, so the
							// gallery keeps its layout content.
							public void onClick(DialogInterface dialog,int id) {
							}
						});
		 
						// create alert dialog
						AlertDialog alertDialog = alertDialogBuilder.create();
		 
						// show it
						alertDialog.show();
	    		}
			} else {
				// Se la data è più recente di 3 giorni eseguo una asynctask
				db.close();
			    // Data counts as recent, so titles and ids come from the database, though
			    // MyAsyncTaskSQL still downloads each icon from its URL.
			    new MyAsyncTaskSQL().execute(MainPublic.this);
			}
		} else {
			// No timestamp row means the images were never downloaded. The cursor is closed here
			// because the other branch closes it only after reading.
			cDate.close();
		// La data non c'è quindi bisogna scaricare per la prima volta le immagini via WS (eseguo una asynctask)
			// Controllo se la connessione c'è per fare partire un metodo o l'altro
    		if (Utilty.isConnected(getApplicationContext())) {
    			db.close();
    			new MyAsyncTaskWS().execute(MainPublic.this);
    		} else {
    			db.close();
    			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		 
				// set title
				alertDialogBuilder.setTitle("Attenzione");
	 
				// set dialog message
				alertDialogBuilder
					.setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.")
					.setNeutralButton("OK",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
						}
					});
	 
					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
	 
					// show it
					alertDialog.show();
    		}
		}
 
   
		// Kept so SwipeGestureDetector can load animations from the activity context.
		mContext = this;
        mViewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        // Every event goes to the detector and true is returned, so the flipper keeps receiving
        // the whole down/move/up sequence that onFling needs.
        mViewFlipper.setOnTouchListener(new View.OnTouchListener() {
            
        	public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                return true;
            }
        });
        mViewFlipper.setAutoStart(true);
        // The flipper advances automatically every 6000 ms, i.e. every 6 seconds.
        mViewFlipper.setFlipInterval(6000);
        mViewFlipper.startFlipping();
        
        // Left animations are set before the first showNext, so the automatic advance slides like
        // a right-to-left swipe.
        mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_in));
        mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_out));        
        mViewFlipper.getInAnimation().setAnimationListener(mAnimationListener);  
        // Advances one child at once, so the first slide shown is not the layout's first child.
        mViewFlipper.showNext();
              	  
	  //***********IMPOSTAZIONI ON-CLICK GALLERY************//	      
	    TextView rel1 = (TextView)findViewById(R.id.galleryLeggi);
	    // Each "read" label pairs with a hidden id TextView filled by onPostExecute. The id is
	    // read when clicked, so it reflects whatever the last task wrote.
	    rel1.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	TextView txID1 = (TextView) findViewById(R.id.galleryID1);
				String ID1 = txID1.getText().toString();
				// Scrivo nelle preferenze l'idnews corrente | IdNews è il simbolo del valore 
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
		        .edit()
		        .putString(ID_NEWS, ID1)
		        .commit();
				// Adesso richiamo la seconda Activity
				Intent i = new Intent(getApplicationContext(), NewsSingola.class);
				// Flipping stops before leaving the screen; onRestart starts it again on return.
				mViewFlipper.stopFlipping();
				startActivity(i);
	        }
	    });
	    TextView rel2 = (TextView)findViewById(R.id.galleryLeggi2);
	    // Same flow as the first label, using the second slot's id view.
	    rel2.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	TextView txID2 = (TextView) findViewById(R.id.galleryID2);
				String ID2 = txID2.getText().toString();
				// Scrivo nelle preferenze l'idnews corrente | IdNews è il simbolo del valore 
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
		        .edit()
		        .putString(ID_NEWS, ID2)
		        .commit();
				// Adesso richiamo la seconda Activity
				Intent i = new Intent(getApplicationContext(), NewsSingola.class);
				mViewFlipper.stopFlipping();
				startActivity(i);
	        }
	    });
	    TextView rel3 = (TextView)findViewById(R.id.galleryLeggi3);
	    // Same flow as the first label, using the third slot's id view.
	    rel3.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	TextView txID3 = (TextView) findViewById(R.id.galleryID3);
				String ID3 = txID3.getText().toString();
				// Scrivo nelle preferenze l'idnews corrente | IdNews è il simbolo del valore 
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
		        .edit()
		        .putString(ID_NEWS, ID3)
		        .commit();
				// Adesso richiamo la seconda Activity
				Intent i = new Intent(getApplicationContext(), NewsSingola.class);
				mViewFlipper.stopFlipping();
				startActivity(i);
	        }
	    });

	    	    
	   //******************PARTE IMG**********************/
				
	 // Trovo l'immagine Btn
  		ImageView btnFiliale = (ImageView) findViewById(R.id.btnMappa);
			// Aggiungo il listener sull'immagine
  		btnFiliale.setOnClickListener(new View.OnClickListener() {
  				// Se cliccata passo all'activity "Mappa"
  				public void onClick(View v) {
  					// Each image button starts one screen without extras.
  					Intent i = new Intent(getApplicationContext(), Mappa.class);
  		    		startActivity(i);					
  				}
  		});
  		
  		ImageView btnChiSiamo = (ImageView) findViewById(R.id.btnChiSiamo);
		// Aggiungo il listener sull'immagine
		btnChiSiamo.setOnClickListener(new View.OnClickListener() {
			// Se cliccata passo all'activity "Chi Siamo"
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), ChiSiamo.class);
	    		startActivity(i);					
			}
		});
		
		ImageView btnGuidaApp = (ImageView) findViewById(R.id.btnGuidaApp);
		// Aggiungo il listener sull'immagine
		btnGuidaApp.setOnClickListener(new View.OnClickListener() {
			// Se cliccata passo all'activity "Guida APP"
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), GuidaApp.class);
	    		startActivity(i);					
			}
		});
				  

      	      
		ImageView btnConsulente = (ImageView) findViewById(R.id.btnConsulente);
		// Aggiungo il listener sull'immagine
		btnConsulente.setOnClickListener(new View.OnClickListener() {
			// Se cliccata passo all'activity "Contatta Consulente"
			public void onClick(View v) {
  				Intent i = new Intent(getApplicationContext(), ContattaConsulente.class);
  	    		startActivity(i);					
			}
		});		
	}
	/**
	 * Resumes the flipping stopped by onStop or by a gallery click.
	 */
	protected void onRestart() {
        super.onRestart();
        mViewFlipper.startFlipping();
    }
	/**
	 * Halts automatic flipping while the activity is not visible.
	 */
	protected void onStop() {
        super.onStop();
        mViewFlipper.stopFlipping();
    }
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.maintot, menu);
        // Returning true makes the inflated menu show.
        return true;
    }
		
		// Loads the news from the database and their images from the web in background
		private class MyAsyncTaskSQL extends AsyncTask<Context, Integer, String> {

	         /**
	          * Local per-task arrays, replaced in doInBackground with arrays sized to the row
	          * count. Row i fills index i of each array.
	          */
	         String[] value_iconNews = new String[1];
	         String[] value_titoloNews = new String[1];
	         String[] value_idNews = new String[1];
	         Bitmap[] value_bmp = new Bitmap[1];
	         
			@Override
	    	protected void onPreExecute() {
			    // A new dialog replaces the shared field. Touches outside the dialog do not close
			    // it while news loads.
			    dialog = new ProgressDialog(MainPublic.this); 
				dialog.setMessage("Caricamento news in corso...");
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
	    	}
	    	
			protected String doInBackground (Context...ctx) { 
				//*************************************************************************************//
				DataBase db = new DataBase(getApplicationContext());
		        db.open();
	            Cursor c = db.selectImmaginiNews();
	            // The cursor is tied to the activity while it is read, then released with
	            // stopManagingCursor before the database closes.
	            startManagingCursor(c);
	            totNews = c.getCount();
	            int i = 0; 
	            value_iconNews = new String[totNews];
	            value_titoloNews = new String[totNews];
	            value_idNews = new String[totNews];
	            value_bmp = new Bitmap[totNews];
	            // ciclare su tutti gli elementi (mentre ci sono in scrivo)
	                if (c.getCount() > 0) {
					//SETTO LE IMMAGINI SE PRESENTI
						if (c.moveToFirst()) do {
				            // Column 2 holds the icon URL, column 3 the title and column 1 the
				            // news id, in the order the query returns them.
				            value_iconNews[i] = c.getString(2).toString();
				            value_titoloNews[i] = c.getString(3).toString();
				            value_idNews[i] = c.getString(1).toString();
							i++;
				        // prendo un record per iterazione, muovendomi al record successivo
					    } while (c.moveToNext());
					}
					//*************************************************************************************//
	                stopManagingCursor(c);
	                // CHIUDI IL DATABASE
	                db.close();
	            // Each icon is fetched on this background thread. A failed download is printed and
	            // leaves value_bmp[y] null, so that slot shows no image.
	            for ( int y = 0; y < totNews; y++ ) {
	                String URL1=value_iconNews[y].toString();
					Bitmap bmp;
					try {
						URL url = new URL(URL1);
						// decodeStream returns null for data it cannot decode, which also leaves
						// the slot empty.
						bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());
						value_bmp[y] = bmp;
					} catch(Exception e) {
						System.out.println(e);
					}
	            }
				// The result string is not read by onPostExecute.
				return "";
			}
			@SuppressWarnings("deprecation")
			protected void onPostExecute(String result) {
	             // Icon side length in pixels, chosen by screen density. Densities not listed get
	             // 100 dp in pixels.
	             int dimIcona = 0;
	             // Adatto la dimensione delle icone in base alla dpi del device
	             DisplayMetrics metrics = getResources().getDisplayMetrics();
	             // Sizes are in pixels. Example: a 240 dpi (HIGH) device gives 150 px, and an
	             // unlisted density such as 2.625 gives (int)(100*2.625)=262 px.
	             switch(metrics.densityDpi) {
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
	       	  
	       	  // Array delle immagini che prendo dal Db
	       	   
	             titoloNews = new String[totNews];
	             // The activity fields are reset to null-filled arrays. This path renders from its
	             // own value_ arrays.
	             idNews = new String[totNews];
	             TextView[] txtArr = new TextView[3];
	             int[] arr = new int[] {R.id.galleryTesto1, R.id.galleryTesto2, R.id.galleryTesto3};
	             TextView[] txtArrID = new TextView[3];
	             int[] arrID = new int[] {R.id.galleryID1, R.id.galleryID2, R.id.galleryID3};
	             
	             ImageView[] imgArr = new ImageView[3];
	             int[] arrImg = new int[] {R.id.galleryIcon1, R.id.galleryIcon2, R.id.galleryIcon3};
	                   // Fills at most three slots. With 5 rows only the first three show; with 2
	                   // rows the third slot keeps its previous content.
	                   for ( int i = 0; i < totNews && i < arr.length; i++ ) {
	              			txtArr[i] = (TextView)findViewById(arr[i]);
	               			String titolo = value_titoloNews[i].toString();
	                		// Titles over 50 characters are cut to 47 plus "...", so a
	                		// 60-character title becomes exactly 50.
	                		if (value_titoloNews[i].toString().length() > 50) {
	               			 	titolo = value_titoloNews[i].toString().substring(0, 47)+"...";
	                		}
	                			txtArr[i].setText(titolo);
	              			txtArrID[i] = (TextView)findViewById(arrID[i]);
	              			txtArrID[i].setText(value_idNews[i].toString());
	              			// Trovo l'immagine
	              			imgArr[i] = (ImageView)findViewById(arrImg[i]);
	              			// Setto la dimensione
	              			imgArr[i].getLayoutParams().height = dimIcona;
	              			// Width and height are both dimIcona pixels, so icons are square.
	              			imgArr[i].getLayoutParams().width = dimIcona;
	              			// Setto l'immagine
	              			imgArr[i].setImageBitmap(value_bmp[i]);
	                   }
	             // Dismisses only if still showing, because the back key can cancel the dialog
	             // earlier.
	             if( dialog.isShowing() ) {
	            	 	dialog.dismiss();
	            	}
			}    
		}
		
		// Loads the news and their images from the web service in background
		private class MyAsyncTaskWS extends AsyncTask<Context, Integer, String> {

			/**
			 * SOAP response whose child properties are news items, each with titoloNews, idNews
			 * and iconaNews.
			 */
			SoapObject resultNews;
			Bitmap bmp;
			
			@Override
	    	protected void onPreExecute() {
			    dialog = new ProgressDialog(MainPublic.this); 
				dialog.setMessage("Caricamento news in corso...");
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
	    	}
	    	
			protected String doInBackground (Context...ctx) { 
				 // SOAP action and method name for the news list; the call passes no parameters.
				 final String SOAP_ACTION1 = "https://newsservice.example/webservices/getImmaginiTitoloNews";
				     final String METHOD_NAME1 = "getImmaginiTitoloNews";
				     resultNews = Utilty.callWebServicePublic(SOAP_ACTION1, METHOD_NAME1, null);
				     
				     // When the call yields null, totNews and the arrays keep their earlier
				     // values. On a first run totNews is 0, so onPostExecute fills no slot.
				     if (resultNews != null) {
	                    // One news item per property. The three activity arrays are recreated at
	                    // this size, so indices match across them.
	                    totNews = resultNews.getPropertyCount();
	                    iconNews = new Bitmap[totNews];
	                    titoloNews = new String[totNews];
	                    idNews = new String[totNews];
	                    // ciclare su tutti gli elementi (mentre ci sono in scrivo)
	
	                        for ( int i = 0; i < totNews; i++ ) {
	                            SoapObject newsCS = (SoapObject)(resultNews).getProperty(i);
	                            titoloNews[i] =  newsCS.getProperty("titoloNews").toString();
	                            idNews[i] =  newsCS.getProperty("idNews").toString();
	                            String URL = newsCS.getProperty("iconaNews").toString();
	                            try {
	                                // The image is requested under the key "news" plus the id; id
	                                // 12 gives "news12". An exception leaves iconNews[i] null.
	                                bmp = Utilty.ImgFromUrl(URL, "news"+newsCS.getProperty("idNews").toString(), getApplicationContext());
	                                iconNews[i] = bmp;
	                            } catch(Exception e) {
	                                System.out.println("CATCH "+e);
	                            }
	                        }
	                    }

				return "";
			}
			/**
			 * Empty callback; nothing here calls publishProgress.
			 */
			protected void onProgressUpdate(Integer...progress ) {
	    	}
			
			@SuppressWarnings("deprecation")
			protected void onPostExecute(String result) {
	             // Same density-based icon side as MyAsyncTaskSQL, in pixels.
	             int dimIcona = 0;
	             // Adatto la dimensione delle icone in base alla dpi del device
	             DisplayMetrics metrics = getResources().getDisplayMetrics();
	             switch(metrics.densityDpi) {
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
	       	  
	       	  // Array delle immagini scaricate dal WS
	       	   
	             TextView[] txtArr = new TextView[3];
	             int[] arr = new int[] {R.id.galleryTesto1, R.id.galleryTesto2, R.id.galleryTesto3};
	             TextView[] txtArrID = new TextView[3];
	             int[] arrID = new int[] {R.id.galleryID1, R.id.galleryID2, R.id.galleryID3};
	             
	             ImageView[] imgArr = new ImageView[3];
	             int[] arrImg = new int[] {R.id.galleryIcon1, R.id.galleryIcon2, R.id.galleryIcon3};
	                   // Renders at most three items from the activity arrays filled in
	                   // doInBackground, with the same 47+"..." truncation above 50 characters.
	                   for ( int i = 0; i < totNews && i < arr.length; i++ ) {
	              			txtArr[i] = (TextView)findViewById(arr[i]);
	               			String titolo = titoloNews[i];
	                		if (titoloNews[i].toString().length() > 50) {
	               			 	titolo = titoloNews[i].toString().substring(0, 47)+"...";
	                		}
	                			txtArr[i].setText(titolo);
	              			txtArrID[i] = (TextView)findViewById(arrID[i]);
	              			txtArrID[i].setText(idNews[i].toString());
	              			// Trovo l'immagine
	              			imgArr[i] = (ImageView)findViewById(arrImg[i]);
	              			// Setto l'immagine
	              			imgArr[i].setImageBitmap(iconNews[i]);
	              			// Setto la dimensione
	              			imgArr[i].getLayoutParams().height = dimIcona;
	              			imgArr[i].getLayoutParams().width = dimIcona;
	              			
	                   }
	                   
	                 // Dismisses only if the dialog has not already been cancelled.
	                 if( dialog.isShowing() ) {
	                	 	dialog.dismiss();
	                	}
			}    
		}

	    /**
	     * Turns horizontal flings into flipper moves: right-to-left shows the next child and
	     * left-to-right the previous one. Vertical travel is not checked.
	     */
	    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
	        @Override
	        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	            // Any exception while reading the events is printed, and the fling is reported as
	            // not handled.
	            try {
	            	// right to left swipe
	                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	                	// Animations are reloaded on each fling because both directions share the
	                	// flipper's single in/out slot.
	                	mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_in));
                        mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_out));        
                        mViewFlipper.getInAnimation().setAnimationListener(mAnimationListener);							
         			mViewFlipper.showNext();
	                    // Returning true marks the fling as consumed.
	                    return true;
	                }else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	                	// left to right swipe
	                	mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.right_in));
                        mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.right_out));        
                        mViewFlipper.getInAnimation().setAnimationListener(mAnimationListener);							
         			mViewFlipper.showPrevious();
	                    return true;
	                }   
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            // Short or slow motions fall through. Example: 100 px of travel, or 150 px at 150
	            // px/s.
	            return false;
	        }
	 
	    }

}
