/*
 * Adds, subtracts and reads points through OffersManager, which contacts the ad service. Each
 * result reaches the listener set in setUp as a Message whose data holds a method name and a JSON
 * parameter. expect takes these Messages one at a time, in arrival order. The tests also cover a
 * failed connection through a closed proxy port, the signature and random check in
 * PointResponseHandler, and the currency name that the page sets.
 */
package com.baidu.mobads.appoffers.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.baidu.mobads.appoffers.remote.util.Base64Codec;
import com.baidu.mobads.appoffers.remote.util.CommonUtil;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServiceStub;

@RunWith(RobolectricTestRunner.class)
public class PointsTest {
    /**
     * Records every request the ad service received, so the last test of the first method can
     * inspect the encoded query.
     */
    private AdServiceStub stub;
    private Application app;
    /**
     * Built once per test instance. It queues every Message the listener receives.
     */
    private final TestHost.Messages messages = new TestHost.Messages();

    @Before
    public void setUp() throws Exception {
        stub = TestHost.stub();
        app = TestHost.app();
        OffersManager.setAppSid("points-app");
        OffersManager.setPointsUpdateListener(messages);
    }

    /**
     * Waits up to 15 seconds, idling the main looper, for the next Message, then compares its
     * method and method_param.
     */
    private void expect(String method, String json) throws InterruptedException {
        Bundle data = messages.next().getData();
        assertEquals(method, data.getString("method"));
        assertEquals(json, data.getString("method_param"));
    }

    @Test
    public void addSubAndGetPointsReachTheServerForTheUser() throws Exception {
        OffersManager.setUserName("alice");
        OffersManager.addPoints(app, 10);
        expect("getPointSuccess", "{\"point\":10}");
        OffersManager.getPoints(app);
        expect("getPointSuccess", "{\"point\":10}");
        OffersManager.subPoints(app, 4);
        expect("getPointSuccess", "{\"point\":6}");

        // Taking 7 from 6 would go below zero, so the result is a failure carrying ERROR_NEGATIVE.
        // The next getPoints shows the balance is still 6.
        OffersManager.subPoints(app, 7);
        expect("getPointFailed", "{\"desc\":\"" + PointResponseHandler.ERROR_NEGATIVE + "\"}");
        OffersManager.getPoints(app);
        expect("getPointSuccess", "{\"point\":6}");

        // Picks the last request with a wallpoint parameter, which is the getPoints call. The
        // offset 10 is the length of "wallpoint=", and the rest decodes into a query with t=p that
        // ends in u=alice.
        String last = stub.requests.stream().filter(r -> r.contains("wallpoint=")).reduce((a, b) -> b).get();
        String query = TestHost.decode(last.substring(last.indexOf("wallpoint=") + 10));
        assertTrue(query, query.startsWith("t=p&") || query.contains("&t=p&"));
        assertTrue(query, query.endsWith("&u=alice"));

        // Balances are kept per user, so bob starts at 0 while alice has 6.
        OffersManager.setUserName("bob");
        OffersManager.getPoints(app);
        expect("getPointSuccess", "{\"point\":0}");
    }

    @Test
    public void unreachableServerReportsAFailure() throws Exception {
        int closed;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there.
        // With the proxy pointed at it, the connection fails with a message mentioning Connect.
        // The next setUp's stub() call restores the proxy port.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(closed));
        OffersManager.getPoints(app);
        Bundle data = messages.next().getData();
        assertEquals("getPointFailed", data.getString("method"));
        assertTrue(data.getString("method_param").contains("Connect"));
    }

    @Test
    public void replyIsCheckedForItsSignatureAndRandom() {
        String token = PointsUtil.getInstance().getToken();
        // A valid signature is the md5 of "points,random,token", here "25,777," followed by the
        // token.
        String good = CommonUtil.md5("25,777," + token);
        String[] result = new String[1];
        PointResponseHandler.ResponseHandlerListener listener = new PointResponseHandler.ResponseHandlerListener() {
            public void getPointSuccess(int point) {
                result[0] = "success " + point;
            }

            public void getPointFailed(String desc) {
                result[0] = desc;
            }
        };
        // The handler does its work in the constructor and calls the listener before returning, so
        // result[0] can be read on the next line.
        new PointResponseHandler(reply(25, "777", good), "777", listener);
        assertEquals("success 25", result[0]);
        // Swapping every copy of the first signature character for 'x' breaks the md5 match and
        // yields ERROR_CHECK.
        new PointResponseHandler(reply(25, "777", good.replace(good.charAt(0), 'x')), "777", listener);
        assertEquals(PointResponseHandler.ERROR_CHECK, result[0]);
        // A correctly signed reply still fails when the random it carries (777) differs from the
        // one expected (778).
        new PointResponseHandler(reply(25, "777", good), "778", listener);
        assertEquals(PointResponseHandler.ERROR_CHECK, result[0]);
    }

    private static String reply(int points, String random, String sign) {
        // A reply is the SDK's Base64 of a JSON object with the points "p", the random "r" and the
        // signature "sg".
        return Base64Codec.encode("{\"p\":" + points + ",\"r\":\"" + random + "\",\"sg\":\"" + sign + "\"}");
    }

    @Test
    public void currencyNameIsTheOneThePageGave() {
        // No WebView is passed. openPointMode only stores the currency name, so no answer to a
        // page is needed.
        JsInterface bridge = new JsInterface(app, null, true, "");
        bridge.openPointMode("{\"currencyName\":\"gold coins\"}");
        assertEquals("gold coins", OffersManager.getCurrencyName(app));
    }
}
