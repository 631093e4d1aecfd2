package com.pelvitec.carserverapp;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import java.util.Date;

import org.ksoap2.serialization.SoapObject;

/**
 * Splash activity. With a network connection it refreshes the local faq, filiali and immagininews
 * tables in background tasks before leaving; offline it leaves at once. It opens Main when the
 * stored check is "save"; otherwise it blanks CodVerifica and Livello and opens Configurazione.
 */
public class SplashScreen extends Activity {	
	
	public static final String PREFS_NAME = "MyLogin" ;  //riferimento al file Shared
	public static final String PREFS_NAME2 = "DropDB" ;  //riferimento al file Shared2
	
	
	private static String PREF_CODVERIFICA = "CodVerifica";		
	private static String PREF_LIVELLO = "Livello";
	private static String PREF_SAVE = "CheckSave";
	private static String PREF_PRIMOGIRO3REL = "PrimoAvvio3Rel"; 
	
	DataBase db;
	
	/**
	 * Completion flags, one per task. Each onPostExecute sets its own flag and then tests all
	 * four. All onPostExecute calls run on the main thread, so the last task to finish is the one
	 * that closes db and navigates. A table that is still fresh gets its flag set directly and
	 * starts no task.
	 */
	boolean asynkMAIN = false;
	boolean asynkFAQ = false;
	boolean asynkFILIALI = false;
	boolean asynkNEWS = false;

	String Check =""; //variabile che mi permette di capire se l'utente ha salvato i dati e all'accesso successivo può saltare la login
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //Disabilito il titolo
        setContentView(R.layout.splashscreen); //carico la view
        
        // Carico l'ultima scelta dell'utente della check nel file
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
		Check = pref.getString(PREF_SAVE, "");
		
