/*
 * Downloads one URL on a background thread into a newly named file in the given directory, and
 * reports progress and the outcome to a DownloadListener. doInBackground streams the response to
 * the file and publishes throttled DownloadProgress updates. onProgressUpdate and onPostExecute
 * forward these to the listener. The result is the saved file's path, or null on failure, and that
 * choice selects onSuccess or onFailure.
 */
package com.garrotor.advert.internal.b;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrotor.advert.internal.ConnectionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Random;

public class ImageDownloadTask extends AsyncTask<Void, DownloadProgress, String> {

    private final DownloadListener listener;
    private final String url;
    private final File destDir;

    public ImageDownloadTask(String url, File destDir, DownloadListener listener) {
        this.url = url;
        this.destDir = destDir;
        this.listener = listener;
    }

    protected String download(Void... params) {
        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection connection = null;
        File targetFile = null;

        try {
            //do download

            // open connection
            ConnectionHelper.ConnectionParams connectionParams = new ConnectionHelper.ConnectionParams();
            connectionParams.proxyFlags = 128;
            connection = ConnectionHelper.openGetConnection(url, connectionParams);

            // -1 marks an unknown length, both here and in the progress values sent to the
            // listener.
            double total = -1;
            input = connection.getInputStream();
            String host = connection.getURL().getHost();
            String fileLengthStr = ConnectionHelper.getHeaderValue(connection, "Content-Length");
            if (!TextUtils.isEmpty(fileLengthStr)) {
                try {
                    total = Double.parseDouble(fileLengthStr);
                } catch (NumberFormatException nfe) {
                    total = -1;
                }
            }
            targetFile = createTargetFile(connection);

            // The first update uses current 0 when the length is known and -1 otherwise, so the
            // listener can pick a determinate or indeterminate bar from the start.
            publishProgress(new DownloadProgress(total, total == -1 ? -1 : 0, host, targetFile.getName()));
            long lastUpdate = System.currentTimeMillis();
            output = new FileOutputStream(targetFile);

            byte data[] = new byte[4096];
            double downloaded = 0;
            int count;
            while ((count = input.read(data)) >= 0) {
                downloaded += count;
                output.write(data, 0, count);
                long now = System.currentTimeMillis();
                // Because updates are throttled, bytes read after the last published update are
                // never reported as progress before the result arrives.
                if (now - lastUpdate > 300) { //Send progress at most every 300 ms
                    publishProgress(new DownloadProgress(total, downloaded, host, targetFile.getName()));
                    lastUpdate = now;
                }
            }
            output.close();
            return targetFile.toString();
        }
        catch(IllegalStateException | IllegalArgumentException | IOException e) {
            if (targetFile != null && output != null) {
                try { output.close(); } catch(IOException e2) { /* Ignore */ }
                targetFile.delete();
            }
            return null;
        }
        finally {
            // Runs after both the return and the catch. Closing an already closed file stream
            // again does no harm.
            if (output != null) {
                try { output.close(); } catch(IOException e) { /* Ignore */ }
            }
            if (input != null) {
                try { input.close(); } catch(IOException e) { /* Ignore */ }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private File createTargetFile(HttpURLConnection connection) {
        String name = "";
        String resolvedUrl = connection.getURL().toString();
        // getURL reflects the final URL after any followed redirects, so the name comes from where
        // the data was actually served.
        if (resolvedUrl != null) {
            // File.getName keeps the text after the last slash, such as "cat.jpg" for
            // ".../img/cat.jpg", including any query string.
            File f = new File(resolvedUrl);
            name = f.getName();
        }
        if (name.equals("")) {
            name = "image";
        }
        String ext = "";
        int pos = name.lastIndexOf('.');
        // pos > 0 keeps a leading dot as part of the name, so ".png" stays a name with no
        // extension.
        if (pos > 0) {
            ext = name.substring(pos);
            name = name.substring(0, pos);
        }
        String contentType = ConnectionHelper.getHeaderValue(connection, "Content-Type");
        if (!TextUtils.isEmpty(contentType)) {
            // Example: "image/jpeg; charset=binary" yields ".jpeg", so a URL name "cat.jpg" is
            // saved as "cat.jpeg". Types that are not images keep the URL's extension.
            String parts[] = contentType.split(";");
            for (String mimeType : parts) {
                String mimeTypeParts[] = mimeType.split("/");
                if (mimeTypeParts.length == 2) {
                    if (mimeTypeParts[0].equals("image")) {
                        String possibleExt = "." + mimeTypeParts[1];
                        if (!ext.equals(possibleExt)) { //Use the extension of the image content type
                            ext = possibleExt;
                        }
                        break;
                    }
                }
            }
        }
        File result = new File(destDir, name + ext);
        int suffix = 1;
        // Example: if "cat.png" exists, "cat-1.png" through "cat-19.png" are tried in turn. From
        // suffix 20 on, a random part is added, as in "cat-20-abcde.png".
        while (result.exists()) { //Handle file exists
            if (suffix < 20) {
                result = new File(destDir, name + "-" + suffix + ext);
            }
            else {
                result = new File(destDir, name + "-" + suffix + "-" + randomSuffix() + ext);
            }
            suffix++;
        }
        return result;
    }

    private String randomSuffix() {
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for(int i = 0; i < 5; i++) {
            // nextInt(20) yields 0 to 19, so each character is a letter from 'a' to 't'.
            sb.append((char)('a' + random.nextInt(20)));
        }
        return sb.toString();
    }

    @Override
    protected String doInBackground(Void... params) {
        return download(params);
    }

    @Override
    protected void onPostExecute(String result) {
        reportResult(result);
    }


    @Override
    protected void onProgressUpdate(DownloadProgress... values) {
        reportProgress(values);
    }

    protected void reportProgress(DownloadProgress... values) {
        // publishProgress is always called with a single item, so only the first value is used.
        listener.onProgress(values[0]);
    }

    protected void reportResult(String result) {
        super.onPostExecute(result);

        // A cancelled task reports nothing to the listener.
        if (!isCancelled()) {
            if (result != null) {
                listener.onSuccess(result);
            }
            else {
                listener.onFailure(url);
            }
        }
    }

    public interface DownloadListener {
        void onProgress(DownloadProgress progress);

        void onFailure(String url);
        void onSuccess(String url);
    }

}
