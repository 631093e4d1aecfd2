package com.pelvitec.carserverapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Shows a week-by-week delivery timeline for the stored contract. There is one row per week, from
 * the earliest to the latest reported week, with the planned and actual milestones in separate
 * columns.
 */
public class PrevisioneConsegna extends SherlockActivity {
	
	
	/**
	 * Preference file and keys from which onCreate reads the level and the codes sent with the web
	 * service call.
	 */
	public static final String PREFS_NAME = "MyLogin";
	private static String PREF_CODFISCALE = "CodFiscale";
	private static String PREF_CODCONTRATTO = "CodContratto";
	private static String PREF_CODCONTRATTOCQ = "CodContrattoCQ";
	private static String PREF_CODVERIFICA = "CodVerifica";
	private static String PREF_LIVELLO = "Livello";
	
	String CodFiscale;
	String CodContratto;
	String CodContrattoCQ;
	String CodVerifica;
	
	ProgressDialog dialog;
	ListView listaPrevisione;
	
	SimpleAdapter adapter;
	
	/**
	 * Placeholders of length 1. onPostExecute replaces them with arrays holding one entry per week
	 * row.
	 */
	String[] prevSETT = new String[1];
	String[] prevPREV = new String[1];
	String[] prevEFF = new String[1];
	
	LazyAdapter adapterL;
	
	@SuppressLint("SimpleDateFormat")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		// Recupero l'entrata del menu dalle preferenze
		SharedPreferences pref = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		String Livello = pref.getString(PREF_LIVELLO, null);
		// Recupero il codice fiscale dalle preferenze
		CodFiscale = pref.getString(PREF_CODFISCALE, null);
		// Recupero il codice contratto dalle preferenze
		CodContratto = pref.getString(PREF_CODCONTRATTO, null);
		// Recupero il codice contratto dalle preferenze
		CodContrattoCQ = pref.getString(PREF_CODCONTRATTOCQ, null);
		// Recupero il codice di verifica dalle preferenze
		CodVerifica = pref.getString(PREF_CODVERIFICA, null);
		
