/*
 * Lists archived claims from three parallel arrays of ID, date and place, one row per index, with
 * no amount column. The row layout is inflated only when convertView is null. Its text views are
 * cached in a holder set as the tag, so later recycled rows skip the lookups.
 */
package com.pelvitec.carserverapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class AdapterSinistriArchiviati extends BaseAdapter {
     
    private Activity activity;
    private String[] id;
    private String[] data;
    private String[] luogo;
    private static LayoutInflater inflater=null;
       
    public AdapterSinistriArchiviati(Activity a, String[] mID, String[] mData, String[] mLuogo) {
        activity = a;
        id=mID;
        data=mData;
        luogo=mLuogo;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    public int getCount() {
        // Rows are counted from id, so data and luogo must be at least as long.
        return id.length;
    }
 
    public Object getItem(int position) {
        // Returns the position itself rather than any array element, the same value as getItemId.
        return position;
    }
 
    public long getItemId(int position) {
        return position;
    }
     
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        ContactsViewHolder viewHolder;
        if(convertView==null) {
        	vi = inflater.inflate(R.layout.sinistri_archiviati_row, null);
        	viewHolder = new ContactsViewHolder(); 
        	viewHolder.txtID=(TextView)vi.findViewById(R.id.sinistri_id);
        	viewHolder.txtData=(TextView)vi.findViewById(R.id.sinistri_data); 
        	viewHolder.txtLuogo=(TextView)vi.findViewById(R.id.sinistri_luogo); 
        	vi.setTag( viewHolder ); 
        	} else 
        		viewHolder = (ContactsViewHolder)vi.getTag();
        	// Every field is rewritten on each call, recycled rows included, so no text from an
        	// earlier position remains.
        	viewHolder.txtID.setText(id[position].toString());
        	viewHolder.txtData.setText(data[position].toString());
        	viewHolder.txtLuogo.setText(luogo[position].toString());
			return vi;
    }

    static class ContactsViewHolder
    {
      TextView txtID;
      TextView txtData;
      TextView txtLuogo;
    }
    
}
