package com.belronor.android.framework.utils;

/**
 * Mutable holder, used to pass a value out of an anonymous listener.
 */
public class TypedWrapper<T> {

    public T value;
}
