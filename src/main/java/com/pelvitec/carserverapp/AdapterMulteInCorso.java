/*
 * Fills list rows for fines in progress from four parallel arrays: ID, notification date, due date
 * and amount. getView inflates a row and caches its four text views in a holder tag only when no
 * view is being recycled. It then sets every field from the arrays at the position, so all four
 * arrays must share one ordering.
 */
package com.pelvitec.carserverapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class AdapterMulteInCorso extends BaseAdapter {
     
    private Activity activity;
    private String[] id;
    private String[] dataNot;
    private String[] dataScad;
    private String[] importo;
    /**
     * Shared across all instances; each constructor replaces it with the inflater of its own
     * activity.
     */
    private static LayoutInflater inflater=null;
       
    public AdapterMulteInCorso(Activity a, String[] mID, String[] mDataN, String[] mDataS, String[] mImporto) {
        activity = a;
        id=mID;
        dataNot=mDataN;
        dataScad=mDataS;
        importo=mImporto;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    public int getCount() {
        // Counting by id means dataNot, dataScad and importo must each have at least id.length
        // elements.
        return id.length;
    }
 
    public Object getItem(int position) {
        return position;
    }
 
    public long getItemId(int position) {
        return position;
    }
     
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        ContactsViewHolder viewHolder;
        if(convertView==null) {
        	vi = inflater.inflate(R.layout.multe_incorso_row, null);
        	viewHolder = new ContactsViewHolder(); 
        	viewHolder.txtID=(TextView)vi.findViewById(R.id.multeCors_ID);
        	viewHolder.txtDataN=(TextView)vi.findViewById(R.id.multeCors_dataNotifica); 
        	viewHolder.txtDataS=(TextView)vi.findViewById(R.id.multeCors_scadenza);
        	viewHolder.txtImporto=(TextView)vi.findViewById(R.id.multeCors_importo);
        	vi.setTag( viewHolder ); 
        	} else 
        		viewHolder = (ContactsViewHolder)vi.getTag();
        	// toString is called on each element, so a null entry in any array throws
        	// NullPointerException here.
        	viewHolder.txtID.setText(id[position].toString());
        	viewHolder.txtDataN.setText(dataNot[position].toString());
        	viewHolder.txtDataS.setText(dataScad[position].toString());
        	viewHolder.txtImporto.setText("\u20AC " +importo[position].toString());
			return vi;
    }

    static class ContactsViewHolder
    {
      TextView txtID;
      TextView txtDataN;
      TextView txtDataS;
      TextView txtImporto;
    }
    
}
