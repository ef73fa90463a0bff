package com.garrotor.capi;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents an item in the verve feed/content. Basically an instance of this
 * class holds what one can find between item tags in an xml content.
 *
 */
public class ContentItem implements Parcelable, Cloneable {
	/**
	 * Rebuilds items through the private Parcel constructor, which must read fields in exactly the
	 * order writeToParcel writes them.
	 */
	public static final Creator<ContentItem> CREATOR = new Creator<ContentItem>() {
		
		@Override
		public ContentItem[] newArray(int size) {
			return new ContentItem[size];
		}
		
		@Override
		public ContentItem createFromParcel(Parcel source) {
			return new ContentItem(source);
		}
	};
	
	private static final String KEY_TITLE = "title";
	private static final String KEY_LINK = "link";
	private static final String KEY_CATEGORY = "category";
	private static final String KEY_PUB_DATE = "pubDate";
	private static final String KEY_CREATOR = "creator";
	private static final String KEY_ENCODED = "encoded";
	private static final String KEY_EXTERNAL_ID = "externalId";
	private static final String KEY_RATING_COUNT = "ratingCount";
	private static final String KEY_RATING = "rating";
	private static final String KEY_AD_CATEGORY_ID = "adCategoryId";
	private static final String KEY_GUID = "guid";
	private static final String KEY_PARTNER_MODULE_ID = "partnerModuleId";
	private static final String KEY_PARTNER_MODULE_NAME = "partnerModuleName";
	private static final String KEY_SOURCE_NAME = "sourceName";
	private static final String KEY_SOURCE_SITE_URL = "sourceSiteUrl";
	private static final String KEY_SOURCE_IMAGE_URL = "sourceImageUrl";
	private static final String KEY_DISPLAY_ORDER = "displayOrder";
	private static final String KEY_DISPLAY_BLOCK_ID = "displayBlockId";
	private static final String KEY_PAGE_NUM = "pageNum";
	
	private String title;
	private String link;
	private String category;
	/**
	 * Starts empty and is rebuilt from category by parseCategories.
	 */
	private List<CategoryKeyword> categoryKeywords= new ArrayList<CategoryKeyword>(0); 
	private Date pubDate;
	private String creator;
	private String body;
	/**
	 * Text form of body with style and script blocks removed and HTML decoded. It is recomputed
	 * whenever body is set and is never read from a source directly.
	 */
	private String plainBody;
	private String externalId;
	private double rating;
	private int ratingCount;
	private int adCategoryId;
	private String guid;
	private List<MediaItem> mediaItems = new ArrayList<MediaItem>(0);
	
	private int partnerModuleId;
	private String partnerModuleName;
	
	private String sourceName;
	private String sourceSiteUrl;
	private String sourceImageUrl;
	
	//order of the item on the screen; -1 -- not set, others -- set
	private int displayOrder = -1;
	/**
	 * -1 when read from a source that lacks it, 0 for a fresh instance.
	 */
	private int displayBlockId;
	private int pageNum;
	
	//position of this item in highlight's list before emphasized and grouped.
	private int highlightPosition = -1;
	//is this item one of static highlights
	private boolean staticHighlight;
	
	// flags for items features
	private boolean saved = false;
	private boolean sponsored = false;
	private boolean premium = false;
	private boolean gallery = false;
	private boolean web = false;
	
	/**
	 * Set only as a side effect of cleanBody. Null when the body has no script defining
	 * adcelannotate.
	 */
	private JsObject adCelAnnotateObject;
	
	public ContentItem() {
	}

