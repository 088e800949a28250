package net.syrolix.common;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.text.translate.EntityArrays;

public class StringUtil {

    /**
     * The named character references of HTML 4.01, such as "&amp;nbsp;", each mapped to its
     * numeric form, "&amp;#160;". The four that XML knows as well (amp, lt, gt, quot) are left
     * out, so the result can be read by an XML parser.
     */
    public static final Map<String, String> HTML401NamedToNumeric_m;

    static {
        Map<String, String> map = new HashMap<>();
        for (String[][] table : new String[][][] {EntityArrays.ISO8859_1_ESCAPE(), EntityArrays.HTML40_EXTENDED_ESCAPE()}) {
            for (String[] entry : table) {
                map.put(entry[1], "&#" + entry[0].codePointAt(0) + ";");
            }
        }
        HTML401NamedToNumeric_m = Collections.unmodifiableMap(map);
    }

    /**
     * True when the text contains at least one of the given strings.
     */
    public static boolean containsOneOf(String text, Collection<String> parts) {
        for (String part : parts) {
            if (text.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Escapes the characters that have a meaning in HTML markup: &amp; &lt; &gt; " and '.
     */
    public static String htmlEscape(String text) {
        return text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("\"", "&quot;")
                   .replace("'", "&#39;");
    }

    /**
     * Turns named and numeric HTML character references back into the characters.
     */
    public static String htmlUnescape(String text) {
        return StringEscapeUtils.unescapeHtml4(text);
    }

    /**
     * Replaces each key of the map found in the text by its value, the longest key first where
     * several match at one place. Replaced text is not searched again.
     */
    public static String strtr(String text, Map<String, String> replacements) {
        if (text == null || replacements.isEmpty()) {
            return text;
        }
        List<String> keys = replacements.keySet().stream()
                .sorted((a, b) -> b.length() - a.length())
                .map(Pattern::quote)
                .collect(Collectors.toList());
        Matcher matcher = Pattern.compile(String.join("|", keys)).matcher(text);

        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacements.get(matcher.group())));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
