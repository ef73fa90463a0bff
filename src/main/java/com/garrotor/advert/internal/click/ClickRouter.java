package com.garrotor.advert.internal.click;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands a clicked url to its handlers in the order they were added, until one handles it.
 */
public class ClickRouter {

    private final List<ClickHandler> handlers = new ArrayList<ClickHandler>();

    public void addHandler(ClickHandler handler) {
        handlers.add(handler);
    }

    /**
     * @return true when a handler took the url
     */
    public boolean route(String url) {
        if (url == null) {
            return false;
        }
        for (ClickHandler handler : handlers) {
            if (handler.handle(url)) {
                return true;
            }
        }
        return false;
    }

    public boolean handle(String url) {
        return route(url);
    }
}