	private ContentItem(Parcel source) {
		title = source.readString();
		link = source.readString();
		category = source.readString();
		// readList appends to the list made by the field initialiser, which is still empty here.
		source.readList(categoryKeywords, CategoryKeyword.class.getClassLoader());
		long pubDateLong = source.readLong();
		// -1 is the marker written for a null date, so a Date at exactly -1 ms would also read
		// back as null.
		pubDate = pubDateLong == -1 ? null : new Date(pubDateLong);
		creator = source.readString();
		body = source.readString();
		plainBody = source.readString();
		externalId = source.readString();
		adCategoryId = source.readInt();
		guid = source.readString();
		rating = source.readDouble();
		ratingCount = source.readInt();
		source.readList(mediaItems, MediaItem.class.getClassLoader());
		partnerModuleId = source.readInt();
		partnerModuleName = source.readString();
		sourceName = source.readString();
		sourceSiteUrl = source.readString();
		sourceImageUrl = source.readString();
		displayOrder = source.readInt();
		displayBlockId = source.readInt();
		pageNum = source.readInt();
		highlightPosition = source.readInt();
		saved = source.readByte() == 0 ? false : true;
		sponsored = source.readByte() == 0 ? false : true;
		premium = source.readByte() == 0 ? false : true;
		gallery = source.readByte() == 0 ? false : true;
		web = source.readByte() == 0 ? false : true;
		staticHighlight = source.readByte() == 0 ? false : true;
		// The cast assumes that what writeSerializable wrote was a JsObject or null.
		adCelAnnotateObject = (JsObject) source.readSerializable();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(link);
		dest.writeString(category);
		dest.writeList(categoryKeywords);
		// Null dates are written as -1, matching the check in the Parcel constructor.
		dest.writeLong(pubDate != null ? pubDate.getTime() : -1);
		dest.writeString(creator);
		dest.writeString(body);
		dest.writeString(plainBody);
		dest.writeString(externalId);
		dest.writeInt(adCategoryId);
		dest.writeString(guid);
		dest.writeDouble(rating);
		dest.writeInt(ratingCount);
		dest.writeList(mediaItems);
		dest.writeInt(partnerModuleId);
		dest.writeString(partnerModuleName);
		dest.writeString(sourceName);
		dest.writeString(sourceSiteUrl);
		dest.writeString(sourceImageUrl);
		dest.writeInt(displayOrder);
		dest.writeInt(displayBlockId);
		dest.writeInt(pageNum);
		dest.writeInt(highlightPosition);
		// Booleans travel as single bytes, 1 for true and 0 for false. Flags are carried as-is,
		// because updateFlags is not run when reading a parcel.
		dest.writeByte((byte) (saved ? 1 : 0));
		dest.writeByte((byte) (sponsored ? 1 : 0));
		dest.writeByte((byte) (premium ? 1 : 0));
		dest.writeByte((byte) (gallery ? 1 : 0));
		dest.writeByte((byte) (web ? 1 : 0));
		dest.writeByte((byte) (staticHighlight ? 1 : 0));
		dest.writeSerializable(adCelAnnotateObject);
	}

	/**
	 * Reads the attributes of item.
	 *
	 * @param valueSource The verve content values from where to read attributes.
	 */
	void readFromValueSource(ValueSource valueSource) {
		title = valueSource.getValue(KEY_TITLE, null);
		link = valueSource.getValue(KEY_LINK, null);

		setCategory(valueSource.getValue(KEY_CATEGORY, null));
		// A missing or unparseable date becomes the current time, not null.
		pubDate = valueSource.getDate(KEY_PUB_DATE, new Date());
		creator = valueSource.getValue(KEY_CREATOR, null);
		// Defaults to "" so cleanBody never receives null from here.
		body = valueSource.getValue(KEY_ENCODED, "");
		// cleanBody also resets and refills adCelAnnotateObject, which updateFlags reads, so this
		// must run before updateFlags below.
		plainBody = cleanBody(body);
		externalId = valueSource.getValue(KEY_EXTERNAL_ID, null);
		ratingCount = valueSource.getInt(KEY_RATING_COUNT, 0);
		// Read as a float and widened to double.
		rating = valueSource.getFloat(KEY_RATING, 0);
		adCategoryId = valueSource.getInt(KEY_AD_CATEGORY_ID, 0);
		guid = valueSource.getValue(KEY_GUID, null);
		partnerModuleId = valueSource.getInt(KEY_PARTNER_MODULE_ID, 0);
		partnerModuleName = valueSource.getValue(KEY_PARTNER_MODULE_NAME, null);
		sourceName = valueSource.getValue(KEY_SOURCE_NAME, null);
		sourceSiteUrl = valueSource.getValue(KEY_SOURCE_SITE_URL, null);
		sourceImageUrl = valueSource.getValue(KEY_SOURCE_IMAGE_URL, null);
		
		// -1 marks an unset display order, matching the field's initial value.
		displayOrder = valueSource.getInt(KEY_DISPLAY_ORDER, -1);
		displayBlockId = valueSource.getInt(KEY_DISPLAY_BLOCK_ID, -1);
		pageNum = valueSource.getInt(KEY_PAGE_NUM, 0);
		
		// Recomputes all flags from the current media items and annotation. Media items are not
		// reset here, so those added earlier by parseFromXml count toward the gallery flag.
		updateFlags();
	}

