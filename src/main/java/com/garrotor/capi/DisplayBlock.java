package com.garrotor.capi;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * DisplayBlock is a CAPI element. It holds the information about a displayBlock, including its
 * associated child DisplayBlocks.
 */
public class DisplayBlock implements Parcelable, Cloneable {

    /**
     * The ID of a special Display Block, the Saved Stories Block.
     */
    public static final int SAVED_STORIES_ID = 8951;
    /**
     * The ID of a special Display Block, the Saved Pictures Block.
     */
    public static final int SAVED_PICTURES_ID = 8952;
    /**
     * The ID of a special Display Block, the Saved Videos Block.
     */
    public static final int SAVED_VIDEOS_ID = 8953;

    /**
     * The ID of a special Display Block, the Settings Block.
     */
    public static final int SETTINGS_ID = 8954;


    /**
     * Blocks of this type count as "Editorial" in getContentType().
     */
    public static final String LOCAL_NEWS_TYPE = "localNewsModule";

    private static final String KEY_BLOCK_TEXT_COLOR = "blockTextColor";
    private static final String KEY_BLOCK_BG_COLOR = "blockBgColor";
    private static final String KEY_SUMMARY_COUNT = "summaryCount";
    private static final String KEY_SPONSORED = "sponsored";
    private static final String KEY_FEATURED = "featured";
    private static final String KEY_BREAKING = "breaking";
    private static final String KEY_HEADLINE = "headline";
    private static final String KEY_PARTNER_MODULE_ID = "partnerModuleId";
    private static final String KEY_XML_URL = "xmlUrl";
    private static final String KEY_DISPLAY_DEFAULT = "displayDefault";
    private static final String KEY_ICON_URL = "iconUrl";
    private static final String KEY_ICON_STYLE = "iconStyle";
    private static final String KEY_TYPE = "type";
    private static final String KEY_AD_CATEGORY_ID = "adCategoryId";
    private static final String KEY_PARENT_DB_ID = "parentDbId";
    private static final String KEY_NAME = "name";
    private static final String KEY_LIVE_STREAMING = "live_streaming";
    private static final String KEY_HIGHLIGHT_POSITION = "highlightPosition";
    private static final String KEY_IMAGE_URL = "imageUrl";
    private static final String KEY_TITLE = "title";
    private static final String KEY_BADGE_TEXT = "badgeText";

    public static final String LAST_CONTENT_REQUEST = "lastContentRequest";
    public static final String INLINE_AD_UNIT = "inlineAdunit";

    public static String LOCALE = "locale";

    private String name;
    private String type;
    private int id;
    private int parentId;
    private String iconStyle;
    private int adCategoryId;
    /**
     * Starts at -1, the same value readFromSource() uses when the attribute is absent.
     */
    private int displayOrder = -1;
    private String iconUrl;
    private boolean displayDefault;
    private String xmlUrl;
    private int partnerModuleId;
    private boolean headline;
    private boolean inlineAdunit;
    private int highlightPosition;

    private String title;
    private String imageUrl;
    private String badgeText;
    private boolean breaking;
    private String contentType;
    private int summaryCount = -1;
    private String blockTextColor;
    private String blockBackgroundColor;
    private boolean featured;
    private boolean sponsored;
    private List<DisplayBlock> displayBlocks;

