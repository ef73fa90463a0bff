package com.garrotor.capi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

/**
 * Abstract class for basic {@link VerveTask} functionality
 *
 * @param <T>
 */
abstract class AbstractVerveTask <T> implements VerveTask<T>{

    /**
     * Collaborators are injected through setters after construction and none is checked for null;
     * each must be set before the code using it runs.
     */
    protected Verve api;
    protected Context context;
    private Handler handler;
    protected HttpClient httpClient;
    protected ApiInfo appInfo;

    //preferences used for persistence
    private SharedPreferences preferences;

    //content model used during task execution
    private ContentModel contentModel;

    //listener through which the API status is reported
    private CapiChangeListener capiChangeListener;

    private RequestDisptacher requestDispatcher;

    public Verve getApi() {
        return api;
    }

    public void setApi(Verve api) {
        this.api = api;
    }

    public void setHttpClient(HttpClient httpClient){
        this.httpClient = httpClient;
    }

    /**
     * Sets the application context which will be used during task execution.
     * @param context to use
     */
    public void setContext( Context context){
        this.context = context;
    }

    /**
     * Returns the ApiInfo currently used in this task.
     * @return The current ApiInfo used in this task.
     */
    public ApiInfo getAppInfo() {
        return appInfo;
    }

    public void setAppInfo( ApiInfo appInfo ){
        this.appInfo = appInfo;
    }

    /**
     * Returns the preferences object currently used for persistence
     *
     * @return current preferences
     */
    public SharedPreferences getPreferences(){
        return preferences;
    }

    public void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * @return the content model currently used during task execution
     */
    public ContentModel getContentModel() {
        return contentModel;
    }

    public void setContentModel( ContentModel contentModel ){
        this.contentModel = contentModel;
    }

    RequestDisptacher getRequestDispatcher() {
        return requestDispatcher;
    }

    void setRequestDispatcher(RequestDisptacher requestDispatcher) {
        this.requestDispatcher = requestDispatcher;
    }

    /**
     * Reports the result of a task to the CapiChangeListener.
     * @param status The outcome of the task
     */
    protected void reportApiStatus(final int status){
        // The listener must have been set with setCapiChangeListener before any status is
        // reported, because the notify call below dereferences it.
        Logger.assertTrue(capiChangeListener != null);

        Logger.logDebug("reporting API status:" + status);

        capiChangeListener.notifyCapiStatus(status);
    }

    /**
     * Returns a stream based on the response's content encoding.
     * Specifically, this method unzip's the content if the response is gzip encoded
     * or just returns the stream for other encodings
     *
     * @param response
     * @return - An unziping stream
     * @throws IllegalStateException
     * @throws IOException
     */
    @SuppressLint("DefaultLocale")
    protected InputStream getStream(HttpResponse response) throws IllegalStateException, IOException {
        // Only the first Content-Encoding header is examined.
        Header encoding = response.getFirstHeader("Content-Encoding");

        Logger.logDebug("Got response with content " + encoding);

        // The caller owns the returned stream and must close it. Closing the gzip wrapper also
        // closes this entity stream.
        InputStream baseStream = response.getEntity().getContent();

        //check if we need to unzip the stream
        if (encoding != null && encoding.getValue().toLowerCase().indexOf("gzip") >= 0) {
            // Reached for any header value containing "gzip" in any case, e.g. "GZIP" or "x-gzip".
            // The GZIPInputStream constructor reads the gzip header at once, so a body that is not
            // really gzip throws IOException here.
            baseStream = new GZIPInputStream(baseStream);
        }

        return baseStream;
    }

    public void setCapiChangeListener(CapiChangeListener capiChangeListener) {
        this.capiChangeListener = capiChangeListener;
    }

    /**
     * Returns the handler
     * @return The Handler object
     */
    protected Handler getHandler() {
        // Null until setHandler is called.
        return handler;
    }

    /**
     * Internal setter for the handler
     * @param handler The handler object
     */
    protected void setHandler( Handler handler ){
        this.handler = handler;
    }
}