	/**
	 * Fills content values object with the attributes of an instance.
	 *
	 * @param contentValues The target object.
	 */
	void writeToContentValues(ContentValues contentValues) {
		// Only source fields are written. plainBody, the keywords and the flags are rebuilt from
		// body and category when read back. Media items, highlight fields and the saved flag are
		// not stored.
		contentValues.put(KEY_TITLE, title);
		contentValues.put(KEY_LINK, link);
		contentValues.put(KEY_CATEGORY, category);
		if (pubDate != null) {
			// Stored as epoch milliseconds and omitted when null.
			contentValues.put(KEY_PUB_DATE, pubDate.getTime());
		}
		contentValues.put(KEY_CREATOR, creator);
		contentValues.put(KEY_ENCODED, body);
		contentValues.put(KEY_EXTERNAL_ID, externalId);
		contentValues.put(KEY_RATING_COUNT, ratingCount);
		contentValues.put(KEY_RATING, rating);
		contentValues.put(KEY_AD_CATEGORY_ID, adCategoryId);
		contentValues.put(KEY_GUID, guid);
		contentValues.put(KEY_PARTNER_MODULE_ID, partnerModuleId);
		contentValues.put(KEY_PARTNER_MODULE_NAME, partnerModuleName);
		contentValues.put(KEY_SOURCE_NAME, sourceName);
		contentValues.put(KEY_SOURCE_SITE_URL, sourceSiteUrl);
		contentValues.put(KEY_SOURCE_IMAGE_URL, sourceImageUrl);
		
		contentValues.put(KEY_DISPLAY_ORDER, displayOrder);
		contentValues.put(KEY_DISPLAY_BLOCK_ID, displayBlockId);
		contentValues.put(KEY_PAGE_NUM, pageNum);
	}

	/**
	 * Reads the next item from the reader.
	 *
	 * @param parser The parser to read from.
	 * @throws org.xmlpull.v1.XmlPullParserException
	 * @throws IOException
	 */
	void parseFromXml(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Precondition: the parser is on the START_TAG of an item element. On return it is on that
		// item's END_TAG.
		Logger.assertTrue(parser.getName().equals("item") && parser.getEventType() == XmlPullParser.START_TAG);
		
		// Text values are collected first and applied together through readFromValueSource once
		// the item ends. Media items are added directly as they are found.
		StringMap attributes = new StringMap();

		while (parser.getEventType() != XmlPullParser.END_TAG || !parser.getName().equals("item")) {
			// nextTag skips whitespace but throws on other text between child elements. END_TAG
			// events of children land here and are skipped.
			if (parser.nextTag() != XmlPullParser.START_TAG) {
				continue;
			}

			String tag = parser.getName();

			if (tag.equals("title")) {
				String value = parser.nextText().trim();
				// Decodes HTML entities in titles, e.g. "&amp;" becomes "&".
				value = Html.fromHtml(value).toString();
				attributes.put(tag, value);
			} else if (tag.equals("category")) {
				String value = parser.nextText().trim();
				// Keywords are built here and again by setCategory inside readFromValueSource.
				// parseCategories clears the list first, so the second pass does not duplicate
				// them.
				parseCategories(value);
				attributes.put(tag, value);
			} else if (tag.equals("encoded")) {
				String value = parser.nextText().trim();
				// placeholder text is treated as an empty body
				if (value.equalsIgnoreCase("no additional information.")) {
					value = "";
				}

				attributes.put("encoded", value);
			} else if (tag.equals("rating")) {
				// Taken from attributes of the rating element, not its text. A missing attribute
				// yields null here.
				attributes.put("rating", parser.getAttributeValue(null, "rating"));
				attributes.put("ratingCount", parser.getAttributeValue(null, "ratingCount"));
			} else if (tag.equals("group")) {
				MediaGroup mediaGroup = new MediaGroup();
				mediaGroup.parseGroup(parser);
				MediaItem mediaItem = mediaGroup.getItem();

				// Items rejected by canAddMediaItem are dropped without notice.
				if (VerveUtils.canAddMediaItem(mediaItem)) {
					mediaItems.add(mediaItem);
				}
			} else if (tag.equals("content") && "http://search.yahoo.com/mrss/".equals(parser.getNamespace())) {
				// Reached only for content in the Media RSS namespace. A content element in any
				// other namespace falls through to the generic branch.
				MediaItem mediaItem = new MediaItem();
				mediaItem.parseContent(parser);

				if (VerveUtils.canAddMediaItem(mediaItem)) {
					mediaItems.add(mediaItem);
				}
			} else if (tag.equals("source")) {
				// Stored under the item's own key names, which differ from the XML attribute
				// names, so readFromValueSource finds them.
				attributes.put(KEY_SOURCE_NAME, parser.getAttributeValue(null, "name"));
				attributes.put(KEY_SOURCE_SITE_URL, parser.getAttributeValue(null, "siteUrl"));
				attributes.put(KEY_SOURCE_IMAGE_URL, parser.getAttributeValue(null, "imageUrl"));
			} else {
				// Any other child is kept as text under its tag name. nextText throws if such a
				// child contains nested elements.
				attributes.put(tag, parser.nextText().trim());
			}
		}

		// Applied last; this also recomputes plainBody, the annotation object and the flags.
		readFromValueSource(attributes);
	}
	
