package com.evteno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evteno.android.activities.BaseActivity;
import com.evteno.android.activities.CommonActivity;
import com.evteno.android.activities.Cover;
import com.evteno.android.activities.CreateAccount;
import com.evteno.android.activities.Payment;
import com.evteno.android.activities.PaymentConfirmation;
import com.evteno.android.activities.ProductList;
import com.evteno.android.activities.SignIn;
import com.evteno.android.c.CachedImageView;
import com.evteno.android.c.EvteNoPrefs;
import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.R;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.paywall.EvteNoServer;

@RunWith(HttpClientTestRunner.class)
public class EvteNoClientTest {
    private static final String ZONE = "test-zone";
    private static final String CARD = "4111111111111111";
    private EvteNoServer server;
    private Application app;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private final EvteNoCallbacks callbacks = new EvteNoCallbacks() {
        public String getAPIKey() { return "test-key"; }
        public String getZoneID() { return ZONE; }
        public boolean shouldPresentLightbox() { return true; }
        public void willPresentLightbox() { }
        public void didPresentLightbox() { events.add("lightbox"); }
        public boolean tickPreCheck(String contentID) { return true; }
        public void tickSucceeded(String contentID, String zoneID) { events.add("ok " + contentID); }
        public void tickFailed(String contentID, String zoneID) { events.add("failed " + contentID); }
        public void tickError(String contentID, String zoneID, EvteNoException error) { events.add("error " + contentID); }
    };

