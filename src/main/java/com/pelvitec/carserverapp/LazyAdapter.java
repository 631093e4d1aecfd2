/*
 * Builds the rows of a weekly delivery-time list. Each row has a week label plus two
 * TempiConsegnaTextView cells, a forecast cell on the left and an actual cell on the right. The
 * three arrays are parallel and indexed by row position, and getCount takes only the length of
 * settimane, so previsione and effettivo must be at least that long with non-null entries. Each
 * cell is set to one of three states: text, empty within range, or past the end. The cell's
 * position against flagFinePrevisto or flagFineEffettivo picks the state.
 */
package com.pelvitec.carserverapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class LazyAdapter  extends BaseAdapter{
 
    private Activity activity;
    private String[] settimane;
    private String[] previsione;
    private String[] effettivo;
    /**
     * Row counts marking where each column ends. With flagPrevisto 3, rows 0–2 may show forecast
     * text, and rows from 3 onward are flagged as past the end.
     */
    private int flagFinePrevisto = 0;
    private int flagFineEffettivo = 0;
    /**
     * Static, so each new adapter replaces the inflater for all instances.
     */
    private static LayoutInflater inflater=null;
    
    public LazyAdapter(Activity a, String[] sett,  String[] prev,  String[] eff, int flagPrevisto, int flagEffettivo) {
        activity = a;
        settimane = sett;
        previsione = prev;
        effettivo = eff;
        flagFinePrevisto = flagPrevisto;
        flagFineEffettivo = flagEffettivo;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    public int getCount() {
        return settimane.length;
    }
 
    /**
     * Returns the position itself instead of the row's data.
     */
    public Object getItem(int position) {
        return position;
    }
 
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public boolean isEnabled(int position) {
      // Every row is disabled, so list items cannot be selected or clicked.
      return false;
    }
 
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        String prev; //valore settimana previsione
        String eff; //valore settimana effettivo
        // A recycled row is reused as is; with no holder, the views are looked up on every call.
        if(convertView==null){
            vi = inflater.inflate(R.layout.list_previsionecons, null);
        }
 
        /*definizione campo settimane*/
        TextView txtSettimane = (TextView)vi.findViewById(R.id.listPrev_Sett);
        txtSettimane.setText(settimane[position]);
         
        /*definizione campo previsione*/
        prev = previsione[position];
        TempiConsegnaTextView txtPrevisione = (TempiConsegnaTextView)vi.findViewById(R.id.listPrev_Prev);
        // Marks the left cell; the actual cell is marked as the right one further down.
        txtPrevisione.setIsDX(false);
        // Every branch sets text flag, end flag, background and text, because a recycled row may
        // still hold the previous row's state.
        if (position < flagFinePrevisto){
	        // An empty string inside the range gives the plain background without the end flag,
	        // unlike rows past flagFinePrevisto.
	        if (prev.length() != 0){
	        		  txtPrevisione.setISText(true);
	        		  txtPrevisione.setflagFinePrevisto(false);
		              txtPrevisione.setBackgroundResource(R.drawable.sfondoprevsx);
		              txtPrevisione.setText(previsione[position]);
	        }else{
		        	  txtPrevisione.setISText(false);
		        	  txtPrevisione.setflagFinePrevisto(false);
		              txtPrevisione.setBackgroundResource(R.drawable.sfondo);
		              txtPrevisione.setText("");
	        }
        }else{
        	 txtPrevisione.setISText(false);
        	 txtPrevisione.setflagFinePrevisto(true);
		     txtPrevisione.setBackgroundResource(R.drawable.sfondo);
		     txtPrevisione.setText("");
        }
        
        /*definizione campo effettivo*/
        eff = effettivo[position];
        TempiConsegnaTextView txtEffettivo = (TempiConsegnaTextView)vi.findViewById(R.id.listPrev_Eff);
        txtEffettivo.setIsDX(true);
        // Same three states as the forecast cell, using flagFineEffettivo and the right-side
        // background.
        if (position < flagFineEffettivo){
        	
	        if (eff.length() != 0){
	        
		          txtEffettivo.setISText(true);
		          txtEffettivo.setflagFineEffettivo(false);
		          txtEffettivo.setBackgroundResource(R.drawable.sfondoprevdx);
		          txtEffettivo.setText(effettivo[position]);
			     
	        }else{
	        	  txtEffettivo.setISText(false);
		          txtEffettivo.setflagFineEffettivo(false);
		          txtEffettivo.setBackgroundResource(R.drawable.sfondo);
		          txtEffettivo.setText("");
	        }
        }else{
        	 txtEffettivo.setISText(false);
 	         txtEffettivo.setflagFineEffettivo(true);
 		     txtEffettivo.setBackgroundResource(R.drawable.sfondo);
 		     txtEffettivo.setText("");
        }
        return vi;
    }
}
