package si.garratia.inuit.android.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import si.garratia.inuit.android.util.HeaderedValue;
import si.garratia.inuit.android.util.HeaderedValueBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileServiceTest {
    private static final byte[] BODY = new byte[2000];
    static {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
    }

    private ServerSocket server;
    private final List<String> ranges = new ArrayList<String>();
    private int cutAfter;
    private boolean honourRange = true;

    /** A plain socket server: it sends the header names as real servers spell them. */
    @Before
    public void startServer() throws IOException {
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (IOException e) {
                    // closed
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void stopServer() throws IOException {
        server.close();
    }

    private void serve(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
        String path = in.readLine().split(" ")[1];
        String range = null;
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            if (line.toLowerCase().startsWith("range:")) {
                range = line.substring(6).trim();
            }
        }
        ranges.add(range);
        OutputStream out = socket.getOutputStream();
        if (path.endsWith("missing")) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
            return;
        }
        int from = 0;
        String head;
        if (range != null && honourRange) {
            from = Integer.parseInt(range.replaceAll("\\D", ""));
            head = "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + (BODY.length - 1) + "/" + BODY.length + "\r\n";
        } else {
            head = "HTTP/1.1 200 OK\r\n";
        }
        if (cutAfter > 0) {
            // chunked, and the connection drops before the last chunk
            out.write((head + "ETag: \"v1\"\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n"
                    + Integer.toHexString(cutAfter) + "\r\n").getBytes("ISO-8859-1"));
            out.write(BODY, 0, cutAfter);
            cutAfter = 0;
            return;
        }
        out.write((head + "ETag: \"v1\"\r\nContent-Length: " + (BODY.length - from) + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(BODY, from, BODY.length - from);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getLocalPort() + "/" + name;
    }

    /** Starts a download and returns "done", or the error, once the request has finished. */
    private Object download(String url, final HeaderedValue<?>[] result) throws InterruptedException {
        final Object[] outcome = new Object[1];
        FileRequest request = FileService.getInstance(RuntimeEnvironment.getApplication()).newRequest(this, url);
        request.addListener(new FileRequestListener() {
            public void onStart(FileRequest r) {
            }

            public void onError(FileRequest r, Throwable e) {
                outcome[0] = e;
            }

            public void onComplete(FileRequest r, HeaderedValue<File> value) {
                result[0] = value;
                outcome[0] = "done";
            }

            public void onProgressChanged(FileRequest r) {
            }

            public void onRedownload(FileRequest r) {
            }
        });
        assertTrue(request.isReady());
        for (int i = 0; i < 400 && outcome[0] == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome[0];
    }

    @Test
    public void interruptedDownloadResumesWithRange() throws Exception {
        HeaderedValue<?>[] result = new HeaderedValue<?>[1];
        cutAfter = 1200;
        assertTrue(download(url("resume.bin"), result) instanceof IOException);

        assertEquals("done", download(url("resume.bin"), result));
        assertEquals(Arrays.asList(null, "bytes=1200-"), ranges);
        assertArrayEquals(BODY, Files.readAllBytes(((File) result[0].getValue()).toPath()));
    }

    @Test
    public void serverIgnoringRangeMakesAFullDownloadAgain() throws Exception {
        HeaderedValue<?>[] result = new HeaderedValue<?>[1];
        cutAfter = 700;
        download(url("norange.bin"), result);
        honourRange = false;

        assertEquals("done", download(url("norange.bin"), result));
        assertEquals(Arrays.asList(null, "bytes=700-", null), ranges);
        assertArrayEquals(BODY, Files.readAllBytes(((File) result[0].getValue()).toPath()));
    }

    @Test
    public void missingFileReportsAnError() throws Exception {
        HeaderedValue<?>[] result = new HeaderedValue<?>[1];
        assertTrue(download(url("missing"), result) instanceof IOException);
        assertNull(result[0]);
    }

    @Test
    public void retriedMetadataLoadKeepsTheCachedFiles() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "storage");
        File stored = new FileStorage(dir, 100000).store("kept",
                new HeaderedValueBuilder<InputStream>(new ByteArrayInputStream(BODY)).build()).getValue();
        // the entry count promises a second record that is missing
        RandomAccessFile entries = new RandomAccessFile(new File(dir, ".entries"), "rw");
        entries.writeInt(2);
        entries.close();

        FileStorage storage = new FileStorage(dir, 100000);
        for (int i = 0; i < 2; i++) {
            try {
                storage.get("kept");
            } catch (IOException e) {
                // the truncated metadata fails each load
            }
        }
        assertTrue(stored.exists());
    }

    @Test
    public void appendedBytesCountTowardTheCacheLimit() throws Exception {
        FileStorage storage = new FileStorage(new File(RuntimeEnvironment.getApplication().getCacheDir(), "limit"), 3000);
        File appended = storage.store("appended",
                new HeaderedValueBuilder<InputStream>(new ByteArrayInputStream(BODY)).build(), false, null).getValue();
        storage.store("next", new HeaderedValueBuilder<InputStream>(new ByteArrayInputStream(BODY)).build());
        // 4000 bytes exceed the 3000-byte limit, so the older entry is evicted
        assertFalse(appended.exists());
    }
}
