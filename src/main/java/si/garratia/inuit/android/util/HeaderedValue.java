/*
 * Pairs a value with its response headers. The single-argument constructor uses an empty map, so
 * getHeader returns null there. The two-argument constructor stores the given map as is, without
 * copying.
 */
package si.garratia.inuit.android.util;

import java.util.Collections;
import java.util.Map;

public class HeaderedValue<ValueType> {

    private final ValueType value;
    private final Map<String, String> headers;

    public HeaderedValue(ValueType value) {
        this.value = value;
        this.headers = Collections.emptyMap();
    }

    public HeaderedValue(Map<String, String> headers, ValueType value) {
        this.value = value;
        this.headers = headers;
    }

    public String getHeader(String headerName) {
        return headers.get(headerName);
    }

    public ValueType getValue() {
        return value;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
