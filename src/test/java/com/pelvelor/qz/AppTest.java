/*
 * Robolectric tests of MainActivity startup and of its location command. The first checks the
 * folders created under the app's files directory, the URL loaded into the web view and the
 * storage permission requested. The second feeds in a GPS fix and a prepared geocoder address,
 * sends getlocationInfo through Page and checks each address field of the answer.
 */
package com.pelvelor.qz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startMakesFoldersLoadsPageAndAsksStoragePermission() {
        // With no answer names, Page registers no receiver, and only the started activity is used.
        MainActivity activity = new Page().activity;
        File dir = activity.getFilesDir();
        for (String name : new String[]{"record", "image", "video", "netImage", "temp"}) {
            // The folder name is the assertion message, so a failure names the missing folder.
            assertTrue(name, new File(dir, name).isDirectory());
        }
        String[] types = {"ycbh", "jssj", "cxsj", "ydm", "sjtz", "gylc", "cpmx", "gjsj", "bgs", "rzjhs", "dzht",
                "pj", "zfgw", "flws", "ylbl", "xlxw"};
        for (String type : types) {
            assertTrue(type, new File(dir, "other/" + type).isDirectory());
        }
        WebView webView = (WebView) activity.findViewById(100);//Cordova 给 web view 的 id
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void locationAnswersTheAddressOfTheLastFix() throws Exception {
        Page page = new Page("locationInfoCb");
        Context app = page.activity.getApplicationContext();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.98);
        fix.setLongitude(116.31);
        // Sets the fix that the location manager reports as its last one.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Address address = new Address(Locale.CHINA);
        address.setCountryName("中国");
        address.setAdminArea("北京市");
        address.setLocality("北京市");
        address.setSubLocality("海淀区");
        address.setThoroughfare("中关村大街");
        address.setAddressLine(0, "中国北京市海淀区中关村大街27号");
        // The geocoder is a private field of the location client, so reflection reaches it. Its
        // shadow then returns this address for any location.
        Field geocoder = page.activity.mLocationClient.getClass().getDeclaredField("geocoder");
        geocoder.setAccessible(true);
        shadowOf((Geocoder) geocoder.get(page.activity.mLocationClient)).setFromLocation(Collections.singletonList(address));

        page.send("getlocationInfo");
        Bundle b = page.last("locationInfoCb");
        assertEquals("中国", b.getString("country"));
        assertEquals("北京市", b.getString("province"));
        assertEquals("北京市", b.getString("city"));
        assertEquals("海淀区", b.getString("district"));
        assertEquals("中关村大街", b.getString("street"));
        assertEquals("中国北京市海淀区中关村大街27号", b.getString("locationDescribe"));
    }
}
