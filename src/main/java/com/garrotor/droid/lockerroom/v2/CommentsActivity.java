/*
 * Shows the comment thread for one story. It uses a Disqus forum name from user preferences if
 * there is one, and otherwise the Facebook app id string resource. onVCreate reads the title and
 * story url extras and may rewrite the url with the "comment_url_formatter" preference through
 * getStoryUrl. It hosts a StaticLinkFragment the same way the browser screen does. getCommentsHtml
 * then fills an HTML asset template with the forum or app id, the escaped title and the encoded
 * thread url. The content cache id extra selects the display block that onVCreate reports as the
 * current content.
 */
package com.garrotor.droid.lockerroom.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.UserPreferences;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.managers.ContentCacheHandler;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageButton;
import com.garrotor.droid.lockerroom.v2.fragments.StaticLinkFragment;
import com.garrotor.droid.lockerroom.v2.weather.WeatherIconView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Shows comments for an item using the provided Disqus forum name or Facebook app id and the story url
 * 
 */

public class CommentsActivity extends VerveFragmentActivity {
    /**
     * Tag for finding the content fragment again when the activity is recreated, so that a second
     * copy is not added.
     */
    private static final String contentFragmentTag = "urlcontent";
    private static final String storyTitleExtra = "CommentsActivity.StoryTitle";
    private static final String storyUrlExtra = "CommentsActivity.StoryUrl";

    private String storyTitle;
    private String threadUrl;
    private String disqusForum;
    private String facebookAppId;
    private StaticLinkFragment linkFragment;
    private View linkButtonsContainer;
    private EventLogger eventLogger;

    /**
     * contentCacheId is stored under the key that the ContentCacheHandler in onVCreate reads back
     * to find the cached display block.
     */
    public static Intent createIntent(String title, String url, String contentCacheId, Context context) {
        Intent intent = new Intent(context, CommentsActivity.class);
        intent.putExtra(storyTitleExtra, title);
        intent.putExtra(storyUrlExtra, url);
        intent.putExtra("ContentApiManager.VerveActivityCacheId", contentCacheId);
        return intent;
    }

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        setContentView(R.layout.browser_activity);

        eventLogger = VerveApplication.getInstance().getEventLogger();
        // The cache key is read from the launching intent each time the handler asks for it.
        ContentCacheHandler cacheHandler = new ContentCacheHandler() {
            @Override
            public String getContentCacheKey() {
                return getIntent().getStringExtra("ContentApiManager.VerveActivityCacheId");
            }
        };

        UserPreferences userPrefs = VerveApplication.getInstance().getCAPI().getUserPreferences();
        // A missing preference leaves this null, and getCommentsHtml then falls back to the
        // Facebook template.
        disqusForum = userPrefs.getValue("disqus_comments", null);
        facebookAppId = getString(R.string.facebook_app_id);
        String urlFormatter = userPrefs.getValue("comment_url_formatter", null);
        storyTitle = getIntent().getStringExtra(storyTitleExtra);
        // This must come after eventLogger is assigned, because getStoryUrl logs through it.
        threadUrl = getStoryUrl(urlFormatter, getIntent().getStringExtra(storyUrlExtra));
        eventLogger.logDebugContent("CommentsActivity-onVCreate", "Story url:  " + threadUrl);