	public String getTitle() {
		return title;
	}
	
    public String getLink() {
		return link;
	}
    
    public String getCategory() {
		return category;
	}

    public List<CategoryKeyword> getCategoryKeywords() {
		return categoryKeywords;
	}
    
    public Date getPubDate() {
		return pubDate;
	}
    
    public String getCreator() {
		return creator;
	}
    
    public String getBody() {
		return body;
	}
    
    public String getPlainBody() {
    	return plainBody;
    }

    public String getExternalId() {
		return externalId;
	}

    public int getAdCategoryId() {
		return adCategoryId;
	}

    public String getGuid() {
		return guid;
	}
    
    public double getRating() {
		return rating;
	}

    public int getRatingCount() {
		return ratingCount;
	}

    public List<MediaItem> getMediaItems() {
		return mediaItems;
	}

	public int getPartnerModuleId() {
		return partnerModuleId;
	}

	public String getPartnerModuleName() {
		return partnerModuleName;
	}

	public String getSourceName() {
		return sourceName;
	}

	public String getSourceSiteUrl() {
		return sourceSiteUrl;
	}

	public String getSourceImageUrl() {
		return sourceImageUrl;
	}
	
	public int getDisplayOrder() {
		return displayOrder;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setCategory(String category) {
		// Rebuilds categoryKeywords. A null or empty category leaves the old keywords in place.
		this.category = category;
		parseCategories(category);
	}
	
	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public void setBody(String body) {
		// plainBody and the flags are kept in step with body. Setting body also replaces
		// adCelAnnotateObject.
		this.body = body;
		plainBody = cleanBody(this.body);
		updateFlags();
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}
	
	public void setAdCategoryId(int adCategoryId) {
		this.adCategoryId = adCategoryId;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	public void setRatingCount(int ratingCount) {
		this.ratingCount = ratingCount;
	}

	public void setMediaItems(List<MediaItem> mediaItems) {
		// Flags are not recomputed here, so gallery reflects the media items present at the last
		// body update.
		this.mediaItems = mediaItems;
	}

	public void setPartnerModuleId(int partnerModuleId) {
		this.partnerModuleId = partnerModuleId;
	}

	public void setPartnerModuleName(String partnerModuleName) {
		this.partnerModuleName = partnerModuleName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public void setSourceSiteUrl(String sourceSiteUrl) {
		this.sourceSiteUrl = sourceSiteUrl;
	}

	public void setSourceImageUrl(String sourceImageUrl) {
		this.sourceImageUrl = sourceImageUrl;
	}
	
	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}
	
	/**
	 * Sets true if this item is saved into a list of saved items
	 */
	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	/**
	 * Returns true if this item is saved
	 * 
	 * @return is this item saved
	 */
	public boolean isSaved() {
		return saved;
	}
	
	/**
	 * Returns id of the display block this content item is associated with
	 * 
	 * @return associated display block id
	 */
	public int getDisplayBlockId() {
		return displayBlockId;
	}
	
	/**
	 * Sets display block id
	 * 
	 * @param displayBlockId id of the display block this item is associated with
	 */
	void setDisplayBlockId(int displayBlockId) {
		this.displayBlockId = displayBlockId;
	}
	
	/**
	 * Returns true if the a content item contains the vervetemplatesponsored tag
	 */
	public boolean isSponsored() {
		return sponsored;
	}

	/**
	 * Returns true if the a content item should be displayed using the premium template
	 */
	public boolean isPremium() {
		return premium;
	}

	/**
	 * Returns true if the file is a gallery style item
	 */
	public boolean isGallery() {
		return gallery;
	}

	/**
	 * Returns true if the file is a web style item
	 */
	public boolean isWeb() {
		return web;
	}

	public int getHighlightPosition() {
		return highlightPosition;
	}

	public void setHighlightPosition(int highlightPosition) {
		this.highlightPosition = highlightPosition;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public boolean isStaticHighlight() {
		return staticHighlight;
	}

	public void setIsStaticHighlight(boolean staticHighlight) {
		this.staticHighlight = staticHighlight;
	}

	/**
	 * Upates flag value of this item. The method looks at media items and format tags within body
	 * and updates field values appropriately
	 */
	private void updateFlags() {
		// Every flag is cleared first so that removed tags or media leave no stale flags.
		sponsored = false;
		premium = false;
		gallery = false;
		web = false;

		// Media with a blank plain body counts as a gallery even without a gallery tag.
		if (mediaItems.size() > 0 && (plainBody == null || plainBody.trim().length() == 0)) {
			gallery = true;
		}
		
		if ( adCelAnnotateObject != null ){
			for( Object member: adCelAnnotateObject.getMembers() ){
				if( member instanceof JsParam ){
					JsParam param = (JsParam) member;
					
					if( param.getKey().equals("contentdisplay") ){
						// Tags are comma-separated with optional spaces, e.g.
						// "vervetemplatesponsored , vervetemplateweb" sets sponsored and web.
						// Matching is exact and case-sensitive, and unknown tags are ignored.
						String[] tags = param.getValue().split("\\s*,\\s*");
						
						for( String tag: tags ){
							if( tag.equals("vervetemplatesponsored") ){
								sponsored = true;
							} else if( tag.equals("vervetemplatepremium") ){
								premium = true;
							} else if( tag.equals("vervetemplategallery") ){
								gallery = true;
							} else if( tag.equals("vervetemplateweb") ){
								web = true;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns adcelannotate javascript object attached to HTML body of this item
	 *
	 * @return js object or null if this item hasn't been annotated
	 */
	public JsObject getAdCelAnnotateObject() {
		return adCelAnnotateObject;
	}
	
	/**
	 * Cleans the starting body string. Removes style elements, scripts and converts 
	 * HTML entities into string representations. 
	 * 
	 * @param rawBody HTML string to clean
	 * @return clean string based on the HTML string provided
	 */
	private String cleanBody(String rawBody) {
		// Cleared first because removeScripts assigns it only when the body holds at least one
		// complete script. Otherwise a previous body's annotation would survive.
		adCelAnnotateObject = null;
		
		// Style and script blocks are cut from the raw HTML before Html.fromHtml decodes it. The
		// final trim runs after non-breaking spaces become plain spaces, which trim alone would
		// not remove.
		return TextUtils.isEmpty(rawBody) ? "" : stripInvisibleChars(
				Html.fromHtml(removeScripts(removeStyleTags(rawBody))).toString()).trim();
	}

    /*
     * Replaces non-breaking spaces and strips special replacement characters
     */
    private String stripInvisibleChars(String value) {

        StringBuilder result = new StringBuilder();
        int len = value.length();

        for (int i = 0; i < len; i++) {

            char aChar = value.charAt(i);

            // 160 is the non-breaking space. Mapping it to 32 lets trim and blank checks treat it
            // as whitespace.
            if (aChar == 160) {
                aChar = 32;
            } else if (aChar == '\ufffc' || aChar == '\ufffd' || aChar == '\ufffb' || aChar == '\ufffa' || aChar == '\ufff9') {
                // U+FFF9 through U+FFFD are dropped entirely rather than replaced.
                continue;
            }

            result.append(aChar);
        }

        return result.toString();
    }
	
	/**
	 * Removes style tags from the HTML string. The method is used in cleaning the string to 
	 * be displayed as item's body  
	 * 
	 * @param htmlString string to clean from style tags
	 * @return htmlString if no closing style tag was found, or cleaned string
	 */
	private String removeStyleTags( String htmlString ){
		StringBuilder result = new StringBuilder();
		
		// Matching is case-sensitive, so "<STYLE" blocks are kept.
		int idx = htmlString.indexOf("<style");
		int start = 0;
		
		while( idx >= 0 ){
			result.append(htmlString.substring(start,idx));
			
			// 6 is the length of "<style".
			idx += 6;
			
			int endIdx = htmlString.indexOf("</style>",idx);
			
			if( endIdx < 0 ){
				Logger.logDebug("html not valid!!! </style> tag not found!");
				// An unclosed style block makes the whole input come back unchanged, including any
				// blocks already cut.
				return htmlString;
			}
			
			// 8 is the length of "</style>", so start lands just past the closing tag. For
			// example, "a<style>p{}</style>b" gives "ab".
			start = endIdx + 8;
			idx = htmlString.indexOf("<style",start);
		}
		
		result.append(htmlString.substring(start,htmlString.length()));
		
		return result.toString();
	}
	
	/**
	 * Removes script tags from the HTML string. The method is used in cleaning the string to
	 * be displayed as item's body. This method also extracts adcelannotate object from the
	 * scripts
	 *
	 * @param htmlString string to clean from script tags
	 * @return htmlString if no closing script tag was found, or cleaned string
	 */
	private String removeScripts( String htmlString ){
		List<String> scripts = new ArrayList<String>();
		StringBuilder result = new StringBuilder();
		
		int idx = htmlString.indexOf("<script");
		int start = 0;
		
		while( idx >= 0 ){
			result.append(htmlString.substring(start, idx));
			
			idx += "<script".length();
			
			int endIdx = htmlString.indexOf("</script>",idx);
			
			if( endIdx < 0 ){
				// With an unclosed script the whole input is returned with its scripts in place.
				// Complete scripts found before it are still searched for the annotation.
				if( scripts.size() > 0 ){
					parseAnnotations(scripts);
				}
				
				return htmlString;
			}
			
			// Each entry keeps its tags, from "<script" to just past "</script>".
			scripts.add(htmlString.substring(idx - "<script".length(), endIdx + "</script>".length()));
			
			start = endIdx + "</script>".length();
			idx = htmlString.indexOf("<script",start);
		}
		
		result.append(htmlString.substring(start, htmlString.length()));

		if( scripts.size() > 0 ){
			parseAnnotations(scripts);
		}
		
		return result.toString();
	}
	
	private void parseAnnotations( List<String> scripts ){
		JsObjectParser objectParser = new JsObjectParser();
		JsObject annotateObject = null;

		for( String script: scripts ){
			objectParser.setScript(script);
			
			// The first script that defines adcelannotate wins; later ones are not parsed.
			annotateObject = objectParser.parseObject("adcelannotate");
			
			if( annotateObject != null ){
				break;
			}
		}

		// Null when no script defines it, replacing any earlier value.
		adCelAnnotateObject = annotateObject;
	}

	private void parseCategories(String categoryString) {
		if (TextUtils.isEmpty(categoryString)) {
			return; // Do nothing
		}

		final String regex = "\\s*,\\s*";
		// Splits on commas with surrounding whitespace, so "News , Sports,Local" gives three
		// keywords. Whitespace before the first entry is kept.
		String[] categories = categoryString.split(regex);

		// Input made only of commas and spaces splits to nothing and leaves the old keywords.
		if (categories.length > 0) {
			categoryKeywords.clear();
			
			for (String category : categories) {
				// Empty entries, such as the one between ",,", are skipped.
				if (!TextUtils.isEmpty(category)) {
					categoryKeywords.add(new CategoryKeyword(category));
				}
			}
		}
	}

	/**
	 * Creates a new shallow copy of this item.
	 * 
	 * @return a new shallow copy of this item.
	 */
	public ContentItem duplicate() {
		try {
			// Shallow copy: it shares categoryKeywords and mediaItems with this item, so
			// setCategory on either one clears and refills the list both see.
			return (ContentItem) super.clone();
		} catch (CloneNotSupportedException e) {
			// Not reached in practice, since the class implements Cloneable.
			throw new IllegalStateException();
		}
	}
}
