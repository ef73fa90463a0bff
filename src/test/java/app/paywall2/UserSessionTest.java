package app.paywall2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.R;

import app.paywall.request.UserProfile;
import app.paywall.response.AuthResponse;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.paywall.StlServer;

@RunWith(HttpClientTestRunner.class)
public class UserSessionTest {
    private StlServer server;
    private String host;
    private Activity activity;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private final ResponseCallback<UserProfile> login = (session, profile, error) ->
            events.add(error != null ? "loginError" : profile == null ? "noProfile"
                    : profile.hasUserId() ? "user " + profile.getScreenName() : "refused " + profile.getMessage());
    private final ResponseCallback<AuthResponse> auth = (session, response, error) ->
            events.add(error != null ? "authError" : "authorized " + response.isAuthorized());

    @Before
    public void setUp() throws Exception {
        server = new StlServer();
        host = server.start(true).substring("https://".length());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server.register("reader@news.example", "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginAuthorizationAndLogout() {
        UserSession session = session("test-auth-key");
        session.authenticate(auth);
        assertEquals("[authorized false]", events.toString());

        server.subscribe("reader@news.example");
        call(() -> session.login("reader@news.example", "secret", login));
        assertTrue(session.isLoggedIn());
        call(() -> session.authenticate(auth));
        assertTrue(session("test-auth-key").isLoggedIn());
        assertEquals("[authorized false, user reader, authorized true]", events.toString());

        session.logout();
        assertFalse(session.isLoggedIn());
        session.authenticate(auth);
        assertEquals("authorized false", events.get(3));
    }

    @Test
    public void refusesWrongPasswordPartnerKeyNoSubscriptionAndExpiredSession() {
        call(() -> session("test-auth-key").login("reader@news.example", "wrong", login));
        call(() -> session("other-key").login("reader@news.example", "secret", login));
        assertEquals("[refused Failed to authenticate, refused Invalid API credentials]", events.toString());
        assertFalse(session("test-auth-key").isLoggedIn());

        events.clear();
        UserSession session = session("test-auth-key");
        call(() -> session.login("reader@news.example", "secret", login));
        call(() -> session.authenticate(auth));
        assertFalse(session.isLoggedIn());

        server.subscribe("reader@news.example");
        call(() -> session.login("reader@news.example", "secret", login));
        server.expireSessions();
        call(() -> session.authenticate(auth));
        assertFalse(session.isLoggedIn());
        assertEquals("[user reader, authorized false, user reader, authorized false]", events.toString());
    }

    @Test
    public void unreachableLoginServiceIsReportedOnceAsAnError() throws Exception {
        server.stop();
        call(() -> session("test-auth-key").login("reader@news.example", "secret", login));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[loginError]", events.toString());
    }

    @Test
    public void presenterLogsInThroughDialogOrShowsRefusal() {
        UserSession session = session("test-auth-key");
        PaywallPresenter presenter = presenter();
        session.authenticate(presenter);
        submit("reader@news.example", "secret");
        await(() -> events.contains("unauthorizedAfterLogin"));
        assertEquals("[hide, hide, unauthorizedAfterLogin]", events.toString());

        events.clear();
        server.subscribe("reader@news.example");
        session.logout();
        session.authenticate(presenter());
        AlertDialog refused = submit("reader@news.example", "wrong");
        await(() -> ((TextView) refused.findViewById(R.id.tvLoginMsg)).length() > 0);
        assertTrue(refused.isShowing());
        session.authenticate(presenter());
        submit("reader@news.example", "secret");
        await(() -> events.contains("show"));
        assertEquals("[hide, hide, show]", events.toString());

        session.logout();
        session.authenticate(presenter());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("[hide, hide, show, hide, canceled]", events.toString());
    }

    private UserSession session(String partnerKey) {
        return new UserSession(activity, "app-key", host, "reader", host, "test-partner", partnerKey);
    }

    private PaywallPresenter presenter() {
        return new PaywallPresenter(activity) {
            public void showContent() { events.add("show"); }
            public void hideContent() { events.add("hide"); }
            public void onError(Throwable error) { events.add("error"); }
            public void onUnauthorizedAfterLogin() { events.add("unauthorizedAfterLogin"); }
            public void onDialogCanceled() { events.add("canceled"); }
        };
    }

    private static AlertDialog submit(String user, String password) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.etUserName)).setText(user);
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private void call(Runnable request) {
        int before = events.size();
        request.run();
        await(() -> events.size() > before);
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("timed out");
    }
}
