/*
 * Lists the branch offices ("filiali") with their address and phone number, and tapping a row
 * calls that number. onCreate picks the source from the "timestamp" row for "filiali". With no
 * row, it downloads the list and inserts a timestamp. With a row more than seven days old, it
 * downloads again when connected and updates the row. Otherwise it reads the local table. Each
 * download runs in an AsyncTask that sends the SOAP request, rewrites the "filiali" table through
 * DataBase and hands a SimpleAdapter to the UI thread. With neither a network nor stored rows, a
 * dialog closes the activity.
 */
package com.pelvitec.carserverapp;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.KeepAliveHttpsTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * The ListView and the DataBase helper are locals of onCreate. The anonymous AsyncTask and click
 * listener capture them, so both are used after onCreate returns.
 */
public class ParlaCon extends SherlockActivity{	

	Button btnFar;
	Button btnCel;
	Button btnClear;
	EditText txtCel;
	EditText txtFar;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parlacon);
		
		// The up button's press arrives as android.R.id.home in onOptionsItemSelected, which
		// finishes the activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Final because the task callbacks and the item click listener set and read its adapter
		// after onCreate has returned.
		final ListView lista = (ListView) findViewById(R.id.filialiTel);
		
		
		// The current time, compared with the stored download time to decide whether the saved
		// branch list is stale.
		Date DataAttuale = new Date(System.currentTimeMillis());		
		  
		DataBase dbFilTel = new DataBase(getApplicationContext());
		dbFilTel.open();
		// Queries the timestamp table for the row named "filiali". Column 1 of the result is
		// data_download, in milliseconds, as each download writes it with
		// System.currentTimeMillis().
		Cursor cTimeStampFiliali = dbFilTel.selectSingleTimeStamp("timestamp", new String[] {"nome_tabella","data_download"}, "nome_tabella = ?", new String[]{"filiali"}, null, null, null, null);
		// With no timestamp row, the outer else goes straight to the web service. Example: a list
		// stamped 10 days ago gives a difference of 10 and reloads, while one stamped 3 days ago
		// is read locally.
		if(cTimeStampFiliali.getCount()>0)
		{
			cTimeStampFiliali.moveToFirst();
			
			// Index 1 follows the projection above, where index 0 is nome_tabella and index 1 is
			// data_download.
			long dataDB = cTimeStampFiliali.getLong(1);			 
			
			Date data2 = new Date(dataDB);
			
			// Only a difference strictly greater than 7, as Utilty.getDateDiffDays measures it,
			// reloads from the service. Exactly 7 still uses the local table.
			if (Utilty.getDateDiffDays(DataAttuale, data2) > 7)
			{
				// Carico da Web Services
				if(Utilty.isConnected(getApplicationContext()))
				{
					
					// Host, service path and namespace come from Utilty, so this branch, the
					// first-download branch and the booking screen all address the same service.
					String SOAP_ACTION = "https://fleetservice.example/webservices/getListFiliali";
					String NAMESPACE = Utilty.getNAMESPACE();
					String METHOD_NAME = "getListFiliali";
					String HOST = Utilty.getHost();	
					String FILE= Utilty.getFile();
					
					// The request carries no parameters; the service needs only the authentication
					// header built next.
					SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
							
					// VER11 is the ksoap2 version constant for SOAP 1.1.
					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);				
					
		            //PUBLIC HEADER		            
					String[] authLabel = {"User", "Password"};
					// Labels and values pair by index, so both arrays must keep the same length
					// and order. The loop wraps each pair as a child element of AuthPublicHeader.
					String[] authValue = {Utilty.getUSER(), Utilty.getPASSWORD()};
		            
					Element headerPublic = new Element().createElement(NAMESPACE, "AuthPublicHeader");
		            
					for (int i = 0; i < authLabel.length; i++) {
		                Element element;
	
		                element = new Element().createElement(NAMESPACE, authLabel[i]);
		            	element.addChild(Node.TEXT, authValue[i]);
		            	headerPublic.addChild(Node.ELEMENT, element);
		            }
					// headerOut takes an array, and here it holds only the one public header.
					Element[] header = new Element[1];
		            header[0] = headerPublic;        
		            envelope.headerOut = header;		            
		            envelope.setOutputSoapObject(request);
		            
		            // dotNet makes ksoap2 write the body in the form that .NET web services
		            // expect.
		            envelope.dotNet = true;
		            
		            // The call and the table update run in the background; the list is set on the UI
		            // thread.
		            new AsyncTask<Void, Integer, SimpleAdapter>() {
		            @Override
		            protected SimpleAdapter doInBackground(Void... params) {
		            try {	
		            	
		            	// HTTPS on port 443, bounded by Utilty.getTimeOut(). A timeout or
		            	// transport error raises an exception that the catch below handles.
		            	HttpTransportSE androidHttpTransport = new KeepAliveHttpsTransportSE(HOST, 443, FILE,Utilty.getTimeOut());
						
						androidHttpTransport.call(SOAP_ACTION, envelope);
						
						// The first body element of the reply. Its properties, read by index
						// below, are the branch records.
						SoapObject result = (SoapObject) envelope.getResponse();
						
						// This is read before the null check, so a null result throws here and
						// ends in the catch block.
						int tot = result.getPropertyCount();
						
						HashMap<String, Object> personMap;
					    
					    ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
					    
					    // Opened again here because this code runs later on the background thread,
					    // using the same helper the UI thread opened.
					    dbFilTel.open();
					    // The rows are replaced in one transaction, so an answer that fails partway
					    // keeps the old ones.
					    dbFilTel.mDb.beginTransaction();
					    //svuota tabella
					    if(dbFilTel.selectFiliali().getCount() > 0)
					    {
					    	dbFilTel.dropTable(dbFilTel.mDb,1,2,"filiali");
					    }
					    if (result!=null)
						{			  
							
							for (int i=0; i<tot; i++)
							{
									// Each record feeds both the screen map and the table row. The
									// list shows de_filiale, "de_indirizzo - de_citta" and
									// de_telefono, while the insert also stores de_cap and
									// de_coordinate. Example: "Via Roma 1" and "Milano" display as
									// "Via Roma 1 - Milano".
									SoapObject app = (SoapObject) result.getProperty(i);
									personMap = new HashMap<String, Object>();
									
									personMap.put("sede",app.getProperty("de_filiale").toString());
									personMap.put("indirizzo",app.getProperty("de_indirizzo").toString()+" - "+app.getProperty("de_citta").toString());
									personMap.put("telefono",app.getProperty("de_telefono").toString());
									dbFilTel.insertFiliale(app.getProperty("de_filiale").toString(), app.getProperty("de_indirizzo").toString(), app.getProperty("de_cap").toString(), app.getProperty("de_citta").toString(), app.getProperty("de_telefono").toString(),app.getProperty("de_coordinate").toString());
									data.add(personMap);
								
							}			
							
						}	
					    // This commits the delete and all inserts together. Ending without this
					    // flag, as the catch does, rolls them all back.
					    dbFilTel.mDb.setTransactionSuccessful();
					    dbFilTel.mDb.endTransaction();
					    Cursor c =  dbFilTel.selectFiliali();
						// startManagingCursor ties the cursor to the activity lifecycle, so the
						// activity deactivates and closes it.
						startManagingCursor(c);
						
						//aggiorno il timestamp
						ContentValues cTimeStamp = new ContentValues();
						// The new stamp restarts the seven-day window checked at the top of
						// onCreate. update only changes the existing "filiali" row, which this
						// branch found earlier.
						cTimeStamp.put("data_download", System.currentTimeMillis());
						dbFilTel.mDb.update("timestamp", cTimeStamp, "nome_tabella = ?", new String[]{"filiali"});
						
						String[] from = new String[] {"sede", "indirizzo", "telefono"};
					    
					    int[] to = new int[] {R.id.txtSede, R.id.txtIndirizzoSede, R.id.txtTelefono};
					    
					    // The adapter is built from the downloaded maps, not read back from the
					    // table. onPostExecute attaches it on the UI thread.
					    SimpleAdapter sAdapter = new SimpleAdapter(getApplicationContext(),data , R.layout.filiale_tel, from, to);
						return sAdapter;
		            	            
		            }
		            catch (Exception e) {
		            	// On any failure the timestamp is left unchanged, so the next launch tries
		            	// the download again; onPostExecute tells the user and lists the stored rows.
		            	e.printStackTrace();
		            	System.out.println("CATCH");
		            	// A transaction is open only if the failure came after beginTransaction.
		            	// Ending it without the successful flag discards the partial delete and
		            	// inserts.
		            	if (dbFilTel.mDb.inTransaction())
		            		dbFilTel.mDb.endTransaction();
		            	return null;
		    		}
		            }

		            @Override
		            protected void onPostExecute(SimpleAdapter sAdapter) {
		            	// A null adapter stands for any failure in doInBackground.
		            	if (sAdapter != null)
		            		lista.setAdapter(sAdapter);
		            	else
		            	{
		            		new AlertDialog.Builder(ParlaCon.this).setTitle("Attenzione").setMessage("Non è stato possibile scaricare l'elenco delle filiali.").show();
		            		// The stored rows stay listed, as offline.
		            		Cursor cFiliali = dbFilTel.selectFiliali();
		            		startManagingCursor(cFiliali);
		            		ArrayList<HashMap<String, Object>> dataFiliali = new ArrayList<HashMap<String, Object>>();
		            		// moveToNext starts before the first row, so it visits every row. An
		            		// empty table gives an empty list under the warning.
		            		while (cFiliali.moveToNext()) {
		            			HashMap<String, Object> personMap = new HashMap<String, Object>();
		            			personMap.put("sede",cFiliali.getString(1));
		            			personMap.put("indirizzo",cFiliali.getString(2)+" - "+cFiliali.getString(4));
		            			personMap.put("telefono",cFiliali.getString(5));
		            			dataFiliali.add(personMap);
		            		}
		            		lista.setAdapter(new SimpleAdapter(getApplicationContext(), dataFiliali, R.layout.filiale_tel, new String[] {"sede", "indirizzo", "telefono"}, new int[] {R.id.txtSede, R.id.txtIndirizzoSede, R.id.txtTelefono}));
		            	}
		            }
		            }.execute();
					
				}
				//Carica da DB in offline
				else
				{
					dbFilTel.selectFiliali();
					// Offline with a stale list: the old rows are still shown rather than nothing.
					Cursor cFiliali = dbFilTel.selectFiliali();
					
	    			startManagingCursor(cFiliali);
	    			
	    			String[] from = new String[] {"sede", "indirizzo", "telefono"};
	    		    
				    int[] to = new int[] {R.id.txtSede, R.id.txtIndirizzoSede, R.id.txtTelefono};
				    
				    HashMap<String, Object> personMap;
					    
					ArrayList<HashMap<String, Object>> dataFiliali = new ArrayList<HashMap<String, Object>>();
				    // Each row becomes a map with the same three keys the download uses: sede from
				    // column 1, indirizzo as columns 2 and 4 joined by " - ", and telefono from
				    // column 5.
				    if(cFiliali.getCount() > 0)
					{
						if (cFiliali.moveToFirst()) {
							do {
									personMap = new HashMap<String, Object>();
									personMap.put("sede",cFiliali.getString(1));
									personMap.put("indirizzo",cFiliali.getString(2)+" - "+cFiliali.getString(4));
									personMap.put("telefono",cFiliali.getString(5));
									dataFiliali.add(personMap);
								
							} while (cFiliali.moveToNext());
				      }
						SimpleAdapter sAdapter = new SimpleAdapter(getApplicationContext(), dataFiliali, R.layout.filiale_tel, from, to);
			        	lista.setAdapter(sAdapter);
					}
					else
					{
						// Nothing else reads the database on this path, so it is closed before the
						// dialog. The activity finishes only when OK is pressed.
						dbFilTel.close();
						new AlertDialog.Builder(this) .setTitle("Attenzione").setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.")
						.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					    
						public void onClick(DialogInterface dialog, int id) {
							ParlaCon.this.finish();
					    }
						}).show();
					}
				}
				
			}
			else
			{
				//Carica da DB
				dbFilTel.open();
				// Reached when the stored list is at most seven days old. The same row mapping as
				// the offline path fills the list.
				dbFilTel.selectFiliali();
				Cursor cFiliali = dbFilTel.selectFiliali();
    			
    			startManagingCursor(cFiliali);
				
				String[] from = new String[] {"sede", "indirizzo", "telefono"};
			    
			    int[] to = new int[] {R.id.txtSede, R.id.txtIndirizzoSede, R.id.txtTelefono};
			    
			    HashMap<String, Object> personMap;
							   
				ArrayList<HashMap<String, Object>> dataFiliali = new ArrayList<HashMap<String, Object>>();	
				// Even with a timestamp row, an empty table ends the screen with the same no-data
				// message.
				if(cFiliali.getCount() > 0)
				{
					if (cFiliali.moveToFirst()) {
						do {
								personMap = new HashMap<String, Object>();
								personMap.put("sede",cFiliali.getString(1));
								personMap.put("indirizzo",cFiliali.getString(2)+" - "+cFiliali.getString(4));
								personMap.put("telefono",cFiliali.getString(5));
								dataFiliali.add(personMap);
							
						} while (cFiliali.moveToNext());
			      }
					SimpleAdapter sAdapter = new SimpleAdapter(getApplicationContext(), dataFiliali, R.layout.filiale_tel, from, to);
		        	lista.setAdapter(sAdapter);
				}
				else
				{
					dbFilTel.close();
					new AlertDialog.Builder(this) .setTitle("Attenzione").setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.")
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				    
					public void onClick(DialogInterface dialog, int id) {
						ParlaCon.this.finish();
				    }
					}).show();
				}
				
				
			}
		}
		else
		{
			// Carico da Web Services			
			
			if(Utilty.isConnected(getApplicationContext()))
			{
				
				// First run: no timestamp row exists, so the list must come from the service. The
				// request and header are built as in the stale-list branch.
				String SOAP_ACTION = "https://fleetservice.example/webservices/getListFiliali";
				String NAMESPACE = Utilty.getNAMESPACE();
				String METHOD_NAME = "getListFiliali";
				String HOST = Utilty.getHost();	
				String FILE= Utilty.getFile();
				
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
						
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);				
				
	            //PUBLIC HEADER		            
				String[] authLabel = {"User", "Password"};
				String[] authValue = {Utilty.getUSER(), Utilty.getPASSWORD()};
	            
				Element headerPublic = new Element().createElement(NAMESPACE, "AuthPublicHeader");
	            
				for (int i = 0; i < authLabel.length; i++) {
	                Element element;

	                element = new Element().createElement(NAMESPACE, authLabel[i]);
	            	element.addChild(Node.TEXT, authValue[i]);
	            	headerPublic.addChild(Node.ELEMENT, element);
	            }
				Element[] header = new Element[1];
	            header[0] = headerPublic;        
	            envelope.headerOut = header;		            
	            envelope.setOutputSoapObject(request);
	            
	            envelope.dotNet = true;
	            
	            new AsyncTask<Void, Integer, SimpleAdapter>() {
	            @Override
	            protected SimpleAdapter doInBackground(Void... params) {
	            try {	
	            	
	            	HttpTransportSE androidHttpTransport = new KeepAliveHttpsTransportSE(HOST, 443, FILE,Utilty.getTimeOut());
					
					androidHttpTransport.call(SOAP_ACTION, envelope);
					
					SoapObject result = (SoapObject) envelope.getResponse();
					
					int tot = result.getPropertyCount();
					
					HashMap<String, Object> personMap;
				    
				    ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
				  
				    dbFilTel.open();
				    //svuota tabella
				    if(dbFilTel.selectFiliali().getCount() > 0)
				    {
				    	dbFilTel.dropTable(dbFilTel.mDb,1,2,"filiali");
				    }
				    Cursor cFiliali = dbFilTel.selectFiliali();
				    if (result!=null)
					{			  
						
						for (int i=0; i<tot; i++)
						{
								SoapObject app = (SoapObject) result.getProperty(i);
								personMap = new HashMap<String, Object>();
								
								personMap.put("sede",app.getProperty("de_filiale").toString());
								personMap.put("indirizzo",app.getProperty("de_indirizzo").toString()+" - "+app.getProperty("de_citta").toString());
								personMap.put("telefono",app.getProperty("de_telefono").toString());
								dbFilTel.insertFiliale(app.getProperty("de_filiale").toString(), app.getProperty("de_indirizzo").toString(), app.getProperty("de_cap").toString(), app.getProperty("de_citta").toString(), app.getProperty("de_telefono").toString(),app.getProperty("de_coordinate").toString());
								data.add(personMap);
							
						}	
						
					}
				    Cursor c =  dbFilTel.selectFiliali();
					startManagingCursor(c);
					
					//se il timestamp è nullo lo creo
					dbFilTel.insertTimeStamp("filiali", System.currentTimeMillis());
					
					// By here a timestamp row for "filiali" has been inserted, so later launches
					// take the age check above instead of this path. The adapter below uses the
					// in-memory maps, not the database.
					dbFilTel.close();
					
					String[] from = new String[] {"sede", "indirizzo", "telefono"};
				    
				    int[] to = new int[] {R.id.txtSede, R.id.txtIndirizzoSede, R.id.txtTelefono};
				    
				    SimpleAdapter sAdapter = new SimpleAdapter(getApplicationContext(),data , R.layout.filiale_tel, from, to);
					return sAdapter;
	            	            
	            }
	            catch (Exception e) {
	            	// A failure before insertTimeStamp leaves no timestamp row, so the next launch
	            	// tries this first-download path again.
	            	e.printStackTrace();
	            	System.out.println("CATCH");
	            	return null;
	    		}
	            }

	            @Override
	            protected void onPostExecute(SimpleAdapter sAdapter) {
	            	// There are no stored rows to fall back on here, so a failure leaves the list
	            	// empty behind the warning, with the screen still open.
	            	if (sAdapter != null)
	            		lista.setAdapter(sAdapter);
	            	else
	            		new AlertDialog.Builder(ParlaCon.this).setTitle("Attenzione").setMessage("Non è stato possibile scaricare l'elenco delle filiali.").show();
	            }
	            }.execute();
				
			}
			else
			{
				//Alert per spiegare che l'applicazione necessita di connessione
			    new AlertDialog.Builder(this) .setTitle("Attenzione").setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			    
				public void onClick(DialogInterface dialog, int id) {
					ParlaCon.this.finish();
			    }
				}).show();
			}
		}
		
		
	
		// The listener sits on the ListView, not on the adapter, so rows attached later by
		// onPostExecute respond to taps as well.
		lista.setOnItemClickListener(new
				AdapterView.OnItemClickListener() {
					@Override
	                public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
						
							Map<String, String> info1 = null;
							// SimpleAdapter returns the HashMap given for that row. The cast to
							// Map<String, String> holds because only String values are put into
							// these maps.
							info1 = (Map<String, String>) lista.getItemAtPosition(position);										
							
							// ACTION_CALL dials at once, without a confirmation screen, and needs
							// the CALL_PHONE permission.
							Intent callIntent = new Intent(Intent.ACTION_CALL);
							callIntent.setData(Uri.parse("tel:"+info1.get("telefono").toString()));
							startActivity(callIntent);
							  
	                 }
				});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the maintot menu; returning true makes it show.
		getSupportMenuInflater().inflate(R.menu.maintot, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		// home is the up button enabled in onCreate. Every other item goes to the superclass,
		// whose result is returned.
		switch (item.getItemId()) {
		case android.R.id.home:			
			finish();
			break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}	
}
