package com.ellenor.scrapbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Stand-in for a map screen: a map renderer is not rebuilt, the location is shown as text.
 * Started by FriendTalkActivity (request SHOW_MAP) with extras "LatLng" ("lat,lng", or "prazno"
 * for a new pick) and "NewMap" (1 pick, 0 show). With NewMap 1 the device's last known location
 * is returned on send as extra "loc" = "lat,lng" with RESULT_OK; with NewMap 0 the given location
 * is only shown.
 */
public class MapsActivity extends Activity {
	private TextView txtLocation;
	private Button btnSend, btnBack;
	private Location location;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps);

		txtLocation = (TextView) findViewById(R.id.maps_location);
		btnSend = (Button) findViewById(R.id.maps_send);
		btnBack = (Button) findViewById(R.id.maps_back);

		int newMap = getIntent().getIntExtra("NewMap", 0);

		if (newMap == 1) {
			location = getLastLocation();
			if (location != null)
				txtLocation.setText(location.getLatitude() + "," + location.getLongitude());
			else
				Toast.makeText(getApplicationContext(), "Your location is not available", Toast.LENGTH_SHORT).show();

			btnSend.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (location == null)
						location = getLastLocation();

					if (location == null) {
						Toast.makeText(getApplicationContext(), "Your location is not available", Toast.LENGTH_SHORT).show();
					} else {
						Intent data = new Intent();
						data.putExtra("loc", location.getLatitude() + "," + location.getLongitude());
						setResult(RESULT_OK, data);
						finish();
					}
				}
			});
		} else {
			txtLocation.setText(getIntent().getStringExtra("LatLng"));
			btnSend.setVisibility(View.GONE);
		}

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	// The last known location from GPS, then from the network provider; null when there is none
	private Location getLastLocation() {
		Location last = null;
		try {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (last == null)
				last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return last;
	}
}
