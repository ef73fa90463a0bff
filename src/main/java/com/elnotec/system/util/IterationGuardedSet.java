package com.elnotec.system.util;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A set whose owner marks when it is iterating, so additions made meanwhile can be held back.
 * Iteration runs over a copy, so a change made during it never breaks the loop.
 */
public final class IterationGuardedSet<T> extends LinkedHashSet<T> {
    public boolean iterating = false;

    @NonNull
    @Override
    public Iterator<T> iterator() {
        return new ArrayList<>(this).iterator();
    }
}
