package com.h.paywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.paywall.TecnaviaServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeteredPaywallTest {
    private static final String APP = "testapp";
    private static final String BASE = "http://testapp.pw.paywall.example";
    private TecnaviaServer server;
    private MeteredPaywall paywall;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private final PaywallListener2 listener = new PaywallListener2() {
        public String ta_paywallCallbackActivityName() { return "com.h.paywall"; }
        public void ta_onInitPaywallSuccess(String appId, String[] info) { events.add("init"); }
        public void ta_onInitPaywallError(int status, String appId, String[] info) { events.add("initError " + status); }
        public void ta_onValidationSuccess(String appId, String aci, String[] info) { events.add("valid " + aci); }
        public void ta_onValidationFail(String appId, String aci, String[] info) { events.add("paywall " + aci); }
        public void ta_onValidationError(int status, String appId, String aci, String[] info) { events.add("error " + aci); }
        public void ta_onLogoutSuccess(String appId, String[] info) { events.add("logout"); }
        public void ta_onLogoutError(int status, String appId, String[] info) { events.add("logoutError " + status); }
        public void ta_onClosePaywall() { }
        public void ta_killAppFromPaywall() { events.add("kill"); }
    };

    @Before
    public void setUp() throws Exception {
        server = new TecnaviaServer();
        server.start("127.0.0.10", 80, false);
        Application app = RuntimeEnvironment.getApplication();
        MeteredPaywall.instance = null;
        MeteredPaywall.init(app, app.getSharedPreferences("ta_metered_paywall", 0));
        paywall = MeteredPaywall.getInstance();
        paywall.setListener(listener);
        paywall.initPaywall(APP, false, null);
        await("init");
        assertTrue(popup().contains("popup=paymentAlert"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void meteredValidationPopupsAndSubscriberLogin() throws Exception {
        server.register("reader@news.example", "secret");
        server.subscribe("reader@news.example");
        validate("20260101/fullstory/1", "valid");
        assertTrue(popup().contains("popup=productsLeft&ta_MACHINE_ID="));
        validate("20260101/fullstory/2", "valid");
        validate("20260101/fullstory/3", "valid");
        assertTrue(popup().contains("productsLeft=0"));
        validate("20260101/fullstory/1", "valid");
        validate("20260101/gallery/9", "valid");
        validate("20260101/fullstory/4", "paywall");

        String paywallPage = get(popup());
        String signIn = paywallPage.substring(paywallPage.indexOf("href=\"") + 6, paywallPage.indexOf("\">Sign in"));
        assertTrue(signIn.contains("popup=loginForm"));
        String form = get(BASE + signIn);
        String action = form.substring(form.indexOf("action=\"") + 8, form.indexOf("\"><input"));
        String location = post(BASE + action, "reader@news.example", "secret");
        assertTrue(location.startsWith("local://user_login?"));
        events.clear();
        paywall.onUserLoggedIn(params(location));
        await("valid 20260101/fullstory/4");
        validate("20260101/fullstory/5", "valid");

        paywall.logout(APP, false, null);
        await("logout");
        validate("20260101/fullstory/6", "paywall");
    }

    @Test
    public void refusesWrongPasswordAndNoSubscriptionAndExpiredSession() throws Exception {
        server.register("reader@news.example", "secret");
        String action = "/include_android4.php?service=popups&popup=login&ta_MACHINE_ID=m&ACI=";
        assertNull(post(BASE + action, "reader@news.example", "wrong"));

        for (int i = 1; i <= 3; i++)
            validate("20260101/fullstory/" + i, "valid");
        validate("20260101/fullstory/4", "paywall");
        String[] machine = popup().split("ta_MACHINE_ID=")[1].split("&");
        String location = post(BASE + action.replace("=m&", "=" + machine[0] + "&") + "20260101%2Ffullstory%2F4", "reader@news.example", "secret");
        assertTrue(location.contains("user_subscription=REGISTERED"));
        paywall.onUserLoggedIn(params(location));
        await("valid 20260101/fullstory/4");
        validate("20260101/fullstory/5", "valid");
        validate("20260101/fullstory/6", "paywall");

        server.expireSessions();
        events.clear();
        paywall.validateContent(APP, "20260101/fullstory/7", false, true, null);
        await("paywall 20260101/fullstory/7");
        assertEquals("[init, paywall 20260101/fullstory/7]", events.toString());
    }

    private void validate(String aci, String outcome) throws Exception {
        paywall.validateContent(APP, aci, false, true, null);
        await(outcome + " " + aci);
    }

    private String popup() {
        Intent intent;
        String url = null;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (!intent.getBooleanExtra("killPopup", false))
                url = intent.getStringExtra("URL");
        return url;
    }

    private static Hashtable<String, String> params(String location) {
        Uri uri = Uri.parse(location.replace("local://user_login?", "local://user_login/?"));
        Hashtable<String, String> params = new Hashtable<>();
        for (String name : uri.getQueryParameterNames())
            params.put(name, uri.getQueryParameter(name));
        return params;
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        return read(connection.getInputStream());
    }

    /** Submits the login form; the redirect's location, or null when the form comes back. */
    private static String post(String url, String user, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("user=" + URLEncoder.encode(user, "UTF-8") + "&password=" + password).getBytes("UTF-8"));
        }
        return connection.getResponseCode() == 302 ? connection.getHeaderField("Location") : null;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private void await(String event) {
        long end = System.currentTimeMillis() + 10000;
        while (!events.contains(event)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no " + event + " in " + events);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
