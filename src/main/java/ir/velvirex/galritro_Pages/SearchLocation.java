/*
 * Shows a map for picking a search area. The camera opens at the centre and zoom last saved in
 * shared preferences, and a my-location control moves it to the device's position. The search card
 * saves the visible bounds, centre and zoom as strings, then starts Operations.SearchAsync and
 * closes. A my-location click chains a permission check, a location-settings check and a single
 * location update; when the permission request or the settings dialog comes back positive,
 * onRequestPermissionsResult or onActivityResult clicks the same control again to retry. Those two
 * listeners are attached in asyncMap, so they work only once onMapReady has run.
 */
package ir.velvirex.galritro_Pages;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import ir.velvirex.R;
import ir.velvirex.galritro_Operations.Operations;

public class SearchLocation extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback {
    TextView back;
    CardView cardSearch;
    RelativeLayout locationRelative;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Request codes that route the permission reply and the settings-dialog result back into this
     * activity; they must differ from each other.
     */
    private static final int PERMISSIONS_REQUEST_MY_LOCATION = 2;
    public static final int REQUEST_CHECK_SETTINGS = 3;

    /**
     * Set in asyncMap just before the search card's listener is attached, so a search click never
     * finds it null.
     */
    GoogleMap mMap;
    private SupportMapFragment mapFragment;

    private void findView() {
        back = findViewById(R.id.back);
        cardSearch = findViewById(R.id.card_search);
        locationRelative = findViewById(R.id.my_location_relative);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
    }

    private void initValue() {
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        back.setOnClickListener(this);
        // getMapAsync calls onMapReady later on the main thread, which is why map setup continues
        // in asyncMap.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Operations.setStatusBarColored(this);
        setContentView(R.layout.activity_search_location);

        findView();
        initValue();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        asyncMap(googleMap);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
                break;
            case R.id.card_search:
                // Reads the region visible at the moment of the tap; for example, a view spanning
                // latitudes 35.6 to 35.8 saves southLatitude "35.6" and northLatitude "35.8".
                LatLngBounds latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;

                // Each value is saved as a string with its own apply; latitude, longitude and zoom
                // are the keys asyncMap reads, so the next visit opens where this search was made.
                Operations.getSharedPreferences().edit().putString("southLatitude", String.valueOf(latLngBounds.southwest.latitude)).apply();
                Operations.getSharedPreferences().edit().putString("southLongitude", String.valueOf(latLngBounds.southwest.longitude)).apply();
                Operations.getSharedPreferences().edit().putString("northLatitude", String.valueOf(latLngBounds.northeast.latitude)).apply();
                Operations.getSharedPreferences().edit().putString("northLongitude", String.valueOf(latLngBounds.northeast.longitude)).apply();
                Operations.getSharedPreferences().edit().putString("latitude", String.valueOf(mMap.getCameraPosition().target.latitude)).apply();
                Operations.getSharedPreferences().edit().putString("longitude", String.valueOf(mMap.getCameraPosition().target.longitude)).apply();
                Operations.getSharedPreferences().edit().putString("zoom", String.valueOf(mMap.getCameraPosition().zoom)).apply();

                SearchPager.locationText.setText(getResources().getString(R.string.search_within_the_desired_range));
                // The stored task is started only if one is set; any exception from starting it,
                // such as a task that has already run, is swallowed and the screen still closes.
                try {
                    if (Operations.SearchAsync != null)
                        Operations.SearchAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                } catch (Exception ex) {
                }

                // Closes with a plain finish(), without the enter_back/exit_back transition that
                // the back control uses.
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK means location was turned on from the resolution dialog; clicking again
        // re-runs the whole chain, which now reaches the location request.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == RESULT_OK) {
                locationRelative.callOnClick();
            }
        }
    }

    private void asyncMap(GoogleMap googleMap) {
        mMap = googleMap;
        // The map's built-in location button and toolbar are hidden; the layout's own my-location
        // control replaces the button.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);

        // One high-accuracy request serves both the settings check and the later location update.
        final LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        // setAlwaysShow(true) asks Play services to show the enable-location dialog without a
        // "never" choice.
        builder.setAlwaysShow(true);
        final LocationSettingsRequest locationSettingsRequest = builder.build();
        final SettingsClient settingsClient = LocationServices.getSettingsClient(this);

        locationRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fine and coarse must already be granted; otherwise the else branch asks for
                // both, and onRequestPermissionsResult clicks this control again.
                if (ActivityCompat.checkSelfPermission(SearchLocation.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(SearchLocation.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(locationSettingsRequest);
                        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                            @Override
                            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                                // All location settings are satisfied. The client can initialize
                                // location requests here.
                                if (ActivityCompat.checkSelfPermission(SearchLocation.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                        ActivityCompat.checkSelfPermission(SearchLocation.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }
                                // Updates arrive on the current thread's looper, the main one
                                // here, because Task success listeners added without an executor
                                // run on the main thread.
                                mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, new LocationCallback() {
                                            @Override
                                            public void onLocationResult(LocationResult locationResult) {
                                                // Updates are removed on the first callback either
                                                // way, so this yields one fix at most; a result with
                                                // no location leaves the camera where it is.
                                                if (locationResult.getLastLocation() == null) {
                                                    mFusedLocationProviderClient.removeLocationUpdates(this);
                                                } else {
                                                    mFusedLocationProviderClient.removeLocationUpdates(this);
                                                    // Animates the camera from its current view to the
                                                    // fix, centred at zoom level 15.
                                                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude()), 15));
                                                }
                                            }
                                        },
                                        Looper.myLooper());
                            }
                        });
                        task.addOnFailureListener(SearchLocation.this, new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // Only RESOLUTION_REQUIRED opens the dialog, whose answer comes
                                // back through onActivityResult; any other status code ends the
                                // click with no visible effect.
                                int statusCode = ((ApiException) e).getStatusCode();
                                if (statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
                                    // Location settings are not satisfied, but this can be fixed
                                    // by showing the user a dialog.
                                    try {
                                        // Show the dialog by calling startResolutionForResult(),
                                        // and check the result in onActivityResult().
                                        ResolvableApiException resolvable = (ResolvableApiException) e;
                                        resolvable.startResolutionForResult(SearchLocation.this, REQUEST_CHECK_SETTINGS);
                                    } catch (IntentSender.SendIntentException sendEx) {
                                        // Ignore the error.
                                    }
                                }
                            }
                        });


                    } catch (Exception e) {
                    }
                } else {
                    ActivityCompat.requestPermissions(SearchLocation.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_MY_LOCATION);
                }
            }
        });

        cardSearch.setOnClickListener(this);

        SharedPreferences sharedPreferences = Operations.getSharedPreferences();
        // The saved strings are parsed back into numbers; when a key is missing,
        // Operations.latitude, longitude and zoom give the starting view, and moveCamera jumps
        // there without animating.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(sharedPreferences.getString("latitude", Operations.latitude)), Double.parseDouble(sharedPreferences.getString("longitude", Operations.longitude))), Float.parseFloat(sharedPreferences.getString("zoom", Operations.zoom))));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_MY_LOCATION) {
            // Only the first result is checked, which belongs to fine location as the first
            // permission requested; the repeated click then tests both permissions again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationRelative.callOnClick();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default handling finishes the activity, the back control's handler also runs
        // and applies the enter_back/exit_back transition.
        back.callOnClick();
    }
}
