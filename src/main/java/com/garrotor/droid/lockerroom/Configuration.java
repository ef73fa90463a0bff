/*
 * Loads config.properties from the classpath and dispatches each entry by key prefix, reflectively
 * creating the class named by its value. The created objects become page-view handlers, video-play
 * handlers or the publisher. Getters return empty lists and a null publisher until load has run,
 * after which the publisher is never null because DefaultPublisher fills the gap. The lists are
 * returned directly, so callers see and can change the live contents.
 */
package com.garrotor.droid.lockerroom;

import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.PageviewHandler;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.videoplayer.VideoPlayHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class Configuration {

    private Properties properties = new Properties();
    private List<PageviewHandler> pageviewHandlers = new ArrayList<>();
    private List<VideoPlayHandler> videoPlayHandlers = new ArrayList<VideoPlayHandler>();

    private Publisher publisher;
    /**
     * Resolved at construction, so the VerveApplication instance must already exist when a
     * Configuration is created.
     */
    private EventLogger eventLogger =
            VerveApplication.getInstance().getEventLogger();

    public Properties getProperties() {
        return properties;
    }

    public List<PageviewHandler> getPageviewHandlers() {
        return pageviewHandlers;
    }

    public List<VideoPlayHandler> getVideoPlayHandlers() {
        return this.videoPlayHandlers;
    }

    public Publisher getPublisher() {
        return publisher;
    }

    public void load() throws Exception {
        // If the resource is absent, the stream is null and Properties.load throws
        // NullPointerException, which leaves load.
        try (InputStream in = Configuration.class.getClassLoader().getResourceAsStream("config.properties")) {
            properties.load(in);
        }

        Set<Object> props = properties.keySet();
        // Properties iterates in hash order, not file order, so handler list order and which of
        // several "publisher." entries wins do not follow the file's order.
        for(Object key : props) {
            final String _key = key.toString();
            String value = properties.getProperty(_key);
            eventLogger.logDebugConfig("Configuration", "Config[" + _key + "] = '" + properties.getProperty(_key) + "'");
            if(_key.startsWith("pageviewhandler.")) {
                loadPageviewHandler(value);
            } else if(_key.startsWith("videoplayhandler.")) {
                loadVideoPlayHandler(value);
            } else if(_key.startsWith("publisher.")) {
                loadPublisher(value);
            }

        }
        if (publisher == null) {
            publisher = new DefaultPublisher();
        }
    }

    public void loadPageviewHandler(String className) {
        Class<?> clazz = null;
        PageviewHandler handler = null;
        try {
            // An unknown class is skipped without logging. A class that does not implement
            // PageviewHandler raises an uncaught ClassCastException out of load. newInstance needs
            // an accessible no-argument constructor.
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            return;
        }

        try {
            handler = (PageviewHandler)clazz.newInstance();
        } catch (IllegalAccessException e) {
            eventLogger.logWarningConfig("Configuration", "Cannot create an instance of: " + className);
        } catch (InstantiationException e) {
            eventLogger.logWarningConfig("Configuration", "Cannot create an instance of: " + className);
        }
        // Two keys naming the same class produce two separate instances in the list.
        if (handler != null) {
            pageviewHandlers.add(handler);
        }
    }

    private void loadVideoPlayHandler(String className) {
        Class<?> clazz = null;
        VideoPlayHandler handler = null;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            return;
        }

        try {
            handler = (VideoPlayHandler) clazz.newInstance();
        } catch (IllegalAccessException e) {
            eventLogger.logWarningConfig("Configuration", "Cannot create an instance o: " + className);
        } catch (InstantiationException e) {
            eventLogger.logWarningConfig("Configuration", "Cannot create an instance o: " + className);
        }
        if (handler != null) {
            videoPlayHandlers.add(handler);
        }
    }

    public void loadPublisher(String className) {
        Class<?> clazz = null;
        // This local shadows the field, so the current publisher is replaced only when
        // instantiation succeeds and any failure keeps the previous one.
        Publisher publisher = null;

        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Logger.logWarning("Failed to load publisher with classname: "+ className);
            return;
        }

        try {
            publisher = (Publisher)clazz.newInstance();
        } catch (IllegalAccessException e) {
            eventLogger.logDebugConfig("Configuration", "Cannot create an instance of: " + className);
        } catch (InstantiationException e) {
            eventLogger.logDebugConfig("Configuration", "Cannot create an instance of: " + className);
        }
        if (publisher != null) {
            this.publisher = publisher;
        }
    }
}
