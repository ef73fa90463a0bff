package si.garratia.inuit.android.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageLoader2Test {
    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    private String url;

    @Before
    public void startServer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] body = png.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/photo.png";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static void await(ImageView view) throws InterruptedException {
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("image was not displayed", view.getDrawable());
    }

    @Test
    public void displaysNetworkImageThenServesItFromMemoryAndDisk() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ImageView first = new ImageView(activity);
        ImageLoader2.display(first, url).tryLoad(true);
        await(first);
        assertEquals(8, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
        assertEquals(1, hits.get());

        ImageView second = new ImageView(activity);
        ImageLoader2.display(second, url).tryLoad(true);
        await(second);
        assertEquals("memory cache", 1, hits.get());

        ServiceManager.getInstance(activity).getMemoryCache().clear();
        ImageView third = new ImageView(activity);
        ImageLoader2.display(third, url).tryLoad(true);
        await(third);
        assertEquals("disk cache", 1, hits.get());
    }
}
