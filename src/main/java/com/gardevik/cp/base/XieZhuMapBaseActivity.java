/*
 * Base activity that adds a device location string for its subclasses, on top of the shared base
 * activity. checkPermissions asks only for the permissions not yet granted; startLocation seeds
 * locationStr from the newest last-known fix, then registers one listener for GPS and network
 * updates on the main looper. Each fix first becomes a "lat, lng" string and then, on a background
 * thread, is replaced by a geocoded address if one arrives before a newer fix. stopLocation
 * unregisters the listener and leaves the last value, and onDestroy calls it so updates never
 * outlive the activity.
 */
package com.gardevik.cp.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.gardevik.cp.util.LogMgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 带定位的 BaseActivity：在 XieZhuBaseActivity 的基础上提供当前位置 locationStr
 * (表单中拍照、选图时加在图片水印上)。
 * <p>
 * 页面在 onCreate 中调用 checkPermissions(needPermissions) 申请定位、存储和相机权限；
 * 需要位置时调用 startLocation()，用完后 stopLocation()，页面销毁时也会停止。
 * 位置取自系统的 GPS/网络定位，能解析出地址时为地址，否则为 "纬度, 经度"。
 */
public class XieZhuMapBaseActivity extends XieZhuBaseActivity {

    /** 申请权限的请求码(与子类自己使用的请求码区分) */
    private static final int REQUEST_CODE_PERMISSIONS = 100;

    /** 定位更新的最小间隔(毫秒)和最小距离(米) */
    private static final long LOCATION_MIN_TIME = 2000;
    /**
     * Passed to requestLocationUpdates: no update sooner than two seconds, and none for movement
     * under ten metres.
     */
    private static final float LOCATION_MIN_DISTANCE = 10;

    /** 页面需要的权限：定位、存储、相机 */
    protected String[] needPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    /** 当前位置(地址或 "纬度, 经度")，还没有定位结果时为 null */
    public volatile String locationStr;

    /**
     * Fetched lazily on the first startLocation and then kept.
     */
    private LocationManager mLocationManager;
    /**
     * Guards against registering the listener twice; it becomes true only when at least one
     * provider was actually registered.
     */
    private boolean isLocating;

    /** 保护 locationStr 的写入；mLocationSeq 为最近一次定位结果的序号 */
    private final Object mLocationLock = new Object();
    /**
     * Incremented under mLocationLock on every fix, so a geocoding thread can tell whether its fix
     * is still the latest.
     */
    private int mLocationSeq;

    /**
     * Only position changes matter; provider status and on/off events are ignored.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * 申请还没有授予的权限(6.0 以下安装时已授予，不申请)
     */
    protected void checkPermissions(String... permissions) {
        // Below Android 6.0 permissions are granted at install time, so there is nothing to
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissions == null) {
            return;
        }
        List<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            // Only the permissions that are not yet granted are collected, so a user who already
            // allowed some is not asked again.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (!denied.isEmpty()) {
            // Results come back to onRequestPermissionsResult with request code 100.
            ActivityCompat.requestPermissions(this, denied.toArray(new String[denied.size()]),
                    REQUEST_CODE_PERMISSIONS);
        }
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse location is enough for the providers to report fixes.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 开始定位：先用最近一次的定位结果，再监听 GPS 和网络定位的更新。没有定位权限时不定位
     */
    @SuppressWarnings("MissingPermission")
    public void startLocation() {
        // Without permission it logs and returns, leaving locationStr as it was.
        if (!hasLocationPermission()) {
            LogMgr.w("XieZhuMapBaseActivity.startLocation: no location permission");
            return;
        }
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        // A repeat call while updates are registered does nothing, so the listener is never added
        // twice.
        if (mLocationManager == null || isLocating) {
            return;
        }
        try {
            Location last = null;
            // Only enabled providers are asked; the newest of their cached fixes gives an
            // immediate value before any live update arrives.
            for (String provider : mLocationManager.getProviders(true)) {
                Location location = mLocationManager.getLastKnownLocation(provider);
                // Example: a GPS fix timed 100 and a network fix timed 250 keep the network fix,
                // as the later one.
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            if (last != null) {
                updateLocation(last);
            }
            // GPS and network are tried separately; if both exist and are enabled, the same
            // listener receives updates from both.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (mLocationManager.getAllProviders().contains(provider) && mLocationManager.isProviderEnabled(provider)) {
                    // Delivering on the main looper means onLocationChanged runs on the UI thread
                    // whichever thread called startLocation.
                    mLocationManager.requestLocationUpdates(provider, LOCATION_MIN_TIME, LOCATION_MIN_DISTANCE,
                            mLocationListener, Looper.getMainLooper());
                    isLocating = true;
                }
            }
        } catch (SecurityException e) {
            // Permission can be revoked between the check and the request, which surfaces here as
            // a SecurityException; the method then only logs.
            LogMgr.e("XieZhuMapBaseActivity.startLocation: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            LogMgr.e("XieZhuMapBaseActivity.startLocation: " + e.getMessage());
        }
    }

    /**
     * 停止定位，locationStr 保留最后的结果
     */
    public void stopLocation() {
        // removeUpdates is called only when something was registered.
        if (mLocationManager != null && isLocating) {
            mLocationManager.removeUpdates(mLocationListener);
        }
        // Cleared in every case so a later startLocation registers again.
        isLocating = false;
    }

    /**
     * 先记下坐标，再在后台线程中解析地址，解析成功后换成地址
     */
    private void updateLocation(final Location location) {
        // A null fix, such as a provider with no cached location, is ignored.
        if (location == null) {
            return;
        }
        final int seq;
        synchronized (mLocationLock) {
            // The sequence number is taken and the coordinate string written under one lock, so a
            // geocoder result for an older fix can never overwrite this value.
            seq = ++mLocationSeq;
            // Locale.US keeps a dot as the decimal mark; for example latitude 31.2304161 and
            // longitude 121.4737012 become "31.230416, 121.473701".
            locationStr = String.format(Locale.US, "%.6f, %.6f", location.getLatitude(), location.getLongitude());
        }
        // Without a geocoder backend the coordinate string stays as the final value.
        if (!Geocoder.isPresent()) {
            return;
        }
        // Locale.CHINA asks the geocoder for addresses in Chinese.
        final Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.CHINA);
        // getFromLocation performs network I/O and blocks, so it runs on a separate thread rather
        // than the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        String address = addressText(addresses.get(0));
                        if (address.length() > 0) {
                            synchronized (mLocationLock) {
                                // Example: fix 3 starts geocoding, then fix 4 arrives; when fix
                                // 3's address returns mLocationSeq is 4, so it is dropped and fix
                                // 4's value stays.
                                if (seq == mLocationSeq) {
                                    locationStr = address;
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    LogMgr.e("XieZhuMapBaseActivity.updateLocation: " + e.getMessage());
                } catch (IllegalArgumentException e) {
                    LogMgr.e("XieZhuMapBaseActivity.updateLocation: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Joins every address line with no separator and trims the result; an address with no usable
     * lines yields an empty string, which the caller does not store.
     */
    private static String addressText(Address address) {
        StringBuilder builder = new StringBuilder();
        // The upper bound is inclusive, since getMaxAddressLineIndex returns the last index, not a
        // count.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            if (line != null) {
                builder.append(line);
            }
        }
        return builder.toString().trim();
    }

    @Override
    protected void onDestroy() {
        // Unregistering before the base class tears down keeps the location service from holding a
        // listener of a destroyed activity.
        stopLocation();
        super.onDestroy();
    }
}
