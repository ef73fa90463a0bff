/*
 * Records one view of a content item with its time, and writes it either as a pageview XML element
 * or as ContentValues, loading it back from a ValueSource under the same keys.
 */
package com.garrotor.capi;

import android.content.ContentValues;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

/**
 * Encapsulation of a page view in the verve system.
 */
class PageView {
    private final static String KEY_PARTNER_MODULE_ID = "partnerModuleId";
    private final static String KEY_DISPLAY_BLOCK_ID = "displayBlockId";
    private final static String KEY_CONTENT_GUID = "contentGuid";

    private String contentGuid;
    private Integer partnerModuleId;
    private Integer displayBlockId;
    private Date time;

    public PageView(String contentGuid, Integer displayBlockId, Integer partnerModuleId) {
        this.contentGuid = contentGuid;
        this.partnerModuleId = partnerModuleId;
        this.displayBlockId = displayBlockId;
        // New views are stamped with the current time; setTime or load can replace it.
        this.time = new Date();
    }

    public PageView() {
        this(null, null, null);
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Date getTime() {
        return time;
    }

    public void save(final XmlSerializer serializer) throws IOException {
        serializer.startTag(VerveUtils.PAGE_VIEW_HISTORY_NAMESPACE, "pageview");
        serializer.attribute(null, "cbmt_id", toString());
        serializer.endTag(VerveUtils.PAGE_VIEW_HISTORY_NAMESPACE, "pageview");
    }

    @Override
    public String toString() {
        // Null fields become empty slots so the four comma-separated fields keep a fixed order,
        // e.g. guid "abc", no display block and partner module 7 give "abc,,7," followed by the
        // ISO time.
        return (contentGuid == null ? "" : contentGuid) + ','
                + (displayBlockId == null ? "" : displayBlockId) + ','
                + (partnerModuleId == null ? "" : partnerModuleId)
                + ',' + VerveUtils.toISO(time);
    }

    public void save(final ContentValues values) {
        values.put(KEY_CONTENT_GUID, contentGuid);
        values.put(KEY_DISPLAY_BLOCK_ID, displayBlockId);
        values.put(KEY_PARTNER_MODULE_ID, partnerModuleId);
        values.put("time", VerveUtils.toISO(time));
    }

    public void load(final ValueSource source) {
        contentGuid = source.getValue(KEY_CONTENT_GUID, null);

        // -1 stands for a missing key, so a stored -1 also loads as null.
        int displayBlockTemp = source.getInt(KEY_DISPLAY_BLOCK_ID, -1);
        displayBlockId = (displayBlockTemp == -1) ? null : displayBlockTemp;

        int partnerModuleTemp = source.getInt(KEY_PARTNER_MODULE_ID, -1);
        partnerModuleId = (partnerModuleTemp == -1) ? null : partnerModuleTemp;

        // Reads the same "time" key that save writes as an ISO string.
        time = VerveUtils.fromIso(source.getValue("time", null));
    }
}