		//RICOSTRUISCO DATABASE AL PRIMO AVVIO DELLA RELEASE 3
		SharedPreferences pref2 = getSharedPreferences(PREFS_NAME2, 0);
    	// The database is deleted at most once. The "droppedV8" marker is written only when it is
    	// deleted, and only when versionCode is 8 or lower. With a higher versionCode the marker
    	// is never written, so this check runs again at every launch.
    	if (!pref2.getString(PREF_PRIMOGIRO3REL, "").equals("droppedV8")){
    		try {
    			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    			if (pInfo.versionCode <= 8) {
    				deleteDatabase("CarServerDB");
    	    		SharedPreferences settings2 = getSharedPreferences(PREFS_NAME2, 0);
    	    		settings2.edit().putString(PREF_PRIMOGIRO3REL, "droppedV8").commit();
    			}		
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
    	} 
        	
        
        
        
        /**Con connessione aggiorno i dati in background, altrimenti passo subito alla schermata successiva*/
        Boolean netPresent = false;
		netPresent = Utilty.isConnected(getApplicationContext());
        if(netPresent){			
			new MyAsyncTask().execute(this);  //Avvio l'activity relativa alla schermata di SplashScreen		
		}else{	
			// The offline path starts the next screen without calling finish(), unlike the online
			// path.
			if(Check.equals("save")){ //controllo se nel file SharedPreferences è stato memorizzato il check di salvare
				Intent loginaut = new Intent(SplashScreen.this, Main.class);
				startActivity(loginaut);
			}else{
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);			
				settings.edit().putString(PREF_CODVERIFICA, "").putString(PREF_LIVELLO, "").commit();
				Intent servconf = new Intent(SplashScreen.this, Configurazione.class);
				startActivity(servconf);
			}	        	
        }
    }
    
    /** Termina il processo dell'applicazione*/
	protected void onResume(Bundle savedInstanceState) {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
		
    /** Termina il processo dell'applicazione*/
	protected void onRestart(Bundle savedInstanceState) {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
    
    
	/**
	 * Reads the stored download time of each table and starts a refresh task for every table that
	 * has no row or whose row is stale.
	 */
	private class MyAsyncTask extends AsyncTask<Context, Integer, String> {
	    
	    @Override
	    protected String doInBackground(Context... params) {
	    	
	    	db = new DataBase(getApplicationContext()); //serve per caricare i dati sulle tabelle locali
	    	db.open();
	    	
	    	//controllo la data di oggi
	    	Date DataAttuale = new Date(System.currentTimeMillis());
	    	
	    	//controllo se data di download esiste, e se così, se la data di oggi è > 1 settimana
	    	boolean checkEsistenzaFAQ = false;
	    	// Column 1 is data_download because of this projection; it holds the epoch
	    	// milliseconds written by the refresh tasks.
	    	Cursor cDateFAQ = db.selectSingleTimeStamp("timestamp",
					new String[] {"nome_tabella", "data_download"}, "nome_tabella = ?", new String[] { "faq" }, null, null, null, null);
	    	if (cDateFAQ.getCount() > 0) {	     
	    		cDateFAQ.moveToFirst();
		    	long dataDB2 = cDateFAQ.getLong(1);
		    	Date data2F = new Date(dataDB2);
		    	// The FAQ threshold is 7; the filiali and news checks use 2.
		    	if (Utilty.getDateDiffDays(DataAttuale, data2F) > 7){
		    		checkEsistenzaFAQ = true;
		    		// A true flag means a timestamp row already exists, so the task updates it. A
		    		// false flag makes the task insert a new row.
		    		new MyAsynTaskFAQ(checkEsistenzaFAQ).execute(SplashScreen.this);
		    	}
		    	else
		    		asynkFAQ = true;
	    	}
	    	else{
	    		new MyAsynTaskFAQ(checkEsistenzaFAQ).execute(SplashScreen.this);
	    	}
	    	
    		//controllo se data di download filiali esiste, e se così, se la differenza con la data di oggi è > 2
	    	boolean checkEsistenzaFiliali = false;
	    	Cursor cDateFiliali = db.selectSingleTimeStamp("timestamp",
					new String[] {"nome_tabella", "data_download"}, "nome_tabella = ?", new String[] { "filiali" }, null, null, null, null);
	    	if (cDateFiliali.getCount() > 0) {	
	    		 cDateFiliali.moveToFirst();
			    	long dataDB2 = cDateFiliali.getLong(1);
			    	Date data2FL = new Date(dataDB2);
			    	if (Utilty.getDateDiffDays(DataAttuale, data2FL) > 2){
			    		checkEsistenzaFiliali = true;
			    		new MyAsynTaskFiliali(checkEsistenzaFiliali).execute(SplashScreen.this);
			    	}
			    	else
			    		asynkFILIALI = true;
	    	}
	    	else{
	    		new MyAsynTaskFiliali(checkEsistenzaFiliali).execute(SplashScreen.this);
	    	}
	    	 
	    	//controllo data immagini e titolo news
	    	//controllo se data di download esiste, e se così, se la differenza con la data di oggi è > 2
	    	boolean checkEsistenzaNews = false;
	    	Cursor cDateImgNews = db.selectSingleTimeStamp("timestamp",
					new String[] {"nome_tabella", "data_download"}, "nome_tabella = ?", new String[] { "immagininews" }, null, null, null, null);
	    	if (cDateImgNews.getCount() > 0) {		  
	    		cDateImgNews.moveToFirst();
		    	long dataDB2 = cDateImgNews.getLong(1);
		    	Date data2N = new Date(dataDB2);
		    	if (Utilty.getDateDiffDays(DataAttuale, data2N) > 2){
		    		checkEsistenzaNews = true;
		    		new MyAsynTaskNews(checkEsistenzaNews).execute(SplashScreen.this);
		    	}
		    	else
		    		asynkNEWS = true;
	    	}
	    	else{
	    		new MyAsynTaskNews(checkEsistenzaNews).execute(SplashScreen.this);
	    	}
	    	
	    	
	    	return "";
	    }
	 
	    
	    @Override
	    protected void onProgressUpdate(Integer... progress) {	        
	    }
	 
	    @Override
	    protected void onPostExecute(String result) {			
			// Set after every refresh task has been started or its flag set. If all tables were
			// fresh, navigation happens here.
			asynkMAIN = true;
			
			if(asynkMAIN==true && asynkFAQ==true && asynkFILIALI==true && asynkNEWS==true)
			{
		    	if(Check.equals("save")){ //controllo se nel file SharedPreferences è stato memorizzato il check di salvare
					Intent loginaut = new Intent(SplashScreen.this, Main.class);
					db.close();
					SplashScreen.this.finish();
					startActivity(loginaut);
				}else{
					SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);			
					settings.edit().putString(PREF_CODVERIFICA, "").putString(PREF_LIVELLO, "").commit();
					Intent servconf = new Intent(SplashScreen.this, Configurazione.class);  //Conf
					db.close();
					SplashScreen.this.finish();
					startActivity(servconf);
				}	        	
		      }
	    }
	}
	
/**
 * Replaces the faq table with the rows returned by getFAQ.
 */
private class MyAsynTaskFAQ extends AsyncTask<Context, Integer, String> {    
	    boolean checkEsistenzaFAQ;
	    
	    public  MyAsynTaskFAQ(boolean checkEsistenzaFAQ) {
	        this.checkEsistenzaFAQ = checkEsistenzaFAQ;
	    }
	
	    @Override
	    protected String doInBackground(Context... params) {	    	
	    	String SOAP_ACTION = "https://carserver.it/webservices/getFAQ";    
	   		String METHOD_NAME = "getFAQ";
	   			
			// One name/value pair; an empty RicercaFaq is sent.
			String[][] ParametriWS = new String[1][2];
			
			ParametriWS[0][0] = "RicercaFaq";
			ParametriWS[0][1] = "";
	   		
	   		//Chiamata WebService (Senza utilizzo delle Preferences per il CODCliente)
	   		SoapObject resultFaq = Utilty.callWebServicePublic(SOAP_ACTION, METHOD_NAME, ParametriWS);
	    		   		
	   		// A null response counts as zero rows.
	   		final int tot = resultFaq != null ? resultFaq.getPropertyCount() : 0;
	   		
	   		//controllo se i dati sulla tab esistono e li sovrascrivo
			Cursor cFaq = db.selectFaq();
			// Existing rows are dropped only when a response arrived, so a null response keeps them.
			if (cFaq.getCount() > 0 && resultFaq != null)
				db.dropTable(db.mDb, 1, 2, "faq");
			
			if (resultFaq!=null)
	   		{	//richiamiamo il webservice e riempiamo la tabella 
	   			 for (int i=0;i<tot;i++) {
	   				 SoapObject faq = (SoapObject)resultFaq.getProperty(i);
	   				 // Each property is a SoapObject that carries de_domanda and de_risposta.
	   				 db.insertFaq(faq.getProperty("de_domanda").toString(), faq.getProperty("de_risposta").toString());
	   			 }   			 
	   		}
	    	return resultFaq != null ? "" : null;
	    }

	    @Override
	    protected void onPostExecute(String result) {	    	
	    	
	    	// The download time is recorded only when the call returned data (a null result means
	    	// it failed), so the next launch tries again.
	    	if (checkEsistenzaFAQ && result != null) {
	    		   ContentValues cv = new ContentValues();	 
	    		   cv.put("data_download", System.currentTimeMillis());
	         
	    		   db.mDb.update("timestamp",cv,"nome_tabella = ?",new String[] { "faq" });
	    	 }
	         else if (result != null)
	        	 db.insertTimeStamp("faq", System.currentTimeMillis());
	    	
	    	asynkFAQ = true;
	    	
	    	// Same navigation as the other tasks; only the task that completes the set of four
	    	// flags gets past this test.
	    	if(asynkMAIN==true && asynkFAQ==true && asynkFILIALI==true && asynkNEWS==true)
			{  	
		    	if(Check.equals("save")){ //controllo se nel file SharedPreferences è stato memorizzato il check di salvare
					Intent loginaut = new Intent(SplashScreen.this, Main.class);
					db.close();
					SplashScreen.this.finish();
					startActivity(loginaut);
				}else{
					SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);			
					settings.edit().putString(PREF_CODVERIFICA, "").putString(PREF_LIVELLO, "").commit();
					Intent servconf = new Intent(SplashScreen.this, Configurazione.class);  //Conf
					db.close();
					SplashScreen.this.finish();
					startActivity(servconf);
				}	        	
		      }  
	    	}
	    }

