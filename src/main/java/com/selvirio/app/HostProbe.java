/*
 * Decides whether an HTTP response from the platform marker endpoint identifies a Selvirio host,
 * and picks which candidate host to use. The checks run content type, then body shape, name, and
 * version, and stop at the first failure; nothing is stored between calls.
 */
package com.selvirio.app;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure helpers for recognising a Selvirio-platform host. */
public final class HostProbe {

    private HostProbe() {}

    /** Path of the platform marker endpoint. */
    public static final String MARKER_PATH = "/platform.json";

    /**
     * The name must be 1 to 80 characters with no quotes, so a longer name fails to match.
     */
    private static final Pattern NAME =
            Pattern.compile("\"name\"\\s*:\\s*\"([^\"]{1,80})\"");
    /**
     * Quotes are optional and there are at most six digits, so the value always fits in an int.
     */
    private static final Pattern VERSION = Pattern.compile("\"version\"\\s*:\\s*\"?(\\d{1,6})\"?");

    /**
     * @return true when a response looks like the Selvirio platform marker: a JSON object whose
     *     {@code name} contains "selvirio" (case-insensitive) and whose {@code version} is
     *     positive. Plain (non-JSON) content types are rejected.
     */
    public static boolean isPlatform(String contentType, String body) {
        if (contentType == null || body == null) return false;
        String ct = contentType.toLowerCase(Locale.US).trim();
        if (!ct.startsWith("application/json") && !ct.startsWith("text/json")) return false;
        String s = body.trim();
        // Only the opening brace is checked; the patterns below search the whole body, including
        // nested objects.
        if (s.isEmpty() || s.charAt(0) != '{') return false;
        Matcher n = NAME.matcher(s);
        if (!n.find()) return false;
        if (!n.group(1).toLowerCase(Locale.US).contains("selvirio")) return false;
        Matcher v = VERSION.matcher(s);
        if (!v.find()) return false;
        try {
            // A version of "0" or 0 gives false.
            return Integer.parseInt(v.group(1)) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Index of the first candidate that verified. 0 if the array is null or none verified.
     */
    public static int chooseHost(boolean[] verified) {
        if (verified == null) return 0;
        // For {false, true, true} this returns 1; a result of 0 can also mean that nothing
        // verified.
        for (int i = 0; i < verified.length; i++) if (verified[i]) return i;
        return 0;
    }
}
