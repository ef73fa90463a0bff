/*
 * Checked Throwable naming a missing property; getMessage ignores any superclass message and
 * returns "Missing property: " followed by the stored name.
 */
package com.garrotor.advert.internal;

public class MissingPropertyException extends Throwable {
    private static final long serialVersionUID = 1795291514767759005L;
    private final String propertyName;
    public MissingPropertyException(String name) {
        this.propertyName = name;
    }

    @Override
    public String getMessage() {
        return "Missing property: " + propertyName;
    }

}
