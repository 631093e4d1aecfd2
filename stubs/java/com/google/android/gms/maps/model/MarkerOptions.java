// Stand-in for Google Play services, written for this app: what a new marker is made from.
package com.google.android.gms.maps.model;

public class MarkerOptions {

	LatLng position;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}
}
