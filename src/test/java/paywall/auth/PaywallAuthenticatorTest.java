package paywall.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.paywall.DispatchServer;

@RunWith(HttpClientTestRunner.class)
@Config(application = Application.class)
public class PaywallAuthenticatorTest {
    private DispatchServer server;
    private PaywallAuthenticator authenticator;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private final PaywallAccessListener listener = new PaywallAccessListener() {
        public void accessAllowed() { events.add("allowed"); }
        public void accessDenied(PaywallStatus status) { events.add(status.name()); }
    };

    private final SessionCallback session = new SessionCallback() {
        public void success() { events.add("loggedOut"); }
        public void error() { events.add("logoutError"); }
    };

    @Before
    public void setUp() throws Exception {
        server = new DispatchServer();
        String base = server.start(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        authenticator = new PaywallAuthenticator(activity, "digital", base, null, "https://publisher.example/forgot", null, null,
                "https://publisher.example/subscribe", "News", null, null);
        server.register("reader@news.example", "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tokenLoginAccessCheckAndLogout() {
        server.subscribe("reader@news.example");
        authenticator.startAccessCheck(listener);
        click(dialog(R.string.dispatch_pw_you_are_not_signed_in_text), AlertDialog.BUTTON_POSITIVE);
        login("reader@news.example", "secret");
        await("allowed");
        assertEquals("reader@news.example", authenticator.getUsername());

        authenticator.startAccessCheck(listener);
        await(() -> events.size() == 2);
        assertEquals("[allowed, allowed]", events.toString());

        authenticator.validateSession(session);
        await("loggedOut");
        assertNull(authenticator.getUsername());
        authenticator.startAccessCheck(listener);
        dialog(R.string.dispatch_pw_you_are_not_signed_in_text);
    }

    @Test
    public void refusesWrongPasswordNoSubscriptionAndExpiredSession() {
        authenticator.startAccessCheck(listener);
        click(dialog(R.string.dispatch_pw_you_are_not_signed_in_text), AlertDialog.BUTTON_POSITIVE);
        login("reader@news.example", "wrong");
        click(dialog(R.string.dispatch_pw_incorrect_login_title), AlertDialog.BUTTON_NEGATIVE);
        assertNull(authenticator.getUsername());

        login("reader@news.example", "secret");
        click(dialog(R.string.dispatch_pw_not_authorized_text), AlertDialog.BUTTON_NEGATIVE);
        await("PWPaywallStatusNotAuthorized");
        assertEquals("reader@news.example", authenticator.getUsername());

        server.subscribe("reader@news.example");
        server.expireSessions();
        authenticator.startAccessCheck(listener);
        click(dialog(R.string.dispatch_pw_you_are_not_signed_in_text), AlertDialog.BUTTON_NEGATIVE);
        await("PWPaywallStatusNotAuthenticated");
        authenticator.validateSession(session);
        await("logoutError");
        assertEquals("[PWPaywallStatusNotAuthorized, PWPaywallStatusNotAuthenticated, logoutError]", events.toString());
    }

    @Test
    public void loginKeepsThePasswordOutOfTheDeviceLog() {
        server.subscribe("reader@news.example");
        authenticator.startAccessCheck(listener);
        click(dialog(R.string.dispatch_pw_you_are_not_signed_in_text), AlertDialog.BUTTON_POSITIVE);
        login("reader@news.example", "secret");
        await("allowed");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, String.valueOf(item.msg).contains("secret"));
        }
    }

    private void login(String user, String password) {
        AlertDialog login = (AlertDialog) await(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.username) != null;
        });
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.button).performClick();
    }

    private AlertDialog dialog(int text) {
        String expected = org.robolectric.RuntimeEnvironment.getApplication().getString(text);
        return (AlertDialog) await(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.username) == null
                    && (expected.equals(String.valueOf(shadowOf(d).getMessage())) || expected.equals(String.valueOf(shadowOf(d).getTitle())));
        });
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(String event) {
        await(() -> events.contains(event));
    }

    private static Object await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return ShadowAlertDialog.getLatestAlertDialog();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("timed out");
    }
}
