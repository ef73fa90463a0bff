package com.garrotor.capi;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A media item associated with a content item.
 */
@SuppressWarnings("unused")
public class MediaItem implements Parcelable {
    /**
     * These keys serve as the stored value names for load and save. url, width, height and
     * fileSize also match the content attribute names in parseContent.
     */
    private final static String KEY_MEDIA_TYPE = "mediaType";
    private final static String KEY_CAPTION = "caption";
    private final static String KEY_WIDTH = "width";
    private final static String KEY_HEIGHT = "height";
    private final static String KEY_FILE_SIZE = "fileSize";
    private final static String KEY_THUMB_URL = "thumbUrl";
    private final static String KEY_URL = "url";

    private String mediaType;
    private String caption;
    private int width;
    private int height;
    private int fileSize;
    private String thumbUrl;
    private String url;
    /**
     * Starts empty, so a plain item is not a group. getGroupItems returns this list itself, and
     * MediaGroup adds to it in place.
     */
    private List<MediaItem> groupItems = new ArrayList<MediaItem>(0);

    private Bitmap thumbImage;
    private boolean saved;

    /**
     * Create a new media item that may be serialized to Parcelable.
     */
    public static final Parcelable.Creator<MediaItem> CREATOR = new Parcelable.Creator<MediaItem>() {
        /**
         * Create the media item from a parcel
         * @param parcel the parcel
         * @return the new media item
         */
        @Override
        public MediaItem createFromParcel(Parcel parcel) {
            return new MediaItem(parcel);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    public MediaItem() {
        // NOP Constructor
    }

    /**
     * Create a media item from a parcel.
     *
     * This creates a new instance of the MediaItem and relies on the content
     * of the parcel to populate all the properties (which must be read in exactly
     * the same order as they were written).
     *
     * @param parcel the parcel
     */
    private MediaItem(Parcel parcel) {
        mediaType = parcel.readString();
        caption = parcel.readString();
        width = parcel.readInt();
        height = parcel.readInt();
        fileSize = parcel.readInt();
        thumbUrl = parcel.readString();
        url = parcel.readString();
        thumbImage = parcel.readParcelable(Bitmap.class.getClassLoader());
        groupItems = new ArrayList<MediaItem>();
        parcel.readList(groupItems, MediaItem.class.getClassLoader());

        saved = parcel.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the parcel constructor's read order field for field. A new
        // field goes at the same position in both.
        parcel.writeString(mediaType);
        parcel.writeString(caption);
        parcel.writeInt(width);
        parcel.writeInt(height);
        parcel.writeInt(fileSize);
        parcel.writeString(thumbUrl);
        parcel.writeString(url);
        parcel.writeParcelable(thumbImage, 0);
        // Group items are written as MediaItem parcelables, so a group and its members travel in
        // one parcel.
        parcel.writeList(groupItems);
        // The flag is written as one byte, 1 or 0. The reader treats any non-zero byte as true.
        parcel.writeByte(saved ? (byte) 1 : (byte) 0);
    }

    /**
     * Restores only the fields save writes. The thumbnail bitmap, group items and saved flag keep
     * their current values. Missing ints become 0 and missing strings null.
     */
    void load(final ValueSource source) {
        mediaType = source.getValue(KEY_MEDIA_TYPE, null);
        caption = source.getValue(KEY_CAPTION, null);
        width = source.getInt(KEY_WIDTH, 0);
        height = source.getInt(KEY_HEIGHT, 0);
        fileSize = source.getInt(KEY_FILE_SIZE, 0);
        thumbUrl = source.getValue(KEY_THUMB_URL, null);
        url = source.getValue(KEY_URL, null);
    }

    /**
     * Get the media type (i.e. image/jpg)
     * @return the media type
     */
    public String getMediaType() {
        return mediaType;
    }

    /**
     * Set the media type
     * @param mediaType the media type
     */
    public void setMediaType(final String mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Get the caption associated with the media item
     *
     * @return the caption
     */
    public String getCaption() {
        return caption;
    }

    /**
     * Set the caption associated with the media item.
     * HTML is converted to plain text, non-breaking spaces become spaces and the result is trimmed.
     * @param captionIn the new caption
     */
    public void setCaption(final String captionIn) {
        // For example, "<b>Sunset&nbsp;</b> " becomes "Sunset", because &nbsp; turns into a plain
        // space that trim then removes.
        caption = captionIn == null ? null : Html.fromHtml(captionIn).toString().replace("\u00a0", " ").trim();
    }

    /**
     * Get the width of the image associated with the media item.
     *
     * @return the image width
     */
    public int getWidth() {
        return width;
    }


    /**
     * Set the width of the image.
     * @param width the new width
     */
    public void setWidth(final int width) {
        this.width = width;
    }

    /**
     * Get the height of the associated image.
     *
     * @return the associated height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Set the new height of the media item.
     *
     * @param height the new height
     */
    public void setHeight(final int height) {
        this.height = height;
    }

    /**
     * Get the file size in bytes of the associated image.
     *
     * @return the file size in bytes
     */
    public int getFileSize() {
        return fileSize;
    }

    /**
     * Set the new file size.
     * @param fileSize the new file size
     */
    public void setFileSize(final int fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Get the URL for the thumbnail.
     *
     * @return the thumbnail url
     */
    public String getThumbUrl() {
        return thumbUrl;
    }

    /**
     * Set the new thumb url for the item.
     * @param thumbUrl the new thumb URL
     */
    public void setThumbUrl(final String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    /**
     * Get the associated image URL.
     *
     * @return the image url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set the new image URL.
     *
     * @param url the new url for the image.
     */
    public void setUrl(final String url) {
        this.url = url;
    }

    /**
     * Returns the thumbnail bitmap for the item.
     *
     * @return the image bitmap or null if none is set.
     */
    public Bitmap getThumbImage() {
        return thumbImage;
    }

    /**
     * Set the new thumbnail image.
     *
     * @param imgBitmap the new thumbnail image
     */
    public void setThumbImage(final Bitmap imgBitmap) {
        this.thumbImage = imgBitmap;
    }


    /**
     * This associated MediaItem is a group and contains sub items.
     * @return true if associated MediaItem is a group
     */
    public boolean isGroup() {
        // True only after at least one content element beyond the first has been added by
        // MediaGroup.
        return !groupItems.isEmpty();
    }


    /**
     * The items of the group.
     * 
     * @return the group items
     */
    public List<MediaItem> getGroupItems() {
        return groupItems;
    }


    public boolean isSaved() {
        return saved;
    }

    public void setSaved(final boolean saved) {
        this.saved = saved;
    }

    void parseContent(final XmlPullParser parser) throws XmlPullParserException, IOException {
        // The parser must be on a content start tag in the Media RSS namespace, or require throws.
        // The loop inspects that start tag first, then walks its children.
        parser.require(XmlPullParser.START_TAG, "http://search.yahoo.com/mrss/", "content");

        int eventType = parser.getEventType();

        // The current content start tag is handled first, so its attributes are read too.
        while (eventType != XmlPullParser.END_TAG || !"content".equals(parser.getName())) {
            if (eventType == XmlPullParser.START_TAG) {
                final String tag = parser.getName();

                if ("content".equals(tag)) {
                    final int attCount = parser.getAttributeCount();

                    for (int attI = 0; attI < attCount; ++attI) {
                        final String attName = parser.getAttributeName(attI);
                        final String attValue = parser.getAttributeValue(attI);

                        // The "type" attribute maps to the media type, and unrecognised attributes
                        // are ignored.
                        if (attName.equals(KEY_URL)) {
                            setUrl(attValue);
                        } else if ("type".equals(attName)) {
                            setMediaType(attValue);
                        } else if (KEY_WIDTH.equals(attName)) {
                            // Integer.parseInt throws NumberFormatException on a non-numeric
                            // width, height or fileSize, which ends the parse of the whole item.
                            setWidth(Integer.parseInt(attValue));
                        } else if (KEY_HEIGHT.equals(attName)) {
                            setHeight(Integer.parseInt(attValue));
                        } else if (KEY_FILE_SIZE.equals(attName)) {
                            setFileSize(Integer.parseInt(attValue));
                        }
                    }
                    
                } else if ("thumbnail".equals(tag)) {
                    // If the thumbnail has no url attribute, thumbUrl is set to null.
                    setThumbUrl(parser.getAttributeValue(null, KEY_URL));
                    
                } else if ("description".equals(tag)) {
                    // nextText leaves the parser on the description end tag, so the next() below
                    // moves past it.
                    setCaption(parser.nextText());
                    
                } else {
                    Logger.logWarning("Unknown media item tag:" + tag);
                }
            }

            // The loop stops with the parser on the content end tag, and the caller's next()
            // continues from there.
            eventType = parser.next();
        }
    }

    /**
     * Writes the scalar fields under the same keys load reads. Group items, the thumbnail bitmap
     * and the saved flag are not stored.
     */
    void save(final ContentValues vals) {
        vals.put(KEY_URL, url);
        vals.put(KEY_THUMB_URL, thumbUrl);
        vals.put(KEY_WIDTH, width);
        vals.put(KEY_HEIGHT, height);
        vals.put(KEY_FILE_SIZE, fileSize);
        vals.put(KEY_MEDIA_TYPE, mediaType);
        vals.put(KEY_CAPTION, caption);
    }
}
