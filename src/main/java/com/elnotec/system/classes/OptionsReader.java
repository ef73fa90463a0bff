package com.elnotec.system.classes;

import android.support.annotation.Nullable;

import java.util.HashMap;

/**
 * Reads engine options, answering the default for a missing map or key.
 */
public final class OptionsReader {
    @Nullable private final HashMap<String, Object> options;

    public OptionsReader(@Nullable HashMap<String, Object> options) {
        this.options = options;
    }

    public final Object getValue(String key, Object defaultValue) {
        if (options == null || options.get(key) == null) {
            return defaultValue;
        }
        return options.get(key);
    }
}
