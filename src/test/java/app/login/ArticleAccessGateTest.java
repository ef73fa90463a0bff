package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowToast;

import standin.paywall.WehcoServer;

@RunWith(HttpClientTestRunner.class)
@Config(application = Application.class)
public class ArticleAccessGateTest {
    private WehcoServer server;
    private String base;
    private Activity activity;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        server = new WehcoServer();
        base = server.start(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server.register("reader@news.example", "s&cret#1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void freeViewsPerMonthThenLoginDialogThenLogout() {
        ArticleAccessGate gate = new ArticleAccessGate(activity, 2, new DefaultLoginProvider(base + "/verify?pub=1", base + "/register"));
        assertTrue(gate.requestArticleAccess("a", event("granted"), event("denied")));
        assertTrue(gate.requestArticleAccess("b", event("granted"), event("denied")));
        assertTrue(gate.requestArticleAccess("a", event("granted"), event("denied")));
        assertFalse(gate.requestArticleAccess("c", event("granted"), event("denied")));

        AlertDialog dialog = loginDialog();
        submit(dialog, "reader@news.example", "s&cret#1");
        await(() -> events.contains("granted"));
        assertFalse(dialog.isShowing());
        assertTrue(gate.isLoggedIn());
        assertTrue(gate.requestArticleAccess("d", event("granted"), event("denied")));

        gate.logout();
        assertFalse(gate.isLoggedIn());
        assertFalse(gate.requestArticleAccess("e", event("granted"), event("denied")));
        loginDialog().findViewById(R.id.button_cancel).performClick();
        assertEquals("[granted, denied]", events.toString());
    }

    @Test
    public void refusesWrongPasswordInDialogAndThroughPostedLogin() {
        ArticleAccessGate gate = new ArticleAccessGate(activity, 0, new UrlLoginProvider(base + "/auth", null));
        assertFalse(gate.requestArticleAccess("a", event("granted"), event("denied")));
        AlertDialog dialog = loginDialog();
        submit(dialog, "reader@news.example", "wrong");
        await(() -> activity.getString(R.string.wehco_error_message).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.button_login).isEnabled());
        assertFalse(gate.isLoggedIn());

        gate.login("reader@news.example", "wrong", event("loggedIn"), event("loginFailed"));
        await(() -> events.contains("loginFailed"));
        assertFalse(gate.isLoggedIn());
        gate.login("reader@news.example", "s&cret#1", event("loggedIn"), event("loginFailed"));
        await(() -> events.contains("loggedIn"));
        assertTrue(gate.isLoggedIn());
        assertEquals("[loginFailed, loggedIn]", events.toString());
    }

    private Runnable event(String name) {
        return () -> events.add(name);
    }

    private static AlertDialog loginDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void submit(AlertDialog dialog, String user, String password) {
        ((EditText) dialog.findViewById(R.id.username)).setText(user);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.findViewById(R.id.button_login).performClick();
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
