// Stand-in for Google Play services, written for this app: a marker on the map.
package com.google.android.gms.maps.model;

public class Marker {

	private final String id;
	private final LatLng position;
	private String title;
	private String snippet;

	public Marker(String id, MarkerOptions options) {
		this.id = id;
		this.position = options.position;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}
}
