// Stand-in for Google Play services, written for this app: a change of the camera, as a new
// target and/or zoom or as a whole position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {

	private final CameraPosition position;
	private final LatLng target;
	private final Float zoom;

	CameraUpdate(CameraPosition position, LatLng target, Float zoom) {
		this.position = position;
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition apply(CameraPosition current) {
		if (position != null)
			return position;
		return new CameraPosition(target != null ? target : current.target, zoom != null ? zoom : current.zoom,
				current.tilt, current.bearing);
	}
}
