/*
 * Builds the HTML for a story detail screen by filling ###...### placeholders in asset templates,
 * then loads it into one or two web views. initNewsDetails picks the templates and CSS by device
 * type, orientation and screen size. It then fills in device data, styled CSS, previous/next story
 * links on tablets, a premium or sponsored badge, comment and share actions, header, footer, the
 * body with an optional inline fragment, and scripts. Last it loads the header view, if any, and
 * then the main view. The static CSS helpers share a CSSRules.Builder: each step pushes a selector
 * onto it and pops it again, so the path must be restored after each call. When no style sheet is
 * loaded they get a null builder and fall back to fixed defaults.
 */
package com.garrotor.droid.lockerroom.v2;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.ads.VerveAdUtils;
import com.garrotor.droid.lockerroom.common.DetailsWebView;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.v2.detailshandling.MiddleAdInjectionPosHandler;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSElement;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSRules;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSStyleSheet;
import com.garrotor.droid.lockerroom.v2.flexibleui.ColorHelper;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssViewHelper;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetailsContentHandler {

    /**
     * Screen that owns the web views; used for string and color resources and for the inline-ad
     * state that initNewsDetails reads and sets.
     */
    private DetailsActivity activity;
    /**
     * Stories the screen pages through; position indexes into it, and on tablets it also feeds the
     * previous/next links unless useHomeForMoreArticles is set.
     */
    private List<ContentItem> contentItems;
    /**
     * Alternate source for the two linked stories, read only when useHomeForMoreArticles is true;
     * in that mode it must hold at least one item.
     */
    private List<ContentItem> moreItems;
    private DisplayBlock displayBlock;
    /**
     * Index of the story to render; initNewsDetails calls contentItems.get(position), so it must
     * be a valid index.
     */
    private int position;
    /**
     * Thumbnail size passed to VerveUtils.getThumbUrl for the linked-story images.
     */
    private int imgMoreWidth;
    private int imgMoreHeight;
    /**
     * Substituted as is for ###BODY_BACKGROUND_COLOR### in the main template.
     */
    private String detailsBackgroundColor;
    private boolean isTablet;
    private boolean isLandscape;
    /**
     * Chooses moreItems instead of contentItems for the tablet previous/next links, with different
     * index rules.
     */
    private boolean useHomeForMoreArticles = false;
    private EventLogger eventLogger;

    /**
     * Stores the rendering inputs and takes the shared event logger from the application instance;
     * the lists are not read until initNewsDetails runs.
     */
    public DetailsContentHandler(DetailsActivity _activity, DisplayBlock _displayBlock, List<ContentItem> _contentItems, List<ContentItem> _moreItems,
                                 int _pos, int imgMoreW, int imgMoreH, String _detailsBackgroundColor, boolean _isTablet, boolean _isLandscape, boolean _useHomeForMoreArticles) {

        this.activity = _activity;
        this.displayBlock = _displayBlock;

        this.contentItems = _contentItems;
        this.moreItems = _moreItems;

        this.isTablet = _isTablet;
        this.isLandscape = _isLandscape;
        this.position = _pos;
        this.imgMoreWidth = imgMoreW;
        this.imgMoreHeight = imgMoreH;
        this.detailsBackgroundColor = _detailsBackgroundColor;
        this.useHomeForMoreArticles = _useHomeForMoreArticles;

        eventLogger = VerveApplication.getInstance().getEventLogger();
    }

    /**
     * Fills and loads the main page, and the header page when headerWebView is non-null. With a
     * header view, title, date, creator and badge move to the header page and are blanked in the
     * main one. The two offsets are only passed on to the web view's middle-ad handler. deviceId
     * fills ###DEVICEID### in the footer and inline fragment, and null gives an empty string.
     */
    public void initNewsDetails(DetailsWebView webView, DetailsWebView headerWebView, int middleAdInjectPosOffset,
                                int scrollViewHeightOffset, @Nullable String deviceId, DetailsActivity.LoadPageVisibilityHandler loadPageVisibilityHandler) {
        // The item supplies the saved, premium and sponsored flags, the texts, the body and the
        // link used below.
        final ContentItem item = contentItems.get(position);

        String details_template = null;
        String details_header_template = null;
        String css_filename = null;
        String css_header_filename = null;

        // Stays true on phones. On tablets it is true when there are no stories or the screen is
        // landscape, which selects the single-column template instead of the one with the
        // more-articles column.
        boolean isMoreSmall = true;

        if (isTablet) {
            isMoreSmall = contentItems.isEmpty() || isLandscape;
            details_template = VerveUtils.readAsset(isMoreSmall ? "v2_tablet_story_details.html" : "v2_tablet_story_details_and_more.html");
            // Only the two-column CSS names carry ###SCREENSIZE###; e.g. a portrait tablet
            // reported as XLARGE ends up with v2_tablet_story_details_and_more_xlarge.css.
            css_filename = isMoreSmall ? "v2_tablet_story_details.css" : "v2_tablet_story_details_and_more###SCREENSIZE###.css";

            if (headerWebView != null) {
                details_header_template = VerveUtils.readAsset(isMoreSmall ? "v2_tablet_story_details_header.html" : "v2_tablet_story_details_and_more_header.html");
                css_header_filename = isMoreSmall ? "v2_tablet_story_details_header.css" : "v2_tablet_story_details_and_more###SCREENSIZE###_header.css";
            }
        }
        else {
            details_template = VerveUtils.readAsset("v2_story_details.html");
            css_filename = "v2_story_details.css";
            if (headerWebView != null) {
                details_header_template = VerveUtils.readAsset("v2_story_details_header.html");
                css_header_filename = "v2_story_details_header.css";
            }
        }

        eventLogger.logDebugConfig("DetailsContentHandler-initNewsDetails", "css filename: " + css_filename + ", cssHeaderFileName: " + css_header_filename);

        // Resolves ###SCREENSIZE### in the template text and in the CSS names; for names without
        // the token, which includes every phone name, replace changes nothing. LARGE gives _large,
        // XLARGE gives _xlarge and any other size removes the token.
        switch (VerveUtils.getScreenSize(activity)) {
            case LARGE:
                details_template = details_template.replace("###SCREENSIZE###", "_large");
                css_filename = css_filename.replace("###SCREENSIZE###", "_large");
                if (details_header_template != null) {
                    details_header_template = details_header_template.replace("###SCREENSIZE###", "_large");
                    css_header_filename = css_header_filename.replace("###SCREENSIZE###", "_large");
                }
                eventLogger.logDebugConfig("DetailsContentHandler-initNewsDetails", "screen size: large");
                break;
            case XLARGE:
                details_template = details_template.replace("###SCREENSIZE###", "_xlarge");
                css_filename = css_filename.replace("###SCREENSIZE###", "_xlarge");
                if (details_header_template != null) {
                    details_header_template = details_header_template.replace("###SCREENSIZE###", "_xlarge");
                    css_header_filename = css_header_filename.replace("###SCREENSIZE###", "_xlarge");
                }
                eventLogger.logDebugConfig("DetailsContentHandler-initNewsDetails", "screen size: xlarge");
                break;
            default:
                details_template = details_template.replace("###SCREENSIZE###", "");
                css_filename = css_filename.replace("###SCREENSIZE###", "");
                if (details_header_template != null) {
                    details_header_template = details_header_template.replace("###SCREENSIZE###", "");
                    css_header_filename = css_header_filename.replace("###SCREENSIZE###", "");
                }
                eventLogger.logDebugConfig("DetailsContentHandler-initNewsDetails", "screen size: default");
        }

        // ###SAVE### receives the text true or false from the item's saved state; the header
        // template gets device data but no save flag.
        details_template = details_template
                .replace("###DEVICETYPE###", isTablet ? "tablet" : "phone")
                .replace("###DEVICEMODEL###", VerveUtils.getDeviceName())
                .replace("###SAVE###", String.valueOf(item.isSaved()));

        if (details_header_template != null) {
            details_header_template = details_header_template
                    .replace("###DEVICETYPE###", isTablet ? "tablet" : "phone")
                    .replace("###DEVICEMODEL###", VerveUtils.getDeviceName());
            // The header page never gets more-articles styling, so false is passed for isMoreItems
            // whatever the layout.
            if (css_header_filename != null) {
                details_header_template = details_header_template.replace("###STORY-DETAILS-CSS###",
                        getDetailsCss(webView.getContext().getApplicationContext(), css_header_filename, displayBlock, false));
            }
        }

        // More-articles CSS is filled only for the two-column template, which is what !isMoreSmall
        // stands for.
        details_template = details_template
                .replace("###STORY-DETAILS-CSS###",
                        getDetailsCss(webView.getContext().getApplicationContext(), css_filename, displayBlock, !isMoreSmall))
                .replace("###COMMENT-SHARE-ACTION-CSS###",
                        getCommentShareActionCss(webView.getContext().getApplicationContext(), displayBlock));

        // Previous/next links are built only on tablets with at least one story; the first link
        // fills the MORE1 placeholders and the second the MORE2 ones.
        if (isTablet && !contentItems.isEmpty()) {
            eventLogger.logDebugContent("DetailsContentHandler-initNewsDetails", "inject more articles");
            details_template = details_template.replace("###MOREARTICLES###", activity.getString(R.string.more_articles));

            int prevIndex = -1;
            int nextIndex = -1;
            ContentItem prevItem = null;
            ContentItem nextItem = null;

            if (useHomeForMoreArticles) {
                // Home mode takes the first link from moreItems at the same position and the
                // second from the one after, each wrapping to 0 when out of range. With 5 items
                // and position 4, prev is 4 and next is 0; with position 7 both fall back to 0,
                // and the overlap check drops next.
                prevIndex = (position < moreItems.size()) ? position : 0;
                nextIndex = (position + 1 < moreItems.size()) ? position + 1 : 0;

                // return index -1 if index overlap happens
                if (nextIndex == prevIndex) {
                    nextIndex = -1;
                }

                // retrieve the items at the calculated indexes
                prevItem = moreItems.get(prevIndex);
                // Only the second link can be missing here; the first index falls back to 0, so
                // moreItems must not be empty.
                nextItem = nextIndex >= 0 ? moreItems.get(nextIndex) : null;
            }
            else {
                // Story-list mode wraps backwards, so position 0 links to the last story. With 3
                // stories and position 0, prev is 2 and next is 1. With 2 stories next stays -1
                // and only one link shows; with a single story the one link points at the current
                // story.
                prevIndex = (position > 0) ? position - 1 : contentItems.size() - 1;

                if (contentItems.size() > 2) {
                    nextIndex = (position + 1 < contentItems.size()) ? position + 1 : 0;
                }

                prevItem = contentItems.get(prevIndex);
                nextItem = nextIndex >= 0 ? contentItems.get(nextIndex) : null;
            }

            // The photo cell is shown as table-cell only when a non-empty thumbnail URL is found;
            // otherwise it gets display none and the URL placeholder is emptied.
            if (prevItem != null) {
                String imageUrl = null;
                MediaItem mediaItem = VerveUtils.getMediaItemWithThumbUrl(prevItem);

                if (mediaItem != null) {
                    imageUrl = VerveUtils.getThumbUrl(mediaItem, imgMoreWidth, imgMoreHeight, true);
                }

                if (imageUrl != null && imageUrl.length() > 0) {
                    details_template = details_template.replace("###MORE1_PHOTOSHOW###", "table-cell").replace("###MORE1_PHOTOURL###", imageUrl);
                }
                else {
                    details_template = details_template.replace("###MORE1_PHOTOSHOW###", "none").replace("###MORE1_PHOTOURL###", "");
                }

                // The link box is shown as inline-table and carries its list index in
                // ###MORE1_POS###. Its title is HTML-encoded, and a null title gives an empty
                // string.
                details_template = details_template
                        .replace("###MORE1_SHOW###", "inline-table")
                        .replace("###MORE1_POS###", String.valueOf(prevIndex))
                        .replace("###MORE1_TITLE###", prevItem.getTitle() != null ? TextUtils.htmlEncode(prevItem.getTitle()) : "");
            }
            else {
                // With no first item the whole MORE1 box is hidden.
                details_template = details_template.replace("###MORE1_SHOW###", "none");
            }

            if (nextItem != null) {
                String imageUrl = null;
                MediaItem mediaItem = VerveUtils.getMediaItemWithThumbUrl(nextItem);

                if (mediaItem != null) {
                    imageUrl = VerveUtils.getThumbUrl(mediaItem, imgMoreWidth, imgMoreHeight, true);
                }

                if (imageUrl != null && imageUrl.length() > 0) {
                    details_template = details_template.replace("###MORE2_PHOTOSHOW###", "table-cell").replace("###MORE2_PHOTOURL###", imageUrl);
                }
                else {
                    details_template = details_template.replace("###MORE2_PHOTOSHOW###", "none").replace("###MORE2_PHOTOURL###", "");
                }

                // Same filling as the first link, using nextIndex, which refers to moreItems or
                // contentItems depending on the mode.
                details_template = details_template
                        .replace("###MORE2_SHOW###", "inline-table")
                        .replace("###MORE2_POS###", String.valueOf(nextIndex))
                        .replace("###MORE2_TITLE###", nextItem.getTitle() != null ? TextUtils.htmlEncode(nextItem.getTitle()) : "");
            }
            else {
                // A missing second link hides the MORE2 box, e.g. with two stories or after an
                // index overlap.
                details_template = details_template.replace("###MORE2_SHOW###", "none");
            }
        }

        // Premium is checked before sponsored, so an item flagged as both gets only the premium
        // badge. The badge HTML and its CSS are kept separate because they go to the header page
        // when one exists.
        String consumerLinkBadge = "";
        String premiumBadgeCss = null;
        String sponsoredBadgeCss = null;

        if (item.isPremium()) {
            // A null badge asset leaves no badge and clears the style placeholder instead of
            // failing.
            String consumerLinkBadge_content = VerveUtils.readAsset("v2_premium_badge.html");

            String PREMIUM_text = activity.getString(R.string.premium_content);
            if (consumerLinkBadge_content != null) {
                eventLogger.logDebugContent("DetailsContentHandler-initNewsDetails", "inject premium badge");
                // Falls back to a second string resource when the premium text is null or empty.
                if (VerveUtils.isNullOrEmpty(PREMIUM_text)) {
                    eventLogger.logDebugContent("DetailsContentHandler-initNewsDetails", "premium badge text is null, using default");
                    PREMIUM_text = activity.getString(R.string.premium_default);
                }
                consumerLinkBadge = consumerLinkBadge_content.replace("###PREMIUM###", PREMIUM_text);

                // Masking with 0x00ffffff drops the alpha byte, so the "#%06X" format prints
                // exactly six hex digits: a color of 0xFF336699 becomes 0x336699 and then #336699.
                int PREMIUM_BACKG_default = ContextCompat.getColor(activity, R.color.news_premium_text_background) & 0x00ffffff;
                int PREMIUM_COLOR_default = ContextCompat.getColor(activity, R.color.news_premium_text_textColor) & 0x00ffffff;

                // construct css
                CSSRules cssRules = VerveApplication.getInstance().getFlexibleUiHandler().getStoryPremiumRules(activity.getApplicationContext(), displayBlock);
                // Colors from the flexible UI rules win over the resource defaults; a null rule
                // color keeps the default.
                Integer backgroundColor = cssRules.getBackgroundColor();
                int color_backgr = backgroundColor != null ? (backgroundColor & 0x00ffffff) : PREMIUM_BACKG_default;
                Integer color = cssRules.getColor();
                int color_textView = color != null ? (color & 0x00ffffff) : PREMIUM_COLOR_default;

                // Strips the unit and a ".0", so a string such as 14.0sp becomes 14; a rule font
                // size of 12.0 becomes 12 the same way.
                String PREMIUM_default = activity.getString(R.dimen.news_premium_textview_textSize).replace("sp", "").replace(".0", "");
                Float fontSize = cssRules.getFontSize();
                String PREMIUM = fontSize != null ? String.valueOf(fontSize).replace(".0", "") : PREMIUM_default;

                // Fills size and colors in the badge CSS; handleBadgeCssFonts then fills the
                // PREMIUM font face, family, weight and style placeholders.
                premiumBadgeCss = VerveUtils.readAsset("v2_premium_badge.css")
                        .replace("###PREMIUM_SIZE###", PREMIUM)
                        .replace("###PREMIUM_BACKGROUND###", String.format("#%06X", color_backgr))
                        .replace("###PREMIUM_COLOR###", String.format("#%06X", color_textView));
                premiumBadgeCss = handleBadgeCssFonts(premiumBadgeCss, cssRules, "PREMIUM");

                // The premium style goes into the main template even when a header page exists;
                // that header page also receives the same CSS further down.
                details_template = details_template.replace("###PREMIUM-BADGE-STYLE###", "<style type=\"text/css\">" + premiumBadgeCss + "</style>");
            }
            else {
                consumerLinkBadge = "";
                details_template = details_template.replace("###PREMIUM-BADGE-STYLE###", "");
            }
        }
        else if (item.isSponsored()) {
            // Mirrors the premium path with the sponsored asset, resources and rules, but has no
            // fallback for an empty label text.
            String consumerLinkBadge_content = VerveUtils.readAsset("v2_sponsored_badge.html");

            if (consumerLinkBadge_content != null) {
                eventLogger.logDebugContent("DetailsContentHandler-initNewsDetails", "inject sponsored badge");

                String SPONSORED_text = activity.getString(R.string.sponsored_content);
                consumerLinkBadge = consumerLinkBadge_content.replace("###SPONSORED###", SPONSORED_text);

                int SPONSORED_BACKG_default = ContextCompat.getColor(activity, R.color.news_sponsored_text_background) & 0x00ffffff;
                int SPONSORED_COLOR_default = ContextCompat.getColor(activity, R.color.news_sponsored_text_textColor) & 0x00ffffff;

                // construct css
                CSSRules cssRules = VerveApplication.getInstance().getFlexibleUiHandler().getStorySponsoredRules(activity.getApplicationContext(), displayBlock);
                Integer backgroundColor = cssRules.getBackgroundColor();
                int color_backgr = backgroundColor != null ? (backgroundColor & 0x00ffffff) : SPONSORED_BACKG_default;
                Integer color = cssRules.getColor();
                int color_textView = color != null ? (color & 0x00ffffff) : SPONSORED_COLOR_default;

                String SPONSORED_default = activity.getString(R.dimen.news_sponsored_textview_textSize).replace("sp", "").replace(".0", "");
                Float fontSize = cssRules.getFontSize();
                String SPONSORED = fontSize != null ? String.valueOf(fontSize).replace(".0", "") : SPONSORED_default;

                sponsoredBadgeCss = VerveUtils.readAsset("v2_sponsored_badge.css")
                        .replace("###SPONSORED_SIZE###", SPONSORED)
                        .replace("###SPONSORED_BACKGROUND###", String.format("#%06X", color_backgr))
                        .replace("###SPONSORED_COLOR###", String.format("#%06X", color_textView));
                sponsoredBadgeCss = handleBadgeCssFonts(sponsoredBadgeCss, cssRules, "SPONSORED");

                details_template = details_template.replace("###SPONSORED-BADGE-STYLE###", "<style type=\"text/css\">" + sponsoredBadgeCss + "</style>");
            }
            else {
                consumerLinkBadge = "";
                details_template = details_template.replace("###SPONSORED-BADGE-STYLE###", "");
            }
        }

        // Clears the style placeholder of whichever badge kind the item is not, in both templates,
        // so no marker text is left in the page.
        if (!item.isPremium()) {
            details_template = details_template.replace("###PREMIUM-BADGE-STYLE###", "");
            if (headerWebView != null && details_header_template != null) {
                details_header_template = details_header_template.replace("###PREMIUM-BADGE-STYLE###", "");
            }
        }

        if (!item.isSponsored()) {
            details_template = details_template.replace("###SPONSORED-BADGE-STYLE###", "");
            if (headerWebView != null && details_header_template != null) {
                details_header_template = details_header_template.replace("###SPONSORED-BADGE-STYLE###", "");
            }
        }

        // Without a header view the badge sits in the main page. With one, the badge and its style
        // go to the header and the main page's ###BADGE### is blanked. At most one of the two CSS
        // strings is non-null, because only one badge branch runs.
        if (headerWebView == null) {
            details_template = details_template.replace("###BADGE###", consumerLinkBadge);
        }
        else if (details_header_template != null) {
            details_header_template = details_header_template.replace("###BADGE###", consumerLinkBadge);
            if (sponsoredBadgeCss != null) {
                details_header_template = details_header_template.replace("###SPONSORED-BADGE-STYLE###", "<style type=\"text/css\">" + sponsoredBadgeCss + "</style>");
            }
            else if (premiumBadgeCss != null) {
                details_header_template = details_header_template.replace("###PREMIUM-BADGE-STYLE###", "<style type=\"text/css\">" + premiumBadgeCss + "</style>");
            }
            details_template = details_template.replace("###BADGE###", "");
        }

        // Share visibility comes from a static check on DetailsActivity and comment visibility
        // from the activity. handleCommentShareActions returns null on a landscape tablet, and the
        // next line turns that into an empty string.
        String commentShareActions = handleCommentShareActions(activity, DetailsActivity.isShareActionVisible(item), activity.isCommentActionVisible(item), isTablet, isLandscape);

        details_template = details_template.replace("###COMMENT-SHARE-ACTION###", commentShareActions != null ? commentShareActions : "");

        // Header and footer assets are optional, and a null read yields an empty string; the
        // footer's ###DEVICEID### is filled only when the footer text is non-empty.
        String header = VerveUtils.readAsset("v2_story_header.html");

        details_template = details_template.replace("###HEADER###", header != null ? header : "");

        String footer = VerveUtils.readAsset("v2_story_footer.html");
        if (!TextUtils.isEmpty(footer)) {
            footer = footer.replace("###DEVICEID###", deviceId != null ? deviceId : "");
        }

        // Title, date and creator are blanked in the main page whenever a header view exists,
        // since the header page shows them. On tablets the creator line is prefixed with a bar
        // separator.
        details_template =
                details_template
                        .replace("###FOOTER###", footer != null ? footer : "")
                        .replace("###TITLE###", item.getTitle() != null && headerWebView == null ? TextUtils.htmlEncode(item.getTitle()) : "")
                        .replace("###PUBDATE###", item.getPubDate() != null && headerWebView == null ? VerveUtils.formatNewsPubDate(item.getPubDate()) : "")
                        .replace("###CREATOR###", item.getCreator() != null && headerWebView == null ? (isTablet ? "| " : "") + activity.getString(R.string.creator, TextUtils.htmlEncode(item.getCreator())) : "");

        if (details_header_template != null) {
            details_header_template = details_header_template
                    .replace("###TITLE###", item.getTitle() != null ? TextUtils.htmlEncode(item.getTitle()) : "")
                    .replace("###PUBDATE###", item.getPubDate() != null ? VerveUtils.formatNewsPubDate(item.getPubDate()) : "")
                    .replace("###CREATOR###", item.getCreator() != null ? (isTablet ? "| " : "") + activity.getString(R.string.creator, TextUtils.htmlEncode(item.getCreator())) : "");
        }

        // The inline fragment is read only when the display block allows an inline ad unit.
        // Otherwise it stays null and every inline-ad step below is skipped.
        String fragmentTemplate = null;
        String body = item.getBody();

        if (displayBlock.isInlineAdunit()) {
            fragmentTemplate = VerveUtils.readAsset("v2_story_inline_fragment.html");
            if (!TextUtils.isEmpty(fragmentTemplate)) {
                fragmentTemplate = fragmentTemplate.replace("###DEVICEID###", deviceId != null ? deviceId : "");
            }
        }

        if (!TextUtils.isEmpty(fragmentTemplate) && !TextUtils.isEmpty(body)) {
            // The injection percentage and whether a native inline container is present are both
            // read from the fragment text itself.
            int middleAdInjectPercent = VerveUtils.getArticleInlineFragmentPosition(fragmentTemplate);
            boolean isMraidMiddleAd = VerveUtils.hasNativeInlineAdContainer(fragmentTemplate);

            eventLogger.logDebugConfig("DetailsContentHandler-initNewsDetails", "Inline fragment inject percentage: " + middleAdInjectPercent +
                    ", isNativeMiddleAd: " + isMraidMiddleAd);

            // For that container type a landscape tablet drops the fragment entirely. Other
            // layouts flag the activity, and portrait phones also center the container.
            if (isMraidMiddleAd) {
                if (isTablet && isLandscape) {
                    fragmentTemplate = null;
                }
                else {
                    activity.setMraidMiddleAd(true);

                    if (!isTablet && !isLandscape) {
                        // Replaces the quoted style value in the first match with centered
                        // margins, e.g. <div style="width:300px"> becomes <div style="margin-left:
                        // auto; margin-right: auto;">.
                        Pattern p = Pattern.compile("(<div.*style\\s*=\\s*)['\"].*['\"]");
                        Matcher m = p.matcher(fragmentTemplate);
                        fragmentTemplate = m.replaceFirst("$1" + "\"margin-left: auto; margin-right: auto;\"");
                    }
                }
            }

            // The handler maps the percentage to a character offset in the body; -1 means no
            // offset was found and the body is left unchanged.
            MiddleAdInjectionPosHandler middleAdInjectionPosHandler = new MiddleAdInjectionPosHandler(body);
            int middleAdInjectionPos = middleAdInjectionPosHandler.getInjectionPositionForPercentage(middleAdInjectPercent);

            if (middleAdInjectionPos != -1) {
                StringBuilder sb = new StringBuilder(body);
                // A marker is inserted rather than the fragment itself; it is swapped for the
                // fragment text once the body is in the template.
                sb.insert(middleAdInjectionPos, "###INLINE_FRAGMENT###");
                body = sb.toString();
            }
        }

        // ###BODY### must be replaced before ###INLINE_FRAGMENT###, because the marker only enters
        // the template with the body. A dropped or missing fragment turns the marker into an empty
        // string. The minimum body height is the controls button size plus 8, e.g. a 48.0dip
        // dimension gives 56, and it is 0 on a landscape tablet.
        details_template = appendInlineAdQuery(details_template
                .replace("###BODY###", body != null ? body : "")
                .replace("###INLINE_FRAGMENT###", fragmentTemplate != null ? fragmentTemplate : "")
                .replace("###BODY_MINHEIGHT###",
                        isTablet && isLandscape ? "0" : String.valueOf(Integer.parseInt(activity.getString(R.dimen.details_item_controls_button_size_4x).replace("dip", "").replace(".0", "")) + 8))
                .replace("###STORYLINK###", item.getLink() != null ? TextUtils.htmlEncode(item.getLink()) : ""));

        // The CSS bridge script is added only when the flexible UI handler has a style sheet;
        // otherwise the marker is removed from both templates.
        if (VerveApplication.getInstance().getFlexibleUiHandler().getStyleSheet() != null) {
            details_template = details_template.replace("###CSS_BRIDGE_SCRIPT###",
                    "<script type=\"text/javascript\" src=\"file:///android_asset/v2_css_bridge_script.js\"></script>");
            if (details_header_template != null) {
                details_header_template = details_header_template.replace("###CSS_BRIDGE_SCRIPT###",
                        "<script type=\"text/javascript\" src=\"file:///android_asset/v2_css_bridge_script.js\"></script>");
            }
        }
        else {
            details_template = details_template.replace("###CSS_BRIDGE_SCRIPT###", "");
            if (details_header_template != null) {
                details_header_template = details_header_template.replace("###CSS_BRIDGE_SCRIPT###", "");
            }
        }

        // Runs only when a fragment survived the steps above. The body tag gains an onLoad call
        // that passes the activity's inline-ad flag as true or false, and the web view's middle-ad
        // handler is set up with the given offsets.
        if (!TextUtils.isEmpty(fragmentTemplate)) {
            eventLogger.logDebugContent("DetailsContentHandler-initNewsDetails", "Inject inline fragment, is MraidAd: " + activity.isMraidMiddleAd());
            details_template = details_template
                    .replace("###DETECT_AD_POS_SCRIPT###",
                            "<script type=\"text/javascript\" src=\"file:///android_asset/v2_detect_ad_pos_script.js\"></script>")
                    .replace("<body>", String.format("<body onLoad=\"bodyOnLoad(%s)\">", activity.isMraidMiddleAd()));

            webView.initMiddleAdHandler(middleAdInjectPosOffset, scrollViewHeightOffset);

            // The visibility listener is attached only when the activity has an ad view and a
            // handler exists after initMiddleAdHandler.
            if (activity.getAdView() != null && webView.getMiddleAdHandler() != null) {
                webView.getMiddleAdHandler().setWebObjectVisibilityListener(activity, position);
            }
        }
        else {
            details_template = details_template.replace("###DETECT_AD_POS_SCRIPT###", "");
        }

        // The state script and the background color are set on every main page, after all other
        // placeholders.
        details_template = details_template
                .replace("###DETAILS_STATE_SCRIPT###",
                        "<script type=\"text/javascript\" src=\"file:///android_asset/v2_details_state_script.js\"></script>")
                .replace("###BODY_BACKGROUND_COLOR###", detailsBackgroundColor);

        // The visibility handler starts before either page loads. The header page is loaded first,
        // and both pages use the same base URL.
        loadPageVisibilityHandler.start();
        if (headerWebView != null) {
            headerWebView.loadDataWithBaseURL(activity.getString(R.string.template_base_url),
                    details_header_template, "text/html", "utf-8", null);
        }
        webView.loadDataWithBaseURL(activity.getString(R.string.template_base_url),
                details_template, "text/html", "utf-8", null);
    }

    /**
     * Appends the inline ad query for the display block after a # behind every occurrence of the
     * script name, so the name becomes name#query; a template without the name is returned
     * unchanged.
     */
    private String appendInlineAdQuery(String template) {
        if (template.contains("vervetag.js")) {
            template = template.replace("vervetag.js", "vervetag.js#" + VerveAdUtils.getInlineAdQuery(displayBlock));
        }

        return template;
    }

    public static String createWebviewDrawableUrl(Context context, DetailsActivity.ActionType action) {

        String drawableName = null;
        boolean isDarkThemeEnabled = VerveUtils.isColorDark(ContextCompat.getColor(context, R.color.appv2_article_background));

        switch (action) {
            case SAVE:
                drawableName = isDarkThemeEnabled ? "btn_save_light" : "btn_save_dark";
                break;
            case UNSAVE:
                drawableName = isDarkThemeEnabled ? "btn_unsave_light" : "btn_unsave_dark";
                break;
            case COMMENT:
                drawableName = isDarkThemeEnabled ? "btn_comment_light" : "btn_comment_dark";
                break;
            case SHARE:
                drawableName = isDarkThemeEnabled ? "btn_share_light" : "btn_share_dark";
                break;
        }

        return drawableName != null ? toDrawableUrl(drawableName) : null;
    }

    private static String toDrawableUrl(String drawableName) {
        return String.format("file:///android_res/drawable/%s.png", drawableName);
    }

    /**
     * Reads the comment/share CSS asset and fills its font placeholders and its two text-color
     * placeholders; returns null when the asset cannot be read. Without a style sheet both actions
     * get the default styling and #515151 text.
     */
    public static String getCommentShareActionCss(Context context, DisplayBlock displayBlock) {
        String cssContent = VerveUtils.readAsset("v2_details_comment_share_action.css");
        if (cssContent != null) {

            String COMMENT_ACTION_TEXT_COLOR = "#515151"; // set default value
            String SHARE_ACTION_TEXT_COLOR = "#515151"; // set default value

            CSSStyleSheet styleSheet = VerveApplication.getInstance().getFlexibleUiHandler().getStyleSheet();
            if (styleSheet != null) {
                // The selector path starts at the story screen; the actions label is added with
                // addMulti for the color lookup and then popped again.
                CSSRules.Builder rulesBuilder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(displayBlock));
                rulesBuilder.addScreen("story");

                rulesBuilder.addMulti(CSSElement.CSSKind.LABEL, "story actions");
                CSSRules rules = rulesBuilder.build(context);
                Integer color = rules.getColor();
                if (color != null) COMMENT_ACTION_TEXT_COLOR = ColorHelper.getCssColorString(color);

                // Popping the label restores the story-screen path, which applyTextStyle needs: it
                // pushes the story actions label itself and pops it afterwards.
                rulesBuilder.removeLast();
                cssContent = applyTextStyle(context, rulesBuilder, cssContent, "actions share");
                color = rules.getColor();
                if (color != null) SHARE_ACTION_TEXT_COLOR = ColorHelper.getCssColorString(color);

                cssContent = applyTextStyle(context, rulesBuilder, cssContent, "actions comment");
            }
            else {
                cssContent = applyTextStyle(context, null, cssContent, "actions comment");
                cssContent = applyTextStyle(context, null, cssContent, "actions share");
            }

            // The color placeholders are filled last, after the font helpers, with either the rule
            // colors or the defaults above.
            cssContent = cssContent
                    .replace("###COMMENT-ACTION-TEXT-COLOR###", COMMENT_ACTION_TEXT_COLOR)
                    .replace("###SHARE-ACTION-TEXT-COLOR###", SHARE_ACTION_TEXT_COLOR);
        }

        return cssContent;
    }

    /**
     * Reads the story CSS asset and fills its font and color placeholders from the style sheet, or
     * from defaults when there is none; returns null if the asset cannot be read. With isMoreItems
     * it also fills the more-articles background, fonts and display.
     */
    public static String getDetailsCss(Context context, String cssFileName, DisplayBlock displayBlock, boolean isMoreItems) {
        String cssContent = VerveUtils.readAsset(cssFileName);

        if (cssContent != null) {
            final CSSStyleSheet styleSheet = VerveApplication.getInstance().getFlexibleUiHandler().getStyleSheet();

            CSSRules.Builder rulesBuilder = null;

            // Body styling is looked up under the path story > web-content.
            if (styleSheet != null) {
                rulesBuilder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(displayBlock));
                rulesBuilder.addScreen("story");
                rulesBuilder.addView("web-content");
            }

            else {
                // With no style sheet there are no custom fonts, so every font-face and
                // font-family marker is emptied up front, including the more-articles ones when
                // that column is present.
                cssContent = cssContent.replace("###TITLE-FONT-FACE###", "");
                cssContent = cssContent.replace("###BYLINE-FONT-FACE###", "");
                cssContent = cssContent.replace("###DATE-FONT-FACE###", "");
                cssContent = cssContent.replace("###BODY-FONT-FACE###", "");
                cssContent = cssContent.replace("###TITLE-FONT-FAMILY###", "");
                cssContent = cssContent.replace("###BODY-FONT-FAMILY###", "");
                cssContent = cssContent.replace("###BYLINE-FONT-FAMILY###", "");
                cssContent = cssContent.replace("###DATE-FONT-FAMILY###", "");

                if (isMoreItems) {
                    cssContent = cssContent.replace("###MORE-ARTICLES-TITLE-FONT-FACE###", "");
                    cssContent = cssContent.replace("###MORE-ARTICLES-ITEM-FONT-FACE###", "");
                }
            }

            // Order matters: body is applied under web-content alone, then title-container is
            // pushed and title, byline and date are looked up beneath it.
            cssContent = applyTextStyle(context, rulesBuilder, cssContent, "body");
            if (rulesBuilder != null) {
                rulesBuilder.addView("title-container");
            }

            cssContent = applyTextStyle(context, rulesBuilder, cssContent, "title");
            cssContent = applyTextStyle(context, rulesBuilder, cssContent, "byline");
            cssContent = applyTextStyle(context, rulesBuilder, cssContent, "date");

            // The more-articles rules use a fresh path, story > related-stories-collection,
            // because clear drops the web-content and title-container entries.
            if (isMoreItems) {
                if (rulesBuilder != null) {
                    rulesBuilder.clear();
                    rulesBuilder.addScreen("story");
                    rulesBuilder.addView("related-stories-collection");
                    CSSRules rules = rulesBuilder.build(context, false);

                    final String MORE_ARTICLES_BACKGROUND_COLOR_keyname = "MORE-ARTICLES-BACKGROUND-COLOR";
                    String MORE_ARTICLES_BACKGROUND_COLOR = null;
                    // The background color loses its alpha byte and is printed as six hex digits,
                    // with #f6f6f6 when the rule has no color. This placeholder is filled only
                    // when a style sheet exists.
                    Integer color = rules.getBackgroundColor();
                    if (color != null) color = color & 0x00ffffff;
                    MORE_ARTICLES_BACKGROUND_COLOR = color != null ? String.format("#%06X", color) : "#f6f6f6";

                    cssContent = cssContent.replace("###" + MORE_ARTICLES_BACKGROUND_COLOR_keyname + "###", MORE_ARTICLES_BACKGROUND_COLOR);
                }

                // collection-cell is styled first within the collection path. The path is then
                // reset to the story screen for the title, a second collection-cell pass and the
                // collection display.
                cssContent = applyFontsAndStyle(context, rulesBuilder, cssContent, "collection-cell", true);
                if (rulesBuilder != null) {
                    rulesBuilder.clear();
                    rulesBuilder.addScreen("story");
                }

                cssContent = applyFontsAndStyle(context, rulesBuilder, cssContent, "related-stories-title", true);
                cssContent = applyFontsAndStyle(context, rulesBuilder, cssContent, "collection-cell", true);
                cssContent = applyCollectionDisplay(context, rulesBuilder, cssContent, "related-stories-collection");
            }
        }

        return cssContent;
    }

    /**
     * Fills the DISPLAY placeholder for a key; only related-stories-collection maps to a name
     * (MORE-ARTICLES), so other keys change nothing. Like the font helpers it pushes a label and
     * pops it, leaving the builder path as it was.
     */
    private static String applyCollectionDisplay(Context context, CSSRules.Builder rulesBuilder,
                                          String content, String flexUiKey) {
        // load the view rules
        CSSRules cssRules;
        if (rulesBuilder != null) {
            rulesBuilder.addLabel(flexUiKey);
            cssRules = rulesBuilder.build(context, false);
        } else {
            cssRules = new CSSRules();
        }

        // determine placeholder names
        String placeholderName = null;

        if ("related-stories-collection".equals(flexUiKey)) {
            placeholderName = "MORE-ARTICLES"; // placeholder name should be upper case
        }

        String displayPlaceHolder = placeholderName != null ? placeholderName("DISPLAY", placeholderName) : null;

        if (!TextUtils.isEmpty(placeholderName)) {
            String displayValue = null;
            // A display of none, a missing display or a null builder all put an empty string in
            // the placeholder.
            if (cssRules.getDisplay() != null && !cssRules.getDisplay().isDisplayNone()) {
                displayValue = displayCss(cssRules.getDisplay().getStringValue());
            }

            content = content.replace(displayPlaceHolder, displayValue != null ? displayValue : "");
        }

        if (rulesBuilder != null) {
            rulesBuilder.removeLast();
        }

        return content;
    }

    private static String fontFaceRule(String fontFamily, String fontFileName) {
        return String.format("@font-face {font-family: %s; src: url('file:///android_asset/fonts/%s')}", fontFamily, fontFileName);
    }

    /**
     * Shorthand for the story text keys, with moreArticles false.
     */
    private static String applyTextStyle(Context context, CSSRules.Builder rulesBuilder, String content, String flexUiKey) {
        return applyFontsAndStyle(context, rulesBuilder, content, flexUiKey, false);
    }

    /**
     * Pushes a label for the key and builds rules, then fills the key's FONT-FACE, FONT-FAMILY,
     * FONT-SIZE, FONT-COLOR, FONT-WEIGHT, DISPLAY and FONT-STYLE placeholders and pops the label.
     * With a null builder, empty rules are used, so every value comes from the defaults. Keys with
     * no placeholder name still push and pop but replace nothing.
     */
    private static String applyFontsAndStyle(Context context, CSSRules.Builder rulesBuilder,
                                      String content, String flexUiKey, boolean moreArticles) {
        // load the view rules; comment and share actions share the "story actions" label
        CSSRules cssRules;
        if (rulesBuilder != null) {
            rulesBuilder.addLabel("actions share".equals(flexUiKey) || "actions comment".equals(flexUiKey) ? "story actions" : flexUiKey);
            cssRules = rulesBuilder.build(context, false);
        } else {
            cssRules = new CSSRules();
        }

        // determine placeholder names
        String placeholderName = null;
        String fontFaceName = null;

        // title maps only when moreArticles is false, and related-stories-title only when it is
        // true; byline, date, body, both action keys and collection-cell map either way.
        if ("title".equals(flexUiKey) && !moreArticles) {
            fontFaceName = "TitleFont";
            placeholderName = "TITLE"; // placeholder name should be upper case
        } else if ("byline".equals(flexUiKey)) {
            fontFaceName = "ByLineFont";
            placeholderName = "BYLINE";
        } else if ("date".equals(flexUiKey)) {
            fontFaceName = "DateFont";
            placeholderName = "DATE";
        } else if ("body".equals(flexUiKey)) {
            fontFaceName = "BodyFont";
            placeholderName = "BODY";
        }
        else if ("actions share".equals(flexUiKey)) {
            // Rewriting the key lets the default helpers below match their story actions branch
            // for both action keys.
            flexUiKey = "story actions";
            fontFaceName = "ShareFont";
            placeholderName = "SHARE";
        }
        else if ("actions comment".equals(flexUiKey)) {
            flexUiKey = "story actions";
            fontFaceName = "CommentFont";
            placeholderName = "COMMENT";
        }
        else if ("related-stories-title".equals(flexUiKey) && moreArticles) {
            fontFaceName = "MoreArticlesTitleFont";
            placeholderName = "MORE-ARTICLES-TITLE";
        }
        else if ("collection-cell".equals(flexUiKey)) {
            fontFaceName = "MoreArticlesItemFont";
            placeholderName = "MORE-ARTICLES-ITEM";
        }

        String fontFacePlaceHolder = null;
        String fontFamilyPlaceHolder = null;
        String fontSizePlaceHolder = null;
        String fontColorPlaceHolder = null;
        String fontWeightPlaceHolder = null;
        String fontStylePlaceHolder = null;
        String displayPlaceHolder = null;

        // Names follow ###<NAME>-<KEY>###, e.g. ###TITLE-FONT-SIZE### for the title.
        if (placeholderName != null) {
            fontFacePlaceHolder = placeholderName("FONT-FACE", placeholderName);
            fontFamilyPlaceHolder = placeholderName("FONT-FAMILY", placeholderName);
            fontSizePlaceHolder = placeholderName("FONT-SIZE", placeholderName);
            fontColorPlaceHolder = placeholderName("FONT-COLOR", placeholderName);
            fontWeightPlaceHolder = placeholderName("FONT-WEIGHT", placeholderName);
            fontStylePlaceHolder = placeholderName("FONT-STYLE", placeholderName);
            displayPlaceHolder = placeholderName("DISPLAY", placeholderName);
        }

        if (!TextUtils.isEmpty(placeholderName)) {
            final String file = cssRules.getFont();
            final String family = cssRules.getFontFamily();

            // A font file takes precedence over a family: it emits an @font-face rule and uses the
            // fixed face name as the family. With neither, only story actions gets a default
            // family (sans-serif) and other keys get an empty family.
            if (!TextUtils.isEmpty(file)) {
                content = content.replace(fontFacePlaceHolder, fontFaceRule(fontFaceName, file));
                content = content.replace(fontFamilyPlaceHolder, String.format("font-family: %s;", fontFaceName));
            } else if (!TextUtils.isEmpty(family)) {
                // just replace - we don't try to check if the 'family' is installed on the system
                content = content.replace(fontFacePlaceHolder, "");
                content = content.replace(fontFamilyPlaceHolder, String.format("font-family: %s;", family));
            } else {
                // fall back to the default font family
                content = content.replace(fontFacePlaceHolder, "");
                String defaultFamily = defaultFontFamily(flexUiKey);
                content = content.replace(fontFamilyPlaceHolder,
                        defaultFamily != null ? String.format("font-family: %s;", defaultFamily) : "");
            }

            // Rule sizes are cut to whole pixels, so 14.7 becomes 14px, and Locale.US keeps the
            // digits ASCII. Without a rule size the key's default applies, such as 140% for the
            // title.
            String fontSize = defaultFontSize(flexUiKey);
            Float sizeF = cssRules.getFontSize();
            if (sizeF != null) {
                int sizeInPixel = sizeF.intValue();
                fontSize = String.format(Locale.US, "%dpx", sizeInPixel);
            }
            content = content.replace(fontSizePlaceHolder, fontSize);

            String fontColor = defaultFontColor(flexUiKey);
            Integer color = cssRules.getColor();
            if (color != null) {
                fontColor = ColorHelper.getCssColorString(color);
            }
            content = content.replace(fontColorPlaceHolder, fontColor);

            // Weight and style fall back to per-key defaults when the rule value is null or empty;
            // a null default leaves the placeholder empty.
            String fontWeight = cssRules.getWebFontWeight();
            if (TextUtils.isEmpty(fontWeight)) {
                fontWeight = defaultFontWeight(flexUiKey);
            }
            fontWeight = fontWeightCss(fontWeight);
            content = content.replace(fontWeightPlaceHolder, fontWeight != null ? fontWeight : "");

            String displayValue = null;
            // Unlike applyCollectionDisplay, any display value is written here, none included.
            if (cssRules.getDisplay() != null) {
                displayValue = displayCss(cssRules.getDisplay().getStringValue());
            }
            content = content.replace(displayPlaceHolder, displayValue != null ? displayValue : "");

            String fontStyle = cssRules.getWebFontStyle();
            if (TextUtils.isEmpty(fontStyle)) {
                fontStyle = defaultFontStyle(flexUiKey);
            }
            fontStyle = fontStyleCss(fontStyle);

            content = content.replace(fontStylePlaceHolder, fontStyle != null ? fontStyle : "");
        }

        // Popping keeps the builder path as the caller set it, so consecutive calls look up
        // sibling labels.
        if (rulesBuilder != null) {
            rulesBuilder.removeLast();
        }

        return content;
    }

    /**
     * Fills the font placeholders of a badge CSS named by badgeName, e.g.
     * ###PREMIUM-BADGE-FONT-FAMILY###. Here a family takes precedence over a font file, the
     * reverse of applyFontsAndStyle. Weight and style have no defaults, so a null or empty rule
     * value empties the placeholder.
     */
    public static String handleBadgeCssFonts(String cssStr, CSSRules cssRules, String badgeName) {

        final String file = cssRules.getFont();
        final String family = cssRules.getFontFamily();

        if (!TextUtils.isEmpty(family)) {
            // just replace - we don't try to check if the 'family' is installed on the system
            cssStr = cssStr.replace(String.format("###%s-BADGE-FONT-FACE###", badgeName), "");
            cssStr = cssStr.replace(String.format("###%s-BADGE-FONT-FAMILY###", badgeName),
                    String.format("font-family: %s;", family));
        } else if (!TextUtils.isEmpty(file)) {
            cssStr = cssStr.replace(String.format("###%s-BADGE-FONT-FACE###", badgeName),
                    fontFaceRule(String.format("%sBadgeFont", badgeName), file));
            // The face name is built from badgeName as given, e.g. PREMIUM gives PREMIUMBadgeFont.
            cssStr = cssStr.replace(String.format("###%s-BADGE-FONT-FAMILY###", badgeName),
                    String.format("font-family: %sBadgeFont;", badgeName));
        } else {
            // no custom font: clear the font placeholders
            cssStr = cssStr.replace(String.format("###%s-BADGE-FONT-FACE###", badgeName), "");
            cssStr = cssStr.replace(String.format("###%s-BADGE-FONT-FAMILY###", badgeName), "");
        }

        String fontWeightCss = fontWeightCss(cssRules.getWebFontWeight());
        cssStr = cssStr.replace(String.format("###%s-BADGE-FONT-WEIGHT###", badgeName), fontWeightCss != null ? fontWeightCss : "");

        String fontStyleCss = fontStyleCss(cssRules.getWebFontStyle());
        cssStr = cssStr.replace(String.format("###%s-BADGE-FONT-STYLE###", badgeName), fontStyleCss != null ? fontStyleCss : "");

        return cssStr;
    }

    /**
     * E.g. key FONT-SIZE and name BODY give ###BODY-FONT-SIZE###.
     */
    private static String placeholderName(String key, String name) {
        return String.format("###%s-%s###", name, key);
    }

    /**
     * Null and empty inputs come back unchanged, which is why callers map null to an empty string;
     * bold gives font-weight: bold;.
     */
    private static String fontWeightCss(String fontWeight) {
        return !TextUtils.isEmpty(fontWeight) ? String.format("font-weight: %s;", fontWeight) : fontWeight;
    }

    private static String fontStyleCss(String fontStyle) {
        return !TextUtils.isEmpty(fontStyle) ? String.format("font-style: %s;", fontStyle) : fontStyle;
    }

    /**
     * Same null/empty pass-through as the two helpers above; block gives display: block;.
     */
    private static String displayCss(String display) {
        return !TextUtils.isEmpty(display) ? String.format("display: %s;", display) : display;
    }

    /**
     * Defaults are percentages except for the more-articles keys, which get pixel sizes by screen
     * size: 15px on LARGE, 18px on XLARGE and 12px otherwise. Unlisted keys get 100%.
     */
    private static String defaultFontSize(String flexUiKey) {
        String fontSize = "100%";
        if ("title".equals(flexUiKey)) {
            fontSize = "140%";
        } else if ("byline".equals(flexUiKey)) {
            fontSize = "80%";
        } else if ("date".equals(flexUiKey)) {
            fontSize = "100%";
        } else if ("body".equals(flexUiKey)) {
            fontSize = "100%";
        }
        else if ("story actions".equals(flexUiKey)) {
            fontSize = "100%";
        }
        else if ("related-stories-title".equals(flexUiKey) || "collection-cell".equals(flexUiKey)) {
            switch (VerveUtils.getScreenSize(VerveApplication.getInstance().getApplicationContext())) {
                case LARGE:
                    fontSize = "15px";
                    break;
                case XLARGE:
                    fontSize = "18px";
                    break;
                default:
                    fontSize = "12px";
                    break;
            }
        }

        return fontSize;
    }

    /**
     * Only story actions has a default family; null for any other key leads to an empty family
     * placeholder.
     */
    private static String defaultFontFamily(String flexUiKey) {
        String fontFamily = null;
        if ("story actions".equals(flexUiKey)) return "sans-serif";
        return fontFamily;
    }

    /**
     * Byline is normal on phones and has no default on tablets. related-stories-title is bold and
     * story actions normal, and other keys return null, which leaves the weight placeholder empty.
     */
    private static String defaultFontWeight(String flexUiKey) {
        String fontWeight = null;
        if (!VerveUtils.isTablet() && "byline".equals(flexUiKey)) {
            fontWeight = "normal";
        } else if ("related-stories-title".equals(flexUiKey)) {
            fontWeight = "bold";
        } else if ("story actions".equals(flexUiKey)) {
            fontWeight = "normal";
        }
        return fontWeight;
    }

    /**
     * Every key has a style default, so a mapped key always gets a font-style declaration: italic
     * for date and normal for the rest.
     */
    private static String defaultFontStyle(String flexUiKey) {
        return "date".equals(flexUiKey) ? "italic" : "normal";
    }

    /**
     * Fallback text colors for when a rule gives none; related-stories-title and collection-cell
     * use black, and unlisted keys get #515151.
     */
    private static String defaultFontColor(String flexUiKey) {
        String fontColor = "#515151";
        if ("title".equals(flexUiKey)) {
            fontColor = "#515151";
        } else if ("byline".equals(flexUiKey)) {
            fontColor = "#808080";
        } else if ("date".equals(flexUiKey)) {
            fontColor = "#252525";
        } else if ("body".equals(flexUiKey)) {
            fontColor = "#515151";
        }
        else if ("story actions".equals(flexUiKey)) {
            fontColor = "#515151";
        }
        else if ("related-stories-title".equals(flexUiKey) || "collection-cell".equals(flexUiKey)) {
            fontColor = "black";
        }

        return fontColor;
    }

    /**
     * Fills the comment/share action HTML with icon URLs, label texts, a display for each action
     * and the separator line's visibility. Returns null on a landscape tablet, where nothing is
     * read.
     */
    public static String handleCommentShareActions(Context context, boolean isShareActionVisible,
                                                    boolean isCommentActionVisible, boolean isTablet, boolean isLandscape) {

        String cssContent = null;

        // Phones in any orientation, and tablets in portrait, get the actions.
        if (!isTablet || !isLandscape) {

            cssContent = VerveUtils.readAsset("v2_details_comment_share_action.html");

            String commentImgUrl = createWebviewDrawableUrl(context, DetailsActivity.ActionType.COMMENT);
            String shareImgUrl = createWebviewDrawableUrl(context, DetailsActivity.ActionType.SHARE);

            cssContent = cssContent.replace("###IMAGE-URL-COMMENT-ACTION###", commentImgUrl != null ? commentImgUrl : "");
            cssContent = cssContent.replace("###IMAGE-URL-SHARE-ACTION###", shareImgUrl != null ? shareImgUrl : "");
            cssContent = cssContent.replace("###TEXT-COMMENT-ACTION###", context.getString(R.string.article_comment));
            cssContent = cssContent.replace("###TEXT-SHARE-ACTION###", context.getString(R.string.article_share));

            // Either rules object may be null; then, as with a missing or none display, the
            // caller's flag decides.
            CSSRules commentRules = VerveApplication.getInstance().getFlexibleUiHandler().getCommentRules(context);
            CSSRules shareRules = VerveApplication.getInstance().getFlexibleUiHandler().getShareRules(context);

            // A visible display from the flex rules overrides the caller's flag. The flag is then
            // set, so this action counts toward the separator line below. A display
            // of none falls through to the flag.
            if (commentRules != null && commentRules.getDisplay() != null && !commentRules.getDisplay().isDisplayNone()) {
                String commentDisplayPlaceHolder = "###COMMENT-DISPLAY###";
                String commentDisplayValue = displayCss(commentRules.getDisplay().getStringValue());
                cssContent = cssContent.replace(commentDisplayPlaceHolder, commentDisplayValue);
                isCommentActionVisible = true;
            }
            else {
                cssContent = cssContent.replace("###COMMENT-DISPLAY###", isCommentActionVisible ? displayCss("block") : displayCss("none"));
            }

            if (shareRules != null && shareRules.getDisplay() != null && !shareRules.getDisplay().isDisplayNone()) {
                String shareDisplayPlaceHolder = "###SHARE-DISPLAY###";
                String shareDisplayValue = displayCss(shareRules.getDisplay().getStringValue());
                cssContent = cssContent.replace(shareDisplayPlaceHolder, shareDisplayValue);
                isShareActionVisible = true;
            }
            else {
                cssContent = cssContent.replace("###SHARE-DISPLAY###", isShareActionVisible ? displayCss("block") : displayCss("none"));
            }

            // The separator line shows when at least one action is visible after the overrides
            // above.
            if (isShareActionVisible || isCommentActionVisible) {
                cssContent = cssContent.replace("###VISIBILITY-LINE-ACTION###", "block");
            }
            else {
                cssContent = cssContent.replace("###VISIBILITY-LINE-ACTION###", "none");
            }
        }

        return cssContent;
    }
}
