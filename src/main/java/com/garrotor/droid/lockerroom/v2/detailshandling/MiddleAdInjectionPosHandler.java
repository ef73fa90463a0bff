package com.garrotor.droid.lockerroom.v2.detailshandling;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the position in an HTML body at which the middle ad should be injected
 */
public class MiddleAdInjectionPosHandler {
    /**
     * The minimum length of injectable text for this logic to be used. If the text is less than this, the logic won't be applied.
     */
    private static final int MIN_LENGTH = 250;

    /**
     * end is exclusive, and length equals end minus location.
     */
    private static class StringRange {
        public int location;
        public int length;
        private int end;

        public StringRange(int loc, int endWithoutTrimming) {
            location = loc;
            end = endWithoutTrimming;
            length = end - loc;
        }
    }

    private String body;

    public MiddleAdInjectionPosHandler(String body) {
        this.body = body;
    }


    public int getInjectionPositionForPercentage(int percentage) {
        // Returns -1 for bodies shorter than MIN_LENGTH. advancePastTag passes -1 through
        // unchanged.
        if (body.length() < MIN_LENGTH) {
            return -1;
        }

        // Each tag type is skipped in this order, so a later step may move the position past an
        // earlier one.
        int pos = findBreakPosition(percentage);
        // need to advance past some <a>, <img>, <script>, <blockquote> tags, to avoid breaking them
        pos = advancePastTag("<a", "</a>", pos);
        pos = advancePastTag("<blockquote", "</blockquote>", pos);
        pos = advancePastTag("<script", "</script>", pos);
        pos = advancePastTag("<img", "</img>", pos);
        // Handles a position inside a tag, such as <img ...> with no closing tag, by moving to the next ">".
        pos = advancePastTag("<", ">", pos);
        return pos;
    }

    /**
     * @param percentage the raw percentage, between [0, 100]
     * @return int the position index in the text body
     */
    private int findBreakPosition(int percentage) {
        int len = body.length();
        // Below 5 percent the ad goes at the start. Above 95 percent it goes at the end.
        if(len < 10 || percentage < 5) {
            return 0;
        }
        if (percentage > 95) {
            return len;
        }

        int maxInterval = 50;
        int detailSpecificIterator;

        // let's start by checking for </p>
        for (detailSpecificIterator = 10; detailSpecificIterator <= maxInterval; detailSpecificIterator += 10) {
            StringRange range = findPatternInRange(rangeForPercentage(percentage, detailSpecificIterator), "<[/]p>");
            if (range != null) {
                return range.location + range.length;
            }
        }

        // then just break at the beginning of the paragraph
        for (detailSpecificIterator = 10; detailSpecificIterator <= maxInterval; detailSpecificIterator += 10) {
            StringRange range = findPatternInRange(rangeForPercentage(percentage, detailSpecificIterator), "<p");
            if (range != null) {
                return range.location;
            }
        }


        // then take a look at a table
        StringRange tDesc;
        // The pattern runs from the first <table to the last </table> on the same line, since "."
        // does not match newlines. The nearer of the two ends is used.
        if ((tDesc = findPatternInRange(new StringRange(0, len), "<table.*<[/]table>")) != null) {
            StringRange target = rangeForPercentage(percentage, 0);
            return Math.abs(target.location - tDesc.location) < Math.abs(target.location - tDesc.end) ? tDesc.location : tDesc.end;
        }

        // after all those possible heuristics, let's try to find a simple "<br>"
        for (detailSpecificIterator = 10; detailSpecificIterator <= maxInterval; detailSpecificIterator += 10) {
            StringRange range = findPatternInRange(rangeForPercentage(percentage, detailSpecificIterator), "<br\\s*[/]?>");
            if (range != null) {
                return range.location + range.length;
            }
        }

        // let's break at the first " "
        for (detailSpecificIterator = 10; detailSpecificIterator <= maxInterval; detailSpecificIterator += 10) {
            StringRange range = findPatternInRange(rangeForPercentage(percentage, detailSpecificIterator), " ");
            if (range != null) {
                return range.location + range.length;
            }
        }

        StringRange lastRange = rangeForPercentage(percentage, 0);
        if (lastRange != null) {
            return lastRange.location;
        }
        // just return the end of the body
        return body.length();
    }

    /**
     * @param openTag      the opening tag to check for
     * @param closingTag   target tag for skipping
     * @param currentIndex the current index within the body string
     * @return the index right after the next {@param closingTag} if it comes before the next {@param openTag},
     * otherwise the same index
     */
    private int advancePastTag(String openTag, String closingTag, int currentIndex) {
        if (currentIndex == -1) {
            return currentIndex;
        }
        // If a closing tag comes before the next opening one, the position is inside that element,
        // so it moves just past the closing tag.
        int nextOpenTag = body.indexOf(openTag, currentIndex);
        int nextClosingTag = body.indexOf(closingTag, currentIndex);
        if (nextClosingTag != -1 && (nextClosingTag < nextOpenTag || nextOpenTag == -1)) {
            currentIndex = nextClosingTag + closingTag.length();
        }
        return currentIndex;
    }

    private StringRange rangeForPercentage(int percentage, int detailSpecificIterator) {
        // The window starts half its width before the target. For 50 percent with a width of 20,
        // it starts at 40 percent.
        int bounds = Math.min(100, Math.max(0, detailSpecificIterator));
        percentage = Math.min(100, Math.max(0, percentage - bounds / 2));
        int len = body.length();
        int loc = Math.min((int)(((float) percentage * len) / 100f), len);
        int length = Math.min(len, (int)(((float) bounds * len) / 100f));
        return new StringRange(loc, Math.min(len, loc + length));

    }

    private StringRange findPatternInRange(StringRange range, String pattern) {
        // Case-insensitive, so <P> and </P> match too.
        Pattern targetPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = targetPattern.matcher(body).region(range.location, range.end);
        return matcher.find() ? new StringRange(matcher.start(), matcher.end()) : null;
    }
}
