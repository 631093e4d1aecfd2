/*
 * Adapts four parallel string arrays (date, litres, ID and amount) to list rows, one row per
 * index. The constructor keeps references to the arrays and fetches the layout inflater. getView
 * inflates a row layout only when no recycled view is passed, caches its four text views in a
 * holder stored as the view's tag, and then fills them from the arrays at the given position.
 */
package com.pelvitec.carserverapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class AdapterCartaCarburante extends BaseAdapter {
     
    private Activity activity;
    private String[] data;
    private String[] litri;
    private String[] id;
    private String[] importo;
    /**
     * Static, so it is shared by every instance and overwritten by each constructor call.
     */
    private static LayoutInflater inflater=null;
       
    public AdapterCartaCarburante(Activity a, String[] ccData, String[] ccLitri, String[] ccID, String[] ccImporto) {
        activity = a;
        data=ccData;
        litri=ccLitri;
        id=ccID;
        importo=ccImporto;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    public int getCount() {
        // The row count comes from data alone, so litri, id and importo must hold at least as many
        // entries or getView throws ArrayIndexOutOfBoundsException.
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
        	vi = inflater.inflate(R.layout.cartacarburante_row, null);
        	viewHolder = new ContactsViewHolder(); 
        	viewHolder.txtData=(TextView)vi.findViewById(R.id.cartacarb_data); 
        	viewHolder.txtLitri=(TextView)vi.findViewById(R.id.cartacarb_litri);
        	viewHolder.txtID=(TextView)vi.findViewById(R.id.cartacarb_id);
        	viewHolder.txtImporto=(TextView)vi.findViewById(R.id.cartacarb_importo); 
        	vi.setTag( viewHolder ); 
        	} else 
        		viewHolder = (ContactsViewHolder)vi.getTag();
        	viewHolder.txtData.setText(data[position].toString());
        	viewHolder.txtLitri.setText(litri[position].toString());
        	viewHolder.txtID.setText(id[position].toString());
        	viewHolder.txtImporto.setText("\u20AC " +importo[position].toString());
			return vi;
    }

    static class ContactsViewHolder
    {
      TextView txtData;
      TextView txtID;
      TextView txtLitri;
      TextView txtImporto;
    }
}
