/*
 * Builds an ad unit path of the form /account/slug from a configured slug template and the
 * menu-block hierarchy. generateAdUnitId checks its input and may swap a search or lookup block
 * for the menu block of the content item's module. It collects that block's ancestors root first
 * and expands the ###module###, ###catN### and ###cat(start,sep[,end])### placeholders. It then
 * cuts the slug at the first "//" and runs it through applyCharReplaceRules. Both template and
 * rules are read from VerveAppConfig on every call.
 */
package com.garrotor.droid.lockerroom.ads;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.v2.VerveAppConfig;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleAdUtils {

	/**
	 * Generates AdUnitID from the account ID and a slug template defined in VerveAppConfig
	 * with the key "gad_slug_template".
	 * If a ContentItem is provided and the DisplayBlock's type is "search" or "contentlookup",
	 * it will search for a DisplayBlock from CAPI that has the same ModuleID.
	 *
	 * @param account_id
	 *          The account ID to use in the resulting AdUnitID.
	 * @param block
	 *          The display block to use in the resulting AdUnitID
	 * @param contentItem
	 *          Optional contentItem object.
	 * @return the generated AdUnitID
	 * @throws IllegalArgumentException
	 *           when the account ID is empty, the display block is null or the slug template
	 *           is empty or incorrect
	 */
	public static String generateAdUnitId(String account_id, DisplayBlock block, ContentItem contentItem) {

		if (account_id == null || account_id.length() == 0) {
			throw new IllegalArgumentException("Invalid Account ID.");
		}

		if (block == null) {
			throw new IllegalArgumentException("Invalid DisplayBlock.");
		}

		String adUnitId;

		String slugTemplate = VerveAppConfig.getString("gad_slug_template", "");
		if (slugTemplate.length() == 0) {
			throw new IllegalArgumentException("Slug template not set.");
		}

		EventLogger eventLogger = VerveApplication.getInstance().getEventLogger();
		eventLogger.logDebugConfig("GoogleAdUtils-generateAdUnitId",
				"[Google ads] Generating AdUnitID from slug template: " + slugTemplate);

		String charReplace = VerveAppConfig.getString("gad_char_replace", "");
		if (charReplace.length() == 0) {
			// Rules are comma-separated, and each rule is a regex and a replacement joined by one
			// space. With the default rules, "Top News" is lowercased to "top news" and becomes
			// "top_news".
			charReplace = "[^a-z0-9] _, [\\t\\n\\s]+ -";
		}

		Map<Integer, DisplayBlock> menuBlocks = VerveApplication.getInstance().getCAPI().getMenuBlocks();
		// The block is swapped only when a content item is given; if no menu block has the item's
		// partner module ID, the original block is kept.
		if (contentItem != null
				&& (block.getType().equals("search") || block.getType().equals("contentlookup"))) {
			for (DisplayBlock menuBlock : menuBlocks.values()) {
				if (menuBlock.getPartnerModuleId() == contentItem.getPartnerModuleId()) {
					block = menuBlock;
					break;
				}
			}
		}

		List<DisplayBlock> blockHierarchy = new ArrayList<DisplayBlock>();
		DisplayBlock currentBlock = block;
		// Each block is inserted at index 0, so the list runs root first. For Hockey under Sports
		// under News, the list is [News, Sports, Hockey]. The loop stops when a parent ID is not a
		// key of menuBlocks.
		do {
			blockHierarchy.add(0, currentBlock);
			currentBlock = menuBlocks.get(currentBlock.getParentId());
		} while (currentBlock != null);

		// Replace ###module###
		adUnitId = slugTemplate.replaceAll("(?i)###module###", String.valueOf(contentItem != null ? contentItem
				.getPartnerModuleId() : block.getPartnerModuleId()));

		// Replace ###cat<NUMBER>###
		Matcher m = Pattern.compile("###cat([0-9]+)###", Pattern.CASE_INSENSITIVE).matcher(adUnitId);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			if (m.groupCount() == 0) {
				throw new IllegalArgumentException("Invalit slug template. Not enough ranges in current match: "
						+ m.group());
			}

			// With [News, Sports, Hockey], ###cat1### becomes "Sports". A level outside the list
			// becomes an empty string and logs a warning. A digit run too long for an int makes
			// parseInt throw.
			int categoryLevel = -1;
			try {
				categoryLevel = Integer.parseInt(m.group(1));
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException("Invalit slug template. Invalid value in current match: " + m.group());
			}

			String replacement = "";
			if (categoryLevel >= 0 && categoryLevel < blockHierarchy.size()) {
				replacement = blockHierarchy.get(categoryLevel).getName();
			} else {
				eventLogger.logWarningConfig("GoogleAdUtils-generateAdUnitId",
						"[Google ads] Category level exceeds hierarchy size in current match: " + m.group());
			}
			// quoteReplacement keeps "$" or "\" in block names literal.
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		adUnitId = sb.toString();

		// Replace ###cat(<start>[,<separator>[,<end>]])###
		m = Pattern.compile("###cat\\(\\s*([0-9]+)\\s*,\\s*['\"]?([^'\",]*)['\"]?\\s*(?:,\\s*([0-9]*)\\s*)?\\)###",
				Pattern.CASE_INSENSITIVE).matcher(adUnitId);
		sb = new StringBuffer();
		while (m.find()) {
			if (m.groupCount() < 2) {
				throw new IllegalArgumentException("Invalit slug template. Not enough ranges in current match: "
						+ m.group());
			}

			int startCategory = -1;
			String separator = m.group(2);
			int endCategory = -1;

			try {
				startCategory = Integer.parseInt(m.group(1));
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException("Invalit slug template. Invalid value in current match: " + m.group());
			}

			if (m.groupCount() >= 3) {
				try {
					// A missing end group gives null and an empty one gives "", and both make
					// parseInt throw, so endCategory stays -1.
					endCategory = Integer.parseInt(m.group(3));
				} catch (NumberFormatException nfe) {
					// code will fall into -1 check
				}
			}

			String replacement = "";
			if (!(startCategory >= 0 && startCategory < blockHierarchy.size())) {
				eventLogger.logWarningConfig("GoogleAdUtils-generateAdUnitId",
						"[Google ads] Category start level exceeds hierarchy size in current match: " + m.group());
			} else {
				// A negative or too large end means the last level. For example, ###cat(0,'/')###
				// over [News, Sports, Hockey] gives "News/Sports/Hockey". If end is below start,
				// the loop never runs and the result is empty.
				if (endCategory < 0 || endCategory >= blockHierarchy.size()) {
					endCategory = blockHierarchy.size() - 1;
				}

				StringBuilder replacementBuilder = new StringBuilder();

				int i = startCategory;
				while (i <= endCategory) {
					replacementBuilder.append(blockHierarchy.get(i).getName());
					if (i != endCategory) {
						replacementBuilder.append(separator);
					}
					i++;
				}

				replacement = replacementBuilder.toString();
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		adUnitId = sb.toString();

		// Take only everything before and excluding the "//"
		int separatorIndex = adUnitId.indexOf("//");
		if (separatorIndex >= 0) {
			adUnitId = adUnitId.substring(0, separatorIndex);
		}

		// Format the AdUnitId to /account/<custom string processed by char_replace>
		adUnitId = String.format("/%s/%s", account_id, applyCharReplaceRules(adUnitId, charReplace));

		eventLogger.logDebugConfig("GoogleAdUtils-generateAdUnitId", "[Google ads] AdUnitID: " + adUnitId);
		return adUnitId;
	}

	private static String applyCharReplaceRules(String adUnitId, String charReplace) {
		// Rules run in order on the lowercased text, so no rule ever sees uppercase letters.
		String result = adUnitId.toLowerCase();
		String[] patterns = charReplace.split("\\s*,\\s*");
		for (String pattern : patterns) {
			// Exactly two parts are required, so neither part may contain a space. A rule with an
			// empty replacement, such as "x ", splits to one part and is rejected.
			String[] patternParts = pattern.split(" ");
			if (patternParts.length != 2) {
				throw new IllegalArgumentException("Invalid character replace rule: " + charReplace);
			}
			try {
				result = result.replaceAll(patternParts[0], patternParts[1]);
			} catch (Exception e) {
				// A bad regex or replacement is reported as IllegalArgumentException carrying the
				// whole rule string.
				throw new IllegalArgumentException("Invalid character replace rule: " + charReplace);
			}
		}
		return result;
	}
}
