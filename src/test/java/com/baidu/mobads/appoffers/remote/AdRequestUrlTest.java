package com.baidu.mobads.appoffers.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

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
        String query = TestHost.decode(Uri.parse(url).getQueryParameter("code2").replace(' ', '+'));
        assertEquals(DeviceManager.createAdReqQuery(context, 3, "1.0"), query);
        assertTrue(query.contains("&appid=app42&"));
        assertTrue(query.contains("&g=&"));
    }
}
