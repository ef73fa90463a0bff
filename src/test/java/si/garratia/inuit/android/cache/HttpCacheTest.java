package si.garratia.inuit.android.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import si.garratia.inuit.android.ui.DensityUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpCacheTest {

    @Test
    public void responseCopiedWhileReadIsServedUntilItIsStale() throws Exception {
        HttpCache cache = HttpCache.getInstance(RuntimeEnvironment.getApplication());
        String url = "http://news.example/feed?page=1";
        HttpGet get = new HttpGet(url);
        assertNull(cache.getCachedResponse(get, 60000));

        CopyingInputStream copy = new CopyingInputStream(
                new ByteArrayInputStream("<rss>one</rss>".getBytes("UTF-8")), cache.getCache(), DensityUtils.hash(url));
        assertEquals("<rss>one</rss>", new String(StreamUtils.readBytes(copy), "UTF-8"));
        copy.finishCache();
        copy.close();

        BasicHttpResponse cached = cache.getCachedResponse(get, 60000);
        assertEquals(200, cached.getStatusLine().getStatusCode());
        assertEquals("<rss>one</rss>", EntityUtils.toString(cached.getEntity()));
        assertNull("other query", cache.getCachedResponse(new HttpGet("http://news.example/feed?page=2"), 60000));

        cache.getCache().getFile(DensityUtils.hash(url)).setLastModified(System.currentTimeMillis() - 120000);
        assertNull("stale", cache.getCachedResponse(get, 60000));
    }

    @Test
    public void fullCacheEvictsTheOldestFile() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lru");
        FileCache2 cache = new FileCache2(dir, 10);
        cache.store("a", stream(6));
        cache.store("b", stream(3));
        cache.store("c", stream(4));
        assertFalse(cache.getFile("a").exists());
        assertTrue(cache.getFile("b").exists() && cache.getFile("c").exists());
    }

    private static InputStream stream(int size) {
        return new ByteArrayInputStream(new byte[size]);
    }

    @Test
    public void oldestFileThatCannotBeDeletedDoesNotStallTheStore() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "stuck");
        assertTrue(new File(dir, "a/inner").mkdirs());
        final FileCache2 cache = new FileCache2(dir, 10);
        FutureTask<File> store = new FutureTask<File>(() -> cache.store("b", stream(11)));
        Thread thread = new Thread(store);
        thread.setDaemon(true);
        thread.start();
        assertTrue(store.get(10, TimeUnit.SECONDS).exists());
    }
}
