/*
 * Shows each ImageItem's bitmap in a grid tile. The superclass keeps the list and answers getItem,
 * and getView inflates the tile layout only when no recycled view is offered, then sets the
 * picture.
 */
package com.pelvitec.carserverapp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Photo grid adapter: each ImageItem is shown in the given tile layout.
 */
public class GridViewAdapter extends ArrayAdapter<ImageItem> {

	private Activity activity;
	private int layoutResourceId;

	public GridViewAdapter(Activity activity, int layoutResourceId, ArrayList<ImageItem> data) {
		super(activity, layoutResourceId, data);
		this.activity = activity;
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
		}
		// The tile layout needs an ImageView with the id image, or this lookup or cast fails.
		ImageView image = (ImageView) row.findViewById(R.id.image);
		image.setImageBitmap(getItem(position).getImage());
		return row;
	}
}