/**
 * Replaces the filiali table with the rows returned by getListFiliali, which is called with no
 * parameters.
 */
private class MyAsynTaskFiliali extends AsyncTask<Context, Integer, String> {
    
    boolean checkEsistenzaFiliali;
    
    public  MyAsynTaskFiliali(boolean checkEsistenzaFiliali) {
        this.checkEsistenzaFiliali = checkEsistenzaFiliali;
    }

    @Override
    protected String doInBackground(Context... params) {
    	String SOAP_ACTION = "https://carserver.it/webservices/getListFiliali";    
   		String METHOD_NAME = "getListFiliali";
   		    		   		
   		//Chiamata WebService (Senza utilizzo delle Preferences per il CODCliente)
   		SoapObject resultFiliali = Utilty.callWebServicePublic(SOAP_ACTION, METHOD_NAME, null);    		   		
   		// A null response counts as zero rows.
   		final int totFiliali = resultFiliali != null ? resultFiliali.getPropertyCount() : 0;
		
   		//controllo se i dati sulla tab esistono e li sovrascrivo
		Cursor cFiliali = db.selectFiliali();
		// Rows are dropped only when a response arrived, so a null response keeps them.
		if (cFiliali.getCount() > 0 && resultFiliali != null)
			db.dropTable(db.mDb, 1, 2, "filiali");
		
   		if (resultFiliali!=null){
   			
   			 for (int i=0;i<totFiliali;i++) {  				 		
   				 SoapObject filiale = (SoapObject)resultFiliali.getProperty(i);
   				
   				 db.insertFiliale(filiale.getProperty("de_filiale").toString(), filiale.getProperty("de_indirizzo").toString(), filiale.getProperty("de_cap").toString(), filiale.getProperty("de_citta").toString(), 
   					 filiale.getProperty("de_telefono").toString(), filiale.getProperty("de_coordinate").toString());
   			 }
   		}
    	return resultFiliali != null ? "" : null;
    }