    public DisplayBlock() {

    }

/**
 * Private constructor. Use {@link #CREATOR} to get an instance.
 */
    private DisplayBlock(Parcel parcel) {
        name = parcel.readString();
        type = parcel.readString();
        id = parcel.readInt();
        parentId = parcel.readInt();
        iconStyle = parcel.readString();
        adCategoryId = parcel.readInt();
        displayOrder = parcel.readInt();
        iconUrl = parcel.readString();
        // Booleans travel as a single byte: 1 for true, 0 for false; any nonzero byte reads back
        // as true.
        displayDefault = parcel.readByte() != 0;
        xmlUrl = parcel.readString();
        partnerModuleId = parcel.readInt();
        headline = parcel.readByte() != 0;
        inlineAdunit = parcel.readByte() != 0;
        highlightPosition = parcel.readInt();

        imageUrl = parcel.readString();
        title = parcel.readString();
        badgeText = parcel.readString();
        breaking = parcel.readByte() != 0;
        contentType = parcel.readString();
        summaryCount = parcel.readInt();
        blockTextColor = parcel.readString();
        blockBackgroundColor = parcel.readString();
        featured = parcel.readByte() != 0;
        sponsored = parcel.readByte() != 0;

        // After unparceling the child list is never null, even when the block had no children.
        displayBlocks = new ArrayList<DisplayBlock>();
        // Children are read back recursively through CREATOR, using this class's loader.
        parcel.readList(displayBlocks, DisplayBlock.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order is the parcel format; it must stay in step with the Parcel constructor.
        out.writeString(name);
        out.writeString(type);
        out.writeInt(id);
        out.writeInt(parentId);
        out.writeString(iconStyle);
        out.writeInt(adCategoryId);
        out.writeInt(displayOrder);
        out.writeString(iconUrl);
        out.writeByte(displayDefault ? (byte) 1 : (byte) 0);
        out.writeString(xmlUrl);
        out.writeInt(partnerModuleId);
        out.writeByte(headline ? (byte) 1 : (byte) 0);
        out.writeByte(inlineAdunit ? (byte) 1 : (byte) 0);
        out.writeInt(highlightPosition);
        out.writeString(imageUrl);
        out.writeString(title);
        out.writeString(badgeText);
        out.writeByte(breaking ? (byte) 1 : (byte) 0);
        out.writeString(contentType);
        out.writeInt(summaryCount);
        out.writeString(blockTextColor);
        out.writeString(blockBackgroundColor);
        out.writeByte(featured ? (byte) 1 : (byte) 0);
        out.writeByte(sponsored ? (byte) 1 : (byte) 0);

        // Each child is written as a value and restored through CREATOR, so the whole subtree is
        // copied.
        out.writeList(displayBlocks);
    }

    /**
     * Android requires this exact static field name to recreate instances from a Parcel.
     */
    public static final Parcelable.Creator<DisplayBlock> CREATOR = new Parcelable.Creator<DisplayBlock>() {
        @Override
        public DisplayBlock createFromParcel(Parcel in) {
            return new DisplayBlock(in);
        }

        @Override
        public DisplayBlock[] newArray(int size) {
            return new DisplayBlock[size];
        }
    };

    /**
     * The name of the display block.
     */
    public String getName() {
        return name;
    }

    /**
     * The name of the block.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * The type of the block.
     *
     * @return Type string
     */
    public String getType() {
        return type;
    }

    /**
     * The type of the block.
     *
     * @param type Type string.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * The ID of the block.
     */
    public int getId() {
        return id;
    }

    /**
     * The ID of the block.
     *
     * @param id The ID number.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * The icon style.
     */
    public String getIconStyle() {
        return iconStyle;
    }

    /**
     * The style of icon to be used.
     */
    public void setIconStyle(String iconStyle) {
        this.iconStyle = iconStyle;
    }

    /**
     * The ID of the ad category associated for this block, if any.
     */
    public int getAdCategoryId() {
        return adCategoryId;
    }

    /**
     * The ad category ID associated with this block.
     *
     * @param adCategoryId The ID of the ad category.
     */
    public void setAdCategoryId(int adCategoryId) {
        this.adCategoryId = adCategoryId;
    }

    /**
     * The display order of this block.
     *
     * @return The order.
     */
    public int getDisplayOrder() {
        return displayOrder;
    }

    /**
     * The display order of this block.
     *
     * @param displayOrder The order
     */
    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    /**
     * The URL of the icon that should be used for this block.
     *
     * @return The URL of the icon.
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * The URL for the icon that should be used for this block.
     *
     * @param iconUrl The URL of the icon.
     */
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * If this is a default block or not.
     */
    public boolean isDisplayDefault() {
        return displayDefault;
    }

    /**
     * Set whether this is a default block or not.
     */
    public void setDisplayDefault(boolean displayDefault) {
        this.displayDefault = displayDefault;
    }

    /**
     * The XML URL associated with this block, if any.
     *
     * @return The URL.
     */
    public String getXmlUrl() {
        return xmlUrl;
    }

    /**
     * Set the XML URL to use for this block.
     *
     * @param xmlUrl The URL.
     */
    public void setXmlUrl(String xmlUrl) {
        this.xmlUrl = xmlUrl;
    }

    /**
     * Get the ID of the partner associated with this block, if any.
     *
     * @return The partner ID.
     */
    public int getPartnerModuleId() {
        return partnerModuleId;
    }

    /**
     * If this module is for a specific partner, set the ID of the partner here.
     */
    public void setPartnerModuleId(int partnerModuleId) {
        this.partnerModuleId = partnerModuleId;
    }

    /**
     * Gets whether this module has a headline.
     */
    public boolean isHeadline() {
        return headline;
    }

    /**
     * Sets whether this block has a headline or not.
     */
    public void setHeadline(boolean headline) {
        this.headline = headline;
    }

    /**
     * Return whether this block represents an in-line ad unit.
     */
    public boolean isInlineAdunit() {
        return inlineAdunit;
    }

    /**
     * Set whether this block represents an in-line ad unit or not.
     */
    public void setInlineAdunit(boolean inlineAdunit) {
        this.inlineAdunit = inlineAdunit;
    }

    /**
     * The highlight position for this block.
     */
    public int getHighlightPosition() {
        return highlightPosition;
    }

    /**
     * Set the highlight position for this block.
     *
     * @param highlightPosition Position
     */
    public void setHightlightPosition(int highlightPosition) {
        this.highlightPosition = highlightPosition;
    }

    /**
     * Get the badge text for this block, if any. If there is no badge, null will be returned.
     *
     * @return The badge text or null.
     */
    public String getBadgeText() {
        return badgeText;
    }

    /**
     * Set the badge text that this block has.
     *
     * @param badgeText Badge string to set.
     */
    public void setBadgeText(String badgeText) {
        this.badgeText = badgeText;
    }

    /**
     * Get the title of the block.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set the title of the block.
     *
     * @param title The title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The image URL associated with this block, if any.
     *
     * @return URL string.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * If this block is part of the breaking category.
     */
    public boolean isBreaking() {
        return breaking;
    }

    /**
     * Set whether this block is part of the breaking category or not.
     */
    public void setBreaking(boolean breaking) {
        this.breaking = breaking;
    }

    /**
     * The content type that this block/category has. If none was set, it is derived from the
     * block type.
     *
     * @return May be null.
     */
    public String getContentType() {
        // An explicitly set or parsed content type always wins over the one derived from the block
        // type.
        if (contentType != null) {
            return contentType;
        }

        // A null type is treated as an empty string, so it matches no case and yields null.
        String type = getType() == null ? "" : getType();
        if ("contentModule".equals(type) ||
                "apNewsModule".equals(type) ||
                "alertsModule".equals(type) ||
                LOCAL_NEWS_TYPE.equals(type) ||
                "savedNewsModule".equals(type)) {
            return "Editorial";
        } else if ("photoGalleryModule".equals(type) || "savedPhotos".equals(type)) {
            return "Photo";
        } else if ("videoGalleryModule".equals(type) || "savedVideos".equals(type)) {
            return "Video";
        } else if ("ratedNewsModule".equals(type) ||
                "mostSharedModule".equals(type) ||
                "multiSourceModule".equals(type)) {
            return "Synthetic";
        } else if ("curatedArtwork".equals(type)) {
            return "Photo";
        } else {
            return null;
        }
    }

    /**
     * Sets the content type, overriding the one derived in {@link #getContentType()}.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * The summary count for this block.
     *
     * @return The number of items to be returned from the content service.
     */
    public int getSummaryCount() {
        return summaryCount;
    }

    /**
     * Set the number of items to be returned from the content service for this block.
     *
     * @param summaryCount The number to be returned.
     */
    public void setSummaryCount(int summaryCount) {
        this.summaryCount = summaryCount;
    }

    /**
     * Text color to be used on block. Ex. "#FFFFFF" or "#00FF00".
     * May be null, if no color is set.
     *
     * @return Hex string representing the color, or null if no color has been set.
     */
    public String getBlockTextColor() {
        return blockTextColor;
    }

    /**
     * Set the text color that should be used on this block. Ex.
     * "#FFFFFF" or "#00FF00".
     *
     * @param blockTextColor Text color representing a hex value.
     */
    public void setBlockTextColor(String blockTextColor) {
        this.blockTextColor = blockTextColor;
    }

    /**
     * The background color of the block. This is in hex with prefix for Android. Ex. "#FF0000" or
     * "#00FF00". May also be null, in which case there should be no color preference for Android.
     *
     * @return the color String, or null if no color has been set.
     */
    public String getBlockBackgroundColor() {
        return blockBackgroundColor;
    }

    /**
     * Set the background color for the block. This is hex format for Android. Ex. "#FF0000" or
     * "#00FF00".
     */
    public void setBlockBackgroundColor(String blockBackgroundColor) {
        this.blockBackgroundColor = blockBackgroundColor;
    }

    /**
     * Get whether this block is a featured block or not.
     */
    public boolean isFeatured() {
        return featured;
    }

    /**
     * Sets whether this is a featured block or not.
     */
    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    /**
     * Get whether this block is a sponsored display block or not.
     */
    public boolean isSponsored() {
        return sponsored;
    }

    /**
     * Set whether this block is a sponsored block or not.
     */
    public void setSponsored(boolean sponsored) {
        this.sponsored = sponsored;
    }

    /**
     * The ID of the parent display block.
     */
    public int getParentId() {
        return parentId;
    }

    /**
     * Set the parent DisplayBlock ID.
     */
    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    /**
     * Writes every field under its storage key. Booleans are stored as booleans, not as 0 or 1.
     */
    void toContentValues(ContentValues cv) {
        cv.put("id", id);
        // Zero means "no parent" and the key is left out, matching the default of 0 in
        // readFromSource().
        if (parentId != 0) {
            cv.put(KEY_PARENT_DB_ID, parentId);
        }
        cv.put(KEY_NAME, name);
        cv.put(KEY_AD_CATEGORY_ID, adCategoryId);
        cv.put(KEY_TYPE, type);
        cv.put(KEY_DISPLAY_DEFAULT, displayDefault);
        cv.put(KEY_ICON_STYLE, iconStyle);
        cv.put(KEY_ICON_URL, iconUrl);
        cv.put("displayOrder", displayOrder);
        cv.put(KEY_XML_URL, xmlUrl);
        cv.put(KEY_PARTNER_MODULE_ID, partnerModuleId);
        cv.put(INLINE_AD_UNIT, inlineAdunit);
        cv.put(KEY_HIGHLIGHT_POSITION, highlightPosition);
        cv.put(KEY_IMAGE_URL, imageUrl);
        cv.put(KEY_TITLE, title);
        cv.put(KEY_BADGE_TEXT, badgeText);
        cv.put(KEY_HEADLINE, headline);
        cv.put(KEY_BREAKING, breaking);
        cv.put(KEY_FEATURED, featured);
        cv.put(KEY_SPONSORED, sponsored);
        // Stores the raw field, not getContentType(), so a null stays null and is derived again
        // after reading.
        cv.put("contentType", contentType);
        cv.put(KEY_SUMMARY_COUNT, summaryCount);
        cv.put(KEY_BLOCK_BG_COLOR, blockBackgroundColor);
        cv.put(KEY_BLOCK_TEXT_COLOR, blockTextColor);
    }

    /**
     * Reassigns every scalar field, so values missing from the source are reset to these defaults
     * rather than kept. Child blocks are left untouched. Some defaults differ from a freshly
     * constructed block: partnerModuleId and highlightPosition become -1, where new DisplayBlock()
     * leaves them at 0.
     */
    void readFromSource(ValueSource attributes) {
        name = attributes.getValue(KEY_NAME, null);
        id = attributes.getInt("id", -1);
        parentId = attributes.getInt(KEY_PARENT_DB_ID, 0);
        adCategoryId = attributes.getInt(KEY_AD_CATEGORY_ID, 999);
        type = attributes.getValue(KEY_TYPE, null);
        contentType = attributes.getValue("contentType", null);

        iconStyle = attributes.getValue(KEY_ICON_STYLE, null);

        iconUrl = attributes.getValue(KEY_ICON_URL, null);
        displayOrder = attributes.getInt("displayOrder", -1);
        displayDefault = attributes.getBoolean(KEY_DISPLAY_DEFAULT, false);
        xmlUrl = attributes.getValue(KEY_XML_URL, null);
        partnerModuleId = attributes.getInt(KEY_PARTNER_MODULE_ID, -1);
        headline = attributes.getBoolean(KEY_HEADLINE, false);
        inlineAdunit = attributes.getBoolean(INLINE_AD_UNIT, false);
        highlightPosition = attributes.getInt(KEY_HIGHLIGHT_POSITION, -1);

        imageUrl = attributes.getValue(KEY_IMAGE_URL, null);
        title = attributes.getValue(KEY_TITLE, null);
        badgeText = attributes.getValue(KEY_BADGE_TEXT, null);

        breaking = attributes.getBoolean(KEY_BREAKING, false);
        featured = attributes.getBoolean(KEY_FEATURED, false);
        sponsored = attributes.getBoolean(KEY_SPONSORED, false);

        summaryCount = attributes.getInt(KEY_SUMMARY_COUNT, -1);

        // normalizeColor() throws IllegalArgumentException on an unsupported color, aborting the
        // read after every earlier field has already been assigned.
        blockBackgroundColor = normalizeColor(attributes.getValue(KEY_BLOCK_BG_COLOR, null));
        blockTextColor = normalizeColor(attributes.getValue(KEY_BLOCK_TEXT_COLOR, null));
    }

    /**
     * Parses one outline element and its nested outlines into this block. The parser must sit on
     * an outline START_TAG. When the closing tag is reached, the parser is advanced one event past
     * it before returning.
     */
    void parseOutline(XmlPullParser parser, Hierarchy hierarchy) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "outline");
        // Attributes can only be read while the parser is still on the start tag, so this must
        // happen before the first next().
        readFromSource(new AttributeValueResolver(parser));

