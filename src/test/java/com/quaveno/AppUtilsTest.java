/*
 * Checks two AppUtils helpers against real inputs. requestUrlAsync must reach a local HTTP server
 * with a GET carrying the whole path and query. getCountryCode must take the SIM country, then the
 * network country, then the locale, in upper case.
 */
package com.quaveno;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    @Test
    public void requestUrlAsyncSendsAGetToTheServer() throws Exception {
        final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
            // Recorded after the reply is sent. The request runs off the test thread, so poll
            // waits up to ten seconds, and a null result fails the check.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        });
        server.start();
        try {
            AppUtils.requestUrlAsync("http://127.0.0.1:" + server.getAddress().getPort() + "/ping?id=7");
            assertEquals("GET /ping?id=7", requests.poll(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }

    @Test
    @Config(qualifiers = "es-rMX")
    public void countryCodeTakesTheSimThenTheNetworkThenTheLocale() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setSimCountryIso("de");
        telephony.setNetworkCountryIso("fr");
        assertEquals("DE", AppUtils.getCountryCode(app));
        // A blank SIM value counts as absent.
        telephony.setSimCountryIso(" ");
        assertEquals("FR", AppUtils.getCountryCode(app));
        telephony.setNetworkCountryIso("");
        assertEquals("MX", AppUtils.getCountryCode(app));
    }
}