		// Only levels "1" and "2" may open this screen. Any other level closes it at once.
		if("1".equals(Livello) || "2".equals(Livello)){
    	
	        super.onCreate(savedInstanceState);
	        
	        setContentView(R.layout.previsioneconsegna);
	        
	        // Mostro l'action bar con la freccia per ritornare indietro
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        
	        // Recupero la listview 
	        listaPrevisione = (ListView) findViewById(R.id.listaPrev);
	        
	        // Controllo se sono connesso a internet per visualizzare l'elenco
			if(Utilty.isConnected(getApplicationContext())){
				// The task receives this activity as its Context parameter, but doInBackground
				// reads the outer activity's fields instead.
				new MyAsyncTask().execute(this);
			}else{
				
				AlertDialog.Builder errore = new AlertDialog.Builder(this);
				errore.setTitle("Attenzione")
				.setMessage("Non è presente alcuna connessione e non si dispone di dati per la consultazione offline.\n" +
						"L'applicazione tornerà alla schermata precedente." )
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						PrevisioneConsegna.this.finish();
					}
				})
				.show();  
				
			}
			
		}else{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.previsioneconsegna);
			finish();
		}
		
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    //Need to use MenuInflater to inflate your menu
		MenuInflater inflater = getSupportMenuInflater();
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.maintot, menu);
	    return true;
	}
	    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // navigateUpFromSameTask needs a parent activity declared for this one.
	            NavUtils.navigateUpFromSameTask(this);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Sort key for the milestone dates: year first, then the value in mese. The constructor is
	 * always given the ...Sett values, so mese holds a week number.
	 */
	private class meseAnno implements Comparable {
		   
		private int mese,anno;
		
		private meseAnno(int mese, int anno) {
			 
			 this.mese = mese;
			 this.anno = anno;
			 
		 }
		 
		// getter dei valori del mese e dell'anno
		private int getMese(){return mese;}
		private int getAnno(){return anno;}	
		
		/**
		 * Returns -1, 0 or 1, and equal year and week give 0. For example, week 50 of year Y sorts
		 * before week 3 of year Y+1.
		 */
		@Override
		public int compareTo(Object altroMeseAnno) {
			
			
			int ritorno = 0; // assumo siano le stessi date
			
			meseAnno tempMA = (meseAnno)altroMeseAnno;
			
			
				
				if(getAnno() > tempMA.getAnno()){
					
					ritorno = 1;
					
				}else if(getAnno() < tempMA.getAnno()){
					
					ritorno = -1;
					
				}else if(getAnno() == tempMA.getAnno()){
					if(getMese() > tempMA.getMese()){
						ritorno = 1;
					}else if(getMese() <= tempMA.getMese()){
						ritorno = getMese() < tempMA.getMese() ? -1 : 0;
					}
				}
			
			return ritorno;
			
		}
		
	}
	
	/**
	 * Fetches the forecast off the UI thread and builds the table in onPostExecute on the UI
	 * thread. The result field carries the response between the two.
	 */
	private class MyAsyncTask extends AsyncTask<Context,Integer,String>
	{
		
		SoapObject result;
		
		/**
		 * 1-based row numbers of the planned and actual delivery weeks. They stay 0 when no row
		 * matches, and the last matching row wins.
		 */
		int flagFinePrevisto;
		int flagFineEffettivo;
		
		
		// Inizializzo le variabili che contengono i valori per la previsione consegna
        int firmaOrdSett=0,frimaOrdAnno=0,produzioneSett=0,produzioneAnno=0,pApprSett=0,
        		pApprAnno=0,eApprSett=0,eApprAnno=0,pConsSett=0,pConsAnno=0,eConsSett=0,eConsAnno=0;
		
		@Override
	    protected void onPreExecute() { 
		
			// The dialog cannot be dismissed by touching outside. It is closed at the end of
			// onPostExecute.
			dialog = new ProgressDialog(PrevisioneConsegna.this);
			// Creo il messaggio di caricamento in corso
			dialog.setMessage("Attendere prego...");
		    dialog.setCanceledOnTouchOutside(false);
			// Faccio visualizzare il dialog
			dialog.show();
		
	    }
		
		@Override
		protected String doInBackground(Context... params) {
			
			// Parametri web service
			final String SOAP_ACTION = "https://fleet-service.example/webservices/getPrevisioneConsegna";
			final String METHOD_NAME = "getPrevisioneConsegna";
			
			// One name/value pair: the contract code.
			String[][] ParametriWS = new String[1][2];
			ParametriWS[0][0] = "CodContratto";
			ParametriWS[0][1] = CodContratto;
			
			result = Utilty.callWebService(SOAP_ACTION, METHOD_NAME, CodFiscale, CodContratto, CodContrattoCQ, CodVerifica, ParametriWS);
			
			return "";
			
		}
		
		@Override
	    protected void onProgressUpdate(Integer... values) {}
		
		@Override
	    protected void onPostExecute(String results) 
		{ 
			
			// A null result or an empty SOAP object ("anyType{}") is treated as no data, and OK
			// closes the screen.
			if(result != null && !result.toString().equals("anyType{}")){
				
				// The service reports errors as text in errorPrevCons, and the literal "null"
				// means no error. On an error the table is not built, and OK closes the screen.
				if(!result.getProperty("errorPrevCons").toString().equals("null")){
					
					AlertDialog.Builder errore = new AlertDialog.Builder(PrevisioneConsegna.this);
					errore.setTitle("Attenzione")
					.setMessage(result.getProperty("errorPrevCons").toString())
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							PrevisioneConsegna.this.finish();
						}
					})
					.show();  
					
				}else{
					// Estraggo i valori tornati dal web service
					
					int lunghezza;
					
					 
					 // A property whose text is "null" leaves the field at 0, which later means
					 // the milestone has no date. Any other non-numeric text makes parseInt throw.
					 if(!result.getProperty("firmaOrdSett").toString().equals("null"))
						  	firmaOrdSett =  Integer.parseInt(result.getProperty("firmaOrdSett").toString());
					 
					 if(!result.getProperty("frimaOrdAnno").toString().equals("null"))
					  	frimaOrdAnno =  Integer.parseInt(result.getProperty("frimaOrdAnno").toString());
					 
					 if(!result.getProperty("produzioneSett").toString().equals("null"))
					  	produzioneSett =  Integer.parseInt(result.getProperty("produzioneSett").toString());
					 
					 if(!result.getProperty("produzioneAnno").toString().equals("null"))
					  	produzioneAnno =  Integer.parseInt(result.getProperty("produzioneAnno").toString());
					 
					 if(!result.getProperty("pApprSett").toString().equals("null"))
					  	pApprSett =  Integer.parseInt(result.getProperty("pApprSett").toString());
					 
					 if(!result.getProperty("pApprAnno").toString().equals("null"))
					  	pApprAnno =  Integer.parseInt(result.getProperty("pApprAnno").toString());
					 
					 if(!result.getProperty("eApprSett").toString().equals("null"))
					  	eApprSett =  Integer.parseInt(result.getProperty("eApprSett").toString());
					 
					 if(!result.getProperty("eApprAnno").toString().equals("null"))
					  	eApprAnno =  Integer.parseInt(result.getProperty("eApprAnno").toString());
					 
					 if(!result.getProperty("pConsSett").toString().equals("null"))
					  	pConsSett =  Integer.parseInt(result.getProperty("pConsSett").toString());
					 
					 if(!result.getProperty("pConsAnno").toString().equals("null"))
					  	pConsAnno =  Integer.parseInt(result.getProperty("pConsAnno").toString());
					 
					 if(!result.getProperty("eConsSett").toString().equals("null"))
					  	eConsSett =  Integer.parseInt(result.getProperty("eConsSett").toString());
					 
					 if(!result.getProperty("eConsAnno").toString().equals("null"))
					  	eConsAnno =  Integer.parseInt(result.getProperty("eConsAnno").toString());
						 
					 
					 // Definisco una lista di oggetti meseAnno per mettere in ordine crescente le date
					 List<meseAnno> meseAnnoArray = new ArrayList<meseAnno>();
					 
					 // Inserisco gli elementi della previsione nella lista per effettuare il controllo
					 // se l'elemento è diverso da zero, perché zero vuol dire che la data non c'è
					 if(firmaOrdSett != 0)
						 meseAnnoArray.add(new meseAnno(firmaOrdSett,frimaOrdAnno)); // Controllo se c'è la data con valore diverso da 0
					 
					 if(produzioneSett != 0)
						 meseAnnoArray.add(new meseAnno(produzioneSett,produzioneAnno)); // Controllo se c'è la data con valore diverso da 0
					 
					 if(pApprSett != 0)
						 meseAnnoArray.add(new meseAnno(pApprSett,pApprAnno)); // Controllo se c'è la data con valore diverso da 0
					 
					 if(eApprSett != 0)
						 meseAnnoArray.add(new meseAnno(eApprSett,eApprAnno)); // Controllo se c'è la data con valore diverso da 0
					 
					 if(pConsSett != 0)
						 meseAnnoArray.add(new meseAnno(pConsSett,pConsAnno)); // Controllo se c'è la data con valore diverso da 0
					 
					 if(eConsSett != 0)
						 meseAnnoArray.add(new meseAnno(eConsSett,eConsAnno)); // Controllo se c'è la data con valore diverso da 0
					   
					 // Utilizzo il metodo sort() per ordinare la lista in ordine crescente tramite l'override del
					 // del metodo compareTo() all'interno della classe
					 Collections.sort(meseAnnoArray);
					 
					 // Estraggo la lunghezza dell'array contenente le date della previsione di consegna per sapere
					 // quante righe occorrono
					 lunghezza = meseAnnoArray.size();
					 
					 // With no milestone week there is no row to show: the no-data path below runs
					 // instead, with its alert and the dialog's dismissal.
					 if(lunghezza == 0){
						 result = null;
						 onPostExecute(results);
						 return;
					 }
					 
					 // Inizializzo le variabili di utilizzo per le settimane inizio/fine
					 int settInizio;
					 int annoInizio;
					 
					 int settFine;
					 int annoFine;
					 
					 // Estraggo il primo e l'ultimo elemento dell'array
					 settInizio = meseAnnoArray.get(0).getMese();
					 // After sorting, index 0 is the earliest week and lunghezza-1 the latest.
					 // Both reads need at least one milestone with a nonzero week.
					 annoInizio = meseAnnoArray.get(0).getAnno();
					 
					 settFine = meseAnnoArray.get(lunghezza-1).getMese();
					 annoFine = meseAnnoArray.get(lunghezza-1).getAnno();
					 
					 // Utilizzo le istanze di Calendar per calcolare le settimane dell'anno iniziale
					 Calendar now2 = Calendar.getInstance(); // Utilizzata per assegnare a settTotInizio il valore delle settimane di tutto l'anno
					 
					 // Month 11 is December, because Calendar months start at 0. December 31 may
					 // already count as week 1 of the following year, so its week number is
					 // checked below.
					 Calendar now = Calendar.getInstance(); // Impostata all'ultimo giorno dell'anno iniziale
					 now.set(annoInizio, 11, 31); 
					 
					 now.setMinimalDaysInFirstWeek(0);
					 
			        int settTotInizio; 
			         
			        // Controllo se il 31 dicembre dell'anno di riferimento cade nella prima settimana dell'anno successivo
			        if(now.get(Calendar.WEEK_OF_YEAR) == 1){
			        		        
				        // Uso il 24 dicembre per ricavare l'ultima settimana effettiva dell'anno
				        now2.set(annoInizio, 11, 24); 
				        // December 24 is seven days earlier, so it lies in the last week that
				        // belongs to the start year. Its week number is used as that year's week
				        // count.
				        now2.setMinimalDaysInFirstWeek(0);
				        settTotInizio = now2.get(Calendar.WEEK_OF_YEAR); 
				        
				      }else{
				    	  settTotInizio = now.get(Calendar.WEEK_OF_YEAR); 
				      }	 
			         
			         
			        int newsett = 0;
			        int settTotali = 0;
			        
			        // settTotali is the row count minus one. Same year, weeks 10 to 14: 14-10 = 4,
			        // so 5 rows. Across the year end with settTotInizio 52, weeks 50 to 3:
			        // (52-50)+3 = 5, so 6 rows (50, 51, 52, 1, 2, 3).
			        if(annoInizio == annoFine){ // L'anno iniziale e l'anno finale sono uguali quindi posso estrarre il numero di settimane totali per la previsione di consegna 
			        	settTotali = settFine-settInizio;
			        }else if(annoFine > annoInizio){
			        	settTotali = (settTotInizio-settInizio) + settFine; // Calcolo la sottrazione tra l'ultimo valore della sett di inizio e il primo di quella finale per ottenere le settimane totali
			        	// newsett numbers the weeks of the following year starting from 1. It
			        	// stays 0 when both ends fall in the same year.
			        	newsett = 1;
			        }
			         
			        int anno = annoInizio;
			        int sett = settInizio;
			         
			        // Inizializzo le stringhe (i preventivi della tabella)
			    	prevSETT = new String[settTotali+1];
			        prevPREV = new String[settTotali+1];
			        prevEFF = new String[settTotali+1];
					 
			         // Inizializzo le variabili e gli array della tabella
			        prevEFF = new String[settTotali+1];
					 
			        // i is 1-based, and row i is stored at index i-1.
			        for(int i = 1;i <= (settTotali+1);i++){
			        	   
			          	// Inizializzo la stringa del testo di previsione e di quella effettiva (una su ogni riga della tabella)
			        	String textPrevisione = "";
			        	String textEffettivo = "";
			        	String txtPrev = "";
			        	String txtEff = "";
					   
			        	// Once sett runs past the last week of the start year, the rows belong to
			        	// annoFine and show newsett instead of sett.
			        	if(sett > settTotInizio)
			        		anno = annoFine;
					   
					    // A milestone matches a row by its week in either counter (sett for the
					    // start year, newsett for the next) together with the row's year.
					    if((firmaOrdSett == sett && frimaOrdAnno == anno) || (firmaOrdSett == newsett && frimaOrdAnno == anno)){
					    	txtPrev += "Firma Ordine\n";
					    	txtEff += "Firma Ordine\n";
					    }
					   
					    if((produzioneSett == sett && produzioneAnno == anno) || (produzioneSett == newsett && produzioneAnno == anno)){
					    	txtPrev += "Auto In Produzione\n";
					    	txtEff += "Auto In Produzione\n";
					    }
					   
					    // Planned and actual preparation each go to their own column. Order
					    // signature and production appear in both.
					    if((pApprSett == sett && pApprAnno == anno) || (pApprSett == newsett && pApprAnno == anno)){
					    	txtPrev += "Auto In Approntamento\n";
					    }
					   
					    if((eApprSett == sett && eApprAnno == anno) || (eApprSett == newsett && eApprAnno == anno)){
					    	txtEff += "Auto In Approntamento\n";
					    }
					   
					    if((pConsSett == sett && pConsAnno == anno) || (pConsSett == newsett && pConsAnno == anno)){
					    	txtPrev += "Consegna Auto\n";
					    	flagFinePrevisto = i;
					    }
					   
					    if((eConsSett == sett && eConsAnno == anno) || (eConsSett == newsett && eConsAnno == anno)){
					    	txtEff += "Consegna Auto";
					    	flagFineEffettivo = i;
					    }
					   
					   	if(sett <= settTotInizio){
					   		prevSETT[i-1] = String.valueOf(sett);
					   		sett++;
					   	}else{
					   		prevSETT[i-1] = String.valueOf(newsett);
					   		newsett++;
					   	}
					 
					   	int totSt = txtPrev.length();
					   	if(totSt != 0){
					   		// Drops the trailing newline of the last label. Every label is longer
					   		// than two characters, so substring(totSt-2, totSt) stays in range.
					   		if (( txtPrev.substring(totSt-2, totSt)).contains("\n")) {
					   			textPrevisione = txtPrev.substring(0, totSt-1);
					   		} else {
					   			textPrevisione = txtPrev;
					   		}
					   	}
					   
					   	totSt = txtEff.length();
					   	if(totSt != 0){
					   		// The actual "Consegna Auto" label is appended without a newline, so
					   		// when it ends the text it is kept whole.
					   		if (( txtEff.substring(totSt-2, totSt)).contains("\n")) {
					   			textEffettivo = txtEff.substring(0, totSt-1);
					   		} else {
					   			textEffettivo = txtEff;
					   		}
					   	}
					   
					   	prevPREV[i-1] = textPrevisione;
					   	prevEFF[i-1] = textEffettivo;
					 
			        }
			        
			        // Utilizzo l'adattaore Lazy che mi permette di colorare le righe finche' non è stata raggiunta quella di fine consegna previsto/effettivo
			        adapterL = new LazyAdapter(PrevisioneConsegna.this, prevSETT, prevPREV, prevEFF, flagFinePrevisto, flagFineEffettivo);
			        
			        listaPrevisione.setAdapter(adapterL); // Listview con tutte e 3 le colonne visibili
		        
				}
			
			        
			        
			}else{
				
				AlertDialog.Builder errore = new AlertDialog.Builder(PrevisioneConsegna.this);
				errore.setTitle("Attenzione")
				.setMessage("Non sono presenti dati relativi ai tempi di consegna dell'auto.\n" +
						"L'applicazione tornerà alla schermata precedente." )
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						PrevisioneConsegna.this.finish();
					}
				})
				.show();  
				
			}
			
			
			// Controllo se il dialog e' ancora in scena e lo faccio sparire
			if (dialog.isShowing())
				dialog.dismiss();
			
	    }
		
	}

}