    @Override
    protected void onPostExecute(String result) {	
    	
    	// True means a filiali timestamp row exists and is updated; false inserts one. A failed
    	// call (null result) records no time.
    	if (checkEsistenzaFiliali && result != null) {
    		   ContentValues cv = new ContentValues();	 
    		   cv.put("data_download", System.currentTimeMillis());
         
    		   db.mDb.update("timestamp",cv,"nome_tabella = ?",new String[] { "filiali" });
    	 }
         else if (result != null)
        	 db.insertTimeStamp("filiali", System.currentTimeMillis());
    	
    	
    	
    	asynkFILIALI = true;
    	
    	if(asynkMAIN==true && asynkFAQ==true && asynkFILIALI==true && asynkNEWS==true)
		{  	
	    	if(Check.equals("save")){ //controllo se nel file SharedPreferences è stato memorizzato il check di salvare
				Intent loginaut = new Intent(SplashScreen.this, Main.class);
				db.close();
				SplashScreen.this.finish();
				startActivity(loginaut);
			}else{
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);			
				settings.edit().putString(PREF_CODVERIFICA, "").putString(PREF_LIVELLO, "").commit();
				Intent servconf = new Intent(SplashScreen.this, Configurazione.class);  //Conf
				db.close();
				SplashScreen.this.finish();
				startActivity(servconf);
			}	        	
	      }  
    	}
    }

/**
 * Replaces the immagininews table with the idNews, iconaNews and titoloNews values returned by
 * getImmaginiTitoloNews.
 */
private class MyAsynTaskNews extends AsyncTask<Context, Integer, String> {
	 
	    boolean checkEsistenzaNews;
	    
	    public  MyAsynTaskNews(boolean checkEsistenzaNews) {
	        this.checkEsistenzaNews = checkEsistenzaNews;
	    }
	 
	    @Override
	    protected String doInBackground(Context... params) {
	    	String SOAP_ACTION = "https://carserver.it/webservices/getImmaginiTitoloNews";    
	   		String METHOD_NAME = "getImmaginiTitoloNews";
	   		    		   		
	   		//Chiamata WebService (Senza utilizzo delle Preferences per il CODCliente)
	   		SoapObject resultNews = Utilty.callWebServicePublic(SOAP_ACTION, METHOD_NAME, null);    		   		
	   		final int totNews = resultNews != null ? resultNews.getPropertyCount() : 0;
			
	   		//controllo se i dati sulla tab esistono e li sovrascrivo
			Cursor cImgN = db.selectImmaginiNews();
			// Rows are dropped only when a response arrived, so a null response keeps them.
			if (cImgN.getCount() > 0 && resultNews != null)
				db.dropTable(db.mDb, 1, 2, "immagininews");
			
	   		if (resultNews!=null){
	   			
	   			 for (int i=0;i<totNews;i++) {  				 		
		   				 SoapObject immagineN = (SoapObject)resultNews.getProperty(i);
		   				 db.insertImmaginiNews(immagineN.getProperty("idNews").toString(), immagineN.getProperty("iconaNews").toString(), immagineN.getProperty("titoloNews").toString());		    				 
	   			 }
	   		}
	    	return resultNews != null ? "" : null;
	    }
	 
	    @Override
	    protected void onPostExecute(String result) {	
	    	
	    	// True means an immagininews timestamp row exists and is updated; false inserts one. A
	    	// failed call (null result) records no time.
	    	if (checkEsistenzaNews && result != null) {
	    		   ContentValues cv = new ContentValues();	 
	    		   cv.put("data_download", System.currentTimeMillis());
	         
	    		   db.mDb.update("timestamp",cv,"nome_tabella = ?",new String[] { "immagininews" });
	    	 }
	         else if (result != null)
	        	 db.insertTimeStamp("immagininews", System.currentTimeMillis());	    	
	    	
	    	asynkNEWS = true;
	    	
	    	if(asynkMAIN==true && asynkFAQ==true && asynkFILIALI==true && asynkNEWS==true)
			{  	
		    	if(Check.equals("save")){ //controllo se nel file SharedPreferences è stato memorizzato il check di salvare
					Intent loginaut = new Intent(SplashScreen.this, Main.class);
					db.close();
					SplashScreen.this.finish();
					startActivity(loginaut);
				}else{
					SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);			
					settings.edit().putString(PREF_CODVERIFICA, "").putString(PREF_LIVELLO, "").commit();
					Intent servconf = new Intent(SplashScreen.this, Configurazione.class);  //Conf
					db.close();
					SplashScreen.this.finish();
					startActivity(servconf);
				}	        	
		      }  
	    	}
	}
	
}
