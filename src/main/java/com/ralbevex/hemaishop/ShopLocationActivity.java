/*
 * Control runs from onCreate's permission check to locate, either at once or through
 * onRequestPermissionsResult, then to searchPlaces with a last known fix or, failing that, with
 * the first live update from onLocationChanged. searchPlaces asks the Geocoder on a background
 * executor and posts the result back to the main thread, which replaces the snippets list and
 * refreshes the adapter. The tip text reports each stage: locating, no permission, location off,
 * or nothing found. Pending updates are dropped once a fix arrives or the screen is destroyed.
 */
package com.ralbevex.hemaishop;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralbevex.adapter.LocationAdapter;
import com.ralbevex.bean.Snippet;
import com.ralbevex.utils.AppExecutors;
import com.ralbevex.utils.log.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Picks the shop's location: finds the current position with the system LocationManager, lists
 * the places the Geocoder gives around it (the current one first) and returns the tapped one as a
 * Snippet in the "snippet" extra with RESULT_OK.
 */
public class ShopLocationActivity extends BaseActivity implements LocationListener {

    private static final String TAG = "ShopLocationActivity";
    private static final String MERCHANT_TAG = "[MERCHANT]" + TAG;
    /**
     * Checked in onRequestPermissionsResult so results of other requests are ignored.
     */
    private static final int REQUEST_CODE_PERMISSION = 1;
    /**
     * Upper bound handed to the Geocoder; it may return fewer addresses, or none.
     */
    private static final int MAX_PLACES = 10;

    /**
     * Handed to the adapter, which is told to refresh after each change; click positions index
     * into it, and only the main thread changes it.
     */
    private final List<Snippet> snippets = new ArrayList<>();
    private LocationAdapter adapter;
    private TextView tip;
    private LocationManager locationManager;
    private Geocoder geocoder;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_location);
        ((TextView) findViewById(R.id.tv_title)).setText("选择店铺位置");
        findViewById(R.id.iv_title_back).setOnClickListener(v -> finish());
        tip = findViewById(R.id.tv_tip);

        RecyclerView recycler = findViewById(R.id.rv_location);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LocationAdapter(snippets, this, true);
        adapter.setOnItemClickListener((view, position) -> {
            Intent data = new Intent();
            // The click position comes from the adapter, so it is valid for the list as last
            // refreshed.
            data.putExtra("snippet", snippets.get(position));
            setResult(RESULT_OK, data);
            finish();
        });
        recycler.setAdapter(adapter);
        // With the default locale the address fields come back in the device's language.
        geocoder = new Geocoder(this, Locale.getDefault());

        // Only coarse location is asked for; locate runs either here or after the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locate();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE_PERMISSION) {
            return;
        }
        // The result arrays are empty when the request is interrupted, which counts as a denial
        // here.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locate();
        } else {
            tip.setText("未获得定位权限，无法获取附近地点");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when locate never ran, for example after a denial; removing updates stops a pending
        // update from calling back after the screen is gone.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * The newest last known position of the permitted providers is used at once; without one, the
     * first update of the network provider (or else the first enabled one) is awaited.
     */
    @SuppressLint("MissingPermission")
    private void locate() {
        tip.setText("正在定位...");
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Passing true keeps only enabled providers, so an empty list means location is switched
        // off.
        List<String> providers = locationManager.getProviders(true);
        Location last = null;
        for (String provider : providers) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Keeps the fix with the latest time: a network fix at 1000 and a GPS fix at 2000
            // leave the GPS fix.
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        if (last != null) {
            searchPlaces(last);
        } else if (providers.isEmpty()) {
            tip.setText("请打开定位服务后重试");
        } else {
            // The network provider is preferred when enabled; otherwise the first enabled provider
            // is used.
            String provider = providers.contains(LocationManager.NETWORK_PROVIDER)
                    ? LocationManager.NETWORK_PROVIDER : providers.get(0);
            // Zero time and distance ask for the first fix as soon as possible; callbacks arrive
            // on the main looper, so they may touch views.
            locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Removing updates first makes the request one-shot, so searchPlaces runs once per locate.
        locationManager.removeUpdates(this);
        searchPlaces(location);
    }

    /**
     * Required by LocationListener; provider changes are not acted on.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * The Geocoder blocks on the network, so it runs off the main thread; the nearest address
     * comes first.
     */
    private void searchPlaces(Location location) {
        AppExecutors.getInstance().networkIO(() -> {
            // A local list, so the background thread never touches the list the adapter reads.
            List<Snippet> places = new ArrayList<>();
            try {
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), MAX_PLACES);
                if (addresses != null) {
                    for (Address address : addresses) {
                        // Callers join city, district, street and place name into one address.
                        places.add(new Snippet(text(address.getFeatureName()), text(address.getThoroughfare()),
                                text(address.getLocality()), text(address.getSubLocality())));
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                // On failure places stays empty, so the screen shows the not-found tip.
                LogUtils.d(MERCHANT_TAG, "geocoder failed", e);
            }
            // Views and the shared list may only be changed on the main thread.
            AppExecutors.getInstance().mainThread(() -> {
                snippets.clear();
                snippets.addAll(places);
                adapter.notifyDataSetChanged();
                // The text is always set but shown only when the search found nothing.
                tip.setText("未找到附近地点");
                tip.setVisibility(places.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
    }

    /**
     * The Geocoder leaves missing fields null; an empty string keeps "null" out of the joined
     * address.
     */
    private static String text(String s) {
        return s == null ? "" : s;
    }
}
