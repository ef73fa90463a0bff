/*
 * Answers HTTP requests from a file cache. The shared instance sits on a 10 MB FileCache2 under
 * the app's cache directory. getCachedResponse hashes the request URI into a key and, when that
 * file is fresh, returns a built 200 OK response whose entity is the file.
 */
package si.garratia.inuit.android.cache;

import android.content.Context;

import java.io.File;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.FileEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import si.garratia.inuit.android.ui.DensityUtils;

public class HttpCache {
	private FileCache2 cache;

	public static HttpCache getInstance(Context context) {
		if (instance != null) {
			return instance;
		}
		File cacheDir = context.getCacheDir();
		FileCache2 fileCache = new FileCache2(new File(cacheDir, "httpCache"), 10 * 1024 * 1024);
		instance = new HttpCache(fileCache);
		return instance;
	}

	private static HttpCache instance;

	public HttpCache(FileCache2 cache) {
		this.cache = cache;
	}

	public boolean isFresh(String key, long maxAge) {
		File file = cache.getFile(key);
		// Age is measured from the file's modification time in milliseconds: with lastModified
		// 10,000 and maxAge 5,000, the file is fresh up to time 15,000.
		return file != null && file.exists() && file.lastModified() + maxAge >= System.currentTimeMillis();
	}

	public BasicHttpResponse getCachedResponse(HttpRequestBase request, long maxAge) {
		String key = DensityUtils.hash(request.getURI().toString());
		if (isFresh(key, maxAge)) {
			BasicStatusLine statusLine = new BasicStatusLine(request.getProtocolVersion(), 200, "OK");
			BasicHttpResponse response = new BasicHttpResponse(statusLine);
			File cachedFile = cache.getFile(key);
			response.setEntity(new FileEntity(cachedFile, "text/plain; charset=UTF-8"));
			return response;
		}
		return null;
	}

	public FileCache2 getCache() {
		return cache;
	}

	public void remove(String key) {
		cache.delete(key);
	}
}
