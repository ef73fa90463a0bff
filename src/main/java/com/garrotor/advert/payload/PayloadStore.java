package com.garrotor.advert.payload;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The collected records waiting for delivery, one JSON array per payload name, kept in one file.
 */
class PayloadStore {

    private final File file;

    PayloadStore(Context context) {
        file = new File(context.getFilesDir(), "verve_payload.json");
    }

    synchronized void append(String name, JSONObject record) throws IOException, JSONException {
        JSONObject all = read();
        JSONArray records = all.optJSONArray(name);
        if (records == null) {
            records = new JSONArray();
            all.put(name, records);
        }
        records.put(record);
        write(all);
    }

    synchronized JSONObject read() throws IOException, JSONException {
        if (!file.exists()) {
            return new JSONObject();
        }
        byte[] bytes = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } finally {
            in.close();
        }
        return bytes.length == 0 ? new JSONObject() : new JSONObject(new String(bytes, "UTF-8"));
    }

    /**
     * Removes the records that were delivered; records appended meanwhile stay.
     */
    synchronized void remove(JSONObject delivered) throws IOException, JSONException {
        JSONObject all = read();
        JSONObject rest = new JSONObject();
        for (java.util.Iterator<String> names = all.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONArray records = all.getJSONArray(name);
            JSONArray sent = delivered.optJSONArray(name);
            int skip = sent != null ? sent.length() : 0;
            JSONArray kept = new JSONArray();
            for (int i = skip; i < records.length(); i++) {
                kept.put(records.get(i));
            }
            if (kept.length() > 0) {
                rest.put(name, kept);
            }
        }
        write(rest);
    }

    private void write(JSONObject all) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(all.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
