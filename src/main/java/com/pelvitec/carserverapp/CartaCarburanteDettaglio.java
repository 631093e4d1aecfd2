/*
 * Shows the detail of one fuel card transaction on a screen without a title bar. For login level
 * "2" it takes the id that CartaCarburante saved in the "CartaCarburante" preferences. It sends
 * that id, with the login codes, to the getCartaCarburanteDettaglio web service. The reply's date,
 * litres, price per litre, amount and km go into the layout's text views, and the close image
 * finishes the activity.
 */
package com.pelvitec.carserverapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import org.ksoap2.serialization.SoapObject;

public class CartaCarburanteDettaglio extends Activity 
{
	public static final String PREFS_NAME = "MyLogin";
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_LIVELLO = "Livello";
	
	/**
	 * Same preference file and key that CartaCarburante writes when a row is tapped.
	 */
	public static final String PREFS_NAME2 = "CartaCarburante";
	private static String ID_CARTACARBURANTE = "IdCartaCarburante";
	
	String CodFiscale;
	String CodContratto;
	String CodContrattoCQ;
	String CodVerifica;
	
	String IDCartaCarburante;
	
	ProgressDialog dialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String Livello = pref.getString(PREF_LIVELLO, null);
		CodFiscale = pref.getString(PREF_CODFISCALE, null);
		CodContratto = pref.getString(PREF_CODCONTRATTO, null);
		CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);
		CodVerifica = pref.getString(PREF_CODVERIFICA, null);
		
		// Any level other than "2" finishes at once after setting the layout, so the close-button
		// lookup below still finds its view.
		if ("2".equals(Livello))
		{
			super.onCreate(savedInstanceState);
			// requestWindowFeature has to come before setContentView; Android throws if it is
			// called afterwards.
			requestWindowFeature(Window.FEATURE_NO_TITLE);  
			setContentView(R.layout.cartacarburante_dettaglio);
			
			Boolean connessione = false;
			connessione = Utilty.isConnected(getApplicationContext());
			
			SharedPreferences pref2 = getSharedPreferences(PREFS_NAME2, MODE_PRIVATE);
			// Defaults to the empty string, so a missing id fails the length check below and gets
			// the same alert as a missing connection.
			IDCartaCarburante = pref2.getString(ID_CARTACARBURANTE, "");
			
			if (connessione && IDCartaCarburante.length() > 0) 
			{
				new MyAsyncTask().execute(CartaCarburanteDettaglio.this);
			}
			else
			{
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(CartaCarburanteDettaglio.this);
		    	alertDialog.setTitle("Attenzione");
		    	alertDialog.setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.");
		    	
		    	alertDialog.setNeutralButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CartaCarburanteDettaglio.this.finish();
                    }
                });
             
		    	alertDialog.show();
			}
		}
		else
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.cartacarburante_dettaglio);
			finish();	
		}
		
		ImageView btnEsci = (ImageView) findViewById(R.id.ccDett_chiudi);
		btnEsci.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	CartaCarburanteDettaglio.this.finish();
            }
        });
    }
	
	
	
	  private class MyAsyncTask extends AsyncTask<Context, Integer, String> {
		  SoapObject result;
		  
		  protected void onPreExecute() {
			   dialog = new ProgressDialog(CartaCarburanteDettaglio.this);
		  	   dialog.setMessage("Caricamento dettaglio carta carburante in corso...");
		  	   dialog.setCanceledOnTouchOutside(false);
		  	   dialog.show();
			  }
			 
	
	
	
		  protected String doInBackground(final Context... args) 
		  {
			 
			  	String SOAP_ACTION = "https://service.example/webservices/getCartaCarburanteDettaglio";
			  	String METHOD_NAME = "getCartaCarburanteDettaglio";
			  	// One name/value pair puts the selected id under idCartaC, next to the login
			  	// codes.
			  	String ParametriWS[][] = new String[1][2];
			  	ParametriWS[0][0] = "idCartaC";ParametriWS[0][1] = IDCartaCarburante;
			  	
			  	
			  	result = Utilty.callWebService(SOAP_ACTION, METHOD_NAME, CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, ParametriWS);
				return "";
				
		  }
		  
		 
		  protected void onProgressUpdate(Integer... progress) {
		  }

		  @Override
		  protected void onPostExecute(final String resultss) {
			  
				  // A null result leaves the views unfilled; only the dialog is dismissed.
				  if (result != null)
				  {
					    TextView txtData = (TextView) findViewById(R.id.ccDett_Data);
					    // Only the first 10 characters, the date part, of "data" are shown; a shorter
					    // value is shown whole.
					    String data = Utilty.convertNullString(result.getPropertyAsString("data").toString());
					    txtData.setText(data.substring(0, Math.min(10, data.length())));
					    
					    
					    TextView txtLitri = (TextView) findViewById(R.id.ccDett_Litri);
					    txtLitri.setText(Utilty.convertNullString(result.getPropertyAsString("litri")));
					    
					    
					    TextView txtImportoLitro = (TextView) findViewById(R.id.ccDett_importoLitro);
					    // The price per litre and the amount get a euro-sign prefix; the other
					    // fields are shown as convertNullString returns them.
					    txtImportoLitro.setText("€ "+Utilty.convertNullString(result.getPropertyAsString("importolitro").toString()));
					    
					    TextView txtImporto = (TextView) findViewById(R.id.ccDett_importo);
					    txtImporto.setText("€ "+Utilty.convertNullString(result.getPropertyAsString("importo").toString()));
					    
					    TextView txtKM = (TextView) findViewById(R.id.ccDett_Km);
					    txtKM.setText(Utilty.convertNullString(result.getPropertyAsString("km").toString()));
				  }
		    	
				  
				   if(dialog.isShowing())
				   {
					   dialog.dismiss();
				   }
		  }
	  }
	
}
