package com.huawei.bsp.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.translate.AggregateTranslator;
import org.apache.commons.text.translate.CharSequenceTranslator;
import org.apache.commons.text.translate.LookupTranslator;

/**
 * Escapes or unescapes String objects for HTML.
 * 
 */
public class StringEscapeUtils
{
    /**
     * Mapping for escaping the characters &amp;, &lt; and &gt;.
     */
    private static final Map<CharSequence, CharSequence> BASIC_ESCAPE = new HashMap<CharSequence, CharSequence>();
    static {
        // Only these three characters are escaped. Quotes pass through unchanged, unlike
        // escapeHtml4, which also escapes the double quote.
        BASIC_ESCAPE.put("&", "&amp;"); // & - ampersand
        BASIC_ESCAPE.put("<", "&lt;");   // < - less-than
        BASIC_ESCAPE.put(">", "&gt;");   // > - greater-than
    }
    
    /**
     * Mapping for unescaping the entities &amp;amp;, &amp;lt; and &amp;gt;.
     */
     private static final Map<CharSequence, CharSequence> BASIC_UNESCAPE = new HashMap<CharSequence, CharSequence>();
    static {
        // Unescaping is a single pass. "&amp;lt;" becomes "&lt;", not "<".
        BASIC_UNESCAPE.put("&amp;", "&");
        BASIC_UNESCAPE.put("&lt;", "<");
        BASIC_UNESCAPE.put("&gt;", ">");
    }
    
    /**
     * Translator object for escaping characters &amp;, &lt; and &gt;.<br/>
     *
     */
    private static final CharSequenceTranslator ESCAPE_HTML = new AggregateTranslator(new LookupTranslator(BASIC_ESCAPE));
    
    /**
     * Translator object for unescaping characters of &amp;, &lt; and &gt;.<br/>
     */
    private static final CharSequenceTranslator UNESCAPE_HTML = new AggregateTranslator(new LookupTranslator(BASIC_UNESCAPE));


    /**
     * <p>Escapes the characters &amp;, &lt; and &gt; in a {@code String} with
     * their HTML entities.</p>
     *
     */
    public static String escapeAngleBrackets(String str)
    {
        // A null input yields null rather than an exception.
        return ESCAPE_HTML.translate(str);
    }

    /**
     * <p>Unescapes the HTML entities of the characters &amp;, &lt; and &gt;
     * in a {@code String}.</p>
     *
     */
    public static String unescapeAngleBrackets(String str)
    {
        return UNESCAPE_HTML.translate(str);
    }
    /**
     * <p>Escapes the characters in a {@code String} using HTML 4.0 entities.</p>
     *
     */
    public static final String escapeHtml4(String input) {
    	// This delegates to commons-text, which covers the full HTML 4 entity set rather than just
    	// the three basic characters.
    	return org.apache.commons.text.StringEscapeUtils.escapeHtml4(input);
    }
    
    
    /**
     * <p>Unescapes a string containing HTML 4.0 entity escapes to a string containing
     * the actual Unicode characters corresponding to the escapes.</p>
     *
     */
    public static final String unescapeHtml4(String input) {
    	return org.apache.commons.text.StringEscapeUtils.unescapeHtml4(input);
    }
}
