/*
 * Collects headers into a HashMap along with a value, then wraps both in a HeaderedValue. build
 * hands over the builder's own map rather than a copy, so headers put after build also show up in
 * values already built. Each put overwrites an earlier entry with the same name.
 */
package si.garratia.inuit.android.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeaderedValueBuilder<ValueType> {

    private Map<String, String> headers = new HashMap<String, String>();

    private ValueType value;

    public HeaderedValueBuilder() {
    }

    public HeaderedValueBuilder(ValueType value) {
        this.value = value;
    }

    public void setValue(ValueType value) {
        this.value = value;
    }

    public HeaderedValueBuilder<ValueType> putAllHeaders(Map<String, String> headers) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            this.headers.put(entry.getKey(), entry.getValue());
        }
        return this;
    }

    public HeaderedValueBuilder<ValueType> putHeader(String headerName, String header) {
        headers.put(headerName, header);
        return this;
    }

    public HeaderedValue<ValueType> build() {
        return new HeaderedValue<ValueType>(headers, value);
    }

    /**
     * Copies the old value's headers in, overwriting any already set under the same names.
     */
    public HeaderedValueBuilder<ValueType> putHeadersFrom(HeaderedValue<?> oldValue) {
        Map<String, String> headers = oldValue.getHeaders();
        if (headers != null) {
            putAllHeaders(headers);
        }
        return this;
    }

    /**
     * Joins each header's values with commas, so ["a", "b"] becomes "a,b"; entries with a null key
     * are skipped.
     */
    public void putMultiHeaders(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() != null) {
                StringBuilder sb = new StringBuilder();
                for (String val : header.getValue()) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(val);
                }

                this.headers.put(header.getKey(), sb.toString());
            }
        }
    }
}
