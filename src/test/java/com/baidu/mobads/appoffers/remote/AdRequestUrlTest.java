/*
 * Checks the ad request URL that DeviceManager builds. The whole query travels encoded in a single
 * code2 parameter, and device facts land in their own query parameters. Each test sets the state
 * it needs before building: an app id, or a granted coarse-location permission and a fake GSM
 * cell.
 */
package com.baidu.mobads.appoffers.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdRequestUrlTest {

    @Test
    public void code2CarriesTheQueryWithTheAppId() {
        Context context = RuntimeEnvironment.getApplication();
        OffersManager.setAppSid("app42");
        String url = DeviceManager.createAdReqURL(context, 3, "http://example.test/ads", "1.0");
        assertTrue(url.startsWith("http://example.test/ads?code2="));
        // Android's getQueryParameter turns + into a space, so spaces are turned back into +
        // before TestHost.decode. The decoded text must equal the query built directly.
        String query = TestHost.decode(Uri.parse(url).getQueryParameter("code2").replace(' ', '+'));
        assertEquals(DeviceManager.createAdReqQuery(context, 3, "1.0"), query);
        assertTrue(query.contains("&appid=app42&"));
        assertTrue(query.contains("&g=&"));
    }

    @Test
    public void adSpaceAndCellTowerGoIntoTheirOwnParameters() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(7, 4321);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
        String query = DeviceManager.createAdReqQuery(context, 3, "1.0");
        // the default screen is 320 px wide, so the banner is 320 x 48
        assertTrue(query, query.contains("&w=320&h=48&"));
        // The cell id, the LAC and a final 0 are joined by underscores, so cid 4321 and LAC 7 give
        // 4321_7_0.
        assertTrue(query, query.contains("&cid=4321_7_0&"));
    }
}
