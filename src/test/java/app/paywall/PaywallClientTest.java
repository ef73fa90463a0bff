package app.paywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.R;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.paywall.GristmillServer;

@RunWith(HttpClientTestRunner.class)
public class PaywallClientTest {
    private GristmillServer server;
    private String base;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private final PaywallCallback callback = new PaywallCallback() {
        public void onExecute(PaywallClient client, PaywallResponse response, Exception ex) {
            events.add(response == null ? "error" : String.valueOf(response.getCode()));
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new GristmillServer();
        base = server.start(false);
        server.register("reader@news.example", "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void meteredCheckAccessLoginAndLogoutKeepTheMobileId() {
        Context context = RuntimeEnvironment.getApplication();
        PaywallClient client = new PaywallClient(context, base, "app-1");
        call(() -> client.checkAccess("a%201", callback));
        String mobileId = context.getSharedPreferences("paywall", 0).getString("mobile_id", null);
        assertNotNull(mobileId);
        call(() -> client.checkAccess("a 1", callback));
        call(() -> client.checkAccess("b", callback));
        call(() -> client.checkAccess("c", callback));
        assertEquals("[14, 14, 14, 22]", events.toString());

        server.subscribe("reader@news.example");
        PaywallClient again = new PaywallClient(context, base, "app-1");
        call(() -> again.login("reader@news.example", "secret", callback));
        call(() -> again.checkAccess("c", callback));
        call(() -> again.logout(callback));
        call(() -> again.checkAccess("c", callback));
        assertEquals("[14, 14, 14, 22, 10, 10, 11, 22]", events.toString());
        assertEquals(mobileId, context.getSharedPreferences("paywall", 0).getString("mobile_id", null));
        assertEquals(base + "/regnow?mobile=1", again.getRegisterUrl());
        assertEquals(base + "/regnow_upgrade?mobile=1", again.getUpgradeUrl());
    }

    @Test
    public void handlerHidesContentAndLogsInThroughRegisterAndUpgradeDialogs() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PaywallHandler2 handler = new PaywallHandler2(activity) {
            public void onDialogCanceled(PaywallClient paywall) { events.add("canceled"); }
            public void onError(PaywallClient paywall, PaywallResponse response, Exception ex) { events.add("error"); }
            public void hideContent(PaywallClient paywall, PaywallResponse response) { events.add("hide " + response.getCode()); }
            public void showContent(PaywallClient paywall, PaywallResponse response) { events.add("show " + response.getCode()); }
        };
        PaywallClient client = new PaywallClient(activity, base, "app-1");
        call(() -> client.checkAccess("a", handler));
        call(() -> client.checkAccess("b", handler));
        call(() -> client.checkAccess("c", handler));
        assertEquals("[show 14, show 14, hide 22]", events.toString());
        Dialog register = dialog();
        TextView link = (TextView) register.findViewById(R.id.link);
        assertEquals(client.getRegisterUrl(), ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].getURL());

        submit(register, "reader@news.example", "wrong");
        TextView title = (TextView) register.findViewById(R.id.title);
        await(() -> title.getText().toString().equals(activity.getString(R.string.lcni_invalid_username_or_password)));
        assertTrue(register.isShowing());
        submit(register, "reader@news.example", "secret");
        await(() -> events.size() == 4);
        assertFalse(register.isShowing());
        assertEquals("hide 20", events.get(3));

        Dialog upgrade = dialog();
        assertTrue(upgrade != register && upgrade.findViewById(R.id.login_button) != null);
        upgrade.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("canceled", events.get(4));

        server.subscribe("reader@news.example");
        call(() -> client.checkAccess("c", handler));
        server.expireSessions();
        call(() -> client.checkAccess("c", handler));
        assertEquals("[show 10, hide 22]", events.subList(5, 7).toString());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void cookiesOfASiteOutliveARestartAndARemoval() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        URI site = new URI(base);
        PersistentCookieStore store = new PersistentCookieStore(context);
        store.add(site, new HttpCookie("session", "s1"));
        store.add(site, new HttpCookie("meter", "3"));
        assertEquals("[meter, session]", names(new PersistentCookieStore(context).get(site)));
        store.remove(site, new HttpCookie("session", "s1"));
        assertEquals("[meter]", names(new PersistentCookieStore(context).get(site)));
    }

    private static String names(List<HttpCookie> cookies) {
        List<String> names = new ArrayList<String>();
        for (HttpCookie cookie : cookies)
            names.add(cookie.getName());
        Collections.sort(names);
        return names.toString();
    }

    private void call(Runnable request) {
        int before = events.size();
        request.run();
        await(() -> events.size() > before);
    }

    private static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void submit(Dialog dialog, String user, String password) {
        ((EditText) dialog.findViewById(R.id.username_edittext)).setText(user);
        ((EditText) dialog.findViewById(R.id.password_edittext)).setText(password);
        dialog.findViewById(R.id.login_button).performClick();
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
