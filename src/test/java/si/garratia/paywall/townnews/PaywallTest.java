package si.garratia.paywall.townnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.paywall.TownNewsServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaywallTest {
    private TownNewsServer server;
    private FragmentActivity activity;
    private Paywall paywall;
    private final List<String> events = new ArrayList<>();

    private final Paywall.AccessCallback callback = new Paywall.AccessCallback() {
        public void onAccessAllowed() { events.add("allowed"); }
        public void onAccessDenied() { events.add("denied"); }
        public void onLoginFailed() { events.add("loginFailed"); }
        public void onLoginSuccess() { events.add("loginSuccess"); }
    };

    @Before
    public void setUp() throws Exception {
        server = new TownNewsServer();
        String api = server.start(false);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        paywall = new Paywall(activity, api, "test-partner-key", "test-partner-secret", "2/day", "0/week");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void freeViewsPerPeriodThenLoginDialogThenLogin() {
        paywall.requestAccess("a", false, callback);
        paywall.requestAccess("b", false, callback);
        paywall.requestAccess("a", false, callback);
        assertEquals("[allowed, allowed, allowed]", events.toString());

        paywall.requestAccess("premium", true, callback);
        assertTrue(dialog().isAdded());
        paywall.requestAccess("c", false, callback);
        assertEquals("[allowed, allowed, allowed, denied, denied]", events.toString());

        server.register("reader@news.example", "secret");
        submit("reader@news.example", "secret");
        await("loginSuccess");
        assertNull(dialog());
        assertEquals("reader", paywall.getUsername());

        paywall.requestAccess("d", false, callback);
        await("allowed");
    }

    @Test
    public void refusesWrongPasswordAndLoginNoLongerAccepted() {
        server.register("reader@news.example", "secret");
        paywall.requestAccess("premium", true, callback);
        submit("reader@news.example", "wrong");
        TextView error = (TextView) dialog().getView().findViewById(R.id.townNewsError);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Invalid username or password", error.getText().toString());
        assertNull(paywall.getUsername());

        submit("reader@news.example", "secret");
        await("loginSuccess");

        server.register("reader@news.example", "changed");
        events.clear();
        paywall.requestAccess("other", true, callback);
        await("denied");
        assertTrue(dialog() != null);
        assertEquals("[denied]", events.toString());
    }

    private DialogFragment dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PaywallDialog");
    }

    private void submit(String user, String password) {
        View view = dialog().getView();
        ((EditText) view.findViewById(R.id.townNewsUsername)).setText(user);
        ((EditText) view.findViewById(R.id.townNewsPassword)).setText(password);
        view.findViewById(R.id.townNewsLoginButton).performClick();
    }

    private void await(String event) {
        await(() -> events.contains(event));
    }

    private static void await(java.util.function.BooleanSupplier condition) {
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