    @Before
    public void setUp() throws Exception {
        server = new EvteNoServer();
        server.start("127.0.0.11", 443, true);
        app = RuntimeEnvironment.getApplication();
        SubscriptionClient.getInstance().logout();
        EvteNoPrefs.clearPrefs();
        EvteNoClient.getInstance().setConfig(callbacks);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void ticksMeterTheZoneThenPresentTheCover() {
        for (String content : new String[] {"c1", "c2", "c3", "c4", "c1"})
            tick(content, ZONE);
        tick("c1", "no-zone");
        assertEquals("[ok c1, ok c2, ok c3, lightbox, failed c4, ok c1, error c1]", events.toString());
        assertEquals(3, EvteNoClient.getInstance().getTickCount(ZONE));
        Intent cover = shadowOf(app).getNextStartedActivity();
        assertEquals(Cover.class.getName(), cover.getComponent().getClassName());
        assertEquals("c4", cover.getStringExtra(BaseActivity.EXTRA_CONTENT_ID));
        assertEquals(44, cover.getIntExtra(BaseActivity.EXTRA_ACCESS_STATUS, 0));
        assertEquals("border-1", EvteNoClient.getInstance().getBorderId());
    }

    @Test
    public void purchaseFromCoverThroughNewAccountAndCardToConfirmation() {
        server.registerCard(CARD);
        Activity productList = next(cover(), R.id.pp_see_options, ProductList.class);
        CreateAccount create = (CreateAccount) next(choose(productList), R.id.pp_next, CreateAccount.class);
        text(create, R.id.pp_email, "ann@news.example");
        text(create, R.id.pp_confirm_email, "ann@news.example");
        text(create, R.id.pp_password, "secret1");
        text(create, R.id.pp_confirm_password, "secret1");
        text(create, R.id.pp_first_name, "Ann");
        text(create, R.id.pp_last_name, "Reader");
        text(create, R.id.pp_security_answer, "Springfield");
        ((Spinner) create.findViewById(R.id.pp_security_question)).setSelection(2);
        ((CheckBox) create.findViewById(R.id.pp_terms_and_conditions)).setChecked(true);
        Activity payment = next(create, R.id.pp_next, Payment.class);
        PaymentConfirmation confirmation = (PaymentConfirmation) next(pay(payment, CARD), R.id.pp_next, PaymentConfirmation.class);

        String table = shadowOf((WebView) confirmation.findViewById(R.id.pp_payment_table)).getLastLoadDataWithBaseURL().data;
        assertTrue(table, table.contains("ann@news.example") && table.contains("Ann Reader") && table.contains("Digital monthly")
                && table.contains("Card ending in 1111"));
        assertEquals(String.format(confirmation.getString(R.string.pp_payment_receipt), 9.99, 0.0),
                ((TextView) confirmation.findViewById(R.id.pp_payment_receipt)).getText().toString());
        confirmation.findViewById(R.id.pp_close).performClick();
        assertEquals(CommonActivity.FINISH_RESULT_CODE, shadowOf(confirmation).getResultCode());
        tick("c9", ZONE);
        assertEquals("ok c9", events.get(events.size() - 1));
    }

    @Test
    public void refusesWrongPasswordNoSubscriptionDeclinedCardAndExpiredSubscription() {
        server.register("ann@news.example", "secret1");
        Cover cover = cover();
        SignIn signIn = (SignIn) next(cover, R.id.pp_sign_in, SignIn.class);
        text(signIn, R.id.pp_email, "ann@news.example");
        text(signIn, R.id.pp_password, "wrong12");
        signIn.findViewById(R.id.pp_sign_in).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(signIn.getString(R.string.pp_unrecognized), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(EvteNoClient.getInstance().getUserInfo());

        text(signIn, R.id.pp_password, "secret1");
        signIn.findViewById(R.id.pp_sign_in).performClick();
        await(signIn::isFinishing);
        assertEquals(SignIn.authorizedResult, shadowOf(signIn).getResultCode());
        shadowOf(cover).receiveResult(signIn.getIntent(), SignIn.authorizedResult, null);
        assertEquals(cover.getString(R.string.pp_not_authorized), toast());

        Activity payment = next(choose(next(cover, R.id.pp_see_options, ProductList.class)), R.id.pp_next, Payment.class);
        pay(payment, "4000000000000002").findViewById(R.id.pp_next).performClick();
        await(() -> "Card declined.".equals(toast()));
        assertNull(shadowOf(payment).getNextStartedActivity());

        server.registerCard(CARD);
        next(pay(payment, CARD), R.id.pp_next, PaymentConfirmation.class);
        tick("c5", ZONE);
        assertEquals("ok c5", events.get(events.size() - 1));
        server.expire("ann@news.example");
        cover = cover();
        assertEquals(55, cover.getIntent().getIntExtra(BaseActivity.EXTRA_ACCESS_STATUS, 0));
        String page = shadowOf((WebView) cover.findViewById(R.id.pp_cover_web)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains(cover.getString(R.string.pp_not_authorized_expired)));
        assertEquals("[ok c1, ok c2, ok c3, lightbox, failed c4]", events.toString());
    }

    @Test
    public void coverShowsTheBorderMessage() {
        WebView web = (WebView) cover().findViewById(R.id.pp_cover_web);
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>Subscribe for unlimited articles.</p>"));
    }

    @Test
    public void cachedImageViewKeepsTheLatestImageWhenAnEarlierDownloadEndsLast() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] body = png.toByteArray();
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            asked.countDown();
            try { answer.await(); } catch (InterruptedException e) { throw new AssertionError(e); }
            // Not an image type: the JVM's URL.getContent would turn that into an AWT image source.
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        images.start();
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            String base = "http://127.0.0.1:" + images.getAddress().getPort();
            Files.write(new File(EvteNoPrefs.getImageCacheDir(), URLEncoder.encode(base + "/b.png", "UTF-8")).toPath(), body);
            File cachedA = new File(EvteNoPrefs.getImageCacheDir(), URLEncoder.encode(base + "/a.png", "UTF-8"));
            Activity activity = Robolectric.setupActivity(Activity.class);
            CachedImageView view = new CachedImageView(activity);

            view.loadImage(activity, base + "/a.png");
            asked.await();
            view.loadImage(activity, base + "/b.png");
            await(() -> view.getDrawable() != null);
            Drawable shown = view.getDrawable();
            answer.countDown();
            await(cachedA::exists);

            assertSame(shown, view.getDrawable());
        } finally {
            images.stop(0);
        }
    }

    /** Uses up the free ticks; the refused tick starts the Cover. */
    private Cover cover() {
        events.clear();
        for (String content : new String[] {"c1", "c2", "c3", "c4"})
            tick(content, ZONE);
        Intent intent = null;
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;)
            intent = started;
        return Robolectric.buildActivity(Cover.class, intent).setup().get();
    }

    private void tick(String content, String zone) {
        int before = events.size();
        EvteNoClient.getInstance().tick(app, content, zone);
        await(() -> events.size() > before && !events.get(events.size() - 1).equals("lightbox"));
    }

    private static Activity choose(Activity productList) {
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) productList.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.pp_product_button).performClick();
        return productList;
    }

    private static Activity pay(Activity payment, String card) {
        text(payment, R.id.pp_card_number, card);
        text(payment, R.id.pp_cardholder_name, "Ann Reader");
        text(payment, R.id.pp_zip_postal, "12345");
        return payment;
    }

    private static Activity next(Activity from, int button, Class<? extends Activity> type) {
        from.findViewById(button).performClick();
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    private static void text(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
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
