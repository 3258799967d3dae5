// 百度定位 SDK 的替身（stand-in for Baidu's location SDK）：一次定位结果，地址来自 android.location.Geocoder。
package com.baidu.location;

import android.location.Address;

/**
 * Each getter reads one field of the Android Address, and gives null when no address was geocoded.
 */
public class BDLocation {
    private final Address address;

    BDLocation(Address address) {
        this.address = address;
    }

    public String getAddrStr() {
        return address == null ? null : address.getAddressLine(0);
    }

    public String getCountry() {
        return address == null ? null : address.getCountryName();
    }

    public String getProvince() {
        return address == null ? null : address.getAdminArea();
    }

    public String getCity() {
        return address == null ? null : address.getLocality();
    }

    public String getDistrict() {
        return address == null ? null : address.getSubLocality();
    }

    public String getStreet() {
        return address == null ? null : address.getThoroughfare();
    }
}
