/*
 * Shows one news item whose numeric id is read from the "SingolaNews" preferences. onCreate checks
 * connectivity and the id, then MyAsyncTask downloads the item off the main thread with a
 * credential-free web service call. The task also picks an icon size for the screen density and
 * loads the icon bitmap. onPostExecute fills the title, date, HTML body and icon, then blanks the
 * stored id so it is used only once.
 */
package com.pelvitec.carserverapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.ksoap2.serialization.SoapObject;

public class NewsSingola extends SherlockActivity {
	public final static String PREFS_NAME = "SingolaNews";
	private static String ID_NEWS = "IdNews";
    ProgressDialog dialog;
    /**
     * Id of the news to load; read in onCreate and used by the task both as the request parameter
     * and in the icon name.
     */
    String IdN = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newssingola);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if(Utilty.isConnected(getApplicationContext())) {
			SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			IdN = pref.getString(ID_NEWS,"");
			// The pattern also matches an empty string, hence the length check: "42" starts the
			// load, while "" or "4a" start nothing and leave the layout empty.
			if((IdN.matches("[0-9]*")) && IdN.length() != 0) {
				new MyAsyncTask().execute(this);
			}
		} else {
			/* non risulta nessuna connessione attiva */
			new AlertDialog.Builder(this)
		    .setTitle("Attenzione")
		    .setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.")
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			}).show();			
		}
	}
	
    private class MyAsyncTask extends AsyncTask<Context, Integer, String> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it on
         * the main thread.
         */
        SoapObject result;
        Bitmap bmp;
        int dimIcona;
 
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(NewsSingola.this);
            dialog.setMessage("Attendere prego...");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
 
        @Override
        protected String doInBackground(Context... params) {
			String SOAP_ACTION = "https://rentalapp.example/webservices/getSingolaNews2";
            String METHOD_NAME = "getSingolaNews2";
            // Aggiungo parametri
            String[][] ParametriWS = new String[1][2];
            ParametriWS[0][0] = "id";
            ParametriWS[0][1] = IdN;
            result = Utilty.callWebServicePublic(SOAP_ACTION, METHOD_NAME,ParametriWS);
            // A failed call (null result) is reported in onPostExecute.
            if (result == null)
            	return null;
            
    		/* Determinare la dimensione dell'icona */
    		DisplayMetrics metrics = getResources().getDisplayMetrics();
    		int dpi = metrics.densityDpi;
    		// The icon size is in pixels and scales with screen density: 100 at the default
    		// density, then ×0.75 = 75, ×1.5 = 150, ×2 = 200 and ×3 = 300. TV density uses 100.
    		// Any density not listed gets 100 dp in pixels.
    		dimIcona = 0;
    		switch (dpi) {
	    		case DisplayMetrics.DENSITY_LOW:
	    			dimIcona = 75;
	    			break;
	    		case DisplayMetrics.DENSITY_DEFAULT:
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
	    			// Example: a density of 1.25 gives (int)(100 * 1.25) = 125 pixels.
	    			dimIcona = (int) (100 * getResources().getDisplayMetrics().density);
	    			break;
    		}           
    		// icona holds the icon's URL; the bitmap is fetched under the name "news" plus the id,
    		// e.g. "news42" for id 42.
    		String URL = result.getProperty("icona").toString();
			try {
				/* Carico l'immagine dell'icona */
				bmp = Utilty.ImgFromUrl(URL, "news" + IdN, getApplicationContext());
			} catch (Exception e) {
				System.out.println(e);
			}
            return "";
        }
 
        @Override
        protected void onProgressUpdate(Integer... progress) {
            
        }
        @Override
        protected void onPostExecute(String output) {
        	// output is null only when the web service call failed in doInBackground; this alert
        	// has no button and the activity stays open.
        	if (output == null) {
        		dialog.dismiss();
        		new AlertDialog.Builder(NewsSingola.this).setTitle("Attenzione").setMessage("Non è stato possibile scaricare la notizia.").show();
        		return;
        	}
        	// Riempo la News
        	TextView NewsTitolo = (TextView)findViewById(R.id.news_txtTitolo);
        	NewsTitolo.setText(result.getProperty("titolo").toString());
        	TextView NewsData = (TextView)findViewById(R.id.news_txtData);
        	NewsData.setText(result.getProperty("data").toString());
        	TextView NewsCorpo = (TextView)findViewById(R.id.news_txtNews);
        	// The body arrives as HTML; LinkMovementMethod makes its links tappable.
        	Spanned marked_up = Html.fromHtml(result.getProperty("corpo").toString());
        	NewsCorpo.setText(marked_up);
        	NewsCorpo.setMovementMethod(LinkMovementMethod.getInstance());
			/* Riempio l'icona delle news */
        	ImageView NewsIcona = (ImageView)findViewById(R.id.news_imgIcona);
        	NewsIcona.setImageBitmap(bmp);
        	// Width and height are both set to dimIcona, so the icon is square at the
        	// density-based size.
        	android.view.ViewGroup.LayoutParams params = NewsIcona.getLayoutParams();
        	params.height = dimIcona;
        	params.width = dimIcona;
        	/* Resetto la preferenza salvata */ 
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    		// Setting the id to "" makes the length check in onCreate fail next time, so a later
    		// start without a fresh id loads nothing.
    		settings.edit().putString(ID_NEWS, "").commit();

            if (dialog.isShowing()) {
        		dialog.dismiss();
			    }
        }
 
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.maintot, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
			case android.R.id.home:
				/* Torna indietro */
				finish();
				return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}	
	
}
