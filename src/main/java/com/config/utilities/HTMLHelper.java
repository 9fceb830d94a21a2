package com.config.utilities;

import java.util.regex.Pattern;

/**
 * Tells HTML text (shown through Html.fromHtml) from plain text.
 */
public class HTMLHelper {

    /**
     * An opening, closing or self-closing tag such as <b>, </font>, <br/> or <a href="...">, or a
     * character entity such as &amp; or &#39;. As in HTML, the tag name must follow '<' directly,
     * so "a < b" is plain text.
     */
    private static final Pattern HTML_PATTERN = Pattern.compile(
            "</?[a-zA-Z][a-zA-Z0-9]*(\\s+[^<>]*)?\\s*/?>"
                    + "|&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);");

    public static boolean isHtml(String text) {
        return text != null && HTML_PATTERN.matcher(text).find();
    }
}
