package com.pelvitec.carserverapp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.KeepAliveHttpsTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * Static helpers: connectivity, date and text handling, SOAP calls and image caching.
 */
public class Utilty {
	
	/* ---------------------------------------------
	 * INSERISCO URL E USER PER IL WEB SERVICE
	 * --------------------------------------------- 
	 */
	private static String host = System.getProperty("carserver.host", "wsmobile.service.example");
	private static String file = "/Service1.asmx";
	/**
	 * Used both for the request element and for every authentication header element.
	 */
	private static String NAMESPACE = "https://service.example/webservices";
	
	/**
	 * Sent as User and Password in the header of every call, public or not.
	 */
	private static String user = "<USER>";
	private static String password = "<PASSWORD>";
	/**
	 * Passed to every transport. Read as milliseconds this is one hour.
	 */
	private static int timeOut = 3600000;
	
	public static String getHost(){
		return host;
	}
		
	public static String getFile(){
		return file;
	}
			
	public static String getNAMESPACE(){
		return NAMESPACE;
	}
		
	public static String getUSER(){
		return user;
	}
		
	public static String getPASSWORD(){
		return password;
	}
	
	public static int getTimeOut(){
		return timeOut;
	}
 
	/**
	 * True when Wi-Fi or mobile is CONNECTED. CONNECTING or any other state counts as offline.
	 */
	public static Boolean isConnected(Context context) {
        ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connesso se la rete wifi o quella mobile risultano connesse
        NetworkInfo info = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);        
        NetworkInfo wifi = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        
        // The mobile info may be null on devices without a mobile network, so it is guarded. The
        // Wi-Fi info is used without a check.
        if (wifi.getState() != NetworkInfo.State.CONNECTED && (info == null ? null : info.getState()) != NetworkInfo.State.CONNECTED) {
        	return false;
        }else{
        	return true;
        }
	}

	/**
	 * --------------------------------------------------------------------------------------------------
	 * RITORNA I GIORNI TRASCORSI DA "dateTwo" A "dataAttuale" (0 SE "dateTwo" NON È PRECEDENTE)
	 * --------------------------------------------------------------------------------------------------
	 */
	public static Long getDateDiffDays(Date dataAttuale, Date dateTwo){
		   
		  long timeOne = dataAttuale.getTime();
		  long timeTwo = dateTwo.getTime();
		  // 86 400 000 ms in a day.
		  long oneDay = 1000 * 60 * 60 * 24;
		  // Integer division drops partial days. A dateTwo 36 hours earlier gives -1, returned as
		  // 1.
		  long delta = (timeTwo - timeOne) / oneDay;
		  
		  //Controllo che il "delta" è inferiore a "0"
		  if(delta < 0){ 
			//Se è inferiore a "0" lo trasformo in un numero positivo
			delta *= -1; return delta;
		  }else{
			// dateTwo at or after dataAttuale, or less than a day before it, gives 0.
			delta = 0L; return delta;	    
		  }
	}
	
	/**
	 * -----------------------------------------------------------------
	 * CONTROLLO SE È PASSATO PIÙ DI UN MINUTO DA "dateTwo" RITORNANDO "true"
	 * -----------------------------------------------------------------
	 */
	public static Boolean get1Minuto(Date dataAttuale, Date dateTwo){
		   
		  long timeOne = dataAttuale.getTime();
		  long timeTwo = dateTwo.getTime();
		  // The threshold is 60 000 ms after dateTwo.
		  long oneMinute = timeTwo + 60 * 1000L;
		  
		  // Strictly greater, so exactly one minute later still returns false.
		  if (timeOne > oneMinute){
			  return true;
		  }else{
			  return false;
		  }
	}
		
	/**
	 * ---------------------------------------
	 * AGGIUNGE "0" AI NUMERI DA 1 A 9
	 * ---------------------------------------
	 */
	public static String addZero(int data){
		
		String nuovaData;
			// Only 1 to 9 are padded. 7 gives "07", while 0, 12 and negative numbers are left as
			// they are.
			if (data >= 1 && data <= 9){
				nuovaData = "0" + String.valueOf(data);
			}else{
				nuovaData = String.valueOf(data);
			}
		return nuovaData;
	}
	
	/**
	 * -----------------------------------------------------------------
	 * CONVERTE UNA DATA DAL FORMATO GG/MM/AAAA
	 * -----------------------------------------------------------------
	 * @return In formato AAAA-MM-GG per il formato al WS
	 */
	public static String convertDataForWS(String data){
		
		// Prendo il giorno dalla data
		String giorno = data.substring(0, 2);
	    // Prendo il mese dalla data
		String mese = data.substring(3, 5);
		// Prendo l'anno dalla data
		String anno = data.substring(6, 10);
		
		// Characters 0-1, 3-4 and 6-9 are taken, so any separator works. "dd/MM/yyyy" becomes
		// "yyyy-MM-dd". Input shorter than ten characters throws.
		String convertData = anno + '-' + mese + '-' + giorno;
		
		return convertData;
	}
	
	/**
	 * -----------------------------------------------------------------
	 * Controllo che l'indirizzo email inserito sia in un formato valido
	 * -----------------------------------------------------------------
	 */
	public static boolean emailValidator(final String email){		  
	    Pattern pattern;
	    Matcher matcher;
	 
	    // The last label must have two or more letters. Labels after the first domain label allow
	    // letters and digits only.
	    final String EMAIL_PATTERN = 
	        "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[_A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	 
	    pattern = Pattern.compile(EMAIL_PATTERN);
	    matcher = pattern.matcher(email);
	    return matcher.matches();
	}
	
	public static String convertNullString(String result){
		// Maps the literal text "null" sent by the service to an empty string. A null reference
		// throws instead.
		if (result.equals("null")){
			result = "";
		} return result;
	}
	
	public static boolean isGoogleMapsInstalledandEnabled(Context context) {
	    try {
	        ApplicationInfo info = context.getPackageManager().
	                getApplicationInfo("com.google.android.apps.maps", 0 );
	        // An installed but disabled Maps app also gives false.
	        return info.enabled;
	    }
	    catch( PackageManager.NameNotFoundException e ) {
	        return false;
	    }
	}
	
	public static Location getLocation(Context ctx) {
	    LocationManager lm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);               
	    List<String> providers = lm.getProviders(true);

	    Location l = null;

	    // Walks enabled providers from last to first and returns the first cached fix. It returns
	    // null when there is none.
	    for (int i=providers.size()-1; i>=0; i--) {
	        l = lm.getLastKnownLocation(providers.get(i));
	        if (l != null)
	            break;
	    }   
	    return l;
	}
	
	/**
	 * ------------------------------------
	 * CHIAMATA AL WEB SERVICE
	 * ------------------------------------
	 */
	public static SoapObject callWebService(String SOAP_ACTION,
											String METHOD_NAME,
											String CodFiscale,
											String CodContratto,
			                                String CodContrattoCQ,
			                                String CodVerifica,
			                                String[][] ParametriWS) {
		// METHOD_NAME --> METODO
	    //SERIALIZZO
	    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
	    
	    //CONTROLLO CHE I PARAMETRI PASSATI SIANO DIVERSI DA "NULL"
	    if (ParametriWS != null)
	    	for (int i = 0, totParametri = ParametriWS.length; i < totParametri;i++){
	    		// Each row is {name, value}. Both must be non-null, or toString throws before the
	    		// call is made.
	    		request.addProperty(ParametriWS[i][0].toString(), ParametriWS[i][1].toString());
	    }
	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);    
	    
	    //Definisco i nomi degli elementi di primo livello in "AuthHeader"
		String AuthHeaders[] = new String[6];	    
	    // Names and the values below pair by index, so both arrays must stay the same length and
	    // order. The server matches these names exactly.
	    AuthHeaders[0] = "CodFis";
	    AuthHeaders[1] = "CodContratto";
	    AuthHeaders[2] = "CodcontrattoCQ";
	    AuthHeaders[3] = "CodVerifica";
	    AuthHeaders[4] = "User";
	    AuthHeaders[5] = "Password";

	    //Definisco i valori dei singoli elementi di primo livello in "AuthHeader"		
		String AuthValue[] = {CodFiscale, CodContratto, CodContrattoCQ, 
							  CodVerifica, getUSER(),
							  getPASSWORD()};
		
		// Header element wrapping the caller's codes and the fixed credentials.
		Element element = new Element().createElement(NAMESPACE, "AuthHeader");
		for (int i = 0, leng = AuthHeaders.length; i < leng; i++) {
			Element e = new Element().createElement(NAMESPACE, AuthHeaders[i]);
			e.addChild(Node.TEXT, AuthValue[i]);
			element.addChild(Node.ELEMENT, e);
		}
		// This is the only SOAP header sent, replacing any earlier one.
		envelope.headerOut = new Element[1];
	    envelope.headerOut[0] = element;
	    
	    //Imposta la richiesta dell'oggetto come messaggio da sottoporre a una chiamata 
	    //di servizio remota quando si chiama invocare.
	    envelope.setOutputSoapObject(request);
		
	    //Imposta la compatibilità del proprio servizio Web dal punto di vista della sua
		//visualizzazione WSDL.
	    envelope.dotNet = true;	    
		
		KeepAliveHttpsTransportSE androidHttpTransport = null;
		SoapObject response = null; 
		try {
			// HTTPS on fixed port 443 to host plus file.
			androidHttpTransport = new KeepAliveHttpsTransportSE(host, 443, file, timeOut);
			androidHttpTransport.call(SOAP_ACTION, envelope);
			// A reply that is not a SoapObject fails this cast and ends in the catch below.
			response = (SoapObject) envelope.getResponse();
        }catch (Exception e) {e.printStackTrace(); }
		return response;
	}
		
	public static SoapObject callWebServicePublic(String SOAP_ACTION,
			  									  String METHOD_NAME,
												  String[][] ParametriWS) {
		  SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

		  //CONTROLLO CHE I PARAMETRI PASSATI SIANO DIVERSI DA "NULL"
		  if (ParametriWS != null)
			  for (int i = 0, totParametri = ParametriWS.length; i < totParametri;i++){
				  request.addProperty(ParametriWS[i][0].toString(), ParametriWS[i][1].toString());
		}	    
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
		SoapSerializationEnvelope.VER11);

		//Definisco i nomi degli elementi di primo livello in "AuthPublicHeader"
		String AuthHeaders[] = new String[2];	  
		// Public calls send only the credentials, without the contract codes.
		AuthHeaders[0] = "User";
		AuthHeaders[1] = "Password";
		
		//Definisco i valori dei singoli elementi di primo livello in "AuthPublicHeader"		
		String AuthValue[] = {getUSER(),getPASSWORD()};
		
		
		// Same layout as callWebService, but under AuthPublicHeader.
		Element element = new Element().createElement(NAMESPACE, "AuthPublicHeader");
		for (int i = 0, leng = AuthHeaders.length; i < leng; i++) {
			Element e = new Element().createElement(NAMESPACE, AuthHeaders[i]);
			e.addChild(Node.TEXT, AuthValue[i]);
			element.addChild(Node.ELEMENT, e);
		}
		envelope.headerOut = new Element[1];
		envelope.headerOut[0] = element;


		//Imposta la richiesta dell'oggetto come messaggio da sottoporre a una chiamata 
		//di servizio remota quando si chiama invocare.
		envelope.setOutputSoapObject(request);

		//Imposta la compatibilità del proprio servizio Web dal punto di vista della sua 
		//visualizzazione WSDL.
		envelope.dotNet = true;	    

		KeepAliveHttpsTransportSE androidHttpTransport = null;
		SoapObject response = null;
		try {
			androidHttpTransport = new KeepAliveHttpsTransportSE(host, 443, file, timeOut);
			//Chiamata WS
			androidHttpTransport.call(SOAP_ACTION, envelope);
			response = (SoapObject) envelope.getResponse();
			
		}catch (Exception e) {e.printStackTrace();}
		return response;
	}

	

	public static Bitmap ImgFromUrl(String url, String nome, Context context){
		File file = context.getApplicationContext().getFileStreamPath(nome + ".jpg");
		
		Bitmap bitmap = null;
		String imageSQ1 = null;
	    FileOutputStream f = null;
	    // Cache hit: the file "<nome>.jpg" in the app's private files is decoded with no network
	    // access.
	    if (file.exists()) {
	    	bitmap = BitmapFactory.decodeFile(file.toString());
	    }else{
	    	try {
	            URL u = new URL(url);
	            HttpURLConnection c = (HttpURLConnection) u.openConnection();
	            c.setRequestMethod("GET");
	            c.connect();
	            f = context.getApplicationContext().openFileOutput(nome + ".jpg", Context.MODE_PRIVATE);
	            InputStream in = c.getInputStream();

	            byte[] buffer = new byte[1024];
	            int len1;

	            // Copies in 1024-byte chunks until read reports end of stream.
	            while ( (len1 = in.read(buffer)) > 0 ) {
	            	f.write(buffer,0, len1);
	            }
	            f.close();
	            imageSQ1 = context.getApplicationContext().getFilesDir() + "/" + nome + ".jpg";
	            
	            // Decodes the file just written, so the cached copy and the return value match.
	            // Any exception returns null.
	            return BitmapFactory.decodeFile(imageSQ1);
			} catch (Exception e) {
				e.printStackTrace();
			    System.out.println("CATCH " + e);
			    // No empty or partial file stays cached, so the next call downloads it again.
			    file.delete();
			}
    	}
	    return bitmap;
	}
	
	public static int convertDpToPixels(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The int cast truncates. 3 dp at density 1.5 gives 4.5, returned as 4.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);       
        return px;
	}
    
}
