// 百度定位 SDK 的替身（stand-in for Baidu's location SDK）：交给 Android 的 LocationManager 和 Geocoder。
// start() 取最近一次定位（先 GPS，再网络），需要地址时用 Geocoder 转成地址，交给监听者；没有定位则什么也不发。
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Each start() call hands at most one result to the listeners, synchronously on the calling
 * thread, and that includes the blocking Geocoder lookup. Baidu's client works asynchronously
 * instead, and it also reports failures to the listener with an error location type.
 */
public class LocationClient {
    private final Context context;
    private final Geocoder geocoder;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<BDAbstractLocationListener>();
    private LocationClientOption option = new LocationClientOption();

    public LocationClient(Context context) {
        this.context = context;
        this.geocoder = new Geocoder(context);
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix;
        try {
            fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (fix == null) {
                fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            return;
        }
        if (fix == null) {
            return;
        }
        Address address = null;
        if (option.isNeedAddress) {
            try {
                List<Address> found = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    address = found.get(0);
                }
            } catch (IOException e) {
                e.printStackTrace();//转不出地址，就只交出没有地址的定位
            }
        }
        BDLocation location = new BDLocation(address);
        for (BDAbstractLocationListener listener : new ArrayList<BDAbstractLocationListener>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }
}
