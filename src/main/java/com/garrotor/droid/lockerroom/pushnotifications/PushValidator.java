/*
 * Chain of validators, each of which can create one kind of push handler by reflection. A
 * validator does so when the configured push type name matches its own and its own validity check
 * passes. Otherwise it defers to its parent, so the first validator up the chain that yields a
 * handler wins.
 */
package com.garrotor.droid.lockerroom.pushnotifications;

import android.support.annotation.Nullable;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

import java.lang.reflect.Constructor;

abstract class PushValidator {
    private PushValidator parent;

    protected abstract String getPushHandlerClassName();

    abstract String getPushTypeName();

    protected abstract boolean isValid();

    void setParent(PushValidator parent) {
        this.parent = parent;
    }

    // Falls back to the parent validator when this one cannot provide a handler
    PushHandler resolveHandler() {
        // A matching validator whose handler cannot be created also defers to its parent; null
        // comes back only when no validator in the chain yields a handler.
        PushHandler handler = createHandlerIfValid();
        if (handler == null && this.parent != null) {
            return this.parent.resolveHandler();
        }
        return handler;
    }

    @Nullable
    private PushHandler createHandlerIfValid() {
        if (matchesPushType() && isValid()) {
            return instantiateHandler();
        }
        return null;
    }

    private PushHandler instantiateHandler() {
        PushHandler handler;
        try {
            // Loads the named class and calls its no-argument constructor even if it is not
            // public; any failure, including a missing class or a class that is not a PushHandler,
            // is logged and yields null.
            Class<?> clazz = Class.forName(getPushHandlerClassName());
            Constructor<?> constructor = clazz.getDeclaredConstructor(new Class[0]);
            constructor.setAccessible(true);
            handler = (PushHandler) constructor.newInstance(new Object[0]);
        } catch (Exception e) {
            VerveApplication.getInstance().getEventLogger().logDebugConfig("PushValidator-createPushHandler", "Cannot create handler: " + getPushHandlerClassName());
            handler = null;
        }
        return handler;
    }

    boolean matchesPushType() {
        VerveApplication application = VerveApplication.getInstance();
        // Compares the push_notification_type string resource with this validator's type name,
        // ignoring case.
        String pushTypeName = application.getString(R.string.push_notification_type);
        return pushTypeName.equalsIgnoreCase(getPushTypeName());
    }
}
