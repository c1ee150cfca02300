/*
 * Shows a satellite map centred on an address passed as a JSON string argument, with a marker and
 * a zoom level that depends on the kind of address. onCreate requests the map asynchronously. All
 * the work happens in onMapReady, which reads the Mercator coordinates, converts them, adds the
 * marker and places the camera.
 */
package com.garteren.android.adacmap.fragments;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.garteren.android.adacmap.R;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.util.CoordUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AerialViewFragment extends SupportMapFragment implements OnMapReadyCallback {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		JSONObject address;
		
		try {
			address = new JSONObject((String)getArguments().get("com.garteren.android.adacmap.ADDRESS"));
		}
		catch (JSONException e) {
			throw new RuntimeException("Error parsing JSON address for aerial view", e);
		}
		
		// optDouble yields NaN for a missing key, which is how an absent second point is detected
		// below.
		double x = address.optDouble("Point1_X");
		double y = address.optDouble("Point1_Y");
		
		double x2 = address.optDouble("Point2_X");
		double y2 = address.optDouble("Point2_Y");
		
		// Averaging applies only when both second coordinates exist; for example, points (100,
		// 200) and (300, 400) give (200, 300).
		if (!Double.isNaN(x2) && !Double.isNaN(y2)) {
			// we have two coordinates -> calc mean value
			x = (x + x2) / 2;
			y = (y + y2) / 2;
		}
		
		Point location = CoordUtil.mercator2GeoDecimal(new Point(x, y));
		
		map.getUiSettings().setMapToolbarEnabled(false);
		map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        // The location layer is enabled only on API 23 and later, and only when fine location is
        // already granted; otherwise it is left off.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				map.setMyLocationEnabled(true);
			}
		}
        
		int zoomLevel = 13;
		// Street is checked first, so an address with both Street and POIID gets 16; with neither
		// key the zoom stays at 13.
		if (address.has("Street")) {
			// zoom street
			zoomLevel = 16;
		}
		else
		if (address.has("POIID")) {
			// zoom POI (should be more than street)
			zoomLevel = 17;
		}

		// y feeds latitude and x longitude, each divided by 100000.0; for example, a y of 5250000
		// becomes latitude 52.5.
		LatLng latLng = new LatLng(location.y / 100000.0, location.x / 100000.0);
		MarkerOptions options = new MarkerOptions();
		options.position(latLng);
		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_green_16));
		options.title(address.optString("Label"));
		map.addMarker(options);

		map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
	}
}
