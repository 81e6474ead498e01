package com.briviza.services.portfolio.browseview.utils;

import android.content.Context;
import android.text.TextUtils;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.ContentElement;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the text of a card template's fields from the card's content. Every {@code {{token}}} in
 * the text is replaced with the named metadata of the content element, for example
 * "{{title}} - {{department}}"; an unknown token, or metadata the element does not have, becomes
 * an empty string. Text outside the tokens is kept as it is.
 *
 * Tokens: title, shortTitle, abstract, shortAbstract, department, category, importance, keywords
 * (joined with ", "), author, authorUrl, advertiser, socialShareUrl, url, name (or entityName),
 * version (a whole number), and the dates published, availabilityDate, modified and created (in the
 * device's date format).
 */
public final class ReplacementTokenParser {

    /** {{token}}, with optional spaces inside the braces */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("\\{\\{\\s*([A-Za-z0-9_]+)\\s*\\}\\}");

    private ReplacementTokenParser() {
    }

    /**
     * @param text the template text, may be null
     * @param content the card's content element, may be null
     * @param context used for the date format
     * @return the text with every token replaced; "" for null text.
     */
    public static String parseTokenString(String text, ContentElement<?> content, Context context) {
        if (text == null) {
            return "";
        }

        final Matcher matcher = TOKEN_PATTERN.matcher(text);
        final StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            final String value = getTokenValue(matcher.group(1), content, context);
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String getTokenValue(String token, ContentElement<?> content, Context context) {
        if (content == null) {
            return "";
        }

        final Object value;
        switch (token) {
            case "title":
                value = content.getTitle();
                break;
            case "shortTitle":
                value = content.getShortTitle();
                break;
            case "abstract":
                value = content.getAbstract();
                break;
            case "shortAbstract":
                value = content.getShortAbstract();
                break;
            case "department":
                value = content.getDepartment();
                break;
            case "category":
                value = content.getCategory();
                break;
            case "importance":
                value = content.getImportance();
                break;
            case "keywords":
                final List<String> keywords = content.getKeywords();
                value = (keywords != null) ? TextUtils.join(", ", keywords) : null;
                break;
            case "author":
                value = content.getAuthor();
                break;
            case "authorUrl":
                value = content.getAuthorUrl();
                break;
            case "advertiser":
                value = content.getAdvertiser();
                break;
            case "socialShareUrl":
                value = content.getSocialSharingUrl();
                break;
            case "url":
                value = content.getUrl();
                break;
            case "name":
            case "entityName":
                value = content.getName();
                break;
            case "version":
                value = parseVersion(content.getVersion());
                break;
            case "published":
                value = formatDate(content.getPublished(), context);
                break;
            case "availabilityDate":
                value = formatDate(content.getAvailabilityDate(), context);
                break;
            case "modified":
                value = formatDate(content.getModified(), context);
                break;
            case "created":
                value = formatDate(content.getCreated(), context);
                break;
            default:
                DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Unknown card text token {{%s}}", token);
                value = null;
                break;
        }
        return (value != null) ? value.toString() : "";
    }

    /**
     * The version as a whole number; 0 when the element has none or it is not a number.
     */
    private static String parseVersion(String version) {
        int result = 0;
        if (version != null) {
            try {
                result = Integer.parseInt(version.trim());
            } catch (NumberFormatException e) {
                DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Version is not a whole number: %s", version);
            }
        }
        return Integer.toString(result);
    }

    private static String formatDate(Date date, Context context) {
        if (date == null) {
            return null;
        }
        return android.text.format.DateFormat.getDateFormat(context).format(date);
    }
}