        linkFragment = (StaticLinkFragment) getSupportFragmentManager().findFragmentByTag(contentFragmentTag);
        if (linkFragment == null) {
            linkFragment = new StaticLinkFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_placeholder, linkFragment, contentFragmentTag).commit();
        }
        else if (linkFragment.isDetached()) {
            getSupportFragmentManager().beginTransaction().attach(linkFragment).commit();
        }

        TextView textLeft = (TextView)findViewById(R.id.textLeft);
        textLeft.setText(R.string.comments);

        CssImageButton backButton = (CssImageButton)findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WeatherIconView weatherIcon = (WeatherIconView)findViewById(R.id.weatherIcon);
        weatherIcon.setVisibility(View.GONE);

        linkButtonsContainer = findViewById(R.id.link_buttons_container);
        linkButtonsContainer.setVisibility(View.VISIBLE);

        // The display block comes from the cache entry named by the intent's cache id.
        DisplayBlock displayBlock = cacheHandler.getContentCache().getDisplayBlock();
        VerveApplication.getInstance().getCAPI().reportContentChanged(displayBlock, this);
    }

    private String getStoryUrl(String urlFormatter, String originalUrl) {
        if (urlFormatter != null && urlFormatter.length() > 0) {
            // There is a formatter applied for the thread url
            String[] tuple = urlFormatter.split(";;;");
            if (tuple.length == 2) {
                eventLogger.logDebugContent("CommentsActivity-getStoryUrl", "Comment formater url, regex: \""+tuple[0]+"\", template: \""+tuple[1]+"\"");
                String template = tuple[1];
                Pattern pattern;
                try {
                    pattern = Pattern.compile(tuple[0]);
                }
                catch (PatternSyntaxException e) {
                    eventLogger.logErrorContent("CommentsActivity-getStoryUrl", "Invalid comment_url_formatter regex, returning original story url");
                    return originalUrl;
                }
                Matcher matcher = pattern.matcher(originalUrl);
                if (matcher.matches()) {
                    StringBuilder urlBuilder = new StringBuilder();
                    for (int i=0; i< template.length(); i++) {
                        char currentChar = template.charAt(i);
                        // Only a single digit is read, so "\12" means group 2 followed by a
                        // literal "2". A backslash that is not followed by a digit is copied as
                        // is.
                        if (currentChar == '\\' && i+1<template.length() && Character.isDigit(template.charAt(i+1))) {
                            // It's a reference to a group; \0 refers to the first group
                            int group = Character.getNumericValue(template.charAt(i+1)) + 1;
                            try {
                                // matcher.group throws when the number is larger than the
                                // pattern's group count, and the catch turns that into a fallback
                                // to the original url.
                                urlBuilder.append(matcher.group(group));
                                // Skips the digit that was just used as the group reference.
                                i++;
                            }
                            catch (Exception e) {
                                // Invalid template
                                eventLogger.logErrorContent("CommentsActivity-getStoryUrl", "Invalid template, returning original story url");
                                return originalUrl;
                            }
                        }
                        else {
                            urlBuilder.append(currentChar);
                        }
                    }

                    return urlBuilder.toString();
                }
            }
            else {
                eventLogger.logErrorContent("CommentsActivity-getStoryUrl", "Invalid comment_url_formatter (should be \"<regex>;;;<template>\")");
            }
        }

        return originalUrl;
    }

    /**
     * Disqus takes precedence over Facebook, and an empty string is returned when neither is set.
     * String.replace swaps every literal occurrence of each placeholder. The title is escaped for
     * a quoted script string and the url is percent-encoded before they go into the page.
     */
    public String getCommentsHtml() {
        String commentsHtml = "";
        if (disqusForum != null) {
            commentsHtml = VerveUtils.readAsset("v2_disqus_comments.html");
            commentsHtml = commentsHtml.replace("###FORUMNAME###", disqusForum);
            commentsHtml = commentsHtml.replace("###THREADTITLE###", (storyTitle != null ? escapeScriptString(storyTitle) : ""));
            commentsHtml = commentsHtml.replace("###THREADURL###", (threadUrl !=null ? encodeUrlForPage(threadUrl) : ""));
        }
        else if (facebookAppId != null) {
            commentsHtml = VerveUtils.readAsset("v2_facebook_comments.html");
            commentsHtml = commentsHtml.replace("###FACEBOOKAPPID###", facebookAppId);
            commentsHtml = commentsHtml.replace("###THREADURL###", (threadUrl !=null ? encodeUrlForPage(threadUrl) : ""));
        }

        return commentsHtml;
    }

    /**
     * Escapes a value so that it stays inside a single- or double-quoted script string. The quote,
     * backslash and line-break characters are escaped, and < > & become hex escapes, so the text
     * cannot end the string or the script element. Example: He said "hi" <b> becomes He said
     * \"hi\" \x3cb\x3e.
     */
    private static String escapeScriptString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '<': sb.append("\\x3c"); break;
                case '>': sb.append("\\x3e"); break;
                case '&': sb.append("\\x26"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Percent-encodes the characters that could break out of an HTML attribute or script context:
     * control characters, space, DEL, both quotes, angle brackets, backslash and backtick.
     * Example: a b"c becomes a%20b%22c. U+2028 and U+2029 become their UTF-8 byte escapes, and all
     * other characters, including other non-ASCII ones, pass through unchanged.
     */
    private static String encodeUrlForPage(String url) {
        StringBuilder sb = new StringBuilder(url.length());
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c <= 0x20 || c == 0x7f || c == '"' || c == '\'' || c == '<' || c == '>'
                    || c == '\\' || c == '`' || c == '\u2028' || c == '\u2029') {
                // The only characters in the set above 0x7f are the two line separators, so this
                // branch only has to tell those two apart.
                if (c > 0x7f) {
                    sb.append(c == '\u2028' ? "%E2%80%A8" : "%E2%80%A9");
                }
                else {
                    sb.append(String.format("%%%02X", (int) c));
                }
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public View getLinkButtonsContainer() {
        return linkButtonsContainer;
    }

    @Override
    public void onBackPressed() {
        // If the fragment does not consume the back key, the activity closes.
        if (!linkFragment.onBackKeyPressed()) {
            finish();
        }
    }

    @Override
    public Object onGetSystemService(String name) {
        return linkFragment != null ? linkFragment.onGetSystemService(name) : null;
    }
}
