/*
 * Shows a Google map with markers for the assistance centres that match a saved search. onCreate
 * reads the login codes, checks the access level, Google Play Services and the network, then
 * starts the background task. The task calls a SOAP service, geocodes each centre's address off
 * the UI thread and fills parallel per-centre arrays. onPostExecute turns those arrays into
 * markers and records marker id and centre id pairs in ArrayIDS. Tapping an info window looks up
 * the centre id in that table, saves it to the "Feedback" preferences and opens the single-centre
 * screen. A custom adapter draws each marker's title and snippet in its own layout.
 */
package com.pelvitec.carserverapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;

/*
 * 
 * Questa Class restituisce la mappa Google
 * con evidenziati (marcati) i centri di assistenza
 * corrispondenti alla ricerca effettuata.
 * 
 */

public class CentriAssistenzaMappa extends SherlockFragmentActivity implements
		GoogleMap.OnInfoWindowClickListener , GoogleMap.OnMarkerClickListener{

	private GoogleMap map;
	/**
	 * Number of centres returned by the last search. It is reset to 0 at the start of
	 * doInBackground and bounds the loops in onPostExecute and onInfoWindowClick.
	 */
	int totFiliali = 0;
	private Fragment fragment;

	String CodFiscale;
	String CodContratto;
	String CodContrattoCQ;
	String CodVerifica;
	String IDCategoria;
	String IDMarca;
	String IDRegione;
	String IDProvincia;
	
	/**
	 * Preferences file that receives the chosen centre id for CentroAssistenzaSingolo to read.
	 */
	public static final String PREFS_NAME3 = "Feedback";
	public static final String PREFS_NAME = "MyLogin";

	/**
	 * Name of the file that holds the search filters. onCreate reads it by the same literal rather
	 * than through this constant.
	 */
	public static final String PREFS_NAME2 = "CentriAssistenza";
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_LIVELLO = "Livello";
	private static String PREF_IDCATEGORIA = "idCategoria";
	private static String PREF_IDMARCA = "idMarca";
	private static String PREF_IDREGIONE = "idRegione";
	private static String PREF_IDPROVINCIA = "idProvincia";
	private static String PREF_IDCENTRO = "idCentro";

	private class MyAsyncTask extends AsyncTask<Context, Integer, String> {

		/**
		 * Each array starts at length 1 and is replaced by one sized to the result count once a
		 * response arrives. Index i in every array refers to the same centre.
		 */
		String indirizzoMarker[] = new String[1];
		String cittaMarker[] = new String[1];
		String capMarker[] = new String[1];
		String centriMarker[] = new String[1];
		String skipMarker[] = new String[1];
		Double latMarker[] = new Double[1];
		Double longMarker[] = new Double[1];

		/**
		 * Ends up holding the "prov" value of the last centre read, and onPostExecute geocodes it
		 * to place the camera.
		 */
		String provincia = "";

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(
					CentriAssistenzaMappa.this);
			dialog.setMessage("Ricerca centri assistenza...");
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(Context... params) {

			// Resetting here means a null result from the service leaves the count at 0, so
			// onPostExecute shows the "no centres" alert.
			totFiliali = 0;

			String SOAP_ACTION = "https://assistance.example/webservices/getServManutenzione";
			String METHOD_NAME = "getServManutenzione";

			// Name and value pairs sent to the service: four filters from preferences plus a fifth
			// row with an empty value.
			String[][] ParametriWS = new String[5][2];
			ParametriWS[0][0] = "id_regione";
			ParametriWS[0][1] = IDRegione;
			ParametriWS[1][0] = "id_provincia";
			ParametriWS[1][1] = IDProvincia;
			ParametriWS[2][0] = "id_categoria";
			ParametriWS[2][1] = IDCategoria;
			ParametriWS[3][0] = "id_marca";
			ParametriWS[3][1] = IDMarca;
			ParametriWS[4][0] = "ricercacentriass";
			ParametriWS[4][1] = "";

			SoapObject result = Utilty.callWebService(SOAP_ACTION, METHOD_NAME,CodFiscale,CodContratto,CodContrattoCQ,CodVerifica,ParametriWS);

			if (result != null) {
				// Each top-level property of the response is one centre. For example, three
				// properties give three entries in every array below.
				totFiliali = result.getPropertyCount();
				indirizzoMarker = new String[totFiliali];
				centriMarker = new String[totFiliali];
				cittaMarker = new String[totFiliali];
				capMarker = new String[totFiliali];
				skipMarker = new String[totFiliali];
				latMarker = new Double[totFiliali];
				longMarker = new Double[totFiliali];
				// Stored in the outer field so onPostExecute can pair each service id with its
				// marker.
				IDCentroASS = new String[totFiliali];
				
				int i = 0;
				for (i = 0; i < totFiliali; i++) {
					SoapObject centriAss = (SoapObject) result.getProperty(i);
					
					indirizzoMarker[i] = centriAss.getProperty("indirizzo")
							.toString();
					centriMarker[i] = centriAss.getProperty("nome").toString();
					cittaMarker[i] = centriAss.getProperty("citta").toString();
					capMarker[i] = centriAss.getProperty("cap").toString();
					provincia = centriAss.getProperty("prov").toString();
					IDCentroASS[i] = centriAss.getProperty("id").toString();
				}

				// One row per centre. Column 0 is the marker id, or "0" when the centre got no
				// marker, and column 1 is the service id of the centre.
				ArrayIDS = new String[totFiliali][2];

				if (totFiliali > 0) {
					for (i = 0; i < totFiliali; i++) {
						
						// Builds a query such as "Via Roma 1 Torino 10100" from address, city and
						// postal code.
						String indirizz = indirizzoMarker[i].toString() + " "
								+ cittaMarker[i].toString() + " "
								+ capMarker[i].toString();
						String citta = cittaMarker[i].toString();

							Geocoder geoCoder = new Geocoder(
									getApplicationContext(), Locale.getDefault());
							double lati;
							double lngi;

							// Prima l'indirizzo completo, altrimenti solo la citta'
							try {
								// Asks for at most one match, and only that first match is used.
								List<Address> address = geoCoder
										.getFromLocationName(indirizz, 1);
								// The full address is tried first, then only the city. If both
								// return nothing, or the geocoder fails, the centre is marked
								// "skip", its coordinates stay null, and it gets no marker.
								if (address.size() == 0) {
									address = geoCoder.getFromLocationName(citta, 1);
									if (address.size() == 0) {
										skipMarker[i] = "skip";
										latMarker[i] = null;
										longMarker[i] = null;
									} else {
										lati = address.get(0).getLatitude();
										lngi = address.get(0).getLongitude();
										latMarker[i] = lati;
										longMarker[i] = lngi;
										skipMarker[i] = " ";
									}
								} else {
									lati = address.get(0).getLatitude();
									lngi = address.get(0).getLongitude();
									skipMarker[i] = " ";
									latMarker[i] = lati;
									longMarker[i] = lngi;
								}

							} catch (IOException e) {
								e.printStackTrace();
								// On an IOException the coordinates stay null from the array
								// allocation, so onPostExecute never builds a LatLng for this
								// centre.
								skipMarker[i] = "skip";
							}
					}// FINE FOR

				}
			}

			return "";
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			// Also covers a failed service call, because the count stays 0 when the result is
			// null.
			if (totFiliali == 0) {
				String msg = "";

				msg = "Non sono presenti centri assistenza per la selezione effettuata.";

				AlertDialog.Builder builder = new AlertDialog.Builder(
						CentriAssistenzaMappa.this);
				builder.setTitle("ATTENZIONE").setMessage(msg)
						.setNeutralButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										
										// Closing the activity returns to the search screen, since
										// an empty map would show nothing.
										finish();
									}
								});

				AlertDialog alert = builder.create();
				alert.show();

			} else {
				// The map fragment comes from the layout set in onCreate, so this must run after
				// setContentView.
				fragment = getSupportFragmentManager().findFragmentById(
						R.id.mapCentriAss);
				SupportMapFragment mapFragment = (SupportMapFragment) fragment;
				map = mapFragment.getMap();
				
				map.setMyLocationEnabled(true);

				int i = 0;
				for (i = 0; i < totFiliali; i++) {
					// Every branch of the geocoding loop sets skipMarker[i], so this entry is not
					// null when read here.
					if (skipMarker[i].toString().equals("skip")) {
						
						// A non-null placeholder keeps the row usable by the equals() scan in
						// onInfoWindowClick.
						ArrayIDS[i][0] = "0";
						ArrayIDS[i][1]= IDCentroASS[i];
					} else {
						LatLng makfiliale = new LatLng(latMarker[i],
								longMarker[i]);
						Marker filiale = map.addMarker(new MarkerOptions()
								.position(makfiliale));
						filiale.setTitle(centriMarker[i].toString());
						filiale.setSnippet(cittaMarker[i].toString());
						
						// Links the marker to its centre so that a later info-window tap can be
						// resolved back to a centre id.
						ArrayIDS[i][0] = filiale.getId();
						ArrayIDS[i][1]= IDCentroASS[i];
					}
				}

				// Zoom sulla regione interessata
				Geocoder geoCoder = new Geocoder(getApplicationContext(),
						Locale.getDefault());
				double lati;
				double lngi;

				try {
					// Geocodes the province of the last centre read to pick the area to show.
					List<Address> provinces = geoCoder.getFromLocationName(
							provincia, 1);
					if (provinces.size() != 0) {
						lati = provinces.get(0).getLatitude();
						lngi = provinces.get(0).getLongitude();
						LatLng TuSeiQui = new LatLng(lati, lngi);
						// Jumps to zoom 20 on the province point. The animation below then pulls
						// out to zoom 9 over 2000 ms. If the province is not found, only the
						// zoom-out runs, around the current camera position.
						map.moveCamera(CameraUpdateFactory.newLatLngZoom(TuSeiQui, 20));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				map.animateCamera(CameraUpdateFactory.zoomTo(9), 2000, null);

				// attach the adapter to the map
				map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
				// The activity handles marker and info-window taps itself through the two
				// callbacks below.
				map.setOnMarkerClickListener( CentriAssistenzaMappa.this);
				map.setOnInfoWindowClickListener( CentriAssistenzaMappa.this);

				if (dialog.isShowing()) {
					dialog.dismiss();
				}

			}
		}

	}

	ProgressDialog dialog;
	String[][] ArrayIDS = new String[1][2];
	String[] IDCentroASS = new String[1];

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Mode 0 is MODE_PRIVATE. The codes read here are passed with every service call.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,0);
		String Livello  = settings.getString(PREF_LIVELLO, null);
		CodFiscale = settings.getString(PREF_CODFISCALE, null);
		CodContratto = settings.getString(PREF_CODCONTRATTO, null);
		CodContrattoCQ = settings.getString(PREF_CODCONTRATTOCQ, null);
		CodVerifica = settings.getString(PREF_CODVERIFICA, null);
		
		//CONTROLLO IL LIVELLO PER EVENTUALI LIMITAZIONI DI ACCESSO
		if ("1".equals(Livello) || "2".equals(Livello)){
			
		
		// Only access levels "1" and "2" get here. Any other value, including a missing one, takes
		// the else branch at the bottom.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mappacentriass);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// CONTROLLO DISPOSITIVO
		if ((GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS)) {

			String msg = "Il Servizio Google Maps non è installato, non è possibile visualizzare la mappa.";
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CentriAssistenzaMappa.this);
			// Unlike the no-network case, OK only closes the alert. Without the map there is nothing
			// to mark, so the search does not start.
			builder.setTitle("ATTENZIONE").setMessage(msg)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

								}
							});

			AlertDialog alert = builder.create();
			alert.show();
			return;
		}

		// CONTROLLO NETWORK
		Boolean AbilitaMappa = false;
		// When there is no connection, the filters are not read and the alert's OK button closes
		// the activity.
		boolean Collegato = Utilty.isConnected(getApplicationContext());
		if (Collegato) {

			AbilitaMappa = true;

			// Filter ids saved by the search screen. A missing key yields null, which is sent as a
			// parameter value.
			SharedPreferences settings2 = getSharedPreferences("CentriAssistenza",0);

			IDCategoria = settings2.getString(PREF_IDCATEGORIA, null);
			IDMarca = settings2.getString(PREF_IDMARCA, null);
			IDRegione = settings2.getString(PREF_IDREGIONE, null);
			IDProvincia = settings2.getString(PREF_IDPROVINCIA, null);

		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CentriAssistenzaMappa.this);
			builder.setTitle("Attenzione")
					.setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\nL'applicazione tornerà alla schermata precedente.")
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int id) {

									finish();

								}
							});

			AlertDialog alert = builder.create();
			alert.show();
		}

		// Reached only when Play Services is available, because of the earlier return, and the
		// task runs only when connected.
		if (AbilitaMappa) {
			// Centri assistenza - Marcatori
			new MyAsyncTask().execute( CentriAssistenzaMappa.this);
		}// IF ABILITAMAPPA
		} else {
			// For other access levels the layout is still set, then the activity closes at once.
			super.onCreate(savedInstanceState);
			setContentView(R.layout.mappacentriass);
			finish();
		}// IF LIVELLO 1/2
	}// ONCREATE

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.maintot, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ReturnCode = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Goes to the parent activity declared for this screen rather than simply popping the
			// back stack.
			NavUtils.navigateUpFromSameTask(this);
			ReturnCode = true;
			break;

		default:
			ReturnCode = super.onOptionsItemSelected(item);
		}

		return ReturnCode;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false keeps the map's default handling: the camera centres on the marker and
		// its info window opens.
		return false;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		
		// If no row matches the tapped marker, IDCentro stays null and null is what gets saved.
		String IDCentro= null;
		
		int i =0;
		// Scans every row. If more than one row matched, the last match would win.
		for(i=0;i<totFiliali;i++)
		{
			if(ArrayIDS[i][0].equals(marker.getId()))
			{
				IDCentro = ArrayIDS[i][1];
			}
		}
		
		SharedPreferences settings3 = getSharedPreferences(PREFS_NAME3, 0);
		SharedPreferences.Editor editor3 = settings3.edit();
		editor3.putString(PREF_IDCENTRO, IDCentro);

		// commit() writes synchronously, so the value is stored before the next activity starts
		// and reads it.
		editor3.commit();

		
		Intent intent = new Intent(getApplicationContext(),CentroAssistenzaSingolo.class);
		startActivity(intent);

	}
	
	
	// CLASSE CUSTOM PER INFOWINDOW (PALLONCINI)
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		/**
		 * A single view, inflated once, is reused for every marker. Each render therefore
		 * overwrites both text fields.
		 */
		private final View mWindow;

		CustomInfoWindowAdapter() {
			mWindow = getLayoutInflater()
					.inflate(R.layout.markermappa, null);
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// A non-null view from getInfoWindow replaces the whole default window, so
			// getInfoContents is not used.
			render(marker, mWindow);
			return mWindow;
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}

		private void render(Marker marker, View view) {
			String title = marker.getTitle();
			TextView titleUi = ((TextView) view
					.findViewById(R.id.maker_centiAss1));
			// A null title sets empty text, so the reused view does not keep the previous marker's
			// title.
			if (title != null) {
				// Spannable string allows us to edit the formatting of the text.
				SpannableString titleText = new SpannableString(title);
				titleUi.setText(titleText);
			} else {
				titleUi.setText("");
			}

			// The snippet holds the centre's city, set when the marker was added.
			String snippet = marker.getSnippet();
			TextView snippetUi = ((TextView) view
					.findViewById(R.id.maker_centiAss2));
			if (snippet != null) {
				SpannableString snippetText = new SpannableString(snippet);
				snippetUi.setText(snippetText);
			} else {
				snippetUi.setText("");
			}
		}
	}
	

}
