package com.garrotor.capi;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Stores images in the FileCache under a name derived from the MD5 of the image URL, so any URL
 * maps to a hex file name ending in ".jpg".
 */
public class ImageFileCache 
{
	private FileCache fileCache;
	/**
	 * Constructs an instance of this class. Cached images are managed by the provided FileCache object.
	 * 
	 * @param context
	 * @param fileCache
	 */
	public ImageFileCache(Context context, FileCache fileCache)
	{
		this.fileCache = fileCache;
	}
	
	
	/**
	 * Puts content of given input stream in the cache under given name.
	 * 
	 * @param name name which will be given to the element in cache
	 * @param in input stream to store
	 * @return false if the cache returned no stream; true otherwise. 
	 * @throws IOException
	 */
	public boolean put(String name, InputStream in) throws IOException
	{
		// The stream handed back by the cache is closed here; the caller only learns whether one
		// came back.
		boolean ret = true;
		String tmpName = buildCacheFileName(name);
		InputStream cached = fileCache.put(tmpName, in);
		if (cached == null)
			ret = false;
		else
			cached.close();
		
		return ret;
	}
	
	/**
	 * Downloads the image from the specified url, optionally requesting width, height and cropping.
	 * If cache is true the image is put in the given cache and null is returned, otherwise its bytes are returned.
	 */
	public byte[] downloadImage(String url, int width, int height, boolean crop, ImageFileCache imageFileCache, boolean cache) throws IOException, URISyntaxException
	{		
		// Parameters are appended in the order width, height, crop, with "?" before the first and
		// "&" before the rest. For example, "img.jpg" with 100, 0, true gives
		// "img.jpg?width=100&crop=true". Zero or negative sizes are left out.
		byte[] res = null;
		
		String modifiedUrl = url;
		
		if (width > 0)
		{
			modifiedUrl += (modifiedUrl.contains("?") ? "&" : "?") + "width=" + width;
		}
		
		if (height > 0)
		{
			modifiedUrl += (modifiedUrl.contains("?") ? "&" : "?") + "height=" + height;
		}
		
		if (crop)
		{
			modifiedUrl += (modifiedUrl.contains("?") ? "&" : "?") + "crop=true";
		}
		
		URI uri = new URI(modifiedUrl);
		HttpGet httpRequest = new HttpGet(uri);
		HttpClient httpClient = new DefaultHttpClient();
		// A new client is made per call. A non-2xx status is only logged and returns null without
		// throwing, so in cache mode callers cannot tell it from a successful download.
		HttpResponse response = httpClient.execute(httpRequest);  
		HttpEntity entity = response.getEntity(); 
		try
		{

			int statusCode = response.getStatusLine().getStatusCode();
			
			if (statusCode >= 200 && statusCode < 300)
			{
				Logger.logDebug("Successfully dowloaded image from " + url);
				if(cache)
				{
					// In cache mode the body goes into the passed-in cache, which need not be this
					// one, and the result of put is ignored.
					imageFileCache.put(url,entity.getContent());
				}
				else
				{
					res = getByteArray(entity.getContent());
				}
			}
			else
			{
				Logger.logDebug("Image not loaded because the server returned status code:" + statusCode + ", url: " + url);
			}
		}
		finally
		{
			// This runs on every path so the body is fully read and the connection released, even
			// after a bad status or a cache error.
			entity.consumeContent();
		}
		
		return res;
	}
	
	
	/**
	 * This method converts InputStream  to byte array.
	 */
	public byte[] getByteArray(InputStream is)
	{
		// Reads one byte at a time through an 8 KB buffer until end of stream. Any IOException
		// becomes an IllegalArgumentException without message or cause. The stream is not closed
		// here.
		try
		{
	        BufferedInputStream bis = new BufferedInputStream(is, 8192);
	        ByteArrayBuffer baf = new ByteArrayBuffer(8192);
	        while (true)
	        {
	            int current = bis.read();
	            if (current == -1)
	            {
	                break;
	            }
	            baf.append((byte) current);
	        }
	        return baf.toByteArray();
	    } catch (IOException e)
		{
	        throw new IllegalArgumentException();
	    }
	}
	
	
	/** For getting  full image path in file cache. */
	public String getFullImagePath(String name, int width, int height) throws IOException
	{
		// The cache key is the name alone, so width and height only matter for the first download;
		// a cached file is returned whatever size is asked for later. Any download failure,
		// including a non-2xx status, yields null.
		String ret = null;
		String imageFileName = buildCacheFileName(name);
		File f = fileCache.getFile(imageFileName);
		
		if (!f.exists())
		{
			try
			{
				downloadImage(name, width, height, false, this, true);
				f = fileCache.getFile(imageFileName);
			}
			catch (Exception e)
			{
				// download failed, the image is not in the cache
				return null;
			}
		}
		
		if (f.exists())
		{
			ret = f.getAbsolutePath();
		}
		
		return ret;
	}
	
	
	/**
	 * Removes element of given name from cache. Method will not throw an exception when element is not found, however
	 * it will return false in this case.
	 * 
	 * @param name
	 * @return true for successful removal and false otherwise
	 */
	public boolean remove(String name)
	{
		String tmpName = buildCacheFileName(name);
		return fileCache.remove(tmpName);
	}



	private String buildCacheFileName(String name)
	{
		MessageDigest messageDigest;
		try
		{
			messageDigest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException("WTF? No MD5", e);
		}
		// The name bytes use the platform default charset.
		byte [] digest = messageDigest.digest(name.getBytes());
		final int N = digest.length;
		StringBuilder sb = new StringBuilder(2*N);
		for (int i = 0; i < N; ++i)
		{
			// Each digest byte becomes one or two hex digits without zero padding. Changing this
			// format changes every name and leaves existing entries unreachable.
			sb.append(Integer.toHexString((digest[i] & 0xFF)));
		}
		sb.append(".jpg");
		
		return sb.toString();
	}
}
