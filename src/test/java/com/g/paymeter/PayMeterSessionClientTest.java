package com.g.paymeter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.paywall.SyncronexServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PayMeterSessionClientTest {
    private SyncronexServer server;
    private String authorizeUrl;
    private String signInUrl;
    private PayMeterSessionClient client;
    private final List<String> events = new ArrayList<>();

    private final PayMeterListener listener = new PayMeterListener() {
        public void payMeterContentAuthorized(PayMeterAgent agent, JSONObject response) { events.add("authorized"); }
        public void payMeterOffLineAccessAuthorized(String contentId) { events.add("offline"); }
        public void payMeterFailed(PayMeterAgent agent, PayMeterError error) { events.add("failed " + error.name()); }
        public void payMeterLoginSuccess(PayMeterAgent agent, JSONObject response) { events.add("loginSuccess"); }
        public void payMeterLoginFailed(PayMeterAgent agent, PayMeterError error) { events.add("loginFailed " + error.name()); }
        public void payMeterWarning(PayMeterAgent agent, JSONObject response) { events.add("warning"); }
        public void payMeterRequiresLogin(PayMeterAgent agent, JSONObject response) { events.add("requiresLogin"); }
    };

    @Before
    public void setUp() throws Exception {
        server = new SyncronexServer();
        String base = server.start(false);
        authorizeUrl = base + "/authorize";
        signInUrl = base + "/signin/%@";
        client = new PayMeterSessionClient(RuntimeEnvironment.getApplication(), "Android Phone");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void authorizeMetersAnonymousViewsThenRequiresLogin() {
        for (int i = 0; i < 4; i++)
            call(() -> client.authorize("androidapp", authorizeUrl, listener));
        assertEquals("[authorized, authorized, warning, requiresLogin]", events.toString());
        assertEquals("", client.getUserName());
    }

    @Test
    public void loginAuthorizesSubscriberAndSessionOutlivesClient() {
        server.register("reader@news.example", "secret");
        server.subscribe("reader@news.example");
        call(() -> client.login("reader@news.example", "secret", signInUrl, listener));
        call(() -> client.authorize("androidapp", authorizeUrl, listener));
        assertEquals("[loginSuccess, authorized]", events.toString());

        PayMeterSessionClient restored = new PayMeterSessionClient(RuntimeEnvironment.getApplication(), "Android Phone");
        assertEquals("reader@news.example", restored.getUserName());
        assertEquals(client.getSessionId(), restored.getSessionId());
    }

    @Test
    public void refusesWrongPasswordNoSubscriptionAndExpiredSession() {
        server.register("reader@news.example", "secret");
        call(() -> client.login("reader@news.example", "wrong", signInUrl, listener));
        call(() -> client.authorize("", authorizeUrl, listener));
        call(() -> client.login("reader@news.example", "secret", signInUrl, listener));
        call(() -> client.authorize("androidapp", authorizeUrl, listener));
        server.expireSessions();
        call(() -> client.authorize("androidapp", authorizeUrl, listener));
        assertEquals("[loginFailed PMErrHTTPLoginFailure, failed PMErrContentNotSpecified, loginSuccess,"
                + " failed PMErrInsufficientSubsLevel, requiresLogin]", events.toString());
    }

    private void call(Runnable request) {
        int before = events.size();
        request.run();
        long end = System.currentTimeMillis() + 10000;
        while (events.size() == before && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
