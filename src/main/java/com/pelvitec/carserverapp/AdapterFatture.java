/*
 * Turns three parallel string arrays (date, number, amount) into list rows, one per index. getView
 * reuses a recycled row when given one, reading its cached text views from the tag, and otherwise
 * inflates a new row and stores a fresh holder on it. Either way the three fields are then filled
 * from the arrays at that position.
 */
package com.pelvitec.carserverapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class AdapterFatture extends BaseAdapter {
     
    private Activity activity;
    private String[] data;
    private String[] numero;
    private String[] importo;
    private static LayoutInflater inflater=null;
       
    public AdapterFatture(Activity a, String[] fattData, String[] fattNumero, String[] fattImporto) {
        activity = a;
        data=fattData;
        numero=fattNumero;
        importo=fattImporto;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    public int getCount() {
        // Only data decides the count, so numero and importo need at least this many entries.
        return data.length;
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
        	vi = inflater.inflate(R.layout.fatture_row, null);
        	viewHolder = new ContactsViewHolder(); 
        	viewHolder.txtData=(TextView)vi.findViewById(R.id.fatture_data); 
        	viewHolder.txtNumero=(TextView)vi.findViewById(R.id.fatture_numero);
        	viewHolder.txtImporto=(TextView)vi.findViewById(R.id.fatture_importo); 
        	vi.setTag( viewHolder ); 
        	} else 
        		viewHolder = (ContactsViewHolder)vi.getTag();
        	viewHolder.txtData.setText(data[position].toString());
        	viewHolder.txtNumero.setText(numero[position].toString());
        	// The amount goes through Utilty.convertNullString and is then prefixed with the euro
        	// sign and a space; each element must be non-null, since toString is called on it
        	// first.
        	viewHolder.txtImporto.setText("\u20AC " +Utilty.convertNullString(importo[position].toString()));
			return vi;
    }

    static class ContactsViewHolder
    {
      TextView txtData;
      TextView txtNumero;
      TextView txtImporto;
    }
}