        int eventType = parser.next();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Any end tag ends this block; nested outlines consume their own end tags in the
            // recursive call.
            if (eventType == XmlPullParser.END_TAG) {
                parser.next();
                break;
            }

            // text between tags is skipped
            if (eventType != XmlPullParser.TEXT) {
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("outline")) {
                    DisplayBlock child = new DisplayBlock();
                    child.parseOutline(parser, hierarchy);
                    // Set after the child's own parse, so this block's id replaces any parentDbId
                    // attribute on the child. This block's id is already known because attributes
                    // are read first.
                    child.setParentId(getId());
                    addDisplayBlock(child);
                    eventType = parser.getEventType();
                    continue;
                } else if (eventType == XmlPullParser.START_TAG && parser.getName().equals(KEY_LIVE_STREAMING)) {
                    LiveStreamingItem item = new LiveStreamingItem();
                    item.readFromXml(parser);
                    hierarchy.setLiveStreamingItem(item);
                } else {
                    // any other tag ends parsing of this block
                    return;
                }
            }

            // Skipped after a nested outline has returned, since the child already advanced past
            // its own end tag.
            eventType = parser.next();
        }
    }

    /**
     * Add a display block as a child of the current block. They can be nested as much as needed,
     * and are useful for implementing "folders" of content.
     *
     * @param block The {@link DisplayBlock} to add.
     */
    public void addDisplayBlock(DisplayBlock block) {
        // The list is created on first use, with room for 5 children.
        if (this.displayBlocks == null) {
            this.displayBlocks = new ArrayList<DisplayBlock>(5);
        }

        this.displayBlocks.add(block);
    }

    /**
     * Adds this DisplayBlock to the current block at a given index in the list of {@link
     * DisplayBlock}s. If there are no child blocks yet, the index is ignored and the block
     * becomes the first child.
     *
     * @param index The index at which to put the {@code DisplayBlock}.
     * @param block The {@link DisplayBlock} to add to the current block.
     * @throws IndexOutOfBoundsException If the index is outside of the bounds of the list.
     */
    public void addDisplayBlock(int index, DisplayBlock block) throws IndexOutOfBoundsException {
        // When there are no children yet the index is not checked, so any value works for the
        // first child.
        if (this.displayBlocks == null) {
            this.displayBlocks = new ArrayList<DisplayBlock>(5);
            this.displayBlocks.add(block);
        } else {
            this.displayBlocks.add(index, block);
        }
    }

    /**
     * Get a list of all child blocks within this block.
     * <p/>
     * This list is immutable.
     *
     * @return A list of {@link DisplayBlock}s
     */
    public List<DisplayBlock> getDisplayBlocks() {
        // Returns the shared empty list when there are no children. Otherwise it returns a
        // read-only view of the live list, so children added later show up in a view obtained
        // earlier.
        return displayBlocks == null || displayBlocks.isEmpty() ? Collections
                .<DisplayBlock>emptyList() : Collections
                .unmodifiableList(displayBlocks);
    }

    /**
     * Accepts "#..." unchanged and turns "0x..." into "#...", for example "0xFF0000" becomes
     * "#FF0000". Null passes through; anything else throws IllegalArgumentException. The hex
     * digits themselves are not checked.
     */
    private String normalizeColor(String colorString) {
        if (colorString == null) {
            return null;
        }
        if (!colorString.startsWith("#")) {
            if (colorString.startsWith("0x")) {
                colorString = "#"+colorString.substring(2);
            } else {
                throw new IllegalArgumentException("Unsupported color format:" + colorString);
            }
        }
        return colorString;
    }

    /**
     * Copies this block without its child blocks.
     *
     * @return A new {@link DisplayBlock} with the same details and an empty list of children.
     */
    public DisplayBlock duplicate() {
        // Shallow copy: every field is shared with the original. The child list is then replaced,
        // so the copy and the original never share children.
        DisplayBlock block;
        try {
            block = (DisplayBlock) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since this class implements Cloneable.
            throw new IllegalStateException();
        }
        block.displayBlocks = new ArrayList<DisplayBlock>();
        return block;
    }

    @Override
    public String toString() {
        // May return null when no name was parsed or set.
        return getName();
    }

    /**
     * Reads values from the attributes of the parser's current start tag, so it is only valid
     * while the parser stays on that tag.
     */
    private static class AttributeValueResolver extends AbstractValueSource {
        private XmlPullParser parser;

        public AttributeValueResolver(XmlPullParser parser) {
            this.parser = parser;
        }

        @Override
        public String getValue(String name, String defaultValue) {
            // Attributes are looked up with no namespace.
            String value = parser.getAttributeValue(null, name);
            if (KEY_NAME.equals(name) && value != null) {
                // Only the name attribute gets a second, HTML-level decoding after XML unescaping.
                // For example, the XML text "News &amp;amp; Sports" arrives as "News &amp; Sports"
                // and becomes "News & Sports".
                value = Html.fromHtml(value).toString();
            }
            return value != null ? value : defaultValue;
        }
    }
}
