/*
 * Backs a list of archived fines with three parallel string arrays of ID, date and amount, one row
 * per index. Views are recycled through a holder kept in each row's tag. A new row is inflated and
 * tagged only when convertView is null, and every call then rewrites all three fields, so a reused
 * row shows no stale text.
 */
package com.pelvitec.carserverapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class AdapterMulteArchiviate extends BaseAdapter {
     
    private Activity activity;
    private String[] id;
    private String[] data;
    private String[] importo;
    private static LayoutInflater inflater=null;
       
    public AdapterMulteArchiviate(Activity a, String[] mID, String[] mData, String[] mImporto) {
        activity = a;
        id=mID;
        data=mData;
        importo=mImporto;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    public int getCount() {
        // The count follows id, so data and importo must be at least as long as id.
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
        	vi = inflater.inflate(R.layout.multe_archiviate_row, null);
        	viewHolder = new ContactsViewHolder(); 
        	viewHolder.txtID=(TextView)vi.findViewById(R.id.multeArch_id);
        	viewHolder.txtData=(TextView)vi.findViewById(R.id.multeArch_data); 
        	viewHolder.txtImporto=(TextView)vi.findViewById(R.id.multeArch_importo); 
        	vi.setTag( viewHolder ); 
        	} else 
        		viewHolder = (ContactsViewHolder)vi.getTag();
        	viewHolder.txtID.setText(id[position].toString());
        	viewHolder.txtData.setText(data[position].toString());
        	// Amounts are shown as the euro sign, a space and the raw string, with no number
        	// formatting.
        	viewHolder.txtImporto.setText("\u20AC " +importo[position].toString());
			return vi;
    }

    static class ContactsViewHolder
    {
      TextView txtID;
      TextView txtData;
      TextView txtImporto;
    }
    
}
