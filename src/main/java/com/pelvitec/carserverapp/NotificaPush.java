/*
 * Displays the title and text of a push notification saved in the "ValueNotifica" preferences, but
 * only to users whose stored level is "1" or "2". For any other level, a "true" CheckNotifica flag
 * is saved in the "Notifica" preferences and Configurazione is started instead. From the menu, the
 * notification can be copied into a new calendar event.
 */
package com.pelvitec.carserverapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;

public class NotificaPush extends SherlockActivity {
	public final static String PREFS_NAME = "MyLogin";
	public final static String PREFS_NAME2 = "Notifica"; 
	public final static String PREFS_NAME3 = "ValueNotifica";
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_LIVELLO = "Livello";
	private static String CHECK_NOTIFICA = "CheckNotifica";
	private static String TITLE_NOTIFICA = "TitleNotifica";
	private static String TEXT_NOTIFICA = "TextNotifica";
	
    ProgressDialog dialog;	
	String Titolo;
	String Testo;
    String CodFiscale;
	String CodContratto;
	String CodContrattoCQ;
	String CodVerifica;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String Livello = pref.getString(PREF_LIVELLO, null);
		CodFiscale = pref.getString(PREF_CODFISCALE, null);
		CodContratto = pref.getString(PREF_CODCONTRATTO, null);
		CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);
		CodVerifica = pref.getString(PREF_CODVERIFICA, null);
		// A missing level (null) fails both tests and takes the registration branch.
		if("1".equals(Livello) || "2".equals(Livello)) {
			/* Livello 1 oppure 2: mostro la notifica */
			
			setContentView(R.layout.notificapush);

			SharedPreferences prefNotifica = getSharedPreferences(PREFS_NAME3, MODE_PRIVATE);
			// Either value may be null if nothing was saved; the same fields feed the calendar
			// event below.
			Titolo = prefNotifica.getString(TITLE_NOTIFICA, null);
			Testo = prefNotifica.getString(TEXT_NOTIFICA, null);
			
			TextView txtTitolo = (TextView)findViewById(R.id.notifica_Titolo);
			txtTitolo.setText(Titolo);
			TextView txtTesto = (TextView)findViewById(R.id.notifica_Testo);
			txtTesto.setText(Testo);

		} else {
			/* L'utente non è registrato. Accesso negato */
			// Imposto il flag
			SharedPreferences settingsX = getSharedPreferences(PREFS_NAME2, MODE_PRIVATE);
			// commit() saves the flag before Configurazione starts; on this path this activity
			// neither sets a layout nor finishes.
			SharedPreferences.Editor editorX = settingsX.edit();
			editorX.putString(CHECK_NOTIFICA, "true");
			editorX.commit();      
			Intent i = new Intent(getApplicationContext(), Configurazione.class);
			startActivity(i);	
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.notifica, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.menu_calendario:
	        	Calendar cal = Calendar.getInstance();
	    		// ACTION_EDIT with the event type opens the calendar's event editor prefilled with
	    		// these extras, rather than saving the event directly.
	    		Intent intent = new Intent(Intent.ACTION_EDIT);
	    		intent.setType("vnd.android.cursor.item/event");
	    		intent.putExtra("beginTime", cal.getTimeInMillis());
	    		intent.putExtra("allDay", false);
	    		// Makes the event repeat every day.
	    		intent.putExtra("rrule", "FREQ=DAILY");
	    		// The event ends one hour after it begins: 60*60*1000 = 3,600,000 milliseconds.
	    		intent.putExtra("endTime", cal.getTimeInMillis()+60*60*1000);
	    		intent.putExtra("title", Titolo);
	    		intent.putExtra("description", Testo);
	    		startActivity(intent);
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}	
}
