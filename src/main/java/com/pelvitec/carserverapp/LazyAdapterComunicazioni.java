/*
 * Adapter for a list of communications. It reads four parallel arrays (id, title, date, read flag)
 * by row position, and the row count comes from id. Inflated rows keep a ContactsViewHolder in
 * their tag so recycled rows skip the view lookups. Unread rows get a highlighted background and a
 * white title; read rows get a white background and a blue title.
 */
package com.pelvitec.carserverapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LazyAdapterComunicazioni  extends BaseAdapter{
 
	private Activity activity;
	private String[] id;
	private String[] titolo;
	private String[] data;
	private String[] letto;
	/**
	 * Static, so each new adapter replaces the inflater for all instances.
	 */
	private static LayoutInflater inflater=null;

	public LazyAdapterComunicazioni(Activity a, String[] idCom,  String[] titoloCom,  String[] dataCom, String[] lettoCom) {
		activity = a;
		id = idCom;
		titolo = titoloCom;
		data = dataCom;
		letto = lettoCom;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return id.length;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches the row's views so findViewById runs only when a row is first inflated.
	 */
	static class ContactsViewHolder {
		TextView txtTitolo;
		TextView txtData;
		TextView txtID;
		RelativeLayout rel;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
		ContactsViewHolder viewHolder;
		if(convertView==null){
			vi = inflater.inflate(R.layout.comunicazionicslist, null);

			viewHolder = new ContactsViewHolder();
			viewHolder.txtTitolo = (TextView) vi.findViewById(R.id.comCS_Titolo);
			viewHolder.txtData = (TextView) vi.findViewById(R.id.comCS_Data);
			viewHolder.txtID = (TextView) vi.findViewById(R.id.comCS_ID);
			viewHolder.rel = (RelativeLayout) vi.findViewById(R.id.comCS_RIGA);

			// The tag is what the else branch reads back when the list passes in a recycled row.
			vi.setTag(viewHolder);
		} else {
			viewHolder = (ContactsViewHolder)vi.getTag();
		}

		// The other arrays must be at least as long as id, since getCount uses only id.length.
		viewHolder.txtTitolo.setText(titolo[position].toString()); 
		viewHolder.txtData.setText(data[position].toString()); 
		viewHolder.txtID.setText(id[position].toString()); 

		// "0" marks an unread message
		if (letto[position].toString().equals("0")) {
			viewHolder.rel.setBackgroundResource(R.drawable.sfondorigacomcs);
			viewHolder.txtTitolo.setTextColor(Color.WHITE);
		}else{
			// Both branches set background and title colour, so a recycled unread row does not
			// keep its highlight when it shows a read message.
			viewHolder.rel.setBackgroundColor(Color.WHITE); 
			viewHolder.txtTitolo.setTextColor(Color.parseColor("#357cbc"));
		}    
		
		return vi;
	}
}
