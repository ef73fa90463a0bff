package com.elnotec.system.util;

import java.util.LinkedHashSet;

/**
 * A set whose owner marks when it is iterating, so that additions made meanwhile can be held back
 * and added once the iteration is over.
 */
public final class IterationGuardedSet<T> extends LinkedHashSet<T> {
    public boolean iterating = false;
}
